/*
 * Shows a dialog for adding one part to the current expense, or for editing or removing one. The
 * dialog can pick an existing part of the current vehicle or create a new part by name. Text
 * watchers copy each edited field into the ItemExpPart passed in through the arguments, and they
 * refresh the total after each change. Part costs are stored in the base currency, and the unit
 * spinners only change how a cost is shown, using the conversion factors loaded from the database.
 * On save or delete it updates AddData.EXP, notifies the target fragment and dismisses itself.
 */
package kb2.soft.carexpenses.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupPartAdd extends DialogFragment implements
                View.OnClickListener {

    private LinearLayout llPartName, llPart;
    private Spinner spPart, spPartCostWorkUnit, spPartCostPartUnit;
    private ImageButton ibtnPartAdd, ibtnPartList;
    private TextView tvPartCostTotal, tvPartCostWorkUnit, tvPartCostPartUnit;
    private EditText etPartComment, etPartCountIn, etPartCountOut, etPartCostPart, etPartCostWork, etPartName;
    private TextInputLayout ilPartName;

    /**
     * Holds the name typed in create mode; it is stored only if save is pressed while
     * create_new_part is true.
     */
    private ItemPart NEW_PART;
    /**
     * The expense part being edited, read from the arguments in onCreateView; every watcher and
     * listener below writes into it.
     */
    private ItemExpPart EXPPART;

    /**
     * When true, the name field is shown instead of the part spinner, and save creates a new part.
     */
    private boolean create_new_part = false;
    /**
     * part_name and PARTS are parallel arrays indexed by spinner position, filled from the same
     * cursor row by row.
     */
    private String[] part_name = new String[0];
    private ItemPart[] PARTS = new ItemPart[0];
    /**
     * Stays 0 when no loaded part matches EXPPART.ID_PART, so the spinner then starts on the first
     * part.
     */
    private int selected_part;
    /**
     * Index into equal and equal_orig for the currency shown in each cost field; 0 means the app's
     * default currency.
     */
    private int selected_money_type_part = 0;
    private int selected_money_type_work = 0;
    /**
     * Per-currency factors; index 0 holds 1 for both, and rows from the database start at index 1.
     */
    private float[] equal, equal_orig;

    /**
     * Builds the dialog with the expense part in its arguments, under the key that onCreateView
     * reads back.
     */
    public static DialogPopupPartAdd newInstance(ItemExpPart _ExpPart) {
        DialogPopupPartAdd partFragment = new DialogPopupPartAdd();
        Bundle args = new Bundle();
        args.putSerializable("MOVE_IN_PART_KEY", _ExpPart);
        partFragment.setArguments(args);
        return partFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // The title feature has to be requested before the window gets its content, so this call
        // comes before any view is built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        EXPPART = (ItemExpPart) getArguments().getSerializable(
                        "MOVE_IN_PART_KEY");
        // Inflate the layout view you have created for this DialogFragment
        View v = inflater.inflate(R.layout.popup_part_add, null);

        tvPartCostTotal = (TextView) v.findViewById(R.id.tvPartCostTotal);
        etPartComment = (EditText) v.findViewById(R.id.etPartComment);
        etPartCostPart = (EditText) v.findViewById(R.id.etPartCostPart);
        etPartCostWork = (EditText) v.findViewById(R.id.etPartCostWork);
        etPartCountIn = (EditText) v.findViewById(R.id.etPartCountIn);
        etPartCountOut = (EditText) v.findViewById(R.id.etPartCountOut);
        spPartCostWorkUnit = (Spinner) v.findViewById(R.id.spPartCostWorkUnit);
        spPartCostPartUnit = (Spinner) v.findViewById(R.id.spPartCostPartUnit);
        tvPartCostWorkUnit = (TextView) v.findViewById(R.id.tvPartCostWorkUnit);
        tvPartCostPartUnit = (TextView) v.findViewById(R.id.tvPartCostPartUnit);

        ibtnPartAdd = (ImageButton) v.findViewById(R.id.ibtnPartAdd);
        ibtnPartList = (ImageButton) v.findViewById(R.id.ibtnPartList);
        ilPartName = (TextInputLayout) v.findViewById(R.id.ilPartName);
        etPartName = (EditText) v.findViewById(R.id.etPartName);
        llPart = (LinearLayout) v.findViewById(R.id.llPart);
        llPartName = (LinearLayout) v.findViewById(R.id.llPartName);

        // A fresh part is prepared up front so that the name watcher always has an object to write
        // into.
        NEW_PART = new ItemPart();
        NEW_PART.clear();

        // The add and list buttons only flip the mode; no data is cleared when switching back and
        // forth.
        ibtnPartAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_new_part = true;
                updatePartVisibility();
            }
        });
        ibtnPartList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_new_part = false;
                updatePartVisibility();
            }
        });

        etPartName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                NEW_PART.NAME = etPartName.getText().toString().trim();
            }
        });

        etPartComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                EXPPART.COMMENT = etPartComment.getText().toString().trim();
            }
        });

        etPartCountIn.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                float COUNT_IN;
                COUNT_IN = BK.ParseFloat(etPartCountIn.getText().toString());
                // Compares the stored values from before this edit, which is why COUNT_IN is
                // assigned only afterwards. While the in and out counts are equal, they stay in
                // step: with both at 1, typing 2 here also sets the out field to 2.0. Its watcher
                // then stores COUNT_OUT.
                if (EXPPART.COUNT_IN == EXPPART.COUNT_OUT) {
                    etPartCountOut.setText(String.valueOf(COUNT_IN));
                }
                EXPPART.COUNT_IN = COUNT_IN;
                updateTotalCostField();
            }
        });

        etPartCountOut.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                float COUNT_OUT;
                COUNT_OUT = BK.ParseFloat(etPartCountOut.getText().toString());
                EXPPART.COUNT_OUT = COUNT_OUT;
                updateTotalCostField();
            }
        });

        etPartCostPart.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                float COSTPART;
                COSTPART = BK.ParseFloat(etPartCostPart.getText().toString());
                // Converts the typed amount back to the base currency. For example, 10 typed with
                // equal 2 and equal_orig 1 is stored as 10 * 1 / 2 = 5.
                if (selected_money_type_part > 0) {
                    COSTPART =
                                    COSTPART * equal_orig[selected_money_type_part]
                                                    / equal[selected_money_type_part];
                }
                EXPPART.COSTPART = COSTPART;
                updateTotalCostField();
            }
        });

        etPartCostWork.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
            }

            public void afterTextChanged(Editable s) {
                float COSTWORK;
                COSTWORK = BK.ParseFloat(etPartCostWork.getText().toString());
                // Same conversion as for the part cost, using the work field's own currency index.
                if (selected_money_type_work > 0) {
                    COSTWORK =
                                    COSTWORK * equal_orig[selected_money_type_work]
                                                    / equal[selected_money_type_work];
                }
                EXPPART.COSTWORK = COSTWORK;
                updateTotalCostField();
            }
        });

        spPart = (Spinner) v.findViewById(R.id.spPart);

        int count;

        // Loads the vehicle's parts sorted by name; the vehicle ID and 0 are passed as the filter
        // arguments.
        String SortOption = "name";
        String ConditionOption[] = {String.valueOf(AddData.CURRENT_VEH.ID),
                        String.valueOf(0)};

        // One database session covers both the part query and the currency query, and it is closed
        // after the currency arrays are filled.
        AddData.openDB();
        Cursor cursor = AddData.db.getPartFiltered(SortOption, ConditionOption);
        count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            PARTS = new ItemPart[count];
            part_name = new String[count];
            for (int i = 0; i < count; i++) {
                PARTS[i] = new ItemPart();
                PARTS[i].clear();
                PARTS[i].read(cursor, 0);
                part_name[i] = PARTS[i].NAME;
                // Marks the part already linked to EXPPART, so that the spinner opens on it and
                // EXPPART.PART holds the loaded object.
                if (PARTS[i].ID == EXPPART.ID_PART) {
                    selected_part = i;
                    EXPPART.PART = PARTS[i];
                }
                cursor.moveToNext();
            }
            cursor.close();
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(
                            getActivity(), part_name);
            spPart.setAdapter(ar_adapter);
            spPart.setSelection(selected_part);
        } else {
            cursor.close();
            spPart.setVisibility(View.GONE);
        }

        // Populate money unit of currency
        cursor = AddData.db.getMoneyTypeAll();
        // Starts as one-entry arrays, so the default currency in slot 0 exists even when the
        // cursor is null.
        String[] money_type = new String[1];
        equal = new float[1];
        equal_orig = new float[1];
        if (cursor != null) {
            cursor.moveToFirst();
            money_type = new String[cursor.getCount() + 1];
            equal = new float[cursor.getCount() + 1];
            equal_orig = new float[cursor.getCount() + 1];
            // Row i of the cursor goes into slot i + 1. Column 2 gives the name, and columns 4 and
            // 5 give the two factors, which are parsed as floats.
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                money_type[i] = cursor.getString(2);
                equal[i] = Float.parseFloat(cursor.getString(4));
                equal_orig[i] =
                                Float.parseFloat(cursor
                                                .getString(5));
                cursor.moveToNext();
            }
            cursor.close();// end of currency
        }
        money_type[0] = AppSett.unit_currency;
        equal[0] = 1;
        equal_orig[0] = 1;
        AddData.closeDB();

        // Picking a part links both the object and its ID into EXPPART; positions match PARTS
        // because both come from the same loop.
        spPart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                            int position, long id) {
                selected_part = position;
                EXPPART.PART = PARTS[selected_part];
                EXPPART.ID_PART = PARTS[selected_part].ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Set unit of currency visibility
        if (money_type.length > 1) {
            spPartCostPartUnit.setVisibility(View.VISIBLE);
            spPartCostWorkUnit.setVisibility(View.VISIBLE);
            tvPartCostWorkUnit.setVisibility(View.GONE);
            tvPartCostPartUnit.setVisibility(View.GONE);
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(
                            getActivity(), money_type);

            spPartCostPartUnit.setAdapter(ar_adapter);
            spPartCostWorkUnit.setAdapter(ar_adapter);
        } else {
            spPartCostPartUnit.setVisibility(View.GONE);
            spPartCostWorkUnit.setVisibility(View.GONE);
            tvPartCostWorkUnit.setVisibility(View.VISIBLE);
            tvPartCostPartUnit.setVisibility(View.VISIBLE);
            tvPartCostWorkUnit.setText(AppSett.unit_currency);
            tvPartCostPartUnit.setText(AppSett.unit_currency);
        }
        spPartCostPartUnit
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                            View v, int position, long id) {
                                // Text that is empty or starts with a separator is treated as 0
                                // instead of being parsed.
                                float costpart = 0;
                                String temp =
                                                etPartCostPart.getText()
                                                                .toString()
                                                                .trim();
                                if (temp.length() > 0
                                                && !temp.startsWith(".")
                                                && !temp.startsWith(",")) {
                                    costpart = BK.ParseFloat(temp);
                                }
                                // First undoes the old display conversion to get the base amount,
                                // then applies the new currency's factors. For example, 100 shown
                                // in slot 0, then switching to a slot with equal 2 and equal_orig
                                // 1, gives 100 * 1 / 1 = 100 and then 100 * 2 / 1 = 200 shown. The
                                // watcher then stores 200 * 1 / 2 = 100 again.
                                if (selected_money_type_part != position) {
                                    costpart =
                                                    costpart
                                                                    * equal_orig[selected_money_type_part]
                                                                    / equal[selected_money_type_part];
                                }
                                selected_money_type_part = position;
                                costpart =
                                                costpart
                                                                * equal[selected_money_type_part]
                                                                / equal_orig[selected_money_type_part];
                                // When converting back to the default currency, a result within 1
                                // percent of the original cost snaps to COST_PART_ORIG. For
                                // example, 99.5 against 100 gives 100 * 0.5 / 99.5, about 0.5,
                                // which is below 1, so 100 is restored instead of the rounded
                                // value.
                                if (position == 0
                                                && 100 * (Math
                                                                .abs(costpart - EXPPART.COST_PART_ORIG))
                                                                / (costpart == 0 ? 1
                                                                                : costpart) < 1) {
                                    costpart = EXPPART.COST_PART_ORIG;
                                }
                                // A zero or negative amount leaves the field empty instead of
                                // showing 0.
                                etPartCostPart
                                                .setText(costpart > 0 ? BK.FloatFormatString(
                                                                costpart,
                                                                AppSett.money_round,
                                                                ".", "") : "");
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }

                        });
        spPartCostWorkUnit
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                            View v, int position, long id) {
                                float costwork = 0;
                                String temp =
                                                etPartCostWork.getText()
                                                                .toString()
                                                                .trim();
                                if (temp.length() > 0
                                                && !temp.startsWith(".")
                                                && !temp.startsWith(",")) {
                                    costwork = BK.ParseFloat(temp);
                                }
                                // Same base-then-new conversion as the part cost spinner, kept
                                // separate through selected_money_type_work.
                                if (selected_money_type_work != position) {
                                    costwork =
                                                    costwork
                                                                    * equal_orig[selected_money_type_work]
                                                                    / equal[selected_money_type_work];
                                }
                                selected_money_type_work = position;
                                costwork =
                                                costwork
                                                                * equal[selected_money_type_work]
                                                                / equal_orig[selected_money_type_work];
                                // Same 1 percent snap back to COST_WORK_ORIG when the work cost
                                // returns to the default currency.
                                if (position == 0
                                                && 100 * (Math
                                                                .abs(costwork - EXPPART.COST_WORK_ORIG))
                                                                / (costwork == 0 ? 1
                                                                                : costwork) < 1) {
                                    costwork = EXPPART.COST_WORK_ORIG;
                                }
                                etPartCostWork
                                                .setText(costwork > 0 ? BK.FloatFormatString(
                                                                costwork,
                                                                AppSett.money_round,
                                                                ".", "") : "");
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }

                        });
        // Each setText here fires the watchers above, so EXPPART is written back from the
        // formatted text and the total is refreshed. Both currency indexes are still 0 at this
        // point, so no conversion applies.
        if (PARTS != null && PARTS.length > 0) {
            // Fill fields
            etPartCostPart.setText(BK.FloatFormatString(EXPPART.COSTPART,
                            AppSett.money_round, ".", ""));
            etPartCostWork.setText(BK.FloatFormatString(EXPPART.COSTWORK,
                            AppSett.money_round, ".", ""));
            etPartComment.setText(EXPPART.COMMENT);
            // Count in is set before count out, so the mirroring in the count-in watcher compares
            // the stored values first, and the explicit count-out text then has the last word.
            etPartCountIn.setText(String.valueOf(EXPPART.COUNT_IN));
            etPartCountOut.setText(String.valueOf(EXPPART.COUNT_OUT));
            spPart.requestFocus();

        }

        v.findViewById(R.id.btnPartSave).setOnClickListener(this);
        // The delete button is hidden when the expense is in add-without-edit mode.
        v.findViewById(R.id.btnPartDelete).setVisibility(
                        AddData.EXP.PART_ADD_NO_EDIT ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.btnPartDelete).setOnClickListener(this);

        // Create mode is chosen when no part could be loaded, because there is nothing to select.
        create_new_part = part_name.length == 0;
        updatePartVisibility();

        return v;
    }

    /**
     * The list button appears only in create mode, as the way back to the spinner; the add
     * button's visibility is never changed here.
     */
    private void updatePartVisibility() {
        llPart.setVisibility(create_new_part ? View.GONE : View.VISIBLE);
        llPartName.setVisibility(create_new_part ? View.VISIBLE : View.GONE);
        ibtnPartList.setVisibility(!create_new_part ? View.GONE : View.VISIBLE);
    }

    /**
     * The total is count in times the part cost plus the work cost, all in the base currency. For
     * example, 2 * 15 + 10 = 40. It stays 0 when no parts were loaded.
     */
    private void updateTotalCostField() {
        float sym = 0;
        if (PARTS != null && PARTS.length > 0) {
            sym =
                            EXPPART.COUNT_IN * EXPPART.COSTPART
                                            + EXPPART.COSTWORK;
        }
        tvPartCostTotal.setText(BK.FloatFormatString(sym, AppSett.money_round,
                        AppSett.digit_separator, AppSett.digit_thou) + " "
                        + AppSett.unit_currency);
    }

    /**
     * Both buttons end the same way: the expense is marked changed, the target fragment is
     * refreshed and told of a result, and the dialog closes. A target fragment has to be set
     * before the dialog is shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPartSave:
                // Save part parameters
                if (AddData.EXP.PART_ADD_NO_EDIT) {
                    if (PARTS == null) {
                        PARTS = new ItemPart[1];
                    }
                    // The new part takes its avatar from the first entry of EXPPAT_LIST, so that
                    // list must not be empty. add and getLastId run before NEW_PART.ID is copied
                    // into EXPPART.
                    if (create_new_part) {// Save new part
                        NEW_PART.AVATAR =
                                        AddData.EXP.EXPPAT_LIST.get(0).PAT.AVATAR;
                        NEW_PART.add();
                        NEW_PART.getLastId();
                        EXPPART.PART = NEW_PART;
                        EXPPART.ID_PART = NEW_PART.ID;
                        EXPPART.ID_EXPENSE = AddData.EXP.ID;
                        AddData.EXP.EXPPART_LIST.add(EXPPART);
                    } else if (PARTS.length > 0) {// Add selected part
                        EXPPART.ID_EXPENSE = AddData.EXP.ID;
                        EXPPART.ID_EXPENSE = AddData.EXP.ID;
                        AddData.EXP.EXPPART_LIST.add(EXPPART);
                    }
                }
                // Recalculate summary cost
                AddData.EXP.calcCost();
                // Sets the flag so that other screens know the pattern-related data needs
                // refreshing.
                AddData.NEED_UPD_F_PAT = true;
                break;
            case R.id.btnPartDelete:
                // Removes the entry at the index AddData.EXP.PART_INDEX holds, then recomputes the
                // expense cost.
                AddData.EXP.EXPPART_LIST.remove(AddData.EXP.PART_INDEX);
                AddData.EXP.calcCost();
                break;
        }
        AddData.EXP.setChangedWithCalc();
        getTargetFragment().onResume();
        getTargetFragment().onActivityResult(0, 0, null);
        dismiss();
    }
}
