/*
 * Shows a dialog for choosing the statistics period of the expense cards tied to one place,
 * position and current vehicle: one of eight preset radio options, or a custom start and final
 * date picked through date picker dialogs. onCreateView loads an ItemSettCards, copies its param
 * and dates into fields and wires the controls. The radio buttons and date pickers change only
 * those fields. Pressing approve compares the fields with the loaded settings, pushes differing
 * values to every card, updates them, flags the statistics menu for reloading and resumes the
 * target fragment before dismissing.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.fragment.app.DialogFragment

import java.util.Calendar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

class DialogPeriod : DialogFragment(), View.OnClickListener {
    private var place: Place = Place.NONE
    private var position: Int = 0
    private lateinit var rbPeriod: Array<RadioButton>
    private var param: StageType = StageType.ALL
    /**
     * Both dates are overwritten from the loaded settings in onCreateView; a zero date counts as
     * unset and becomes today's date once the custom period is selected.
     */
    private var startDate = 0
    private var finalDate = 20200000
    private lateinit var llPeriodRange: LinearLayout
    private lateinit var btnPeriodRangeStart: Button
    private lateinit var btnPeriodRangeFinal: Button
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    private lateinit var itemSettCards: ItemSettCards
    /**
     * Set by any differing value on approve and never reset, so it stays true for this instance
     * once set.
     */
    private var isPeriodChanged = false
    /**
     * Turns the picked day, month and year into the integer date form that UtilCalendar.getDate
     * produces and shows it on the start button; nothing is stored until approve.
     */
    private val myCallBackStart =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val cal = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            startDate = UtilCalendar.getDate(cal)
            btnPeriodRangeStart.setText(
                UtilString.formatDate(
                    startDate,
                    AppSett.dateFormat,
                    AppSett.dateSeparator
                )
            )
        }
    /**
     * Same as the start callback but for the final date and its button.
     */
    private val myCallBackFinal =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val cal = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            finalDate = UtilCalendar.getDate(cal)
            btnPeriodRangeFinal.setText(
                UtilString.formatDate(
                    finalDate,
                    AppSett.dateFormat,
                    AppSett.dateSeparator
                )
            )
        }

    companion object {
        fun newInstance(
            place: Place,
            position: Int
        ): DialogPeriod {
            val dialog = DialogPeriod()
            // Fields are set directly and also stored in the arguments bundle, because a fragment
            // recreated by the system goes through the empty constructor and keeps only its
            // arguments.
            dialog.place = place
            dialog.position = position
            val args = Bundle()
            args.putSerializable("place", place)
            args.putInt("position", position)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments win over the fields; a missing place keeps the current field value, and a
        // missing position falls back to the current field.
        arguments?.let { args ->
            (args.getSerializable("place") as? Place)?.let { place = it }
            position = args.getInt("position", position)
        }
        // Requesting no title must happen before the dialog gets its content, which the
        // DialogFragment sets only after this view is returned.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val v: View = inflater.inflate(R.layout.popup_period, null)
        v.findViewById<View>(R.id.btnPeriodApprove).setOnClickListener(this)
        itemSettCards = FactorySett.getSettCardsForPlace(
            requireActivity(),
            place,
            position,
            FactoryVehicle.getCurrentVeh(requireActivity()).id
        )
        // The stored int maps to a StageType, and that value is also the radio button index, as
        // the scan at 141 and the check at 170 rely on.
        param = StageType.ALL.forValue(itemSettCards.param)
        startDate = itemSettCards.startDate
        finalDate = itemSettCards.finalDate

        llPeriodRange = v.findViewById<LinearLayout>(R.id.llPeriodRange)
        btnPeriodRangeStart = v.findViewById<Button>(R.id.btnPeriodRangeStart)
        btnPeriodRangeFinal = v.findViewById<Button>(R.id.btnPeriodRangeFinal)
        btnPeriodRangeStart.setOnClickListener {
            // A new picker is made on each click, seeded with the current start date; both pickers
            // use the same tag.
            dialogDatePickerStart =
                DatePickerFragment.newInstance(UtilCalendar.getDate(startDate), myCallBackStart)
            dialogDatePickerStart.show(
                requireFragmentManager(),
                "datePicker"
            )
        }
        btnPeriodRangeFinal.setOnClickListener {
            dialogDatePickerFinal =
                DatePickerFragment.newInstance(UtilCalendar.getDate(finalDate), myCallBackFinal)
            dialogDatePickerFinal.show(
                requireFragmentManager(),
                "datePicker"
            )
        }

        rbPeriod = arrayOf(
            v.findViewById<RadioButton>(R.id.rbPeriod_0),
            v.findViewById<RadioButton>(R.id.rbPeriod_1),
            v.findViewById<RadioButton>(R.id.rbPeriod_2),
            v.findViewById<RadioButton>(R.id.rbPeriod_3),
            v.findViewById<RadioButton>(R.id.rbPeriod_4),
            v.findViewById<RadioButton>(R.id.rbPeriod_5),
            v.findViewById<RadioButton>(R.id.rbPeriod_6),
            v.findViewById<RadioButton>(R.id.rbPeriod_7)
        )
        // Options 5 and 7 get labels joined at runtime, the average caption followed by a space
        // and the word for month or year.
        rbPeriod[5].setText("${getString(R.string.stat_exp_stage_average)} ${getString(R.string.month)}")
        rbPeriod[7].setText("${getString(R.string.stat_exp_stage_average)} ${getString(R.string.year)}")
        for (i in rbPeriod.indices) {
            // This fires for unchecking as well as checking, so it rescans every button rather
            // than trusting buttonView; when several are checked, the highest index wins.
            rbPeriod[i].setOnCheckedChangeListener { buttonView, isChecked ->
                for (j in rbPeriod.indices) {
                    if (rbPeriod[j].isChecked) {
                        param = StageType.ALL.forValue(j)
                    }
                }
                if (param == StageType.CUSTOM_PERIOD) {
                    llPeriodRange.visibility = View.VISIBLE
                    if (startDate == 0) {
                        startDate = UtilCalendar.getDate(Calendar.getInstance())
                    }
                    if (finalDate == 0) {
                        finalDate = UtilCalendar.getDate(Calendar.getInstance())
                    }
                    btnPeriodRangeStart.setText(
                        UtilString.formatDate(
                            startDate,
                            AppSett.dateFormat,
                            AppSett.dateSeparator
                        )
                    )
                    btnPeriodRangeFinal.setText(
                        UtilString.formatDate(
                            finalDate,
                            AppSett.dateFormat,
                            AppSett.dateSeparator
                        )
                    )
                } else {
                    llPeriodRange.visibility = View.GONE
                }
            }
            // Checking the saved option after its listener is attached runs that listener once, so
            // the range row and date labels are set when the dialog opens.
            if (itemSettCards.param == i) {
                rbPeriod[i].isChecked = true
            }
        }
        return v
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPeriodApprove -> {
                // Сохранить настройки
                if (param != StageType.ALL.forValue(itemSettCards.param)) {
                    itemSettCards.setParamForAllCards(param.value)
                    isPeriodChanged = true
                }
                if (startDate != itemSettCards.startDate) {
                    itemSettCards.setStartDateForAllCards(startDate)
                    isPeriodChanged = true
                }
                if (finalDate != itemSettCards.finalDate) {
                    itemSettCards.setFinalDateForAllCards(finalDate)
                    isPeriodChanged = true
                }
                // Runs only when a value differed: the cards are marked and updated, the
                // statistics menu place is flagged in AddData.needUpdateItems, and the target
                // fragment's onResume is called directly so it rereads its data.
                if (isPeriodChanged) {
                    itemSettCards.setNeedUpdated()
                    itemSettCards.update()
                    // Обновить члены класса AddData
                    AddData.needUpdateItems[Place.T_MENU_STAT_EXP.value] = true
                    // Перечитать данные
                    targetFragment?.onResume()
                }
                // Dismisses whether or not anything changed; closing the dialog any other way
                // leaves the settings untouched.
                dismiss()
            }
        }
    }
}
