/*
 * Represents one menu entry. It is filled either from a database cursor through readFields or
 * directly through the companion build overloads, and it is stored through FactoryMenu. The
 * entry's place decides which sub-page titles it offers; these come from string resources, the
 * current vehicle's fuel mode or settings cards. For export, getFields writes a subset of fields
 * under named columns, and parse reads them back by header name. Parsed ids go into importedId and
 * importedIdParent, while id and idParent stay unchanged.
 */
package kb2.soft.carexpenses.obj.menu

import android.content.Context
import android.database.Cursor
import androidx.core.util.Pair
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.toBooleanOrDefault
import kb2.soft.carexpenses.tool.toIntOrDefault
import kb2.soft.carexpenses.tool.UtilString

class ItemMenu(context: Context) : Item(context), ItemExportInterface {

    var type = 0
    var id = 0
    var idParent = 0
    var place: Place = Place.NONE
    var isEnabled = true
    var isLocked = false
    var isBase = false
    var isVisible = true
    var needCheck = 0
    var position = 0
    var title: String = ""
    var subTitle: String = ""
    var avatarRes: String = ""
    var parentTitle: String = ""
    var notifyCount = 0
    /**
     * Set only by parse from the "_id" column and kept apart from id, so an imported row does not
     * overwrite this object's own id.
     */
    var importedId = 0
    /**
     * Set only by parse from the "id_parent" column, kept apart from idParent in the same way.
     */
    var importedIdParent = 0

    override fun initFields() {}

    override fun initFieldFull() {}

    /**
     * Reads fourteen consecutive columns starting at fPosition, in this exact order, advancing a
     * local copy of the index after each read. A cursor whose projection differs in order or count
     * shifts every later field. Flags count as true only when the stored value is exactly 1, so 2
     * reads as false.
     */
    override fun readFields(cursor: Cursor, fPosition: Int) {
        var fPosition = fPosition
        id = cursor.getInt(fPosition++)
        idParent = cursor.getInt(fPosition++)
        type = cursor.getInt(fPosition++)
        // Converts the stored integer into a Place through the enum's forValue, called on the NONE
        // constant.
        place = Place.NONE.forValue(cursor.getInt(fPosition++))
        isEnabled = cursor.getInt(fPosition++) == 1
        needCheck = cursor.getInt(fPosition++)
        isLocked = cursor.getInt(fPosition++) == 1
        isBase = cursor.getInt(fPosition++) == 1
        isVisible = cursor.getInt(fPosition++) == 1
        position = cursor.getInt(fPosition++)
        notifyCount = cursor.getInt(fPosition++)
        title = cursor.getString(fPosition++)
        subTitle = cursor.getString(fPosition++)
        avatarRes = cursor.getString(fPosition++)
    }

    override fun prepareFields() {}

    override fun checkFields() {}

    override fun addObject() {
        FactoryMenu.addMenu(context, this)
    }

    override fun updateObject() {
        FactoryMenu.updateMenu(context, this)
    }

    override fun deleteObject() {
        FactoryMenu.deleteMenu(context, this)
    }

    override fun addSubjects() {}

    override fun updateSubjects() {}

    override fun deleteSubjects() {}

    override fun checkCount() {}

    /**
     * Replaces id with the value FactoryMenu reports as the last id.
     */
    override fun generateLastId() {
        id = FactoryMenu.getLastId(context)
    }

    // Chainable variant of the idParent setter
    fun setIdParent_2
                (idParent: Int): ItemMenu {
        this.idParent = idParent
        return this
    }

    /**
     * True only for type 1 entries whose place is one of the six places that getSubPagesTitles
     * handles by name.
     */
    fun haveSubPages(): Boolean {
        return type == 1 && (place === Place.T_MENU_STAT_EXP || place === Place.T_MENU_STAT_FUEL || place === Place.T_MENU_CHART_EXP || place === Place.T_MENU_CHART_FUEL || place === Place.T_MENU_HOME_EXP || place === Place.T_MENU_HOME_FUEL)
    }

    /**
     * Picks a title array according to place and pairs each title with its zero-based position.
     */
    fun getSubPagesTitles(context: Context): ArrayList<Pair<Int, String>> {
        val titles = ArrayList<Pair<Int, String>>()
        val ret: Array<String>
        when (place) {
            Place.T_MENU_HOME_EXP -> ret = context.resources.getStringArray(R.array.home_exp_array)
            Place.T_MENU_HOME_FUEL -> {
                val arrayB = context.resources.getStringArray(R.array.home_fuel_bi_array)
                val arrayO = context.resources.getStringArray(R.array.home_fuel_one_array)
                // A bi-fuel current vehicle gets the bi-fuel title set, and any other vehicle gets
                // the single-fuel set.
                ret = if (FactoryVehicle.getCurrentVeh(context).isBiFuel) {
                    arrayB
                } else {
                    arrayO
                }
            }
            Place.T_MENU_CHART_EXP -> ret = context.resources.getStringArray(R.array.graph_exp_header_array)
            Place.T_MENU_CHART_FUEL -> ret = context.resources.getStringArray(R.array.graph_fuel_header_array)
            Place.T_MENU_STAT_EXP -> {
                // Titles come from the settings cards stored for this place and the current
                // vehicle's id, so their count depends on the saved settings.
                val settCards = FactorySett.getSettCards(context, place, FactoryVehicle.getCurrentVeh(context).id)
                ret = FactorySett.getTitlesForSettCards(context, settCards).toTypedArray()
            }
            Place.T_MENU_STAT_FUEL -> {
                val calculator = context.resources.getString(R.string.calculator)
                val summary = context.resources.getString(R.string.summary)
                val detail = context.resources.getString(R.string.detail)
                // Fuel statistics offer two pages, overview and detail.
                ret = arrayOf(context.resources.getString(R.string.overview), context.resources.getString(R.string.detail))
            }
            else -> ret = arrayOf(context.resources.getString(R.string.calculator), context.resources.getString(R.string.summary), context.resources.getString(R.string.detail))
        }
        // For example, ["A", "B"] yields (0, "A") and (1, "B").
        for ((i, s) in ret.withIndex()) {
            titles.add(Pair(i, s))
        }
        return titles
    }

    /**
     * Applies the same type == 1 test that haveSubPages starts with.
     */
    fun isBasable(): Boolean {
        return type == 1
    }

    /**
     * Returns false only when header or value is empty. Otherwise it returns true, even if no
     * header name matched.
     */
    override fun parse(header: Array<String>, value: Array<String>, delimiter: String): Boolean {
        if (header.size == 0 || value.size == 0) return false
        for (fieldSize in header.indices) {
            // Skips header columns that have no matching value. For example, 8 headers with 6
            // values leave the last 2 headers unread.
            if (fieldSize <= value.size - 1) {
                // Trims every character up to and including space, which covers control characters
                // such as a trailing carriage return.
                val field = value[fieldSize].trim { it <= ' ' }
                val h = header[fieldSize].trim { it <= ' ' }
                if (h.equals("_id", ignoreCase = true)) {
                    importedId = field.toIntOrDefault()
                } else if (h.equals("id_parent", ignoreCase = true)) {
                    importedIdParent = field.toIntOrDefault()
                } else if (h.equals("action", ignoreCase = true)) {
                    // Changes place only when the field parses as an integer, so a non-numeric
                    // "action" keeps the previous place.
                    field.toIntOrNull()?.let { place = Place.NONE.forValue(it) }
                } else if (h.equals("title", ignoreCase = true)) {
                    title = field
                } else if (h.equals("base", ignoreCase = true)) {
                    // Boolean columns go through toBooleanOrDefault, so the 1 or 0 that getFields
                    // writes must be understood by that helper to round-trip.
                    isBase = field.toBooleanOrDefault()
                } else if (h.equals("need_check", ignoreCase = true)) {
                    needCheck = field.toIntOrDefault()
                } else if (h.equals("visible", ignoreCase = true)) {
                    isVisible = field.toBooleanOrDefault()
                } else if (h.equals("position", ignoreCase = true)) {
                    position = field.toIntOrDefault()
                }
            }
        }
        return true
    }

    /**
     * Writes _id, id_parent, action, base, need_check, visible, position and title, using the same
     * column names parse looks for. Type, enabled, locked, notify count, subtitle and avatar are
     * not exported.
     */
    override fun getFields(forAll: Boolean, vehName: String?, withHeader: Boolean): StringBuilder {
        var s = StringBuilder()
        // With a header requested, a section marker line comes first.
        if (withHeader) s = StringBuilder(s.toString() + "### menu (fm) info\r\n")
        s = StringBuilder(s.toString() + UtilString.getField("_id", id, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("id_parent", idParent, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("action", place.value, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("base", if (isBase) 1 else 0, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("need_check", needCheck, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("visible", if (isVisible) 1 else 0, withHeader))
        s = StringBuilder(s.toString() + UtilString.getField("position", position, withHeader))
        // Title goes last through getFieldLast, followed by CRLF to end the record.
        s = StringBuilder(s.toString() + UtilString.getFieldLast("title", title, withHeader) + "\r\n")
        return s
    }

    companion object {
        /**
         * Sets objectType before readFull, so the base class reads this row as a menu object.
         */
        fun build(context: Context, cursor: Cursor): ItemMenu {
            val item = ItemMenu(context)
            item.objectType = 14
            item.readFull(cursor)
            return item
        }

        /**
         * Builds an entry that is not backed by a database row. Its id stays 0, and the fields not
         * passed here keep their declared defaults.
         */
        fun build(context: Context, title: String, type: Int, action: Place, position: Int, res: String): ItemMenu {
            val item = ItemMenu(context)
            item.objectType = 14
            item.title = title
            item.type = type
            item.place = action
            item.position = position
            item.avatarRes = res
            return item
        }
    }
}
