/*
 * Edits a vehicle's purchase and sale details (prices, dates, mileages and two calculation flags)
 * by binding each input directly to a shared vehicle item. onCreateView takes that item from
 * FactoryVehicle, finds the views and wires listeners that write each edit into the item and call
 * setChangedWithCalc. onResume and onVehicleChanged call updateView, which copies the item back
 * into the views. Because updateView's setText and isChecked writes fire those same listeners,
 * every listener first compares against the stored value, so a plain refresh does not flag the
 * vehicle as changed. The delete-all buttons call AddData only after a confirmation dialog, and
 * the archive button opens DialogVehArchive with the vehicle's id and dates.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogVehArchive
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

class FragmentAddVeh03 : FragmentSingleVehicle ()
{

    private lateinit var etBuyPrice: EditText
    private lateinit var etSellPrice: EditText
    private lateinit var etDateBuy: EditText
    private lateinit var etDateSell: EditText
    private lateinit var etMileageBuy: EditText
    private lateinit var etMileageSell: EditText
    private lateinit var tvBuyPriceUnitBefore: TextView
    private lateinit var tvBuyPriceUnitAfter: TextView
    private lateinit var tvSellPriceUnitBefore: TextView
    private lateinit var tvSellPriceUnitAfter: TextView
    private lateinit var chbBuyCalc: CheckBox
    private lateinit var chbSellCalc: CheckBox
    private lateinit var tvBuyMileageUnit: TextView
    private lateinit var tvSellMileageUnit: TextView
    private lateinit var btnVehArchive: Button
    private lateinit var cvVehArchive: CardView
    private lateinit var btnVehDeleteAllExpenses: Button
    private lateinit var btnVehDeleteAllRefills: Button
    private lateinit var ibtnDeleteDateBuy: ImageButton
    private lateinit var ibtnDeleteDateSell: ImageButton

    /**
     * Shared item edited in place. It is assigned only in onCreateView, so the listeners and date
     * callbacks rely on the view having been created first.
     */
    lateinit var vehicle : ItemVehicle

    /**
     * Holds only the most recently shown picker; each tap on a date row builds a new one.
     */
    private lateinit var dialogDatePickerBuy: DialogFragment
    private lateinit var dialogDatePickerSell: DialogFragment

    /**
     * Receives the chosen buy date. The values go to UtilCalendar.setDate in day, month, year
     * order, with month exactly as DatePickerDialog supplies it (0-based). Setting buyDateExist is
     * what lets updateView show the date and enable chbBuyCalc the next time it runs.
     */
    private val myCallBackBuy = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        vehicle.dateCalendarBuy = UtilCalendar.setDate(day, month, year)
        vehicle.buyDateExist = true
        vehicle.setChangedWithCalc()
        etDateBuy.setText(
            UtilString.formatDate(vehicle.dateCalendarBuy, AppSett.dateFormat, AppSett.dateSeparator)
        )
    }

    /**
     * Same flow as myCallBackBuy, for the sale date and sellDateExist.
     */
    private val myCallBackSell = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        vehicle.dateCalendarSell = UtilCalendar.setDate(day, month, year)
        vehicle.sellDateExist = true
        vehicle.setChangedWithCalc()
        etDateSell.setText(
            UtilString.formatDate(vehicle.dateCalendarSell, AppSett.dateFormat, AppSett.dateSeparator)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_add_veh_03, container, false)
        vehicle = FactoryVehicle.getItem(requireActivity())
        etBuyPrice = rootView.findViewById(R.id.etBuyPrice)
        etSellPrice = rootView.findViewById(R.id.etSellPrice)
        etDateBuy = rootView.findViewById(R.id.etDateBuy)
        etDateSell = rootView.findViewById(R.id.etDateSell)
        etMileageBuy = rootView.findViewById(R.id.etMileageBuy)
        etMileageSell = rootView.findViewById(R.id.etMileageSell)
        tvBuyPriceUnitBefore = rootView.findViewById(R.id.tvBuyPriceUnitBefore)
        tvBuyPriceUnitAfter = rootView.findViewById(R.id.tvBuyPriceUnitAfter)
        tvSellPriceUnitBefore = rootView.findViewById(R.id.tvSellPriceUnitBefore)
        tvSellPriceUnitAfter = rootView.findViewById(R.id.tvSellPriceUnitAfter)
        chbBuyCalc = rootView.findViewById(R.id.chbBuyCalc)
        chbSellCalc = rootView.findViewById(R.id.chbSellCalc)
        tvBuyMileageUnit = rootView.findViewById(R.id.tvMileageBuyUnit)
        tvSellMileageUnit = rootView.findViewById(R.id.tvMileageSellUnit)
        cvVehArchive =  rootView.findViewById(R.id.cvVehArchive)
        // The archive card starts hidden, and no code in this class makes it visible again.
        cvVehArchive.visibility = View.GONE
        btnVehArchive =  rootView.findViewById(R.id.btnVehArchive)
        btnVehDeleteAllExpenses = rootView.findViewById(R.id.btnVehDeleteAllExpenses)
        btnVehDeleteAllRefills = rootView.findViewById(R.id.btnVehDeleteAllRefills)
        ibtnDeleteDateBuy = rootView.findViewById(R.id.ibtnDeleteDateBuy)
        ibtnDeleteDateSell = rootView.findViewById(R.id.ibtnDeleteDateSell)

        // Each label joins two resource strings with " - " between them.
        btnVehDeleteAllExpenses.text = requireActivity().resources.getString(R.string.expenses) +
                " - " + requireActivity().resources.getString(R.string.deleteall)
        btnVehDeleteAllRefills.text = requireActivity().resources.getString(R.string.refills) +
                " - " + requireActivity().resources.getString(R.string.deleteall)

        // Clearing a date nulls the calendar and drops the exist flag. The field is emptied here
        // because updateView only writes dates that exist and would otherwise leave the old text
        // in place. chbBuyCalc is neither disabled nor unchecked.
        ibtnDeleteDateBuy.setOnClickListener {
            vehicle.dateCalendarBuy = null
            vehicle.buyDateExist = false
            vehicle.setChangedWithCalc()
            etDateBuy.setText("")
        }

        ibtnDeleteDateSell.setOnClickListener {
            vehicle.dateCalendarSell = null
            vehicle.sellDateExist = false
            vehicle.setChangedWithCalc()
            etDateSell.setText("")
        }

        // Passes the vehicle id and its stored buy and sell dates to the archive dialog.
        btnVehArchive.setOnClickListener {
            DialogVehArchive.newInstance(
                vehicle.id, vehicle.dateBuy, vehicle.dateSell
            ).show(requireFragmentManager(), "datePicker")
        }

        btnVehDeleteAllExpenses.setOnClickListener {
            // AddData.doAction runs only when Yes is pressed; Cancel just dismisses the dialog.
            AlertDialog.Builder(activity)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    AddData.doAction(requireActivity(), 9, 3)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        btnVehDeleteAllRefills.setOnClickListener {
            AlertDialog.Builder(activity)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    AddData.doAction(requireActivity(), 18, 4)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
                .show()
        }

        // Tapping the whole date row opens a picker seeded with the current calendar, which is
        // null when no buy date is set. The picked date returns through myCallBackBuy.
        rootView.findViewById<View>(R.id.llDateBuy)
            .setOnClickListener {
                dialogDatePickerBuy = DatePickerFragment.newInstance(vehicle.dateCalendarBuy, myCallBackBuy)
                dialogDatePickerBuy.show(
                    requireFragmentManager(),
                    "datePicker"
                )
            }

        rootView.findViewById<View>(R.id.llDateSell)
            .setOnClickListener {
                dialogDatePickerSell = DatePickerFragment.newInstance(vehicle.dateCalendarSell, myCallBackSell)
                dialogDatePickerSell.show(
                    requireFragmentManager(),
                    "datePicker"
                )
            }

        // Fires on every keystroke and also on updateView's setText. If the parsed text equals the
        // stored price, the listener returns early so a refresh does not flag a change. For
        // example, if priceBuy is 1500.0 and the text "1500.0" parses back to 1500.0, nothing
        // happens. Otherwise the change is flagged and then the new value is stored.
        etBuyPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = UtilString.parseFloat(s.toString())
                if (vehicle.priceBuy == value) return
                vehicle.setChangedWithCalc()
                vehicle.priceBuy = value
            }
        })

        etSellPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = UtilString.parseFloat(s.toString())
                if (vehicle.priceSell == value) return
                vehicle.setChangedWithCalc()
                vehicle.priceSell = value
            }
        })

        // The mileage fields use the same compare-then-store guard, but parse with
        // UtilString.parseInt.
        etMileageSell.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = UtilString.parseInt(s.toString())
                if (vehicle.mileageSell != value) {
                    vehicle.setChangedWithCalc()
                    vehicle.mileageSell = value
                }
            }
        })

        etMileageBuy.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = UtilString.parseInt(s.toString())
                if (vehicle.mileageBuy != value) {
                    vehicle.setChangedWithCalc()
                    vehicle.mileageBuy = value
                }
            }
        })

        // Checking the box sets calcBuy to 1 only when a buy date exists; without one it stays 0.
        // Example: with buyDateExist false and calcBuy 0, checking the box passes the 0 != 1 test,
        // stores 0 again and still calls setChangedWithCalc. Unchecking forces 0. These guards
        // make updateView's isChecked assignment a no-op whenever it already matches calcBuy.
        chbBuyCalc.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (vehicle.calcBuy != 1) {
                    vehicle.calcBuy = if (vehicle.buyDateExist) 1 else 0
                    vehicle.setChangedWithCalc()
                }
            } else {
                if (vehicle.calcBuy != 0) {
                    vehicle.calcBuy = 0
                    vehicle.setChangedWithCalc()
                }
            }
        }

        // Mirrors the buy checkbox, using calcSell and sellDateExist.
        chbSellCalc.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (vehicle.calcSell != 1) {
                    vehicle.calcSell = if (vehicle.sellDateExist) 1 else 0
                    vehicle.setChangedWithCalc()
                }
            } else {
                if (vehicle.calcSell != 0) {
                    vehicle.calcSell = 0
                    vehicle.setChangedWithCalc()
                }
            }
        }

        // Sets the inherited flag only after every view and listener above is in place.
        inited = true
        return rootView
    }

    /**
     * Refreshes the views from the item each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    private fun updateView() {
        tvBuyPriceUnitBefore.text = vehicle.currency
        tvBuyPriceUnitAfter.text = vehicle.currency
        tvSellPriceUnitBefore.text = vehicle.currency
        tvSellPriceUnitAfter.text = vehicle.currency
        // An orderCurrency of 0 shows the currency label before the amount and any positive value
        // shows it after. A negative value hides both labels.
        tvBuyPriceUnitBefore.visibility = if (vehicle.orderCurrency == 0) View.VISIBLE else View.GONE
        tvBuyPriceUnitAfter.visibility = if (vehicle.orderCurrency > 0) View.VISIBLE else View.GONE
        tvSellPriceUnitBefore.visibility = if (vehicle.orderCurrency == 0) View.VISIBLE else View.GONE
        tvSellPriceUnitAfter.visibility = if (vehicle.orderCurrency > 0) View.VISIBLE else View.GONE
        // mileageUnit.value indexes into this array directly, so it must lie within the array's
        // bounds.
        val statuses = resources.getStringArray(R.array.mileage_array_value)
        tvBuyMileageUnit.text = statuses[vehicle.mileageUnit.value]
        tvSellMileageUnit.text = statuses[vehicle.mileageUnit.value]

        // Only positive values are written. A zero or negative value leaves whatever text the
        // field already holds, so an amount reset to 0 in the item is not blanked here.
        if ( vehicle.priceBuy > 0 )
            etBuyPrice.setText( vehicle.priceBuy.toString() )
        if ( vehicle.priceSell > 0 )
            etSellPrice.setText( vehicle.priceSell.toString() )
        if ( vehicle.mileageBuy > 0 )
            etMileageBuy.setText( vehicle.mileageBuy.toString() )
        if ( vehicle.mileageSell > 0 )
            etMileageSell.setText( vehicle.mileageSell.toString() )

        // The date text and checkbox are synced only when the matching date exists. Otherwise the
        // field text and the checkbox's enabled and checked state are left as they are.
        if ( vehicle.buyDateExist ) {
            etDateBuy.setText(
                UtilString.formatDate(vehicle.dateCalendarBuy, AppSett.dateFormat, AppSett.dateSeparator)
            )
            chbBuyCalc.isEnabled = true
            chbBuyCalc.isChecked = vehicle.calcBuy == 1
        }

        if ( vehicle.sellDateExist ) {
            etDateSell.setText(
                UtilString.formatDate(vehicle.dateCalendarSell, AppSett.dateFormat, AppSett.dateSeparator)
            )
            chbSellCalc.isEnabled = true
            chbSellCalc.isChecked = vehicle.calcSell == 1
        }
    }

    /**
     * Re-reads the item into the views. The vehicle field itself is not fetched again here.
     */
    override fun onVehicleChanged(id: Int) {
        updateView()
    }

}
