/*
 * Holds a per-vehicle setting whose subclass-specific content is kept as one serialized string in
 * value. Rows arrive through readFields and imported text through parse. initFields then lets the
 * subclass decode value and run checkValues. prepareFields re-encodes the state before storage,
 * getFields writes it out for export, and storage itself goes through FactorySett.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilString

abstract class ItemSett(context: Context) : Item(context), ItemExportInterface {

    var id = 0
    var idVehicle: Int
    var type = SettType.CARDS
    var place = Place.NONE
    var position = 0
    var updated = 0  // 1 => needs update
    var value = ""
    var importVehicleName = ""

    abstract val serializedValue: String

    abstract fun parseSerializedValue(value: String)

    abstract fun getExportHeader(): String

    init {
        // Every new instance starts bound to the vehicle that is current at construction time;
        // readFields or checkFields may replace it.
        idVehicle = FactoryVehicle.getCurrentVeh(context).id
    }

    override fun readFields(cursor: Cursor, offset: Int) {
        // Columns are read in fixed order from offset: id, vehicle, type, place, position,
        // updated, value, so the query's column order must match.
        var i = offset
        id = cursor.getInt(i++)
        idVehicle = cursor.getInt(i++)
        type = SettType.CARDS.forValue(cursor.getInt(i++))
        place = Place.NONE.forValue(cursor.getInt(i++))
        position = cursor.getInt(i++)
        updated = cursor.getInt(i++)
        value = cursor.getString(i)
    }

    override fun addObject() {
        FactorySett.add(context, this)
    }

    override fun updateObject() {
        FactorySett.update(context, this)
    }

    override fun deleteObject() {
        FactorySett.delete(context, this)
    }

    override fun addSubjects() {
    }

    override fun updateSubjects() {
    }

    override fun deleteSubjects() {
    }

    override fun generateLastId() {
    }

    override fun initFields() {
        // Decoding must come before checkValues, which subclasses can override to check the
        // decoded state.
        parseSerializedValue(value)
        checkValues()
    }

    open fun checkValues() {
    }

    override fun checkFields() {
        // Zero marks a missing vehicle and is replaced by the current one.
        if (idVehicle == 0) {
            idVehicle = FactoryVehicle.getCurrentVeh(context).id
        }
    }

    override fun prepareFields() {
        value = serializedValue
    }

    /**
     * Unlike addObject, this refreshes value from serializedValue first, so the stored text
     * matches the in-memory state.
     */
    override fun add() {
        prepareFields()
        FactorySett.add(context, this)
    }

    fun setNeedUpdated() {
        updated = 1
    }

    fun setJustUpdated() {
        updated = 0
    }

    fun needUpdated(): Boolean {
        return updated == 1
    }

    /**
     * Headers and values pair by index, and headers without a matching value or with unknown names
     * are skipped. A non-numeric place or position makes toInt throw. When either array is empty
     * it returns false and initFields is not called.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.isNotEmpty() && values.isNotEmpty()) {
            for (i in header.indices) {
                if (i <= values.size - 1) {
                    // The trim predicate strips spaces and all control characters from both ends.
                    val value = values[i].trim { it <= ' ' }
                    val field = header[i].trim { it <= ' ' }
                    if (field.equals("vehicle", ignoreCase = true)) {
                        // An empty vehicle column is kept as the text "0" rather than an empty
                        // name.
                        importVehicleName = if (value.isEmpty()) "0" else value
                    } else if (field.equals("type", ignoreCase = true)) {
                        type = SettType.CARDS.forValue(value)
                    } else if (field.equals("place", ignoreCase = true)) {
                        place = Place.NONE.forValue(value.toInt())
                    } else if (field.equals("position", ignoreCase = true)) {
                        position = value.toInt()
                    } else if (field.equals("value", ignoreCase = true)) {
                        this.value = value
                    }
                }
            }
            initFields()
            return true
        }
        return false
    }

    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var stringBuilder = StringBuilder()
        // With wantHeader, a "### " line carrying the subclass header comes before the field line,
        // and both end in CRLF.
        if (wantHeader) stringBuilder = stringBuilder.append("### ").append(getExportHeader()).append("\r\n")
        stringBuilder = stringBuilder
                .append(UtilString.getField("vehicle", vehicleName!!, wantHeader))
                .append(UtilString.getField("type", type.value, wantHeader))
                .append(UtilString.getField("place", place.value, wantHeader))
                .append(UtilString.getField("position", position, wantHeader))
                .append(UtilString.getFieldLast("value", serializedValue, wantHeader))
                .append("\r\n")
        return stringBuilder
    }
}
