/*
 * Shows a two-page introduction in a pager whose title indicator and floating button depend on the
 * selected page. On the first page the indicator is hidden and the button moves forward. On page
 * index 1 the button is hidden and clicking it does nothing. Leaving with back sets the shared
 * AddData.NEED_EXIT flag, and any finish hides the soft keyboard.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.TitlePageIndicator;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.content.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomViewPagerDuration;

public class ActivityIntro extends AppCompatActivity {

    private CustomViewPagerDuration mPager;
    private TitlePageIndicator mIndicator;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bolt_pager_intro);
        FragmentPagerAdapter mAdapter = new AddVehFragmentAdapter(getSupportFragmentManager());
        mPager = (CustomViewPagerDuration) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setScrollDurationFactor(2);
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The listener is only added later, and onPageSelected does not run for the starting page,
        // so the first page's hidden indicator is set here.
        mIndicator.setVisibility(View.GONE);
        mPager.setCurrentItem(0, true);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The starting icon is set directly for the same reason: no selection event has fired yet.
        fab.setImageResource(R.drawable.ic_action_next);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(mPager.getCurrentItem()){
                    // The last page has no next step, and the button is hidden there anyway.
                    case 1:
                        break;
                    default:
                        mPager.setCurrentItem(mPager.getCurrentItem()+1, true);
                }
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrollStateChanged(int state){}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
            public void onPageSelected(int position){
                fab.setImageResource(position == 1 ? R.drawable.ic_action_ok : R.drawable.ic_action_next);
                // For example, moving to page 1 shows the indicator and hides the button, and
                // moving back to page 0 hides the indicator and shows the button with the next
                // icon.
                mIndicator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                if(position == 1) fab.hide(); else fab.show();
            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
        // AddData.mTracker must be set up before this screen resumes.
        AddData.mTracker.setScreenName("ActivityIntro");
        AddData.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void finish(){
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // This uses fab's window token, so it relies on onCreate having assigned fab.
        inputManager.hideSoftInputFromWindow(fab.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // Скрываем клавиатуру - если есть
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // This marks a back exit on the shared AddData state before closing.
        AddData.NEED_EXIT = true;
        finish();
    }

    class AddVehFragmentAdapter extends FragmentPagerAdapter {

        /**
         * Its length sets the page count, so it must have no more than the two entries that
         * fragments holds.
         */
        private final String[] CONTENT = ActivityIntro.this.getResources().getStringArray(R.array.intro_tab_array);
        /**
         * This adapter doesn't override instantiateItem, so these instances are only what getItem
         * hands out, and a fragment the FragmentManager restored may be a different object.
         */
        private final Fragment[] fragments = {new FragmentIntroIdea(), new FragmentIntroRegistration()};

        public AddVehFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position];
        }

    }
}
