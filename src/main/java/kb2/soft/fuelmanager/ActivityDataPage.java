/*
 * Lists the stored fuel records in a sorted ListView and lets the user view, add, edit, delete or
 * clear them. onCreate opens the database and calls refresh, which builds a cursor adapter from
 * db.getSortData using the current Sort string. A tap copies one row into the static i_* fields
 * and shows the info dialog. The add and edit actions set the static form fields, then start
 * ActivityDataAdd with no extras. onActivityResult writes the returned record, deletes the old row
 * when editing, and finishes with ActivityMain.reCalc.
 */
package kb2.soft.fuelmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class ActivityDataPage extends SherlockFragmentActivity {
	final static String LOG_TAG = "myLogs";
	final static String DB_TABLE = "mytab";
	final static int REQUEST_CODE_ADD = 1;
	final static int REQUEST_CODE_EDIT = 2;

	/**
	 * These are read once, when the class loads, so today's date here is the load date and not the
	 * moment of use; month is zero-based as Calendar returns it.
	 */
	static Calendar cal = Calendar.getInstance();
	static int intday = cal.get(Calendar.DAY_OF_MONTH);
	static int intmounth = cal.get(Calendar.MONTH);
	static int intyear = cal.get(Calendar.YEAR);
	/**
	 * These hold the form state for ActivityDataAdd; the edit path fills them from a row and
	 * onActivityResult resets day, month and year to the load-time date.
	 */
	static int day = intday;
	static int month = intmounth;
	static int year = intyear;
	static float mileage = 0;
	static float mileage_add = 0;
	static String volume = "";
	static String volumecost = "";
	static String cost = "";
	static Boolean full = true;
	static Boolean add_no_edit = true;
	/**
	 * Holds the row id that onActivityResult deletes after an edited copy is inserted; reset to 0
	 * once used.
	 */
	static long del = 0;
	static String note;

	/**
	 * Filled from one row on each list tap, just before dlgInfo is shown.
	 */
	static String i_date, i_mileage, i_volume, i_volumecost, i_cost, i_costmileage, i_mileagevolume, i_volumemileage, i_mileageadd, i_note;
	static Boolean i_full;

	ListView lvData;
	DB db;
	SimpleCursorAdapter scAdapter;
	Cursor cursor;
	ActionMode mMode;

	/** Call Information Dialog Fragment *******************************************************************/

	DialogFragmentDataItemInfo dlgInfo;

	/** New Info ************************************************************/

	DialogFragmentNewInfoStart dlg_new_info;

	/********************************************************************************************************
	 * MENU
	 ********************************************************************************************************/

	// Context menu IDs
	final int CM_INFO_ID = 1;
	final int CM_EDIT_ID = 2;
	final int CM_DELETE_ID = 3;

	// Dialog IDs
	final int DIALOG_DELETE = 1;
	final int DIALOG_EDIT = 2;
	final int DIALOG_SORT = 3;

	/** Sorting options **********************************************************/

	static String Sort;
	/**
	 * Replaced in onCreate by the resource array; entry order must match cases 0 to 7 in
	 * SortClickListener.
	 */
	String data_sort_options[] = { "по возрастанию даты добавления", "по убыванию даты добавления", "по возрастанию пробега",
			"по убыванию пробега", "по возрастанию объема", "по убыванию объема", "по возрастанию стоимости", "по убыванию стоимости", };

	/********************************************************************************************************
	 * DIALOGS
	 ********************************************************************************************************/

	/** Dialog Listeners ********************************************************/

	// Delete all Data

	DialogInterface.OnClickListener DeleteClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// negative button = YES
			case Dialog.BUTTON_NEGATIVE:
				deleteAllData();
				break;
			}
		}
	};

	// DATA SORT dialog
	DialogInterface.OnClickListener SortClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// negative button = approve
			case Dialog.BUTTON_NEGATIVE:
				// getCheckedItemPosition gives -1 when no entry is selected; no case matches, so
				// Sort keeps its previous value and refresh reruns with it.
				ListView lv = ((AlertDialog) dialog).getListView();
				switch (lv.getCheckedItemPosition()) {
				// A leading "-" marks the descending entries; the string goes unchanged to
				// db.getSortData.
				case 0:
					Sort = "date,mileage";
					break;
				case 1:
					Sort = "-date,-mileage";
					break;
				case 2:
					Sort = "mileage";
					break;
				case 3:
					Sort = "-mileage";
					break;
				case 4:
					Sort = "volume";
					break;
				case 5:
					Sort = "-volume";
					break;
				case 6:
					Sort = "cost";
					break;
				case 7:
					Sort = "-cost";
					break;
				}
				refresh(Sort);
				break;
			}
		}
	};

	/********************************************************************************************************
	 * CREATION
	 ********************************************************************************************************/

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_page);

		// Set header
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getText(R.string.app_name));
		bar.setSubtitle(getResources().getText(R.string.data_page_name));

		// Info ListView

		lvData = (ListView) findViewById(R.id.lvData);
		lvData.setClickable(true);

		// Listener

		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// With a cursor adapter this is the row's _id, which db.getData looks up.
				long lv_id = parent.getItemIdAtPosition(position);

				Cursor c = db.getData(lv_id);

				if (c != null) {
					c.moveToFirst();
				}

				// Column 1 stores the date as digits, with characters 0 to 3 the year, 4 and 5 the
				// month and 6 and 7 the day; they are reordered by BK.DateFormat with the user's
				// format and separator.
				i_date = BK.DateFormat(c.getString(1).substring(6, 8),
						c.getString(1).substring(4, 6), c.getString(1)
								.substring(0, 4), ActivityMain.date_format,
						ActivityMain.date_separator);

				// Drops the trailing ".0" from the float text, so "12345.0" becomes "12345"; a
				// fractional value such as 12345.5 also loses its last two characters.
				i_mileage = String.valueOf(Float.parseFloat(c
						.getString(2))).substring(0,
						String.valueOf(Float.parseFloat(c.getString(2)))
								.length() - 2);

				i_volume = String.valueOf(c.getString(3));

				i_volumecost = String.valueOf(c.getString(4));

				i_cost = String.valueOf(c.getString(5));

				i_full = false;
				// The full flag is stored as 1 or 0, so any text containing "1" counts as a full
				// tank.
				if (String.valueOf(c.getString(6)).contains("1")) {

					i_full = true;

				}
				Log.d(LOG_TAG, "====== All Array ========");

				i_costmileage = String.valueOf(c.getString(7));

				i_mileagevolume = String.valueOf(c.getString(8));

				i_volumemileage = String.valueOf(c.getString(9));

				i_mileageadd = String.valueOf(c.getString(10));

				i_note = c.getString(11);

				Log.d(LOG_TAG, "date " + i_date);
				Log.d(LOG_TAG, "mile " + i_mileage);
				Log.d(LOG_TAG, "volume " + i_volume);
				Log.d(LOG_TAG, "volumecost " + i_volumecost);
				Log.d(LOG_TAG, "full " + i_full);
				Log.d(LOG_TAG, "costmileage " + i_costmileage);
				Log.d(LOG_TAG, "mileagevolume " + i_mileagevolume);
				Log.d(LOG_TAG, "volumemileage " + i_volumemileage);
				Log.d(LOG_TAG, "mileageadd " + i_mileageadd);
				Log.d(LOG_TAG, "note " + i_note);

				// Shown only after every i_* field has been set from the row.
				dlgInfo.show(getSupportFragmentManager(), "dlg2");

			}
		});

		// Create an instance of the database
		db = new DB(this);

		// Open connection to the database
		db.open();

		/** Sorting options **********************************************************/

		// sorting data - by date from new to old, then by mileage
		Sort = "-date,-mileage";

		// Run Cursor to fill listview with data
		refresh(Sort);

		/** Call Information Dialog Fragment ********************************/

		dlgInfo = new DialogFragmentDataItemInfo();

		/** Sorting choice array ********************************************/

		data_sort_options = getResources().getStringArray(
				R.array.data_sort_options);

	}

	/********************************************************************************************************
	 * MENU
	 ********************************************************************************************************/

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.data_menu, menu);
		menu.findItem(R.id.data_menu_add).setIcon(
				BK.resizeImage(this, R.drawable.add_icon));
		menu.findItem(R.id.data_menu_sort).setIcon(
				BK.resizeImage(this, R.drawable.sort_icon));
		menu.findItem(R.id.data_menu_clear).setIcon(
				BK.resizeImage(this, R.drawable.clear_icon));
		menu.findItem(R.id.data_menu_settings).setIcon(
				BK.resizeImage(this, R.drawable.settings_icon));

		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {

		final int itemId = item.getItemId();
		// add_no_edit is true for a new record; the edit path sets it false before starting the
		// same activity.
		if (itemId == R.id.data_menu_add) {
			add_no_edit = true;
			Intent intent = new Intent(ActivityDataPage.this,
					ActivityDataAdd.class);
			startActivityForResult(intent, REQUEST_CODE_ADD);
		} else if (itemId == R.id.data_menu_sort) {
			showDialog(DIALOG_SORT);
		} else if (itemId == R.id.data_menu_clear) {
			showDialog(DIALOG_DELETE);
		} else if (itemId == R.id.data_menu_settings) {
			Intent intent = new Intent(ActivityDataPage.this, ActivityPrefs.class);
			startActivity(intent);
		} else if (itemId == android.R.id.home) {
			// Finishes this screen and then ends the whole process.
			finish();
			System.exit(0);
		}

		return super.onOptionsItemSelected(item);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When ActivityDataAdd returns without an Intent, nothing is stored and no recalculation
		// runs.
		if (data == null) {
			return;
		}

		// Concatenates year, month and day into one integer in the same order that the substring
		// reads expect, which assumes two-digit month and day extras.
		int DATE = Integer.parseInt(data.getStringExtra("year")
				+ data.getStringExtra("month") + data.getStringExtra("day"));
		float MILEAGE = Float.parseFloat(data.getStringExtra("mileage"));
		float VOLUME = Float.parseFloat(data.getStringExtra("volume"));
		float VOLUMECOST = Float.parseFloat(data.getStringExtra("volumecost"));
		float COST = Float.parseFloat(data.getStringExtra("cost"));
		int FULL = Integer.parseInt(data.getStringExtra("full"));
		String NOTE = data.getStringExtra("note");

		// A new row is inserted for both request codes, with the four derived columns written as 0
		// before reCalc runs below.
		db.addRec(DATE, MILEAGE, VOLUME, VOLUMECOST, COST, FULL, 0, 0, 0, 0, NOTE);

		switch (requestCode) {
		case REQUEST_CODE_ADD:
			Toast.makeText(this, getText(R.string.data_success_add), Toast.LENGTH_LONG).show();
			break;
		case REQUEST_CODE_EDIT:

			/** Удалить старую запись и пересчитать весь список *********************/
			Log.d(LOG_TAG, "Deleted " + del);
			
			// An edit is applied as insert-then-delete: the copy is already added above, and the
			// old row whose id was saved in del is removed here.
			db.delRec(del);
			// Clearing the form fields makes the next add start from defaults rather than from the
			// edited record.
			day = intday;
			month = intmounth;
			year = intyear;
			mileage = 0;
			mileage_add = 0;
			volume = "";
			volumecost = "";
			cost = "";
			full = false;
			del = 0;
			note = "";
			
			Toast.makeText(this, getText(R.string.data_success_edit), Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}

		// Recalculation of all data

		ActivityMain.reCalc(this);
	}

	/**
	 * Managed dialogs are built once per id and then reused, so the sort list takes
	 * data_sort_options as loaded in onCreate.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		switch (id) {

		// create Delete All Data DIALOG
		case DIALOG_DELETE:

			adb.setTitle(R.string.dialog_data_delete_title);
			adb.setMessage(R.string.dialog_data_delete_message);
			adb.setIcon(BK.resizeImage(this, R.drawable.clear_icon));
			adb.setPositiveButton(R.string.cancel, DeleteClickListener);
			adb.setNegativeButton(R.string.yes, DeleteClickListener);

			dialog = adb.create();
			break;

		// create Sort Dialog
		case DIALOG_SORT:

			adb.setTitle(R.string.data_sort_change);
			adb.setIcon(BK.resizeImage(this, R.drawable.sort_icon));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.select_dialog_single, data_sort_options);
			// Nothing is preselected; tapping an entry also calls SortClickListener with its
			// index, which matches no case, so only the approve button applies the choice.
			adb.setSingleChoiceItems(adapter, -1, SortClickListener);
			adb.setPositiveButton(R.string.cancel, SortClickListener);
			adb.setNegativeButton(R.string.approve, SortClickListener);

			dialog = adb.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	public void deleteAllData() {

		// The count comes from the current cursor before deletion, for the plural message.
		int count = cursor.getCount();
		String str_label = getResources().getQuantityString(R.plurals.dialog_data_delete, count, count);
		Toast.makeText(this, str_label, Toast.LENGTH_LONG).show();
		db.delAllRec();
		refresh(Sort);
	}

	/********************************************************************************************************
	 * ITEM ACTIONS
	 ********************************************************************************************************/

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only edit and delete are offered here; details are opened by a plain tap instead.
		menu.add(0, CM_EDIT_ID, 0, R.string.context_menu_data_edit);
		menu.add(0, CM_DELETE_ID, 0, R.string.context_menu_data_delete);
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Common menu for selected item

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case CM_EDIT_ID:

			Cursor c = db.getData(acmi.id);

			if (c != null) {
				c.moveToFirst();
			}

			// object to associate the date for the edit form data date picker
			day = Integer.parseInt(c.getString(1).substring(6, 8));
			month = Integer.parseInt(c.getString(1).substring(4, 6)) - 1;
			year = Integer.parseInt(c.getString(1).substring(0, 4));
			float mile = Float.parseFloat(c.getString(2));

			mileage = mile;
			// Column 10 is the added-mileage value; columns 2 to 6 and 11 fill the other form
			// fields.
			mileage_add = Float.valueOf(String.valueOf(c.getString(10)));
			volume = String.valueOf(c.getString(3));
			volumecost = String.valueOf(c.getString(4));
			cost = String.valueOf(c.getString(5));
			if (String.valueOf(c.getString(6)).contains("1")) {

				full = true;

			} else {
				full = false;
			}
			note = c.getString(11);

			add_no_edit = false;

			// Saved so that onActivityResult can delete this row after the edited version is
			// inserted.
			del = acmi.id;
			Log.d(LOG_TAG, "Must delete " + del);

			/** Запустить активити с данными записи ********************************/

			Intent intent = new Intent(ActivityDataPage.this,
					ActivityDataAdd.class);
			startActivityForResult(intent, REQUEST_CODE_EDIT);

			break;
		case CM_DELETE_ID:
			// Deletes at once, with no confirmation, then rebuilds the list.
			db.delRec(acmi.id);
			refresh(Sort);
			Toast.makeText(this, getText(R.string.data_success_delete), Toast.LENGTH_LONG).show();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/********************************************************************************************************
	 * OTHER
	 ********************************************************************************************************/

	// ListView filling

	public void refresh(String SortOption) {

		// Read last info
		ActivityMain.readPreference(this);
		// Preferences are read first, then a new sorted cursor replaces the old one, and
		// startManagingCursor ties its lifecycle to the activity.
		cursor = db.getSortData(SortOption);

		startManagingCursor(cursor);

		// Each column name maps by position to a view id; "volumemileage" is bound twice, the
		// second time to the ivDifferent view, with MyViewBinder doing the binding.
		String[] from = new String[] { "date", "mileage", "volume", "cost", "full", "note", "volumemileage",
				"mileageadd", "volumemileage" };
		int[] to = new int[] { R.id.tvInfoDate, R.id.tvMileage, R.id.tvVolume, R.id.tvCost, R.id.tvFull, R.id.tvInfoNote, R.id.tvVolumeMileage,
				R.id.tvMileageAdd, R.id.ivDifferent };
		scAdapter = new SimpleCursorAdapter(this, R.layout.data_item, cursor, from, to);
		scAdapter.setViewBinder(new MyViewBinder());

		lvData.setAdapter(scAdapter);

		// Runs on every refresh so the rebuilt list keeps its context menu.
		registerForContextMenu(lvData);

	}

	protected void onDestroy() {
		// Closes the connection opened in onCreate; db is not usable after this.
		super.onDestroy();

		// close connection
		db.close();

	}
}
