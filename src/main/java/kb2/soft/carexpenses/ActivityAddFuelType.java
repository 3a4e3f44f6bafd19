/*
 * Edits the shared fuel-type record AddData.FUELTYPE: its name, its parse text and a tank number
 * of 1 or 2. Listeners are attached to the two text fields and two radio buttons before they are
 * filled from the record, and each listener writes back only a value that differs from the stored
 * one, marking the record changed. Saving from the menu or the back dialog goes through
 * successAdd. Deleting asks for confirmation, then finishes and hands off to AddData.Do. finish
 * hides the soft keyboard before closing.
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;

public class ActivityAddFuelType extends AppCompatActivity {
	/**
	 * Needed by finish for the window token used to hide the keyboard.
	 */
	private Toolbar toolBar;	
	private EditText etFuelTypeName;
	private EditText etFuelTypeParse;
	private Tracker mTracker;
	
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent msg) {
	   boolean res = false;
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
	      if (AddData.FUELTYPE.isChanged()) {
	      new AlertDialog.Builder(this)
			    .setMessage(R.string.changes_not_saved)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						successAdd();
					}
				})			
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
	      res = true;
	   } else {
	      res = super.onKeyUp(keyCode, msg);
	   } 
	   return res;
	}	

	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so views inflated afterwards use the theme picked by
		// AppSett.theme.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_add_fuel_type);
		
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
	    mTracker = application.getDefaultTracker();
		
		toolBar = (Toolbar) findViewById(R.id.toolbar);		
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				// Editing shows the fuel-type name as the title with "editing" as subtitle, the
				// reverse of the category screen's order.
				if (!AddData.FUELTYPE.ADD_NO_EDIT) {					
					getSupportActionBar().setTitle(AddData.FUELTYPE.NAME);
					getSupportActionBar().setSubtitle(getResources().getText(R.string.editing));
				} else {
					getSupportActionBar().setTitle(getResources().getText(R.string.adding));
				}				
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);				
			}
		}		
		
		AppSett.readPreference(this);
		
		etFuelTypeName = (EditText) findViewById(R.id.etFuelTypeName);
		etFuelTypeParse = (EditText) findViewById(R.id.etFuelTypeParse);
		
		
		
		final RadioButton rbTank_1 = (RadioButton) findViewById(R.id.rbTank_1);
		final RadioButton rbTank_2 = (RadioButton) findViewById(R.id.rbTank_2);
		
		
		etFuelTypeName.addTextChangedListener(new TextWatcher() {
			    @Override
			    public void afterTextChanged(Editable s) {
			    	// The stored NAME is the result of UtilString.ParseString with the fuel_name_0
			    	// resource as its second argument, not the raw text, so the comparison is
			    	// against that result.
			    	String NAME = UtilString.ParseString(etFuelTypeName.getText().toString(), getResources().getString(R.string.fuel_name_0));
			    	// Comparing with the stored value keeps the initial setText below from
			    	// flagging a change. The comparison is case-sensitive, so an edit that only changes
			    	// letter case is flagged and stored.
			    	if (!AddData.FUELTYPE.NAME.equals(NAME)) {
		    			AddData.FUELTYPE.setChanged();
		    			AddData.FUELTYPE.NAME = NAME;		    			
			    	}
			    }

			    @Override
			    public void beforeTextChanged(CharSequence s, int start,
			            int count, int after) {
			    }

			    @Override
			    public void onTextChanged(CharSequence s, int start,
			            int before, int count) {
			    }
		});	
		
		etFuelTypeParse.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
		    	// Uses the same fuel_name_0 resource as the name field as its second argument.
		    	String PARSE = UtilString.ParseString(etFuelTypeParse.getText().toString(), getResources().getString(R.string.fuel_name_0));
		    	// Same rule as the name field: a case-only edit of PARSE is flagged and
		    	// stored.
		    	if (!AddData.FUELTYPE.PARSE.equals(PARSE)) {
	    			AddData.FUELTYPE.setChanged();
	    			AddData.FUELTYPE.PARSE = PARSE;		    			
		    	}
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
		    }
	    });
		
		
		rbTank_1.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {								         
		        // Checked means tank 1 and unchecked means tank 2. If both buttons' callbacks fire
		        // for one switch, the second finds TANK_NUMB already equal and does nothing.
		        int tankNumber = (isChecked) ? 1 : 2;
		        if (AddData.FUELTYPE.TANK_NUMB != tankNumber) {
		        	// Tank changes use setChangedWithCalc, while text edits use setChanged.
		        	AddData.FUELTYPE.setChangedWithCalc();
		        	AddData.FUELTYPE.TANK_NUMB = tankNumber;
		        }
			}
		});
		
		rbTank_2.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {								         
		        // The mirror of the rbTank_1 rule: checked means 2 and unchecked means 1.
		        int tankNumber = (!isChecked) ? 1 : 2;
		        if (AddData.FUELTYPE.TANK_NUMB != tankNumber) {
		        	AddData.FUELTYPE.setChangedWithCalc();
		        	AddData.FUELTYPE.TANK_NUMB = tankNumber;
		        }
			}
		});
		
		etFuelTypeName.setText(AddData.FUELTYPE.NAME);
		etFuelTypeParse.setText(AddData.FUELTYPE.PARSE);		
		
		// A checked state only fires its listener when it actually changes, and the value the
		// listener computes then matches TANK_NUMB, so loading raises no change flag. With
		// TANK_NUMB 0 both buttons stay unchecked.
		rbTank_1.setChecked(AddData.FUELTYPE.TANK_NUMB == 1);
		rbTank_2.setChecked(AddData.FUELTYPE.TANK_NUMB == 2);
		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_fueltype_edit_menu, menu);
		// The first item of the menu resource is shown only when editing an existing fuel type.
		menu.getItem(0).setVisible(!AddData.FUELTYPE.ADD_NO_EDIT);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled; only unknown ids fall through to false.
		boolean res = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.activity_fueltype_menu_save ) {			
			successAdd();
		} else if (id == R.id.activity_fueltype_menu_delete) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.delete_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {							
						// finish only schedules the close, so the two statements after it still
						// run.
						finish();
						AddData.RESULT_LIST_FROM_FIRST = false;
						AddData.Do(ActivityAddFuelType.this, 31, 12);								
					}
				})			
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				})
				.create().show();
		} else {
			res = false;
		}
		return res;
	}
	
	public void finish() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// HIDE_NOT_ALWAYS leaves a keyboard that was forced open visible.
		inputManager.hideSoftInputFromWindow(toolBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    super.finish();
	}
	
	private void successAdd() {
		// Set even when nothing changed; the toast and AddData.Result run only when the record is
		// flagged as changed.
		AddData.RESULT_SUCCESS = true;
		if (AddData.FUELTYPE.isChanged()) {
			if (AddData.FUELTYPE.ADD_NO_EDIT) {
				Toast.makeText(this, getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();
			}
			AddData.Result();
		}	
		finish();		
	}
	
	@Override
	protected void onResume() {
		// Sends a screen-view hit on every resume, including returns from other screens.
		mTracker.setScreenName("ActivityAddFuelType");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    super.onResume();
	}  
}
