/*
 * Shows a popup that edits one entry of the expense filter settings, chosen by a single index into
 * AppConst.filter_settings and AppSett.FILTER. Flags read from that filter_settings row decide
 * whether the category checkboxes, the vehicle radio group, or both are shown. The checkbox and
 * radio states are loaded from the matching AppSett.FILTER entry. While the dialog is open, a
 * shared guard flag keeps the "show all" and "show nothing" boxes in step with the category boxes
 * without listener loops. Confirming writes the states back, recomputes the vehicle id ranges,
 * saves preferences, resumes the target fragment and closes the dialog.
 */
package kb2.soft.carexpenses.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class DialogPopupFilterExp extends DialogFragment implements View.OnClickListener {

    private RadioGroup rgFilterVeh;
    private RadioButton rbFilterVeh0, rbFilterVeh1, rbFilterVeh2, rbFilterVeh3;
    private CheckBox[] chbFilterCat;
    private CheckBox chbFilterAll, chbFilterVoid;
    /**
     * The same index selects the flag row in AppConst.filter_settings and the stored filter in
     * AppSett.FILTER.
     */
    private int modulator;
    /**
     * manual is raised while the code itself changes checkboxes; every listener ignores events
     * while it is set, so programmatic changes do not cascade back and forth. The other four flags
     * copy columns 0 to 3 of the filter_settings row.
     */
    private boolean cat_filter, full_cat_filter, veh_filter, rec_filter, all_veh, manual = false;

    public static DialogPopupFilterExp newInstance(int modulator) {
        DialogPopupFilterExp pf = new DialogPopupFilterExp();
        // Column 0 enables categories, 1 shows the extra first category box, 2 enables the vehicle
        // choice, and 3 keeps the stored vehicle range instead of pinning it to the current
        // vehicle when the vehicle choice is hidden.
        pf.cat_filter = AppConst.filter_settings[modulator][0];
        pf.full_cat_filter = AppConst.filter_settings[modulator][1];
        pf.veh_filter = AppConst.filter_settings[modulator][2];
        pf.all_veh = AppConst.filter_settings[modulator][3];
        pf.modulator = modulator;
        Bundle args = new Bundle();
        // The index is also put in the arguments because plain fields are lost when the system
        // recreates a fragment; onCreateView reloads everything from it.
        args.putInt("modulator", modulator);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Falls back to the field value if the key is absent, then re-reads the flags for that
            // index.
            modulator = getArguments().getInt("modulator", modulator);
            cat_filter = AppConst.filter_settings[modulator][0];
            full_cat_filter = AppConst.filter_settings[modulator][1];
            veh_filter = AppConst.filter_settings[modulator][2];
            all_veh = AppConst.filter_settings[modulator][3];
        }
        // Removes the title bar; requestFeature only takes effect before the window content is
        // set, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.popup_filter_exp, null);
        LinearLayout llFilterCat = v.findViewById(R.id.llFilterCat);
        TextView tvFilterCat = v.findViewById(R.id.tvFilterCat);
        TextView tvFilterVeh = v.findViewById(R.id.tvFilterVeh);
        rgFilterVeh = v.findViewById(R.id.rgFilterVeh);
        rbFilterVeh0 = v.findViewById(R.id.rbFilterVeh0);
        rbFilterVeh1 = v.findViewById(R.id.rbFilterVeh1);
        rbFilterVeh2 = v.findViewById(R.id.rbFilterVeh2);
        rbFilterVeh3 = v.findViewById(R.id.rbFilterVeh3);
        v.findViewById(R.id.btnFilterApprove).setOnClickListener(this);
        // The two aggregate boxes are built in code so they can frame the category boxes: "show
        // all" goes first in llFilterCat and "show nothing" goes last.
        chbFilterAll = new CheckBox(getContext());
        chbFilterAll.setText(R.string.show_all);
        chbFilterVoid = new CheckBox(getContext());
        chbFilterVoid.setText(R.string.show_nothing);
        chbFilterAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking All sets Void to the opposite state and every category box to the same
                // state. The category listeners still fire, but checkCommonCheckboxes returns at
                // once because manual is set. Index 0 is touched only when full_cat_filter makes
                // it visible.
                if (!manual) {
                    manual = true;
                    chbFilterVoid.setChecked(!b);
                    for (int i = 0; i < AddData.CAT_CNT; i++)
                        chbFilterCat[i + 1].setChecked(b);
                    if (full_cat_filter)
                        chbFilterCat[0].setChecked(b);
                    manual = false;
                }
            }
        });
        chbFilterVoid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!manual) {
                    // This call runs before manual is raised, so the All listener fires first and
                    // already sets every category box to !b. The loop below then repeats the same
                    // states under the guard.
                    chbFilterAll.setChecked(!b);
                    manual = true;
                    for (int i = 0; i < AddData.CAT_CNT; i++)
                        chbFilterCat[i + 1].setChecked(!b);
                    if (full_cat_filter)
                        chbFilterCat[0].setChecked(!b);
                    manual = false;
                }
            }
        });
        // Shared by every category box, so any single change recomputes whether All or Void should
        // be checked.
        CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkCommonCheckboxes();
            }
        };
        llFilterCat.addView(chbFilterAll);
        if (cat_filter) {
            // Slot 0 holds the "not defined" box and slots 1..CAT_CNT hold the named categories,
            // matching the layout of FILTER_CAT_CHECKED.
            chbFilterCat = new CheckBox[AddData.CAT_CNT + 1];
            CheckBox chb = new CheckBox(getContext());
            chb.setText(R.string.show_not_defined);
            chb.setChecked(AppSett.FILTER[modulator].FILTER_CAT_CHECKED[0]);
            chb.setOnCheckedChangeListener(onCheck);
            llFilterCat.addView(chb);
            chbFilterCat[0] = chb;
            for (int i = 0; i < AddData.CAT_CNT; i++) {
                CheckBox chb1 = new CheckBox(getActivity());
                chb1.setText(AddData.CATS[i].NAME);
                chb1.setChecked(AppSett.FILTER[modulator].FILTER_CAT_CHECKED[i + 1]);
                chb1.setOnCheckedChangeListener(onCheck);
                llFilterCat.addView(chb1);
                chbFilterCat[i + 1] = chb1;
            }
            // Without full_cat_filter, the box at slot 0 is still created and still saved in
            // onClick. It is hidden and left out of the All/Void logic.
            chbFilterCat[0].setVisibility(full_cat_filter ? View.VISIBLE : View.GONE);
        }
        llFilterCat.addView(chbFilterVoid);
        // Sets the starting state of All and Void from the loaded category states. With cat_filter
        // off, chbFilterCat stays null and the method does nothing.
        checkCommonCheckboxes();
        if (veh_filter) {
            // One radio is checked when FILTER_VEHICLE_MODULATOR is 0 to 3. Any other value leaves
            // all four unchecked, which onClick then treats as mode 0.
            rbFilterVeh0.setChecked(AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR == 0);
            rbFilterVeh1.setChecked(AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR == 1);
            rbFilterVeh2.setChecked(AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR == 2);
            rbFilterVeh3.setChecked(AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR == 3);
            // Appends the current vehicle name to the third option's freshly inflated label, so
            // repeated view creation does not append it twice.
            String label_my_vehicle = rbFilterVeh2.getText() + " " + AddData.CURRENT_VEH.NAME;
            rbFilterVeh2.setText(label_my_vehicle);
        }
        tvFilterCat.setVisibility(cat_filter ? View.VISIBLE : View.GONE);
        llFilterCat.setVisibility(cat_filter ? View.VISIBLE : View.GONE);
        tvFilterVeh.setVisibility(veh_filter ? View.VISIBLE : View.GONE);
        rgFilterVeh.setVisibility(veh_filter ? View.VISIBLE : View.GONE);
        return v;
    }

    /**
     * Works out whether every counted category box is checked and whether every one is unchecked,
     * then mirrors that onto All and Void. manual is raised so those setChecked calls do not
     * trigger the All/Void listeners and reset the categories. Example: with three categories and
     * two checked, both results are false and neither aggregate box is checked; with all three
     * checked, only All is checked.
     */
    private void checkCommonCheckboxes() {
        if (!manual && chbFilterCat != null) {
            manual = true;
            boolean all_checked = true;
            boolean all_unchecked = true;
            for (int i = 0; i < AddData.CAT_CNT; i++) {
                all_checked = all_checked && (chbFilterCat.length >= i + 1) && chbFilterCat[i + 1].isChecked() ? true : false;
                all_unchecked = all_unchecked && (chbFilterCat.length >= i + 1) && (!chbFilterCat[i + 1].isChecked()) ? true : false;
            }
            if (full_cat_filter) {
                all_checked = all_checked && chbFilterCat[0].isChecked() ? true : false;
                all_unchecked = all_unchecked && (!chbFilterCat[0].isChecked()) ? true : false;
            }
            chbFilterAll.setChecked(all_checked);
            chbFilterVoid.setChecked(all_unchecked);
            manual = false;
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnFilterApprove) {
            int modulator_veh = 0;
            if (cat_filter) {
                // Copies all CAT_CNT + 1 states, including slot 0 even when it is hidden.
                for (int i = 0; i < chbFilterCat.length; i++) {
                    AppSett.FILTER[modulator].FILTER_CAT_CHECKED[i] = chbFilterCat[i].isChecked();
                }
            }
            if (veh_filter) {
                // Two id ranges, [min_0, max_0] and [min_1, max_1], are stored. The defaults
                // -1..1000 stay for mode 0 or when no option is checked.
                int min_0 = -1, max_0 = 1000, min_1 = -1, max_1 = 1000;
                if (rbFilterVeh0.isChecked()) modulator_veh = 0;
                if (rbFilterVeh1.isChecked()) {
                    modulator_veh = 1;
                    min_0 = max_0 = min_1 = max_1 = 0;
                }
                if (rbFilterVeh2.isChecked()) {
                    modulator_veh = 2;
                    min_0 = max_0 = min_1 = max_1 = AddData.CURRENT_VEH.ID;
                }
                // Mode 3 splits the ranges around the current vehicle. For id 4 the ranges become
                // 1..3 and 5..1000, so id 4 falls in neither.
                if (rbFilterVeh3.isChecked()) {
                    modulator_veh = 3;
                    min_0 = 1;
                    max_0 = AddData.CURRENT_VEH.ID - 1;
                    min_1 = AddData.CURRENT_VEH.ID + 1;
                    max_1 = 1000;
                }
                AppSett.FILTER[modulator].FILTER_VEHICLE_MIN_0 = min_0;
                AppSett.FILTER[modulator].FILTER_VEHICLE_MAX_0 = max_0;
                AppSett.FILTER[modulator].FILTER_VEHICLE_MIN_1 = min_1;
                AppSett.FILTER[modulator].FILTER_VEHICLE_MAX_1 = max_1;
                AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR = modulator_veh;
            } else {
                // With the vehicle choice hidden and all_veh false, both ranges are pinned to the
                // current vehicle as mode 2. With all_veh true, the stored range is left as it
                // was.
                if (!all_veh) {
                    AppSett.FILTER[modulator].FILTER_VEHICLE_MIN_0 = AddData.CURRENT_VEH.ID;
                    AppSett.FILTER[modulator].FILTER_VEHICLE_MAX_0 = AddData.CURRENT_VEH.ID;
                    AppSett.FILTER[modulator].FILTER_VEHICLE_MIN_1 = AddData.CURRENT_VEH.ID;
                    AppSett.FILTER[modulator].FILTER_VEHICLE_MAX_1 = AddData.CURRENT_VEH.ID;
                    AppSett.FILTER[modulator].FILTER_VEHICLE_MODULATOR = 2;
                }
            }
            // The filter is marked and refreshed, then preferences are saved. After that, the
            // target fragment's onResume is called directly so it can apply the new filter before
            // the dialog closes.
            AppSett.FILTER[modulator].setNeedUpdated();
            AppSett.FILTER[modulator].updateNewSettings();
            ActivitySettings.writePreference(getActivity());
            // Notifies the target (fragment) that the filtering is finished.
            if (getTargetFragment() != null) getTargetFragment().onResume();
            dismiss();
        }
    }
}
