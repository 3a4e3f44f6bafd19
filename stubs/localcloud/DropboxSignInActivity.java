// Stands in for Dropbox's sign-in page: the page the real Dropbox SDK's AuthActivity opens in a
// browser (https://www.dropbox.com/1/connect?k=<app key>&state=...) when no Dropbox app is installed.
// The user gives the e-mail of a local account and allows; the account is opened in the local
// Dropbox folder (LocalCloud) if new, and the answer goes back to AuthActivity as Dropbox's page
// sends it: db-<app key>://1/connect?oauth_token=oauth2:&oauth_token_secret=<token>&uid=..&state=..
// Back leaves without an answer, as closing the page does.
package localcloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DropboxSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri page = getIntent().getData();
        LocalCloud.signInForm(this, "Dropbox (local): allow the app to use the account", account -> {
            File service = LocalCloud.service(this, LocalCloud.DROPBOX);
            try {
                String token = LocalCloud.signIn(service, account);
                Uri answer = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("/connect")
                        .appendQueryParameter("oauth_token", "oauth2:")
                        .appendQueryParameter("oauth_token_secret", token)
                        .appendQueryParameter("uid", String.valueOf(Long.parseLong(LocalCloud.id(account).substring(0, 8), 16)))
                        .appendQueryParameter("state", page.getQueryParameter("state"))
                        .build();
                startActivity(new Intent(Intent.ACTION_VIEW, answer));
            } catch (IOException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            finish();
        });
    }
}
