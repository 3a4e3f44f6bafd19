// Stands in for the token side of Google sign-in: GoogleAccountCredential gets its access tokens
// from Google Play services (GoogleAuthUtil), which is not here. This credential gives the token
// the local Drive (LocalCloud, DriveFolderTransport) holds for the selected account; an account
// that never signed in there (GoogleSignInActivity) gets none, as Play services refuses it.
package localcloud;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public final class DriveAccountCredential extends GoogleAccountCredential {
    private final File service;

    DriveAccountCredential(Context context, Collection<String> scopes, File service) {
        super(context, "oauth2: " + String.join(" ", scopes));
        this.service = service;
    }

    @Override
    public String getToken() throws IOException, GoogleAuthException {
        String token = LocalCloud.token(service, getSelectedAccountName());
        if (token == null) throw new GoogleAuthException("No local Google account " + getSelectedAccountName());
        return token;
    }
}
