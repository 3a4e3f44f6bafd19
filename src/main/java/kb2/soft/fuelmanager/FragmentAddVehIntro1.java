/*
 * The wizard page for a vehicle's name, comment, avatar, units, currency and currency order. Each
 * control starts from the values in AddData. Each spinner writes the position the user picks into
 * a static field of ActivityAddVehIntro, where the wizard keeps its choices. The text fields and
 * the avatar image are static, so they can be reached without an instance of this fragment, and
 * each new view replaces them.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentAddVehIntro1 extends SherlockFragment implements View.OnClickListener {


	/**
	 * Static, so every onCreateView replaces it and it always points at the latest inflated view.
	 */
	static EditText etNameAddVehIntro;
	static EditText etCommentAddVehIntro;
	static ImageView ivAvatarAddVehIntro;
	Spinner spMileageAddVehIntro;
	Spinner spVolumeAddVehIntro;
	Spinner spVolMilAddVehIntro;
	static EditText etCurrencyAddVehIntro;
	Spinner spCurrencyOrderAddVehIntro;


	DialogFragmentIconSelect dlg_icon_select;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_veh_intro_1,
				container, false);

		// The dialog is built once per view and shown when the avatar image is tapped.
		dlg_icon_select = DialogFragmentIconSelect.newInstance(4, ActivityMain.getAppContext());

		etNameAddVehIntro = (EditText) rootView.findViewById(R.id.etNameAddVehIntro);
		etCommentAddVehIntro = (EditText) rootView.findViewById(R.id.etCommentAddVehIntro);

		ivAvatarAddVehIntro = (ImageView) rootView.findViewById(R.id.ivAvatarAddVehIntro);
		ivAvatarAddVehIntro.setOnClickListener(this);
		// Copies the saved avatar index into the wizard before the image below is drawn from it.
		ActivityAddVehIntro.avatar_count = AddData.avatar;

		// The avatar drawable is the id of "model_01" plus the avatar index. An index of 0 shows
		// model_01 itself and 3 shows the id three higher, so the avatar drawables must have
		// consecutive resource ids.
		int id = getResources().getIdentifier("model_01", "drawable", ActivityMain.getAppContext().getPackageName());
		ivAvatarAddVehIntro.setImageDrawable(getResources().getDrawable(ActivityAddVehIntro.avatar_count+id));	    		

		String[] data_mil_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_mileage_array);		
		String[] data_vol_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_volume_array);		
		String[] data_volmil_unit = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_volmil_array);		
		String[] data_currency_order = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_currency_order_array);

		CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(
				ActivityMain.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item, data_mil_unit, "");

		spMileageAddVehIntro = (Spinner) rootView.findViewById(R.id.spMileageAddVehIntro);
		spMileageAddVehIntro.setAdapter(mSpinnerAdapter);
		// The start position comes from AddData, and must be a valid index into the mileage unit
		// array.
		spMileageAddVehIntro.setSelection(AddData.mil_unit);	
		spMileageAddVehIntro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the wizard's copy is updated. AddData keeps its original value.
				ActivityAddVehIntro.mil_unit = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		CustomSpinnerAdapter mSpinnerAdapterVolume = new CustomSpinnerAdapter(
				ActivityMain.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item, data_vol_unit, "");

		spVolumeAddVehIntro = (Spinner) rootView.findViewById(R.id.spVolumeAddVehIntro);
		spVolumeAddVehIntro.setAdapter(mSpinnerAdapterVolume);
		spVolumeAddVehIntro.setSelection(AddData.vol_unit);	
		spVolumeAddVehIntro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityAddVehIntro.vol_unit = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		CustomSpinnerAdapter mSpinnerAdapterVolMil = new CustomSpinnerAdapter(
				ActivityMain.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item, data_volmil_unit, "");

		spVolMilAddVehIntro = (Spinner) rootView.findViewById(R.id.spVolMilAddVehIntro);
		spVolMilAddVehIntro.setAdapter(mSpinnerAdapterVolMil);
		spVolMilAddVehIntro.setSelection(AddData.volmil_unit);	
		spVolMilAddVehIntro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityAddVehIntro.volmil_unit = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		etCurrencyAddVehIntro = (EditText) rootView.findViewById(R.id.etCurrencyAddVehIntro);
		// A new vehicle gets the default currency text. Editing an existing one shows the currency
		// stored in AddData.
		if (AddData.add_no_edit)
			etCurrencyAddVehIntro.setText(getText(R.string.veh_currency_def));
		else
			etCurrencyAddVehIntro.setText(AddData.currency);
		
		CustomSpinnerAdapter mSpinnerAdapterCurrency = new CustomSpinnerAdapter(
				ActivityMain.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item, data_currency_order, "");

		spCurrencyOrderAddVehIntro = (Spinner) rootView.findViewById(R.id.spCurrencyOrderAddVehIntro);
		spCurrencyOrderAddVehIntro.setAdapter(mSpinnerAdapterCurrency);
		// Same pattern as the unit spinners: AddData gives the start position, and the pick goes
		// to ActivityAddVehIntro.currency_order.
		spCurrencyOrderAddVehIntro.setSelection(AddData.currency_order);	
		spCurrencyOrderAddVehIntro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityAddVehIntro.currency_order = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});


		return rootView;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ivAvatarAddVehIntro:
			dlg_icon_select.show(getFragmentManager(), "dlg_icon_select");
			break;
		}
	}
	
}
