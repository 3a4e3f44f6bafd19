// Stands in for Google sign-in's own screen. Without Google Play services, play-services-auth can
// sign in through a fallback in the app: SignInHubActivity, started with action
// com.google.android.gms.auth.APPAUTH_SIGN_IN (LocalCloud.googleSignIn), asks for the sign-in by that
// action in the app's own package, with the SignInConfiguration as "config"; this activity answers
// it. The user gives the e-mail of a local account and allows; the account is opened in the local
// Drive folder (LocalCloud) if new, and a SignInAccount goes back in the form Play services sends it
// (parcelled), granted the scopes the app asked for. SignInHubActivity then keeps it as the
// signed-in account (GoogleSignIn.getLastSignedInAccount) and hands it to the app. Back leaves
// without one.
package localcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.io.IOException;

public class GoogleSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignInConfiguration config = getIntent().getParcelableExtra("config");
        LocalCloud.signInForm(this, "Google (local): sign in and allow the app to use the account", account -> {
            try {
                LocalCloud.signIn(LocalCloud.service(this, LocalCloud.DRIVE), account);
                // SignInConfiguration's only getter of the app's options (obfuscated name).
                setResult(RESULT_OK, new Intent().putExtra("signInAccount", signInAccount(account, config.zba())));
            } catch (IOException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            finish();
        });
    }

    /** The account as Play services parcels it: GoogleSignInAccount inside a SignInAccount. */
    private static SignInAccount signInAccount(String email, GoogleSignInOptions options) {
        String user = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String id = String.valueOf(Long.parseLong(LocalCloud.id(email).substring(0, 12), 16));
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, id, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeString(parcel, 5, user, false);
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(parcel, 9, email, false);
        SafeParcelWriter.writeTypedList(parcel, 10, options.getScopes(), false);
        SafeParcelWriter.writeString(parcel, 11, user, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        parcel = Parcel.obtain();
        header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeParcelable(parcel, 7, account, 0, false);
        SafeParcelWriter.writeString(parcel, 8, id, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        SignInAccount signIn = SignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return signIn;
    }
}
