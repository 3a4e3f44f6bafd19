// Stands in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com), below the
// real Dropbox SDK: an HttpRequestor (the SDK's HTTP layer, given to DbxRequestConfig) that answers
// the SDK's requests from a local folder instead of the network. Each account's app folder is
// <service>/accounts/<e-mail>/; the bearer token picks the account (LocalCloud). Served:
// users/get_current_account, auth/token/revoke, files/list_folder, files/upload (overwrite mode),
// files/download. Paths are case-insensitive, as on Dropbox; a file's rev is taken from its time.
package localcloud;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the SDK's calls from a folder, with fewer options than Dropbox. list_folder answers every
 * entry in one result with has_more false and ignores the recursive and limit arguments, so
 * list_folder/continue is never needed. Upload ignores autorename, mute and client_modified.
 */
public final class DropboxFolderRequestor extends HttpRequestor {
    private final File service;

    public DropboxFolderRequestor(File service) {
        this.service = service;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return text(400, "Error in call to API function: GET is not served");
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(null, headers);
    }

    /** One request: the SDK writes the body, then finish() answers it. */
    private final class Call extends Uploader {
        private final String url;
        private final Iterable<Header> headers;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Call(String url, Iterable<Header> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
        }

        @Override
        public Response finish() throws IOException {
            if (url == null) return text(400, "Error in call to API function: PUT is not served");
            try {
                return serve(new URL(url).getPath(), headers, body.toByteArray());
            } catch (JSONException e) {
                return text(400, "Error in call to API function: " + e.getMessage());
            }
        }
    }

    private Response serve(String function, Iterable<Header> headers, byte[] body) throws IOException, JSONException {
        String authorization = header(headers, "Authorization");
        String email = LocalCloud.accountOf(service, authorization);
        if (email == null) {
            return json(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        File root = LocalCloud.account(service, email);
        switch (function) {
            case "/2/users/get_current_account":
                return json(200, account(email).toString());
            case "/2/auth/token/revoke":
                LocalCloud.revoke(service, authorization);
                return json(200, "null");
            case "/2/files/list_folder":
                return listFolder(root, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path"));
            case "/2/files/upload":
                return upload(root, new JSONObject(header(headers, "Dropbox-API-Arg")), body);
            case "/2/files/download":
                return download(root, new JSONObject(header(headers, "Dropbox-API-Arg")));
            default:
                return text(400, "Error in call to API function \"" + function + "\": not served");
        }
    }

    private FullAccount account(String email) {
        String user = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String id = LocalCloud.id(email);
        String namespace = String.valueOf(Long.parseLong(id.substring(0, 8), 16));
        return new FullAccount("dbid:" + id.substring(0, 35), new Name(user, "", user, user, user.substring(0, 1).toUpperCase(Locale.ROOT)),
                email, true, false, Locale.getDefault().getLanguage(), "", false, AccountType.BASIC, new UserRootInfo(namespace, namespace));
    }

    private Response listFolder(File root, String path) {
        File folder = path.isEmpty() ? root : find(root, path);
        if (folder == null || !folder.isDirectory()) return notFound();
        List<Metadata> entries = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) entries.add(metadata(root, file));
        }
        return json(200, new ListFolderResult(entries, LocalCloud.hex(path.getBytes(StandardCharsets.UTF_8)) + "00", false).toString());
    }

    private Response upload(File root, JSONObject arg, byte[] content) throws IOException, JSONException {
        Object mode = arg.opt("mode");
        if (mode instanceof JSONObject) mode = ((JSONObject) mode).getString(".tag");
        if (mode != null && !"overwrite".equals(mode)) return text(400, "Error in call to API function: write mode " + mode + " is not served");
        String path = arg.getString("path");
        int slash = path.lastIndexOf('/');
        if (slash < 0 || slash == path.length() - 1) return text(400, "Error in call to API function: bad path " + path);
        File folder = slash == 0 ? root : find(root, path.substring(0, slash));
        if (folder == null) {
            folder = new File(root, path.substring(1, slash));
            if (!folder.mkdirs()) throw new IOException("Cannot make " + folder);
        }
        File file = find(folder, path.substring(slash));
        if (file == null) file = new File(folder, path.substring(slash + 1));
        Files.write(file.toPath(), content);
        return json(200, metadata(root, file).toString());
    }

    private Response download(File root, JSONObject arg) throws IOException, JSONException {
        File file = find(root, arg.getString("path"));
        if (file == null || !file.isFile()) return notFound();
        FileMetadata metadata = (FileMetadata) metadata(root, file);
        String rev = arg.optString("rev", "");
        if (!rev.isEmpty() && !rev.equals(metadata.getRev())) return notFound();
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Dropbox-API-Result", Collections.singletonList(ascii(metadata.toString())));
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), headers);
    }

    private Metadata metadata(File root, File file) {
        String display = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        String lower = display.toLowerCase(Locale.ROOT);
        String id = "id:" + LocalCloud.id(lower).substring(0, 22);
        if (file.isDirectory()) {
            return FolderMetadata.newBuilder(file.getName(), id).withPathLower(lower).withPathDisplay(display).build();
        }
        // Both times come from the file's last change and no content_hash is set, where Dropbox
        // keeps the client_modified an upload gives and sends a content_hash for each file.
        Date time = new Date(file.lastModified());
        String rev = String.format("%015x", file.lastModified());
        return FileMetadata.newBuilder(file.getName(), id, time, time, rev, file.length())
                .withPathLower(lower).withPathDisplay(display).build();
    }

    /** The file at a Dropbox path ("/a/b"), matching each name case-insensitively; null if none. */
    private static File find(File root, String path) {
        File current = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File[] files = current.listFiles();
            File next = null;
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equalsIgnoreCase(part)) next = file;
                }
            }
            if (next == null) return null;
            current = next;
        }
        return current;
    }

    private static Response notFound() {
        return json(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
    }

    private static Response json(int status, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    private static Response text(int status, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("text/plain; charset=utf-8"));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    private static String header(Iterable<Header> headers, String name) {
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase(name)) return header.getValue();
        }
        return null;
    }

    /** JSON fit for an HTTP header: characters above 0x7e escaped, as Dropbox sends them. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
