/*
 * Holds one note record and moves it between a database cursor, list display, storage through
 * FactoryNote, and a text export and import format. readFields fills the raw integers and strings,
 * and initFields then turns the stored integer dates into Calendar objects, restores newlines and
 * loads the attached images. Before saving, checkFields and prepareFields run, then addObject or
 * updateObject stores the note, and the subject methods write images tagged with this note's id
 * and objectType. The calendars and the periodDateOnceExist flag are the editable form of date and
 * periodDateOnce, so prepareFields must run before a save for changes to them to reach the
 * integers.
 */
package kb2.soft.carexpenses.obj.note

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.notify.FactoryNotify
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

/*
 * Defines an class for note
 */
class ItemNote(context: Context) : Item(context), ItemListInterface, ItemExportInterface {
    override var id: Int = 0
    override var colorCode: Int = 0
    override var title: String = ""
    override var subTitle: String = ""
    override var progress: Float = -1f
    var date: Int = 0
    var idVehicle: Int = 0
    var mileage: Int = 0
    var periodType: Int = 0
    var periodMileage: Int = 0
    var periodMonth: Float = 0f
    var periodMileageOnce: Int = 0
    /**
     * A value of 0 means no one-time date is set: prepareFields writes 0 when periodDateOnceExist
     * is false, and checkFields drops periodType 5 when this is 0.
     */
    var periodDateOnce: Int = 0
    var eventShow: Int = 0

    // the avatar depends only on whether an event is shown
    override var avatarResId: Int = 0
        get() = if (eventShow > 0) R.drawable.ic_alert else R.drawable.ic_note_no_alert

    override fun getAvatarDrawable(context: Context): Drawable? {
        return null
    }

    override val itemModificator: Int = -1

    override val avatarLayoutResId: Int
        get() = R.drawable.round_layout

    override var childCount: Int = 0
        set(value) {
            field = value
        }

    override fun getChildCountText(context: Context): String? {
        return null
    }

    /**
     * The getter indexes AppConst.colorList by colorCode, so a code outside that list's range
     * throws IndexOutOfBoundsException.
     */
    override var color: Int = 0
        get() = AppConst.colorList[colorCode]

    override val periodWhen: Int
        get() = -1

    override fun getSubTitles(context: Context): Array<String>? {
        return null
    }

    override val subTitleHighLight: BooleanArray? = null

    override val subItems: List<ItemListInterface>? = null

    override val avatarString: String? = null

    override val avatarResBase: String? = null

    /**
     * The list is replaced by findImages; addSubjects and updateSubjects stamp each image with
     * this note's id and objectType before adding it.
     */
    var images: MutableList<ItemImage> = ArrayList<ItemImage>()

    override val imageCount: Int
        get() = images.size

    /**
     * These stay at the current time unless initFields or parse finds a stored value above
     * 19000000.
     */
    var dateCalendar: Calendar = Calendar.getInstance()
    var dateOnceCalendar: Calendar = Calendar.getInstance()

    /**
     * Only initFields sets this to true, and only when periodDateOnce is above 19000000; nothing
     * in this class sets it back to false.
     */
    var periodDateOnceExist: Boolean = false

    /**
     * parse fills importId and importVehicleName instead of id and idVehicle, so reading a row
     * never overwrites the note's own id.
     */
    var importId: Int = 0
    var importVehicleName: String = ""
    var importIdVehicle: Int = 0
    var importVehicleFound: Boolean = false

    /**
     * Reads 13 consecutive columns in this fixed order; with pre-increment, an offset of 5 reads
     * id from column 5 and eventShow from column 17.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        var i = offset
        id = cursor.getInt(i)
        date = cursor.getInt(++i)
        idVehicle = cursor.getInt(++i)
        mileage = cursor.getInt(++i)
        title = cursor.getString(++i)
        subTitle = cursor.getString(++i)
        colorCode = cursor.getInt(++i)
        periodType = cursor.getInt(++i)
        periodMileage = cursor.getInt(++i)
        periodMonth = cursor.getFloat(++i)
        periodMileageOnce = cursor.getInt(++i)
        periodDateOnce = cursor.getInt(++i)
        eventShow = cursor.getInt(++i)
    }

    override fun initFields() {
        // Values of 19000000 or less, including 0, leave dateCalendar unchanged.
        if (date > 19000000) {
            dateCalendar = UtilCalendar.getDate(date)
        }
        if (periodDateOnce > 19000000) {
            dateOnceCalendar = UtilCalendar.getDate(periodDateOnce)
            periodDateOnceExist = true
        }
        // This reverses hideNewLine, which prepareFields and getFields apply to the same two
        // strings.
        title = UtilString.showNewLine(title)
        subTitle = UtilString.showNewLine(subTitle)
        findImages(withImages)
    }

    /**
     * Each period type that depends on one value falls back to 0 when that value is zero. Type 3
     * falls back only when all four values are zero. For example, periodType 2 with periodMonth
     * 0.0 becomes 0, and the last check then sets eventShow to 0.
     */
    override fun checkFields() {
        if (periodType == 1 && periodMileage == 0) {
            periodType = 0
        }
        if (periodType == 2 && periodMonth == 0.0f) {
            periodType = 0
        }
        if (periodType == 4 && periodMileageOnce == 0) {
            periodType = 0
        }
        if (periodType == 5 && periodDateOnce == 0) {
            periodType = 0
        }
        if (periodType == 3) {
            if (periodMileage == 0 && periodMonth == 0.0f && periodMileageOnce == 0 && periodDateOnce == 0) periodType =
                0
        }
        // Clearing eventShow here also switches avatarResId to the no-alert icon.
        if (periodType == 0) eventShow = 0
    }

    override fun prepareFields() {
        title = UtilString.hideNewLine(title)
        subTitle =UtilString.hideNewLine(subTitle)
        title = UtilString.hideNewLine(title)
        subTitle =UtilString.hideNewLine(subTitle)
        // The integers are rebuilt from the calendars so that edits made through them are what
        // gets stored.
        date = UtilCalendar.getDate(dateCalendar)
        periodDateOnce = if (periodDateOnceExist) {
            UtilCalendar.getDate(dateOnceCalendar)
        } else {
            0
        }
    }

    override fun addObject() {
        // When the base flag needRecalcMileage is set, mileage is replaced by the current
        // vehicle's getMileageToSave result for this mileage and date before storing.
        if (needRecalcMileage) {
            calculateMileage()
        }
        FactoryNote.addNote(context, this)
    }

    override fun addSubjects() {
        // = add images
        val size: Int = images.size
        // Images are linked by the id held at this moment, so id must already be the stored note's
        // id when this runs.
        for (i in 0 until size) {
            images.get(i).idObject = id
            images.get(i).typeObject = objectType
            images.get(i).add()
        }
    }

    override fun updateObject() {
        if (needRecalcMileage) {
            calculateMileage()
        }
        FactoryNote.updateNote(context, this)
    }

    override fun updateSubjects() {
        // All stored images for this note are deleted, then the in-memory list is re-added, so the
        // list fully replaces them; an empty list leaves none.
        FactoryImage.deleteImageForObject(context, id, objectType)
        val size: Int = images.size
        for (i in 0 until size) {
            images.get(i).idObject = id
            images.get(i).typeObject = objectType
            images.get(i).add()
        }
    }

    private fun calculateMileage() {
        mileage = FactoryVehicle
            .getCurrentVeh(context)
            .getMileageToSave(mileage, date)
    }

    override fun deleteObject() {
        FactoryNote.delNote(context, id)
    }

    override fun deleteSubjects() {
        // Removes the images and the notifications linked to this note's id.
        FactoryImage.deleteImageForObject(context, id, objectType)
        FactoryNotify.deleteNotifyForObject(context, id)
    }

    /**
     * Scans every stored note and compares every field except id, with title and subTitle compared
     * ignoring case. On the first match it copies that id into this note and returns it; otherwise
     * it returns 0. For example, an imported row equal to stored note 7 apart from letter case in
     * its title returns 7.
     */
    override fun foundExist(): Int {
        val list: List<ItemNote> = FactoryNote.getAll(context)
        for (note in list) {
            if (note.date == date
                && note.idVehicle == idVehicle
                && note.mileage == mileage
                && note.title.equals(title, ignoreCase = true)
                && note.subTitle.equals(subTitle, ignoreCase = true)
                && note.colorCode == colorCode
                && note.periodType == periodType
                && note.periodMileage == periodMileage
                && note.periodMonth == periodMonth
                && note.periodMileageOnce == periodMileageOnce
                && note.periodDateOnce == periodDateOnce
                && note.eventShow == eventShow
            ) {
                id = note.id
                return note.id
            }
        }
        return 0
    }

    override fun generateLastId() {
        id = FactoryNote.getLastId(context)
    }

    fun haveAdditionalSettings(): Boolean {
        // True when any period type is set or a vehicle is linked.
        return periodType != 0 || idVehicle > 0
    }

    /**
     * The header line is written only when wantHeader is true. forAll leaves out both the vehicle
     * suffix in the header and the vehicle column, and otherwise vehicleName is written. The
     * record ends with event_show through getFieldLast and a CRLF.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var s = ""
        if (wantHeader) {
            if (forAll) {
                s = ""
            } else {
                s = " (" + vehicleName!! + ")"
            }
            s = "### notes info" + s + "\r\n"
        }
        var s0 = s + UtilString.getField("_id", id, wantHeader)
        s0 += UtilString.getField("date", date, wantHeader)
        s0 += UtilString.getField("mileage", mileage, wantHeader)
        if (!forAll) {
            s0 += UtilString.getField("vehicle", vehicleName!!, wantHeader)
        }
        // title and subTitle pass through hideNewLine, the same conversion prepareFields applies
        // before saving.
        s0 += UtilString.getField("note                                              ", UtilString.hideNewLine(title), wantHeader)
        s0 += UtilString.getField("comment                                              ", UtilString.hideNewLine(subTitle), wantHeader)
        s0 += UtilString.getField("color", colorCode, wantHeader)
        s0 += UtilString.getField("period_type", periodType, wantHeader)
        s0 += UtilString.getField("period_mileage", periodMileage, wantHeader)
        s0 += UtilString.getField("period_month", periodMonth, wantHeader)
        s0 += UtilString.getField("period_mileage_once", periodMileageOnce, wantHeader)
        s0 += UtilString.getField("period_date_once", periodDateOnce, wantHeader)
        s0 += UtilString.getFieldLast("event_show", eventShow, wantHeader) + "\r\n"
        return StringBuilder(s0)
    }

    /**
     * Pairs header[i] with values[i] by position, trims spaces and control characters (anything up
     * to ' '), and matches tags ignoring case. Unknown tags are ignored, and headers beyond the
     * last value are skipped. It returns false only when either array is empty. A non-numeric
     * value in a numeric field throws NumberFormatException; only date turns an empty value into
     * 0.
     */
    override fun parse(
        header: Array<String>,
        values: Array<String>,
        separator: String
    ): Boolean {
        if (header.isNotEmpty()
            && values.isNotEmpty()
        ) {
            for (i in header.indices) {
                if (i > values.size - 1) {
                    continue
                }
                val sData = values[i].trim { it <= ' ' }
                val sTag = header[i].trim { it <= ' ' }
                if (sTag.equals("_id", ignoreCase = true)) {
                    importId = sData.toInt()
                } else if (sTag.equals("date", ignoreCase = true)) {
                    // date is converted to dateCalendar here because initFields is not part of the
                    // import path shown.
                    date = if (sData.length > 0) {
                        sData.toInt()
                    } else {
                        0
                    }
                    if (date > 19000000) {
                        dateCalendar = UtilCalendar.getDate(date)
                    }
                } else if (sTag.equals("vehicle", ignoreCase = true)) {
                    importVehicleName = if (sData.length > 0) {
                        sData
                    } else {
                        "0"
                    }
                } else if (sTag.equals("mileage", ignoreCase = true)) {
                    mileage = sData.toInt()
                } else if (sTag.equals("note", ignoreCase = true)) {
                    title = sData
                } else if (sTag.equals("comment", ignoreCase = true)) {
                    subTitle = sData
                } else if (sTag.equals("color", ignoreCase = true)) {
                    colorCode = sData.toInt()
                } else if (sTag.equals("period_type", ignoreCase = true)) {
                    periodType = sData.toInt()
                } else if (sTag.equals("period_mileage", ignoreCase = true)) {
                    periodMileage = sData.toInt()
                } else if (sTag.equals("period_month", ignoreCase = true)) {
                    // replaceSeparator is applied with the given separator before toFloat, so the
                    // decimal separator used in the export can be read back.
                    periodMonth =
                        UtilString.replaceSeparator(sData, separator).toFloat()
                } else if (sTag.equals("period_mileage_once", ignoreCase = true)) {
                    periodMileageOnce = sData.toInt()
                } else if (sTag.equals("period_date_once", ignoreCase = true)) {
                    periodDateOnce = sData.toInt()
                } else if (sTag.equals("event_show", ignoreCase = true)) {
                    eventShow = sData.toInt()
                }
            }
            return true
        }
        return false
    }

    private fun findImages(withImages: Boolean) {
        images = FactoryImage.getFiltered(context, id, objectType,  withImages).toMutableList()
    }

    override fun checkCount() {}

    override fun initFieldFull() {}

    companion object {
        /**
         * Each access builds a new Comparator; dateComparator sorts by ascending date and
         * dateInverseComparator by descending date.
         */
        val dateComparator: Comparator<ItemNote>
            get() = Comparator { l, r -> l.date.compareTo(r.date) }

        val dateInverseComparator: Comparator<ItemNote>
            get() = Comparator { l, r -> r.date.compareTo(l.date) }
    }

    /**
     * The init block runs after the property initializers above it, so images and dateOnceCalendar
     * get fresh instances again. objectType 4 is the value passed to the image and notification
     * calls.
     */
    init {
        objectType = 4
        images = mutableListOf()
        dateOnceCalendar = Calendar.getInstance()
    }
}
