/*
 * Shows a form for adding or editing a fuel record, prefilled from AddData's static fields, and
 * writes the parsed result back into AddData's RESULT fields before finishing. onCreate binds the
 * views, fills them from AddData and AppSett, attaches text watchers and builds note suggestions
 * from the selected vehicle's earlier records. The volume, unit-price and cost watchers share an
 * edit history and a reentrancy flag, so that checkEdits can derive the third value from the two
 * most recently typed. The action bar list picks the vehicle, the calendar button opens a date
 * picker, and the mileage button switches between absolute and incremental entry. successAdd runs
 * only while the date text is valid; it fills blanks, classifies the record and calls
 * AddData.Result().
 */
package kb2.soft.fuelmanager;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kb2.soft.lib.BK;

/**
 * Serves as the click listener for the calendar button, the mileage-mode button and the add
 * button, all dispatched in onClick.
 */
public class ActivityAddFuel extends SherlockActivity implements View.OnClickListener {

	public ActivityAddFuel() {
		super();
	}

	// Logging
	private static final String LOG_TAG = "AddData";

	// Vehicle selection
	private int add_vehicle;
	/**
	 * Index in the action bar vehicle list of the record's vehicle when editing; it is 0-based,
	 * and index 0 is the add-vehicle entry.
	 */
	private int edited_vehicle_position;

	private EditText etAddDate;
	private TextView tvAddMileageHeader;
	private EditText etAddMileage;
	private EditText etAddVolume;
	private TextView tvAddMileageUnit;
	private TextView tvAddVolumeUnit;
	private EditText etAddVolumeCost;
	private TextView tvAddVolumeCostUnit;
	private EditText etAddCost;
	private TextView tvAddCostUnit;
	private EditText etAddNote;
	private int normal_color;
	private CheckBox chbAddFull;
	private CheckBox chbAddControlPoint;
	private ImageButton ibtnDate;
	private ImageButton ibtnMil;
	private Button btnAddFuel;

	// id of the date picker dialog
	private int DIALOG_DATE = 1;

	// Last edited fields, used to compute the remaining one
	private final int EDIT_VOLUME = 0;
	/**
	 * Edit codes for the three linked money fields; EDIT_NONE marks an empty slot in the history
	 * below.
	 */
	private final int EDIT_VOLUMECOST = 1;
	private final int EDIT_COST = 2;
	private final int EDIT_NONE = 5;
	/**
	 * The history holds the three most recently edited distinct fields, with changedThird as the
	 * newest; checkEdits reads only changedSecond and changedThird.
	 */
	private int changedFirst = EDIT_NONE;
	private int changedSecond = EDIT_NONE;
	private int changedThird = EDIT_NONE;

	// Set while fields are updated programmatically
	private boolean change = false;

	/**
	 * Cleared by the date watcher when the text does not match the configured format; successAdd
	 * returns early while it is false.
	 */
	private boolean date_valid = true;

	/**
	 * The layout, action bar and analytics session are set up first, because the remaining steps
	 * depend on the views and on the settings loaded by readPreference.
	 */
	@SuppressLint({ "ResourceAsColor", "CutPasteId" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_fuel);

		EasyTracker.getInstance(this).activityStart(this);

		// ActionBar items
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Loads AppSett before anything below reads formats, units or rounding from it.
		ActivitySettings.readPreference(this);

		//  Locate the views in activity_add_fuel.xml
		etAddDate = (EditText) findViewById(R.id.etAddDate);
		tvAddMileageHeader = (TextView) findViewById(R.id.tvAddMileageHeader);
		etAddMileage = (EditText) findViewById(R.id.etAddMileage);

		etAddVolume = (EditText) findViewById(R.id.etAddVolume);
		tvAddMileageUnit = (TextView) findViewById(R.id.tvAddMileageUnitHeader);
		tvAddVolumeUnit = (TextView) findViewById(R.id.tvAddVolumeUnitHeader);
		etAddVolumeCost = (EditText) findViewById(R.id.etAddVolumeCost);
		tvAddVolumeCostUnit = (TextView) findViewById(R.id.tvAddVolumeCostUnitHeader);

		etAddCost = (EditText) findViewById(R.id.etAddCost);
		tvAddCostUnit = (TextView) findViewById(R.id.tvAddCostUnitHeader);

		etAddNote = (EditText) findViewById(R.id.etAddNote);
		chbAddFull = (CheckBox) findViewById(R.id.chbAddFull);
		chbAddControlPoint = (CheckBox) findViewById(R.id.chbAddControlPoint);

		ibtnDate = (ImageButton) findViewById(R.id.ibtnDate);
		ibtnMil = (ImageButton) findViewById(R.id.ibtnMil);

		btnAddFuel = (Button) findViewById(R.id.btnAddFuel);

		// Show the record date
		etAddDate.setText(BK.DateFormat(AddData.day, AddData.month + 1,
				AddData.year, AppSett.date_format, AppSett.date_separator));
		
		// get default color of EditText date
		normal_color = etAddDate.getTextColors().getDefaultColor();
		
		// listen for changes of data field
		etAddDate.addTextChangedListener(new TextWatcher() {

			// will be called when the text view has changed
			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after each edit and each programmatic setText, including the one made by
				// the date picker callback. A valid date restores the colour captured before the
				// listener was attached.
				if (BK.CheckDateFormat(etAddDate.getText().toString(), AppSett.date_format, AppSett.date_separator)) {
					date_valid = true;
					etAddDate.setTextColor(normal_color);
				} else {
					// Indexed by AppSett.date_format, so the order of these four names has to
					// match the format codes 0 to 3 used by BK.
					int[] date_format_res = { R.string.sett_date_format_dd_mm_yyyy, R.string.sett_date_format_mm_dd_yyyy,
							R.string.sett_date_format_yyyy_mm_dd, R.string.sett_date_format_yyyy_dd_mm };
					Toast.makeText(getApplicationContext(), getText(R.string.data_date_must) + " " + getText(date_format_res[AppSett.date_format]), Toast.LENGTH_SHORT).show();
					etAddDate.setTextColor(Color.rgb(245, 55, 155));
					date_valid = false;
				}
			}

			// will called when the text view hasn't change
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// will called when the text view will change
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		
		
		// Show Mileage
		if (AddData.mil_add) {
			// In incremental mode the field holds the distance added since the last record, not
			// the odometer reading.
			tvAddMileageHeader.setText(getResources().getText(R.string.mileage_add_header));
			if(AddData.mileage_add>0) {
				etAddMileage.setText(BK.FloatFormatString(AddData.mileage_add, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				etAddMileage.setHint(BK.FloatFormatString(AddData.mileage_add, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			} else {
				// With nothing stored, the hint shows a sample increment instead of a value.
				etAddMileage.setHint("+ 000");
			}
		} else {
			tvAddMileageHeader.setText(getResources().getText(R.string.mileage_header));
			if(AddData.mileage>0) {
				etAddMileage.setText(BK.FloatFormatString(AddData.mileage, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				etAddMileage.setHint(BK.FloatFormatString(AddData.mileage, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			} else {
				// In absolute mode with no stored mileage, the hint shows the last known mileage
				// followed by " +", suggesting a larger reading.
				etAddMileage.setHint(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_last, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou) + " +");
			}
		}
		tvAddMileageUnit.setText(AppSett.unit_mileage);

		
		// Show Volume
		if(AddData.volume>0) {
			// This prefill runs before the watcher is attached, so it does not enter the edit
			// history or trigger a recalculation.
			etAddVolume.setText(String.valueOf(AddData.volume));
		}
		etAddVolume.addTextChangedListener(new TextWatcher() {

			// will be called when the text view has changed
			@Override
			public void afterTextChanged(Editable arg0) {
				// The flag is set before checkEdits, so the setText calls inside checkEdits
				// re-enter this watcher and return at once; checkEdits clears the flag at the end.
				if(!change){
					change = true;
					// Typing again in the newest field leaves the history unchanged. Otherwise the
					// slots shift down and the oldest entry drops out; for example, editing volume
					// and then unit price gives second=VOLUME and third=VOLUMECOST.
					if (changedThird!=EDIT_VOLUME) {
						changedFirst=changedSecond;
						changedSecond=changedThird;
						changedThird=EDIT_VOLUME;
					}
					checkEdits();
				}
			}

			// will called when the text view hasn't change
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			// will called when the text view will change
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		tvAddVolumeUnit.setText(AppSett.unit_volume);

		// Show VolumeCost
		if(AddData.volumecost>0) {
			etAddVolumeCost.setText(String.valueOf(AddData.volumecost));
		}
		etAddVolumeCost.addTextChangedListener(new TextWatcher() {

			// will be called when the text view has changed
			@Override
			public void afterTextChanged(Editable arg0) {
				// Same reentrancy guard and history shift as the volume watcher, for the
				// unit-price field.
				if(!change){
					change=true;
					if (changedThird!=EDIT_VOLUMECOST) {
						changedFirst=changedSecond;
						changedSecond=changedThird;
						changedThird=EDIT_VOLUMECOST;
					}
					checkEdits();
				}
			}

			// will called when the text view hasn't change
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			// will called when the text view will change
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		tvAddVolumeCostUnit.setText(AppSett.unit_volcost);

		// Show Cost
		if(AddData.cost>0) {
			etAddCost.setText(String.valueOf(AddData.cost));
		}
		etAddCost.addTextChangedListener(new TextWatcher() {

			// will be called when the text view has changed
			@Override
			public void afterTextChanged(Editable arg0) {
				// Same reentrancy guard and history shift, for the cost field.
				if(!change){
					change=true;
					if (changedThird!=EDIT_COST) {
						changedFirst=changedSecond;
						changedSecond=changedThird;
						changedThird=EDIT_COST;
					}
					checkEdits();
				}
			}

			// will called when the text view hasn't change
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			// will called when the text view will change
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Auto Complete Note
		ActivityMain.openDB();
		// Records of the selected vehicle, newest date first and then highest mileage, so
		// suggestions appear from the most recent notes.
		String SortOption = "-date,-mileage";
		String FieldOption = "vehicle=?";
		String ConditionOption = "" + AppSett.selected_vehicle;
		ActivityMain.openDB();
		Cursor c = ActivityMain.db.getSortViewRecData(SortOption, FieldOption, ConditionOption);
		if (c != null) {
			c.moveToFirst();
			int count = c.getCount();
			// The slots are filled from index 1 and slot 0 is never used; the array holds the
			// notes accepted so far, for the duplicate check.
			String[] temp = new String[count + 1];

			// List of distinct notes, each with an icon
			List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
			// Each pass reads column 3 (the note) of the current row and then advances the cursor,
			// whether or not the note was kept.
			for (int i = 1; i < count + 1; i++) {
				TAG: {
					// skip notes already added
					for (int j = 1; j < i; j++) {
						// The labelled break skips adding a note already seen, but the cursor
						// still moves on at the line after the block. With notes A, B, A, only A
						// and B become suggestions.
						if (c.getString(3).equals(temp[j]))
							break TAG;
					}
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("txt", c.getString(3));
					temp[i] = c.getString(3);
					// The icon is stored as a resource id string, which SimpleAdapter binds to the
					// image view R.id.flag.
					hm.put("flag",
							Integer.toString(R.drawable.ic_action_previous_icon));
					aList.add(hm);
					Log.d(LOG_TAG, " add " + c.getString(3));
				}

				c.moveToNext();
			}

			// Keys used in Hashmap
			String[] from = { "flag", "txt" };

			// Ids of views in the autocomplete layout
			int[] to = { R.id.flag, R.id.txt };

			// Adapter for the suggestions, R.layout.autocomplete defines the layout of each item
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.autocomplete, from, to);

			// Note field with autocomplete suggestions
			CustomAutoCompleteTextView autoComplete = (CustomAutoCompleteTextView) findViewById(R.id.etAddNote);
			// Reads the clicked suggestion's map; the AutoCompleteTextView itself fills in the
			// text.
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {	
					@SuppressWarnings("unchecked")
					HashMap<String, String> item = (HashMap<String, String>) arg0.getAdapter().getItem(position);
				}
			};

			// Set listener to AutoCompleteTextView to respond to autocomplete item click
			autoComplete.setOnItemClickListener(itemClickListener);

			// Set adapter to AutoCompleteTextView
			autoComplete.setAdapter(adapter);
			// The cursor is closed only when it is non-null, while the database is closed in
			// either case.
			c.close();
		}
		ActivityMain.closeDB();

		// Show Currency
		tvAddCostUnit.setText(AppSett.unit_currency);

		// Show Note
		etAddNote.setText(AddData.note);
		
		// Show Full Checkbox
		chbAddFull.setChecked(AddData.full);

		// Show Control Point Checkbox
		chbAddControlPoint.setChecked(AddData.check);

		// Capture button clicks for, show Calendar
		ibtnDate.setOnClickListener(this);
		// Both buttons route to onClick, which tells them apart by view id.
		ibtnDate.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_cal_icon));

		// Capture button clicks for, toggle mileage mode
		ibtnMil.setOnClickListener(this);
		// The icon reflects the current mileage mode; onClick swaps it with the same two
		// drawables.
		ibtnMil.setImageDrawable(getResources().getDrawable( AddData.mil_add ? R.drawable.ic_action_mil_c_icon : R.drawable.ic_action_mil_o_icon ));

		// Capture button clicked
		btnAddFuel.setOnClickListener(this);
		// AddData.add_no_edit picks the label: add for a new record, save when editing.
		btnAddFuel.setText(getResources().getText(AddData.add_no_edit ? R.string.add :  R.string.save));
	}




	/**
	 * Derives the field the user did not type from the two they typed most recently. For example,
	 * volume 40 and unit price 1.5 set cost to 60, and cost 60 with unit price 1.5 sets volume to
	 * 40. An empty field counts as 0. Results are written with "." as the decimal mark and no
	 * thousands separator.
	 */
	private void checkEdits() {
		try {
			float cost = 0;
			float volume = 0;
			float volumecost = 0;

			// Volume and unit price were the last two edits, in either order, so cost is
			// recomputed.
			if (( (changedSecond==EDIT_VOLUME) & (changedThird==EDIT_VOLUMECOST) ) || ( (changedSecond==EDIT_VOLUMECOST) & (changedThird==EDIT_VOLUME) )) {

				// Vol
				if (etAddVolume.length() > 0) 
					volume = BK.StringParseFloat(etAddVolume.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);

				if (etAddVolumeCost.length() > 0)
					volumecost = BK.StringParseFloat(etAddVolumeCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);

				cost = volume * volumecost;
				etAddCost.setText(BK.FloatFormatString(cost, AppSett.money_round, ".", ""));


			}

			// Only volume has been typed so far, and the unit price was already filled (for
			// example prefilled from AddData), so cost follows.
			if ((changedSecond==EDIT_NONE) & (changedThird==EDIT_VOLUME) & (etAddVolumeCost.length() > 0)) {
				if (etAddVolume.length() > 0)
					volume = BK.StringParseFloat(etAddVolume.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);

				volumecost = BK.StringParseFloat(etAddVolumeCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				cost = volume * volumecost;
				etAddCost.setText(BK.FloatFormatString(cost, AppSett.money_round, ".", ""));
			}

			// Only the unit price has been typed, with volume present, so cost follows.
			if ((changedSecond==EDIT_NONE) & (changedThird==EDIT_VOLUMECOST) & (etAddVolume.length() > 0)) {
				if (etAddVolumeCost.length() > 0)
					volumecost = BK.StringParseFloat(etAddVolumeCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);

				volume = BK.StringParseFloat(etAddVolume.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				cost = volume * volumecost;
				etAddCost.setText(BK.FloatFormatString(cost, AppSett.money_round, ".", ""));
			}


			// Only cost has been typed: volume is cost divided by unit price, and it stays 0 when
			// the price is 0, avoiding a division by zero.
			if ((changedSecond==EDIT_NONE) & (changedThird==EDIT_COST) & (etAddVolumeCost.length() > 0)){
				volumecost = BK.StringParseFloat(etAddVolumeCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (etAddCost.length() > 0)
					cost = BK.StringParseFloat(etAddCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (volumecost != 0)
					volume = cost / volumecost;
				etAddVolume.setText(BK.FloatFormatString(volume, AppSett.digit_round, ".", ""));
			}

			// Unit price and cost were the last two edits, so volume is recomputed, left at 0 when
			// the price is 0.
			if (((changedSecond==EDIT_VOLUMECOST) & (changedThird==EDIT_COST)) || ((changedSecond==EDIT_COST) & (changedThird==EDIT_VOLUMECOST))) {
				if (etAddCost.length() > 0) 
					cost = BK.StringParseFloat(etAddCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (etAddVolumeCost.length() > 0) 
					volumecost = BK.StringParseFloat(etAddVolumeCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (volumecost != 0) 
					volume = cost / volumecost;
				etAddVolume.setText(BK.FloatFormatString(volume, AppSett.digit_round, ".", ""));
			}

			// Volume and cost were the last two edits, so the unit price is cost divided by
			// volume, left at 0 when volume is 0.
			if (((changedSecond==EDIT_COST) & (changedThird==EDIT_VOLUME)) || ((changedSecond==EDIT_VOLUME) & (changedThird==EDIT_COST))) {
				if (etAddVolume.length() > 0) 
					volume = BK.StringParseFloat(etAddVolume.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (etAddCost.length() > 0) 
					cost = BK.StringParseFloat(etAddCost.getText().toString(), AppSett.digit_separator, AppSett.digit_thou);
				if (volume != 0)
					volumecost = cost / volume;
				etAddVolumeCost.setText(BK.FloatFormatString(volumecost, AppSett.money_round, ".", ""));
			}

		} catch (NumberFormatException e) { }

		// Re-arms the watchers only after all programmatic setText calls above have fired.
		change = false;
	}

	@Override
	public void onClick(View v) {


		switch (v.getId()) {
		// Add Data Button
		case R.id.btnAddFuel:
			successAdd();
			break;

			// Show DatePicker, if ibtnDate (Image Calendar icon) is clicked 
		case R.id.ibtnDate:
			// Uses the managed-dialog API; onCreateDialog builds the picker for this id.
			showDialog(DIALOG_DATE);
			break;

			// Change mileage view, if ibtnMil is clicked 
		case R.id.ibtnMil:
			// The mode lives in the static AddData.mil_add, so successAdd and later screens read
			// the same choice. The field text is replaced only when a stored value is above 0;
			// otherwise whatever was typed stays.
			AddData.mil_add = !AddData.mil_add;
			if (AddData.mil_add) {
				ibtnMil.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mil_c_icon));
				tvAddMileageHeader.setText(getResources().getText(R.string.mileage_add_header));
				etAddMileage.setHint("+ 000");
				if(AddData.mileage_add>0) {
					etAddMileage.setText(BK.FloatFormatString(AddData.mileage_add, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				}
			} else {
				ibtnMil.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_mil_o_icon));
				tvAddMileageHeader.setText(getResources().getText(R.string.mileage_header));
				etAddMileage.setHint(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_last, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou) + " +");
				if(AddData.mileage>0) {
					etAddMileage.setText(BK.FloatFormatString(AddData.mileage, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				}
			}

			break;

		default:
			break;
		}
	}

	// DateSet Listener
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
		// Method will called when Date will be Setted
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// The picker reports months from 0, hence the +1. Setting the text fires the date
			// watcher, which validates the new value.
			etAddDate.setText(BK.DateFormat(dayOfMonth,
					monthOfYear + 1, year, AppSett.date_format, AppSett.date_separator));
		}
	};

	/**
	 * Method will be called to create the DatePickerDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// AddData.month is passed unchanged because the picker expects a 0-based month, while
		// onCreate adds 1 for display.
		if (id == DIALOG_DATE) {
			return new DatePickerDialog(this, myCallBack, AddData.year, AddData.month,
					AddData.day);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Ends the analytics session started in onCreate.
		EasyTracker.getInstance(this).activityStop(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the vehicle list in the action bar. Entry 0 is an add-vehicle item, and entries 1
		// to count are the vehicles from the cursor: column 0 is the id and column 1 is the name.
		getSupportMenuInflater().inflate(R.menu.activity_record_add_menu, menu);

		// Create list of all vehicles
		ActivityMain.openDB();
		Cursor cursor = ActivityMain.db.getAllVehData();
		if (cursor != null) {
			cursor.moveToFirst();
			String[] vehicles = new String[cursor.getCount() + 1];
			int[] vehicles_id = new int[cursor.getCount() + 1];
			vehicles_id[0] = 0;  
			vehicles[0] = getResources().getString(R.string.veh_spinner_add);	            
			for (int i = 1; i < cursor.getCount() + 1; i++) {
				vehicles_id[i] = Integer.valueOf(cursor.getString(0));
				vehicles[i] = cursor.getString(1);
				// When editing, remembers the record's vehicle id and its list position, so the
				// list can be preselected below.
				if ((AddData.add_no_edit == false) & (vehicles_id[i] == AddData.id_vehicle)) {
					add_vehicle = vehicles_id[i];
					edited_vehicle_position = i;
				}
				cursor.moveToNext();
			} 
			cursor.close();
			// The database is closed on both branches, whether or not the cursor was returned.
			ActivityMain.closeDB();

			// Hooking up data to the navigation list
			CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityAddFuel.this, android.R.layout.simple_spinner_dropdown_item, vehicles, (AddData.add_no_edit ? getResources().getText(R.string.adding).toString() : getResources().getText(R.string.editing).toString()));

			// Choosing entry 0 closes this screen: a pro user gets a cleared AddData and the
			// vehicle add action, and anyone else is sent to ActivityPro. Any other entry sets
			// add_vehicle from ActivityMain.vehicles_id at that position.
			ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

				@Override
				public boolean onNavigationItemSelected(int position, long itemId) {
					// First item: add a new vehicle
					if (position == 0) {
						ActivityAddFuel.this.finish();
						if (AppSett.pro) {
							AddData.ClearAction();
							AddData.Do(ActivityAddFuel.this, 20, 12);
						} else {
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityPro.class);
							startActivity(intent);
						}
					} else {
						// Get new vehicle selected
						add_vehicle = ActivityMain.vehicles_id[position];
					}
					return true;
				}
			};
			// Preselects the current vehicle when adding, or the edited record's vehicle when
			// editing.
			getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
			if (AddData.add_no_edit) getSupportActionBar().setSelectedNavigationItem(AppSett.selected_vehicle_position);
			else getSupportActionBar().setSelectedNavigationItem(edited_vehicle_position);
		} else {
			ActivityMain.closeDB();
		}
		// Returning true shows the inflated menu even when no vehicle cursor was returned.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and add fall through to the superclass after break, while home finishes and
		// returns true directly.
		switch (item.getItemId()) {
		case R.id.rec_add_menu_cancel:
			finish();
			break;
		case R.id.rec_add_menu_add:
			successAdd();
			break;
		case android.R.id.home:
			// app icon in action bar clicked; go home
	        finish();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Parses the form into numbers, fills in a single missing money value, classifies the record
	 * as MARK, stores everything in AddData's RESULT fields and calls AddData.Result() before
	 * closing.
	 */
	private void successAdd() {
		if (!date_valid)
			return;
		// read day, month and year
		String PARSED_DAY = BK.FindDay(etAddDate.getText().toString(), AppSett.date_format, AppSett.date_separator);
		// Year, month and day parts come from BK according to AppSett.date_format. They are
		// concatenated in year, month, day order and parsed as one integer, so the integers sort
		// in date order when the parts have fixed widths.
		String PARSED_MONTH = BK.FindMonth(etAddDate.getText().toString(), AppSett.date_format, AppSett.date_separator);
		String PARSED_YEAR = BK.FindYear(etAddDate.getText().toString(), AppSett.date_format, AppSett.date_separator);
		String PARSED_MILEAGE = etAddMileage.getText().toString();
		String PARSED_VOLUME = etAddVolume.getText().toString();
		String PARSED_VOLUMECOST = etAddVolumeCost.getText().toString();
		String PARSED_COST = etAddCost.getText().toString();
		String PARSED_NOTE = etAddNote.getText().toString();

		// Parse String to Integer
		int DATE = Integer.parseInt(PARSED_YEAR + PARSED_MONTH + PARSED_DAY);
		// Empty or blank inputs leave these at 0, and the checks below treat 0 as missing.
		int MILEAGE = 0;
		float VOLUME = 0;
		float VOLCOST = 0;
		float COST = 0;

		// Parse data
		if (PARSED_MILEAGE.trim().length() > 0) {
			// In incremental mode the stored mileage is the last mileage plus the typed distance:
			// last 12000 and typed 350 give 12350 when adding. When editing, stat_mile_diff is
			// subtracted as well. The sum is truncated to an int.
			if (AddData.mil_add) {
				float f = BK.StringParseFloat(PARSED_MILEAGE, AppSett.digit_separator, AppSett.digit_thou);
				MILEAGE = (int) (ActivityMain.calcFuel.stat_mile_last + f - (AddData.add_no_edit ? 0 : ActivityMain.calcFuel.stat_mile_diff));
			} else
				MILEAGE = (int)BK.StringParseFloat(PARSED_MILEAGE, AppSett.digit_separator, AppSett.digit_thou);
		}
		if (PARSED_VOLUME.trim().length() > 0)
			VOLUME = BK.StringParseFloat(PARSED_VOLUME, AppSett.digit_separator, AppSett.digit_thou);
		if (PARSED_VOLUMECOST.trim().length() > 0)
			VOLCOST = BK.StringParseFloat(PARSED_VOLUMECOST, AppSett.digit_separator, AppSett.digit_thou);
		if (PARSED_COST.trim().length() > 0)
			COST = BK.StringParseFloat(PARSED_COST, AppSett.digit_separator, AppSett.digit_thou);

		// fill in blank data
		if (VOLUME==0 & VOLCOST>0 & COST>0)
			VOLUME = COST / VOLCOST;
		else
			if (VOLUME>0 & VOLCOST==0 & COST>0)
				VOLCOST = COST / VOLUME;
			else
				if (VOLUME>0 & VOLCOST>0 & COST==0)
					COST = VOLUME * VOLCOST;

		// count MARK
		int MARK = 0; // Fuel
		// The seven conditions below are mutually exclusive, so at most one assigns MARK. Any
		// combination not listed, such as full checked with no volume, keeps MARK at 0.
		if (chbAddFull.isChecked() == false & chbAddControlPoint.isChecked() == false & VOLUME == 0)
			MARK = 1; // Next Event
		if (chbAddFull.isChecked() == false & chbAddControlPoint.isChecked() == false & VOLUME > 0 & MILEAGE == 0)
			MARK = 2; // Partial
		if (chbAddFull.isChecked() == false & chbAddControlPoint.isChecked() == false & VOLUME > 0 & MILEAGE > 0)
			MARK = 4; // not Full
		if (chbAddFull.isChecked() == false & chbAddControlPoint.isChecked() == true & VOLUME == 0 & MILEAGE > 0)
			MARK = 6; // Fuel from last
		if (chbAddFull.isChecked() == false & chbAddControlPoint.isChecked() == true & VOLUME > 0 & MILEAGE > 0)
			MARK = 8; // not Full after last
		if (chbAddFull.isChecked() == true & chbAddControlPoint.isChecked() == false & VOLUME > 0 & MILEAGE > 0)
			MARK = 10; // Full
		if (chbAddFull.isChecked() == true & chbAddControlPoint.isChecked() == true & VOLUME > 0 & MILEAGE > 0)
			MARK = 12; // Full ++
		Log.d(LOG_TAG, "##### MARK = " + MARK + " v-"+ VOLUME + " m-" + MILEAGE);

		// Writes the results for AddData.Result() to consume. add_vehicle stays 0 if no vehicle
		// was ever selected or matched.
		AddData.RESULT_SUCCESS = true;
		AddData.RESULT_ID_VEHICLE = add_vehicle;
		AddData.RESULT_DATE = DATE;
		AddData.RESULT_MILEAGE = MILEAGE;
		AddData.RESULT_VOLUME = VOLUME;
		AddData.RESULT_VOLCOST = VOLCOST;		
		AddData.RESULT_COST = COST;              
		AddData.RESULT_MARK = MARK;
		AddData.RESULT_NOTE = PARSED_NOTE;
		AddData.Result();

		// The activity closes only after the result has been handed off; an invalid date returns
		// earlier and keeps the form open.
		ActivityAddFuel.this.finish();
	}


}
