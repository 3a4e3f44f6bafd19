// Stands in for the Google Drive v3 REST service (www.googleapis.com/drive/v3 and /upload/drive/v3),
// below the real Drive client: an HttpTransport (the client's HTTP layer, given to Drive.Builder)
// that answers the client's requests from a local folder instead of the network. Each account's
// Drive is <service>/accounts/<e-mail>/: <id>.json holds a file's metadata, <id> its content; the
// bearer token picks the account (LocalCloud). Served: files.list (q with "=" / "!=" terms on name,
// mimeType, trashed, joined by "and"), files.create (metadata only, or resumable upload),
// files.get (metadata, or alt=media with Range), files.update (metadata), files.delete.
package localcloud;

import android.net.Uri;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Answers the Drive client from a folder, with no paging and no field selection: files.list
 * returns every match in one answer with no nextPageToken, where the real service pages by
 * pageSize. A fields parameter is ignored, so get, create and update hand back all the stored
 * metadata, where Drive gives only the fields asked for or its default few.
 */
public final class DriveFolderTransport extends HttpTransport {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private final File service;

    public DriveFolderTransport(File service) {
        this.service = service;
    }

    @Override
    public boolean supportsMethod(String method) {
        return true;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Call(method, url);
    }

    private final class Call extends LowLevelHttpRequest {
        private final String method;
        private final String url;
        private final List<String[]> headers = new ArrayList<>();

        Call(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.add(new String[]{name, value});
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (getStreamingContent() != null) getStreamingContent().writeTo(out);
            byte[] body = out.toByteArray();
            if ("gzip".equals(getContentEncoding())) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = readAll(in);
                }
            }
            String override = header("X-HTTP-Method-Override");
            try {
                return serve(override != null ? override : method, Uri.parse(url), body);
            } catch (JSONException e) {
                return error(400, "badRequest", e.getMessage());
            }
        }

        private String header(String name) {
            for (String[] header : headers) {
                if (header[0].equalsIgnoreCase(name)) return header[1];
            }
            return null;
        }

        private Answer serve(String method, Uri uri, byte[] body) throws IOException, JSONException {
            String email = LocalCloud.accountOf(service, header("Authorization"));
            if (email == null) return error(401, "authError", "Request had invalid authentication credentials.");
            File drive = LocalCloud.account(service, email);
            String path = uri.getPath();
            if (path.equals(UPLOAD)) {
                if (method.equals("POST") && "resumable".equals(uri.getQueryParameter("uploadType"))) {
                    // The upload's metadata waits under a session id until its content comes.
                    String session = UUID.randomUUID().toString().replace("-", "");
                    File uploads = new File(service, "uploads");
                    if (!uploads.isDirectory() && !uploads.mkdirs()) throw new IOException("Cannot write uploads");
                    JSONObject metadata = body.length == 0 ? new JSONObject() : json(body);
                    Files.write(new File(uploads, session).toPath(), metadata.put("account", email).toString().getBytes(StandardCharsets.UTF_8));
                    Answer answer = new Answer(200, "text/plain", new byte[0]);
                    answer.headers.add(new String[]{"Location", uri.buildUpon().appendQueryParameter("upload_id", session).build().toString()});
                    return answer;
                }
                // A resumable session here takes its whole content in this one PUT and makes the
                // file at once; the real service also takes content in chunks with Content-Range,
                // answering 308 until the last chunk comes, which this code never does.
                if (method.equals("PUT") && uri.getQueryParameter("upload_id") != null) {
                    File pending = new File(new File(service, "uploads"), uri.getQueryParameter("upload_id"));
                    if (!pending.isFile()) return error(404, "notFound", "Upload session not found.");
                    JSONObject metadata = json(Files.readAllBytes(pending.toPath()));
                    if (!email.equals(metadata.remove("account"))) return error(403, "forbidden", "Upload session of another account.");
                    pending.delete();
                    return ok(create(drive, metadata, body));
                }
                return error(400, "badRequest", "Upload type not served.");
            }
            if (path.equals(FILES)) {
                if (method.equals("GET")) return ok(list(drive, uri.getQueryParameter("q")));
                if (method.equals("POST")) return ok(create(drive, json(body), null));
            }
            if (path.startsWith(FILES + "/")) {
                String id = path.substring(FILES.length() + 1);
                File meta = new File(drive, id + ".json");
                if (id.contains("/") || !meta.isFile()) return error(404, "notFound", "File not found: " + id + ".");
                switch (method) {
                    case "GET":
                        if ("media".equals(uri.getQueryParameter("alt"))) return media(new File(drive, id));
                        return ok(json(Files.readAllBytes(meta.toPath())));
                    // Only these four fields are copied from the body, and the addParents and
                    // removeParents parameters that the real files.update takes are ignored, so a
                    // file's parents never change here.
                    case "PATCH":
                        JSONObject metadata = json(Files.readAllBytes(meta.toPath()));
                        JSONObject changes = json(body);
                        for (String key : new String[]{"name", "mimeType", "description", "trashed"}) {
                            if (changes.has(key)) metadata.put(key, changes.get(key));
                        }
                        metadata.put("modifiedTime", now());
                        Files.write(meta.toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
                        return ok(metadata);
                    case "DELETE":
                        new File(drive, id).delete();
                        meta.delete();
                        return new Answer(204, null, new byte[0]);
                }
            }
            return error(404, "notFound", "Not found: " + method + " " + path);
        }

        private Answer media(File content) throws IOException {
            byte[] data = content.isFile() ? Files.readAllBytes(content.toPath()) : new byte[0];
            String range = header("Range");
            if (range == null || data.length == 0 || !range.startsWith("bytes=")) return new Answer(200, "application/octet-stream", data);
            String[] ends = range.substring(6).split("-");
            int start = Integer.parseInt(ends[0]);
            int end = ends.length > 1 && !ends[1].isEmpty() ? (int) Math.min(Long.parseLong(ends[1]), data.length - 1) : data.length - 1;
            if (start > end) return error(416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            byte[] part = new byte[end - start + 1];
            System.arraycopy(data, start, part, 0, part.length);
            Answer answer = new Answer(206, "application/octet-stream", part);
            answer.headers.add(new String[]{"Content-Range", "bytes " + start + "-" + end + "/" + data.length});
            return answer;
        }
    }

    private JSONObject list(File drive, String q) throws IOException, JSONException {
        List<String[]> terms = parse(q == null ? "" : q);
        JSONArray files = new JSONArray();
        // Matches come in the order the folder listing gives them, and any orderBy parameter is
        // ignored, unlike Drive, which sorts by it.
        File[] all = drive.listFiles((dir, name) -> name.endsWith(".json"));
        if (all != null) {
            for (File meta : all) {
                JSONObject file = json(Files.readAllBytes(meta.toPath()));
                boolean match = true;
                for (String[] term : terms) {
                    String value = term[0].equals("trashed") ? String.valueOf(file.optBoolean("trashed")) : file.optString(term[0]);
                    if (value.equals(term[2]) != term[1].equals("=")) match = false;
                }
                if (match) files.put(file);
            }
        }
        return new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", files);
    }

    /** The terms of a query: field, operator, value ("name = 'a\'b' and trashed = false"). */
    private static List<String[]> parse(String q) throws JSONException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                    sb.append(q.charAt(i));
                }
                if (i >= q.length()) throw new JSONException("Invalid Value: unterminated string in q");
                tokens.add(sb.toString());
                i++;
            } else if (c == '=' || c == '!') {
                int end = c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=' ? i + 2 : i + 1;
                tokens.add(q.substring(i, end));
                i = end;
            } else {
                int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) i++;
                if (i == start) throw new JSONException("Invalid Value: " + q);
                tokens.add(q.substring(start, i));
            }
        }
        List<String[]> terms = new ArrayList<>();
        for (int t = 0; t < tokens.size(); t += 4) {
            if (t + 2 >= tokens.size() || !tokens.get(t).matches("name|mimeType|trashed") || !tokens.get(t + 1).matches("!?=")
                    || (t + 3 < tokens.size() && !tokens.get(t + 3).equals("and"))) {
                throw new JSONException("Invalid Value: " + q);
            }
            String value = tokens.get(t + 2);
            if (tokens.get(t).equals("trashed") ? !value.matches("true|false") : !value.startsWith("'")) {
                throw new JSONException("Invalid Value: " + q);
            }
            terms.add(new String[]{tokens.get(t), tokens.get(t + 1), value.startsWith("'") ? value.substring(1) : value});
        }
        return terms;
    }

    /**
     * Parents are stored as given, with no check that they exist. A file given no parents gets an
     * empty list, where the real service puts it in the root of My Drive and names that folder as
     * its parent.
     */
    private static JSONObject create(File drive, JSONObject metadata, byte[] content) throws IOException, JSONException {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        JSONObject file = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("name", metadata.optString("name", "Untitled"))
                .put("mimeType", metadata.optString("mimeType", "application/octet-stream"))
                .put("parents", metadata.optJSONArray("parents") != null ? metadata.getJSONArray("parents") : new JSONArray())
                .put("trashed", false)
                .put("modifiedTime", now());
        if (metadata.has("description")) file.put("description", metadata.getString("description"));
        if (!drive.isDirectory() && !drive.mkdirs()) throw new IOException("Cannot write " + drive);
        if (content != null) {
            Files.write(new File(drive, id).toPath(), content);
            file.put("size", String.valueOf(content.length));
        }
        Files.write(new File(drive, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Answer ok(JSONObject body) {
        return new Answer(200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int code, String reason, String message) {
        String body;
        try {
            body = new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message))))
                    .toString();
        } catch (JSONException e) {
            body = "{}";
        }
        return new Answer(code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** One HTTP answer. */
    private static final class Answer extends LowLevelHttpResponse {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return body.length;
        }

        @Override
        public String getContentType() {
            return type;
        }

        @Override
        public String getStatusLine() {
            return "HTTP/1.1 " + status;
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getReasonPhrase() {
            return null;
        }

        @Override
        public int getHeaderCount() {
            return headers.size();
        }

        @Override
        public String getHeaderName(int index) {
            return headers.get(index)[0];
        }

        @Override
        public String getHeaderValue(int index) {
            return headers.get(index)[1];
        }
    }
}
