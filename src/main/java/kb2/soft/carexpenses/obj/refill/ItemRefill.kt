/*
 * Models one fuel record: a refill, waypoint, checkpoint or known tank rest, with its mileage,
 * volume, price, cost and per-tank consumption. The constructor fills defaults from the current
 * vehicle and from the last refill. readFields loads a database row and initFields then derives
 * totals, flags and the fuel type, so initFields must follow readFields. parse reads an import row
 * into the same fields, and getFields turns the record back into a text row, calling prepareFields
 * first so that the date and fuel type are set. checkFields normalises the money fields and the
 * mark, and addObject, updateObject and deleteObject pass the record to FactoryRefill.
 */
package kb2.soft.carexpenses.obj.refill

import android.content.Context
import android.database.Cursor

import java.util.Calendar
import java.util.Locale

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.RefillStage
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListRefillInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kb2.soft.carexpenses.tool.toIntOrDefault

/**
 * Its state is mostly public vars that the factory, import and list code read and write directly.
 * The list interface exposes the tank weights and the fuel type colour through color, progress and
 * consumptionColor.
 */
class ItemRefill(context: Context) : Item(context), ItemListRefillInterface, ItemExportInterface {
    override var id = 0
    override var dateCalendar: Calendar = Calendar.getInstance()
    override var note = ""
    override var mileage = 0
    override var mileageAdd = 0
    override var volume = 0.0f
    override var price = 0.0f
    override var cost = 0.0f

    var date = 0
    /**
     * Indexed by TankNumber values; readFields fills only the FIRST and SECOND slots, and
     * initFields stores their sum in the BOTH slot that consumption and tripCost read.
     */
    var consumptions = FloatArray(TankNumber.BOTH.size())
    var tripCosts = FloatArray(TankNumber.BOTH.size())
    var idVehicle = 0
    override var isMissed = false
    var fuelType: ItemFuelType? = null

    /**
     * Snapshot of mileage taken in initFields, next to mileageAddClone, so the value as loaded
     * stays available after edits.
     */
    var mileageClone = 0
    var milAdd = false
    var checkpoint = false
    var fullTank = false
    var idFuelType = 0
    override val consumption: Float
        get() = consumptions[TankNumber.BOTH.value]
    override val tripCost: Float
        get() = tripCosts[TankNumber.BOTH.value]
    override var usedTank = TankUsed.BOTH

    /**
     * Stays true unless the optional extra cursor column says otherwise; initFields resolves a
     * fuel type only while this is true.
     */
    private var isFuel = true
    var refillType = ""
    var mark = RefillMark.NONE
    var currentTank = TankNumber.FIRST
    var volumeRest = -1f
    /**
     * checkFields resets any value outside the range (0, 2] to 1.
     */
    var mileageCoefficient = 1f

    var infoFuelTypeColor = 0
    var infoWeight0 = 1
    var infoWeight1 = 1
    var infoWeightVoid = 1

    override var isTankRestKnown = false

    var mileageAddClone = 0
    var mileageAddRecalculated = 0
    var importIdFuelType = 0
    var importVehicleName = ""
    var importVehicleFound = false
    var importIdVehicle = 0
    var stage = RefillStage.BEFORE

    var mileageForMileagePerday = 0
    var tempConsumption = 0f
    var tempTripCost = 0f
    var tempVolumePerDay = 0f
    var tempMileagePerDay = 0f
    var dayDiff = 0


    /**
     * With record auto substitution on, a new record inherits the mark, full tank flag, checkpoint
     * flag and used tank of the last refill; with it off these fall back to NONE, false and BOTH.
     * The last fuel type id is copied only when addNoEdit is set.
     */
    init {
        objectType = 9
        dateCalendar = Calendar.getInstance()
        idVehicle = FactoryVehicle.getCurrentVeh(context).id
        milAdd = FactoryVehicle.getCurrentVeh(context).mileageAddMethod == 1
        mileageCoefficient = FactoryVehicle.getCurrentVeh(context).mileageCoef
        mark = if (AppSett.recordAutoSubstitution) AddData.lastRefillMark else RefillMark.NONE
        fullTank = AppSett.recordAutoSubstitution && AddData.lastRefillIsFull
        checkpoint = AppSett.recordAutoSubstitution && AddData.lastRefillIsCheckpoint
        usedTank = if (AppSett.recordAutoSubstitution) AddData.lastRefillUsedTank else TankUsed.BOTH
        idFuelType = if (addNoEdit) AddData.lastRefillIdFuelType else 0
    }

    /**
     * Only a zero infoFuelTypeColor gives colorFuel0; every other value gives colorFuel1.
     */
    override val color: Int get() {
        return if (infoFuelTypeColor == 0) AppConst.colorFuel0 else AppConst.colorFuel1
    }

    override val progress: IntArray
        get() = intArrayOf(infoWeight0, infoWeight1, infoWeightVoid)

    /**
     * Waypoints carry no fuel, so they show an empty fuel type name even when a fuel type is
     * attached.
     */
    override fun getFuelTypeName(context: Context): String {
        if (fuelType != null && mark != RefillMark.WAYPOINT_DM) {
            return fuelType!!.title
        }
        return ""
    }

    /**
     * Weights 3 and 2 give colorFuel2Light, 0 and 0 fall back to the fuel type colour, 0 and 4
     * give colorFuel1Light, and 3 and 0 reach the final return, colorFuel0Light.
     */
    override val consumptionColor: Int get() {
        if (infoWeight0 > 0 && infoWeight1 > 0) {
            return AppConst.colorFuel2Light
        } else if (infoWeight0 == 0 && infoWeight1 == 0) {
            return if (infoFuelTypeColor == 0) {
                AppConst.colorFuel0Light
            } else {
                AppConst.colorFuel1Light
            }
        } else if (infoWeight0 == 0) {
            return AppConst.colorFuel1Light
        }
        return AppConst.colorFuel0Light
    }

    /**
     * Writes the columns in the order that parse accepts by name, with a header line first when
     * wantHeader is set. The vehicle column appears only when forAll is false, and vehicleName
     * must then be non-null.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var s = ""
        prepareFields()
        if (wantHeader) {
            val vehName = if (forAll) "" else " (${vehicleName!!})"
            s = "### records info$vehName\r\n"
        }
        if (!forAll) s += UtilString.getField("vehicle", vehicleName!!, wantHeader)
        s += UtilString.getField("date     ", date, wantHeader)
        s += UtilString.getField("note                                               ", note, wantHeader)
        s += UtilString.getField("mileage", mileage, wantHeader)
        s += UtilString.getField("volume", volume, wantHeader)
        s += UtilString.getField("volumecost", price, wantHeader)
        s += UtilString.getField("cost", cost, wantHeader)
        s += UtilString.getField("id_fueltype", fuelType!!.id, wantHeader)
        s += UtilString.getField("type", fuelType!!.avatarString, wantHeader)
        s += UtilString.getField("mark", mark.value, wantHeader)
        s += UtilString.getField("mileageadd", mileageAdd, wantHeader)
        s += UtilString.getField("current_tank", currentTank.value, wantHeader)
        s += UtilString.getField("used_tank", usedTank.value, wantHeader)
        s += UtilString.getField("tankvolume", volumeRest, wantHeader)
        s += UtilString.getField("volumemileage", consumptions[TankNumber.FIRST.value], wantHeader)
        s += UtilString.getField("costmileage", tripCosts[TankNumber.FIRST.value], wantHeader)
        s += UtilString.getField("volumemileage_1", consumptions[TankNumber.SECOND.value], wantHeader)
        s += UtilString.getField("costmileage_1", tripCosts[TankNumber.SECOND.value], wantHeader)
        s += UtilString.getField("mil_coef", mileageCoefficient, wantHeader)
        s += UtilString.getFieldLast("missed", if (isMissed) 1 else 0, wantHeader)
        s += "\r\n"
        return StringBuilder(s)
    }

    override fun initFieldFull() {}
    /**
     * Reads 21 fixed columns starting at offset, in the order of the select that FactoryRefill
     * builds. initFields must run afterwards to fill the BOTH totals and the mark-derived flags.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        date = cursor.getInt(offset + 1)
        idVehicle = cursor.getInt(offset + 2)
        note = cursor.getString(offset + 3)
        mileage = cursor.getInt(offset + 4)
        volume = cursor.getFloat(offset + 5)
        price = cursor.getFloat(offset + 6)
        cost = cursor.getFloat(offset + 7)
        refillType = cursor.getString(offset + 8)
        idFuelType = cursor.getInt(offset + 9)
        mark = RefillMark.REFILL_DV.forValue(cursor.getInt(offset + 10))
        mileageAdd = cursor.getInt(offset + 11)
        currentTank = TankNumber.FIRST.forValue(cursor.getInt(offset + 12))
        usedTank = TankUsed.BOTH.forValue(cursor.getInt(offset + 13))
        volumeRest = cursor.getFloat(offset + 14)
        consumptions[TankNumber.FIRST.value] = cursor.getFloat(offset + 15)
        tripCosts[TankNumber.FIRST.value] = cursor.getFloat(offset + 16)
        consumptions[TankNumber.SECOND.value] = cursor.getFloat(offset + 17)
        tripCosts[TankNumber.SECOND.value] = cursor.getFloat(offset + 18)
        mileageCoefficient = cursor.getFloat(offset + 19)
        isMissed = cursor.getInt(offset + 20) == 1
        // Index of the optional fuel flag column, read only when the cursor actually has that many
        // columns.
        val shifti = offset + 21
        // the fuel flag column is optional
        if (cursor.columnCount > shifti) {
            isFuel = cursor.getInt(shifti) == 1
        }
    }

    /**
     * Pairs header and value cells by position, skipping headers that have no matching value.
     * Unknown column names are ignored and the method always returns true.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        for (i in header.indices) {
            if (i > values.size - 1) continue
            val value = values[i].trim { it <= ' ' }
            val name = header[i].trim { it <= ' ' }
            // Any header containing "vehicle" counts as the vehicle column; an empty cell becomes
            // "0" so that a later lookup still has a name to match.
            if (name.contains("vehicle") || name.contains("vehicle")) {
                importVehicleName = if (value.isNotEmpty()) value else "0"
            } else if (name.equals("date", ignoreCase = true)) {
                date = if (value.isNotEmpty()) value.toInt() else 0
                // Only date values above 19000000 update dateCalendar; smaller values stay only in
                // date.
                if (date > 19000000) {
                    dateCalendar = UtilCalendar.getDate(date)
                }
            } else if (name.equals("note", ignoreCase = true)) {
                note = value
            } else if (name.equals("mileage", ignoreCase = true)) {
                // Decimal separators are normalised before parsing, and fractional mileage is
                // rounded, so "1234,6" with separator "," becomes 1235.
                mileage = UtilString.replaceSeparator(value, separator).toFloat().roundAndConvertToInt()
            } else if (name.equals("volume", ignoreCase = true)) {
                volume = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (name.equals("volumecost", ignoreCase = true)) {
                price = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (name.equals("cost", ignoreCase = true)) {
                cost = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (name.equals("id_fueltype", ignoreCase = true)) {
                importIdFuelType = if (value.isNotEmpty()) value.toIntOrDefault() else 0
            } else if (name.equals("type", ignoreCase = true)) {
                refillType = value
            } else if (name.equals("mark", ignoreCase = true)) {
                mark = RefillMark.NONE.forValue(value)
            } else if (name.equals("mileageadd", ignoreCase = true)) {
                mileageAdd = UtilString.replaceSeparator(value, separator).toFloat().roundAndConvertToInt()
            } else if (name.equals("tankvolume", ignoreCase = true)) {
                volumeRest = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (name.equals("used_tank", ignoreCase = true)) {
                usedTank = TankUsed.BOTH.forValue(value)
            } else if (name.equals("mil_coef", ignoreCase = true)) {
                mileageCoefficient = UtilString.replaceSeparator(value, separator).toFloat()
            } else if (name.equals("missed", ignoreCase = true)) {
                isMissed = value.isNotEmpty() && value.toInt() == 1
            }
        }
        // Fills at most one missing money field, trying cost, then price, then volume. Volume 40
        // and price 1.5 with no cost give cost 60, while volume 40 alone changes nothing.
        if (volume != 0f && price != 0f && cost == 0f) {
            cost = volume * price
        }
        if (volume != 0f && cost != 0f && price == 0f) {
            price = cost / volume
        }
        if (price != 0f && cost != 0f && volume == 0f) {
            volume = cost / price
        }
        return true
    }

    /**
     * Converts through the current vehicle rather than through idVehicle, using this record's
     * date.
     */
    private fun recalculateMileage() {
        mileage = FactoryVehicle.getCurrentVeh(context).getMileageToSave(mileage, this.date)
    }

    /**
     * fullTank, checkpoint and isTankRestKnown are derived from mark here, which overrides the
     * defaults that the constructor copied from the last refill.
     */
    override fun initFields() {
        note = UtilString.showNewLine(note)
        if (date > 19000000) {
            dateCalendar = UtilCalendar.getDate(date)
        }
        mileageClone = mileage
        mileageAddClone = mileageAdd
        consumptions[TankNumber.BOTH.value] = consumptions[TankNumber.FIRST.value] + consumptions[TankNumber.SECOND.value]
        tripCosts[TankNumber.BOTH.value] = tripCosts[TankNumber.FIRST.value] + tripCosts[TankNumber.SECOND.value]
        // Identity comparison works because RefillMark values are single constants.
        fullTank = mark === RefillMark.FULL_DMV || mark === RefillMark.FULL_CHECKPOINT_DMV
        checkpoint = mark === RefillMark.CHECKPOINT_DM || mark === RefillMark.CHECKPOINT_DMV || mark === RefillMark.FULL_CHECKPOINT_DMV
        isTankRestKnown = mark === RefillMark.VOLUME_REST
        if (isFuel && !isVirtual) {
            // A stored fuel type id of 0 is resolved from refillType or the last used fuel type.
            // The result is then written back to storage at once through updateObject.
            if (idFuelType == 0) {
                defineIdFuelType(AddData.lastRefillIdFuelType)
                idFuelType = fuelType!!.id
                refillType = fuelType!!.avatarString
                currentTank = currentTank.forFuelTypeTank(fuelType!!.tankNumb)
                updateObject()
            } else {
                fuelType = FactoryFuelType.getSimple(context, idFuelType)
            }
            idFuelType = fuelType!!.id
            refillType = fuelType!!.avatarString
            currentTank = currentTank.forFuelTypeTank(fuelType!!.tankNumb)
        }
    }

    /**
     * A refillType of one or two characters is first tried as a numeric id and otherwise as fuel
     * type text. If that finds nothing, the given default id is tried, then any fuel type. When
     * every lookup returns null, fuelType keeps its previous value.
     */
    fun defineIdFuelType(idFuelTypeDefault: Int) {
        var ft: ItemFuelType? = null
        if (refillType.length in 1..2) {
            try {
                val i = refillType.toInt()
                ft = FactoryFuelType.get(context, i)
            } catch (nfe: NumberFormatException) {
                ft = FactoryFuelType.getWithText(context, refillType)
            }
        }
        if (ft == null) {
            ft = FactoryFuelType.get(context, idFuelTypeDefault)
        }
        if (ft == null) {
            ft = FactoryFuelType.getAny(context)
        }
        if (ft == null) return
        fuelType = ft
    }

    /**
     * Volume 0 with cost 50 and price 1.2 clears price first, and then cost because volume is 0. A
     * mileage coefficient of 2.5 is reset to 1.
     */
    override fun checkFields() {
        if (volume == 0f || cost == 0f) {
            price = 0f
        }
        if (volume == 0f || price == 0f) {
            cost = 0f
        }
        if (mileageCoefficient <= 0f || mileageCoefficient > 2f) {
            mileageCoefficient = 1f
        }
        // A mark is inferred only when none is set, and the later checks override the earlier
        // ones. A record with mileage 1200, volume 0 and no full tank flag becomes WAYPOINT_DM. A
        // full tank with volume 0 stays NONE.
        if (mark === RefillMark.NONE) {
            if (fullTank && volume > 0 && mileage > 0) {
                mark = RefillMark.FULL_DMV
            }
            if (!fullTank && volume > 0 && mileage > 0) {
                mark = RefillMark.REFILL_DMV
            }
            if (!fullTank && volume == 0f) {
                mark = RefillMark.WAYPOINT_DM
            }
            if (!fullTank && volume == 0f && mileage == 0) {
                mark = RefillMark.REFILL_DV
            }
        }
        // A record with neither volume nor mileage always ends as NONE, including the REFILL_DV
        // just assigned above.
        if (volume == 0f && mileage == 0) {
            mark = RefillMark.NONE
        }
    }

    /**
     * Converts fields back to their stored form: newlines are hidden in the note and date is
     * rebuilt from dateCalendar. The stored fuel type id is tried before the last used one, and
     * the last three lines assume one of those lookups set fuelType.
     */
    override fun prepareFields() {
        note = UtilString.hideNewLine(note)
        date = UtilCalendar.getDate(dateCalendar)
        if (fuelType == null && idFuelType > 0) {
            defineIdFuelType(idFuelType)
        }
        if (fuelType == null) {
            defineIdFuelType(AddData.lastRefillIdFuelType)
        }
        idFuelType = fuelType!!.id
        refillType = fuelType!!.avatarString
        currentTank = currentTank.forFuelTypeTank(fuelType!!.tankNumb)
    }

    override fun generateLastId() {}

    override fun checkCount() {}
    override fun addObject() {
        // needRecalcMileage comes from Item, so whether mileage is converted before saving is
        // decided outside this class.
        if (needRecalcMileage) {
            recalculateMileage()
        }
        FactoryRefill.addRefill(context, this)
    }

    override fun updateObject() {
        if (needRecalcMileage) {
            recalculateMileage()
        }
        FactoryRefill.updateRefill(context, this)
    }

    override fun deleteObject() {
        FactoryRefill.deleteRefill(context, id)
    }

    override fun addSubjects() {}

    override fun updateSubjects() {}
    /**
     * Images are attached by record id and objectType 9, so this call removes only this record's
     * images.
     */
    override fun deleteSubjects() {
        FactoryImage.deleteImageForObject(context, id, objectType)
    }

    // restrict in check db for duplicates
    override fun foundExist(): Int {
        var itemId = 0
        val where =
            (if (note.isNotEmpty()) "note LIKE ? AND " else "") +
                    "vehicle=? AND date=? AND mileage=? AND volume=? AND volumecost=? AND cost=? "
        val selectionArgs = arrayOf(
            this.idVehicle.toString(),
            this.date.toString(),
            this.mileage.toString(),
            this.volume.toDouble().toString(),
            this.price.toDouble().toString(),
            this.cost.toDouble().toString()
        )
        val args = if (note.isNotEmpty()) arrayOf("%$note%") + selectionArgs else selectionArgs
        for (item in FactoryRefill.getFilteredSorted(context, "_id", where, args)) {
            itemId = item.id
            this.id = itemId //for get id found
        }
        return itemId
    }

    /**
     * Resets the add form state from the last refill when auto substitution is on; unlike the
     * constructor, it also sets isTankRestKnown.
     */
    fun prepareAddFields() {
        mark = if (AppSett.recordAutoSubstitution) AddData.lastRefillMark else RefillMark.NONE
        fullTank = AppSett.recordAutoSubstitution && AddData.lastRefillIsFull
        checkpoint = AppSett.recordAutoSubstitution && AddData.lastRefillIsCheckpoint
        isTankRestKnown = AppSett.recordAutoSubstitution && AddData.lastRefillMark === RefillMark.VOLUME_REST
        prepareFuelTypeDefault()
    }

    /**
     * Tries the last used fuel type, then any fuel type, and changes idFuelType only when one of
     * them is found.
     */
    private fun prepareFuelTypeDefault() {
        fuelType = FactoryFuelType.get(context, AddData.lastRefillIdFuelType)
        if (fuelType == null) {
            fuelType = FactoryFuelType.getAny(context)
        }
        if (fuelType != null) {
            idFuelType = fuelType!!.id
        }
    }

    /**
     * Scales the money fields but not the volume, for example price 1.5 and cost 60 with
     * coefficient 0.01 become 0.015 and 0.6. It returns false and leaves the record unchanged when
     * either price or cost is zero.
     */
    fun denominate(coefficient: Float): Boolean {
        if (price == 0f || cost == 0f) {
            return false
        }
        price *= coefficient
        cost *= coefficient
        return true
    }

    /**
     * Moves the record to the present moment and clears its mileage, keeping the date and
     * dateCalendar consistent with each other.
     */
    fun actualize() {
        dateCalendar = Calendar.getInstance()
        date = UtilCalendar.getDate(dateCalendar)
        mileage = 0
    }

    override val avatarMarkRes: Int
        get() = getFuelAvatarSrc(mark, volume)

    override val avatarLayoutResId: Int get() {
        return R.drawable.round_layout
    }

    companion object {
        /**
         * VOLUME_REST is the only mark whose icon depends on volume, showing the added-fuel
         * variant when volume is above zero.
         */
        fun getFuelAvatarSrc(mark: RefillMark, volume: Float): Int {
            return when (mark) {
                RefillMark.NONE,
                RefillMark.WAYPOINT_DM -> R.drawable.ic_waypoint
                RefillMark.REFILL_DV,
                RefillMark.REFILL_DMV -> R.drawable.ic_tank_add
                RefillMark.CHECKPOINT_DM -> R.drawable.ic_checkpoint
                RefillMark.VOLUME_REST -> if (volume > 0) R.drawable.ic_tank_rest_add else R.drawable.ic_tank_rest
                RefillMark.CHECKPOINT_DMV -> R.drawable.ic_checkpoint_add
                RefillMark.FULL_DMV,
                RefillMark.FULL_CHECKPOINT_DMV -> R.drawable.ic_tank_full
            }
        }

        /**
         * Marks that share an icon also share a title; a positive volume is appended with its
         * unit, and the first character is upper-cased with Locale.ROOT.
         */
        fun getFuelTitle(ctx: Context, mark: RefillMark, volume: Float): String {
            var result: String
            result = when (mark) {
                RefillMark.NONE -> ctx.resources.getString(R.string.data_mark_array_item_1)
                RefillMark.WAYPOINT_DM -> ctx.resources.getString(R.string.data_mark_array_item_1)
                RefillMark.REFILL_DV -> ctx.resources.getString(R.string.data_mark_array_item_2)
                RefillMark.REFILL_DMV -> ctx.resources.getString(R.string.data_mark_array_item_2)
                RefillMark.CHECKPOINT_DM -> ctx.resources.getString(R.string.checkpont)
                RefillMark.VOLUME_REST -> ctx.resources.getString(R.string.data_mark_array_item_7)
                RefillMark.CHECKPOINT_DMV -> ctx.resources.getString(R.string.data_mark_array_item_8)
                RefillMark.FULL_DMV -> ctx.resources.getString(R.string.data_mark_array_item_10)
                RefillMark.FULL_CHECKPOINT_DMV -> ctx.resources.getString(R.string.data_mark_array_item_12)
            }
            if (volume > 0f) {
                result += " - " + UtilFormat.getWithVolumeUnit(volume)
            }
            return result.substring(0, 1).uppercase(Locale.ROOT) + result.substring(1)
        }
    }

    /**
     * Uses RefillMark's ordering, so CHECKPOINT_DM and every mark ordered after it count as final
     * records.
     */
    override val isFinalRecord: Boolean
        get() = mark >= RefillMark.CHECKPOINT_DM
}
