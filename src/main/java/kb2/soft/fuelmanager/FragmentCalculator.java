/*
 * Fuel calculator screen: the user picks one of four modes, types or picks a distance, volume or
 * cost along with a price per volume unit and a consumption rate, and the fragment fills two
 * result fields. Each preset spinner writes its value into the matching edit field, and one shared
 * TextWatcher on all five fields runs calculation() after each edit. calculation() converts the
 * inputs with the CalcFuel get* helpers and converts the outputs back with the do* helpers, using
 * the units in AppSett. The results are formatted with BK.FloatFormatString. Two flags control
 * when recomputing may run: access_to_calc and change.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import kb2.soft.lib.BK;

public class FragmentCalculator extends SherlockFragment {
	
	Spinner spCalcWay;	
	Spinner spCalcMileage;
	Spinner spCalcVolume;
	Spinner spCalcCost;
	Spinner spCalcVolumeCost;
	Spinner spCalcVolumeMileage;
	
	EditText etCalcMileage;
	EditText etCalcVolume;
	EditText etCalcCost;
	EditText etCalcVolumeCost;
	EditText etCalcVolumeMileage;
	
	TextView tvCalcMileageUnit;
	TextView tvCalcVolumeUnit;
	TextView tvCalcCostUnit;
	TextView tvCalcVolumeCostUnit;
	TextView tvCalcVolumeMileageUnit;	
	
	TextView tvResultHeader;
	TextView tvResult;
	TextView tvResultUnit;
	TextView tvResultSecondHeader;
	TextView tvResultSecond;
	TextView tvResultSecondUnit;
	
	TableRow trCalcMileage;
	TableRow trCalcVolume;
	TableRow trCalcCost;
	TableRow trCalcVolumeCost;
	TableRow trCalcVolumeMileage;
	
	/**
	 * Re-entry guard: the watcher sets it before calling calculation(), which clears it at the
	 * end, and while it is true further afterTextChanged calls do nothing.
	 */
	boolean change = false;
	/**
	 * Stays false until onCreateView has attached every listener; until then calculation() returns
	 * without reading or writing any view.
	 */
	boolean access_to_calc = false;

	/**
	 * These values equal the positions in R.array.calc_way, because the mode listener stores the
	 * selected position directly. The row visibility tests rely on this order, for example
	 * "position < CALC_VtoSC" covers modes 0 and 1.
	 */
	final static int CALC_StoVC = 0;
	final static int CALC_StoCV = 1;
	final static int CALC_VtoSC = 2;
	final static int CALC_CtoSV = 3;
	
	/**
	 * Static, so the current mode is shared by all instances; onCreateView still selects
	 * CALC_StoCV, and the listener then overwrites this value.
	 */
	static int calc_way = CALC_StoVC;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View view = inflater.inflate(R.layout.fragment_calculator, container, false);
    	
    	spCalcWay = (Spinner) view.findViewById(R.id.spCalcWay);
    	spCalcMileage = (Spinner) view.findViewById(R.id.spCalcMileage);
    	spCalcVolume = (Spinner) view.findViewById(R.id.spCalcVolume);
    	spCalcCost = (Spinner) view.findViewById(R.id.spCalcCost);
    	spCalcVolumeCost = (Spinner) view.findViewById(R.id.spCalcVolumeCost);
    	spCalcVolumeMileage = (Spinner) view.findViewById(R.id.spCalcVolumeMileage);
    	
    	etCalcMileage = (EditText) view.findViewById(R.id.etCalcMileage);
    	etCalcVolume = (EditText) view.findViewById(R.id.etCalcVolume);
    	etCalcCost = (EditText) view.findViewById(R.id.etCalcCost);
    	etCalcVolumeCost = (EditText) view.findViewById(R.id.etCalcVolumeCost);
    	etCalcVolumeMileage = (EditText) view.findViewById(R.id.etCalcVolumeMileage);

    	tvCalcMileageUnit = (TextView) view.findViewById(R.id.tvCalcMileageUnit);
    	tvCalcVolumeUnit = (TextView) view.findViewById(R.id.tvCalcVolumeUnit);
    	tvCalcCostUnit = (TextView) view.findViewById(R.id.tvCalcCostUnit);
    	tvCalcVolumeCostUnit = (TextView) view.findViewById(R.id.tvCalcVolumeCostUnit);
    	tvCalcVolumeMileageUnit = (TextView) view.findViewById(R.id.tvCalcVolumeMileageUnit);
    	
    	tvResultHeader = (TextView) view.findViewById(R.id.tvResultHeader);
    	tvResult = (TextView) view.findViewById(R.id.tvResult);
    	tvResultUnit = (TextView) view.findViewById(R.id.tvResultUnit);
    	tvResultSecondHeader = (TextView) view.findViewById(R.id.tvResultSecondHeader);
    	tvResultSecond = (TextView) view.findViewById(R.id.tvResultSecond);
    	tvResultSecondUnit = (TextView) view.findViewById(R.id.tvResultSecondUnit);
    	
    	trCalcMileage = (TableRow) view.findViewById(R.id.trCalcMileage);
    	trCalcVolume = (TableRow) view.findViewById(R.id.trCalcVolume);
    	trCalcCost = (TableRow) view.findViewById(R.id.trCalcCost);
    	trCalcVolumeCost = (TableRow) view.findViewById(R.id.trCalcVolumeCost);
    	trCalcVolumeMileage = (TableRow) view.findViewById(R.id.trCalcVolumeMileage);
    	
    	// Unit labels are read from AppSett only when the view is built; onResume does not refresh
    	// them.
    	tvCalcMileageUnit.setText(AppSett.unit_mileage);
    	tvCalcVolumeUnit.setText(AppSett.unit_volume);
    	tvCalcCostUnit.setText(AppSett.unit_currency);
    	tvCalcVolumeCostUnit.setText(AppSett.unit_volcost);
    	tvCalcVolumeMileageUnit.setText(AppSett.unit_consumption);
    	
    	CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_way), "");
    	spCalcWay.setAdapter(mSpinnerAdapter);
    	spCalcWay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	
    	    	calc_way = position;
    	    	
    	    	// Worked case: position 0 or 1 shows only the mileage row, 2 only the volume row,
    	    	// and 3 only the cost row. The price and consumption rows are never hidden.
    	    	trCalcMileage.setVisibility(position < CALC_VtoSC ? TableRow.VISIBLE : TableRow.GONE);
    	    	trCalcVolume.setVisibility(position == CALC_VtoSC ? TableRow.VISIBLE : TableRow.GONE);
    	    	trCalcCost.setVisibility(position == CALC_CtoSV ? TableRow.VISIBLE : TableRow.GONE);
    	    	
    	    	// The first result field holds the quantity the mode solves for, and the second
    	    	// holds the other derived quantity, so the headers and units swap with the mode.
    	    	switch (position) {
				case CALC_StoVC: 
					tvResultHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_volume_header));
					tvResultUnit.setText(AppSett.unit_volume);
					tvResultSecondHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_cost_header));
					tvResultSecondUnit.setText(AppSett.unit_currency);
					break;
				case CALC_StoCV: 
					tvResultHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_cost_header));
					tvResultUnit.setText(AppSett.unit_currency);
					tvResultSecondHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_volume_header));
					tvResultSecondUnit.setText(AppSett.unit_volume);
					break;
				case CALC_VtoSC: 
					tvResultHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_mileage_header));
					tvResultUnit.setText(AppSett.unit_mileage);
					tvResultSecondHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_cost_header));
					tvResultSecondUnit.setText(AppSett.unit_currency);
					break;
				case CALC_CtoSV: 
					tvResultHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_mileage_header));
					tvResultUnit.setText(AppSett.unit_mileage);
					tvResultSecondHeader.setText(ActivityMain.getAppContext().getResources().getText(R.string.calc_volume_header));
					tvResultSecondUnit.setText(AppSett.unit_volume);
					break;
				default: 
					break;
				}
    	    	
    	    	// Changing the mode edits no text field, so the watcher would not fire; the
    	    	// recompute is triggered here instead.
    	    	calculation();
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	// The listener above applies this selection, setting calc_way, row visibility and result
    	// headers.
    	spCalcWay.setSelection(CALC_StoCV);
    	
    	CustomSpinnerAdapter mSpinnerAdapter1 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_mileage)
    			, ActivityMain.getAppContext().getResources().getText(R.string.calc_mileage_header).toString());
    	spCalcMileage.setAdapter(mSpinnerAdapter1);
    	spCalcMileage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	// The array is read again on each selection; the position indexes the same array
    	    	// the adapter shows, so the chosen text becomes the field value.
    	    	String[] items = ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_mileage);
    	    	etCalcMileage.setText(items[position]);
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	// Preselects index 5, so R.array.calc_mileage must hold at least six entries.
    	spCalcMileage.setSelection(5);

    	CustomSpinnerAdapter mSpinnerAdapter2 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_volume)
    			, ActivityMain.getAppContext().getResources().getText(R.string.calc_volume_header).toString());
    	spCalcVolume.setAdapter(mSpinnerAdapter2);
    	spCalcVolume.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	String[] items = ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_volume);
    	    	// Entry 0 is replaced with the remaining-volume statistic, formatted with "." and
    	    	// no thousands separator so that Float.valueOf in calculation() can parse it.
    	    	items[0] = BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_rest, AppSett.digit_round, ".", "");
    	    	etCalcVolume.setText(items[position]);
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	spCalcVolume.setSelection(0);

    	CustomSpinnerAdapter mSpinnerAdapter3 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_cost)
    			, ActivityMain.getAppContext().getResources().getText(R.string.calc_cost_header).toString());
    	spCalcCost.setAdapter(mSpinnerAdapter3);
    	spCalcCost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	String[] items = ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_cost);
    	    	etCalcCost.setText(items[position]);
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	spCalcCost.setSelection(3);

    	CustomSpinnerAdapter mSpinnerAdapter4 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_volcost)
    			, ActivityMain.getAppContext().getResources().getText(R.string.calc_volcost_header).toString());
    	spCalcVolumeCost.setAdapter(mSpinnerAdapter4);
    	spCalcVolumeCost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	// Position 0 picks stat_volcost_sr and position 1 picks stat_volcost_last. The
    	    	// value is written with two decimals and a "." separator so it stays parseable.
    	    	float[] items = {ActivityMain.calcFuel.stat_volcost_sr,ActivityMain.calcFuel.stat_volcost_last};
    	    	etCalcVolumeCost.setText(BK.FloatFormatString(items[position], 2, ".", ""));
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	// Starts on position 1, which is stat_volcost_last.
    	spCalcVolumeCost.setSelection(1);

    	CustomSpinnerAdapter mSpinnerAdapter5 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item
    			, ActivityMain.getAppContext().getResources().getStringArray(R.array.calc_volmil)
    			, ActivityMain.getAppContext().getResources().getText(R.string.calc_volmil_header).toString());
    	spCalcVolumeMileage.setAdapter(mSpinnerAdapter5);
    	spCalcVolumeMileage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    @Override
    	    public void onItemSelected(AdapterView<?> adapter, View v, int position, long rowId) {
    	    	// Same two-choice scheme as the price spinner, but for consumption: stat_volmil_sr
    	    	// or stat_volmil_last.
    	    	float[] items = {ActivityMain.calcFuel.stat_volmil_sr,ActivityMain.calcFuel.stat_volmil_last};
    	    	etCalcVolumeMileage.setText(BK.FloatFormatString(items[position], 2, ".", ""));
    	    }
    	    @Override 
    	    public void onNothingSelected(AdapterView<?> arg0) {}
    	});
    	spCalcVolumeMileage.setSelection(0);
    	
    	// All five fields share the one watcher, so an edit to any of them recomputes whichever
    	// mode is active.
    	etCalcMileage.addTextChangedListener(watcher);
    	etCalcVolume.addTextChangedListener(watcher);
    	etCalcCost.addTextChangedListener(watcher);
    	etCalcVolumeCost.addTextChangedListener(watcher);
    	etCalcVolumeMileage.addTextChangedListener(watcher);
    	
    	// Enabled only after the views and listeners are in place, followed by one immediate run
    	// so the results show the preset values.
    	access_to_calc = true; 
    	
    	calculation();
		
		return view;
	}
	
	@Override 
	public void onResume() {
		// Preferences are reloaded before super.onResume. calculation() reads AppSett on every
		// run, so changed settings take effect at the next recompute.
		ActivitySettings.readPreference();
		super.onResume();
	}

    TextWatcher watcher = new TextWatcher() 
    { 
        @Override public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {} 
        @Override public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {} 
        @Override public void afterTextChanged(Editable p1) { 
        	 
            // Skips the edit if a recompute is already running.
            if (!change) {
                change = true; 
                calculation();
            }
   		}
    }; 
    
    /**
     * An empty field counts as 0. The price is used as typed, while consumption, mileage and
     * volume inputs pass through the CalcFuel converters for the selected units. A
     * NumberFormatException leaves the previous results on screen.
     */
    void calculation() {
    	
    	if (access_to_calc) {
    	try {
    	
        	float volumecost = 0;
        	if (etCalcVolumeCost.getText().toString().length() > 0) {
    			volumecost = Float.valueOf(etCalcVolumeCost.getText().toString());
    		}
        	float volumemileage = 0;
        	if (etCalcVolumeMileage.getText().toString().length() > 0) {
        		volumemileage = CalcFuel.getVolumeMileage(Float.valueOf(etCalcVolumeMileage.getText().toString()), AppSett.unit_consumption);
        	}
        	float volume = 0;
        	float mileage = 0;
        	float cost = 0;
    		
    		switch (calc_way) {
			case CALC_StoVC: 
				
		    	if (etCalcMileage.getText().toString().length() > 0) {
					mileage = CalcFuel.getMileage(Float.valueOf(etCalcMileage.getText().toString()), AppSett.unit_mileage);
				}
				// Volume equals distance divided by 100, times consumption. For example, 250
				// distance at 8 per 100 gives 20, which doVolume converts to the display unit. The
				// cost is then 20 × 1.5 = 30.
				volume = CalcFuel.doVolume((mileage / 100) * volumemileage, AppSett.unit_volume);
				cost = volume * volumecost;

				tvResult.setText(BK.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				tvResultSecond.setText(BK.FloatFormatString(cost, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				
				break;
			// The same computation as CALC_StoVC with the two outputs swapped.
			case CALC_StoCV: 

		    	if (etCalcMileage.getText().toString().length() > 0) {
					mileage = CalcFuel.getMileage(Float.valueOf(etCalcMileage.getText().toString()), AppSett.unit_mileage);
				}
				volume = CalcFuel.doVolume((mileage / 100) * volumemileage, AppSett.unit_volume);
				cost = volume * volumecost;
				
				tvResult.setText(BK.FloatFormatString(cost, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				tvResultSecond.setText(BK.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				
				break;
			case CALC_VtoSC: 

		    	if (etCalcVolume.getText().toString().length() > 0) {
					volume = CalcFuel.getVolume(Float.valueOf(etCalcVolume.getText().toString()), AppSett.unit_volume);
				}
				// The inverse of the distance formula. For example, 40 volume at 8 per 100 gives
				// 40 / 8 × 100 = 500. A consumption of 0 or below yields 0 instead of dividing.
				// The mileage is rounded with mileage_round.
				mileage = CalcFuel.doMileage(volumemileage > 0 ? (volume / volumemileage)*100 : 0, AppSett.unit_mileage);
				// The volume is converted back to the display unit before multiplying, so the
				// price applies to the same unit the user typed.
				cost = CalcFuel.doVolume(volume, AppSett.unit_volume) * volumecost;
				
				tvResult.setText(BK.FloatFormatString(mileage, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				tvResultSecond.setText(BK.FloatFormatString(cost, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				
				break;
			case CALC_CtoSV: 

		    	if (etCalcCost.getText().toString().length() > 0) {
					cost = Float.valueOf(etCalcCost.getText().toString());
				}
				// Volume equals cost divided by price, for example 60 / 1.5 = 40. A price of 0
				// gives 0 instead of dividing.
				volume = CalcFuel.doVolume((float)(volumecost != 0 ? cost / volumecost : 0), AppSett.unit_volume);
				// The distance follows from that volume as in CALC_VtoSC, and a consumption of
				// exactly 0 yields 0.
				mileage = CalcFuel.doMileage(volumemileage != 0 ? (volume / volumemileage)*100 : 0, AppSett.unit_mileage);
				
				tvResult.setText(BK.FloatFormatString(mileage, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
				tvResultSecond.setText(BK.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				
				break;
			default: 
				break;
			}
    		
    	} catch (NumberFormatException e) {
    		// Incomplete number such as "." or "-": keep the previous results.
    	}
            // Cleared after a parse failure as well, so the next edit recomputes.
            change = false; 
    	}
    	
    }
}
