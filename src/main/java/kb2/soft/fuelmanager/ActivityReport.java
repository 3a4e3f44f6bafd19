/*
 * Shows a fuel report for the selected vehicle as a list: a header view with the vehicle, the
 * period, the step and the totals, then one row for each interval of the period that has at least
 * one entry. Report settings come from static fields of FragmentReports and AppSett, and the
 * figures come from static state of CalcReport. onCreate calls initPeriods, then calcPeriod before
 * reading the totals, then calcIntervals before reading the per-interval arrays. Each row is built
 * as a key-value map, bound to item_report by a SimpleAdapter, and MyViewBinder decides view by
 * view how each value is shown, hiding rows whose value is zero. Analytics tracking starts in
 * onCreate and stops in onDestroy.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kb2.soft.lib.BK;

public class ActivityReport extends SherlockActivity {

    ListView lvReports;
    TextView tvReportPeriod;
    TextView tvReportStep;
    TextView tvReportCount;
    TextView tvReportTotalCount;
    TextView tvReportTotalMileage;
    TextView tvReportTotalVolume;
    TextView tvReportTotalCost;
    TextView tvReportTotalVolMil;

    /**
     * Keys of each row map. The from array lists them in the same order as the view ids in to, so
     * the two arrays must change together.
     */
    final String ATTRIBUTE_NAME_HEADER = "header";
    final String ATTRIBUTE_NAME_MILEAGE = "mileage";
    final String ATTRIBUTE_NAME_MILEAGE_UNIT = "mileage_unit";
    final String ATTRIBUTE_NAME_VOLUME = "volume";
    final String ATTRIBUTE_NAME_VOLUME_UNIT = "volume_unit";
    final String ATTRIBUTE_NAME_COST = "cost";
    final String ATTRIBUTE_NAME_COST_UNIT = "cost_unit";
    final String ATTRIBUTE_NAME_VOLMIL = "volmil";
    final String ATTRIBUTE_NAME_VOLMIL_UNIT = "volmil_unit";
    final String ATTRIBUTE_NAME_COUNT = "count";
    final String ATTRIBUTE_NAME_COUNT_UNIT = "count_unit";
    final String ATTRIBUTE_NAME_PART = "part";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getInstance(this).activityStart(this);
        setContentView(R.layout.activity_report);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvReports = (ListView) findViewById(R.id.lvReports);

        View header = getLayoutInflater().inflate(R.layout.item_header_report, null);
        // The avatar drawable is found by adding the selected avatar index to the id of model_01,
        // so the model drawables must have consecutive resource ids; an index of 2 gives the id
        // two past model_01.
        int resId = getResources().getIdentifier("model_" + "01", "drawable", getPackageName());
        ((ImageView) header.findViewById(R.id.ivReportAvatar)).setImageDrawable(getResources().getDrawable(resId + AppSett.selected_vehicle_avatar));
        ((TextView) header.findViewById(R.id.tvReportName)).setText(AppSett.selected_vehicle_name);
        ((TextView) header.findViewById(R.id.tvReportComment)).setText(AppSett.selected_vehicle_comment);
        ((TextView) header.findViewById(R.id.tvReportTotalMileageUnit)).setText(AppSett.unit_mileage);
        ((TextView) header.findViewById(R.id.tvReportTotalVolumeUnit)).setText(AppSett.unit_volume);
        ((TextView) header.findViewById(R.id.tvReportTotalCostUnit)).setText(AppSett.unit_currency);
        ((TextView) header.findViewById(R.id.tvReportTotalVolMilUnit)).setText(AppSett.unit_consumption);
        ((TextView) header.findViewById(R.id.tvReportPeriod)).setText(FragmentReports.reportStart + " - " + FragmentReports.reportEnd);
        ((TextView) header.findViewById(R.id.tvReportStep)).setText(FragmentReports.reportStep.toLowerCase());
        ((TextView) header.findViewById(R.id.tvReportCount)).setText(String.valueOf(CalcReport.getStepCount(FragmentReports.reportStart, FragmentReports.reportEnd, FragmentReports.selected_step)));

        // CalcReport keeps its results in static fields, so the order matters here: periods are
        // set first, the totals are computed and read next, and the interval figures are computed
        // afterwards by calcIntervals.
        CalcReport.initPeriods(FragmentReports.reportStart, FragmentReports.reportEnd, FragmentReports.selected_step);
        CalcReport.calcPeriod();
        ((TextView) header.findViewById(R.id.tvReportTotalMileage)).setText(CalcReport.reportFullMileage);
        ((TextView) header.findViewById(R.id.tvReportTotalVolume)).setText(CalcReport.reportFullVolume);
        ((TextView) header.findViewById(R.id.tvReportTotalCost)).setText(CalcReport.reportFullCost);
        ((TextView) header.findViewById(R.id.tvReportTotalVolMil)).setText(CalcReport.reportFullVolMil);
        ((TextView) header.findViewById(R.id.tvReportTotalCount)).setText(CalcReport.reportFullCount);
        // Added before setAdapter, because older ListView versions accept header views only before
        // an adapter is set.
        lvReports.addHeaderView(header);

        CalcReport.calcIntervals();
        // Capacity is the number of steps, but intervals without entries are skipped, so the list
        // can end up shorter.
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(CalcReport.reportStepCount);
        Map<String, Object> m;
        for (int i = 0; i < CalcReport.reportStepCount; i++) {
            // reportCount holds numbers as strings; an interval whose count parses to 0 gets no
            // row at all.
            if (Integer.valueOf(CalcReport.reportCount[i]) > 0) {
                m = new HashMap<String, Object>();
                // The interval number keeps its position among all steps, so when interval 2 of 3
                // is empty the list shows #1 and #3.
                m.put(ATTRIBUTE_NAME_HEADER, FragmentReports.reportStep + " #" + String.valueOf(i + 1) + " (" + (BK.DateDBFormat(CalcReport.reportStartDate[i], AppSett.date_format, AppSett.date_separator)) + " - " + (BK.DateDBFormat(CalcReport.reportEndDate[i], AppSett.date_format, AppSett.date_separator)) + ")");
                m.put(ATTRIBUTE_NAME_MILEAGE_UNIT, AppSett.unit_mileage);
                m.put(ATTRIBUTE_NAME_VOLUME_UNIT, AppSett.unit_volume);
                m.put(ATTRIBUTE_NAME_COST_UNIT, AppSett.unit_currency);
                m.put(ATTRIBUTE_NAME_VOLMIL_UNIT, AppSett.unit_consumption);
                m.put(ATTRIBUTE_NAME_COUNT_UNIT, getResources().getText(R.string.pcs_unit_header));
                m.put(ATTRIBUTE_NAME_VOLUME, CalcReport.reportVolume[i]);
                m.put(ATTRIBUTE_NAME_COST, CalcReport.reportCost[i]);
                m.put(ATTRIBUTE_NAME_COUNT, CalcReport.reportCount[i]);
                m.put(ATTRIBUTE_NAME_PART, CalcReport.reportPart[i]);
                // Mileage and consumption need at least two entries in an interval. With a single
                // entry both are set to "0", which makes MyViewBinder hide their rows.
                if (Integer.valueOf(CalcReport.reportCount[i]) > 1) {
                    m.put(ATTRIBUTE_NAME_MILEAGE, CalcReport.reportMileage[i]);
                    m.put(ATTRIBUTE_NAME_VOLMIL, CalcReport.reportVolMil[i]);
                } else {
                    m.put(ATTRIBUTE_NAME_MILEAGE, "0");
                    m.put(ATTRIBUTE_NAME_VOLMIL, "0");
                }
                data.add(m);
            }
        }
        // The mileage and volmil keys each appear twice: once for the TableRow, whose visibility
        // the binder sets from the value, and once for the TextView that shows it.
        String[] from = {
                ATTRIBUTE_NAME_HEADER,
                ATTRIBUTE_NAME_MILEAGE,
                ATTRIBUTE_NAME_MILEAGE,
                ATTRIBUTE_NAME_MILEAGE_UNIT,
                ATTRIBUTE_NAME_VOLUME,
                ATTRIBUTE_NAME_VOLUME_UNIT,
                ATTRIBUTE_NAME_COST,
                ATTRIBUTE_NAME_COST_UNIT,
                ATTRIBUTE_NAME_VOLMIL,
                ATTRIBUTE_NAME_VOLMIL,
                ATTRIBUTE_NAME_VOLMIL_UNIT,
                ATTRIBUTE_NAME_COUNT,
                ATTRIBUTE_NAME_COUNT_UNIT,
                ATTRIBUTE_NAME_PART
        };
        int[] to = {
                R.id.tvReportIntervalHeader,
                R.id.trMileageReportItem,
                R.id.tvReportIntervalMileage,
                R.id.tvReportIntervalMileageUnit,
                R.id.tvReportIntervalVolume,
                R.id.tvReportIntervalVolumeUnit,
                R.id.tvReportIntervalCost,
                R.id.tvReportIntervalCostUnit,
                R.id.trVolMilReportItem,
                R.id.tvReportIntervalVolMil,
                R.id.tvReportIntervalVolMilUnit,
                R.id.tvReportIntervalCount,
                R.id.tvReportIntervalCountUnit,
                R.id.pbPart
        };

        SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.item_report, from, to);
        MyViewBinder viewBinder = new MyViewBinder();
        // Required here: SimpleAdapter's default binding handles only checkable views, TextViews
        // and ImageViews, and throws for the TableRows and the ProgressBar listed in to.
        sAdapter.setViewBinder(viewBinder);
        lvReports.setAdapter(sAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Only the action bar home item is handled, and it closes the report; any other item
        // returns false and is left to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Binds each value of a row map to its view by view id. It returns true for every id it
     * handles, so the adapter skips its own binding; an id not listed falls through with false.
     */
    class MyViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean ret = false;
            float f;
            String s;

            switch (view.getId()) {
                // Header, count, volume, cost and unit texts are shown as stored in the map.
                case R.id.tvReportIntervalHeader:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalCount:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalCountUnit:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalVolume:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalVolumeUnit:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalCost:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalCostUnit:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.trMileageReportItem:
                    // The row is shown only when the mileage parses to a nonzero number using the
                    // app's decimal and thousands separators; the "0" stored for a single-entry
                    // interval hides it.
                    f = BK.StringParseFloat((String) data, AppSett.digit_separator, AppSett.digit_thou);
                    ((TableRow) view).setVisibility(f != 0 ? View.VISIBLE : View.GONE);
                    ret = true;
                    break;
                case R.id.tvReportIntervalMileage:
                    s = (String) data;
                    ((TextView) view).setText("\u2248 " + s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalMileageUnit:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.trVolMilReportItem:
                    f = BK.StringParseFloat((String) data, AppSett.digit_separator, AppSett.digit_thou);
                    ((TableRow) view).setVisibility((f != 0 && f != 777) ? View.VISIBLE : View.GONE);
                    ret = true;
                    break;
                case R.id.tvReportIntervalVolMil:
                    s = (String) data;
                    ((TextView) view).setText("\u2248 " + s);
                    ret = true;
                    break;
                case R.id.tvReportIntervalVolMilUnit:
                    s = (String) data;
                    ((TextView) view).setText(s);
                    ret = true;
                    break;
                case R.id.pbPart:
                    // The part value must be an Integer in the map; it sets the bar's progress
                    // directly.
                    int i = (Integer) data;
                    ((ProgressBar) view).setProgress(i);
                    ret = true;
                    break;
            }

            return ret;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with activityStart in onCreate.
        EasyTracker.getInstance(this).activityStop(this);
        super.onDestroy();
    }
}
