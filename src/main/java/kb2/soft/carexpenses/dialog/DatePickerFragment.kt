package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import kb2.soft.carexpenses.tool.UtilCommon

class DatePickerFragment : DialogFragment() {

    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null
    private fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) {
        onDateSetListener = listener
    }

    companion object {
        fun newInstance(
            date: Calendar?,
            onDateSetListener: DatePickerDialog.OnDateSetListener
        ): DatePickerFragment {
            val datePickerFragment = DatePickerFragment()
            datePickerFragment.setOnDateSetListener(onDateSetListener)
            val bundle = Bundle()
            bundle.putSerializable("MOVE_IN_DATE_KEY", date)
            datePickerFragment.arguments = bundle
            return datePickerFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown picker without its listener (after a rotation), so that copy
        // closes rather than drop the date picked.
        if (onDateSetListener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog { // Use the date passed in the arguments as the initial date in the picker
        super.onCreateDialog(savedInstanceState)
        // The stored date must be a non-null Calendar, because a null passed to newInstance makes
        // this cast throw when the dialog is built.
        val cal = ymdTripleFor(requireArguments().getSerializable("MOVE_IN_DATE_KEY") as Calendar)
        return DatePickerDialog(UtilCommon.getWorkedContext(requireActivity()), onDateSetListener, cal[0], cal[1], cal[2])
    }

    /**
     * Returns year, month and day of month in the order DatePickerDialog's constructor takes them.
     */
    private fun ymdTripleFor(cal: Calendar): IntArray {
        val ymdTriple = IntArray(3)
        ymdTriple[0] = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so no shift by
        // one is applied.
        ymdTriple[1] = cal.get(Calendar.MONTH)
        ymdTriple[2] = cal.get(Calendar.DAY_OF_MONTH)
        return ymdTriple
    }
}
