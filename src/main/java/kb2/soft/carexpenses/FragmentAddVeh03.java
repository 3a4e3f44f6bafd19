/*
 * Edits the purchase and sale details of the vehicle held in the shared static AddData.VEH: buy
 * and sell dates, prices, mileages and the two calc flags. Each input handler writes straight into
 * AddData.VEH and calls setChangedWithCalc, but only when the value actually changes. onResume
 * runs updateView, which copies the stored values, currency sign and mileage unit back into the
 * widgets. The text watchers and checkbox listeners also fire on those writes, yet they mark a
 * change only when the parsed value differs from the stored one. The two delete buttons pass fixed
 * code pairs to AddData.Do, and only after a confirmation dialog.
 */
package kb2.soft.carexpenses;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogVehArchive;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddVeh03 extends Fragment {

	/**
	 * Holds only the dialog most recently opened from each date row, because a new
	 * DatePickerFragment is created on every tap.
	 */
	private DialogFragment DialogDatePickerBuy, DialogDatePickerSell;

	private EditText etDateBuy, etDateSell, etBuyPrice, etSellPrice,
			etMileageBuy, etMileageSell;
	private TextView tvBuyMileageUnit, tvSellMileageUnit, tvBuyPriceUnitBefore,
			tvBuyPriceUnitAfter, tvSellPriceUnitBefore, tvSellPriceUnitAfter;
	private CheckBox chbBuyCalc, chbSellCalc;
	private ImageButton ibtnDeleteDateBuy, ibtnDeleteDateSell;
	private Button btnVehArchive, btnVehDeleteAllExpenses,
			btnVehDeleteAllRefills;
	private CardView cvVehArchive;

	/**
	 * Receives the date chosen in the buy-date picker. DatePicker counts months from zero, and
	 * that month is passed unchanged to UtilCalendar.setDate in day, month, year order. Setting
	 * BUY_DATE_EXIST is what lets updateView enable the buy calc checkbox, and what lets that
	 * checkbox store a 1.
	 */
	private DatePickerDialog.OnDateSetListener myCallBackBuy = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			AddData.VEH.BUY_DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth,
					monthOfYear, year);
			AddData.VEH.BUY_DATE_EXIST = true;
			AddData.VEH.setChangedWithCalc();
			etDateBuy.setText(UtilString.DateFormat(
					AddData.VEH.BUY_DATE_CALENDAR, AppSett.date_format,
					AppSett.date_separator));
		}
	};

	/**
	 * Same as the buy callback, but for the sale date and its SELL_ fields.
	 */
	private DatePickerDialog.OnDateSetListener myCallBackSell = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			AddData.VEH.SELL_DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth,
					monthOfYear, year);
			AddData.VEH.SELL_DATE_EXIST = true;
			AddData.VEH.setChangedWithCalc();
			etDateSell.setText(UtilString.DateFormat(
					AddData.VEH.SELL_DATE_CALENDAR, AppSett.date_format,
					AppSett.date_separator));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.fragment_add_veh_03, container,
				false);

		etBuyPrice = (EditText) view.findViewById(R.id.etBuyPrice);
		etSellPrice = (EditText) view.findViewById(R.id.etSellPrice);
		etDateBuy = (EditText) view.findViewById(R.id.etDateBuy);
		etDateSell = (EditText) view.findViewById(R.id.etDateSell);
		etMileageBuy = (EditText) view.findViewById(R.id.etMileageBuy);
		etMileageSell = (EditText) view.findViewById(R.id.etMileageSell);
		tvBuyPriceUnitBefore = (TextView) view
				.findViewById(R.id.tvBuyPriceUnitBefore);
		tvBuyPriceUnitAfter = (TextView) view
				.findViewById(R.id.tvBuyPriceUnitAfter);
		tvSellPriceUnitBefore = (TextView) view
				.findViewById(R.id.tvSellPriceUnitBefore);
		tvSellPriceUnitAfter = (TextView) view
				.findViewById(R.id.tvSellPriceUnitAfter);
		chbBuyCalc = (CheckBox) view.findViewById(R.id.chbBuyCalc);
		chbSellCalc = (CheckBox) view.findViewById(R.id.chbSellCalc);
		tvBuyMileageUnit = (TextView) view.findViewById(R.id.tvMileageBuyUnit);
		tvSellMileageUnit = (TextView) view
				.findViewById(R.id.tvMileageSellUnit);
		cvVehArchive = (CardView) view.findViewById(R.id.cvVehArchive);
		cvVehArchive.setVisibility(View.GONE);
		btnVehArchive = (Button) view.findViewById(R.id.btnVehArchive);
		btnVehDeleteAllExpenses = (Button) view
				.findViewById(R.id.btnVehDeleteAllExpenses);
		btnVehDeleteAllRefills = (Button) view
				.findViewById(R.id.btnVehDeleteAllRefills);

		ibtnDeleteDateBuy = (ImageButton) view
				.findViewById(R.id.ibtnDeleteDateBuy);
		ibtnDeleteDateSell = (ImageButton) view
				.findViewById(R.id.ibtnDeleteDateSell);

		// Each label is built at runtime from two string resources joined by " - ": the list name
		// first, then the delete-all text.
		btnVehDeleteAllExpenses.setText(getContext().getResources().getString(
				R.string.expenses)
				+ " - "
				+ getContext().getResources().getString(R.string.deleteall));
		btnVehDeleteAllRefills.setText(getContext().getResources().getString(
				R.string.refills)
				+ " - "
				+ getContext().getResources().getString(R.string.deleteall));

		ibtnDeleteDateBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The calendar and BUY_DATE_EXIST are cleared together, so updateView, which
				// formats the calendar only when the flag is set, never formats a null date. The
				// checkbox and BUY_CALC are left as they are.
				AddData.VEH.BUY_DATE_CALENDAR = null;
				AddData.VEH.BUY_DATE_EXIST = false;
				AddData.VEH.setChangedWithCalc();
				etDateBuy.setText("");
			}
		});
		ibtnDeleteDateSell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same clearing as the buy row, for the sale date.
				AddData.VEH.SELL_DATE_CALENDAR = null;
				AddData.VEH.SELL_DATE_EXIST = false;
				AddData.VEH.setChangedWithCalc();
				etDateSell.setText("");
			}
		});
		btnVehArchive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the vehicle's ID plus its BUY_DATE and SELL_DATE fields to the archive
				// dialog, not the calendar objects.
				DialogVehArchive dialogVehArchive = DialogVehArchive
						.newInstance(AddData.VEH.ID, AddData.VEH.BUY_DATE,
								AddData.VEH.SELL_DATE);
				dialogVehArchive.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});
		btnVehDeleteAllExpenses.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is deleted until the user confirms. The positive button calls AddData.Do
				// with this button's fixed pair of codes, and the negative button's empty handler
				// just lets the dialog close.
				new AlertDialog.Builder(getContext())
						.setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AddData.Do(getContext(), 9, 3);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		});
		btnVehDeleteAllRefills.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same confirmation flow as the expenses button, with a different code pair for
				// AddData.Do.
				new AlertDialog.Builder(getContext())
						.setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										AddData.Do(getContext(), 18, 4);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			}
		});
		// Tapping anywhere on the date row opens a fresh picker, and its result arrives in
		// myCallBackBuy. The picker's starting date is AddData.VEH.BIRTHDAY_CALENDAR.
		view.findViewById(R.id.llDateBuy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogDatePickerBuy = DatePickerFragment.newInstance(
								AddData.VEH.BIRTHDAY_CALENDAR, myCallBackBuy);
						DialogDatePickerBuy.show(getActivity()
								.getSupportFragmentManager(), "datePicker");
					}
				});
		// Mirrors the buy row; the result arrives in myCallBackSell.
		view.findViewById(R.id.llDateSell).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogDatePickerSell = DatePickerFragment.newInstance(
								AddData.VEH.BIRTHDAY_CALENDAR, myCallBackSell);
						DialogDatePickerSell.show(getActivity()
								.getSupportFragmentManager(), "datePicker");
					}
				});

		etBuyPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is parsed on every edit and compared with the stored price. If they are
				// equal, nothing happens, so writing the stored value back leaves the changed mark
				// alone. For example, with 1500 stored, if ParseFloat reads the text as 1600, the
				// vehicle is marked changed and BUY_PRICE becomes 1600. The floats are compared
				// exactly with !=.
				float BUY_PRICE = UtilString.ParseFloat(etBuyPrice.getText()
						.toString());
				if (AddData.VEH.BUY_PRICE != BUY_PRICE) {
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.BUY_PRICE = BUY_PRICE;
				}
			}
		});
		etSellPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same compare-then-store rule, for the sale price.
				float SELL_PRICE = UtilString.ParseFloat(etSellPrice.getText()
						.toString());
				if (AddData.VEH.SELL_PRICE != SELL_PRICE) {
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.SELL_PRICE = SELL_PRICE;
				}
			}
		});
		etMileageSell.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule for sale mileage, parsed as an int through UtilString.ParseInt.
				int SELL_MILEAGE = UtilString.ParseInt(etMileageSell.getText()
						.toString());
				if (AddData.VEH.SELL_MILEAGE != SELL_MILEAGE) {
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.SELL_MILEAGE = SELL_MILEAGE;
				}
			}
		});
		etMileageBuy.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule for purchase mileage.
				int BUY_MILEAGE = UtilString.ParseInt(etMileageBuy.getText()
						.toString());
				if (AddData.VEH.BUY_MILEAGE != BUY_MILEAGE) {
					AddData.VEH.setChangedWithCalc();
					AddData.VEH.BUY_MILEAGE = BUY_MILEAGE;
				}
			}
		});

		chbBuyCalc
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The stored flag is 1 only when a buy date exists and the box is checked;
						// with no buy date, checking the box still stores 0. When updateView
						// restores a stored 0 or 1 through setChecked, this line recomputes the
						// same value, so no change is marked.
						int BUY_CALC = (AddData.VEH.BUY_DATE_EXIST && isChecked) ? 1
								: 0;
						if (AddData.VEH.BUY_CALC != BUY_CALC) {
							AddData.VEH.setChangedWithCalc();
							AddData.VEH.BUY_CALC = BUY_CALC;
						}
					}
				});
		chbSellCalc
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Same rule for the sale date and SELL_CALC.
						int SELL_CALC = (AddData.VEH.SELL_DATE_EXIST && isChecked) ? 1
								: 0;
						if (AddData.VEH.SELL_CALC != SELL_CALC) {
							AddData.VEH.setChangedWithCalc();
							AddData.VEH.SELL_CALC = SELL_CALC;
						}
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		// updateView runs on every resume, so values changed elsewhere in AddData.VEH between
		// visits reach the widgets.
		updateView();
		super.onResume();
	}

	private void updateView() {
		tvBuyPriceUnitBefore.setText(AddData.VEH.CURRENCY);
		tvBuyPriceUnitAfter.setText(AddData.VEH.CURRENCY);
		tvSellPriceUnitBefore.setText(AddData.VEH.CURRENCY);
		tvSellPriceUnitAfter.setText(AddData.VEH.CURRENCY);

		// currency sign goes before the number when ORDER_CURRENCY is 0, after it otherwise
		tvBuyPriceUnitBefore
				.setVisibility((AddData.VEH.ORDER_CURRENCY == 0) ? View.VISIBLE
						: View.GONE);
		tvBuyPriceUnitAfter
				.setVisibility((AddData.VEH.ORDER_CURRENCY > 0) ? View.VISIBLE
						: View.GONE);
		tvSellPriceUnitBefore
				.setVisibility((AddData.VEH.ORDER_CURRENCY == 0) ? View.VISIBLE
						: View.GONE);
		tvSellPriceUnitAfter
				.setVisibility((AddData.VEH.ORDER_CURRENCY > 0) ? View.VISIBLE
						: View.GONE);

		// MIL_UNIT indexes this resource array directly. It must lie within the array's bounds, or
		// the lookup throws ArrayIndexOutOfBoundsException.
		String[] mileage_unit_val = getResources().getStringArray(
				R.array.veh_mileage_array_value);
		tvBuyMileageUnit.setText(mileage_unit_val[AddData.VEH.MIL_UNIT]);
		tvSellMileageUnit.setText(mileage_unit_val[AddData.VEH.MIL_UNIT]);

		// Only positive values are written back; a zero or negative value leaves whatever text the
		// field already holds. These setText calls trigger the watchers above.
		if (AddData.VEH.BUY_PRICE > 0)
			etBuyPrice.setText(String.valueOf(AddData.VEH.BUY_PRICE));
		if (AddData.VEH.SELL_PRICE > 0)
			etSellPrice.setText(String.valueOf(AddData.VEH.SELL_PRICE));
		if (AddData.VEH.BUY_MILEAGE > 0)
			etMileageBuy.setText(String.valueOf(AddData.VEH.BUY_MILEAGE));
		if (AddData.VEH.SELL_MILEAGE > 0)
			etMileageSell.setText(String.valueOf(AddData.VEH.SELL_MILEAGE));
		// The date text and the checkbox are refreshed only when the date flag is set. Without a
		// date, neither widget is touched, so the checkbox keeps whatever enabled and checked
		// state it already had.
		if (AddData.VEH.BUY_DATE_EXIST) {
			etDateBuy.setText(UtilString.DateFormat(
					AddData.VEH.BUY_DATE_CALENDAR, AppSett.date_format,
					AppSett.date_separator));
			chbBuyCalc.setEnabled(true);
			chbBuyCalc.setChecked(AddData.VEH.BUY_CALC == 1);
		}
		// Same restore for the sale side.
		if (AddData.VEH.SELL_DATE_EXIST) {
			etDateSell.setText(UtilString.DateFormat(
					AddData.VEH.SELL_DATE_CALENDAR, AppSett.date_format,
					AppSett.date_separator));
			chbSellCalc.setEnabled(true);
			chbSellCalc.setChecked(AddData.VEH.SELL_CALC == 1);
		}
	}
}
