/*
 * Wraps one scheduled event shown in the expenses list, whose display data comes from one of three
 * sources: a pattern, a note or a part, selected by itemModificator. readFields fills the stored
 * schedule figures from a database cursor row. updateParentInfo then loads the source object for
 * idParent, and loadFields copies its title, colour and period settings into this event. Getters
 * such as color, colorCode, progress and avatarLayoutResId ask the current source at read time.
 * The companion comparators order event lists by stored sort level, by due date or by due mileage.
 */
package kb2.soft.carexpenses.obj.event

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import java.util.Calendar
import java.util.Comparator
import kotlin.math.abs

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.note.ItemNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat

class ItemEvent : Item, ItemListInterface {

    override var title = ""
    override var subTitle = ""
    /**
     * Holds a SourceEvent value; every getter and loader below switches on it to decide whether
     * the pattern, itemNote or part object supplies the data.
     */
    override var itemModificator = SourceEvent.PATTERN.value
    var idParent = 0
    override var avatarResId = 0
    override var avatarString: String? = null
    override var childCount = 0
    var periodRange = 0
    override val periodWhen = -1

    var periodType = 0
    var periodFirstMileage = 0
    var periodLastMileage = 0
    var periodFutureMileage = 0
    var periodFirstDate = 0
    var periodLastDate = 0
    var periodFutureDate = 0
    var resource = 0
    var diffMileage = 0
    var diffDate = 0
    var diffDateNeg = 0
    var periodMonth = 0F
    var periodMileage = 0
    var periodMileageOnce = 0
    var periodDateOnce = 0
    var periodFromFirst = 0
    var idVehicle = 0
    var pattern: ItemPattern? = null
    var itemNote: ItemNote? = null
    var part: ItemPart? = null
    override var subItems: MutableList<ItemListInterface>? = null
    override var imageCount = 0

    var needRemove = false
    var expExist = false
    var isMissed = false
    var sortLevel = 0

    /**
     * Defaults to the current vehicle and creates empty pattern, note and part objects, so the
     * non-null assertions in the getters have targets before updateParentInfo replaces them.
     */
    constructor(context: Context) : super(context) {
        objectType = 11
        idVehicle = FactoryVehicle.getCurrentVeh(context).id
        pattern = ItemPattern(context)
        itemNote = ItemNote(context)
        part = ItemPart(context)
    }

    /**
     * Reading id always yields idParent, the id of the source object, not the value stored by an
     * assignment.
     */
    override var id = 0
        get() {
            return idParent
        }

    override var progress = 0F
        get() {
            // Only the PART source takes its progress from the part; every other source returns the
            // value set through the setter.
            return when (SourceEvent.PATTERN.forValue(itemModificator)) {
                SourceEvent.PART -> {
                    part?.progress!!
                }
                else -> field
            }
        }

    /**
     * Builds 8 flags that line up with the 8 strings from getSubTitles; all start false.
     */
    override val subTitleHighLight: BooleanArray
        get() {
            val result = BooleanArray(8)
            for (i in 0 until 8) {
                result[i] = false
            }
            val currentDate = UtilCalendar.getDate(Calendar.getInstance())
            // index 5 is the date subtitle, index 1 the mileage subtitle
            result[5] = this.periodFutureDate < currentDate
            // For example, a due mileage of 48000 with a last recorded mileage of 50000 for all
            // vehicles highlights the mileage difference.
            result[1] =
                    this.periodFutureMileage < AddData.calcExp.allLastMileage
            return result
        }

    /**
     * Any value not matched falls back to the pattern, the same as the PATTERN case.
     */
    override val avatarLayoutResId: Int
        get() {
            return when (SourceEvent.PATTERN.forValue(itemModificator)) {
                SourceEvent.PATTERN -> {
                    pattern?.avatarLayoutResId!!
                }
                SourceEvent.NOTE -> {
                    itemNote?.avatarLayoutResId!!
                }
                SourceEvent.PART -> {
                    part?.avatarLayoutResId!!
                }
                else -> {
                    pattern?.avatarLayoutResId!!
                }
            }
        }

    override val avatarResBase: String
        get() = "ic_cat_000"

    /**
     * The value read always comes from the source object, and a NOTE event uses the note's colour
     * code; assignments, such as the one in readFields, only reach the backing field, which this
     * getter never returns.
     */
    override var color = 0
        get() {
            return when (SourceEvent.PATTERN.forValue(itemModificator)) {
                SourceEvent.PATTERN -> {
                    pattern?.color!!
                }
                SourceEvent.NOTE -> {
                    itemNote?.colorCode!!
                }
                SourceEvent.PART -> {
                    part?.color!!
                }
                else -> {
                    pattern?.color!!
                }
            }
        }

    /**
     * Unlike color, an unmatched source returns the stored field instead of falling back to the
     * pattern.
     */
    override val colorCode = 0
        get() {
            return when (SourceEvent.PATTERN.forValue(itemModificator)) {
                SourceEvent.PATTERN -> {
                    pattern?.colorCode!!
                }
                SourceEvent.NOTE -> {
                    itemNote?.colorCode!!
                }
                SourceEvent.PART -> {
                    part?.colorCode!!
                }
                else -> {
                    field
                }
            }
        }

    /**
     * Returns 8 slots: index 0 is the due mileage, 1 the mileage left, 4 the due date and 5 the
     * days left; a slot stays empty when its future value is 0 or less.
     */
    override fun getSubTitles(context: Context): Array<String> {
        val subTitleResult = Array(8, { "" })
        if (periodFutureDate > 0) {
            subTitleResult[4] =
                    (if (isDatePredicted) "\u2248 " else "") +
                            UtilFormat.getAsDate(periodFutureDate)
            // A positive diffDate counts days left. Otherwise diffDateNeg counts days overdue and
            // is shown negative, e.g. diffDate 0 and diffDateNeg 3 give -3; if neither is set, 0
            // is shown.
            var dateDiff = diffDate
            if (dateDiff <= 0) {
                if (diffDateNeg > 0) {
                    dateDiff = -diffDateNeg
                } else {
                    dateDiff = 0
                }
            }
            // The plural form is chosen from the absolute value, so -3 takes the same form as 3,
            // while the number shown keeps its sign.
            subTitleResult[5] = (if (isDatePredicted) "\u2248 " else "") +
                    context.resources.getQuantityString(R.plurals.plural_days, abs(dateDiff), dateDiff)
        }
        if (periodFutureMileage > 0) {
            subTitleResult[0] =
                    (if (isMileagePredicted) "\u2248 " else "") +
                            UtilFormat.getWithMileageUnit(periodFutureMileage)
            subTitleResult[1] =
                    (if (isMileagePredicted) "\u2248 " else "") +
                            UtilFormat.getWithMileageUnit(diffMileage)
        }
        return subTitleResult
    }

    /**
     * A date counts as predicted, and gets the approximation prefix, only when neither a monthly
     * period nor a one-time date is set.
     */
    private val isDatePredicted: Boolean
        get() = !(periodMonth > 0 || periodDateOnce > 0)

    /**
     * Likewise, a mileage counts as predicted only when neither a repeat mileage nor a one-time
     * mileage is set.
     */
    private val isMileagePredicted: Boolean
        get() = !(periodMileage > 0 || periodMileageOnce > 0)

    /**
     * Reads 18 consecutive columns starting at indexStart, so the query's column order must match
     * this sequence exactly; the last read does not advance the index.
     */
    override fun readFields(cur: Cursor, indexStart: Int) {
        var index = indexStart
        id = cur.getInt(index++)
        title = cur.getString(index++)
        color = cur.getInt(index++)
        avatarResId = cur.getInt(index++)
        itemModificator = cur.getInt(index++)
        idVehicle = cur.getInt(index++)
        idParent = cur.getInt(index++)
        periodLastMileage = cur.getInt(index++)
        periodLastDate = cur.getInt(index++)
        periodFutureMileage = cur.getInt(index++)
        periodFutureDate = cur.getInt(index++)
        resource = cur.getInt(index++)
        childCount = cur.getInt(index++)
        diffMileage = cur.getInt(index++)
        diffDate = cur.getInt(index++)
        diffDateNeg = cur.getInt(index++)
        // Stored in the backing field, which the progress getter returns for every source except
        // PART.
        progress = cur.getInt(index++).toFloat()
        sortLevel = cur.getInt(index)
    }

    override fun addObject() {
        // Adding is the only persistence operation that does anything; the other overrides below
        // are no-ops.
        FactoryEvent.addEvent(context, this)
    }

    override fun deleteObject() {
        // Do nothing
    }

    override fun deleteSubjects() {
        // Do nothing
    }

    override fun updateObject() {
        // Do nothing
    }

    override fun addSubjects() {
        // Do nothing
    }

    override fun updateSubjects() {
        // Do nothing
    }

    override fun getChildCountText(context: Context): String? {
        // Do nothing
        return null
    }

    override fun foundExist(): Int {
        // Do nothing
        return -1
    }

    override fun generateLastId() {
        // Do nothing
    }

    override fun getAvatarDrawable(context: Context): Drawable? {
        // Do nothing
        return null
    }

    override fun checkFields() {
        // Do nothing
    }

    override fun checkCount() {
        // Do nothing
    }

    override fun prepareFields() {
        // Do nothing
    }

    override fun initFields() {
        // Do nothing
    }

    override fun initFieldFull() {
        // Do nothing
    }

    /**
     * Must run before loadFields so that the source object matches idParent; an itemModificator
     * value outside the three cases leaves everything unchanged.
     */
    fun updateParentInfo() {
        when (SourceEvent.PATTERN.forValue(itemModificator)) {
            SourceEvent.PATTERN -> {
                updatePatInfo()
            }
            SourceEvent.NOTE -> {
                updateNoteInfo()
            }
            SourceEvent.PART -> {
                updatePartInfo()
            }
        }
    }

    private fun updatePatInfo() {
        // If the pattern is missing, the safe call skips updateCatInfo and idParent becomes -1.
        pattern = FactoryPattern.get(context, idParent)
        pattern?.updateCatInfo()
        // Setting idParent to -1 makes loadFields skip its copying for this event.
        if (pattern == null) {
            idParent = -1
        }
    }

    private fun updateNoteInfo() {
        itemNote = FactoryNote.get(context, idParent)
        if (itemNote == null) {
            idParent = -1
        }
    }

    private fun updatePartInfo() {
        part = FactoryPart.get(context, idParent)
        if (part == null) {
            idParent = -1
        }
    }

    /**
     * Copies display and period settings from the source loaded by updateParentInfo; a
     * non-positive idParent, including -1 from a failed lookup, leaves all fields untouched.
     */
    fun loadFields() {
        if (idParent > 0) {
            when (SourceEvent.PATTERN.forValue(itemModificator)) {
                SourceEvent.PATTERN -> {
                    title = pattern?.title!!
                    avatarResId = pattern?.avatarResId!!
                    // The colour comes from the pattern's category, not from the pattern itself.
                    color = pattern?.category?.colorCode!!
                    idVehicle = pattern?.idVehicle!!

                    periodType = pattern?.periodType!!
                    periodFromFirst = pattern?.periodFromFirst!!
                    periodMileage = pattern?.periodMileage!!
                    periodMonth = pattern?.periodMonth!!
                    periodMileageOnce = pattern?.periodMileageOnce!!
                    periodDateOnce = pattern?.periodDateOnce!!
                }
                SourceEvent.NOTE -> {
                    title = itemNote?.title!!
                    // Notes have no avatar resource, so 0 is stored.
                    avatarResId = 0
                    color = itemNote?.colorCode!!
                    idVehicle = itemNote?.idVehicle!!

                    periodType = itemNote?.periodType!!
                    periodMileage = itemNote?.periodMileage!!
                    periodMonth = itemNote?.periodMonth!!
                    periodMileageOnce = itemNote?.periodMileageOnce!!
                    periodDateOnce = itemNote?.periodDateOnce!!
                }
                SourceEvent.PART -> {
                    // For example, a part titled Filter with progress 40 gives Filter - 40.0%,
                    // since the progress is a Float.
                    title = part?.title!! + " - ${part?.progress}%"
                    avatarResId = part?.avatarResId!!
                    color = AppConst.colorSelection
                    idVehicle = part?.idVehicle!!

                    // A part event has only a one-time mileage target; the repeat periods and the
                    // one-time date are zeroed, so the date subtitles count as predicted.
                    periodType = 4
                    // Due mileage is the last recorded mileage plus the part's recycle mileage
                    // minus the mileage it has already covered, e.g. 50000 + 10000 - 3000 = 57000.
                    periodMileageOnce =
                            (AddData.calcExp.allLastMileage + part?.recycleMileage!!) -
                                    part?.totalMileage!!
                    periodMileage = 0
                    periodMonth = 0f
                    periodDateOnce = 0
                }
            }
        }
    }

    companion object {

        /**
         * Each access to these getters builds a new Comparator; this one orders events by
         * sortLevel, as read from the cursor.
         */
        val originalComparator: Comparator<ItemEvent>
            get() = Comparator { e1, e2 -> e1.sortLevel.compareTo(e2.sortLevel) }

        /**
         * Events with a positive due date sort before those without one and earlier dates sort
         * first, e.g. 100 against 200 gives -1 while 0 against 200 gives 1. Missed events are then
         * moved ahead of events that are not missed.
         */
        val dateComparator: Comparator<ItemEvent>
            get() = Comparator { e1, e2 ->

                var result = 1

                if (e1.periodFutureDate > 0) {
                    if (e1.periodFutureDate < e2.periodFutureDate || e2.periodFutureDate <= 0) {
                        result = -1
                    }
                }

                if (e1.periodFutureDate > 0) {
                    if (e2.periodFutureDate > 0 && e1.periodFutureDate > e2.periodFutureDate) {
                        result = 1
                    }
                }

                // When e1 would come first but only e2 is missed, e2 comes first instead.
                if (result == -1 && !e1.isMissed && e2.isMissed) {
                    result = 1
                }
                if (e1.isMissed && !e2.isMissed) {
                    result = -1
                }

                // Equal due dates, or both events missed, count as equal whatever was decided
                // above.
                if (e1.periodFutureDate == e2.periodFutureDate ||
                        (e1.isMissed && e2.isMissed)) {
                    result = 0
                }
                result
            }

        /**
         * Follows the same steps as dateComparator, using periodFutureMileage in place of
         * periodFutureDate.
         */
        val mileageComparator: Comparator<ItemEvent>
            get() = Comparator { e1, e2 ->
                var result = 1

                if (e1.periodFutureMileage > 0) {
                    if (e1.periodFutureMileage < e2.periodFutureMileage || e2.periodFutureMileage <= 0) {
                        result = -1
                    }
                }

                if (e1.periodFutureMileage > 0) {
                    if (e1.periodFutureMileage > e2.periodFutureMileage &&
                            e2.periodFutureMileage > 0) {
                        result = 1
                    }
                }

                if (result == -1 && !e1.isMissed && e2.isMissed) {
                    result = 1
                }
                if (e1.isMissed && !e2.isMissed) {
                    result = -1
                }

                if (e1.periodFutureMileage == e2.periodFutureMileage ||
                        (e1.isMissed && e2.isMissed)) {
                    result = 0
                }
                result
            }
    }
}
