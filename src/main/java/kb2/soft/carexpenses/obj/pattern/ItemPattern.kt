/*
 * Represents a recurring expense pattern with mileage, month and one-off period settings, plus
 * attached images, for listing, saving, deleting and CSV-style export and import. Database rows
 * fill the fields through readFields, then initFields turns stored values into editable ones, and
 * prepareFields turns them back before updatePat or getFields writes them. checkFields makes
 * period settings consistent with periodType and with the fuel flag of the linked category. The
 * category, images and child counts come from the category, image, expense-pattern and refill
 * factories and are kept in fields on this object.
 */
package kb2.soft.carexpenses.obj.pattern

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.exppat.FactoryExpPat
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.notify.FactoryNotify
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class ItemPattern(context: Context) : Item(context), ItemListInterface, ItemExportInterface {
    override var id: Int = 0
    override var title: String = ""
    override var subTitle: String = ""
    override var avatarResId: Int = 0
    /**
     * These avatar and layout values are fixed for every pattern; nothing in this class changes
     * them.
     */
    override val avatarResBase = "ic_cat_000"
    override val avatarString: String? = null
    override val itemModificator = -1
    override val avatarLayoutResId = R.drawable.round_layout
    override var progress = -1f
    override var color = -1
    override var childCount: Int = 0
    override val subItems: List<ItemListInterface>? = null
    /**
     * Stored and exported under the column name expense_when, not period_when.
     */
    override var periodWhen: Int = 0
    override val subTitleHighLight: BooleanArray? = null

    var idCategory = 0
    var category: ItemCategory? = null
    var periodType: Int = 0
    var periodMileage = 0
    /**
     * Fractional months are allowed; getSubTitles renders the fraction as days at 28 days per
     * month.
     */
    var periodMonth = 0f
    var periodMileageOnce = 0
    var periodDateOnce = 0
    /**
     * Only meaningful while periodDateOnceExist is true; initFields fills it from periodDateOnce
     * and prepareFields writes it back.
     */
    var periodDateOnceCalendar: Calendar = Calendar.getInstance()
    var periodDateOnceExist = false
    var eventShow = 1
    var expenseType = 1
    var idVehicle: Int = 0
    var fuelIncludes: Int = 0
    /**
     * The import fields hold values read by parse that are not applied to the live fields
     * directly; checkCat copies importIdCategory only when no category is set.
     */
    var importVehicleName = ""
    var images: MutableList<ItemImage> = ArrayList()
    var importId: Int = 0
    var importIdCategory: Int = 0
    var importIdVehicle: Int = 0
    var importVehicleFound: Boolean = false
    var periodFromFirst: Int = 0
    var periodDoneAtPurchase: Int = 0

    /**
     * Sets a default category id, then loads the matching category so category is non-null from
     * construction on, which colorCode and checkFields rely on.
     */
    init {
        objectType = 5
        idCategory = FactoryCategory.getItem(context).id
        updateCatInfo()
        periodDateOnceCalendar = Calendar.getInstance()
    }

    override val imageCount: Int
        get() = images.size

    override val colorCode: Int
        get() = category!!.colorCode

    /**
     * Returns four strings in a fixed order: mileage period, month period, one-off mileage,
     * one-off date. Each is empty when its setting is unset.
     */
    override fun getSubTitles(context: Context): Array<String> {
        var per_mil = ""
        if (periodMileage > 0)
            per_mil = context.resources.getString(R.string.pat_every) + " " + UtilFormat.getWithMileageUnit(periodMileage)
        var per_mil_once = ""
        if (periodMileageOnce > 0)
            per_mil_once = context.resources.getString(R.string.pat_add_period_once_mileage) + " " + UtilFormat.getWithMileageUnit(periodMileageOnce)
        var per_mon = ""
        val int_month = periodMonth.toInt()
        // Turns the fraction into days, e.g. periodMonth 1.5 gives int_month 1 and int_days (42 -
        // 28) = 14, rendered as the month plural, a comma, then the days plural.
        val int_days = (periodMonth * 28 - int_month * 28).toInt()
        if (periodMonth > 0) {
            per_mon = context.resources.getString(R.string.pat_every) + " "
            if (int_month > 0) per_mon += context.resources.getQuantityString(R.plurals.pat_period_month, int_month, int_month)
            if (int_month > 0 && int_days > 0) per_mon += ", "
            if (int_days > 0) per_mon += context.resources.getQuantityString(R.plurals.plural_days, int_days, int_days)
        }
        val per_once_date = if (periodDateOnceExist) {
            context.resources.getString(R.string.pat_add_period_once_date) + " " + UtilFormat.getAsDate(periodDateOnceCalendar)
        } else ""
        return arrayOf(per_mil, per_mon, per_mil_once, per_once_date)
    }

    /**
     * Normalises period fields before saving so that the chosen periodType always has the value it
     * needs.
     */
    override fun checkFields() {
        updateCatInfo()
        // A specific category and avatar combination turns the pattern into the fuel pattern.
        if (category!!.fuelIncludes == 1 && idCategory == 7 && avatarResId == 35) {
            fuelIncludes = 1
            expenseType = 1
        }
        // Fuel patterns carry no period at all, so every period value is cleared.
        if (fuelIncludes == 1) {
            periodType = 0
            periodMileage = 0
            periodMonth = 0f
            periodMileageOnce = 0
            periodDateOnce = 0
            periodWhen = 0
            expenseType = 1
        }
        // Types 1, 2, 4 and 5 each depend on one value (mileage, months, one-off mileage, one-off
        // date); if that value is zero the type falls back to 0.
        if (periodType == 1 && periodMileage == 0) {
            periodType = 0
        }
        if (periodType == 2 && periodMonth == 0f) {
            periodType = 0
        }
        if (periodType == 4 && periodMileageOnce == 0) {
            periodType = 0
        }
        if (periodType == 5 && periodDateOnce == 0) {
            periodType = 0
        }
        // Type 3 stays only if at least one of the four period values is set.
        if (periodType == 3) {
            if (periodMileage == 0 && periodMonth == 0f && periodMileageOnce == 0 && periodDateOnce == 0) {
                periodType = 0
            }
        }
        // Event display and the first or at-purchase options are kept only for non-fuel patterns
        // that still have a period; the vehicle link is kept only for non-fuel ones.
        eventShow = if (fuelIncludes == 0 && periodType != 0) eventShow else 0
        periodFromFirst = if (fuelIncludes == 0 && periodType != 0) periodFromFirst else 0
        periodDoneAtPurchase = if (fuelIncludes == 0 && periodType != 0) periodDoneAtPurchase else 0
        idVehicle = if (fuelIncludes == 0) idVehicle else 0
    }

    /**
     * Loads the category by id when the id is positive; otherwise, or if the lookup yields null,
     * an empty ItemCategory keeps category non-null.
     */
    fun updateCatInfo() {
        if (idCategory > 0) {
            category = FactoryCategory.get(context, idCategory)
        }
        if (category == null) category = ItemCategory(context)
    }

    private fun checkExpCount() {
        // Counts expense links for this pattern on the current vehicle only, not across all
        // vehicles.
        childCount = FactoryExpPat.getExpPatForPatternForVeh(context, id, FactoryVehicle.getCurrentVeh(context).id).size
    }

    private fun checkFuelCount() {
        childCount = FactoryRefill.getCount(context)
    }

    override fun addObject() {
        FactoryPattern.addPat(context, this)
    }

    /**
     * Relies on id already holding this pattern's id, so it must run after the pattern row exists.
     */
    override fun addSubjects() {
        for (i in images.indices) {
            images[i].idObject = id
            images[i].typeObject = objectType
            images[i].add()
        }
    }

    private fun findImages(withImages: Boolean) {
        images = FactoryImage.getFiltered(context, id, objectType, withImages).toMutableList()
    }

    override fun updateObject() {
        FactoryPattern.updatePat(context, this)
    }

    /**
     * Replaces all stored images: deletes every image row for this object, then re-adds the
     * current list.
     */
    override fun updateSubjects() {
        FactoryImage.deleteImageForObject(context, id, objectType)
        for (i in images.indices) {
            images[i].idObject = id
            images[i].typeObject = objectType
            images[i].add()
        }
    }

    /**
     * Returns 4 for the fuel pattern, 2 when checkCount finds children, and 0 otherwise.
     */
    override fun checkDelete(): Int {
        var result = 0
        if (fuelIncludes == 1) {
            result = 4
        } else {
            checkCount()
            if (childCount > 0) {
                result = 2
            }
        }
        return result
    }

    override fun deleteObject() {
        FactoryPattern.delPat(context, id)
    }

    override fun deleteSubjects() {
        FactoryImage.deleteImageForObject(context, id, objectType)
        FactoryNotify.deleteNotifyForObject(context, id)
    }

    /**
     * Looks for stored patterns whose name contains title as a substring and whose period values
     * match exactly. On a match, id is overwritten with the last id in the returned order and that
     * id is returned; with no match it returns 0 and leaves id unchanged.
     */
    override fun foundExist(): Int {
        var found = 0
        val sel = " p.name LIKE ? AND period_type=? AND p.period_mileage=? AND p.period_month=? AND p.period_mileage_once=? AND p.period_date_once=? "
        val args = arrayOf("%$title%", periodType.toString() + "", periodMileage.toString() + "", periodMonth.toString() + "", periodMileageOnce.toString() + "", periodDateOnce.toString() + "")
        val patList = FactoryPattern.getFilteredSorted(context, "_id", sel, args)
        for (pat in patList) {
            found = pat.id
            id = found
        }
        return found
    }

    override fun getChildCountText(context: Context): String? {
        return null
    }

    override fun getAvatarDrawable(context: Context): Drawable? {
        return null
    }

    /**
     * The refill pattern counts refills; any other pattern counts its expense links.
     */
    override fun checkCount() {
        if (id == FactoryPattern.getPatternRefillId(context))
            checkFuelCount() else checkExpCount()
    }

    /**
     * Converts stored values into the form used for editing and display.
     */
    override fun initFields() {
        title = UtilString.showNewLine(title!!)
        subTitle = UtilString.showNewLine(subTitle!!)
        // Dates at or below this threshold count as absent.
        periodDateOnceExist = periodDateOnce > 19900000
        // When both options are set, only one survives: existing expense links keep
        // periodFromFirst, and no links keep periodDoneAtPurchase.
        if (periodDoneAtPurchase == 1 && periodFromFirst == 1) {
            checkExpCount()
            if (childCount > 0) {
                periodDoneAtPurchase = 0
            } else {
                periodFromFirst = 0
            }
        }
        if (periodDateOnceExist) periodDateOnceCalendar = UtilCalendar.getDate(periodDateOnce)
    }

    /**
     * Reverses initFields before storage; also changes this object, so getFields leaves the fields
     * in stored form.
     */
    override fun prepareFields() {
        title = UtilString.hideNewLine(title!!)
        subTitle = UtilString.hideNewLine(subTitle!!)
        if (category!!.id > 0) idCategory = category!!.id
        if (periodDateOnceExist) periodDateOnce = UtilCalendar.getDate(periodDateOnceCalendar)
    }

    /**
     * The fuel pattern never loads images.
     */
    override fun initFieldFull() {
        checkCount()
        if (fuelIncludes == 0) findImages(withImages)
    }

    /**
     * Expects 17 pattern columns from offset in this fixed order. If more columns follow and a
     * category id is set, they are read as a joined category.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        title = cursor.getString(offset + 1)
        subTitle = cursor.getString(offset + 2)
        avatarResId = cursor.getInt(offset + 3)
        idCategory = cursor.getInt(offset + 4)
        periodType = cursor.getInt(offset + 5)
        periodMileage = cursor.getInt(offset + 6)
        periodMonth = cursor.getFloat(offset + 7)
        periodMileageOnce = cursor.getInt(offset + 8)
        periodDateOnce = cursor.getInt(offset + 9)
        eventShow = cursor.getInt(offset + 10)
        periodWhen = cursor.getInt(offset + 11)
        expenseType = cursor.getInt(offset + 12)
        idVehicle = cursor.getInt(offset + 13)
        fuelIncludes = cursor.getInt(offset + 14)
        periodFromFirst = cursor.getInt(offset + 15)
        periodDoneAtPurchase = cursor.getInt(offset + 16)
        if (idCategory > 0 && cursor.columnCount > offset + 17) {
            category = ItemCategory(context)
            category!!.read(cursor, true, true, false, offset + 17)
            // A category without the fuel flag clears fuelIncludes, while a flagged category
            // leaves the stored value unchanged.
            if (category!!.fuelIncludes == 0) fuelIncludes = category!!.fuelIncludes
        }
    }

    override fun generateLastId() {
        id = FactoryPattern.getLastId(context)
    }

    fun checkCat() {
        if (idCategory == 0 && importIdCategory > 0) {
            idCategory = importIdCategory
        }
    }

    /**
     * Writes the fields in the column order parse accepts. The vehicle column is present only when
     * forAll is false, and vehicleName must then be non-null.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        prepareFields()
        var header = ""
        if (wantHeader) {
            val vehicle = if (forAll) "" else " (${vehicleName!!})"
            header = "### pattern info$vehicle" + "\r\n"
        }
        val id_str = UtilString.getField("_id", id, wantHeader)
        val name_str = UtilString.getField("name                                              ", title, wantHeader)
        val comment_str = UtilString.getField("comment                                              ", subTitle, wantHeader)
        val avatar_str = UtilString.getField("avatar", avatarResId, wantHeader)
        val idCategory_str = UtilString.getField("id_category", idCategory, wantHeader)
        val periodType_str = UtilString.getField("period_type", periodType, wantHeader)
        val periodMileage_str = UtilString.getField("period_mileage", periodMileage, wantHeader)
        val periodMonth_str = UtilString.getField("period_month", periodMonth, wantHeader)
        val periodMileageOnce_str = UtilString.getField("period_mileage_once", periodMileageOnce, wantHeader)
        val periodDateOnce_str = UtilString.getField("period_date_once", periodDateOnce, wantHeader)
        val eventShow_str = UtilString.getField("event_show", eventShow, wantHeader)
        val expenseWhen_str = UtilString.getField("expense_when", periodWhen, wantHeader)
        val expenseType_str = UtilString.getField("expense_type", expenseType, wantHeader)
        val veh = if (forAll) "" else UtilString.getField("vehicle", vehicleName!!, wantHeader)
        val fuelIncludes_str = UtilString.getField("fuel_includes", fuelIncludes, wantHeader)
        val periodFromLast_str = UtilString.getField("period_from_first", periodFromFirst, wantHeader)
        val periodDoneAtPurchase_str = UtilString.getFieldLast("period_done", periodDoneAtPurchase, wantHeader)
        return StringBuilder(header + id_str + name_str + comment_str + avatar_str + idCategory_str + periodType_str + periodMileage_str + periodMonth_str + periodMileageOnce_str + periodDateOnce_str + eventShow_str + expenseWhen_str + expenseType_str + veh + fuelIncludes_str + periodFromLast_str + periodDoneAtPurchase_str + "\r\n")
    }

    /**
     * Maps columns by header name, case-insensitively and with padding trimmed. Extra values
     * beyond the header are ignored, and headers without a value are skipped. Unknown headers are
     * ignored. Returns false only when header or values is empty.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.isEmpty() || values.isEmpty()) return false
        var field = ""
        var value: String
        for (i in header.indices) {
            if (i > values.size - 1) continue
            value = values[i].trim { it <= ' ' }
            field = header[i].trim { it <= ' ' }
            if (field.equals("_id", ignoreCase = true)) {
                // The exported id goes to importId and never replaces id. Integer.valueOf throws
                // NumberFormatException on empty or non-numeric text here and in the other integer
                // columns.
                importId = Integer.valueOf(value)
            } else if (field.equals("name", ignoreCase = true)) {
                title = value
            } else if (field.equals("comment", ignoreCase = true)) {
                subTitle = value
            } else if (field.equals("avatar", ignoreCase = true)) {
                avatarResId = Integer.valueOf(value)
            } else if (field.equals("id_category", ignoreCase = true)) {
                importIdCategory = Integer.valueOf(value)
            } else if (field.equals("period_type", ignoreCase = true)) {
                periodType = Integer.valueOf(value)
            } else if (field.equals("period_mileage", ignoreCase = true)) {
                periodMileage = Integer.valueOf(value)
            } else if (field.equals("period_month", ignoreCase = true)) {
                // Replaces the decimal separator based on the separator argument before converting
                // to a float.
                periodMonth = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (field.equals("period_mileage_once", ignoreCase = true)) {
                periodMileageOnce = Integer.valueOf(value)
            } else if (field.equals("period_date_once", ignoreCase = true)) {
                periodDateOnce = Integer.valueOf(value)
                // The calendar is filled only above this threshold; periodDateOnceExist is not set
                // here.
                if (periodDateOnce > 19000000) periodDateOnceCalendar = UtilCalendar.getDate(periodDateOnce)
            } else if (field.equals("event_show", ignoreCase = true)) {
                eventShow = Integer.valueOf(value)
            } else if (field.equals("expense_when", ignoreCase = true)) {
                periodWhen = Integer.valueOf(value)
            } else if (field.equals("expense_type", ignoreCase = true)) {
                // Of the numeric columns, only expense_type accepts an empty value, defaulting to
                // 1.
                expenseType = if (value.length > 0) Integer.valueOf(value) else 1
            } else if (field.equals("vehicle", ignoreCase = true)) {
                // An empty vehicle name is replaced by a fixed placeholder, so importVehicleName
                // is never empty after this column is read.
                if (value.length <= 0) value = "-----"
                importVehicleName = value
            } else if (field.equals("fuel_includes", ignoreCase = true)) {
                fuelIncludes = Integer.valueOf(value)
            } else if (field.equals("period_from_first", ignoreCase = true)) {
                periodFromFirst = Integer.valueOf(value)
            } else if (field.equals("period_done", ignoreCase = true)) {
                periodDoneAtPurchase = Integer.valueOf(value)
            }
        }
        return true
    }
}
