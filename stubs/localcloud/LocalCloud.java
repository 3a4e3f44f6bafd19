// Stands in for the account side of the Dropbox and Google Drive services (their accounts and the
// access tokens they hand out), for the local replacements beside it: DropboxFolderRequestor,
// DropboxSignInActivity, DriveFolderTransport, DriveAccountCredential, GoogleSignInActivity.
// Everything lives in a local folder: <app files dir>/<R.string.cloud_local_folder>/<service>/,
// with accounts/<e-mail>/ (the account's files) and tokens/<token> (holding the account's e-mail).
// When the setting R.string.cloud_local_folder is empty, the factories return null and the app
// uses the real services.
package localcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.core.http.HttpRequestor;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.function.Consumer;

import kb2.soft.carexpenses.R;

public final class LocalCloud {
    public static final String DROPBOX = "dropbox";
    public static final String DRIVE = "drive";

    private LocalCloud() {
    }

    /** The folder of one replaced service, or null when the setting names none. */
    public static File service(Context context, String name) {
        String folder = context.getString(R.string.cloud_local_folder);
        return folder.isEmpty() ? null : new File(new File(context.getFilesDir(), folder), name);
    }

    /** The Dropbox client's HTTP layer, served from the local folder; null: use the real service. */
    public static HttpRequestor dropboxRequestor(Context context) {
        File service = service(context, DROPBOX);
        return service == null ? null : new DropboxFolderRequestor(service);
    }

    /** The Drive client's HTTP transport, served from the local folder; null: use the real service. */
    public static HttpTransport driveTransport(Context context) {
        File service = service(context, DRIVE);
        return service == null ? null : new DriveFolderTransport(service);
    }

    /** The Drive client's credential, with tokens of the local Drive; null: use Play services. */
    public static GoogleAccountCredential driveCredential(Context context, Collection<String> scopes) {
        File service = service(context, DRIVE);
        return service == null ? null : new DriveAccountCredential(context, scopes, service);
    }

    /**
     * The Google sign-in intent, sent the way play-services-auth sends it when Play services is
     * missing but a fallback sign-in is in the app (action APPAUTH_SIGN_IN, to SignInHubActivity,
     * which asks GoogleSignInActivity); null: use Play services.
     */
    public static Intent googleSignIn(Context context, Intent signInIntent) {
        return service(context, DRIVE) == null ? null : new Intent(signInIntent).setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
    }

    /** The sign-in stand-ins' page: a title, the account's e-mail and "Allow", which hands on a non-empty e-mail. */
    static void signInForm(Activity activity, String title, Consumer<String> allowed) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView heading = new TextView(activity);
        heading.setText(title);
        EditText email = new EditText(activity);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button allow = new Button(activity);
        allow.setText("Allow");
        layout.addView(heading);
        layout.addView(email);
        layout.addView(allow);
        activity.setContentView(layout);
        allow.setOnClickListener(v -> {
            String account = email.getText().toString().trim();
            if (account.isEmpty()) {
                email.setError("E-mail");
            } else {
                allowed.accept(account);
            }
        });
    }

    public static File account(File service, String email) {
        return new File(new File(service, "accounts"), email);
    }

    /** Signing in opens the account when it is new, then gives its token. */
    static String signIn(File service, String email) throws IOException {
        File account = account(service, email);
        if (!account.isDirectory() && !account.mkdirs()) throw new IOException("Cannot open account " + email);
        return token(service, email);
    }

    /** The account's access token (one per account, made on first use); null for an unknown account. */
    static String token(File service, String email) throws IOException {
        if (email == null || !account(service, email).isDirectory()) return null;
        File tokens = new File(service, "tokens");
        File[] files = tokens.listFiles();
        if (files != null) {
            for (File file : files) {
                if (email.equals(read(file))) return file.getName();
            }
        }
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String token = hex(bytes);
        if (!tokens.isDirectory() && !tokens.mkdirs()) throw new IOException("Cannot write tokens");
        Files.write(new File(tokens, token).toPath(), email.getBytes(StandardCharsets.UTF_8));
        return token;
    }

    /** The e-mail of the account an "Authorization: Bearer <token>" header stands for, or null. */
    static String accountOf(File service, String authorization) {
        String token = bearer(authorization);
        if (token == null) return null;
        File file = new File(new File(service, "tokens"), token);
        return file.isFile() ? read(file) : null;
    }

    static String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7).trim();
        return token.matches("[0-9a-f]+") ? token : null;
    }

    static void revoke(File service, String authorization) {
        String token = bearer(authorization);
        if (token != null) new File(new File(service, "tokens"), token).delete();
    }

    /** A fixed id made from a text (e.g. an account's e-mail), as hex digits. */
    static String id(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
