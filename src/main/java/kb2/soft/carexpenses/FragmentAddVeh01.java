/*
 * Binds the fuel-tank page of the vehicle editor to the shared record AddData.VEH. Four EditTexts
 * hold the capacity and rest volume of tank 0 and tank 1, and a spinner holds the tank count. Each
 * edit is parsed and written into AddData.VEH only when it differs from the stored value, with
 * setChangedWithCalc called just before the store. updateView works the other way: it copies the
 * record back into the fields, sets the unit labels and shows the second tank's card only when the
 * count is above zero. onResume and the spinner listener both call updateView, so the views must
 * already be bound in onCreateView.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddVeh01 extends Fragment {
    /**
     * Card holding the second tank's inputs; updateView hides it while TANK_COUNT is 0.
     */
    private CardView cvTank1;
    private EditText etTankVolume0, etTankVolume1, etTankVolumeRest0, etTankVolumeRest1;
    private TextView tvTankVolume0Unit, tvTankVolume1Unit, tvTankVolumeRest0Unit, tvTankVolumeRest1Unit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_add_veh_01, container, false);

        cvTank1 = (CardView) view.findViewById(R.id.cvTank1);
        etTankVolume0 = (EditText) view.findViewById(R.id.etTankVolume0);
        etTankVolume1 = (EditText) view.findViewById(R.id.etTankVolume1);
        etTankVolumeRest0 = (EditText) view.findViewById(R.id.etTankVolumeRest0);
        etTankVolumeRest1 = (EditText) view.findViewById(R.id.etTankVolumeRest1);
        tvTankVolume0Unit = (TextView) view.findViewById(R.id.tvTankVolume0Unit);
        tvTankVolume1Unit = (TextView) view.findViewById(R.id.tvTankVolume1Unit);
        tvTankVolumeRest0Unit = (TextView) view.findViewById(R.id.tvTankVolumeRest0Unit);
        tvTankVolumeRest1Unit = (TextView) view.findViewById(R.id.tvTankVolumeRest1Unit);

        // Watchers fire on every text change, including the setText calls made by updateView. The
        // stored value is compared first, so echoing the record's own value back into a field
        // leaves the change flag alone. Only a differing parse calls setChangedWithCalc.
        etTankVolume0.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                float TANK_0_VOLUME = UtilString.ParseFloat(etTankVolume0.getText().toString(), 50);
                if (AddData.VEH.TANK_0_VOLUME != TANK_0_VOLUME) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.TANK_0_VOLUME = TANK_0_VOLUME;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        etTankVolume1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                float TANK_1_VOLUME = UtilString.ParseFloat(etTankVolume1.getText().toString(), 50);
                if (AddData.VEH.TANK_1_VOLUME != TANK_1_VOLUME) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.TANK_1_VOLUME = TANK_1_VOLUME;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // The rest-volume fields follow the same compare-then-store pattern as the capacities, but
        // hand ParseFloat 5 instead of 50 as its second argument.
        etTankVolumeRest0.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                float TANK_0_VOLUME_REST = UtilString.ParseFloat(etTankVolumeRest0.getText().toString(), 5);
                if (AddData.VEH.TANK_0_VOLUME_REST != TANK_0_VOLUME_REST) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.TANK_0_VOLUME_REST = TANK_0_VOLUME_REST;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        etTankVolumeRest1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                float TANK_1_VOLUME_REST = UtilString.ParseFloat(etTankVolumeRest1.getText().toString(), 5);
                if (AddData.VEH.TANK_1_VOLUME_REST != TANK_1_VOLUME_REST) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.TANK_1_VOLUME_REST = TANK_1_VOLUME_REST;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // The spinner position is stored directly as TANK_COUNT. Position 0 hides cvTank1 and
        // position 1 or higher shows it.
        String[] data_tank_count = getResources().getStringArray(R.array.veh_tank_count_array);
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), data_tank_count);
        Spinner spTankCount = (Spinner) view.findViewById(R.id.spTankCount);
        spTankCount.setAdapter(ar_adapter);
        spTankCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Only a real change marks the record and stores the new count. The call after the
                // if re-syncs the page on every selection event, including the one delivered after
                // setSelection below. When the count changes, updateView therefore runs twice.
                if (AddData.VEH.TANK_COUNT != position) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.TANK_COUNT = position;
                    updateView();
                }
                updateView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved count, so TANK_COUNT must be a valid position in
        // veh_tank_count_array. The listener is attached first, so the resulting selection event
        // goes through it.
        spTankCount.setSelection(AddData.VEH.TANK_COUNT);

        return view;
    }

    @Override
    public void onResume() {
        // Refreshing before super.onResume rewrites the fields from AddData.VEH each time the page
        // comes back, so record values changed elsewhere show up here.
        updateView();
        super.onResume();
    }

    /**
     * Copies the record into the UI. Each setText fires the matching watcher, which should find
     * the parsed value equal to the stored one and leave the record untouched.
     */
    private void updateView() {
        cvTank1.setVisibility(AddData.VEH.TANK_COUNT > 0 ? View.VISIBLE : View.GONE);
        etTankVolume0.setText(String.valueOf(AddData.VEH.TANK_0_VOLUME));
        etTankVolume1.setText(String.valueOf(AddData.VEH.TANK_1_VOLUME));
        etTankVolumeRest0.setText(String.valueOf(AddData.VEH.TANK_0_VOLUME_REST));
        etTankVolumeRest1.setText(String.valueOf(AddData.VEH.TANK_1_VOLUME_REST));
        // VOL_UNIT indexes sett_volume_array_value and must be within its bounds. The same label
        // goes beside all four volume fields; for example, VOL_UNIT 0 puts the array's first entry
        // next to each.
        String[] vol_unit_val = getResources().getStringArray(R.array.sett_volume_array_value);
        tvTankVolume0Unit.setText(vol_unit_val[AddData.VEH.VOL_UNIT]);
        tvTankVolumeRest0Unit.setText(vol_unit_val[AddData.VEH.VOL_UNIT]);
        tvTankVolume1Unit.setText(vol_unit_val[AddData.VEH.VOL_UNIT]);
        tvTankVolumeRest1Unit.setText(vol_unit_val[AddData.VEH.VOL_UNIT]);
    }

}
