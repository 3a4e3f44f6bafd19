/*
 * Edits one note record inside a fragment. onCreateView loads the note from FactoryNote, binds
 * every widget, attaches listeners and then fills the widgets from the note. After that, user
 * edits flow back into the note through text watchers, check listeners, date picker callbacks and
 * the color dialog. Most listeners compare the old and new value and, only while the inherited
 * manual flag is on, mark the note changed before writing. The periodicity checkboxes are
 * reconciled by updateTypePattern, which validates the values and, once manual is on, calls
 * analyzeFields to derive note.periodType and zero unused periods. Gallery (request 9) and camera
 * (request 10) images are scaled, rotated, appended to note.images and redrawn by updateImages.
 */
package kb2.soft.carexpenses.obj.note

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogColorSelect
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.interfaces.SelectionListener
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

/**
 * Receives color picks through SelectionListener.selectItem from the DialogColorSelect it creates.
 * It also receives permission results through the callback interface, so a granted permission can
 * resume the action that asked for it.
 */
class FragmentNote: FragmentSingle(), SelectionListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned in onCreateView from FactoryNote.getItem; the listeners and callbacks below read or
     * write this object, so none of them may run before onCreateView.
     */
    lateinit var note: ItemNote
    /**
     * Index into the list from FactoryVehicle.getVehicles, kept equal to the spinner position;
     * used to look up the vehicle id while the vehicle switch is on.
     */
    private var vehicleSelected = 0
    /**
     * Flipped by toggleFullView; while true only the cvNoteMore card is shown and the settings and
     * periodicity cards are hidden.
     */
    private var fullView = false
    /**
     * Holds the camera output as a "file:" URI string set by createImageFile and read back in
     * onActivityResult; it is saved and restored because the fragment may be recreated while the
     * camera app runs.
     */
    var imagePath: String? = null
    /**
     * Image tapped in the thumbnail list, read by showImage after the storage permission check.
     */
    private lateinit var image: ItemImage

    private lateinit var dialogColorSelect: DialogColorSelect
    private lateinit var dialogDatePicker: DialogFragment
    private lateinit var dialogImageSelect: AlertDialog

    private lateinit var swNoteOnlyVeh: Switch
    private lateinit var spNoteOnlyVeh: Spinner
    private lateinit var etNotePeriodMileage: EditText
    private lateinit var etNotePeriodOnceMileage: EditText
    private lateinit var etNotePeriodOnceDate: EditText
    private lateinit var etNotePeriodMonth: EditText
    private lateinit var chbNotePeriodMileage: CheckBox
    private lateinit var chbNotePeriodMonth: CheckBox
    private lateinit var chbNotePeriodBoth: CheckBox
    private lateinit var chbNotePeriodOnceMileage: CheckBox
    private lateinit var chbNotePeriodOnceDate: CheckBox
    private lateinit var swNoteEventShow: Switch
    private lateinit var etNoteNote: EditText
    private lateinit var etNoteComment: EditText
    private lateinit var llNoteColor: LinearLayout
    private lateinit var etNoteDate: EditText
    private lateinit var etNoteMileage: EditText
    private lateinit var llNoteImages: LinearLayout
    private lateinit var cvNoteDateMileage: CardView
    private lateinit var cvNoteSettings: CardView
    private lateinit var cvNoteMore: CardView
    private lateinit var cvNotePeriodicy: CardView
    private lateinit var ibtnNoteAddMore: ImageButton
    /**
     * Mirrors chbNotePeriodOnceDate; the once-date row opens its picker only while this is true.
     */
    private var dateOnceEnabled = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_add_note, container, false)
        // Prefers the saved path over the field's current value, so a photo taken before
        // recreation can still be loaded by onActivityResult.
        imagePath = savedInstanceState?.getString("imagePath") ?: imagePath

        note = FactoryNote.getItem(requireActivity())
        AppSett.readPreference(requireActivity())

        swNoteOnlyVeh = rootView.findViewById<View>(R.id.swNoteOnlyVeh) as Switch
        spNoteOnlyVeh = rootView.findViewById<View>(R.id.spNoteOnlyVeh) as Spinner
        etNotePeriodMileage = rootView.findViewById<View>(R.id.etNotePeriodMileage) as EditText
        etNotePeriodOnceMileage = rootView.findViewById<View>(R.id.etNotePeriodOnceMileage) as EditText
        etNotePeriodOnceDate = rootView.findViewById<View>(R.id.etNotePeriodOnceDate) as EditText
        etNotePeriodMonth = rootView.findViewById<View>(R.id.etNotePeriodMonth) as EditText
        chbNotePeriodMileage = rootView.findViewById<View>(R.id.chbNotePeriodMileage) as CheckBox
        chbNotePeriodMonth = rootView.findViewById<View>(R.id.chbNotePeriodMonth) as CheckBox
        chbNotePeriodBoth = rootView.findViewById<View>(R.id.chbNotePeriodBoth) as CheckBox
        chbNotePeriodOnceMileage = rootView.findViewById<View>(R.id.chbNotePeriodOnceMileage) as CheckBox
        chbNotePeriodOnceDate = rootView.findViewById<View>(R.id.chbNotePeriodOnceDate) as CheckBox
        swNoteEventShow = rootView.findViewById<View>(R.id.swNoteEventShow) as Switch
        etNoteNote = rootView.findViewById<View>(R.id.etNoteNote) as EditText
        etNoteComment = rootView.findViewById<View>(R.id.etNoteComment) as EditText
        llNoteColor = rootView.findViewById<View>(R.id.llNoteColor) as LinearLayout
        dialogColorSelect = DialogColorSelect.newInstance(this@FragmentNote)
        etNoteDate = rootView.findViewById<View>(R.id.etNoteDate) as EditText
        etNoteMileage = rootView.findViewById<View>(R.id.etNoteMileage) as EditText
        cvNoteDateMileage = rootView.findViewById<View>(R.id.cvNoteDateMileage) as CardView
        cvNoteSettings = rootView.findViewById<View>(R.id.cvNoteSettings) as CardView
        cvNotePeriodicy = rootView.findViewById<View>(R.id.cvNotePeriodicy) as CardView
        cvNoteMore = rootView.findViewById<View>(R.id.cvNoteMore) as CardView
        ibtnNoteAddMore = rootView.findViewById<View>(R.id.ibtnNoteAddMore) as ImageButton
        // The button and the collapsed card both switch between the collapsed and expanded
        // layouts.
        ibtnNoteAddMore.setOnClickListener {
            toggleFullView()
        }
        cvNoteMore.setOnClickListener {
            toggleFullView()
        }

        llNoteImages = rootView.findViewById<View>(R.id.llNoteImages) as LinearLayout
        // dialogImageSelect is built by setImageDialog near the end of this method, before any
        // click can arrive.
        rootView.findViewById<View>(R.id.ibtnNoteAddImage).setOnClickListener {
            dialogImageSelect.show()
        }
        // Resets the note date to now and redraws the field; nothing changes if the stored time
        // equals now to the millisecond.
        rootView.findViewById<View>(R.id.ivNoteDateRestore).setOnClickListener {
            val dateCur = Calendar.getInstance()
            if (note.dateCalendar.timeInMillis != dateCur.timeInMillis) {
                note.setChangedWithCalc()
                note.dateCalendar = dateCur
                etNoteDate.setText(UtilString.formatDate(note.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
            }
        }

        // When addNoEdit is false, the stored mileage and the note date go to the current
        // vehicle's getMileageEntered, and its result replaces the mileage before the field is
        // filled.
        if (!note.addNoEdit) {
            note.mileage = FactoryVehicle.getCurrentVeh(requireContext()).getMileageEntered(note.mileage, note.date)
        }

        val vehNameList = FactoryVehicle.getNames(requireContext())
        val dataAdapter = CustomSpinnerAdapter(requireActivity(), vehNameList)
        spNoteOnlyVeh.adapter = dataAdapter
        // The spinner position doubles as the index into FactoryVehicle.getVehicles, so the names
        // list shown here and that list are expected in the same order. A selection rebinds the
        // note only while the switch is on.
        spNoteOnlyVeh.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                vehicleSelected = position
                if (swNoteOnlyVeh.isChecked) {
                    val idVeh = FactoryVehicle.getVehicles(context!!)[vehicleSelected].id
                    if (note.idVehicle != idVeh && manual) {
                        note.setChangedWithCalc()
                        note.idVehicle = idVeh
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Turning the switch off stores vehicle id 0, which this class treats as a note bound to
        // no vehicle; turning it on binds the vehicle at vehicleSelected.
        swNoteOnlyVeh.setOnCheckedChangeListener { buttonView, isChecked ->
            val idVeh = if (isChecked) FactoryVehicle.getVehicles(requireContext())[vehicleSelected].id else 0
            if (note.idVehicle != idVeh && manual) {
                note.setChangedWithCalc()
                note.idVehicle = idVeh
            }
            spNoteOnlyVeh.visibility = if (isChecked) View.VISIBLE else View.GONE
            updateTypePattern()
        }

        // The dialog reports the chosen color back through selectItem.
        llNoteColor.setOnClickListener { dialogColorSelect.show(requireFragmentManager(), "dlg_color_select") }

        rootView.findViewById<View>(R.id.llNoteDate).setOnClickListener {
            // A new picker is created on each tap so it opens on the stored date; the result
            // arrives in dateChangeCallBack.
            dialogDatePicker = DatePickerFragment.newInstance(note.dateCalendar, dateChangeCallBack) as DialogFragment
            dialogDatePicker.show(requireFragmentManager(), "datePicker")
        }

        // Ignored while the once-date option is unchecked, since dateOnceEnabled follows that
        // checkbox.
        rootView.findViewById<View>(R.id.llNotePeriodOnceDate).setOnClickListener {
            if (dateOnceEnabled) {
                dialogDatePicker = DatePickerFragment.newInstance(note.dateOnceCalendar, dateOnceCallBack) as DialogFragment
                dialogDatePicker.show(requireFragmentManager(), "datePicker")
            }
        }
        etNoteNote.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val note = UtilString.parseString(s.toString(), resources.getString(R.string.pattern_name_0_item_0))
                if (this@FragmentNote.note.title != note) {
                    if (manual) {
                        // Title, comment, color and image edits call setChanged, whereas mileage,
                        // date, vehicle, event and period edits call setChangedWithCalc.
                        this@FragmentNote.note.setChanged()
                        this@FragmentNote.note.title = note
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        etNoteComment.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val note = UtilString.parseString(s.toString())
                if (this@FragmentNote.note.subTitle != note) {
                    if (manual) {
                        this@FragmentNote.note.setChanged()
                        this@FragmentNote.note.subTitle = note
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        etNoteMileage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The parsed value is compared with the stored mileage, so retyping the same
                // number does not mark a change.
                val mileage = UtilString.parseInt(s.toString())
                if (note.mileage != mileage && manual) {
                    note.setChangedWithCalc()
                    note.mileage = mileage
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // These options only re-run the reconciliation; their values are zeroed in analyzeFields
        // when unchecked.
        chbNotePeriodMileage.setOnCheckedChangeListener { buttonView, isChecked -> updateTypePattern() }
        chbNotePeriodMonth.setOnCheckedChangeListener { buttonView, isChecked -> updateTypePattern() }
        chbNotePeriodOnceMileage.setOnCheckedChangeListener { buttonView, isChecked -> updateTypePattern() }
        // eventShow is stored as 1 or 0 rather than as a boolean.
        swNoteEventShow.setOnCheckedChangeListener { buttonView, isChecked ->
            if (note.eventShow != (if (isChecked) 1 else 0) && manual) {
                note.setChangedWithCalc()
                note.eventShow = if (isChecked) 1 else 0
            }
        }

        // This listener writes periodDateOnceExist without checking manual, so setting isChecked
        // during setup also reaches this write when the two differ.
        chbNotePeriodOnceDate.setOnCheckedChangeListener { buttonView, isChecked ->
            if (note.periodDateOnceExist != isChecked) {
                note.setChangedWithCalc()
                note.periodDateOnceExist = isChecked
            }
            updateTypePattern()
        }
        // Each period field stores its value and then re-runs updateTypePattern, so validity and
        // the derived period type follow every keystroke.
        etNotePeriodMileage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val mileage = UtilString.parseInt(s.toString())
                if (note.periodMileage != mileage && manual) {
                    note.setChangedWithCalc()
                    note.periodMileage = mileage
                }
                updateTypePattern()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        etNotePeriodOnceMileage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val mileage = UtilString.parseInt(s.toString())
                    if (this@FragmentNote.note.periodMileageOnce != mileage && manual) {
                        note.setChangedWithCalc()
                        this@FragmentNote.note.periodMileageOnce = mileage
                    }
                updateTypePattern()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        etNotePeriodMonth.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Months are parsed as a float, so fractional periods are kept; updateTypePattern
                // treats 0.0 as a missing value.
                val month = UtilString.parseFloat(s.toString())
                if (note.periodMonth != month && manual) {
                    note.setChangedWithCalc()
                    note.periodMonth = month
                }
                updateTypePattern()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // With no mileage stored, the hint shows the last known mileage from the BOTH entry of
        // AddData.calcFuel, followed by " +".
        if (note.mileage > 0) {
            etNoteMileage.setText(note.mileage.toString())
            etNoteMileage.hint = UtilFormat.getAsMileage(note.mileage)
        } else {
            etNoteMileage.hint = UtilFormat.getAsMileage(AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint) + " +"
        }

        // && binds tighter than ||, so the box is checked for periodType 1, or for type 3 with a
        // positive mileage. For example, type 3 with periodMileage 5000 and periodMonth 0 checks
        // the mileage box but not the month box. Setting isChecked here fires updateTypePattern,
        // which does not mark a change yet.
        if (note.periodType == 1 || note.periodType == 3 && note.periodMileage > 0) {
            chbNotePeriodMileage.isChecked = true
            etNotePeriodMileage.setText(note.periodMileage.toString())
        } else {
            chbNotePeriodMileage.isChecked = false
        }
        if (note.periodType == 2 || note.periodType == 3 && note.periodMonth > 0) {
            chbNotePeriodMonth.isChecked = true
            etNotePeriodMonth.setText(note.periodMonth.toString())
        } else {
            chbNotePeriodMonth.isChecked = false
        }
        if (note.periodType == 4 || note.periodType == 3 && note.periodMileageOnce > 0) {
            chbNotePeriodOnceMileage.isChecked = true
            etNotePeriodOnceMileage.setText(note.periodMileageOnce.toString())
        } else {
            chbNotePeriodOnceMileage.isChecked = false
        }
        if (note.periodType == 5 || note.periodType == 3 && note.periodDateOnceExist) {
            chbNotePeriodOnceDate.isChecked = true
            etNotePeriodOnceDate.setText(UtilString.formatDate(note.dateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        } else {
            chbNotePeriodOnceDate.isChecked = false
        }
        // Overwritten by updateTypePattern below, which enables the switch from the count of
        // checked options.
        swNoteEventShow.isEnabled = note.periodType != 0
        swNoteEventShow.isChecked = note.eventShow > 0

        (rootView.findViewById<View>(R.id.tvNoteMileageUnit) as TextView).text = AppSett.unitMileage

        (rootView.findViewById<View>(R.id.tvNotePeriodMileageUnit) as TextView).text = AppSett.unitMileage

        (rootView.findViewById<View>(R.id.tvNotePeriodOnceMileageUnit) as TextView).text = AppSett.unitMileage

        // These setText calls fire the watchers above, which write nothing back because manual is
        // still off.
        etNoteNote.setText(note.title)
        etNoteComment.setText(note.subTitle)
        etNoteDate.setText(UtilString.formatDate(note.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        swNoteOnlyVeh.isChecked = note.idVehicle > 0
        spNoteOnlyVeh.visibility = if (note.idVehicle > 0) View.VISIBLE else View.GONE
        if (note.idVehicle > 0) {
            // indexOfFirst gives -1 when the stored id is not among the vehicles, and
            // coerceAtLeast turns that into the first spinner entry.
            vehicleSelected = FactoryVehicle.getVehicles(requireContext()).indexOfFirst { it.id == note.idVehicle }.coerceAtLeast(0)
            spNoteOnlyVeh.setSelection(vehicleSelected)
        }

        updateAvatarView()
        updateTypePattern()
        setImageDialog()
        updateImages()
        // toggleFullView negates first. A note with additional settings therefore ends with
        // fullView false and the settings and periodicity cards visible, while any other note ends
        // collapsed behind cvNoteMore.
        fullView = note.haveAdditionalSettings()
        toggleFullView()
        // Enabled last so the population above did not mark the note changed; from here on,
        // listener writes count as edits.
        manual = true

        return rootView
    }

    private fun toggleFullView() {
        // negate full view
        fullView = !fullView
        if (fullView) {
            cvNoteMore.visibility = View.VISIBLE
            cvNoteSettings.visibility = View.GONE
            cvNotePeriodicy.visibility = View.GONE
        } else {
            cvNoteMore.visibility = View.GONE
            cvNoteSettings.visibility = View.VISIBLE
            cvNotePeriodicy.visibility = View.VISIBLE
        }
    }

    private fun updateAvatarView() {
        // Tinted with SRC_ATOP, so the drawable keeps its shape and takes colorList[colorCode];
        // colorCode must be a valid index into AppConst.colorList.
        val roundLay = resources.getDrawable(R.drawable.round_layout)
        if (roundLay != null) {
            roundLay.setColorFilter(AppConst.colorList[note.colorCode], PorterDuff.Mode.SRC_ATOP)
            llNoteColor.background = roundLay
        }
    }

    private fun updateTypePattern() {
        // isCorrect starts true and is cleared below by any checked option whose stored value is
        // zero, for example mileage checked while periodMileage is 0.
        note.isCorrect = true

        var fieldsCount = 0

        // Re-syncs the vehicle switch with note.idVehicle; CompoundButton notifies its listener
        // only when the state really changes, so an unchanged value does not call back into this
        // method.
        swNoteOnlyVeh.isChecked = note.idVehicle > 0
        spNoteOnlyVeh.isEnabled = note.idVehicle > 0

        if (!chbNotePeriodOnceMileage.isEnabled) {
            chbNotePeriodOnceMileage.isChecked = false
        }

        if (chbNotePeriodMileage.isChecked) {
            fieldsCount++
        }
        if (chbNotePeriodOnceMileage.isChecked) {
            fieldsCount++
        }
        if (chbNotePeriodMonth.isChecked) {
            fieldsCount++
        }
        if (chbNotePeriodOnceDate.isChecked) {
            fieldsCount++
        }
        // More than one checked option sets the combined box. For example, mileage and month
        // checked give fieldsCount 2, which analyzeFields maps to period type 3.
        chbNotePeriodBoth.isChecked = fieldsCount > 1

        etNotePeriodMileage.isEnabled = chbNotePeriodMileage.isChecked
        etNotePeriodMonth.isEnabled = chbNotePeriodMonth.isChecked
        etNotePeriodOnceMileage.isEnabled = chbNotePeriodOnceMileage.isChecked
        etNotePeriodOnceDate.isEnabled = chbNotePeriodOnceDate.isChecked
        dateOnceEnabled = chbNotePeriodOnceDate.isChecked

        if (chbNotePeriodMileage.isChecked && note.periodMileage == 0) {
            note.isCorrect = false
        }
        if (chbNotePeriodMonth.isChecked && note.periodMonth == 0.0f) {
            note.isCorrect = false
        }
        if (chbNotePeriodOnceMileage.isChecked && note.periodMileageOnce == 0) {
            note.isCorrect = false
        }

        // With no option checked, the reminder switch is disabled and turned off; through its
        // listener this stores eventShow 0 once manual is on.
        swNoteEventShow.isEnabled = fieldsCount > 0
        if (fieldsCount == 0) {
            swNoteEventShow.isChecked = false
        }

        // During setup manual is off, so the note is neither marked changed nor rewritten by
        // analyzeFields.
        if (manual) {
            note.setChangedWithCalc()
            analyzeFields()
        }
    }

    private fun analyzeFields() {
        // derive the period type from the checked options and clear unused periods
        val periodType: Int
        // The combined box is checked whenever two or more options are, so the else branch sees at
        // most one checked option. The result is that option's code (1 mileage, 2 month, 4 once
        // mileage, 5 once date), or 0 when none is checked.
        if (chbNotePeriodBoth.isChecked) {
            periodType = 3
        } else {
            var result = 0
            if (chbNotePeriodMileage.isChecked) {
                result = 1
            }
            if (chbNotePeriodMonth.isChecked) {
                result = 2
            }
            if (chbNotePeriodOnceMileage.isChecked) {
                result = 4
            }
            if (chbNotePeriodOnceDate.isChecked) {
                result = 5
            }
            periodType = result
        }
        if (note.periodType != periodType && manual) {
            note.setChangedWithCalc()
            note.periodType = periodType
        }

        // Values of unchecked options are zeroed so a stale period does not survive; for example,
        // unchecking month after entering 6 stores periodMonth 0f.
        if (!chbNotePeriodMileage.isChecked) {
            note.periodMileage = 0
        }
        if (!chbNotePeriodMonth.isChecked) {
            note.periodMonth = 0f
        }
        if (!chbNotePeriodOnceMileage.isChecked) {
            note.periodMileageOnce = 0
        }
        if (!chbNotePeriodOnceDate.isChecked) {
            note.periodDateOnce = 0
        }
    }

    /**
     * Redraws both dates and the color whenever the fragment returns to the foreground, such as
     * after a dialog or another activity.
     */
    override fun onResume() {
        super.onResume()
        etNoteDate.setText(UtilString.formatDate(note.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        etNotePeriodOnceDate.setText(UtilString.formatDate(note.dateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        updateAvatarView()
    }

    /**
     * Callback from DialogColorSelect; position becomes the index into AppConst.colorList used by
     * updateAvatarView.
     */
    override fun selectItem(position: Int) {
        if (note.colorCode != position) {
            note.colorCode = position
            note.setChanged()
            updateAvatarView()
        }
    }

    private fun setImageDialog() {
        // Built once and kept in the field, so the add-image button only has to show it. Camera is
        // the positive button and gallery the negative one; the gallery result returns with
        // request code 9.
        val dialogImageSelect = AlertDialog.Builder(activity)
            .setMessage(R.string.image_select)
            .setPositiveButton(R.string.image_from_camera) { dialog, which ->
                wantTakeCameraImage()
            }
            .setNegativeButton(R.string.image_from_gallery) { dialog, which ->
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.image_select)), 9)
            }.create()
        this@FragmentNote.dialogImageSelect = dialogImageSelect
    }

    @Throws(IOException::class)
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // Proceeds only if some activity can handle the capture intent; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Create the File where the photo should go
            val file = try {
                createImageFile()
            } catch (e: IOException) {
                // If the file cannot be created, the capture is abandoned and no intent is sent.
                return
            }
            // The camera app writes through a FileProvider content URI, while onActivityResult
            // reads the same file back through imagePath; the result arrives with request code 10.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(),
                "kb2.soft.fuelmanager.provider", file))
            startActivityForResult(takePictureIntent, 10)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // File.createTempFile adds a unique part between the prefix and ".jpg", so two captures in
        // the same second get different names; it throws IOException when the file cannot be
        // created there.
        val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        // Save a file: path for reading the captured photo in onActivityResult
        imagePath = "file:" + image.absolutePath
        return image
    }

    /**
     * Picker result for the one-time date; picking a different date also records that a once date
     * exists and redraws the field.
     */
    private val dateOnceCallBack = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        val calendar = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
        if (note.dateOnceCalendar.timeInMillis != calendar.timeInMillis) {
            note.setChangedWithCalc()
            note.dateOnceCalendar = calendar
            note.periodDateOnceExist = true
            etNotePeriodOnceDate.setText(UtilString.formatDate(note.dateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        }
    }
    /**
     * Picker result for the note date; an identical date leaves the note untouched.
     */
    private val dateChangeCallBack = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        val calendar = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
        if (note.dateCalendar.timeInMillis != calendar.timeInMillis) {
            note.setChangedWithCalc()
            note.dateCalendar = calendar
            etNoteDate.setText(UtilString.formatDate(note.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        }
    }

    private fun updateImages() {
        // Rebuilt from scratch after every change, so each row's tag equals its current index in
        // note.images.
        llNoteImages.removeAllViews()
        if (note.images.isNotEmpty()) {
            val viewList = arrayOfNulls<View>(note.images.size)
            for (i in note.images.indices) {
                // Images past the twentieth stay in note.images but get no row, and their viewList
                // slots stay null.
                if (i < 20) {
                    // add maximum 20 images for view
                    viewList[i] = LayoutInflater.from(activity).inflate(R.layout.item_image, null)
                    // Indices are stored as tags keyed by each view's own id, and the click
                    // handlers read them back with the same key.
                    viewList[i]!!.setTag(viewList[i]!!.id, i)
                    val ivImage = viewList[i]!!.findViewById<ImageView>(R.id.ivImage)
                    ivImage.setImageBitmap(note.images[i].bmp)
                    ivImage.setTag(ivImage.id, i)
                    ivImage.setOnClickListener { v ->
                        image = note.images[v.getTag(v.id) as Int]
                        wantShowImage()
                    }
                    val ivClear = viewList[i]!!.findViewById<ImageView>(R.id.ivClear)
                    ivClear.setTag(ivClear.id, i)
                    // Removes the stored image and the list entry, then rebuilds the rows. For
                    // example, deleting index 1 of three images moves the former index 2 to index
                    // 1.
                    ivClear.setOnClickListener { v ->
                        note.images[v.getTag(v.id) as Int].delete()
                        note.images.removeAt(v.getTag(v.id) as Int)
                        note.setChanged()
                        updateImages()
                    }
                    llNoteImages.addView(viewList[i])
                }
            }
        }
    }

    private fun wantTakeCameraImage() {
        // The capture runs only when the permission helper allows it; a request it raises comes
        // back through onRequestPermissionsResult with code 4.
        UtilPermissions.checkCameraPermissionsAndDo(requireActivity()) { dispatchTakePictureIntent() }
    }

    private fun wantShowImage() {
        UtilPermissions.checkMemoryPermissionsAndDo(requireActivity()) { showImage() }
    }

    private fun showImage() {
        // getStoredImage may return null, in which case nothing is opened.
        val file = image.getStoredImage(requireActivity())
        if (file != null) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // The viewer runs in another app, so it gets a FileProvider content URI plus a read
            // grant.
            val imageUri = FileProvider.getUriForFile(requireActivity(),
                "kb2.soft.fuelmanager.provider", file)
            intent.data = imageUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Code 1 resumes showing the selected image and code 4 resumes the camera capture, after
        // UtilPermissions handles the grant results; other codes go to the superclass.
        when (requestCode) {
            1 -> UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { showImage() })
            4 -> UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { dispatchTakePictureIntent() })
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Gallery pick: the returned URI is both decoded and passed to rotateImageIfRequired to
        // correct the orientation.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && intent != null && intent.data != null) {
            val imageUri = intent.data
            val bitmap: Bitmap
            try {
                bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, imageUri)
                val item = ItemImage(this.requireContext())
                // Scaled down to UtilImage.getTargetImageSize(2) before rotation, so the rotation
                // works on the reduced bitmap.
                val scaledBitmap = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(2), false)
                item.bmp =
                    UtilImage.rotateImageIfRequired(requireContext(), scaledBitmap, imageUri!!)
                note.images.add(item)
                note.setChanged()
                updateImages()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return
        }
        // Camera result: the photo was written to the file named by imagePath, which
        // createImageFile set or onCreateView restored.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            val imageUri = Uri.parse(imagePath)
            val filePath = imageUri.path
            val file = File(filePath!!)
            val inputStream: InputStream
            try {
                inputStream = FileInputStream(file)
                val item = ItemImage(this.requireContext())
                // use closes the stream once decoding finishes.
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                val scaledBitmap = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(2), false)
                item.bmp =
                    UtilImage.rotateImageIfRequired(requireContext(), scaledBitmap, imageUri)
                note.images.add(item)
                note.setChanged()
                updateImages()
            } catch (e: FileNotFoundException) {
                // A missing file returns before the media scan below.
                return
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Scans the new file so the system media index lists the photo; the completion
            // callback ignores its arguments.
            MediaScannerConnection.scanFile(activity, arrayOf(filePath), null) { path, uri -> }
        }
    }

    override fun selectItemWithModulator(position: Int, modulator: Int) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back at the start of onCreateView so a pending camera result can find its file.
        outState.putString("imagePath", imagePath)
    }

}
