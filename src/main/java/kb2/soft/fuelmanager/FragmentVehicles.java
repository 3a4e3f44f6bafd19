/*
 * Lists vehicles from the database with per-vehicle statistics computed from their records.
 * updateVehInfo fills static parallel arrays, one slot per vehicle, with record count, mileage
 * range and day span. refresh then binds the vehicle cursor to the list through VehViewBinder,
 * which finds each row's slot by vehicle id in those arrays. onCreateView runs updateVehInfo
 * before refresh so the arrays exist when rows bind. Tapping a row loads that vehicle and passes
 * it to AddData; the menu adds a vehicle in pro mode or opens ActivityPro otherwise.
 */
package kb2.soft.fuelmanager;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import kb2.soft.lib.BK;

public class FragmentVehicles extends SherlockFragment {
	
	/**
	 * The arrays are sized vehicle count plus one and filled from index 1, so slot 0 keeps id 0
	 * and zero stats; they are static so VehViewBinder can read them.
	 */
	public static int[] info_id, info_count,
        info_first_mileage, info_last_mileage, info_total_mileage,
        info_first_date, info_last_date, info_total_date;
	
	ImageButton ibtnAddVeh;
	/**
	 * These views and cursors are static so the static refresh method can reach them; they are
	 * assigned in onCreateView, so refresh must not run before a view exists.
	 */
	static SimpleCursorAdapter scAdapter;
    static Cursor c;
	static ListView lvItems;
	static Cursor cursor;
	static TextView tvError;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview, container, false);

        tvError = (TextView) rootView.findViewById(R.id.tvError);
        lvItems = (ListView) rootView.findViewById(R.id.lvItems);
        lvItems.setClickable(true);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c;
                // The item id is the _id column of the bound vehicle cursor, used here to load
                // that vehicle's full row.
                long lv_id = parent.getItemIdAtPosition(position);
                ActivityMain.openDB();
                c = ActivityMain.db.getVehData(lv_id);
                if (c != null) {
                    c.moveToFirst();
                    AddData.ClearAction();
                    AddData.c=c;
                    AddData.id=lv_id;
                    AddData.Do(getActivity(), 22, 11);
                }
                ActivityMain.closeDB();
            }
        });

        updateVehInfo();
        refresh();

        return rootView;
    }
	
	void updateVehInfo() {
        ActivityMain.openDB();
        String SortOption = "_id";
        // Closes the cursor left by a previous run before querying again.
        if (cursor != null) cursor.close();
        cursor = ActivityMain.db.getSortVehData(SortOption);
        if (cursor!= null) {
            cursor.moveToFirst();

            int count = cursor.getCount();

            info_id=new int[count+1];
            info_count=new int[count+1];
            info_first_mileage=new int[count+1];
            info_last_mileage=new int[count+1];
            info_total_mileage=new int[count+1];
            info_first_date=new int[count+1];
            info_last_date=new int[count+1];
            info_total_date=new int[count+1];

            for (int i = 1; i < count + 1; i++) {

                // An empty id string is stored as 0.
                info_id[i] = cursor.getString(0).length() > 0 ? Integer.parseInt(cursor.getString(0)) : 0;

                String Sort = "date,mileage";
                String Field = "vehicle=?";
                String Condition = String.valueOf(info_id[i]);

                ActivityMain.openDB();
                c = ActivityMain.db.getSortViewRecData(Sort, Field, Condition);
                if (c!= null) {
                    c.moveToFirst();
                    info_count[i]=c.getCount();

                    // Column 1 is read as the date and column 4 as the mileage, each as an integer
                    // with an empty string as 0. A zero minimum counts as unset, so a zero mileage
                    // is replaced by the next value: for mileages 0, 1200 and 1500 the first
                    // becomes 1200, the last 1500 and the total 300.
                    for (int j = 1; j < info_count[i]+1; j++) {

                        int date =c.getString(1).length() > 0 ? Integer.parseInt(c.getString(1)) : 0;
                        int mileage =c.getString(4).length() > 0 ? Integer.parseInt(c.getString(4)) : 0;

                        if (info_first_mileage[i]>mileage || info_first_mileage[i]==0)
                            info_first_mileage[i]=mileage;
                        if (info_last_mileage[i]<mileage)
                            info_last_mileage[i]=mileage;

                        if (info_first_date[i]>date || info_first_date[i]==0)
                            info_first_date[i]=date;
                        if (info_last_date[i]<date)
                            info_last_date[i]=date;

                        c.moveToNext();
                    }
                    info_total_mileage[i]=info_last_mileage[i]-info_first_mileage[i];

                    int first_day =  BK.FindDayToInt(String.valueOf(info_first_date[i]),3,"");
                    int first_month = BK.FindMonthToInt(String.valueOf(info_first_date[i]),3,"");
                    int first_year =  BK.FindYearToInt(String.valueOf(info_first_date[i]),3,"");
                    Calendar first_date =  Calendar.getInstance();
                    first_date.set(Calendar.DAY_OF_MONTH, first_day);
                    // Calendar months are zero-based, hence the minus one.
                    first_date.set(Calendar.MONTH, (first_month-1));
                    first_date.set(Calendar.YEAR, first_year);

                    int last_day =  BK.FindDayToInt(String.valueOf(info_last_date[i]),3,"");
                    int last_month = BK.FindMonthToInt(String.valueOf(info_last_date[i]),3,"");
                    int last_year =  BK.FindYearToInt(String.valueOf(info_last_date[i]),3,"");
                    Calendar last_date =  Calendar.getInstance();
                    last_date.set(Calendar.DAY_OF_MONTH, last_day);
                    last_date.set(Calendar.MONTH, (last_month-1));
                    last_date.set(Calendar.YEAR, last_year);

                    // Both calendars come from getInstance and keep the current time of day, so
                    // the difference is close to whole days; dividing by 86,400,000 ms truncates
                    // to days, e.g. about 259,200,000 ms gives 3.
                    long diff = (long) last_date.getTimeInMillis() - first_date.getTimeInMillis() + 5;
                    info_total_date[i]=(int)(diff / (24 * 60 * 60 * 1000));
                    c.close();
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        ActivityMain.closeDB();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_vehicles_menu, menu);

		// Without pro, the first menu item gets the pro icon, and selecting it opens ActivityPro
		// instead of adding a vehicle.
		if (!AppSett.pro)
			menu.getItem(0).setIcon(R.drawable.ic_action_add_pro_icon);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.fragment_vehicles_menu_add) {
			if (AppSett.pro) {
	        	AddData.ClearAction();
	        	AddData.Do(getActivity(),20,13);
			}
			else {
				Intent intent = new Intent(ActivityMain.getAppContext(), ActivityPro.class);
		        startActivity(intent);
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	public static void refresh() {
		ActivityMain.openDB();
        String SortOption = "_id";
        cursor = ActivityMain.db.getSortVehData(SortOption);
		// With no vehicles the list is hidden, the error text is shown and the empty cursor is
		// closed; the list's previous adapter is left unchanged.
		if(cursor.getCount()==0){
			tvError.setVisibility(View.VISIBLE);
			lvItems.setVisibility(View.GONE);
			cursor.close();
		} else {
            tvError.setVisibility(View.GONE);
            lvItems.setVisibility(View.VISIBLE);

            // сопоставление данных
            String[] from = {"name", "comment", "avatar", "_id", "_id", "_id", "_id", "_id" };
            // The from and to arrays pair up by position; the five views fed _id receive the
            // vehicle id so VehViewBinder can look up that vehicle's precomputed stats.
            int[] to = {R.id.tvName, R.id.tvComment, R.id.ivAvatar, R.id.tvCount, R.id.tvTotalMileage, R.id.tvTotalDate, R.id.tvMileage, R.id.tvDate };

            // создаем адаптер
            Cursor oldCursor = (scAdapter != null) ? scAdapter.getCursor() : null;
            scAdapter = new SimpleCursorAdapter(ActivityMain.getAppContext(), R.layout.item_vehicle, cursor, from, to);
            scAdapter.setViewBinder(new VehViewBinder());

            lvItems.setAdapter(scAdapter);
            // The previous adapter's cursor is closed only after the list holds the new adapter,
            // and only if it is a different object from the new cursor.
            if (oldCursor != null && oldCursor != cursor) oldCursor.close();
        }
        ActivityMain.closeDB();
	}
}
