/*
 * Shows the translations screen in the saved theme, titles its toolbar with an up indicator,
 * closes when up is pressed and sends an analytics screen view on each resume.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class ActivityTranslations extends AppCompatActivity {

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppSett's theme value indexes the AppConst theme array and is applied before
        // super.onCreate and before the layout is inflated.
        setTheme(AppConst.INSTANCE.getTheme_id()[AppSett.INSTANCE.getTheme()]);
        super.onCreate(savedInstanceState);

        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();

        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_translations);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getText(R.string.tran_header));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled: it finishes the activity and returns true, and any other
        // item returns false.
        boolean result = false;
        if(item.getItemId() == android.R.id.home) {
            result = true;
            finish();
        }
        return result;
    }

    @Override
    public void onResume() {
        // The tracker comes from onCreate, so a screen-view hit goes out on every resume.
        mTracker.setScreenName("ActivityTranslations");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

}
