/*
 * Builds the edit screen for one pattern item: onCreateView loads the item from FactoryPattern,
 * fills the views from its fields, and attaches listeners that write each user edit back into the
 * same object. Each listener marks the item with setChanged, or with setChangedWithCalc when the
 * edit affects period or type fields. Write-backs happen only while `manual` is true; onResume
 * sets it true and onPause sets it false. Checkbox and period-text edits all pass through
 * updateTypePattern, which recomputes enabling and validity and then, through analizeFields,
 * derives periodType. Photos from the camera or gallery return through onActivityResult, are
 * scaled, appended to pattern.images and redrawn by updateImages.
 */
package kb2.soft.carexpenses.obj.pattern

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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
import java.util.Date

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomImageAdapter
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogIconSelect
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.interfaces.SelectionListener
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

/**
 * Implements SelectionListener so that DialogIconSelect can report the chosen icon index to
 * selectItem. Implements OnRequestPermissionsResultCallback so that a granted permission can
 * resume the action that asked for it.
 */
class FragmentPattern : FragmentSingle(), ActivityCompat.OnRequestPermissionsResultCallback,
    SelectionListener {

    /**
     * The item being edited. It is fetched once in onCreateView, and every listener below reads
     * and mutates this object directly rather than a copy held by the views.
     */
    lateinit var pattern: ItemPattern

    private lateinit var llCatColor: LinearLayout
    private lateinit var ivPatAvatar: ImageView
    private lateinit var etName: EditText
    private lateinit var etComment: EditText
    private lateinit var etPeriodMileage: EditText
    private lateinit var etPeriodOnceMileage: EditText
    private lateinit var etPeriodOnceDate: EditText
    private lateinit var etPeriodMonth: EditText
    private lateinit var chbPeriodMileage: CheckBox
    private lateinit var chbPeriodMonth: CheckBox
    private lateinit var chbPeriodBoth: CheckBox
    private lateinit var chbPeriodOnceMileage: CheckBox
    private lateinit var chbPeriodOnceDate: CheckBox
    private lateinit var swEventShow: Switch
    private lateinit var swPeriodFromFirst: Switch
    private lateinit var swPeriodDone: Switch
    private lateinit var swPatOnlyVehicle: Switch
    private lateinit var spVehicle: Spinner

    private lateinit var llImages: LinearLayout
    private lateinit var image: ItemImage
    private lateinit var dialogImageSelect: AlertDialog
    private lateinit var dialogIconSelect: DialogIconSelect
    /**
     * Set by createImageFile to "file:" plus the absolute path of the file the camera writes into.
     * onActivityResult reads it when the camera returns. Because it is lateinit, reading it before
     * createImageFile has run throws, which is why onSaveInstanceState checks isInitialized.
     */
    private lateinit var imagePath: String
    /**
     * A position in the vehicle spinner, not a vehicle id. It becomes an id through
     * FactoryVehicle.getVehicles(...)[vehicleSelected].id, so the names and vehicles lists must
     * share the same order.
     */
    private var vehicleSelected = 0

    /**
     * Mirrors chbPeriodOnceDate and is kept in step by updateTypePattern. The date row opens the
     * picker only while this is true.
     */
    private var dateOnceEnabled = false
    private lateinit var dialogDatePicker: DialogFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_add_pattern, container, false)
        // Restored first so that a camera result arriving after the fragment was recreated can
        // still find the file the camera wrote to.
        savedInstanceState?.getString("imagePath")?.let { imagePath = it }

        // Loaded before the views are bound, because several visibility and enabled states below
        // depend on pattern.fuelIncludes and pattern.periodType.
        pattern = FactoryPattern.getItem(requireActivity())
        // Reads the settings used later in this method and in the listeners: AppSett.dateFormat,
        // dateSeparator and unitMileage.
        AppSett.readPreference(requireActivity())

        llCatColor = v.findViewById(R.id.llCatColor)
        ivPatAvatar = v.findViewById(R.id.ivAvatar)
        etName = v.findViewById(R.id.etName)
        etComment = v.findViewById(R.id.etComment)
        val spCategory: Spinner = v.findViewById(R.id.spCategory)
        etPeriodMileage = v.findViewById(R.id.etPeriodMileage)
        etPeriodOnceMileage = v.findViewById(R.id.etPeriodOnceMileage)
        etPeriodOnceDate = v.findViewById(R.id.etPeriodOnceDate)
        etPeriodMonth = v.findViewById(R.id.etPeriodMonth)
        chbPeriodMileage = v.findViewById(R.id.chbPeriodMileage)
        chbPeriodMonth = v.findViewById(R.id.chbPeriodMonth)
        chbPeriodBoth = v.findViewById(R.id.chbPeriodBoth)
        chbPeriodOnceMileage = v.findViewById(R.id.chbPeriodOnceMileage)
        chbPeriodOnceDate = v.findViewById(R.id.chbPeriodOnceDate)
        swEventShow = v.findViewById(R.id.swEventShow)
        swPeriodFromFirst = v.findViewById(R.id.swPeriodFromFirst)
        swPeriodDone = v.findViewById(R.id.swPeriodDone)
        swPatOnlyVehicle = v.findViewById(R.id.swOnlyVehicle)
        val rbSpending = v.findViewById<RadioButton>(R.id.rbExpenseType0)
        val rbIncome = v.findViewById<RadioButton>(R.id.rbExpenseType1)
        val chbFuelIncludes: CheckBox = v.findViewById(R.id.chbFuelIncludes)

        val cvPeriodicy: CardView = v.findViewById(R.id.cvPeriodicy)
        val cvSettings: CardView = v.findViewById(R.id.cvSettings)
        val cvExpenseType: CardView = v.findViewById(R.id.cvExpenseType)
        val tvWhen: TextView = v.findViewById(R.id.tvWhen)
        // The image card is shown only for patterns where fuelIncludes is not 1.
        v.findViewById<View>(R.id.cvImages).visibility = if (pattern.fuelIncludes == 1) View.GONE else View.VISIBLE
        spVehicle = v.findViewById(R.id.spVehicle)
        val spWhen: Spinner = v.findViewById(R.id.spWhen)

        llImages = v.findViewById(R.id.llImages)

        val ibtnAddImage: View = v.findViewById(R.id.ibtnAddImage)
        ibtnAddImage.setOnClickListener {
            dialogImageSelect.show()
        }

        val seltemListener = this
        // Base drawable id for the icon set. updateAvatar uses the same base and adds
        // pattern.avatarResId to it, so the index the dialog reports is an offset from this id.
        val avaResId = resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName)
        // The icon dialog calls back into this fragment's selectItem with the index the user
        // picked.
        dialogIconSelect = DialogIconSelect.newInstance(seltemListener, CustomImageAdapter(requireActivity(), avaResId, 107), 1)

        val catAdapter = CustomSpinnerAdapter(requireActivity(), FactoryCategory.getNames(requireActivity()))
        spCategory.setAdapter(catAdapter)
        // The category is locked when fuelIncludes is not 0.
        spCategory.isEnabled = pattern.fuelIncludes == 0
        spCategory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The spinner position indexes the list from getCategories, so that list must be
                // in the same order as the names given to the adapter.
                val idCategory = FactoryCategory.getCategories(requireActivity())[position].id
                if (pattern.idCategory != idCategory)
                    if (manual) {
                        pattern.setChangedWithCalc()
                        pattern.idCategory = idCategory
                        pattern.updateCatInfo()
                    }
                // Runs on every selection, including the one caused by setSelection during setup,
                // so the color circle always matches the current category.
                updateCatView()
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        val vehicleAdapter = CustomSpinnerAdapter(requireContext(), FactoryVehicle.getNames(requireContext()))
        vehicleSelected = FactoryVehicle.getPosition(requireContext(), pattern.idVehicle)
        spVehicle.setAdapter(vehicleAdapter)
        spVehicle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                vehicleSelected = position
                if (swPatOnlyVehicle.isChecked) {
                    val idVehicle = FactoryVehicle.getVehicles(context!!)[vehicleSelected].id
                    if (pattern.idVehicle != idVehicle)
                        if (manual) {
                            pattern.setChangedWithCalc()
                            pattern.idVehicle = idVehicle
                        }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        val whenAdapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.pat_when_stat_array).toList())
        spWhen.setAdapter(whenAdapter)
        spWhen.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The spinner position itself is stored as periodWhen, so the order of entries in
                // the string array defines the stored values.
                if (pattern.periodWhen != position)
                    if (manual) {
                        pattern.setChangedWithCalc()
                        pattern.periodWhen = position
                    }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        v.findViewById<View>(R.id.llPeriodOnceDate).setOnClickListener {
            if (dateOnceEnabled) {
                // The picker opens on the pattern's current once-date, and the chosen date arrives
                // in dateSetListener.
                dialogDatePicker = DatePickerFragment.newInstance(pattern.periodDateOnceCalendar, dateSetListener)
                dialogDatePicker.show(requireFragmentManager(), "datePicker")
            }
        }

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                val name = UtilString.parseString(etName.text.toString(),
                        resources.getString(R.string.pattern_name_0_item_0))
                // The comparison is case-sensitive, so changing only letter case is stored. For
                // example, "Oil" edited to "OIL" sets the title to "OIL".
                if (pattern.title != name)
                    if (manual) {
                        pattern.setChanged()
                        pattern.title = name
                    }
            }
        })

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                val comment = UtilString.parseString(etComment.text.toString())
                if (pattern.subTitle != comment)
                    if (manual) {
                        pattern.setChanged()
                        pattern.subTitle = comment
                    }
            }
        })

        llCatColor.setOnClickListener {
            dialogIconSelect.show(requireFragmentManager(), "dlg_icon")
        }

        // These checkboxes only refresh derived state here. Their effect on periodType and on the
        // period values is written by analizeFields.
        chbPeriodMileage.setOnCheckedChangeListener { _, _ -> updateTypePattern() }
        chbPeriodMonth.setOnCheckedChangeListener { _, _ -> updateTypePattern() }
        chbPeriodOnceMileage.setOnCheckedChangeListener { _, _ -> updateTypePattern() }
        // updateTypePattern runs before eventShow is stored, so the refresh sees the switch state
        // but not yet the new field value.
        swEventShow.setOnCheckedChangeListener { _, isChecked ->
            updateTypePattern()
            if (pattern.eventShow != if (isChecked) 1 else 0)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.eventShow = if (isChecked) 1 else 0
                }
        }
        // The "from first" and "done at purchase" switches exclude each other. Checking one
        // unchecks the other, which fires that switch's listener and stores 0 for it, and then
        // disables it.
        swPeriodFromFirst.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (swPeriodDone.isChecked)
                    swPeriodDone.isChecked = false
            }
            swPeriodDone.isEnabled = !isChecked
            if (pattern.periodFromFirst != if (isChecked) 1 else 0)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.periodFromFirst = if (isChecked) 1 else 0
                }
        }
        swPeriodDone.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (swPeriodFromFirst.isChecked)
                    swPeriodFromFirst.isChecked = false
            }
            swPeriodFromFirst.isEnabled = !isChecked
            if (pattern.periodDoneAtPurchase != if (isChecked) 1 else 0)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.periodDoneAtPurchase = if (isChecked) 1 else 0
                }
        }
        swPatOnlyVehicle.setOnCheckedChangeListener { _, isChecked ->
            val idVehicle: Int = if (isChecked)
                FactoryVehicle.getVehicles(requireContext())[vehicleSelected].id
            else 0
            if (pattern.idVehicle != idVehicle)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.idVehicle = idVehicle
                }
            spVehicle.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        // Both radio buttons report when either one toggles. The second listener finds expenseType
        // already equal and skips. 1 is spending, 0 is income.
        rbSpending.setOnCheckedChangeListener { _, isChecked ->
            val type = if (isChecked) 1 else 0
            if (pattern.expenseType != type)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.expenseType = type
                }
        }
        rbIncome.setOnCheckedChangeListener { _, isChecked ->
            if (pattern.expenseType != if (isChecked) 0 else 1)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.expenseType = if (isChecked) 0 else 1
                }
        }
        // The flag is stored before updateTypePattern runs, so analizeFields sees
        // periodDateOnceExist already updated.
        chbPeriodOnceDate.setOnCheckedChangeListener { _, isChecked ->
            if (pattern.periodDateOnceExist != isChecked)
                if (manual) {
                    pattern.setChangedWithCalc()
                    pattern.periodDateOnceExist = isChecked
                }
            updateTypePattern()
        }

        etPeriodMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                // This runs after every keystroke. Typing "150" passes through 1, 15 and 150, and
                // each value differs from the last, so each keystroke stores a new value and marks
                // the pattern changed.
                val mileage = UtilString.parseInt(etPeriodMileage.text.toString())
                if (pattern.periodMileage != mileage)
                    if (manual) {
                        pattern.setChangedWithCalc()
                        pattern.periodMileage = mileage
                    }
                updateTypePattern()
            }
        })
        etPeriodOnceMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                val mileage = UtilString.parseInt(etPeriodOnceMileage.text.toString())
                if (pattern.periodMileageOnce != mileage)
                    if (manual) {
                        pattern.setChangedWithCalc()
                        pattern.periodMileageOnce = mileage
                    }
                updateTypePattern()
            }
        })
        etPeriodMonth.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                // periodMonth is a Float, and the value is compared exactly. If the parsed value
                // equals the stored one, nothing is marked changed.
                val month = UtilString.parseFloat(etPeriodMonth.text.toString())
                if (pattern.periodMonth != month)
                    if (manual) {
                        pattern.setChangedWithCalc()
                        pattern.periodMonth = month
                    }
                updateTypePattern()
            }
        })

        // setText fires the TextWatchers above, which store values only when `manual` is true.
        etName.setText(pattern.title)
        etComment.setText(pattern.subTitle)

        // && binds tighter than ||, so this reads periodType == 1 || (periodType == 3 &&
        // periodMileage > 0). For example, type 3 with periodMileage 10000 and periodMonth 0
        // checks only the mileage box.
        if (pattern.periodType == 1 || pattern.periodType == 3 && pattern.periodMileage > 0) {
            chbPeriodMileage.isChecked = true
            etPeriodMileage.setText(pattern.periodMileage.toString())
        } else chbPeriodMileage.isChecked = false
        if (pattern.periodType == 2 || pattern.periodType == 3 && pattern.periodMonth > 0) {
            chbPeriodMonth.isChecked = true
            etPeriodMonth.setText(pattern.periodMonth.toString())
        } else chbPeriodMonth.isChecked = false
        if (pattern.periodType == 4 || pattern.periodType == 3 && pattern.periodMileageOnce > 0) {
            chbPeriodOnceMileage.isChecked = true
            etPeriodOnceMileage.setText(pattern.periodMileageOnce.toString())
        } else chbPeriodOnceMileage.isChecked = false
        // For the combined type 3, a once-date counts as set only when periodDateOnce is greater
        // than 0.
        if (pattern.periodType == 5 || pattern.periodType == 3 && pattern.periodDateOnce > 0) {
            chbPeriodOnceDate.isChecked = true
            etPeriodOnceDate.setText(UtilString.formatDate(pattern.periodDateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        } else chbPeriodOnceDate.isChecked = false

        spCategory.setSelection(FactoryCategory.getPosition(requireActivity(), pattern.idCategory))
        chbFuelIncludes.isChecked = pattern.fuelIncludes == 1
        chbFuelIncludes.visibility = if (pattern.fuelIncludes == 1) View.VISIBLE else View.GONE
        cvPeriodicy.visibility = if (pattern.fuelIncludes == 0) View.VISIBLE else View.GONE
        cvSettings.visibility = if (pattern.fuelIncludes == 0) View.VISIBLE else View.GONE
        cvExpenseType.visibility = if (pattern.fuelIncludes == 0) View.VISIBLE else View.GONE
        swEventShow.isEnabled = pattern.fuelIncludes == 0 && pattern.periodType != 0
        swEventShow.isChecked = pattern.eventShow > 0
        swPeriodFromFirst.isChecked = pattern.periodFromFirst > 0
        swPeriodDone.isChecked = pattern.periodDoneAtPurchase > 0
        // expenseType greater than 0 is shown as spending and 0 as income. Checking one radio
        // button fires both radio listeners.
        rbSpending.isChecked = pattern.expenseType > 0
        rbIncome.isChecked = pattern.expenseType == 0
        swPatOnlyVehicle.isChecked = pattern.idVehicle > 0
        spVehicle.visibility = if (swPatOnlyVehicle.isChecked) View.VISIBLE else View.GONE
        // A vehicle is preselected only when the pattern is tied to one. Otherwise the spinner
        // stays hidden at its default position.
        if (pattern.idVehicle > 0)
            spVehicle.setSelection(vehicleSelected)
        // pattern.category must be non-null here. The "when" row appears only for categories with
        // statIncluded 1 and for patterns that do not include fuel.
        tvWhen.visibility = if (pattern.category!!.statIncluded == 1 && pattern.fuelIncludes == 0) View.VISIBLE else View.GONE
        spWhen.visibility = if (pattern.category!!.statIncluded == 1 && pattern.fuelIncludes == 0) View.VISIBLE else View.GONE
        spWhen.setSelection(pattern.periodWhen)

        val tvPeriodOnceMileageUnit = v.findViewById<TextView>(R.id.tvPeriodOnceMileageUnit)
        tvPeriodOnceMileageUnit.text = AppSett.unitMileage
        val tvPeriodMileageUnit = v.findViewById<TextView>(R.id.tvPeriodMileageUnit)
        tvPeriodMileageUnit.text = AppSett.unitMileage

        // These run after every control has been set, so updateTypePattern counts the loaded
        // checkbox states.
        updateCatView()
        updateAvatar()
        updateTypePattern()
        // Builds dialogImageSelect, which the add-image button shows. The button fails if it is
        // clicked before this has run, because the field is lateinit.
        setImageDialog()
        updateImages()
        return v
    }

    override fun onResume() {
        // Rebuilds the once-date text from the pattern on every resume, and clears it when the
        // once-date box is unchecked.
        etPeriodOnceDate.setText(if (chbPeriodOnceDate.isChecked) UtilString.formatDate(pattern.periodDateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator) else "")
        updateCatView()
        updateAvatar()
        // Set only after the refresh above, so from here on the listeners write user edits into
        // the pattern.
        manual = true
        super.onResume()
    }

    override fun onPause() {
        // Cleared before the fragment pauses, so view changes made while it is not resumed are not
        // stored.
        manual = false
        super.onPause()
    }

    private fun updateCatView() {
        val drawable: Drawable? = resources.getDrawable(R.drawable.round_layout)
        // colorCode indexes AppConst.colorList. SRC_ATOP tints only the drawable's visible pixels,
        // so the round shape keeps its outline.
        drawable?.setColorFilter(AppConst.colorList[pattern.category!!.colorCode], PorterDuff.Mode.SRC_ATOP)
        llCatColor.background = drawable
    }

    private fun updateAvatar() {
        val avaResId = resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName)
        // For example, avatarResId 3 shows the drawable whose id is the id of ic_cat_000 plus 3.
        ivPatAvatar.setImageResource(avaResId + pattern.avatarResId)
    }

    private fun updateTypePattern() {
        // Starts as correct, and each rule below can only clear it.
        pattern.isCorrect = true

        var patternCount = 0
        if (chbPeriodMileage.isChecked) patternCount++
        if (chbPeriodOnceMileage.isChecked) patternCount++
        if (chbPeriodMonth.isChecked) patternCount++
        if (chbPeriodOnceDate.isChecked) patternCount++
        chbPeriodBoth.isChecked = patternCount > 1
        etPeriodMileage.isEnabled = chbPeriodMileage.isChecked
        etPeriodMonth.isEnabled = chbPeriodMonth.isChecked
        etPeriodOnceMileage.isEnabled = chbPeriodOnceMileage.isChecked
        etPeriodOnceDate.isEnabled = chbPeriodOnceDate.isChecked
        dateOnceEnabled = chbPeriodOnceDate.isChecked
        // A checked mileage, month or once-mileage period whose value is 0 makes the pattern
        // incorrect. The once-date is not tested here.
        if (chbPeriodMileage.isChecked && pattern.periodMileage == 0) pattern.isCorrect = false
        if (chbPeriodMonth.isChecked && pattern.periodMonth == 0f) pattern.isCorrect = false
        if (chbPeriodOnceMileage.isChecked && pattern.periodMileageOnce == 0) pattern.isCorrect = false
        swEventShow.isEnabled = patternCount > 0
        // The "from first" and "done at purchase" options are enabled only when a repeating
        // mileage or month period is checked.
        val isEnabled = patternCount > 0 &&
                (chbPeriodMileage.isChecked || chbPeriodMonth.isChecked)
        swPeriodFromFirst.isEnabled = isEnabled
        swPeriodDone.isEnabled = isEnabled
        if (pattern.periodDoneAtPurchase == 1) swPeriodFromFirst.isEnabled = false
        if (pattern.periodFromFirst == 1) swPeriodDone.isEnabled = false
        if (pattern.periodDoneAtPurchase == 0 && pattern.periodFromFirst == 0) {
            swPeriodDone.isEnabled = true
            swPeriodFromFirst.isEnabled = true
        }
        // A switch that ends up disabled is also unchecked. This fires its listener, which stores
        // 0 for that flag while `manual` is true.
        if (!swEventShow.isEnabled) swEventShow.isChecked = false
        if (!swPeriodFromFirst.isEnabled) swPeriodFromFirst.isChecked = false
        if (!swPeriodDone.isEnabled) swPeriodDone.isChecked = false

        // Outside manual mode, for example while onCreateView fills the controls, neither the
        // changed mark nor periodType is recomputed.
        if (manual) {
            pattern.setChangedWithCalc()
            analizeFields()
        }
    }

    private fun analizeFields() {
        // Without the combined flag, at most one box is checked, so at most one assignment
        // applies. For example, only month checked gives 2, and no box checked leaves 0.
        var periodType = 0
        if (chbPeriodBoth.isChecked)
            periodType = 3
        else {
            if (chbPeriodMileage.isChecked) periodType = 1
            if (chbPeriodMonth.isChecked) periodType = 2
            if (chbPeriodOnceMileage.isChecked) periodType = 4
            if (chbPeriodOnceDate.isChecked) periodType = 5
        }
        if (pattern.periodType != periodType)
            if (manual) {
                pattern.setChangedWithCalc()
                pattern.periodType = periodType
            }

        // Unchecked periods are zeroed in the pattern, while the text in their fields is left as
        // it is.
        if (!chbPeriodMileage.isChecked) pattern.periodMileage = 0
        if (!chbPeriodMonth.isChecked) pattern.periodMonth = 0f
        if (!chbPeriodOnceMileage.isChecked) pattern.periodMileageOnce = 0
        if (!chbPeriodOnceDate.isChecked) pattern.periodDateOnce = 0
    }

    /* Images */
    private fun setImageDialog() {
        // The positive button starts the camera path and the negative button opens a gallery
        // picker.
        dialogImageSelect = AlertDialog.Builder(activity)
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera) { _, _ -> wantTakeCameraImage() }
                .setNegativeButton(R.string.image_from_gallery) { _, _ ->
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    // Request code 5 marks a gallery pick in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.image_select)), 5)
                }
                .create()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, the method returns without any message.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) == null)
            return
        // If the file cannot be created, the camera is not started. imagePath holds its path.
        val photoFile = try {
            createImageFile()
        } catch (e: IOException) {
            return
        }

        try {
            // The camera receives a FileProvider content URI for photoFile and writes the full
            // image there. Request code 6 marks this result in onActivityResult.
            val photoURI = FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, 6)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun createImageFile(): File {
        // createTempFile puts extra characters between this prefix and ".jpg", so two photos taken
        // in the same second still get different files in the public DCIM/Camera directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "Camera")
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        imagePath = "file:" + image.absolutePath
        return image
    }

    private fun updateImages() {
        // The whole strip is rebuilt on every change. Each thumbnail stores its list index as a
        // tag, so indexes are renumbered after an image is removed.
        llImages.removeAllViews()
        if (pattern.images.size > 0) {
            val ivarray = arrayOfNulls<View>(pattern.images.size)
            for (i in 0 until pattern.images.size) {
                // At most 20 thumbnails are drawn. Images beyond that stay in pattern.images but
                // get no view.
                if (i < 20) {
                    ivarray[i] = LayoutInflater.from(activity).inflate(R.layout.item_image, null)
                    // setTag is keyed by the view's own id, and the click handlers read the index
                    // back with it.getTag(it.id).
                    ivarray[i]!!.setTag(ivarray[i]!!.id, i)
                    val ivImage = ivarray[i]!!.findViewById<ImageView>(R.id.ivImage)
                    ivImage.setImageBitmap(pattern.images[i].bmp)
                    ivImage.setTag(ivImage.id, i)
                    ivImage.setOnClickListener {
                        image = pattern.images[it.getTag(it.id) as Int]
                        wantShowImage()
                    }
                    val ivClear = ivarray[i]!!.findViewById<ImageView>(R.id.ivClear)
                    ivClear.setTag(ivClear.id, i)
                    ivClear.setOnClickListener {
                        // The stored image is deleted before its entry is removed from the list.
                        // The redraw then renumbers the remaining thumbnails.
                        pattern.images[it.getTag(it.id) as Int].delete()
                        pattern.images.removeAt(it.getTag(it.id) as Int)
                        pattern.setChanged()
                        updateImages()
                    }
                    llImages.addView(ivarray[i])
                }
            }
        }
    }

    private fun wantTakeCameraImage() {
        // If the permission is requested rather than already held, onRequestPermissionsResult with
        // code 4 runs dispatchTakePictureIntent once the result arrives.
        UtilPermissions.checkCameraPermissionsAndDo(requireActivity()) { dispatchTakePictureIntent() }
    }

    private fun wantShowImage() {
        // When permission is requested, code 1 in onRequestPermissionsResult resumes showImage.
        UtilPermissions.checkMemoryPermissionsAndDo(requireActivity()) { showImage() }
    }

    private fun showImage() {
        // Opens the image chosen from the thumbnail click. If getStoredImage returns null, nothing
        // is opened.
        val photoFile = image.getStoredImage(requireActivity())
        if (photoFile != null) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val contentUri = FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", photoFile)
            intent.data = contentUri
            // The read grant lets the external viewer open the content URI from this app's
            // FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Codes 1 and 4 rerun the action that waited for permission. Any other code is passed to
        // the superclass.
        when (requestCode) {
            1 -> {
                UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { showImage() })
                return
            }
            4 -> {
                UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { dispatchTakePictureIntent() })
                return
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery result is used only when it is OK and carries a URI.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val selectedImage = data.data
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImage)
                val image = ItemImage(requireContext())
                // The bitmap is scaled down before rotation, so the rotation works on the smaller
                // bitmap and uses the orientation data found through the source URI.
                image.bmp = UtilImage.rotateImageIfRequired(requireContext(), UtilImage.scaleDown(bitmap!!, UtilImage.getTargetImageSize(2), false), selectedImage!!)
                pattern.images.add(image)
                pattern.setChanged()
                updateImages()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // The camera result carries no data, so the photo is read back from the file named in
            // imagePath.
            val selectedImage = Uri.parse(imagePath)
            val f = File(selectedImage.path!!)
            try {
                val `is`: InputStream = FileInputStream(f)
                val image = ItemImage(requireContext())
                // use closes the stream even if decoding throws.
                val bmp = `is`.use { BitmapFactory.decodeStream(it) }
                image.bmp = UtilImage.rotateImageIfRequired(requireContext(), UtilImage.scaleDown(bmp, UtilImage.getTargetImageSize(2), false), selectedImage)
                pattern.images.add(image)
                pattern.setChanged()
                updateImages()
            } catch (e: FileNotFoundException) {
                // A missing file ends the handler before the media scan below.
                return
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Asks the media scanner to index the new DCIM file so it appears in galleries. The
            // completion callback does nothing.
            MediaScannerConnection.scanFile(activity, arrayOf(selectedImage.path), null) { _, _ -> }
        }
    }

    /**
     * DatePickerDialog reports monthOfYear counting from 0. Nothing is stored when the picked date
     * equals the current one down to the millisecond.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        val tmpcalendar = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
        if (pattern.periodDateOnceCalendar.timeInMillis != tmpcalendar.timeInMillis) {
            pattern.setChangedWithCalc()
            pattern.periodDateOnceCalendar = tmpcalendar
            // Picking a date also marks the once-date as existing. The text field is updated
            // directly here, because no TextWatcher is attached to it.
            pattern.periodDateOnceExist = true
            etPeriodOnceDate.setText(UtilString.formatDate(pattern.periodDateOnceCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        }
    }

    /**
     * Called by DialogIconSelect with the chosen icon index. An icon change uses setChanged, not
     * setChangedWithCalc.
     */
    override fun selectItem(position: Int) {
        if (pattern.avatarResId != position) {
            pattern.avatarResId = position
            pattern.setChanged()
            updateAvatar()
        }
    }

    override fun selectItemWithModulator(position: Int, modulator: Int) {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved here and read back at the top of onCreateView, so the camera file path survives
        // when the activity is recreated while the camera is open.
        if (::imagePath.isInitialized) outState.putString("imagePath", imagePath)
    }
}
