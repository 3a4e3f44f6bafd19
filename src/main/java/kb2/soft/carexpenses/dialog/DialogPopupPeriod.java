/*
 * Lets the user choose the statistics period for one card in AppSett.StatExpCards, indexed by
 * setted_card_order, and saves that choice. onCreateView copies the card's period and start and
 * end dates into fields and wires seven radio buttons and two date buttons to them. The
 * date-picker callbacks change only those fields. Pressing approve compares each field with the
 * card, writes back any that differ, stores preferences and flags the expense and fuel statistics
 * for update, then refreshes the target fragment and closes.
 */
package kb2.soft.carexpenses.dialog;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.Calendar;

import kb2.soft.carexpenses.ActivitySettings;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupPeriod extends DialogFragment implements View.OnClickListener {

	private int setted_card_place, setted_card_order;

	private boolean isPeriodChanged = false;
	private int period = 0;

	private RadioButton[] rbPeriod;

	/**
	 * Both values also go into the arguments bundle, and onCreateView reads them back from it, so
	 * they survive the system re-creating the fragment, which loses fields set here.
	 */
	public static DialogPopupPeriod newInstance(int setted_card_place, int setted_card_order) {
		DialogPopupPeriod f = new DialogPopupPeriod();
		f.setted_card_place = setted_card_place;
		f.setted_card_order = setted_card_order;
		Bundle args = new Bundle();
		args.putInt("setted_card_place", setted_card_place);
		args.putInt("setted_card_order", setted_card_order);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			setted_card_place = getArguments().getInt("setted_card_place");
			setted_card_order = getArguments().getInt("setted_card_order");
		}
		// Android needs requestFeature before the dialog's content is set, so this call has to
		// come before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.popup_period, null);
		v.findViewById(R.id.btnPeriodApprove).setOnClickListener(this);

		// These are working copies, and the card is not touched until approve is pressed, so
		// closing the dialog any other way keeps the old settings.
		period = AppSett.StatExpCards[setted_card_order].get_period();

		start_date = AppSett.StatExpCards[setted_card_order].get_start_date();
		end_date = AppSett.StatExpCards[setted_card_order].get_final_date();
		llPeriodRange = (LinearLayout) v.findViewById(R.id.llPeriodRange);
		btnPeriodRangeStart = (Button) v.findViewById(R.id.btnPeriodRangeStart);
		btnPeriodRangeFinal = (Button) v.findViewById(R.id.btnPeriodRangeFinal);

		btnPeriodRangeStart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each press opens a new picker set to the current start_date, and the picked date
				// comes back through myCallBackStart.
				DialogDatePickerStart = DatePickerFragment.newInstance(BK.getDate(start_date), myCallBackStart);
				DialogDatePickerStart.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});

		btnPeriodRangeFinal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogDatePickerFinal = DatePickerFragment.newInstance(BK.getDate(end_date), myCallBackFinal);
				DialogDatePickerFinal.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});

		// The array index is the period code: button i means period i, and index 6 is the custom
		// range.
		rbPeriod = new RadioButton[7];
		rbPeriod[0] = (RadioButton)v.findViewById(R.id.rbPeriod_0);
		rbPeriod[1] = (RadioButton)v.findViewById(R.id.rbPeriod_1);
		rbPeriod[2] = (RadioButton)v.findViewById(R.id.rbPeriod_2);
		rbPeriod[3] = (RadioButton)v.findViewById(R.id.rbPeriod_3);
		rbPeriod[4] = (RadioButton)v.findViewById(R.id.rbPeriod_4);
		rbPeriod[5] = (RadioButton)v.findViewById(R.id.rbPeriod_5);
		rbPeriod[6] = (RadioButton)v.findViewById(R.id.rbPeriod_6);
		for (int i = 0; i < rbPeriod.length; i++) {
			rbPeriod[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Every button shares this scan, which ignores buttonView, so period ends up
					// as the highest index that is still checked.
					for (int i = 0; i < rbPeriod.length; i++) if (rbPeriod[i].isChecked()) period = i;
					// the last option is a custom date range
					if (period == 6) {
						llPeriodRange.setVisibility(View.VISIBLE);
						// Zero means no date is set, so today's date is used instead. For example,
						// a card with start 0 switched to option 6 shows today on the start
						// button.
						if (start_date == 0) start_date = BK.getDate(Calendar.getInstance());
						if (end_date == 0) end_date = BK.getDate(Calendar.getInstance());
						btnPeriodRangeStart.setText(BK.DateFormat(start_date, AppSett.date_format, AppSett.date_separator));
						btnPeriodRangeFinal.setText(BK.DateFormat(end_date, AppSett.date_format, AppSett.date_separator));
					} else llPeriodRange.setVisibility(View.GONE);
				}
			});
			// The listener is attached before setChecked, so checking the stored period runs it
			// once and shows or hides the range row to match.
			if (AppSett.StatExpCards[setted_card_order].get_period() == i) rbPeriod[i].setChecked(true);
		}
		return v;
	}
	/**
	 * Dates are ints in the form BK.getDate returns; onCreateView overwrites both starting values
	 * with the card's own.
	 */
	private int start_date = 0, end_date = 20200000;
	private DialogFragment DialogDatePickerStart, DialogDatePickerFinal;
	private Button btnPeriodRangeStart, btnPeriodRangeFinal;
	private LinearLayout llPeriodRange;

    private DatePickerDialog.OnDateSetListener myCallBackStart = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picked day, month and year are converted through BK to the int form, and the
			// label is updated; the card waits for approve.
			Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
			start_date = BK.getDate(DATE_CALENDAR);
			btnPeriodRangeStart.setText(BK.DateFormat(start_date, AppSett.date_format, AppSett.date_separator));
		}
	};
    private DatePickerDialog.OnDateSetListener myCallBackFinal = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
			end_date = BK.getDate(DATE_CALENDAR);
			btnPeriodRangeFinal.setText(BK.DateFormat(end_date, AppSett.date_format, AppSett.date_separator));
		}
	};
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnPeriodApprove) {
			if (period != AppSett.StatExpCards[setted_card_order].get_period()) {
				isPeriodChanged = true;
				AppSett.StatExpCards[setted_card_order].set_period(period);
			}
			// Dates are compared whatever period is chosen, so a today date filled in while option
			// 6 was picked is saved even if another option is chosen afterwards.
			if (start_date != AppSett.StatExpCards[setted_card_order].get_start_date()) {
				isPeriodChanged = true;
				AppSett.StatExpCards[setted_card_order].set_start_date(start_date);
			}
			if (end_date != AppSett.StatExpCards[setted_card_order].get_final_date()) {
				isPeriodChanged = true;
				AppSett.StatExpCards[setted_card_order].set_final_date(end_date);
			}
			// Any of the three differences sets the flag, so preferences are written at most once
			// for each approve.
			if (isPeriodChanged) {
				ActivitySettings.writePreference(getActivity());
				AddData.NEED_UPD_F_STAT_EXP = true;
				AddData.NEED_UPD_F_STAT_FUEL = true;
			}
			// Calling onResume directly makes the caller redraw with the new settings before the
			// dialog closes.
			if(getTargetFragment()!=null) getTargetFragment().onResume();
			dismiss();
		}
	}
}
