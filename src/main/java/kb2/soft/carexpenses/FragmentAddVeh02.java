/*
 * Binds the descriptive page of the vehicle editor to the shared record AddData.VEH. It covers
 * free-text identifiers such as manufacturer, model and VIN, numeric specs such as engine volume,
 * tire pressures and oil capacity, four list spinners, and a birth date picked in a dialog. Every
 * input writes into AddData.VEH only when its parsed value differs from the stored one, calling
 * setChanged first; unlike the tank page, none of them call setChangedWithCalc. updateView copies
 * the record back into the EditTexts and runs from onResume and after each spinner change. The
 * date has no watcher: the dialog callback stores it and calls setChanged itself.
 */
package kb2.soft.carexpenses;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddVeh02 extends Fragment {
    /**
     * These views are found once in onCreateView. The watchers and updateView read them, so
     * neither may run before the view exists.
     */
    private EditText etManufacturer, etModel, etModification, etEquipment, etVin, etKeyCode, etMMSCode,
            etOilType, etEngineVolume, etTirePressureBefore, etTirePressureBehind, etOilCapacity, etDateBirthday;
    /**
     * Holds the most recently shown date dialog and is replaced on each tap. Nothing else in this
     * class reads it.
     */
    private DialogFragment DialogDatePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_add_veh_02, container, false);

        etManufacturer = (EditText) view.findViewById(R.id.etManufacturer);
        etModel = (EditText) view.findViewById(R.id.etModel);
        etModification = (EditText) view.findViewById(R.id.etModification);
        etEquipment = (EditText) view.findViewById(R.id.etEquipment);
        etVin = (EditText) view.findViewById(R.id.etVin);
        etKeyCode = (EditText) view.findViewById(R.id.etKeyCode);
        etMMSCode = (EditText) view.findViewById(R.id.etMMSCode);
        etOilType = (EditText) view.findViewById(R.id.etOilType);
        etEngineVolume = (EditText) view.findViewById(R.id.etEngineVolume);
        etTirePressureBefore = (EditText) view.findViewById(R.id.etTirePressureBefore);
        etTirePressureBehind = (EditText) view.findViewById(R.id.etTirePressureBehind);
        etOilCapacity = (EditText) view.findViewById(R.id.etOilCapacity);
        etDateBirthday = (EditText) view.findViewById(R.id.etDateBirthday);

        // The tap target is the surrounding llDateBirthday layout, not the date EditText. Each tap
        // builds a new DatePickerFragment seeded with the stored BIRTHDAY_CALENDAR. The chosen
        // date arrives later, asynchronously, in myCallBack.onDateSet.
        view.findViewById(R.id.llDateBirthday).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogDatePicker = DatePickerFragment.newInstance(AddData.VEH.BIRTHDAY_CALENDAR, myCallBack);
                // The dialog is registered with the activity's support fragment manager under the
                // tag datePicker, not with this fragment's child manager.
                DialogDatePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // Every text watcher below has the same shape: parse the text, compare it with the stored
        // field, and only on a difference call setChanged and store. That comparison is what lets
        // updateView's setText calls pass through without marking the record changed, since they
        // write back values already stored.
        etManufacturer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String MANUFACTURER = UtilString.ParseString(etManufacturer.getText().toString());
                // Compared case-sensitively, so an edit that only changes letter case (say "bmw" to
                // "BMW") is flagged and stored like any other edit.
                // MANUFACTURER must be non-null here or this call throws. The same rule holds for
                // every text field on this page.
                if (!AddData.VEH.MANUFACTURER.equals(MANUFACTURER)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.MANUFACTURER = MANUFACTURER;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etModel.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String MODEL = UtilString.ParseString(etModel.getText().toString());
                if (!AddData.VEH.MODEL.equals(MODEL)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.MODEL = MODEL;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etModification.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String MODIFICATION = UtilString.ParseString(etModification.getText().toString());
                if (!AddData.VEH.MODIFICATION.equals(MODIFICATION)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.MODIFICATION = MODIFICATION;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etEquipment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String EQUIPMENT = UtilString.ParseString(etEquipment.getText().toString());
                if (!AddData.VEH.EQUIPMENT.equals(EQUIPMENT)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.EQUIPMENT = EQUIPMENT;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // VIN, key code and MMS code are stored as ParseString returns them; no format rule is
        // applied on this page.
        etVin.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String VIN = UtilString.ParseString(etVin.getText().toString());
                if (!AddData.VEH.VIN.equals(VIN)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.VIN = VIN;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etKeyCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String KEY_CODE = UtilString.ParseString(etKeyCode.getText().toString());
                if (!AddData.VEH.KEY_CODE.equals(KEY_CODE)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.KEY_CODE = KEY_CODE;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etMMSCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String MMS_CODE = UtilString.ParseString(etMMSCode.getText().toString());
                if (!AddData.VEH.MMS_CODE.equals(MMS_CODE)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.MMS_CODE = MMS_CODE;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etOilType.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String OIL_TYPE = UtilString.ParseString(etOilType.getText().toString());
                if (!AddData.VEH.OIL_TYPE.equals(OIL_TYPE)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.OIL_TYPE = OIL_TYPE;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etEngineVolume.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Engine volume is an int, so the check is an exact integer comparison. 2000 is
                // handed to ParseInt as its second argument.
                int ENGINE_VOLUME = UtilString.ParseInt(etEngineVolume.getText().toString(), 2000);
                if (AddData.VEH.ENGINE_VOLUME != ENGINE_VOLUME) {
                    AddData.VEH.setChanged();
                    AddData.VEH.ENGINE_VOLUME = ENGINE_VOLUME;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etTirePressureBefore.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // The cast makes the literal 2.0 a float. Both pressure fields pass the same
                // figure.
                float TIRE_PRESSURE_BEFORE = UtilString.ParseFloat(etTirePressureBefore.getText().toString(), (float) 2.0);
                if (AddData.VEH.TIRE_PRESSURE_BEFORE != TIRE_PRESSURE_BEFORE) {
                    AddData.VEH.setChanged();
                    AddData.VEH.TIRE_PRESSURE_BEFORE = TIRE_PRESSURE_BEFORE;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etTirePressureBehind.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                float TIRE_PRESSURE_BEHIND = UtilString.ParseFloat(etTirePressureBehind.getText().toString(), (float) 2.0);
                if (AddData.VEH.TIRE_PRESSURE_BEHIND != TIRE_PRESSURE_BEHIND) {
                    AddData.VEH.setChanged();
                    AddData.VEH.TIRE_PRESSURE_BEHIND = TIRE_PRESSURE_BEHIND;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        etOilCapacity.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Oil capacity hands ParseFloat 0, while the other numeric fields on this page
                // pass a nonzero figure.
                float OIL_CAPACITY = UtilString.ParseFloat(etOilCapacity.getText().toString(), 0);
                if (AddData.VEH.OIL_CAPACITY != OIL_CAPACITY) {
                    AddData.VEH.setChanged();
                    AddData.VEH.OIL_CAPACITY = OIL_CAPACITY;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Each array backs one spinner, and the chosen position is stored as a plain int: BODY,
        // COLOR, ENGINE_TYPE or TM_TYPE. Reordering an array therefore changes what every saved
        // position means.
        String[] data_body = getResources().getStringArray(R.array.veh_body_array);
        String[] data_color = getResources().getStringArray(R.array.veh_color_array);
        String[] data_engine_type = getResources().getStringArray(R.array.veh_engine_type_array);
        String[] data_tm_type = getResources().getStringArray(R.array.veh_tm_type_array);

        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), data_body);
        Spinner spBody = (Spinner) view.findViewById(R.id.spBody);
        spBody.setAdapter(ar_adapter);
        spBody.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Unlike the tank-count spinner, updateView runs here only when the position
                // actually changes. The initial event after setSelection carries the stored value,
                // finds no difference and does nothing.
                if (AddData.VEH.BODY != position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.BODY = position;
                    updateView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener is attached before the saved selection is restored. BODY must be a valid
        // index into veh_body_array, and the same holds for the three spinners below and their
        // arrays.
        spBody.setSelection(AddData.VEH.BODY);

        CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(getActivity(), data_color);
        Spinner spColor = (Spinner) view.findViewById(R.id.spColor);
        spColor.setAdapter(ar_adapter1);
        spColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // A color change triggers updateView, which rewrites the text fields but not the
                // spinners themselves.
                if (AddData.VEH.COLOR != position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.COLOR = position;
                    updateView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spColor.setSelection(AddData.VEH.COLOR);

        CustomSpinnerAdapter ar_adapter2 = new CustomSpinnerAdapter(getActivity(), data_engine_type);
        Spinner spEngineType = (Spinner) view.findViewById(R.id.spEngineType);
        spEngineType.setAdapter(ar_adapter2);
        spEngineType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Engine type and transmission type follow the same rule, indexing
                // veh_engine_type_array and veh_tm_type_array.
                if (AddData.VEH.ENGINE_TYPE != position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.ENGINE_TYPE = position;
                    updateView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spEngineType.setSelection(AddData.VEH.ENGINE_TYPE);

        CustomSpinnerAdapter ar_adapter3 = new CustomSpinnerAdapter(getActivity(), data_tm_type);
        Spinner spTmType = (Spinner) view.findViewById(R.id.spTmType);
        spTmType.setAdapter(ar_adapter3);
        spTmType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (AddData.VEH.TM_TYPE != position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.TM_TYPE = position;
                    updateView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spTmType.setSelection(AddData.VEH.TM_TYPE);

        return view;
    }

    @Override
    public void onResume() {
        // Rewrites every field from AddData.VEH before super.onResume, so the page reflects edits
        // made to the record elsewhere.
        updateView();
        super.onResume();
    }

    /**
     * Copies the record into the UI. Each setText re-fires its watcher, and the watcher's equality
     * check keeps that from flagging a change.
     */
    private void updateView() {
        etManufacturer.setText(String.valueOf(AddData.VEH.MANUFACTURER));
        etModel.setText(String.valueOf(AddData.VEH.MODEL));
        etModification.setText(String.valueOf(AddData.VEH.MODIFICATION));
        etEquipment.setText(String.valueOf(AddData.VEH.EQUIPMENT));
        etVin.setText(String.valueOf(AddData.VEH.VIN));
        etKeyCode.setText(String.valueOf(AddData.VEH.KEY_CODE));
        etMMSCode.setText(String.valueOf(AddData.VEH.MMS_CODE));
        etOilType.setText(String.valueOf(AddData.VEH.OIL_TYPE));
        // The inner String.valueOf already yields a String, which the outer call returns as is;
        // for example, ENGINE_VOLUME 1600 shows as "1600".
        etEngineVolume.setText(String.valueOf(String.valueOf(AddData.VEH.ENGINE_VOLUME)));
        etTirePressureBefore.setText(String.valueOf(String.valueOf(AddData.VEH.TIRE_PRESSURE_BEFORE)));
        etTirePressureBehind.setText(String.valueOf(String.valueOf(AddData.VEH.TIRE_PRESSURE_BEHIND)));
        etOilCapacity.setText(String.valueOf(String.valueOf(AddData.VEH.OIL_CAPACITY)));
        // The date text is written only once a date exists; otherwise the field keeps whatever
        // text it already holds. Formatting follows the app-wide AppSett.date_format and
        // AppSett.date_separator.
        if (AddData.VEH.BIRTHDAY_EXIST) {
            etDateBirthday.setText(UtilString.DateFormat(AddData.VEH.BIRTHDAY_CALENDAR, AppSett.date_format, AppSett.date_separator));
        }
    }

    /**
     * Created as a field initializer, so it already exists when the click listener hands it to the
     * dialog.
     */
    private DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // UtilCalendar.setDate takes day, month and year, the reverse of the listener's order.
            // monthOfYear is the DatePicker's zero-based month (March is 2) and is passed on
            // unchanged.
            AddData.VEH.BIRTHDAY_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
            // Setting BIRTHDAY_EXIST lets later updateView calls show the date.
            AddData.VEH.BIRTHDAY_EXIST = true;
            etDateBirthday.setText(UtilString.DateFormat(AddData.VEH.BIRTHDAY_CALENDAR, AppSett.date_format, AppSett.date_separator));
            // etDateBirthday has no TextWatcher, so setChanged must be called here. Unlike the
            // text fields, it is called even when the same date is picked again.
            AddData.VEH.setChanged();
        }
    };
}
