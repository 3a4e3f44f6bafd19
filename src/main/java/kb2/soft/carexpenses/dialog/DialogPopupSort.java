/*
 * Shows a list of sort choices for one filter in AppSett.FILTER, indexed by modulator, and saves
 * the choice. Radio buttons are built at runtime with ids equal to their index, so the stored
 * SORT_MODULATOR can check one directly. Approve reads back the checked index, stores it in the
 * filter, marks the filter for update, saves preferences and tells the target fragment to refresh.
 */
package kb2.soft.carexpenses.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;

public class DialogPopupSort extends DialogFragment implements View.OnClickListener {

	private int modulator;
	private String[] sort_values;
	private RadioButton[] rbSort;

	public static DialogPopupSort newInstance(int modulator, String[] sort_values) {
		DialogPopupSort f = new DialogPopupSort();
		f.modulator = modulator;
		f.sort_values = sort_values;
		Bundle args = new Bundle();
		args.putInt("modulator", modulator);
		args.putStringArray("sort_values", sort_values);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		modulator = getArguments().getInt("modulator");
		sort_values = getArguments().getStringArray("sort_values");
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.popup_sort, null);
		v.findViewById(R.id.btnSortApprove).setOnClickListener(this);
		LinearLayout llSort = (LinearLayout) v.findViewById(R.id.llSort);
		RadioGroup rgSort = new RadioGroup(getActivity());
		rgSort.setOrientation(RadioGroup.VERTICAL);
		// With one option or none, no buttons are made and rbSort stays null, and approve then
		// stores 0.
		if (sort_values.length > 1) {
			// The array has one more slot than there are options; that last slot stays null, and
			// only the first sort_values.length entries are read.
			rbSort = new RadioButton[sort_values.length + 1];
			for (int i = 0; i < sort_values.length; i++) {
				RadioButton rb = new RadioButton(getActivity());
				rb.setText(sort_values[i]);
				// The id equals the index, so check(SORT_MODULATOR) selects by index. For example,
				// a value of 2 checks the third option.
				rb.setId(i);
				rgSort.addView(rb);
				rbSort[i] = rb;
			}
		}
		rgSort.check(AppSett.FILTER[modulator].SORT_MODULATOR);
		llSort.addView(rgSort);
		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSortApprove) {
			int modulator_sort = 0;
			// If no button is checked, sort index 0 is kept.
			for (int i = 0; i < sort_values.length; i++) if (rbSort != null && rbSort[i].isChecked()) modulator_sort = i;
			AppSett.FILTER[modulator].SORT_MODULATOR = modulator_sort;
			AppSett.FILTER[modulator].setNeedUpdated();
			AppSett.FILTER[modulator].updateNewSettings();
			ActivitySettings.writePreference(getActivity());
			getTargetFragment().onResume();
			// The target is first resumed to refresh, then sent onActivityResult with zero codes
			// and no data as a signal that the sort changed.
			getTargetFragment().onActivityResult(0, 0, null);
			dismiss();
		}
	}
}
