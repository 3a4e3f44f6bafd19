/*
 * Drives the first page of the add/edit expense screen by editing the shared expense object
 * AddData.EXP and its first pattern item, EXPPAT_LIST.get(0), which every method here assumes
 * exists. Text watchers, the date dialog callback and the currency spinners write user edits back
 * into EXP and mark it changed only when a value really differs. Cost fields are stored in the
 * base currency and shown in the chosen unit through the parallel equal/equal_orig arrays, which
 * onCreateView fills from the money types table. refresh and updateTotalCostField redraw the
 * pattern card and totals on resume and whenever the pager makes this page visible. successAdd
 * reports through AddData and closes the activity.
 */
package kb2.soft.carexpenses;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomAutoCompleteTextView;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogPatAdd;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Registers itself as the click listener of the pattern card llItem; the other views get anonymous
 * listeners in onCreateView.
 */
public class FragmentAddExp0 extends Fragment implements View.OnClickListener {
    private EditText etExpDate, etExpTotalCost, etExpCostPart, etExpCostWork,
            etExpMileage, etExpName, etExpNote;
    private ImageView ivAvatar;
    private FloatingActionButton fab;
    private TextView tvPatternTotalCount, tvPartAdditionalCount;
    private Spinner spCostPartUnit, spCostWorkUnit;
    private TextView tvName, tvComment, tvCategory, tvCost, tvCostPartUnit, tvCostWorkUnit;
    private LinearLayout llPatternTotalCount, llPartAdditionalCount, llExpCost, llExpCostTouch;
    private FrameLayout llAvatar;
    private RelativeLayout rlExpCost;
    /**
     * Held so the date picker opened from llExpDate stays referenced; its result comes back
     * through mCallBack.
     */
    private DialogFragment DialogDatePicker;
    /**
     * Set only at the end of onCreateView. setUserVisibleHint can be called before the views
     * exist, and this flag keeps it from touching the fab and fields while they are still null.
     */
    private boolean isViewInited = false;
    /**
     * Conversion factors by currency index. Index 0 is the base currency with 1/1, and index i (i
     * ≥ 1) holds row i-1 of the money types query. A stored value is shown as stored * equal /
     * equal_orig and read back as shown * equal_orig / equal. With equal 2 and equal_orig 1, a
     * stored 100 shows as 200, and typing 200 stores 100.
     */
    private float equal[], equal_orig[];
    /**
     * Compares dates by milliseconds, so choosing the date already set changes nothing and leaves
     * the changed flag untouched.
     */
    private DatePickerDialog.OnDateSetListener mCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
            if (AddData.EXP.DATE_CALENDAR.getTimeInMillis() != DATE_CALENDAR.getTimeInMillis()) {
                AddData.EXP.setChangedWithCalc();
                AddData.EXP.DATE_CALENDAR = DATE_CALENDAR;
                etExpDate.setText(UtilString.DateFormat(AddData.EXP.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
            }
        }
    };
    /**
     * Indexes into equal/equal_orig for the part and work cost units. Both start at 0, the base
     * currency, so values written before any spinner selection need no conversion.
     */
    private int selected_money_type_part = 0, selected_money_type_work = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_exp_0, container, false);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successAdd();
            }
        });
        // The fab is shown only when the setting allows it. setUserVisibleHint applies the same
        // setting when the page is shown or hidden.
        if (AppSett.show_fab_add) {
            fab.show();
        } else {
            fab.hide();
        }

        TextView tvExpMileageUnit = (TextView) view.findViewById(R.id.tvExpMileageUnit);
        etExpDate = (EditText) view.findViewById(R.id.etExpDate);
        etExpTotalCost = (EditText) view.findViewById(R.id.etExpTotalCost);
        etExpCostPart = (EditText) view.findViewById(R.id.etExpCostPart);
        etExpCostWork = (EditText) view.findViewById(R.id.etExpCostWork);
        etExpMileage = (EditText) view.findViewById(R.id.etExpMileage);
        etExpName = (EditText) view.findViewById(R.id.etExpName);
        etExpNote = (EditText) view.findViewById(R.id.etExpNote);
        spCostWorkUnit = (Spinner) view.findViewById(R.id.spCostWorkUnit);
        spCostPartUnit = (Spinner) view.findViewById(R.id.spCostPartUnit);
        tvCostWorkUnit = (TextView) view.findViewById(R.id.tvCostWorkUnit);
        tvCostPartUnit = (TextView) view.findViewById(R.id.tvCostPartUnit);
        rlExpCost = (RelativeLayout) view.findViewById(R.id.rlExpCost);
        llExpCostTouch = (LinearLayout) view.findViewById(R.id.llExpCostTouch);
        llExpCost = (LinearLayout) view.findViewById(R.id.llExpCost);

        LinearLayout llItem = (LinearLayout) view.findViewById(R.id.llItem);
        llItem.setOnClickListener(this);

        llItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Cursor cursor;
                // The current action is stored before control passes to AddData.Do; successAdd
                // restores it. The cursor is moved to its first row for AddData.c and closed right
                // after Do returns, so AddData.c holds a closed cursor afterwards. Returning true
                // reports the long press as handled.
                AddData.EXP.storeCurrentAction();
                AddData.openDB();
                cursor = AddData.db.getPat(AddData.EXP.EXPPAT_LIST.get(0).ID_PATTERN);
                if (cursor != null) {
                    cursor.moveToFirst();
                    AddData.c = cursor;
                    AddData.Do(getActivity(), 19, 6);
                    cursor.close();
                }
                AddData.closeDB();
                return true;
            }
        });

        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvComment = (TextView) view.findViewById(R.id.tvComment);
        tvCategory = (TextView) view.findViewById(R.id.tvCategory);
        llAvatar = (FrameLayout) view.findViewById(R.id.llAvatar);
        tvCost = (TextView) view.findViewById(R.id.tvCost);
        tvPatternTotalCount = (TextView) view.findViewById(R.id.tvPatternTotalCount);
        tvPartAdditionalCount = (TextView) view.findViewById(R.id.tvPartAdditionalCount);
        llPatternTotalCount = (LinearLayout) view.findViewById(R.id.llPatternTotalCount);
        llPartAdditionalCount = (LinearLayout) view.findViewById(R.id.llPartAdditionalCount);
        // Both counter badges switch the pager to page index 1, the same target as llExpCostTouch
        // in updateTotalCostField.
        llPatternTotalCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAddExpTab.mPager.setCurrentItem(1, true);
            }
        });
        llPartAdditionalCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAddExpTab.mPager.setCurrentItem(1, true);
            }
        });

        // Only when ADD_NO_EDIT is false is the mileage passed through the vehicle's
        // getMileageEntered. This happens before the mileage field is filled further down, so the
        // field shows the adjusted value.
        if (!AddData.EXP.ADD_NO_EDIT) AddData.EXP.MILEAGE = AddData.CURRENT_VEH.getMileageEntered(AddData.EXP.MILEAGE);

        view.findViewById(R.id.llExpDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDatePicker = DatePickerFragment.newInstance(AddData.EXP.DATE_CALENDAR, mCallBack);
                DialogDatePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        etExpCostPart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs while the field still holds the old stored COSTPART. afterTextChanged
                // recalculates again after storing the new value.
                AddData.EXP.calcCost();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed in a foreign unit is converted back to the base currency before the
                // comparison. With equal 2 and equal_orig 1, typing "200" gives 100. Because the
                // comparison uses the stored value, a programmatic setText that converts back to
                // the same number does not mark the expense changed.
                float COSTPART = UtilString.ParseFloat(etExpCostPart.getText().toString());
                if (selected_money_type_part > 0) COSTPART = COSTPART * equal_orig[selected_money_type_part] / equal[selected_money_type_part];
                if (AddData.EXP.EXPPAT_LIST.get(0).COSTPART != COSTPART) {
                    AddData.EXP.setChangedWithCalc();
                    AddData.EXP.EXPPAT_LIST.get(0).COSTPART = COSTPART;
                    AddData.EXP.calcCost();
                }
            }
        });

        etExpCostWork.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AddData.EXP.calcCost();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the part cost watcher for COSTWORK, using selected_money_type_work for
                // the conversion.
                float COSTWORK = UtilString.ParseFloat(etExpCostWork.getText().toString());
                if (selected_money_type_work > 0) COSTWORK = COSTWORK * equal_orig[selected_money_type_work] / equal[selected_money_type_work];
                if (AddData.EXP.EXPPAT_LIST.get(0).COSTWORK != COSTWORK) {
                    AddData.EXP.setChangedWithCalc();
                    AddData.EXP.EXPPAT_LIST.get(0).COSTWORK = COSTWORK;
                    AddData.EXP.calcCost();
                }
            }
        });

        etExpMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The parsed integer is stored, and the changed flag set, only when it differs
                // from EXP.MILEAGE. Re-filling the field with the current mileage is therefore
                // silent.
                int MILEAGE = UtilString.ParseInt(etExpMileage.getText().toString());
                if (AddData.EXP.MILEAGE != MILEAGE) {
                    AddData.EXP.setChangedWithCalc();
                    AddData.EXP.MILEAGE = MILEAGE;
                }
            }
        });

        etExpName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String NAME = UtilString.ParseString(etExpName.getText().toString());
                // Compared with case, so an edit that only changes letter case is stored and
                // marks the expense changed. Name and note use setChanged, without
                // recalculation.
                if (!AddData.EXP.NAME.equals(NAME)) {
                    AddData.EXP.setChanged();
                    AddData.EXP.NAME = NAME;
                }
            }
        });

        etExpNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String NOTE = UtilString.ParseString(etExpNote.getText().toString());
                // The note follows the same rule as the name: exact string comparison and
                // setChanged without recalculation.
                if (!AddData.EXP.NOTE.equals(NOTE)) {
                    AddData.EXP.setChanged();
                    AddData.EXP.NOTE = NOTE;
                }
            }
        });


        Cursor cursor;
        // Length-1 defaults keep index 0 usable when the query returns no cursor. In that case
        // only the base currency exists and the plain unit labels are shown.
        String money_type[] = new String[1];
        equal = new float[1];
        equal_orig = new float[1];
        AddData.openDB();
        cursor = AddData.db.getMoneyTypeAll();
        if (cursor != null) {
            cursor.moveToFirst();
            money_type = new String[cursor.getCount() + 1];
            equal = new float[cursor.getCount() + 1];
            equal_orig = new float[cursor.getCount() + 1];
            // Row i-1 is written to index i, which leaves index 0 for the base currency set after
            // the loop. Float.parseFloat throws NumberFormatException if a factor column holds
            // text that is not a number.
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                money_type[i] = cursor.getString(2);
                equal[i] = Float.parseFloat(cursor.getString(4));
                equal_orig[i] = Float.parseFloat(cursor.getString(5));
                cursor.moveToNext();
            }
            cursor.close();
        }
        money_type[0] = AppSett.unit_currency;
        equal[0] = 1f;
        equal_orig[0] = 1f;
        AddData.closeDB();

        // A length above 1 means at least one extra currency exists. Only then are the spinners
        // shown in place of the fixed unit labels, with both spinners sharing one adapter.
        if (money_type.length > 1) {
            spCostPartUnit.setVisibility(View.VISIBLE);
            spCostWorkUnit.setVisibility(View.VISIBLE);
            tvCostWorkUnit.setVisibility(View.GONE);
            tvCostPartUnit.setVisibility(View.GONE);
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), money_type);
            spCostPartUnit.setAdapter(ar_adapter);
            spCostWorkUnit.setAdapter(ar_adapter);
        } else {
            spCostPartUnit.setVisibility(View.GONE);
            spCostWorkUnit.setVisibility(View.GONE);
            tvCostWorkUnit.setVisibility(View.VISIBLE);
            tvCostPartUnit.setVisibility(View.VISIBLE);
            tvCostWorkUnit.setText(AppSett.unit_currency);
            tvCostPartUnit.setText(AppSett.unit_currency);
        }

        AdapterView.OnItemSelectedListener itemCostPartUnitSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An empty field counts as 0, which stays 0 through any conversion and ends up as
                // an empty field again.
                float costpart = 0;
                if (etExpCostPart.getText().toString().length() > 0) costpart = UtilString.ParseFloat(etExpCostPart.getText().toString());

                // First converts the shown value from the old unit back to base, then into the new
                // unit. Example: old index 1 with equal 2 and equal_orig 1, text 200 gives base
                // 100; new index 0 gives 100. Choosing the index already selected skips the first
                // step, so the text is only re-formatted.
                if (selected_money_type_part != position)
                    costpart = costpart * equal_orig[selected_money_type_part] / equal[selected_money_type_part];
                selected_money_type_part = position;
                costpart = costpart * equal[selected_money_type_part] / equal_orig[selected_money_type_part];
                // On return to the base currency, a result within 1% of COST_PART_ORIG is replaced
                // by it. For example, 99.5 against 100 gives 100*0.5/99.5 ≈ 0.5, below 1, so 100
                // is shown. The denominator falls back to 1 when the value is 0.
                if (position == 0
                     && (100 * Math.abs(costpart - AddData.EXP.EXPPAT_LIST.get(0).COST_PART_ORIG) / (costpart != 0 ? costpart : 1)) < 1
                   ) {
                    costpart = AddData.EXP.EXPPAT_LIST.get(0).COST_PART_ORIG; //розница при конвертации тыс.долей
                }

                // The setText fires the part cost watcher, which converts the text back to base
                // and stores it only if it differs.
                etExpCostPart.setText(costpart > 0 ? UtilString.FloatFormatString(costpart, AppSett.money_round, ".", "") : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spCostPartUnit.setOnItemSelectedListener(itemCostPartUnitSelectedListener);

        AdapterView.OnItemSelectedListener itemCostWorkUnitSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                float costwork = 0;
                if (etExpCostWork.getText().toString().length() > 0) costwork = UtilString.ParseFloat(etExpCostWork.getText().toString());

                if (selected_money_type_work != position)
                    costwork = costwork * equal_orig[selected_money_type_work] / equal[selected_money_type_work];
                selected_money_type_work = position;
                costwork = costwork * equal[selected_money_type_work] / equal_orig[selected_money_type_work];
                if (position == 0
                        && (100 * Math.abs(costwork - AddData.EXP.EXPPAT_LIST.get(0).COST_WORK_ORIG) / (costwork != 0 ? costwork : 1)) < 1
                    ) {
                    costwork = AddData.EXP.EXPPAT_LIST.get(0).COST_WORK_ORIG;
                }

                etExpCostWork.setText(costwork > 0 ? UtilString.FloatFormatString(costwork, AppSett.money_round, ".", "") : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spCostWorkUnit.setOnItemSelectedListener(itemCostWorkUnitSelectedListener);


        tvExpMileageUnit.setText(AppSett.unit_mileage);
        etExpDate.setText(UtilString.DateFormat(AddData.EXP.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));

        // A positive mileage fills both the text and the hint. Otherwise the field stays empty and
        // the hint shows the value from AddData.calcFuel[2] followed by " +".
        if (AddData.EXP.MILEAGE > 0) {
            etExpMileage.setText(String.valueOf(AddData.EXP.MILEAGE));
            etExpMileage.setHint(UtilString.FloatFormatString(AddData.EXP.MILEAGE, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
        } else {
            etExpMileage.setHint(UtilString.FloatFormatString(AddData.calcFuel[2].stat_mileage_last_hint, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou) + " +");
        }
        etExpName.setText(AddData.EXP.NAME);
        etExpNote.setText(AddData.EXP.NOTE);

        // Both suggestion lists come from the stored expenses and are built after the fields are
        // filled.
        setAutoSubstitutionName();
        setAutoSubstitutionNote();

        updateTotalCostField();

        isViewInited = true;

        return view;
    }

    /**
     * Builds name suggestions from the string in column 4 of every expense, read in
     * "-date,-mileage" order. Only the first occurrence of each string is kept. Each row is
     * compared with the earlier kept values in temp, and slots of skipped rows stay null and never
     * match. Example: rows "Oil", "Tyres", "Oil" give two suggestions. etExpName must be a
     * CustomAutoCompleteTextView in the layout, or the cast throws. With no cursor nothing is
     * attached, and the database is still closed.
     */
    private void setAutoSubstitutionName() {
        String SortOption = "-date,-mileage";
        Cursor cursor;

        AddData.openDB();
        cursor = AddData.db.getExpSorted(SortOption);
        if (cursor != null) {
            cursor.moveToFirst();
            boolean add;
            String temp[] = new String[cursor.getCount() + 1];
            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                add = true;
                for (int j = 1; j < i; j++) {
                    if (cursor.getString(4).equals(temp[j])) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("txt", cursor.getString(4));
                    temp[i] = cursor.getString(4);
                    aList.add(hm);
                }
                cursor.moveToNext();
            }

            String[] from = {"txt"};
            int[] to = {R.id.txt};

            SimpleAdapter adapter = new SimpleAdapter(getContext(), aList, R.layout.autocomplete, from, to);
            CustomAutoCompleteTextView autoComplete = (CustomAutoCompleteTextView) etExpName;

            AdapterView.OnItemClickListener itemClickListener =
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                            HashMap<String, String> hm = (HashMap<String, String>) av.getAdapter().getItem(position);
                        }
                    };
            autoComplete.setOnItemClickListener(itemClickListener);
            autoComplete.setAdapter(adapter);
            cursor.close();
        }
        AddData.closeDB();
    }

    /**
     * Same procedure as setAutoSubstitutionName, but it takes column 5 and attaches the list to
     * etExpNote, which must also be a CustomAutoCompleteTextView.
     */
    private void setAutoSubstitutionNote() {
        String SortOption = "-date,-mileage";
        Cursor cursor;

        AddData.openDB();
        cursor = AddData.db.getExpSorted(SortOption);
        if (cursor != null) {
            cursor.moveToFirst();
            boolean add;
            String temp[] = new String[cursor.getCount() + 1];
            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                add = true;
                for (int j = 1; j < i; j++) {
                    if (cursor.getString(5).equals(temp[j])) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("txt", cursor.getString(5));
                    temp[i] = cursor.getString(5);
                    aList.add(hm);
                }
                cursor.moveToNext();
            }

            String[] from = {"txt"};
            int[] to = {R.id.txt};

            SimpleAdapter adapter = new SimpleAdapter(getContext(), aList, R.layout.autocomplete, from, to);
            CustomAutoCompleteTextView autoComplete = (CustomAutoCompleteTextView) etExpNote;

            AdapterView.OnItemClickListener itemClickListener =
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                            HashMap<String, String> hm = (HashMap<String, String>) av.getAdapter().getItem(position);
                        }
                    };
            autoComplete.setOnItemClickListener(itemClickListener);
            autoComplete.setAdapter(adapter);
            cursor.close();
        }
        AddData.closeDB();
    }

    /**
     * Restores the action stored by the long press on the pattern card, then sets RESULT_SUCCESS.
     * A toast and AddData.Result run only for a new expense or a changed one, and an unchanged
     * edit just closes. The activity is finished in every case.
     */
    private void successAdd() {
        AddData.EXP.restoreCurrentAction();
        AddData.RESULT_SUCCESS = true;
        if (AddData.EXP.ADD_NO_EDIT || AddData.EXP.isChanged()) {
            if (AddData.EXP.ADD_NO_EDIT)
                Toast.makeText(getActivity(), getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
                else Toast.makeText(getActivity(), getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();

            AddData.Result();
        }
        this.getActivity().finish();
    }

    private void updateTotalCostField() {
        // The editable part/work fields appear only for exactly one pattern and no parts;
        // otherwise the read-only total appears. Example: two patterns show rlExpCost and hide
        // llExpCost. With no patterns and no parts, both are hidden.
        llExpCost.setVisibility(AddData.EXP.EXPPART_LIST.size() == 0 && AddData.EXP.EXPPAT_LIST.size() == 1 ? View.VISIBLE : View.GONE);
        rlExpCost.setVisibility(AddData.EXP.EXPPART_LIST.size() > 0 || AddData.EXP.EXPPAT_LIST.size() > 1 ? View.VISIBLE : View.GONE);

        // Recalculates before the totals are read, so TOTAL_COSTPART and TOTAL_COSTWORK below
        // reflect the current items.
        AddData.EXP.calcCost();

        // A stored zero leaves the field text as it is; a positive value is shown in the selected
        // unit. The setText triggers the watchers, which compare the converted value with the
        // stored one before marking a change.
        if (AddData.EXP.EXPPAT_LIST.size() > 0 && AddData.EXP.EXPPAT_LIST.get(0).COSTPART > 0)
            etExpCostPart.setText(AddData.EXP.EXPPAT_LIST.get(0).COSTPART > 0 ? UtilString.FloatFormatString(AddData.EXP.EXPPAT_LIST.get(0).COSTPART * equal[selected_money_type_part] / equal_orig[selected_money_type_part], AppSett.money_round, ".", "") : "");
        if (AddData.EXP.EXPPAT_LIST.size() > 0 && AddData.EXP.EXPPAT_LIST.get(0).COSTWORK > 0)
            etExpCostWork.setText(AddData.EXP.EXPPAT_LIST.get(0).COSTWORK > 0 ? UtilString.FloatFormatString(AddData.EXP.EXPPAT_LIST.get(0).COSTWORK * equal[selected_money_type_work] / equal_orig[selected_money_type_work], AppSett.money_round, ".", "") : "");

        // Replaces the listener on each call, so repeated refreshes never stack handlers.
        llExpCostTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAddExpTab.mPager.setCurrentItem(1, true);
            }
        });

        // The total is the sum of the stored base-currency totals, formatted with the user's
        // separators and followed by the base unit, whatever unit the spinners show.
        etExpTotalCost.setText(UtilString.FloatFormatString(AddData.EXP.TOTAL_COSTPART + AddData.EXP.TOTAL_COSTWORK, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_currency);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only runs once onCreateView has finished. Becoming visible re-reads costs and the
        // pattern card, since another page may have changed the items.
        if (isViewInited) {
            if (isVisibleToUser) {
                if (AppSett.show_fab_add) {
                    fab.show();
                }

                updateTotalCostField();
                refresh();
            } else {
                if (AppSett.show_fab_add) {
                    fab.hide();
                }
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The date text is rewritten on each resume, so it matches EXP.DATE_CALENDAR even if the
        // calendar was replaced while the fragment was paused.
        etExpDate.setText(UtilString.DateFormat(AddData.EXP.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        updateTotalCostField();
    }

    /**
     * Reloads pattern and category info for the first item while the database is open, then
     * redraws the card, the cost and the two counter badges from that item and the list sizes.
     */
    private void refresh() {
        ItemExpPat ITEM = AddData.EXP.EXPPAT_LIST.get(0);
        AddData.openDB();
        ITEM.updatePatInfo();
        ITEM.PAT.updateCatInfo();
        AddData.closeDB();

        int image_count = ITEM.PAT.AVATAR;
        // Looks up ic_cat_00 and adds the AVATAR number to its id, which relies on the category
        // drawables having consecutive ids. AVATAR 3 gives the id of ic_cat_00 plus 3.
        int resId = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
        ivAvatar.setImageResource(resId + image_count);
        tvName.setText(ITEM.PAT.NAME);
        tvCategory.setText(ITEM.PAT.CAT.NAME);
        tvComment.setText(ITEM.NOTE);
        int color = ITEM.PAT.CAT.COLOR;
        Drawable dr = getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // The category COLOR is an index into AppConst.color_list, and the tint is applied
            // with SRC_ATOP over round_layout.
            dr.setColorFilter(AppConst.color_list[color], PorterDuff.Mode.SRC_ATOP);
            llAvatar.setBackground(dr);
        }
        // The card cost is shown only with several items, when it differs from the total.
        // ORDER_CURRENCY 0 puts the currency before the amount; any other value puts it after.
        if (AddData.EXP.EXPPAT_LIST.size() > 1 || AddData.EXP.EXPPART_LIST.size() > 0) {
            tvCost.setVisibility(View.VISIBLE);
            if (AddData.CURRENT_VEH.ORDER_CURRENCY == 0)
                tvCost.setText(AppSett.unit_currency + " " + UtilString.FloatFormatString(ITEM.COSTPART + ITEM.COSTWORK, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
            else
                tvCost.setText(UtilString.FloatFormatString(ITEM.COSTPART + ITEM.COSTWORK, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_currency);
        } else {
            tvCost.setVisibility(View.GONE);
        }
        if (AddData.EXP.EXPPAT_LIST.size() > 1) {
            llPatternTotalCount.setVisibility(View.VISIBLE);
            // The badge counts patterns beyond the first. Three patterns show "+2".
            tvPatternTotalCount.setText("+" + String.valueOf(AddData.EXP.EXPPAT_LIST.size() - 1));
            dr = getResources().getDrawable(R.drawable.round_layout);
            if (dr != null) {
                dr.setColorFilter(AppConst.color_list[color], PorterDuff.Mode.SRC_ATOP);
                llPatternTotalCount.setBackground(dr);
                llPatternTotalCount.getBackground().setAlpha(AppConst.color_alpha_exp_pat_part);
            }
        } else {
            llPatternTotalCount.setVisibility(View.GONE);
        }

        if (AddData.EXP.EXPPART_LIST.size() > 0) {
            llPartAdditionalCount.setVisibility(View.VISIBLE);
            // Additional parts are all counted, so two parts show "+2". The badge uses the
            // selection colour rather than the category colour.
            tvPartAdditionalCount.setText("+" + String.valueOf(AddData.EXP.EXPPART_LIST.size()));
            dr = getResources().getDrawable(R.drawable.square_layout);
            if (dr != null) {
                dr.setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_ATOP);
                llPartAdditionalCount.setBackground(dr);
                llPartAdditionalCount.getBackground().setAlpha(AppConst.color_alpha_exp_pat_part);
            }
        } else {
            llPartAdditionalCount.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llItem) {
            DialogPatAdd dlgPopupPatAdd;
            // Always edits the first pattern, so PAT_INDEX is 0 and the second argument is false.
            // The third argument is true when there are other items besides this one. Setting the
            // target fragment lets the dialog reach this fragment when it returns.
            AddData.EXP.PAT_ADD_NO_EDIT = false;
            AddData.EXP.PAT_INDEX = 0;
            ItemExpPat EDIT_EXPPAT = AddData.EXP.EXPPAT_LIST.get(AddData.EXP.PAT_INDEX);
            dlgPopupPatAdd = DialogPatAdd.newInstance(EDIT_EXPPAT, AddData.EXP.PAT_INDEX > 0, AddData.EXP.EXPPAT_LIST.size() > 1 || AddData.EXP.EXPPART_LIST.size() > 0);
            dlgPopupPatAdd.setTargetFragment(this, 0);
            dlgPopupPatAdd.show(getActivity().getSupportFragmentManager(), "dlgPopupPatAdd");
        }
    }
}
