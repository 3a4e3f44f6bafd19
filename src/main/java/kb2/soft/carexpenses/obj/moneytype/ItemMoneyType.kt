/*
 * Models one money type: a title, a unit, whether the unit goes before or after the amount, and
 * the two rate values equivalent and equivalentOriginal. It fills itself from a database cursor or
 * from a parsed text row and writes itself back out as text fields. It passes add, update and
 * delete to FactoryMoneyType. foundExist compares the item with all stored items and takes over
 * the id of a match. Most of the Item hooks are overridden with empty bodies.
 */
package kb2.soft.carexpenses.obj.moneytype

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class ItemMoneyType(context: Context) : Item(context), ItemListInterface, ItemExportInterface {

    override var id = 0
    override var title: String = ""
    /**
     * The getter ignores the backing field, so assigned values are never returned. Example: unit
     * "$", equivalent 2.5, order 0 gives "$ 2.5 = " plus the formatted equivalentOriginal. Order 1
     * gives "2.5 $ = ...", and any other order omits the unit.
     */
    override var subTitle: String = ""
        get() {
            var str = ""
            if (order == 0)
                str += "$unit "
            str = str + equivalent.toString()
            if (order == 1)
                str = "$str $unit"

            str = "$str = " + UtilFormat.getWithCurrency(equivalentOriginal)
            return str
        }
    var importId = 0
    var unit: String = ""
    var order: Int = 0 // 0-before, 1-after
    var equivalent: Float = 1f
    var equivalentOriginal: Float = 1f
    override var avatarResId = -1
    override var childCount = -1
    override var progress = -1f
    override var color = AppConst.colorSelection
    override val imageCount: Int = 0
    override val itemModificator: Int = -1
    override val subItems: List<ItemListInterface>? = null
    override val subTitleHighLight: BooleanArray? = null
    override val avatarLayoutResId: Int = R.drawable.round_layout
    override val avatarResBase: String? = null
    override val colorCode: Int = -1
    override val periodWhen: Int = -1

    /**
     * Has no backing field of its own; it always returns the current unit.
     */
    override val avatarString: String
        get() = unit

    init {
        objectType = 8
    }

    override fun getAvatarDrawable(context: Context): Drawable? {
        return null
    }

    override fun getSubTitles(context: Context): Array<String>? {
        return null
    }

    override fun getChildCountText(context: Context): String? {
        return null
    }

    override fun initFields() {

    }

    /**
     * Expects six consecutive columns starting at offset, in this order: id, title, unit, order,
     * equivalent, equivalentOriginal.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        title = cursor.getString(offset + 1)
        unit = cursor.getString(offset + 2)
        order = cursor.getInt(offset + 3)
        equivalent = cursor.getFloat(offset + 4)
        equivalentOriginal = cursor.getFloat(offset + 5)
    }

    override fun addObject() {
        FactoryMoneyType.addMoneyType(context, this)
    }

    override fun addSubjects() {

    }

    /**
     * A zero in either rate is replaced with 1, so a stored ratio never has a zero side; negative
     * values pass through unchanged.
     */
    override fun checkFields() {
        if (equivalentOriginal == 0f)
            equivalentOriginal = 1f
        if (equivalent == 0f)
            equivalent = 1f
    }

    override fun checkCount() {

    }

    override fun prepareFields() {

    }

    override fun updateObject() {
        FactoryMoneyType.updateMoneyType(context, this)
    }

    override fun updateSubjects() {

    }

    override fun deleteObject() {
        FactoryMoneyType.deleteMoneyType(context, id)
    }

    override fun deleteSubjects() {

    }

    override fun initFieldFull() {

    }

    override fun generateLastId() {

    }

    /**
     * Title and unit match ignoring case, while order and both rates must be exactly equal. On a
     * match, the found id is also written into this item's id; 0 means no match.
     */
    override fun foundExist(): Int {
        val moneys = FactoryMoneyType.getAll(context, false)
        for (moneyType in moneys) {
            if (moneyType.title.equals(title, true) && moneyType.unit.equals(unit, true) &&
                moneyType.order == order && moneyType.equivalent == equivalent && moneyType.equivalentOriginal == equivalentOriginal) {
                id = moneyType.id
                return id
            }
        }
        return 0
    }

    /**
     * Pairs header names with values by index. Header columns beyond the end of values are
     * skipped, and unknown names are ignored. Both sides are trimmed of whitespace and control
     * characters.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        var resultOk = false
        if (header.isNotEmpty() && values.isNotEmpty()) {
            for (i in header.indices) {
                if (i > values.size - 1)
                    continue
                val property = values[i].trim { it <= ' ' }
                val propName = header[i].trim { it <= ' ' }
                when {
                    propName.equals("name", true) -> title = property
                    propName.equals("unit", true) -> unit = property
                    // The second test uses the untrimmed header, so it only matches the text
                    // "order " with its trailing space, ignoring case.
                    propName.equals("order_currency", true) || header[i].equals("order ", true) -> order = property.toInt()
                    // The decimal separator is passed through replaceSeparator before toFloat.
                    // Malformed numbers in this and the other numeric branches throw
                    // NumberFormatException instead of returning false.
                    propName.equals("equal", true) -> equivalent = UtilString.replaceSeparator(property, separator).toFloat()
                    propName.equals("equal_orig", true) -> equivalentOriginal = UtilString.replaceSeparator(property, separator).toFloat()
                }
            }
            // Returns true whenever both arrays are non-empty, even if no header name matched.
            resultOk = true
        }
        return resultOk
    }

    /**
     * Writes the same keys that parse reads, except "order " and the padded "name". The block ends
     * with a CRLF and starts with a section line only when wantHeader is set.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        return StringBuilder(
            (if (wantHeader) "### money_type info\r\n" else "") +
            (UtilString.getField("name     ", title, wantHeader)) +
            (UtilString.getField("unit", unit, wantHeader)) +
            (UtilString.getField("order_currency", order, wantHeader)) +
            (UtilString.getField("equal", equivalent, wantHeader)) +
            (UtilString.getFieldLast("equal_orig", equivalentOriginal, wantHeader)) +
            "\r\n"
        )
    }


}
