/*
 * Presents a form for one fuel entry, prefilled from static fields of ActivityDataPage and
 * formatted with settings read into ActivityMain, and returns the entered values to the caller as
 * string extras of a RESULT_OK intent. Three text watchers track which of volume, price per volume
 * unit and total cost were edited most recently, and checkEdits recomputes the remaining one. A
 * fourth watcher validates the typed date. The mileage field holds either a reading or an
 * increment, toggled by ibtnMil and resolved in successAdd. When the screen finishes for good,
 * onDestroy clears the shared ActivityDataPage fields.
 */
package kb2.soft.fuelmanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ActivityDataAdd extends SherlockActivity implements View.OnClickListener {
	
	private static final String TAG = "ActivityDataAdd";
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	int DIALOG_DATE = 1;
	
	EditText etAddDate;
	
	TextView tvAddMileageHeader;
	TextView tvAddMileageUnit;
	EditText etAddMileage;
	
	TextView tvAddVolumeUnit;
	EditText etAddVolume;
	
	TextView tvAddVolumeCostUnit;
	EditText etAddVolumeCost;
	
	TextView tvAddCostUnit;
	EditText etAddCost;
	
	EditText etAddNote;
	CheckBox chbAddFull;
	ImageButton ibtnDate;
	ImageButton ibtnMil;
	Button btnAdd;
	
	// Indices of the recently edited fields: 0 - volume, 1 - volume cost, 2 - cost
	int changedFirst;
	/**
	 * changedSecond and changedThird both start at 0, so a first edit of volume shifts nothing and
	 * matches no pair in checkEdits; a calculation needs edits to two different fields.
	 */
	int changedSecond;
	int changedThird;	
    /**
     * Re-entry guard: checkEdits writes into one of the three linked fields, which fires that
     * field's own watcher. While this is true those watchers do nothing, so a computed value is
     * never counted as a user edit.
     */
    boolean change = false;
    
    /**
     * Set by the date watcher; successAdd starts from it, so an invalid date blocks the result.
     */
    boolean date_valid = true;
    
    /**
     * True when etAddMileage holds an increment over the previous reading rather than the reading
     * itself.
     */
    boolean mil_add = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_add);
		
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setSubtitle(getResources().getText(R.string.data_add_header));		
		
	    // Loads preferences into ActivityMain's static fields before any of them (mil_calc,
	    // formats, units) is read below.
	    ActivityMain.readPreference(this);
	    if (ActivityMain.mil_calc>0)
	    	mil_add=true;
	    
		etAddDate = (EditText) findViewById(R.id.etAddDate);
		// ActivityDataPage.month is zero-based, as the date picker uses it, so one is added for
		// the displayed text.
		etAddDate.setText(BK.DateFormat(ActivityDataPage.day, ActivityDataPage.month + 1, ActivityDataPage.year, ActivityMain.date_format, ActivityMain.date_separator));
		etAddDate.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable arg0) {
				Log.d(TAG, "Уточняем дату [" + etAddDate.getText().toString() + "] => " + BK.CheckDateFormat(etAddDate.getText().toString(), ActivityMain.date_format, ActivityMain.date_separator));
				// Runs on every keystroke, so a toast can appear while a date is still half typed;
				// the text colour shows the state and date_valid carries it to successAdd.
				if (!BK.CheckDateFormat(etAddDate.getText().toString(), ActivityMain.date_format, ActivityMain.date_separator)) {
					if (ActivityMain.date_format == 0) {
						Toast.makeText(getApplicationContext(), getText(R.string.data_date_must) + " " + getText(R.string.sett_date_format_dd_mm_yyyy), Toast.LENGTH_LONG).show();
					}
					if (ActivityMain.date_format == 1) {
						Toast.makeText(getApplicationContext(), getText(R.string.data_date_must) + " " + getText(R.string.sett_date_format_mm_dd_yyyy), Toast.LENGTH_LONG).show();
					}
					if (ActivityMain.date_format == 2) {
						Toast.makeText(getApplicationContext(), getText(R.string.data_date_must) + " " + getText(R.string.sett_date_format_yyyy_mm_dd), Toast.LENGTH_LONG).show();
					}
					if (ActivityMain.date_format == 3) {
						Toast.makeText(getApplicationContext(), getText(R.string.data_date_must) + " " + getText(R.string.sett_date_format_yyyy_dd_mm), Toast.LENGTH_LONG).show();
					}				
					etAddDate.setTextColor(Color.rgb(245, 55, 155));
					date_valid = false;
				} else {
					date_valid = true;
					etAddDate.setTextColor(Color.rgb(255, 255, 255));
				}
			}
		});			


		tvAddMileageHeader = (TextView) findViewById(R.id.tvAddMileageHeader);
		etAddMileage = (EditText) findViewById(R.id.etAddMileage);
		// In increment mode the field shows the stored increment with a "+ 000" hint; otherwise it
		// shows the stored reading, with the last known mileage as hint. A stored value of zero
		// leaves the field empty.
		if (mil_add) {
			tvAddMileageHeader.setText(getResources().getText(R.string.mileage_add_header));
			if (ActivityDataPage.mileage_add > 0f) {
				etAddMileage.setText(BK.FloatFormatString(ActivityDataPage.mileage_add, 0, ActivityMain.digit_separator, ActivityMain.digit_thou));
			}
			etAddMileage.setHint("+ 000");			
		} else {
			tvAddMileageHeader.setText(getResources().getText(R.string.mileage_header));
			if (ActivityDataPage.mileage > 0f) {
				etAddMileage.setText(BK.FloatFormatString(ActivityDataPage.mileage, 0, ActivityMain.digit_separator, ActivityMain.digit_thou));
			}	
			etAddMileage.setHint(BK.FloatFormatString(ActivityMain.last_mileage, 0, ActivityMain.digit_separator, ActivityMain.digit_thou) + " +");
		}
		
		tvAddMileageUnit = (TextView)findViewById(R.id.tvAddMileageUnitHeader);
		tvAddMileageUnit.setText(ActivityMain.mileage_unit);	
		

		etAddVolume = (EditText) findViewById(R.id.etAddVolume);
		// The text is set before the watcher is added, so prefilling does not count as an edit;
		// the next two fields keep the same order.
		etAddVolume.setText(ActivityDataPage.volume);
		etAddVolume.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable arg0) {
				if (!change) {
					change = true;
					// History shifts only when a different field is edited, so repeated edits to
					// volume keep the previous pair. Example: editing price then volume gives
					// second 1, third 0, and cost is recalculated on each volume keystroke.
					if (changedThird != 0) {
						changedFirst = changedSecond;
						changedSecond = changedThird;

					}					
					changedThird = 0;
					checkEdits();
				}
			}
		});
		tvAddVolumeUnit = (TextView)findViewById(R.id.tvAddVolumeUnitHeader);
		tvAddVolumeUnit.setText(ActivityMain.volume_unit);

		
		etAddVolumeCost = (EditText) findViewById(R.id.etAddVolumeCost);
		etAddVolumeCost.setText(ActivityDataPage.volumecost);
		etAddVolumeCost.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable arg0) {
				if (!change) {
					change = true;
					if (changedThird != 1) {
						changedFirst = changedSecond;
						changedSecond = changedThird;
					}					
					changedThird = 1;
					checkEdits();
				}
			}
		});
		tvAddVolumeCostUnit = (TextView)findViewById(R.id.tvAddVolumeCostUnitHeader);
		tvAddVolumeCostUnit.setText(ActivityMain.volcost_unit);

		etAddCost = (EditText) findViewById(R.id.etAddCost);
		etAddCost.setText(ActivityDataPage.cost);
		etAddCost.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable arg0) {
				if (!change) {
					change = true;
					if (changedThird != 2) {
						changedFirst = changedSecond;
						changedSecond = changedThird;
					}					
					changedThird = 2;
					checkEdits();
				}
			}
		});		
		tvAddCostUnit = (TextView)findViewById(R.id.tvAddCostUnitHeader);
		tvAddCostUnit.setText(ActivityMain.cost_unit);

		etAddNote = (EditText) findViewById(R.id.etAddNote);
		etAddNote.setText(ActivityDataPage.note);

		chbAddFull = (CheckBox) findViewById(R.id.chbAddFull);
		chbAddFull.setChecked(ActivityDataPage.full);
		
		ibtnDate = (ImageButton) findViewById(R.id.ibtnDate);
		ibtnDate.setOnClickListener(this);
		ibtnDate.setImageDrawable(BK.resizeImage(this, R.drawable.cal_icon));
		
		ibtnMil = (ImageButton) findViewById(R.id.ibtnMil);
		ibtnMil.setOnClickListener(this);
		ibtnMil.setImageDrawable(BK.resizeImage(this, R.drawable.mil_icon));

		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		// The button reads add for a new entry and save when an existing one is being edited.
		if (ActivityDataPage.add_no_edit) {
			btnAdd.setText(getResources().getText(R.string.add_menu_add));
			
		} else {
			btnAdd.setText(getResources().getText(R.string.add_menu_save));
		}
	}
	
	// Recalculates the third field from the two most recently edited ones
	private void checkEdits() {
		try{	
			float vol = 0;
			float volcost = 0;
			float cost = 0;
			// Each pair of the two latest edited fields, in either order, selects the field to
			// overwrite; an empty input counts as zero. Only one branch can match.
			if (changedSecond == 0 && changedThird == 1 || changedSecond == 1 && changedThird == 0) {
				if (etAddVolume.length()>0) {
					vol = Float.parseFloat(etAddVolume.getText().toString());
				}
				if (etAddVolumeCost.length()>0) {
					volcost = Float.parseFloat(etAddVolumeCost.getText().toString());
				}
				cost = vol*volcost;
				// Written with a "." decimal and no thousands separator so Float.parseFloat can
				// read it back on later edits. Example: volume 40 and price 1.5 give cost 60.
				etAddCost.setText(BK.FloatFormatString(cost,2,".",""));
			}
			if (changedSecond == 1 && changedThird == 2 || changedSecond == 2 && changedThird == 1) {
				if (etAddCost.length()>0) {
					cost = Float.parseFloat(etAddCost.getText().toString());
				}
				if (etAddVolumeCost.length()>0) {
					volcost = Float.parseFloat(etAddVolumeCost.getText().toString());
				}
				// A zero or empty price leaves vol at 0 rather than dividing, so the volume field
				// is set to zero.
				if (volcost!=0) {
					vol = cost/volcost;
				}
				etAddVolume.setText(BK.FloatFormatString(vol,2,".",""));
			}		
			if (changedSecond == 2 && changedThird == 0 || changedSecond == 0 && changedThird == 2) {
				if (etAddVolume.length()>0) {
					vol = Float.parseFloat(etAddVolume.getText().toString());
				}
				if (etAddCost.length()>0) {
					cost = Float.parseFloat(etAddCost.getText().toString());
				}
				// Likewise a zero or empty volume writes a price of zero.
				if (vol!=0) {
					volcost = cost/vol;
				}
				etAddVolumeCost.setText(BK.FloatFormatString(volcost,2,".",""));
			}
		}
		catch (NumberFormatException nfe) {
		}
		// Reached both on success and after a NumberFormatException; parsing comes before any
		// setText, so a failed parse leaves every field unchanged.
		change = false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			successAdd();
			break;
		case R.id.ibtnDate:
			showDialog(DIALOG_DATE);
			break;
		case R.id.ibtnMil:
			// Toggling swaps header and hint and refills the field only when the matching stored
			// value is above zero; otherwise the typed number stays and is read with the new
			// meaning.
			mil_add=!mil_add;
			if (mil_add) {
				tvAddMileageHeader.setText(getResources().getText(R.string.mileage_add_header));
				etAddMileage.setHint("+ 000");
				if (ActivityDataPage.mileage_add > 0f) {
					etAddMileage.setText(BK.FloatFormatString(ActivityDataPage.mileage_add, 0, ActivityMain.digit_separator, ActivityMain.digit_thou));
				}				
			} else {
				tvAddMileageHeader.setText(getResources().getText(R.string.mileage_header));
				etAddMileage.setHint(BK.FloatFormatString(ActivityMain.last_mileage, 0, ActivityMain.digit_separator, ActivityMain.digit_thou) + " +");
				if (ActivityDataPage.mileage > 0f) {
					etAddMileage.setText(BK.FloatFormatString(ActivityDataPage.mileage, 0, ActivityMain.digit_separator, ActivityMain.digit_thou));
				}
			}
			break;
		}		
	}
	
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, hence the +1 before formatting.
				etAddDate.setText(BK.DateFormat(dayOfMonth, monthOfYear+1, year, ActivityMain.date_format, ActivityMain.date_separator));
			}
	};

	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DATE) {
			// The picker opens on the ActivityDataPage date, not on what is typed in etAddDate;
			// the month is passed zero-based as DatePickerDialog expects.
			return new DatePickerDialog(this, myCallBack, ActivityDataPage.year, ActivityDataPage.month, ActivityDataPage.day);
		}
		return super.onCreateDialog(id);
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.add_menu, menu);
        
        menu.findItem(R.id.data_add_menu_cancel).setIcon(BK.resizeImage(getApplicationContext(), R.drawable.cancel_icon));
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.data_add_menu_cancel: 
        	// Finishing without setResult hands RESULT_CANCELED to the caller.
        	finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }	
	
	private void successAdd() {
	    // Rereads preferences so the separators and date format used to parse the form match the
	    // current settings.
	    ActivityMain.readPreference(this);	    
	    Intent intent = new Intent();
		// Day, month and year are cut from the typed text by the current date format and passed on
		// as strings.
		String day = BK.FindDay(etAddDate.getText().toString(), ActivityMain.date_format, ActivityMain.date_separator);
		String month = BK.FindMonth(etAddDate.getText().toString(), ActivityMain.date_format, ActivityMain.date_separator);
		String year = BK.FindYear(etAddDate.getText().toString(), ActivityMain.date_format, ActivityMain.date_separator);
		// Drops spaces and the thousands separator and turns the decimal separator into "." so
		// Float.parseFloat accepts the grouped number written in onCreate.
		String MILEAGE = etAddMileage.getText().toString().replaceAll(" ", "").replace(ActivityMain.digit_thou, "").replace(ActivityMain.digit_separator, ".");
		String VOLUME = etAddVolume.getText().toString();
		String VOLUMECOST = etAddVolumeCost.getText().toString();
		String COST = etAddCost.getText().toString();
		String FULL = String.valueOf(chbAddFull.isChecked());
		String NOTE = etAddNote.getText().toString();
		float mil = 0, vol = 0, volcost = 0, cost = 0;
		// A date that failed the format check, or a number that doesn't parse, returns nothing.
		boolean good = date_valid;
		try {
		if (MILEAGE.length()>0) {
			mil = Float.parseFloat(MILEAGE);
		}
		if (mil_add) {
			// The typed increment replaces the stored increment on top of the stored reading.
			// Example: stored reading 10000, stored increment 300, typed 350 gives 10050; with
			// both stored values zero the result is just the typed number.
			mil = ActivityDataPage.mileage + mil - ActivityDataPage.mileage_add;
		}
		if (VOLUME.length()>0) {
			vol = Float.parseFloat(VOLUME);
		}

		// FULL is sent as "1" or "0", replacing the "true"/"false" text set above.
		if (chbAddFull.isChecked()) {
			FULL="1";
		} else {
			FULL="0";
		}

		if (VOLUMECOST.length()>0) {
			volcost = Float.parseFloat(VOLUMECOST);
		}
		if (COST.length()>0) {
			cost = Float.parseFloat(COST);
		}
		} catch (NumberFormatException nfe) {
			good = false;
		}
		
		// Fills one missing value from the other two. Example: price 2.5 and cost 50 with no
		// volume give volume 20. When volume and price are both set, cost is recomputed from them
		// and any typed cost is overridden.
		if (vol == 0 && volcost > 0 && cost > 0) {
			vol = cost / volcost;
		} else if (vol > 0 && volcost == 0 && cost > 0) {
			volcost = cost / vol;
		} else if (vol > 0 && volcost > 0) {
			cost = vol * volcost;
		}
		
		// When good is false the activity stays open with no result set; a number that fails to
		// parse shows no message.
		if (good) {
			intent.putExtra("day", day);
			intent.putExtra("month", month);
			intent.putExtra("year", year);
			// Each number goes out as String.valueOf of a float, e.g. "10050.0".
			intent.putExtra("mileage", String.valueOf(mil));
			intent.putExtra("volume", String.valueOf(vol));
			intent.putExtra("volumecost", String.valueOf(volcost));
			intent.putExtra("cost", String.valueOf(cost));
			intent.putExtra("full", FULL);
			intent.putExtra("note", NOTE);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
    @Override
    protected void onDestroy() {
    	// The shared fields in ActivityDataPage are reset so the next opening of this screen
    	// starts empty, with the date back to the intday, intmounth and intyear values. A screen
    	// that is only recreated (rotation) keeps them.
    	if (isFinishing()) {
    	ActivityDataPage.day=ActivityDataPage.intday;
    	ActivityDataPage.month=ActivityDataPage.intmounth;
    	ActivityDataPage.year=ActivityDataPage.intyear;
    	ActivityDataPage.mileage=0;
    	ActivityDataPage.mileage_add=0;
    	ActivityDataPage.volume="";
    	ActivityDataPage.volumecost="";
    	ActivityDataPage.cost="";
    	ActivityDataPage.full=false;
    	ActivityDataPage.del=0;
    	ActivityDataPage.note="";
    	}
        super.onDestroy();
    }	
}
