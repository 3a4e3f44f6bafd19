/*
 * Shows a popup with one checkbox per fuel mark, loading titles, checked states and visibility
 * from the shared AppSett.FILTER_FUEL object. On confirm, the checked states are written back and
 * the filter is marked as changed. Preferences are then saved, the target fragment's onResume is
 * called and the dialog closes.
 */
package kb2.soft.carexpenses.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;

public class DialogPopupFilterFuel extends DialogFragment implements View.OnClickListener {

    private CheckBox[] chbFilter;

    public static DialogPopupFilterFuel newInstance() {
        DialogPopupFilterFuel pf = new DialogPopupFilterFuel();
        return pf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.popup_filter_fuel, null);
        LinearLayout llFilter = v.findViewById(R.id.llFilter);
        v.findViewById(R.id.btnFilterApprove).setOnClickListener(this);
        // Only the first SIZE slots are filled, and both this loop and the one in onClick stop at
        // SIZE.
        chbFilter = new CheckBox[AppSett.FILTER_FUEL.SIZE + 1];
        for (int i = 0; i < AppSett.FILTER_FUEL.SIZE; i++) {
            CheckBox chb = new CheckBox(getActivity());
            chb.setText(AppSett.FILTER_FUEL.FILTER_MARK_TITLES[i]);
            chb.setChecked(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[i]);
            // Disabled marks are hidden rather than skipped. This keeps indexes aligned with
            // FILTER_MARK_CHECKED, and their stored state is written back as loaded.
            chb.setVisibility(AppSett.FILTER_FUEL.FILTER_MARK_ENABLED[i] ? View.VISIBLE : View.GONE);
            llFilter.addView(chb);
            chbFilter[i] = chb;
        }
        return v;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnFilterApprove) {
            for (int i = 0; i < AppSett.FILTER_FUEL.SIZE; i++) {
                AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[i] = chbFilter[i].isChecked();
            }
            AppSett.FILTER_FUEL.setNeedUpdated();
            ActivitySettings.writePreference(getActivity());
            // Notifies the target (fragment) that the filtering is finished.
            if (getTargetFragment() != null) getTargetFragment().onResume();
            dismiss();
        }
    }
}
