/*
 * The last wizard page, for tank volume, remaining tank volume and the mileage entry method. Its
 * button calls ActivityAddVehIntro.successAdd. The unit label next to the tank volume is refreshed
 * in getView from the volume unit chosen on the earlier page.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentAddVehIntro2 extends SherlockFragment implements View.OnClickListener  {

	static TextView tvTankVolumeUnitAddVehIntro;
	static EditText etTankVolumeAddVehIntro;
	Spinner spMilAddMethodAddVehIntro;
	static EditText etTankVolumeRestAddVehIntro;
	Button btnAddVehIntro;
	TableRow trVolumeRestVehIntro;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_veh_intro_2,
				container, false);

		String[] data_miladd_method = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_miladd_method_array);
		
		tvTankVolumeUnitAddVehIntro = (TextView) rootView.findViewById(R.id.tvTankVolumeUnitAddVehIntro);
		etTankVolumeAddVehIntro = (EditText) rootView.findViewById(R.id.etTankVolumeAddVehIntro);
		// Both tank fields start from default string resources rather than from AddData, whether
		// adding or editing.
		etTankVolumeAddVehIntro.setText(String.valueOf(ActivityMain.getAppContext().getResources().getString(R.string.veh_tank_volume_def)));
		etTankVolumeRestAddVehIntro = (EditText) rootView.findViewById(R.id.etTankVolumeRestAddVehIntro);
		etTankVolumeRestAddVehIntro.setText(String.valueOf(ActivityMain.getAppContext().getResources().getString(R.string.veh_tank_volume_rest_def)));
		trVolumeRestVehIntro = (TableRow) rootView.findViewById(R.id.trVolumeRestVehIntro);

		CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(
				ActivityMain.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item, data_miladd_method, "");

		spMilAddMethodAddVehIntro = (Spinner) rootView.findViewById(R.id.spMilAddMethodAddVehIntro);
		spMilAddMethodAddVehIntro.setAdapter(mSpinnerAdapter);
		// AddData gives the start position, and the user's pick goes to
		// ActivityAddVehIntro.miladd_method.
		spMilAddMethodAddVehIntro.setSelection(AddData.miladd_method);	
		spMilAddMethodAddVehIntro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityAddVehIntro.miladd_method = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		btnAddVehIntro = (Button) rootView.findViewById(R.id.btnAddVehIntro);
		btnAddVehIntro.setOnClickListener(this);

		return rootView;
	}
	
	@Override
	public View getView() {
		
		// Runs each time getView is called, so the label follows the latest volume unit pick.
		// ActivityAddVehIntro.vol_unit must be a valid index into this value array.
		String[] vol_unit_val = getResources().getStringArray(R.array.sett_volume_array_value);
		tvTankVolumeUnitAddVehIntro.setText(vol_unit_val[ActivityAddVehIntro.vol_unit]);
		
		return super.getView();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnAddVehIntro:
			// The completion step is left to ActivityAddVehIntro.successAdd.
			ActivityAddVehIntro.successAdd();
			break;
		}
		
		
	}
	
}
