/*
 * Shows the what-changed screen. onCreate applies the saved theme, fills the layout and sets up a
 * toolbar whose back arrow closes the screen, and onResume reports a screen view to analytics.
 * Menu items other than the back arrow go to the superclass.
 */
package kb2.soft.carexpenses.settings;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.ApplicationAnalytics;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class ActivityNews extends AppCompatActivity {

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme index comes from the saved setting and has to be applied before
        // super.onCreate, or the views would use the default theme.
        setTheme(AppConst.INSTANCE.getTheme_id()[AppSett.INSTANCE.getTheme()]);
        super.onCreate(savedInstanceState);
        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        // The tracker comes from the application object, so the Application class has to be
        // ApplicationAnalytics for this cast to work.
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_news);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getText(R.string.what_changed));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rootItemSelected = false;
        // Only the home arrow is handled; with one case, the missing break changes nothing.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                rootItemSelected = true;
        }
        // Anything other than the home arrow is handed to the superclass, which decides whether it
        // was consumed.
        return rootItemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Sends one screen-view hit under this fixed name each time the screen comes to the front,
        // including after returning from another screen.
        mTracker.setScreenName("ActivityNews");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
}
