/*
 * Edits one note held in the shared static AddData.NOTE, either a new one (ADD_NO_EDIT true) or an
 * existing one. onCreate loads vehicle ids and names from the database into parallel arrays for
 * the spinner, wires the listeners, fills every widget from the note, and only then sets manual to
 * true, so that most listeners ignore the writes made during filling. From then on each listener
 * writes its field back into AddData.NOTE and marks it changed, and UpdateTypePattern recomputes
 * which period inputs are enabled and whether the note is correct. Saving goes through successAdd,
 * which derives PERIOD_TYPE in analyzeFields, passes a changed and correct note to AddData.Result
 * and closes the screen. Images come back from the camera or gallery under request code 5, and
 * viewing one may first ask for storage permission under request code 1.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogColorSelect;
import kb2.soft.carexpenses.interfaces.SelectionListener;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.permissions.PermissionUtil;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

public class ActivityAddNote extends AppCompatActivity
        implements SelectionListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private Switch swNoteOnlyVeh, swNoteEventShow;
	private Spinner spNoteOnlyVeh;
	private CheckBox chbNotePeriodMileage, chbNotePeriodMonth, chbNotePeriodBoth,
			chbNotePeriodOnceMileage, chbNotePeriodOnceDate;
    private EditText etNoteNote, etNoteDate, etNoteMileage, etNoteComment,
			etNotePeriodMileage, etNotePeriodMonth, etNotePeriodOnceMileage, etNotePeriodOnceDate;
	/**
	 * Static, so it outlives this activity; onDestroy clears it only while it still points at a
	 * view of this instance, so a newer instance's view is not dropped.
	 */
	public static LinearLayout llNoteColor;
	private CardView cvNoteDateMileage, cvNoteSettings, cvNotePeriodicy, cvNoteMore;

	private Toolbar toolBar;
	/**
	 * Parallel to the spinner: vehicle_id[i] is the database id of the vehicle shown at spinner
	 * position i, and vehicle_name holds the label at the same index.
	 */
	private int[] vehicle_id;

	private AlertDialog dialogImageSelect;

	/**
	 * A spinner position and index into vehicle_id, not a vehicle id; it stays 0 when no vehicle
	 * matches the note.
	 */
	private int selected_vehicle = 0;
	private DialogColorSelect dlg_color_select;
	private LinearLayout llNoteImages;
	/**
	 * Set when a thumbnail is tapped and read by showImage, which may run later from
	 * onRequestPermissionsResult once storage permission is granted.
	 */
	private ItemImage IMAGE;
    /**
     * Mirrors chbNotePeriodOnceDate as last seen by UpdateTypePattern; the one-time date picker
     * opens only while it is true.
     */
    boolean date_once_enabled = false;

	private Tracker mTracker;

	/**
	 * Picking a one-time date also sets PERIOD_DATE_ONCE_EXIST; nothing is stored or marked when
	 * the picked date equals the stored one to the millisecond.
	 */
	private DatePickerDialog.OnDateSetListener DateOnceCallBack = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Calendar DATE_ONCE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
			if(AddData.NOTE.DATE_ONCE_CALENDAR.getTimeInMillis() != DATE_ONCE_CALENDAR.getTimeInMillis())
			{
				AddData.NOTE.setChangedWithCalc();
				AddData.NOTE.DATE_ONCE_CALENDAR = DATE_ONCE_CALENDAR;
				AddData.NOTE.PERIOD_DATE_ONCE_EXIST = true;
				etNotePeriodOnceDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			}
		}
	};

	/**
	 * False while onCreate fills the widgets, so listeners that test it do not treat the
	 * programmatic setText and setChecked calls as user edits.
	 */
	private boolean manual = false;
	/**
	 * Holds the opposite of the layout currently shown, because toggleFullView flips it before it
	 * chooses which cards are visible.
	 */
	private boolean full_view = false;
	private DialogFragment DialogDatePicker;

	/**
	 * Replaces the note's main date only when the picked day differs from the stored calendar, and
	 * only then marks a change.
	 */
	private DatePickerDialog.OnDateSetListener DateChangeCallBack = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Calendar DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
			if(AddData.NOTE.DATE_CALENDAR.getTimeInMillis() != DATE_CALENDAR.getTimeInMillis())
			{
				AddData.NOTE.setChangedWithCalc();
				AddData.NOTE.DATE_CALENDAR = DATE_CALENDAR;
				etNoteDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
			}
		}
	};


	/**
	 * On Back with unsaved user edits, the dialog offers three exits: save through successAdd,
	 * which stays open with a toast if the data is incorrect; cancel, which keeps editing; and
	 * close, which discards. The event is consumed in every Back case so that the default handling
	 * does not also close the screen.
	 */
	@Override
	public boolean onKeyUp (int keyCode, @NonNull KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(AddData.NOTE.isChanged() && manual)
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.changes_not_saved)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which)
                            {
                                successAdd();
    						}
    					})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
                    })
                    .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
						}
					})
                    .create().show();
                else
                    finish();
			result = true;
		}
		else
			result = super.onKeyUp(keyCode, event);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate and setContentView, or the inflated
		// views would not use it.
		setTheme(AppConst.theme_id[AppSett.theme]);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);
		
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
		mTracker = application.getDefaultTracker();

		toolBar = (Toolbar) findViewById(R.id.toolbar);		
		if (toolBar != null)
		{
			setSupportActionBar(toolBar);
			if(getSupportActionBar() != null)
			{
				// When editing, the subtitle shows the note's current text.
				if(!AddData.NOTE.ADD_NO_EDIT)
				{
					getSupportActionBar().setTitle(getResources().getText(R.string.editing));					
					getSupportActionBar().setSubtitle(AddData.NOTE.NOTE);					
				}
				else
					getSupportActionBar().setTitle(getResources().getText(R.string.adding));					
				
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}

		swNoteOnlyVeh = (Switch)findViewById(R.id.swNoteOnlyVeh);
		spNoteOnlyVeh = (Spinner)findViewById(R.id.spNoteOnlyVeh);
		etNotePeriodMileage = (EditText)findViewById(R.id.etNotePeriodMileage);
		etNotePeriodOnceMileage = (EditText)findViewById(R.id.etNotePeriodOnceMileage);
		etNotePeriodOnceDate = (EditText)findViewById(R.id.etNotePeriodOnceDate);
		etNotePeriodMonth = (EditText)findViewById(R.id.etNotePeriodMonth);
		chbNotePeriodMileage = (CheckBox)findViewById(R.id.chbNotePeriodMileage);
		chbNotePeriodMonth = (CheckBox)findViewById(R.id.chbNotePeriodMonth);
		chbNotePeriodBoth = (CheckBox)findViewById(R.id.chbNotePeriodBoth);
		chbNotePeriodOnceMileage = (CheckBox)findViewById(R.id.chbNotePeriodOnceMileage);
		chbNotePeriodOnceDate = (CheckBox)findViewById(R.id.chbNotePeriodOnceDate);
		swNoteEventShow = (Switch)findViewById(R.id.swNoteEventShow);

		etNoteNote = (EditText)findViewById(R.id.etNoteNote);
		etNoteComment = (EditText)findViewById(R.id.etNoteComment);

		llNoteColor = (LinearLayout)findViewById(R.id.llNoteColor);
		dlg_color_select = DialogColorSelect.newInstance(this);
		dlg_color_select.onAttach(this);
		
		etNoteDate = (EditText)findViewById(R.id.etNoteDate);
		etNoteMileage = (EditText)findViewById(R.id.etNoteMileage);
		
		cvNoteDateMileage = (CardView)findViewById(R.id.cvNoteDateMileage);
		cvNoteSettings = (CardView)findViewById(R.id.cvNoteSettings);
		cvNotePeriodicy = (CardView)findViewById(R.id.cvNotePeriodicy);
		cvNoteMore = (CardView)findViewById(R.id.cvNoteMore);

		llNoteImages = (LinearLayout)findViewById(R.id.llNoteImages);
		// dialogImageSelect is still null here; setImageDialog builds it later in onCreate, before
		// any click can arrive.
		findViewById(R.id.ibtnNoteAddImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogImageSelect.show();
			}
		});

        findViewById(R.id.ivNoteDateRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Calendar.getInstance carries the current time of day, so in practice it always
                // differs from the stored value and the restore always marks a change.
                Calendar DATE = Calendar.getInstance();
                if(AddData.NOTE.DATE_CALENDAR.getTimeInMillis() != DATE.getTimeInMillis())
                {
                    AddData.NOTE.setChangedWithCalc();
                    AddData.NOTE.DATE_CALENDAR = DATE;
                    etNoteDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
                }
            }
        });

		// When editing, this runs before the mileage field is filled below, so both that field and
		// its hint use the value returned by getMileageEntered.
		if(!AddData.NOTE.ADD_NO_EDIT)
			AddData.NOTE.MILEAGE = AddData.CURRENT_VEH.getMileageEntered(AddData.NOTE.MILEAGE);

		// Column 0 of each row is parsed as the vehicle id and column 1 is the name. The cursor
		// and the database are closed before the spinner is built, because the adapter only reads
		// the copied arrays.
		AddData.openDB();
        // Vehicles
		Cursor cursor = AddData.db.getVehAll();
        int count = cursor.getCount();
        String[] vehicle_name = new String[count];
        vehicle_id = new int[count];
        if(count>0)
        {
            cursor.moveToFirst();
            for(int i=0; i< cursor.getCount(); i++)
            {
                vehicle_id[i] = Integer.valueOf(cursor.getString(0));
                vehicle_name[i] = cursor.getString(1);
                if(AddData.NOTE.ID_VEHICLE == vehicle_id[i])
                    selected_vehicle = i;
                cursor.moveToNext();
            }
        }
        cursor.close();
		AddData.closeDB();

        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, vehicle_name);
        spNoteOnlyVeh.setAdapter(ar_adapter);
        spNoteOnlyVeh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {
                // The position is kept even while the switch is off, so switching it on later
                // binds the note to the vehicle last picked.
                selected_vehicle = position;
				if(swNoteOnlyVeh.isChecked())
				{
					int ID_VEHICLE = vehicle_id[selected_vehicle];
					if(AddData.NOTE.ID_VEHICLE != ID_VEHICLE && manual)
					{
						AddData.NOTE.setChangedWithCalc();
						AddData.NOTE.ID_VEHICLE = ID_VEHICLE;
					}
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

		swNoteOnlyVeh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Switch off stores vehicle id 0, and the rest of the screen reads ID_VEHICLE > 0
				// as bound to a vehicle.
				int id_vehicle = 0;
				if(isChecked)
					id_vehicle = vehicle_id[selected_vehicle];
				if(AddData.NOTE.ID_VEHICLE != id_vehicle && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.ID_VEHICLE = id_vehicle;
				}
				spNoteOnlyVeh.setEnabled(isChecked);
				UpdateTypePattern();
			}
		});

		llNoteColor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg_color_select.show(getSupportFragmentManager(), "dlg_color_select");
			}
		});

		findViewById(R.id.llNoteDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogDatePicker = DatePickerFragment.newInstance(AddData.NOTE.DATE_CALENDAR, DateChangeCallBack);
				DialogDatePicker.show(getSupportFragmentManager(), "datePicker");
			}
		});

        findViewById(R.id.llNotePeriodOnceDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Taps are ignored while the one-time date checkbox is unchecked.
                if(date_once_enabled)
                {
                    DialogDatePicker = DatePickerFragment.newInstance(AddData.NOTE.DATE_ONCE_CALENDAR, DateOnceCallBack);
                    DialogDatePicker.show(getSupportFragmentManager(), "datePicker");
                }
			}
        });

		etNoteNote.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String NOTE = UtilString.ParseString(etNoteNote.getText().toString(),
						getResources().getString(R.string.pattern_name_0_item_0));
				// Any difference, including one in letter case alone, is stored and marked as a
				// change.
				if(!AddData.NOTE.NOTE.equals(NOTE) && manual)
				{
					AddData.NOTE.setChanged();
					AddData.NOTE.NOTE = NOTE;
				}
			}
		});

		etNoteComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String COMMENT = UtilString.ParseString(etNoteComment.getText().toString(), "");
				// As with the note text, a change in letter case alone is also stored.
				if(!AddData.NOTE.COMMENT.equals(COMMENT) && manual)
				{
					AddData.NOTE.setChanged();
					AddData.NOTE.COMMENT = COMMENT;
				}
			}
		});

		etNoteMileage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Mileage edits use setChangedWithCalc, while the note and comment watchers use
				// only setChanged.
				int MILEAGE = UtilString.ParseInt(etNoteMileage.getText().toString());
				if(AddData.NOTE.MILEAGE != MILEAGE && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.MILEAGE = MILEAGE;
				}
			}
		});

		chbNotePeriodMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				// Each period checkbox re-runs UpdateTypePattern so the enabled inputs, the
				// combined box and the correctness flag follow the new state.
				UpdateTypePattern();
			}
		});

		chbNotePeriodMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				UpdateTypePattern();
			}
		});

		chbNotePeriodOnceMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				UpdateTypePattern();
			}
		});

		swNoteEventShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				// The switch state is stored as the integer 1 for on and 0 for off.
				int EVENT_SHOW = 0;
				if(isChecked) EVENT_SHOW = 1;
				if(AddData.NOTE.EVENT_SHOW != EVENT_SHOW && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.EVENT_SHOW = EVENT_SHOW;
				}
			}
		});

		chbNotePeriodOnceDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
                // Unlike most listeners, this one does not test manual, so it also records a
                // change when the box is set while onCreate fills the form.
                if(AddData.NOTE.PERIOD_DATE_ONCE_EXIST != isChecked)
                {
                    AddData.NOTE.setChangedWithCalc();
                    AddData.NOTE.PERIOD_DATE_ONCE_EXIST = isChecked;
                }
                UpdateTypePattern();
			}
		});

		etNotePeriodMileage.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// UpdateTypePattern runs after every keystroke, so a period cleared to 0 makes the
				// note incorrect at once.
				int PERIOD_MILEAGE = UtilString.ParseInt(etNotePeriodMileage.getText().toString());
				if(AddData.NOTE.PERIOD_MILEAGE != PERIOD_MILEAGE && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.PERIOD_MILEAGE = PERIOD_MILEAGE;
				}
				UpdateTypePattern();
			}
		});

		etNotePeriodOnceMileage.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int PERIOD_MILEAGE_ONCE = UtilString.ParseInt(etNotePeriodOnceMileage.getText().toString());
				if(AddData.NOTE.PERIOD_MILEAGE_ONCE != PERIOD_MILEAGE_ONCE && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.PERIOD_MILEAGE_ONCE = PERIOD_MILEAGE_ONCE;
				}
				UpdateTypePattern();
			}
		});

		etNotePeriodMonth.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int PERIOD_MONTH = UtilString.ParseInt(etNotePeriodMonth.getText().toString());
				if(AddData.NOTE.PERIOD_MONTH != PERIOD_MONTH && manual)
				{
					AddData.NOTE.setChangedWithCalc();
					AddData.NOTE.PERIOD_MONTH = PERIOD_MONTH;
				}
				UpdateTypePattern();
			}
		});

		// A note with mileage shows it both as text and as the formatted hint. Otherwise the field
		// stays empty and the hint shows the last recorded mileage followed by " +".
		if(AddData.NOTE.MILEAGE > 0)
		{
			etNoteMileage.setText(String.valueOf(AddData.NOTE.MILEAGE));
			etNoteMileage.setHint(UtilString.FloatFormatString(AddData.NOTE.MILEAGE, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
		}
		else
		{
			etNoteMileage.setHint(UtilString.FloatFormatString(AddData.calcFuel[2].stat_mileage_last_hint, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou)
				+ " +");
		}
		// PERIOD_TYPE decodes to checkboxes as follows: 1 mileage, 2 months, 4 one-time mileage, 5
		// one-time date, and 3 a combination. For 3, a box is ticked only when its own value is
		// set. For example, type 3 with PERIOD_MILEAGE 10000 and PERIOD_MONTH 12 ticks only the
		// mileage and month boxes.
		if(AddData.NOTE.PERIOD_TYPE == 1 ||
				(AddData.NOTE.PERIOD_TYPE == 3 && AddData.NOTE.PERIOD_MILEAGE > 0))
		{
			chbNotePeriodMileage.setChecked(true);
			// The setText fires the watcher, which skips storing because manual is still false but
			// still runs UpdateTypePattern.
			etNotePeriodMileage.setText(String.valueOf(AddData.NOTE.PERIOD_MILEAGE));
		}
		else
		{
			chbNotePeriodMileage.setChecked(false);
		}

		if(AddData.NOTE.PERIOD_TYPE == 2 ||
				(AddData.NOTE.PERIOD_TYPE == 3 && AddData.NOTE.PERIOD_MONTH > 0))
		{
			chbNotePeriodMonth.setChecked(true);
			etNotePeriodMonth.setText(String.valueOf(AddData.NOTE.PERIOD_MONTH));			
		}
		else
		{
			chbNotePeriodMonth.setChecked(false);			
		}

		if(AddData.NOTE.PERIOD_TYPE == 4 ||
				(AddData.NOTE.PERIOD_TYPE == 3 && AddData.NOTE.PERIOD_MILEAGE_ONCE > 0))
		{
			chbNotePeriodOnceMileage.setChecked(true);
			etNotePeriodOnceMileage.setText(String.valueOf(AddData.NOTE.PERIOD_MILEAGE_ONCE));
		}
		else
		{
			chbNotePeriodOnceMileage.setChecked(false);
		}

		if(AddData.NOTE.PERIOD_TYPE == 5 ||
				(AddData.NOTE.PERIOD_TYPE == 3 && AddData.NOTE.PERIOD_DATE_ONCE_EXIST))
		{
			chbNotePeriodOnceDate.setChecked(true);
			etNotePeriodOnceDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
		}
		else
		{
			chbNotePeriodOnceDate.setChecked(false);
		}

		swNoteEventShow.setEnabled(AddData.NOTE.PERIOD_TYPE > 0);
		swNoteEventShow.setChecked(AddData.NOTE.EVENT_SHOW > 0);

		((TextView) findViewById(R.id.tvNoteMileageUnit)).setText(AppSett.unit_mileage);
		((TextView) findViewById(R.id.tvNotePeriodMileageUnit)).setText(AppSett.unit_mileage);
		((TextView) findViewById(R.id.tvNotePeriodOnceMileageUnit)).setText(AppSett.unit_mileage);

		etNoteNote.setText(AddData.NOTE.NOTE);

		etNoteComment.setText(AddData.NOTE.COMMENT);

		etNoteDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));

		// Checking the switch fires its listener; with manual false it writes nothing and only
		// re-enables the spinner and reruns UpdateTypePattern.
		swNoteOnlyVeh.setChecked(AddData.NOTE.ID_VEHICLE > 0);
		spNoteOnlyVeh.setEnabled(AddData.NOTE.ID_VEHICLE > 0);
		if(AddData.NOTE.ID_VEHICLE > 0)
			spNoteOnlyVeh.setSelection(selected_vehicle);

		UpdateAvatarView();

		// This final pass sees every widget filled, so the enabled states and the correctness flag
		// match the loaded note before manual turns on.
		UpdateTypePattern();

		setImageDialog();
		updateImages();

		// Traced: when haveAdditionalSettings() is true, full_view becomes true here and false
		// after the toggle, so the settings and periodicity cards are shown and cvNoteMore is
		// hidden. Otherwise only cvNoteMore is shown.
		full_view = AddData.NOTE.haveAdditionalSettings();
		toggleFullView(cvNoteMore);

		// Must stay the last step of onCreate; every listener fired by the filling above has
		// already run with manual false.
		manual = true;
	}

	public void toggleFullView(View view)
	{
		// Flips first and then shows either cvNoteMore alone or the settings and periodicity cards
		// together; the two groups are never visible at once.
		full_view = !full_view;
		if(full_view)
		{
			cvNoteMore.setVisibility(View.VISIBLE);
			cvNoteSettings.setVisibility(View.GONE);
			cvNotePeriodicy.setVisibility(View.GONE);
		}
		else
		{
			cvNoteMore.setVisibility(View.GONE);
			cvNoteSettings.setVisibility(View.VISIBLE);
			cvNotePeriodicy.setVisibility(View.VISIBLE);
		}
	}

	private void UpdateAvatarView()
	{
		Drawable dr = getResources().getDrawable(R.drawable.round_layout);
		if(dr != null)
		{
			// COLOR is used as an index into AppConst.color_list, so it must lie within that
			// array's bounds.
			dr.setColorFilter(AppConst.color_list[AddData.NOTE.COLOR], PorterDuff.Mode.SRC_ATOP);
			llNoteColor.setBackground(dr);
		}
	}

	private void UpdateTypePattern()
	{
		// Correctness is reset on every pass and then cleared again by any rule below that fails,
		// so an earlier failure does not stick once it is fixed.
		AddData.NOTE.setCorrect(true);
		
		// The vehicle switch stays usable only while at least one vehicle exists. When none
		// does, the switch is disabled and forced off. That setChecked fires the switch
		// listener, which calls this method once more; it stops there because the switch is
		// already off.
		swNoteOnlyVeh.setEnabled(vehicle_id.length > 0);
		spNoteOnlyVeh.setEnabled(swNoteOnlyVeh.isChecked());
		if(!swNoteOnlyVeh.isEnabled())
			swNoteOnlyVeh.setChecked(false);
		if(!chbNotePeriodOnceMileage.isEnabled())
			chbNotePeriodOnceMileage.setChecked(false);
		
		// Four boxes are counted. When more than one is ticked, the combined box is ticked, and
		// analyzeFields reads that as type 3. For example, mileage plus one-time date gives a
		// count of 2 and type 3.
		boolean mile = chbNotePeriodMileage.isChecked();
		boolean mile_once = chbNotePeriodOnceMileage.isChecked();
		boolean date = chbNotePeriodMonth.isChecked();
		boolean date_once = chbNotePeriodOnceDate.isChecked();
		int checked_cnt = 0;
		if(mile) checked_cnt += 1;
		if(mile_once) checked_cnt += 1;
		if(date) checked_cnt += 1;
		if(date_once) checked_cnt += 1;
		chbNotePeriodBoth.setChecked(checked_cnt > 1);

		etNotePeriodMileage.setEnabled(mile);
		etNotePeriodMonth.setEnabled(date);
		etNotePeriodOnceMileage.setEnabled(mile_once);
		etNotePeriodOnceDate.setEnabled(date_once);
		date_once_enabled = date_once;

		// A ticked period with a value of 0 makes the note incorrect. The one-time date has no
		// such check because it has no numeric value.
		if(chbNotePeriodMileage.isChecked() && AddData.NOTE.PERIOD_MILEAGE == 0)
			AddData.NOTE.setCorrect(false);
		if(chbNotePeriodMonth.isChecked() && AddData.NOTE.PERIOD_MONTH == 0)
			AddData.NOTE.setCorrect(false);
		if(chbNotePeriodOnceMileage.isChecked() && AddData.NOTE.PERIOD_MILEAGE_ONCE == 0)
			AddData.NOTE.setCorrect(false);
		
		// With no period ticked, the event switch is disabled and turned off. Turning it off fires
		// its listener, which stores EVENT_SHOW 0 once manual is true.
		swNoteEventShow.setEnabled(checked_cnt > 0);
		if(checked_cnt == 0)
			swNoteEventShow.setChecked(false);
		// Once editing is live, every pass marks the note changed, even when no stored value
		// differs.
		if(manual)
			AddData.NOTE.setChangedWithCalc();
	}

	private void analyzeFields()
	{
		// With the combined box unticked, at most one of the four boxes can be ticked, so at most
		// one of these assignments applies. With none ticked, the type stays 0.
		int PERIOD_TYPE = 0;
		if(chbNotePeriodBoth.isChecked())
			PERIOD_TYPE = 3;
		else
		{
			if(chbNotePeriodMileage.isChecked())
				PERIOD_TYPE = 1;
			if(chbNotePeriodMonth.isChecked())
				PERIOD_TYPE = 2;
			if(chbNotePeriodOnceMileage.isChecked())
				PERIOD_TYPE = 4;
			if(chbNotePeriodOnceDate.isChecked())
				PERIOD_TYPE = 5;
		}
		if(AddData.NOTE.PERIOD_TYPE != PERIOD_TYPE && manual)
		{
			AddData.NOTE.setChangedWithCalc();
			AddData.NOTE.PERIOD_TYPE = PERIOD_TYPE;
		}
		// Values behind unticked boxes are zeroed whether or not manual is set, so numbers typed
		// before unticking a box are not saved.
		if(!chbNotePeriodMileage.isChecked())
			AddData.NOTE.PERIOD_MILEAGE = 0;
		if(!chbNotePeriodMonth.isChecked())
			AddData.NOTE.PERIOD_MONTH = 0;
		if(!chbNotePeriodOnceMileage.isChecked())
			AddData.NOTE.PERIOD_MILEAGE_ONCE = 0;
		if(!chbNotePeriodOnceDate.isChecked())
			AddData.NOTE.PERIOD_DATE_ONCE = 0;
	}

	@Override
	public void onResume() {		
		mTracker.setScreenName("ActivityAddNote");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	    // Both date fields are rewritten from the note on every resume, for example after
	    // returning from the camera or gallery, even when the one-time date box is unticked.
	    etNoteDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        etNotePeriodOnceDate.setText(UtilString.DateFormat(AddData.NOTE.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));

		UpdateAvatarView();

		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Only this activity's own view is released, so a static reference set by a newer instance
		// survives.
		if(llNoteColor != null && llNoteColor.getContext() == this)
			llNoteColor = null;
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		// Hides the soft keyboard on every way out, including Back, Up, save and delete, using the
		// toolbar's window token.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(toolBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.finish();
	}

	private void successAdd()
	{
		// RESULT_SUCCESS is set before validation, so it stays true even when the toast below
		// rejects the data.
		AddData.RESULT_SUCCESS = true;
		// analyzeFields must run first so that PERIOD_TYPE and the zeroed period values are in the
		// note before isCorrect and Result read it.
		analyzeFields();
		if(AddData.NOTE.isCorrect())
		{
			// A correct but unchanged note closes the screen without calling AddData.Result.
			if(AddData.NOTE.isChanged())
                AddData.Result();
			finish();
		}
		else
		{
			Toast.makeText(this, getResources().getText(R.string.data_check), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_note_menu, menu);
		MenuItem item_delete = menu.findItem(R.id.activity_note_menu_delete);
		// Delete is offered only when an existing note is being edited.
		item_delete.setVisible(!AddData.NOTE.ADD_NO_EDIT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            result = true;
        }
        else
            if(item.getItemId() == R.id.activity_note_menu_delete)
            {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(R.string.delete_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The screen is finished first, and AddData.Do is then handed this
                                // activity together with the two integer arguments.
                                finish();
                                AddData.RESULT_LIST_FROM_FIRST = false;
                                AddData.Do(ActivityAddNote.this, 44, 9);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create().show();
                result = true;
            }
            else
                if(item.getItemId() == R.id.activity_note_menu_save)
                {
                    successAdd();
                    result = true;
                }
                else
                    result = false;
		return result;
	}

	@Override
	public void selectItem(int position) {
		// The picked position becomes the note's color index, and the swatch is redrawn from it at
		// once.
		AddData.NOTE.COLOR = position;
		UpdateAvatarView();
	}

	private void setImageDialog()
	{
		// Camera and gallery both use request code 5, so onActivityResult handles them on one
		// path.
		dialogImageSelect = new AlertDialog.Builder(this)
		        .setMessage(R.string.image_select)
		        .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
                    {
		            	// Without an output URI, the camera app returns only a small bitmap under
		            	// the "data" extra, which is the case onActivityResult handles when
		            	// getData is null.
		            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			           	startActivityForResult(intent, 5);
		            }
		        })
		        .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
                    {
		            	Intent intent = new Intent();
			            // ACTION_GET_CONTENT returns the chosen image as a content URI through
			            // getData.
			            intent.setType("image/*");
			            intent.setAction(Intent.ACTION_GET_CONTENT);
	
			            startActivityForResult(Intent.createChooser(intent,
			            		getResources().getString(R.string.image_select)),
                                5);
		            }
		        })
		        .create();		
	}

	private void updateImages()
	{
		
		// The strip is rebuilt from scratch on each call, so the index stored in each tag always
		// matches the current position in IMAGES.
		llNoteImages.removeAllViews();
		// At most 20 thumbnails are shown. Images at index 20 or higher stay in the note but get
		// no view, so they cannot be opened or removed here.
		int max_count = 20;
		if(AddData.NOTE.IMAGES.size() > 0)
		{
			View[] image_layouts = new View[AddData.NOTE.IMAGES.size()];
			for(int i=0; i<AddData.NOTE.IMAGES.size(); i++)
			{
				if(i<max_count)
				{
					image_layouts[i] = LayoutInflater.from(this).inflate(R.layout.item_image, null);
					// The index is stored under the view's own id as key, and the click handlers
					// read it back with that same key.
					image_layouts[i].setTag(image_layouts[i].getId(), i);
					ImageView img = (ImageView) image_layouts[i].findViewById(R.id.ivImage);
					img.setImageBitmap(AddData.NOTE.IMAGES.get(i).BMP);			
					img.setTag(img.getId(), i);
					View.OnClickListener viewListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							IMAGE = AddData.NOTE.IMAGES.get((int)v.getTag(v.getId()));
							wantShowImage();
						}
					};
					img.setOnClickListener(viewListener);
					
					ImageView imgClear = (ImageView) image_layouts[i].findViewById(R.id.ivClear);
					imgClear.setTag(imgClear.getId(), i);
					View.OnClickListener clickListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// The int cast selects List.remove(int index) rather than
							// remove(Object). The item's delete runs before it leaves the list,
							// and updateImages then reindexes the remaining thumbnails.
							AddData.NOTE.IMAGES.get((int)v.getTag(v.getId())).delete();
							AddData.NOTE.IMAGES.remove((int)v.getTag(v.getId()));
							AddData.NOTE.setChanged();
							updateImages();
						}
					};
					imgClear.setOnClickListener(clickListener);
					
					llNoteImages.addView(image_layouts[i]);
				}
			}
		}
	}
	
	private void wantShowImage()
	{
		// Below API 23 permissions are granted at install time, so the image opens directly.
		// Otherwise a missing read or write permission leads to a request whose answer arrives in
		// onRequestPermissionsResult with code 1.
		if ((ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE )== PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )== PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < 23) {
			showImage();		
		} else {
			ActivityCompat.requestPermissions(this, AppConst.PERMISSIONS_STORAGE, 1);
		}
	
	}
	
	private void showImage()
	{
		if (IMAGE.getStoredImage(this) != null)
		{
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + IMAGE.NOTE), "image/*");
			startActivity(intent);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the storage request from wantShowImage; once it is granted, the image chosen
        // before the prompt opens.
        if (requestCode == 1) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
            	
                Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();;
                showImage();
                
            } else {
            	
                Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();;
                
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and empty data are ignored, so no image is added.
		if(requestCode == 5)
		{
			if(resultCode == Activity.RESULT_OK && data != null)
			{
				// Results that carry a content URI, or a camera bitmap in the extras, add an
				// image. The bitmap is scaled down before it is kept on the note.
				Uri uri = data.getData();
				Bitmap thumb = (uri == null && data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
				if(uri != null || thumb != null)
				{
					Bitmap bitmap;
					try
                    {
						bitmap = uri != null ? MediaStore.Images.Media.getBitmap(getContentResolver(), uri) : thumb;
						// This local IMAGE shadows the field, so adding a picture does not change
						// which image showImage opens.
						ItemImage IMAGE = new ItemImage();
						// The bitmap is scaled down to UtilImage.getTargetImageSize(4) before it
						// is stored.
						IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(4), false);
						IMAGE.EXIST = true;
						AddData.NOTE.IMAGES.add(IMAGE);
						AddData.NOTE.setChanged();
						updateImages();
					}
                    catch (IOException e)
                    {
						// A failed read from the URI only logs the stack trace; the note and the
						// strip stay as they were.
						e.printStackTrace();
					}
				}
			}
		}
	}

}
