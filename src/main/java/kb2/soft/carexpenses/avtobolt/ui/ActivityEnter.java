/*
 * Runs a paged form whose floating button checks the current page's fields before it moves
 * forward, and sends the order from page index 2. Each page's fragment reports its own validity
 * through CheckFieldsCallback, via the inner adapter. Sending reads the shared AddData.ORDER and
 * AddData.USER, starts addUserWithOrderTask and closes the screen. Images picked through an
 * activity result are scaled, added to the shared order, and every page fragment is told to
 * refresh.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.callback.CheckFieldsCallback;
import kb2.soft.carexpenses.avtobolt.content.AddData;
import kb2.soft.carexpenses.avtobolt.content.ItemImage;
import kb2.soft.carexpenses.avtobolt.rest.addUserWithOrderTask;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomViewPagerDuration;

public class ActivityEnter extends AppCompatActivity {

    private FragmentPagerAdapter mAdapter;
    private CustomViewPagerDuration mPager;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated afterwards pick it up.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bolt_pager_intro);
        mAdapter = new EnterAdapter(getSupportFragmentManager());
        mPager = (CustomViewPagerDuration) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setScrollDurationFactor(2);
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mPager.setCurrentItem(0, true);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_action_next);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current fragment must implement CheckFieldsCallback, or the cast throws. For
                // example, valid fields on page 0 move the pager to page 1, valid fields on page 2
                // call sendOrder, and invalid fields on any page only show the toast.
                if(((EnterAdapter) mAdapter).isCorrect(mPager.getCurrentItem())){
                    switch(mPager.getCurrentItem()){
                        case 2:
                            sendOrder();
                            break;
                        default:
                            mPager.setCurrentItem(mPager.getCurrentItem()+1, true);
                    }
                }else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.check_entered), Toast.LENGTH_LONG).show();
                }
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrollStateChanged(int state){}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
            // Only page selection matters here: page 2 shows the send icon and every other page
            // shows the next icon.
            public void onPageSelected(int position){fab.setImageResource(position == 2 ? R.drawable.ic_action_send : R.drawable.ic_action_next);}
        });

    }

    private void sendOrder(){
        // The order and the user are checked separately, but either failure shows the same toast
        // and nothing is sent.
        if(AddData.ORDER.haveMinimalFields()){
            if(AddData.USER.haveUserFields()){
                AddData.ORDER.prepareFields(this);
                AddData.USER.prepareFields();
                // The screen finishes right after the task is started, without waiting for any
                // result from it.
                new addUserWithOrderTask(this).execute();
                finish();
            }else Toast.makeText(this, getResources().getText(R.string.check_entered), Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, getResources().getText(R.string.check_entered), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // AddData.mTracker must already be set up before this screen resumes, or this line throws.
        AddData.mTracker.setScreenName("ActivityEnter");
        AddData.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void finish(){
        // The fab's window token is used, so fab must have been assigned in onCreate before any
        // finish call.
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(fab.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // Скрываем клавиатуру - если есть
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // This flag is the only difference from the finish that follows a send.
        AddData.NEED_EXIT = true;
        finish();
    }

    private class EnterAdapter extends FragmentPagerAdapter {

        /**
         * getCount returns this array's length, so the array must not have more entries than
         * fragments, or getItem fails for the extra positions.
         */
        private final String[] CONTENT = ActivityEnter.this.getResources().getStringArray(R.array.enter_tab_array);
        /**
         * Built once per adapter, then replaced by the instances the pager actually holds, so
         * isCorrect and needUpdate act on the attached fragments.
         */
        private final Fragment[] fragments = {new FragmentEnter0(), new FragmentEnter1(), new FragmentEnter2()};

        /**
         * The position is the pager's current item, and the check goes to the fragment stored at
         * that index.
         */
        boolean isCorrect(int position){
            return ((CheckFieldsCallback)fragments[position]).areFieldCorrect();
        }

        void needUpdate(){
            // Called after an image is added, so that every page can redraw from the shared order.
            for (Fragment fragment1 : this.fragments)   ((CheckFieldsCallback)fragment1).needUpdate();
        }

        EnterAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If the FragmentManager already holds a fragment for this position, for example after
            // the activity is recreated, super returns that fragment instead of calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and results for any other code are ignored.
        switch(requestCode) {
            case 1:
                // A cancelled pick, or a result with no data URI, leaves the order unchanged.
                if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    try {
                        Bitmap Bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        ItemImage IMAGE = new ItemImage();
                        // The bitmap is scaled to AddData.getTargetImageSize before it is stored,
                        // and false is passed as the third argument.
                        IMAGE.BMP = AddData.scaleDown(Bmp, AddData.getTargetImageSize(), false);
                        AddData.ORDER.IMAGES.add(IMAGE);
                        ((EnterAdapter) mAdapter).needUpdate();
                    } catch (IOException e){
                        // If the image can't be read, the stack trace is printed and neither the
                        // order nor the fragments change.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

}
