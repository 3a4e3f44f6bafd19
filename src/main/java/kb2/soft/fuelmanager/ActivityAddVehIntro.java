/*
 * Runs a three-page swipe flow for adding a vehicle with fragments FragmentAddVehIntro0 to 2. The
 * static successAdd reads static EditText fields of FragmentAddVehIntro1 and FragmentAddVehIntro2
 * and the static selection ints here, fills AddData.RESULT_, calls AddData.Result() and finishes
 * the stored activity. onCreate must have run, and those fragments' fields must be set, before
 * successAdd is called.
 */
package kb2.soft.fuelmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.LinePageIndicator;

public class ActivityAddVehIntro extends SherlockFragmentActivity {

	
	static LinePageIndicator mIndicator;
	
	/**
	 * Set in onCreate so the static successAdd can finish this screen.
	 */
	static Activity activity; 
	
	/**
	 * Static, so the value survives into the next onCreate, where it is passed to setCurrentItem.
	 */
	static int selected_add_veh_intro = 0;
	
	/**
	 * Not assigned in this class apart from these initializers; successAdd copies them into
	 * AddData as they stand.
	 */
	static int avatar_count=0;
	static int mil_unit=0;
	static int vol_unit=0;
	static int volmil_unit=0;
	static int currency_order=0;
    static int miladd_method=0;
    
    String tank_volume, tank_volume_rest;
    boolean data_valid=false;
    
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		setContentView(R.layout.pager_add_veh_intro);
		
        
		FragmentPagerAdapter mAdapter = new AddVehFragmentAdapter(
                getSupportFragmentManager());
		CustomViewPagerDuration mPager = (CustomViewPagerDuration) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setScrollDurationFactor(3.0);
		mIndicator = (LinePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setCurrentItem(selected_add_veh_intro);
		
		
	}

	class AddVehFragmentAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {
		
		/**
		 * Three empty titles, one per fragment, indexed by getPageTitle.
		 */
		private final String[] CONTENT = new String[] { "", "", "" };
		
		/**
		 * The fragments are created once per adapter, and getItem returns them by position.
		 */
		private SherlockFragment[] fragments = new SherlockFragment[] {
				new FragmentAddVehIntro0(),
				new FragmentAddVehIntro1(),
				new FragmentAddVehIntro2()
				};
	
		public AddVehFragmentAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			
		}
	
		@Override
		public Fragment getItem(int position) {
			// Records one less than the position whose fragment is being created.
			selected_add_veh_intro = position - 1;
			return fragments[position];
		}
		
		@Override
		public int getCount() {
			return fragments.length;
		}
	
		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}
	
		@Override
		public int getIconResId(int index) {
			// 0 means no icon for any page.
			return 0;
		}

	}


	static void successAdd() {
		String PARSED_NAME = FragmentAddVehIntro1.etNameAddVehIntro.getText().toString().trim();
		String PARSED_COMMENT = FragmentAddVehIntro1.etCommentAddVehIntro.getText().toString().trim();
		String PARSED_CURRENCY = FragmentAddVehIntro1.etCurrencyAddVehIntro.getText().toString().trim();
		
		String tank_volume = FragmentAddVehIntro2.etTankVolumeAddVehIntro.getText().toString().trim();
		String tank_volume_rest = FragmentAddVehIntro2.etTankVolumeRestAddVehIntro.getText().toString().trim();
		
		// Unlike ActivityAddVeh, a bad number becomes 0 and the save goes on: "abc" gives 0, and
		// "12.7" is truncated to 12.
		int PARSED_TANK_VOLUME=0;
		if(tank_volume.length()>0){
			try {
				PARSED_TANK_VOLUME = (int) (Float.parseFloat(tank_volume));
			} catch (NumberFormatException e) {
				PARSED_TANK_VOLUME = 0;
			}
		}
		
		int i_tank_volume_rest=0;
		if(tank_volume_rest.length()>0){
			try {
				i_tank_volume_rest = (int) (Float.parseFloat(tank_volume_rest));
			} catch (NumberFormatException e) {
				i_tank_volume_rest = 0;
			}
		}
		
		AddData.RESULT_SUCCESS = true;
		AddData.RESULT_NAME = PARSED_NAME;
		AddData.RESULT_COMMENT = PARSED_COMMENT;
		AddData.RESULT_AVATAR = avatar_count;
		AddData.RESULT_MIL_UNIT = mil_unit;
		AddData.RESULT_VOL_UNIT = vol_unit;
		AddData.RESULT_VOLMIL_UNIT = volmil_unit;
		AddData.RESULT_CURRENCY = PARSED_CURRENCY;
		AddData.RESULT_CURRENCY_ORDER = currency_order;
		AddData.RESULT_TANK_VOLUME = PARSED_TANK_VOLUME;
		AddData.RESULT_CALC_METHOD = 0;
		AddData.RESULT_MILADD_METHOD = miladd_method;
		AddData.RESULT_TANK_VOLUME_REST = i_tank_volume_rest;
    			
		// All RESULT_ fields, with RESULT_CALC_METHOD fixed at 0, are set before this call.
		AddData.Result();
		
		activity.finish();
		
	}
	
	
	 
}
