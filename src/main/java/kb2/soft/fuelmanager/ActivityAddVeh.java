/*
 * Shows a form for adding or editing one vehicle. The form is filled from static AddData fields,
 * and AddData.add_no_edit picks the mode: it sets the subtitle, the default currency text, and
 * which buttons are visible. The spinner listeners copy each selected position into a private int
 * field. successAdd then gathers the text fields and those ints into the AddData.RESULT_ fields,
 * calls AddData.Result() and closes the screen. Remove calls AddData.ClearAction() and AddData.Do
 * instead, and closes without writing any result.
 */
package kb2.soft.fuelmanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class ActivityAddVeh extends SherlockFragmentActivity implements View.OnClickListener {
    
    /**
     * Created once in onCreate and shown again each time the avatar image is tapped.
     */
    DialogFragmentIconSelect dlg_icon_select;  
    
    EditText etNameAdd, etCommentAdd, etCurrencyAdd, etTankVolumeAdd, etTankVolumeRestAdd;
    Spinner spMilAddMethodAdd, spVolMilAdd, spCurrencyOrderAdd, spMileageAdd, spVolumeAdd;
    
    TextView tvTankVolumeUnitAdd;
    TableRow trVolumeRest; 
    /**
     * Static, so code outside an instance of this activity can reach it; onDestroy sets it back to
     * null.
     */
    static ImageView ivAvatarAdd;
    Button btnVehAdd, btnVehCancel, btnVehSave, btnVehRemove;
    
    
    
    /**
     * Offset of the chosen avatar from the model_01 drawable; it is loaded from AddData.avatar and
     * saved as RESULT_AVATAR.
     */
    static int avatar_count=0;
    
   
    
    /**
     * These start at 0 and are changed only by the spinner listeners in onCreate; successAdd
     * copies them into the matching RESULT_ fields.
     */
    private int mil_unit=0;
    private int vol_unit=0;
    private int volmil_unit=0;
    private int currency_order=0;
    private int miladd_method=0;
    
   
    
    
    
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        
        // Paired with activityStop in onDestroy.
        EasyTracker.getInstance(this).activityStart(this);
        
        
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getResources().getText(R.string.app_name));
        // The same add_no_edit flag also decides the currency default and which buttons are
        // visible further down.
        if(AddData.add_no_edit){
        	bar.setSubtitle(getResources().getText(R.string.adding));
        }else{
        	bar.setSubtitle(getResources().getText(R.string.editing));
        }
        
        
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        ActivitySettings.readPreference();
        
        // Built here once and reused by every avatar tap in onClick.
        dlg_icon_select = DialogFragmentIconSelect.newInstance(0,ActivityMain.getAppContext());
        
        etNameAdd = (EditText) findViewById(R.id.etNameAdd);
        etNameAdd.setText(AddData.name);
        etCommentAdd = (EditText) findViewById(R.id.etCommentAdd);
        etCommentAdd.setText(AddData.comment);
        
        
        
        ivAvatarAdd =  (ImageView) findViewById(R.id.ivAvatarAdd);
        ivAvatarAdd.setOnClickListener(this);
        avatar_count = AddData.avatar; 
        // avatar drawables are consecutive resources starting at model_01
        int resId=getResources().getIdentifier("model_01", "drawable", ActivityMain.getAppContext().getPackageName());	
        // Worked example: AddData.avatar 0 shows model_01 itself, and 3 shows the resource three
        // ids after it.
        ivAvatarAdd.setImageDrawable(getResources().getDrawable(avatar_count+resId));
		
        
        
        //get array from string.xml
        String[] data_mil_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_mileage_array);
        String[] data_vol_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_volume_array);
        String[] data_volmil_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_volmil_array);
        String[] data_currency_order = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_currency_order_array);
        String[] data_miladd_method = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_miladd_method_array);
       
        
        
        
        // Each of the five spinners follows one pattern: an adapter over one string array, a
        // selection preset from AddData, and a listener that stores the position.
        CustomSpinnerAdapter mSpinnerAdapter =  
        		new CustomSpinnerAdapter(
				        		ActivityMain.getAppContext(), 
				        		android.R.layout.simple_spinner_dropdown_item, 
				        		data_mil_unit,""); 
        spMileageAdd = (Spinner) findViewById(R.id.spMileageAdd);
        spMileageAdd.setAdapter(mSpinnerAdapter);
        spMileageAdd.setSelection(AddData.mil_unit);
        spMileageAdd.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
             		public void onItemSelected(
 							AdapterView<?> parent, View view,int position, long id) {    
 							mil_unit = position;
                    }
 					public void onNothingSelected(AdapterView<?> arg0) {}
                });
        
        
        tvTankVolumeUnitAdd = (TextView) findViewById(R.id.tvTankVolumeUnitAdd);
        CustomSpinnerAdapter mSpinnerAdapter1 =  
        		new CustomSpinnerAdapter(
				        		ActivityMain.getAppContext(), 
				        		android.R.layout.simple_spinner_dropdown_item, 
				        		data_vol_unit,""); 
        spVolumeAdd = (Spinner) findViewById(R.id.spVolumeAdd);
        spVolumeAdd.setAdapter(mSpinnerAdapter1);
        spVolumeAdd.setSelection(AddData.vol_unit);
        spVolumeAdd.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
             		public void onItemSelected(
 							AdapterView<?> parent, View view,int position, long id) {    
 							vol_unit=position;
 							// The label is taken from sett_volume_array_value at the same
 							// position, so that array needs at least as many entries as
 							// veh_volume_array, or this throws ArrayIndexOutOfBoundsException.
 							String[] vol_unit_val = getResources().getStringArray(R.array.sett_volume_array_value);
 							tvTankVolumeUnitAdd.setText(vol_unit_val[position]);
         					
                    }
 					public void onNothingSelected(AdapterView<?> arg0) {}
                });
        
        CustomSpinnerAdapter mSpinnerAdapter2 =  
        		new CustomSpinnerAdapter(
				        		ActivityMain.getAppContext(), 
				        		android.R.layout.simple_spinner_dropdown_item, 
				        		data_volmil_unit,""); 
        spVolMilAdd = (Spinner) findViewById(R.id.spVolMilAdd);
        spVolMilAdd.setAdapter(mSpinnerAdapter2);
        spVolMilAdd.setSelection(AddData.volmil_unit);
        spVolMilAdd.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
             		public void onItemSelected(
 							AdapterView<?> parent, View view,int position, long id) {    
 							volmil_unit=position;
                    }
 					public void onNothingSelected(AdapterView<?> arg0) {}
                });
        
        etCurrencyAdd = (EditText) findViewById(R.id.etCurrencyAdd);
        // A new vehicle gets the veh_currency_def string; an edited one shows its stored
        // AddData.currency.
        if(AddData.add_no_edit){
        	etCurrencyAdd.setText(getText(R.string.veh_currency_def));
        }else{
        	etCurrencyAdd.setText(AddData.currency);
        }
        
        CustomSpinnerAdapter mSpinnerAdapter3 =  
        		new CustomSpinnerAdapter(
				        		ActivityMain.getAppContext(), 
				        		android.R.layout.simple_spinner_dropdown_item, 
				        		data_currency_order,""); 
        spCurrencyOrderAdd = (Spinner) findViewById(R.id.spCurrencyOrderAdd);
        spCurrencyOrderAdd.setAdapter(mSpinnerAdapter3);
        spCurrencyOrderAdd.setSelection(AddData.currency_order);
        spCurrencyOrderAdd.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
             		public void onItemSelected(
 							AdapterView<?> parent, View view,int position, long id) {    
 							currency_order=position;
                    }
 					public void onNothingSelected(AdapterView<?> arg0) {}
                });
        
        
        
        
        etTankVolumeAdd = (EditText) findViewById(R.id.etTankVolumeAdd);
        // Shown as text; successAdd parses it back into an int.
        etTankVolumeAdd.setText(String.valueOf(AddData.tank_volume));
        etTankVolumeRestAdd = (EditText) findViewById(R.id.etTankVolumeRestAdd);
        etTankVolumeRestAdd.setText(String.valueOf(AddData.tank_volume_rest));
        
        trVolumeRest = (TableRow) findViewById(R.id.trVolumeRest);
               
        
        CustomSpinnerAdapter mSpinnerAdapter4 =  
        		new CustomSpinnerAdapter(
				        		ActivityMain.getAppContext(), 
				        		android.R.layout.simple_spinner_dropdown_item, 
				        		data_miladd_method,""); 
        
        
        spMilAddMethodAdd = (Spinner) findViewById(R.id.spMilAddMethodAdd);
        spMilAddMethodAdd.setAdapter(mSpinnerAdapter4);
        spMilAddMethodAdd.setSelection(AddData.miladd_method);
        spMilAddMethodAdd.setOnItemSelectedListener(
                 new AdapterView.OnItemSelectedListener(){
                      public void onItemSelected(
  							AdapterView<?> parent, View view,int position, long id) {    
  							miladd_method = position;
                      }
  					public void onNothingSelected(AdapterView<?> arg0) {}
                 });
        
        
        // Add is visible only when adding; Save and Remove are visible only when editing; Cancel
        // is always visible.
        btnVehAdd = (Button) findViewById(R.id.btnVehAdd);
        btnVehAdd.setOnClickListener(this);
        if(AddData.add_no_edit){
        	btnVehAdd.setVisibility(View.VISIBLE);
        }else{
        	btnVehAdd.setVisibility(View.GONE);
        }
        
        
        btnVehSave = (Button) findViewById(R.id.btnVehSave);
        btnVehSave.setOnClickListener(this);
        if(AddData.add_no_edit){
        	btnVehSave.setVisibility(View.GONE);
        }else{
        	btnVehSave.setVisibility(View.VISIBLE);
        }
        
        btnVehRemove = (Button) findViewById(R.id.btnVehRemove);
        btnVehRemove.setOnClickListener(this);
        if(AddData.add_no_edit){
        	btnVehRemove.setVisibility(View.GONE);
        }else{
        	btnVehRemove.setVisibility(View.VISIBLE);
        }
        
        
        
        btnVehCancel = (Button) findViewById(R.id.btnVehCancel);
        btnVehCancel.setOnClickListener(this);
        
        
        
        
        
       
    }
	
	@Override
	protected void onDestroy() {
		EasyTracker.getInstance(this).activityStop(this);
		// Clears the static reference so it does not keep the destroyed activity's view.
		ivAvatarAdd = null;
		super.onDestroy();
	}
	
	@Override 
	public void onClick(View v) {
	
		// Add and Save both run successAdd, and nothing here tells them apart.
		switch (v.getId()) {	
        	case R.id.ivAvatarAdd:
        		dlg_icon_select.show(getSupportFragmentManager(), "dlg_icon_select");
        		break;
        		
        	case R.id.btnVehAdd:
        		successAdd();
        		break;
		
        	case R.id.btnVehSave:
        		successAdd();
				break;
        	case R.id.btnVehRemove:
        		// The result fields are left untouched here; only ClearAction and Do run before
        		// the screen closes.
        		AddData.ClearAction();
    			AddData.Do(this,23,11);   		
    	        finish();
        		break;
		
		
        		
        	case R.id.btnVehCancel:
        		finish();
        		break;
        }
	       
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Other menu items return false, so they are left to default handling.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	        default:
	            return false;
	    }
	}
	private void successAdd() {
		
		
		// Every text value is trimmed, so a name of only spaces becomes an empty string.
		String PARSED_NAME = etNameAdd.getText().toString().trim();
		String PARSED_COMMENT = etCommentAdd.getText().toString().trim();
		String PARSED_CURRENCY = etCurrencyAdd.getText().toString().trim();
		String tank_volume = etTankVolumeAdd.getText().toString().trim();
		String tank_volume_rest = etTankVolumeRestAdd.getText().toString().trim();
		
		// An empty field gives 0. Other text is parsed as a float and truncated toward zero, so
		// "45.9" becomes 45 and "-2.5" becomes -2. Text that is not a number leaves the form
		// open without reporting a result.
		int PARSED_TANK_VOLUME=0;
		int i_tank_volume_rest=0;
		try {
			if(tank_volume.length()>0){
				PARSED_TANK_VOLUME = (int) (Float.parseFloat(tank_volume));
			}
			
			if(tank_volume_rest.length()>0){
				i_tank_volume_rest = (int) (Float.parseFloat(tank_volume_rest));
			}
		} catch (NumberFormatException e) {
			return;
		}
		
		// Every RESULT_ field is assigned before AddData.Result() is called, and
		// RESULT_CALC_METHOD is always 0 from this form.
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
    			
		AddData.Result();
		// finish runs only after a parse that did not fail.
		finish();
	}
	
	
	
	  
}
