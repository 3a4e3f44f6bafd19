/*
 * Represents one fuel type as a list row and as an import/export record. readFields fills it from
 * a database cursor starting at a column offset, parse fills it from a header row and a value row,
 * and getFields writes it back as text. initFields must run before parseContainsText, which
 * searches the semicolon-separated pieces of title and subTitle. Saving, updating and deleting go
 * through FactoryFuelType. checkCount stores the refill count, and checkDelete turns that count
 * into its result code.
 */
package kb2.soft.carexpenses.obj.fueltype

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.fuel.TankFuelType
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.tool.UtilString

class ItemFuelType(context: Context) : Item(context), ItemListInterface, ItemExportInterface {
    override var id = 0
    override var title: String = ""
    override var subTitle: String = ""
    override val subTitleHighLight: BooleanArray? = null
    override var avatarResId: Int = -1
    override var childCount: Int = 0
    override val imageCount = 0
    override var progress = -1f
    // the stored value is kept, but the displayed color depends on the tank
    override var color: Int = 0
        get() = if (tankNumb === TankFuelType.FIRST)
            AppConst.colorFuel0
        else
            AppConst.colorFuel1
    override val itemModificator = -1
    override val avatarLayoutResId = R.drawable.round_layout
    override val avatarString: String get() = title
    override val avatarResBase: String? = null
    override val colorCode: Int = -1
    override val periodWhen = -1
    override val subItems: List<ItemListInterface>? = null

    var tankNumb: TankFuelType = TankFuelType.FIRST
    var lastPrice: Float = 0F
    /**
     * Keeps the id found in the import file apart from id, which foundExist or generateLastId sets
     * afterwards.
     */
    var importId: Int = -1 // id read on import
    // parsing
    private var parseValues: List<String> = emptyList()

    init {
        objectType = 7
    }

    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        // The columns after id must come in the order title, subTitle, tank, price, color. The
        // trim lambda strips spaces and control characters from both ends.
        title = cursor.getString(offset + 1).trim { it <= ' ' }
        subTitle = cursor.getString(offset + 2).trim { it <= ' ' }
        tankNumb = TankFuelType.FIRST.forValue(cursor.getInt(offset + 3))
        lastPrice = cursor.getFloat(offset + 4)
        color = cursor.getInt(offset + 5)
    }

    override fun getSubTitles(context: Context): Array<String>? = null

    override fun getAvatarDrawable(context: Context): Drawable? = null

    override fun getChildCountText(context: Context): String? = null

    override fun addObject() = FactoryFuelType.addFuelType(context, this)

    override fun initFields() {
        // For title "Diesel" and subTitle "DT;D", the pieces are ["Diesel", "DT", "D"]. An empty
        // subTitle leaves an empty last piece.
        parseValues = (title + ";" + subTitle).split(";")
    }

    override fun prepareFields() {}

    override fun checkFields() {}

    fun parseContainsText(text: String): Boolean {
        for (s in parseValues) {
            // This is a case-sensitive substring test on both trimmed strings. Blank text matches
            // any piece. If initFields has not run, the list is empty and the result is false.
            if (s.replace(";", "").trim { it <= ' ' }.contains(text.trim { it <= ' ' })) {
                return true
            }
        }
        return false
    }

    override fun initFieldFull() {
        checkCount()
    }

    override fun checkCount() {
        // Only the number of refills whose id_fueltype equals this id is kept.
        childCount = FactoryRefill.getFilteredSorted(context,
            "_id",
            "id_fueltype=? ",
            arrayOf(id.toString())).size
    }

    override fun checkDelete(): Int {
        // childCount stays 0 unless checkCount has run, for example through initFieldFull, so call
        // that first.
        return if (childCount > 0) 5 else 0
    }

    override fun updateObject() = FactoryFuelType.updateFuelType(context, this)

    override fun deleteObject() = FactoryFuelType.deleteFuelType(context, id)

    override fun addSubjects() {}

    override fun updateSubjects() {}

    override fun deleteSubjects() {}

    /**
     * Finds the first stored fuel type with the same title (ignoring case), tank and tank-derived
     * color, and takes over its id. It returns 0 when there is no match.
     */
    override fun foundExist(): Int {
        var idRes = 0
        val list = FactoryFuelType.getFuelTypes(context)
        for (i in list) {
            if (i.avatarString.equals(avatarString, ignoreCase = true)
                &&
                i.title.equals(title, ignoreCase = true)
                &&
                i.tankNumb === tankNumb
                &&
                i.color == color
            ) {
                idRes = i.id
                id = i.id
                return idRes
            }
        }

        return idRes
    }

    override fun generateLastId() {
        id = FactoryFuelType.getLastId(context)
    }

    /**
     * Values are paired with headers by position, and header names are compared after trimming and
     * ignoring case. Headers without a value are skipped, and so are unknown names. A malformed
     * number in _id, color or last_price throws NumberFormatException.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.isNotEmpty() && values.isNotEmpty()) {
            var field: String
            var value: String
            for (i in header.indices) {
                if (i <= values.size - 1) {
                    value = values[i].trim { it <= ' ' }
                    field = header[i].trim { it <= ' ' }
                    if (field.equals("_id", ignoreCase = true)) {
                        importId = value.toInt()
                        continue
                    }
                    if (field.equals("name", ignoreCase = true)) {
                        title = value
                        continue
                    }
                    if (field.equals("parse", ignoreCase = true)) {
                        subTitle = value
                        continue
                    }
                    if (field.equals("tank_numb", ignoreCase = true)) {
                        tankNumb = TankFuelType.FIRST.forValue(value)
                        continue
                    }
                    if (field.equals("last_price", ignoreCase = true)) {
                        lastPrice = UtilString.replaceSeparator(value, separator).toFloat()
                        continue
                    }
                    if (field.equals("color", ignoreCase = true)) {
                        color = value.toInt()
                        continue
                    }
                }
            }
            if (title.isEmpty() && avatarString.isNotEmpty())
                title = avatarString

            // Succeeds only when a non-empty name was set, either from the file or before the
            // call.
            return avatarString.isNotEmpty()
        } else
            return false
    }

    /**
     * Writes a header line when wantHeader is set, then _id, name, parse, tank_numb and color.
     * getFieldLast ends the record, and a CRLF line break follows it.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var result = ""
        if (wantHeader)
            result = result + "### fuel_type info\r\n"
        result = result + UtilString.getField("_id", id, wantHeader)
        result = result + UtilString.getField("name     ", title, wantHeader)
        result = result + UtilString.getField("parse                          ", subTitle, wantHeader)
        result = result + UtilString.getField("tank_numb", tankNumb.value, wantHeader)
        result = result + UtilString.getFieldLast("color", color, wantHeader) + "\r\n"

        return StringBuilder(result)
    }
}
