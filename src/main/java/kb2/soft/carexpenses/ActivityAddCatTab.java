/*
 * Adds or edits the shared category record AddData.CAT. When editing (ADD_NO_EDIT false) it shows
 * a swipeable pager of tabs with a title indicator; when adding it shows a single category layout.
 * The back key checks the record's changed flag and offers save, cancel or close, and saving goes
 * through successAdd. Each way out passes through the overridden finish, which hides the soft
 * keyboard first.
 */
package kb2.soft.carexpenses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TitlePageIndicator;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class ActivityAddCatTab extends AppCompatActivity {
	/**
	 * Kept as a field because finish uses its window token to hide the keyboard.
	 */
	private Toolbar toolBar;
	private Tracker mTracker;
	
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent msg) {
	   boolean res = false;
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
	      if (AddData.CAT.isChanged()) {
	      new AlertDialog.Builder(this)
			    .setMessage(R.string.changes_not_saved)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						successAdd();
					}
				})			
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only dismisses the dialog, so the activity stays open with its
						// edits.
						;
					}
				})				
				.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create().show();
	      } else {
	    	  finish();
	      }
	      // Back is consumed whether the dialog opened or the activity finished, so the default
	      // back handling never closes the screen without the prompt.
	      res = true;
	   } else {
	      res = super.onKeyUp(keyCode, msg);
	   }
	   return res;
	}
	
	/**
	 * Sets RESULT_SUCCESS even when nothing changed, but the toast and AddData.Result run only for
	 * a changed record; ADD_NO_EDIT picks the "added" or "edited" text.
	 */
	private void successAdd() {
		AddData.RESULT_SUCCESS = true;
		if (AddData.CAT.isChanged()) {
			if (AddData.CAT.ADD_NO_EDIT) {
				Toast.makeText(this, getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();
			}
			AddData.Result();
		}	
		finish();		
	}
	
	protected void onCreate(Bundle savedInstanceState) {		
		// The theme is applied before super.onCreate so views created from then on use it;
		// AppSett.theme indexes AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);	
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
	    mTracker = application.getDefaultTracker();
	    
		if (!AddData.CAT.ADD_NO_EDIT) {
			setContentView(R.layout.pager_toolbar);
			
			AppSett.readPreference(this);
				
			FragmentStatePagerAdapter mAdapter = new AddCatTabFragmentAdapter(getSupportFragmentManager());
			ViewPager mPager = (ViewPager) findViewById(R.id.pager);
			// Without a pager in the layout no tabs are set up, and the indicator is wired only if
			// it is present too.
			if (mPager != null) {
				mPager.setAdapter(mAdapter);
				TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
				if (mIndicator != null) {
					mIndicator.setViewPager(mPager);
				}
				mPager.setCurrentItem(0, true);
			}
		} else {
			setContentView(R.layout.fragment_add_category_toolbar);
		}
			
		
		
		toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				// Editing shows an "editing" title with the category name as subtitle, while
				// adding shows only an "adding" title.
				if (!AddData.CAT.ADD_NO_EDIT) {			
					getSupportActionBar().setTitle(getResources().getText(R.string.editing));
					getSupportActionBar().setSubtitle(AddData.CAT.NAME);
				} else {
					getSupportActionBar().setTitle(getResources().getText(R.string.adding));
				}				
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}	
	}	
	
	@Override
	protected void onResume() {
		// A screen-view hit is sent on every resume, so returning from another screen counts
		// again.
		mTracker.setScreenName("ActivityAddCatTab");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		int id = item.getItemId();
		// Only the home arrow is handled; other items return false so the framework keeps
		// dispatching them.
		if (id == android.R.id.home) {
			finish();
			res = true;
		}
		return res;			
	}	

	public void finish() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// HIDE_NOT_ALWAYS hides the keyboard unless it was forced open.
		inputManager.hideSoftInputFromWindow(toolBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.finish();
	}

	/**
	 * Inner, not static, so its constructor can read the activity's resources.
	 */
	class AddCatTabFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT;

		public AddCatTabFragmentAdapter(FragmentManager fm) {
			super(fm);
			// The number of pages comes from the cat_tab_array resource, not from the cases in
			// getItem.
			CONTENT = getResources().getStringArray(R.array.cat_tab_array);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment res = null;
			// Position 0 is FragmentAddCat0 and 1 is FragmentPatterns.newInstance(1); any other
			// position falls back to FragmentAddCat0, so a three-title array would show
			// FragmentAddCat0 again on its third page.
			switch (position) {
			case 0:
				res = new FragmentAddCat0();
				break;
			case 1:
				res = FragmentPatterns.newInstance(1);
				break;
			default:
				res = new FragmentAddCat0();
				break;
			}
			return res;
		}
		
		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position stays below getCount, so indexing CONTENT does not overflow.
			return CONTENT[position];
		}		
	}	
}
