/*
 * ItemVehicle models one vehicle record. It reads its columns from a database cursor, converts
 * stored text and integer dates into editable form and back, saves itself and its images through
 * FactoryVehicle and FactoryImage, and exports or imports itself as named text fields. Each stored
 * integer date is paired with a Calendar field and an Exist flag: initFields fills the calendars
 * and flags from the integers, and prepareFields writes them back, so prepareFields must run
 * before any save or export. Odometer readings pass through a linear mapping built from
 * mileageCoefA, mileageCoefB and mileageCoefC, which applies from mileageCoefDate onward;
 * getMileageToSave applies it and getMileageEntered reverses it. For the list view,
 * readInfoFromExp and readInfoFromFuel collect record counts and date and mileage ranges, calcInfo
 * lets buy and sell values override those ranges, and getSubTitles turns the result into three
 * summary lines.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankCountType
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.common.fuel.UnitMileage
import kb2.soft.carexpenses.common.fuel.UnitVolume
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilString
import kb2.soft.carexpenses.tool.roundAndConvertToInt

class ItemVehicle(context: Context) : Item(context), ItemListInterface, ItemExportInterface {
    override val subTitleHighLight: BooleanArray? = null
    override val avatarResBase: String = "ic_veh_00"
    /**
     * The getter always returns the sum of the expense and refill counts and ignores any assigned
     * value; both counts stay 0 until readInfoFromExp and readInfoFromFuel have run.
     */
    override var childCount = 0
    get() = (countExp + countFuel)
    override val imageCount = 0
    override var avatarResId = 0
    override val colorCode = -1
    override val periodWhen = -1
    override var color = AppConst.colorSelection
    override var progress = -1f
    override val avatarLayoutResId = R.drawable.round_layout
    override val itemModificator = -1
    var tmType = 0
    var manufacturer: String = ""
    var model: String = ""
    var modification: String = ""
    var equipment: String = ""
    var avatar: Int = 0
    /**
     * Both tire triples start at 185, 55 and 15, and they are exported and imported under the
     * names w_def, h_def, r_def and w_set, h_set, r_set.
     */
    var tireWDef: Int = 185
    var tireHDef: Int = 55
    var tireRDef: Int = 15
    var tireWSet: Int = 185
    var tireHSet: Int = 55
    var tireRSet: Int = 15
    /**
     * These define saved = (entered - mileageCoefA) * mileageCoefB + mileageCoefC. The defaults 0,
     * 1 and 0 leave mileage unchanged, and mileageCoefDate is the first date on which the mapping
     * applies.
     */
    var mileageCoefA = 0
    var mileageCoefB = 1f
    var mileageCoefC: Int = 0
    var mileageCoefDate: Int = 0
    /**
     * This summary range is filled by readInfoFromExp, readInfoFromFuel and calcInfo.
     * infoFirstMileage uses -1 and infoFirstDate uses 0 to mean that nothing has been seen yet.
     */
    private var infoFirstDate = 0
    private var infoLastDate = 0
    private var infoFirstMileage = -1
    private var infoLastMileage = 0
    private var infoTotalMileage = 0
    private var infoTotalDate = 0

    override var title = ""
    var comment = ""
    var mileageUnit = UnitMileage.KM
    var volumeUnit = UnitVolume.L
    var consumptionUnit = UnitConsumption.L100KM
    var currency = ""
    /**
     * The second tank's volumes matter only when tankCount is TWO, as isBiFuel reports;
     * getTankVolume and getTankVolumeRest choose between the two pairs.
     */
    var tankCount = TankCountType.ONE
    var tankMain = 2
    var tankUsed = TankUsed.BOTH
    var tank0Volume = 50f
    var tank0VolumeRest = 5f
    var tank1Volume = 50f
    var tank1VolumeRest = 5f
    private var countFuel = 0
    private var countExp = 0
    var oil = ""
    var brakeFluid = ""
    var coolant = ""
    var tirePressureBefore = ""
    var tirePressureBehind = ""
    var keyCode = ""
    var mmsCode = ""
    /**
     * Each Exist flag says whether the matching integer date holds a real date; prepareFields
     * stores 0 for any date whose flag is false.
     */
    var buyDateExist = false
    var sellDateExist = false
    var birthdayExist = false
    var lastDateExist = false
    var mileageCoefDateExist = false
    var dateSell = 0
    var dateBuy = 0
    var mileageSell = 0
    var mileageBuy = 0
    var priceSell = 0f
    var priceBuy = 0f
    var vin = ""
    var engineVolume = 2000
    var engineType = 0
    var mileageCoef = 1f
    var birthday = 0

    /**
     * Reads 58 consecutive columns from start in a fixed order, so the query's column list must
     * match these offsets exactly. The three capacities at offsets 44, 46 and 48 are not kept as
     * fields. They are merged into the liquid descriptions by updateLiquidsFields, which may write
     * the record back to the database during this read.
     */
    override fun readFields(cursor: Cursor, start: Int) {
        id = cursor.getInt(start)
        title = cursor.getString(start + 1)
        comment = cursor.getString(start + 2)
        avatar = cursor.getInt(start + 3)
        // forValue on a constant turns the stored number into the enum; parse calls the same
        // method with text values.
        mileageUnit = UnitMileage.KM.forValue(cursor.getInt(start + 4))
        volumeUnit = UnitVolume.L.forValue(cursor.getInt(start + 5))
        consumptionUnit = UnitConsumption.L100KM.forValue(cursor.getInt(start + 6))
        currency = cursor.getString(start + 7)
        orderCurrency = cursor.getInt(start + 8)
        mileageAddMethod = cursor.getInt(start + 9)
        tankCount = TankCountType.ONE.forValue(cursor.getInt(start + 10))
        tankMain = cursor.getInt(start + 11)
        tank0Volume = cursor.getFloat(start + 12)
        tank0VolumeRest = cursor.getFloat(start + 13)
        tank1Volume = cursor.getFloat(start + 14)
        tank1VolumeRest = cursor.getFloat(start + 15)
        dateSell = cursor.getInt(start + 16)
        dateBuy = cursor.getInt(start + 17)
        priceSell = cursor.getFloat(start + 18)
        priceBuy = cursor.getFloat(start + 19)
        mileageSell = cursor.getInt(start + 20)
        mileageBuy = cursor.getInt(start + 21)
        manufacturer = cursor.getString(start + 22)
        model = cursor.getString(start + 23)
        modification = cursor.getString(start + 24)
        equipment = cursor.getString(start + 25)
        birthday = cursor.getInt(start + 26)
        vin = cursor.getString(start + 27)
        avatarResId = cursor.getInt(start + 28)
        bodyColor = cursor.getInt(start + 29)
        engineVolume = cursor.getInt(start + 30)
        engineType = cursor.getInt(start + 31)
        tmType = cursor.getInt(start + 32)
        mileageCoef = cursor.getFloat(start + 33)
        tireWDef = cursor.getInt(start + 34)
        tireHDef = cursor.getInt(start + 35)
        tireRDef = cursor.getInt(start + 36)
        tireWSet = cursor.getInt(start + 37)
        tireHSet = cursor.getInt(start + 38)
        tireRSet = cursor.getInt(start + 39)
        mileageCoefA = cursor.getInt(start + 40)
        mileageCoefB = cursor.getFloat(start + 41)
        mileageCoefC = cursor.getInt(start + 42)
        mileageCoefDate = cursor.getInt(start + 43)
        val oilCapacity = cursor.getFloat(start + 44)
        oil = cursor.getString(start + 45)
        val brakeCapacity = cursor.getFloat(start + 46)
        brakeFluid = cursor.getString(start + 47)
        val coolCapacity = cursor.getFloat(start + 48)
        coolant = cursor.getString(start + 49)
        keyCode = cursor.getString(start + 50)
        mmsCode = cursor.getString(start + 51)
        tirePressureBefore = cursor.getString(start + 52)
        tirePressureBehind = cursor.getString(start + 53)
        calcBuy = cursor.getInt(start + 54)
        calcSell = cursor.getInt(start + 55)
        mileageLast = cursor.getInt(start + 56)
        dateLast = cursor.getInt(start + 57)
        updateLiquidsFields(context,oilCapacity, brakeCapacity, coolCapacity)
    }

    // Moves the stored capacities into the liquid descriptions and saves when any capacity was set
    private fun updateLiquidsFields(context: Context,oilCapacity: Float, brakeCapacity: Float, coolCapacity: Float) {
        var needUpdate = false
        // The unit label is looked up in volume_array_value by the vehicle's volume unit value, so
        // volumeUnit must already be read (offset 5) before this runs.
        val volumeUnits = context.resources.getStringArray(R.array.volume_array_value)
        val volumeUnitValue = volumeUnits[volumeUnit.value]
        // With oilCapacity 4.5 and oil "5W30", the description becomes the capacity as formatted
        // by getAsDigit, then the unit label, then "5W30". With an empty description the capacity
        // is dropped and oil stays empty, but needUpdate is still set.
        if(oilCapacity>0) {
            oil = if (oil.isNotEmpty())
                UtilFormat.getAsDigit(oilCapacity) + " " + volumeUnitValue + ", " + oil
            else
                ""
            needUpdate = true
        }
        if(brakeCapacity>0) {
            brakeFluid = if (brakeFluid.isNotEmpty())
                UtilFormat.getAsDigit(brakeCapacity) + " " + volumeUnitValue + " , " + brakeFluid
            else
                ""
            needUpdate = true
        }
        if(coolCapacity>0) {
            coolant = if (coolant.isNotEmpty())
                UtilFormat.getAsDigit(coolCapacity) + " " + volumeUnitValue + ", " + coolant
            else
                ""
            needUpdate = true
        }
        // update() writes the whole record back only when at least one capacity was positive.
        if (needUpdate) {
            update()
        }
    }

    /**
     * Loads every image for the vehicle, whereas initFields passes withImages to decide which
     * images to load.
     */
    override fun initFieldFull() {
        findImages(true)
    }

    /**
     * Turns stored values into editing form: showNewLine restores line breaks in the text fields,
     * and each integer date becomes a Calendar plus an Exist flag. A missing date gets the current
     * Calendar so editors have a starting value, but its flag stays false so prepareFields will
     * store 0.
     */
    override fun initFields() {
        title = UtilString.showNewLine(title)
        comment = UtilString.showNewLine(comment)
        equipment = UtilString.showNewLine(equipment)
        keyCode = UtilString.showNewLine(keyCode)
        mmsCode = UtilString.showNewLine(mmsCode)
        vin = UtilString.showNewLine(vin)
        // A stored date counts as present only above its threshold, so 0, the value written for a
        // missing date, always fails. The birthday threshold is lower than the others.
        mileageCoefDateExist = mileageCoefDate > 19900000
        birthdayExist = birthday > 19500000
        buyDateExist = dateBuy > 19900000
        sellDateExist = dateSell > 19900000
        lastDateExist = dateLast > 19900000
        mileageCoefDateCalendar =
            if (mileageCoefDateExist) UtilCalendar.getDate(mileageCoefDate) else Calendar.getInstance()
        birthdayCalendar =
            if (birthdayExist) UtilCalendar.getDate(birthday) else Calendar.getInstance()
        dateCalendarBuy =
            if (buyDateExist) UtilCalendar.getDate(dateBuy) else Calendar.getInstance()
        dateCalendarSell =
            if (sellDateExist) UtilCalendar.getDate(dateSell) else Calendar.getInstance()
        dateLastCalendar =
            if (lastDateExist) UtilCalendar.getDate(dateLast) else Calendar.getInstance()
        // Buy and sell calculation flags are cleared when the matching date is missing, so a
        // record without a buy date never keeps a nonzero calcBuy.
        calcBuy = if (buyDateExist) calcBuy else 0
        calcSell = if (sellDateExist) calcSell else 0
        findImages(withImages)
    }

    /**
     * Repairs values before saving. A mileageCoef outside (0, 2], such as 0 or 2.5, resets to 1,
     * and a title that is empty or holds only whitespace or control characters becomes "Car".
     */
    override fun checkFields() {
        if (mileageCoef <= 0f || mileageCoef > 2f) {
            mileageCoef = 1f
        }
        if (title.trim { it <= ' ' }.length == 0) {
            title = "Car"
        }
    }

    /**
     * Clears the stored last reading only when both mileage and date match it. Any other pair
     * leaves the record untouched and skips the database write.
     */
    fun clearLastMileageIfSame(mileage: Int, date: Int) {
        if (mileage == mileageLast && date == dateLast){
            mileageLast = 0
            dateLast = 0
            update()
        }
    }

    /**
     * Reverses initFields: it hides line breaks in the text fields and turns each Calendar back
     * into an integer date, storing 0 wherever the Exist flag is false. getFields calls this, so
     * exporting also changes these fields on the object.
     */
    override fun prepareFields() {
        title = UtilString.hideNewLine(title)
        comment = UtilString.hideNewLine(comment)
        equipment = UtilString.hideNewLine(equipment)
        keyCode = UtilString.hideNewLine(keyCode)
        mmsCode = UtilString.hideNewLine(mmsCode)
        vin = UtilString.hideNewLine(vin)
        mileageCoefDate =
            if (mileageCoefDateExist) UtilCalendar.getDate(mileageCoefDateCalendar) else 0
        birthday = if (birthdayExist) UtilCalendar.getDate(birthdayCalendar) else 0
        dateBuy = if (buyDateExist) UtilCalendar.getDate(dateCalendarBuy) else 0
        dateSell = if (sellDateExist) UtilCalendar.getDate(dateCalendarSell) else 0
        dateLast = if (lastDateExist) UtilCalendar.getDate(dateLastCalendar) else 0
        calcBuy = if (buyDateExist) calcBuy else 0
        calcSell = if (sellDateExist) calcSell else 0
    }

    /**
     * Scans this vehicle's expenses, sorted by date and mileage, and stores their count for
     * childCount while widening the info range. A zero mileage is never taken as the first
     * mileage, so readings 0, 12000 and 15000 give first 12000 and last 15000. The range fields
     * are not reset here, so values from earlier calls remain.
     */
    fun readInfoFromExp() {
        val where = "vehicle=?"
        val args = arrayOf(id.toString())
        val list = FactoryExpense.getFilteredSorted(
            context,
            "date,mileage",
            where,
            args,
            true
        )
        countExp = list.size
        for (ie in list) {
            if (infoFirstMileage > ie.mileage || infoFirstMileage == -1) {
                if(ie.mileage != 0) {
                    infoFirstMileage = ie.mileage
                }
            }
            if (infoLastMileage < ie.mileage) {
                infoLastMileage = ie.mileage
            }
            // Because 0 means unset, the first expense date always seeds infoFirstDate; later,
            // smaller dates lower it.
            if (infoFirstDate > ie.date || infoFirstDate == 0) {
                infoFirstDate = ie.date
            }
            if (infoLastDate < ie.date) {
                infoLastDate = ie.date
            }
        }
    }

    /**
     * Runs the same scan over refills, and countFuel feeds childCount. infoFirstMileage is reset
     * to -1 first, so the first mileage comes from refills only. The dates and the last mileage
     * keep extending whatever readInfoFromExp found.
     */
    fun readInfoFromFuel() {
        val where = "vehicle=?"
        val args = arrayOf(id.toString())
        val list = FactoryRefill.getFilteredSorted(context,"date,mileage",where, args)
        countFuel = list.size
        infoFirstMileage = -1
        for (ir in list) {
            if (infoFirstMileage > ir.mileage || infoFirstMileage == -1) {
                if (ir.mileage != 0) {
                    infoFirstMileage = ir.mileage
                }
            }
            if (infoLastMileage < ir.mileage) {
                infoLastMileage = ir.mileage
            }
            if (infoFirstDate > ir.date || infoFirstDate == 0) {
                infoFirstDate = ir.date
            }
            if (infoLastDate < ir.date) {
                infoLastDate = ir.date
            }
        }
    }

    /**
     * Completes the summary after the scans: a positive buy or sell mileage or date replaces the
     * scanned bound. For example, buy mileage 10000 and last mileage 25000 give infoTotalMileage
     * 15000, and when infoLastMileage is 0 the total is 0. The day count comes from
     * UtilCalendar.calculateDayDiff on the first and last dates.
     */
    fun calcInfo() {
        if (mileageSell > 0) {
            infoLastMileage = mileageSell
        }
        if (mileageBuy > 0) {
            infoFirstMileage = mileageBuy
        }
        if (dateSell > 0) {
            infoLastDate = dateSell
        }
        if (dateBuy > 0) {
            infoFirstDate = dateBuy
        }
        infoTotalMileage = if (infoLastMileage > 0) infoLastMileage - infoFirstMileage else 0
        infoTotalDate = UtilCalendar.calculateDayDiff(infoFirstDate, infoLastDate)
    }

    override var id = 0
    /**
     * Inserts the record through FactoryVehicle. addSubjects reads id afterwards, so id must hold
     * the new row's id by then; generateLastId sets it from FactoryVehicle.getLastId.
     */
    override fun addObject() {
        FactoryVehicle.addVehicle(context,this)
    }

    /**
     * Links each image in memory to this vehicle by id and objectType before inserting it.
     */
    override fun addSubjects() {
        val cnt = images.size
        for (sz in 0..<cnt) {
            images[sz].idObject = id
            images[sz].typeObject = objectType
            images[sz].add()
        }
    }

    override fun updateObject() {
        FactoryVehicle.updateVehicle(context,this)
    }

    /**
     * Replaces the stored images rather than merging them. All stored images for this vehicle are
     * deleted, then every image in images is inserted again, so an image removed from the list
     * also disappears from storage.
     */
    override fun updateSubjects() {
        FactoryImage.deleteImageForObject(context,id, objectType)
        val cnt = images.size
        for (sz in 0..<cnt) {
            images[sz].idObject = id
            images[sz].typeObject = objectType
            images[sz].add()
        }
    }

    override fun deleteObject() {
        FactoryVehicle.delete(context,id)
    }

    /**
     * Removes this vehicle's images and every refill whose vehicle column equals this id.
     */
    override fun deleteSubjects() {
        FactoryImage.deleteImageForObject(context,id, objectType)
        FactoryRefill.deleteRefillAll(
            context,
            "vehicle=?",
            id.toString()
        )
    }

    override fun generateLastId() {
        id = FactoryVehicle.getLastId(context)
    }

    /**
     * Returns true when the mapping differs from the identity (0, 1, 0) and mileageCoefB is not 0.
     * For example, A 0, B 1, C 0 gives false and C 500 gives true. A B of 0 always gives false,
     * which keeps the division in getMileageEntered away from zero.
     */
    fun haveAdditionalSettings(): Boolean {
        return (mileageCoefA != 0 || mileageCoefB != 1f || mileageCoefC != 0) && mileageCoefB != 0f
    }

    /**
     * From mileageCoefDate onward, maps an entered reading to the stored one as (entered - A) * B
     * + C, rounded by roundAndConvertToInt. With A 1000, B 1.5 and C 200, entering 3000 saves
     * 3200. A zero reading or an earlier date is returned unchanged, so 0 keeps meaning "no
     * reading".
     */
    fun getMileageToSave(entered_mileage: Int, date: Int): Int {
        if (haveAdditionalSettings()) {
            if (entered_mileage != 0 && date >= mileageCoefDate) {
                return roundAndConvertToInt((entered_mileage - mileageCoefA) * mileageCoefB + mileageCoefC)
            }
        }
        return entered_mileage
    }

    /**
     * Reverses getMileageToSave under the same conditions as (saved - C) / B + A. With A 1000, B
     * 1.5 and C 200, a stored 3200 gives back 3000. Both directions round to Int, so the round
     * trip may not return exactly the value that was entered.
     */
    fun getMileageEntered(saved_mileage: Int, date: Int): Int {
        var entered_mileage = saved_mileage
        if (haveAdditionalSettings() && entered_mileage != 0) {
            if (mileageCoefB == 0f) {
                return saved_mileage
            }
            if (date >= mileageCoefDate) {
                entered_mileage =
                    roundAndConvertToInt((entered_mileage - mileageCoefC) / mileageCoefB + mileageCoefA)
            }
        }
        return entered_mileage
    }

    /**
     * Compares the enum constant by identity; the result is true only for TWO.
     */
    val isBiFuel: Boolean
        get() = tankCount === TankCountType.TWO

    /**
     * importId holds the _id read by parse and is kept apart from id; the import counters are not
     * set in this class.
     */
    var bodyColor = 0
    var importId = 0
    var importExpCnt = 0
    var importFuelCnt = 0
    var importPatCnt = 0
    var importPartCnt = 0
    var importNoteCnt = 0
    var importNotifyCnt = 0
    /**
     * calcBuy and calcSell default to 1, but initFields and prepareFields force them to 0 when the
     * matching date is missing.
     */
    var calcBuy = 1
    var calcSell = 1

    /**
     * Exports the vehicle as named fields through UtilString.getField. It first calls
     * prepareFields, so calendar edits are written into the integer dates and line breaks are
     * hidden on the object itself. vehicleName must be non-null when wantHeader is true and forAll
     * is false, or the !! throws. The padded names reach getField unchanged, and parse trims names
     * on import, so they still match.
     */
    override fun getFields(forAll: Boolean, vehicleName:String?, wantHeader: Boolean): StringBuilder {
        var sb = StringBuilder()
        prepareFields()
        var txt = ""
        if (wantHeader) {
            if (!forAll) {
                txt = " (" + vehicleName!! + ")"
            }
            sb.append("### vehicle info$txt\r\n")
        }
        sb.append(UtilString.getField("_id", id, wantHeader))
        sb.append(UtilString.getField("name                ", title, wantHeader))
        sb.append(UtilString.getField("comment                       ", comment, wantHeader))
        sb.append(UtilString.getField("mil_unit", mileageUnit.value, wantHeader))
        sb.append(UtilString.getField("vol_unit", volumeUnit.value, wantHeader))
        sb.append(UtilString.getField("volmil_unit", consumptionUnit.value, wantHeader))
        sb.append(UtilString.getField("currency", currency, wantHeader))
        sb.append(UtilString.getField("order_currency", orderCurrency, wantHeader))
        sb.append(UtilString.getField("miladd_method", mileageAddMethod, wantHeader))
        sb.append(UtilString.getField("tank_count", tankCount.value, wantHeader))
        sb.append(UtilString.getField("tank_main", tankMain, wantHeader))
        sb.append(UtilString.getField("tank_volume", tank0Volume, wantHeader))
        sb.append(UtilString.getField("tank_volume_rest", tank0VolumeRest, wantHeader))
        sb.append(UtilString.getField("tank_volume_1", tank1Volume, wantHeader))
        sb.append(UtilString.getField("tank_volume_rest_1", tank1VolumeRest, wantHeader))
        sb.append(UtilString.getField("sell_date", dateSell, wantHeader))
        sb.append(UtilString.getField("buy_date", dateBuy, wantHeader))
        sb.append(UtilString.getField("sell_price  ", priceSell, wantHeader))
        sb.append(UtilString.getField("buy_price  ", priceBuy, wantHeader))
        sb.append(UtilString.getField("sell_mileage", mileageSell, wantHeader))
        sb.append(UtilString.getField("buy_mileage", mileageBuy, wantHeader))
        sb.append(UtilString.getField("veh_manufacturer", manufacturer, wantHeader))
        sb.append(UtilString.getField("veh_model         ", model, wantHeader))
        sb.append(UtilString.getField("veh_modification", modification, wantHeader))
        // equipment goes through showNewLine again here, unlike the other text fields that
        // prepareFields has just hidden.
        sb.append(UtilString.getField("veh_equipment", UtilString.showNewLine(equipment), wantHeader))
        sb.append(UtilString.getField("veh_birthday", birthday, wantHeader))
        sb.append(UtilString.getField("veh_vin           ", vin, wantHeader))
        sb.append(UtilString.getField("key_code           ", keyCode, wantHeader))
        sb.append(UtilString.getField("mms_code           ", mmsCode, wantHeader))
        sb.append(UtilString.getField("veh_body", avatarResId, wantHeader))
        sb.append(UtilString.getField("veh_color", bodyColor, wantHeader))
        sb.append(UtilString.getField("engine_volume", engineVolume, wantHeader))
        sb.append(UtilString.getField("engine_type", engineType, wantHeader))
        sb.append(UtilString.getField("tm_type", tmType, wantHeader))
        sb.append(UtilString.getField("mil_coef", mileageCoef, wantHeader))
        sb.append(UtilString.getField("w_def", tireWDef, wantHeader))
        sb.append(UtilString.getField("h_def", tireHDef, wantHeader))
        sb.append(UtilString.getField("r_def", tireRDef, wantHeader))
        sb.append(UtilString.getField("w_set", tireWSet, wantHeader))
        sb.append(UtilString.getField("h_set", tireHSet, wantHeader))
        sb.append(UtilString.getField("r_set", tireRSet, wantHeader))
        sb.append(UtilString.getField("coef_a", mileageCoefA, wantHeader))
        sb.append(UtilString.getField("coef_b", mileageCoefB, wantHeader))
        sb.append(UtilString.getField("coef_c", mileageCoefC, wantHeader))
        sb.append(UtilString.getField("coef_date", mileageCoefDate, wantHeader))
        sb.append(UtilString.getField("oil_type", oil, wantHeader))
        sb.append(UtilString.getField("brake_fluid_type", brakeFluid, wantHeader))
        sb.append(UtilString.getField("coolant_type", coolant, wantHeader))
        sb.append(UtilString.getField("tire_pressure_before", tirePressureBefore, wantHeader))
        sb.append(UtilString.getField("tire_pressure_behind", tirePressureBehind, wantHeader))
        sb.append(UtilString.getField("buy_calc", calcBuy, wantHeader))
        sb.append(UtilString.getField("sell_calc", calcSell, wantHeader))
        sb.append(UtilString.getField("last_mileage", mileageLast, wantHeader))
        // The final field goes through getFieldLast, and the record ends with CRLF.
        sb.append(UtilString.getFieldLast("last_date", dateLast, wantHeader)).append("\r\n")
        return sb
    }

    var mileageAddMethod: Int=0
    var orderCurrency: Int=0
    /**
     * These calendars receive their first values in init below, and initFields later replaces them
     * from the integer dates.
     */
    var dateCalendarBuy: Calendar?
    var dateCalendarSell: Calendar?
    var mileageLast: Int = 0
    var dateLast: Int = 0
    var mileageCoefDateCalendar: Calendar?
    var birthdayCalendar: Calendar
    var dateLastCalendar: Calendar

    /**
     * Runs after the property initializers declared above it, so the resource title, comment and
     * currency overwrite the empty defaults. orderCurrency is parsed from a string resource with
     * Integer.parseInt, which throws if the text is not a number. objectType 1 is the tag passed
     * to FactoryImage for this vehicle's images.
     */
    init {
        objectType = 1
        title = context.resources.getText(R.string.veh_restored_title) as String
        comment = context.resources.getText(R.string.veh_restored_subtitle) as String
        currency = context.resources.getString(R.string.veh_currency_def)
        orderCurrency = Integer.parseInt(context.resources.getString(R.string.veh_currency_order_def))
        mileageCoefDateCalendar = Calendar.getInstance()
        dateCalendarSell = Calendar.getInstance()
        dateCalendarBuy = Calendar.getInstance()
        birthdayCalendar = Calendar.getInstance()
        dateLastCalendar = Calendar.getInstance()
    }

    /**
     * TankNumber.SECOND selects the second tank; every other value falls back to the first.
     */
    fun getTankVolumeRest(tn: TankNumber): Float {
        when (tn) {
            TankNumber.SECOND -> return tank1VolumeRest
            else -> return tank0VolumeRest
        }
    }

    fun getTankVolume(tn: TankNumber): Float {
        when (tn) {
            TankNumber.SECOND -> return tank1Volume
            else -> return tank0Volume
        }
    }

    /**
     * Imports one record. stages holds column names and value holds the matching cells, paired by
     * index and trimmed, and names match case-insensitively, some with an alias such as
     * mileage_unit. Unknown names, and names beyond the last value, are ignored. Returns false
     * only when either array is empty. Integer fields use toInt, so a non-numeric cell throws
     * NumberFormatException; decimal fields first pass through replaceSeparator with dlmtr.
     */
    override fun parse(stages: Array<String>, value: Array<String>, dlmtr: String): Boolean {
        if (stages.isNotEmpty() && value.isNotEmpty()) {
            for (sz in stages.indices) {
                if (sz <= value.size - 1) {
                    val v = value[sz].trim { it <= ' ' }
                    val s = stages[sz].trim { it <= ' ' }
                    when {
                        s.equals("_id", true) -> importId = v.toInt()
                        s.equals("name", true) -> title = v
                        s.equals("comment", true) -> comment = v
                        s.equals("mil_unit", true) || s.equals("mileage_unit", true) -> mileageUnit = UnitMileage.KM.forValue(v)
                        s.equals("vol_unit", true) || s.equals("volume_unit", true) -> volumeUnit = UnitVolume.L.forValue(v)
                        s.equals("volmil_unit", true) -> consumptionUnit = UnitConsumption.L100KM.forValue(v)
                        s.equals("currency", true) || s.equals("currency_unit", true) -> currency = v
                        s.equals("order_currency", true) || s.equals("currency_order", true) -> orderCurrency = v.toInt()
                        s.equals("miladd_method", true) || s.equals("mileage_method", true) -> mileageAddMethod = v.toInt()
                        s.equals("tank_count", true) -> tankCount = TankCountType.ONE.forValue(v)
                        s.equals("tank_main", true) -> tankMain =
                            UtilString.replaceSeparator(v, dlmtr).toInt()

                        s.equals("tank_volume", true) -> tank0Volume =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("tank_volume_rest", true) -> tank0VolumeRest =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("tank_volume_1", true) -> tank1Volume =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("tank_volume_rest_1", true) -> tank1VolumeRest =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        // A date above the threshold also sets its Calendar and Exist flag; a
                        // smaller value is stored but leaves the flag unchanged.
                        s.equals("sell_date", true) -> {
                            dateSell = v.toInt()
                            if (dateSell > 19000000) {
                                dateCalendarSell = UtilCalendar.getDate(dateSell)
                                sellDateExist = true
                            }
                        }
                        s.equals("buy_date", true) -> {
                            dateBuy = v.toInt()
                            if (dateBuy > 19000000) {
                                dateCalendarBuy = UtilCalendar.getDate(dateBuy)
                                buyDateExist = true
                            }
                        }
                        s.equals("sell_price", true) -> priceSell =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("buy_price", true) -> priceBuy =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("sell_mileage", true) -> mileageSell = v.toInt()
                        s.equals("buy_mileage", true) -> mileageBuy = v.toInt()
                        s.equals("veh_manufacturer", true) -> manufacturer = v
                        s.equals("veh_model", true) -> model = v
                        s.equals("veh_modification", true) -> modification = v
                        s.equals("veh_equipment", true) -> equipment = v
                        s.equals("veh_birthday", true) -> {
                            birthday = v.toInt()
                            if (birthday > 19000000) {
                                birthdayCalendar = UtilCalendar.getDate(birthday)
                                birthdayExist = true
                            }
                        }
                        s.equals("veh_vin", true) -> vin = v
                        s.equals("key_code", true) -> keyCode = v
                        s.equals("mms_code", true) -> mmsCode = v
                        s.equals("veh_body", true) -> avatarResId = v.toInt()
                        s.equals("veh_color", true) -> bodyColor = v.toInt()
                        s.equals("engine_volume", true) -> engineVolume = v.toInt()
                        s.equals("engine_type", true) -> engineType = v.toInt()
                        s.equals("tm_type", true) -> tmType = v.toInt()
                        s.equals("mil_coef", true) -> mileageCoef =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("w_def", true) -> tireWDef = v.toInt()
                        s.equals("h_def", true) -> tireHDef = v.toInt()
                        s.equals("r_def", true) -> tireRDef = v.toInt()
                        s.equals("w_set", true) -> tireWSet = v.toInt()
                        s.equals("h_set", true) -> tireHSet = v.toInt()
                        s.equals("r_set", true) -> tireRSet = v.toInt()
                        s.equals("coef_a", true) -> mileageCoefA = v.toInt()
                        s.equals("coef_b", true) -> mileageCoefB =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("coef_c", true) -> mileageCoefC = v.toInt()
                        s.equals("coef_a", true) -> mileageCoefA = v.toInt()
                        s.equals("coef_b", true) -> mileageCoefB =
                            UtilString.replaceSeparator(v, dlmtr).toFloat()

                        s.equals("coef_c", true) -> mileageCoefC = v.toInt()
                        s.equals("coef_date", true) -> {
                            // An empty coef_date cell gives 0 instead of throwing.
                            mileageCoefDate = if (v.isNotEmpty()) v.toInt() else 0
                            if (mileageCoefDate > 19000000) {
                                mileageCoefDateCalendar = UtilCalendar.getDate(mileageCoefDate)
                                mileageCoefDateExist = true
                            }
                        }
                        // Capacity and type columns both append to the same text, separated by ",
                        // ". For example, oil_capacity 4.5 followed by oil_type 5W30 gives "4.5,
                        // 5W30", similar to how updateLiquidsFields merges them on read.
                        s.equals("oil_capacity", true) || s.equals("oil_type", true) -> {
                            val vv = if (oil.isNotEmpty()) oil + ", " + v else v
                            oil = vv
                        }
                        s.equals("brake_fluid_capacity", true) || s.equals("brake_fluid_type", true) -> {
                            val vv = if (brakeFluid.isNotEmpty()) brakeFluid + ", " + v else v
                            brakeFluid = vv
                        }
                        s.equals("coolant_capacity", true) || s.equals("coolant_type", true) -> {
                            val vv = if (coolant.isNotEmpty()) coolant + ", " + v else v
                            coolant = vv
                        }
                        s.equals("tire_pressure_before", true) -> tirePressureBefore = v
                        s.equals("tire_pressure_behind", true) -> tirePressureBehind = v
                        s.equals("buy_calc", true) -> calcBuy = v.toInt()
                        s.equals("sell_calc", true) -> calcSell = v.toInt()
                        s.equals("last_mileage", true) -> mileageLast = v.toInt()
                        s.equals("last_date", true) -> {
                            dateLast = if (v.isNotEmpty()) v.toInt() else 0
                            if (dateLast > 19000000) {
                                dateLastCalendar = UtilCalendar.getDate(dateLast)
                                lastDateExist = true
                            }
                        }
                    }
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Builds three list lines: the date range, the mileage range, and the total mileage with a
     * pluralised day count. Returns null unless the total mileage is positive and the first and
     * last dates differ. calcInfo must therefore run first, or the zero total hides the subtitles.
     */
    override fun getSubTitles(context: Context): Array<String>? {
        var result: Array<String>? = null
        val line1 = UtilString.formatDate(
            infoFirstDate, AppSett.dateFormat, AppSett.dateSeparator
        ) + " - " + UtilString.formatDate(
            infoLastDate, AppSett.dateFormat, AppSett.dateSeparator
        )
        val line2 = UtilFormat.getAsDigit(infoFirstMileage.toFloat()) + " - " + UtilFormat.getWithMileageUnit(infoLastMileage)
        var line3 = UtilFormat.getWithMileageUnit(infoTotalMileage)
        line3 += " " + context.resources.getString(R.string.`in`) + " "
        line3 += context.resources.getQuantityString(R.plurals.plural_days, infoTotalDate, infoTotalDate)
        if ((infoTotalMileage > 0) and (infoFirstDate != infoLastDate)) {
            result = arrayOf(line1, line2, line3)
        }
        return result
    }

    var images: MutableList<ItemImage> = mutableListOf()

    /**
     * Uses the first image, cropped by UtilImage.getCroppedBitmap to the round layout size, and
     * returns null when there are no images. The first image's bmp must be loaded, or the !!
     * throws.
     */
    override fun getAvatarDrawable(context: Context): Drawable? {
        var avatarDrawable: Drawable? = null
        var bMap: Bitmap? = null
        if (images.size > 0) {
            val res = context.resources
            val roundLayoutSize = res.getDimensionPixelSize(R.dimen.round_image_layout_size)
            bMap = images[0].bmp
            bMap = UtilImage.getCroppedBitmap(bMap!!, roundLayoutSize)
            avatarDrawable = BitmapDrawable(context.resources, bMap)
        }
        return avatarDrawable
    }

    override fun getAvatarSizeInPx(context: Context): Int {
        return context.resources.getDimension(R.dimen.round_image_vehicle_avatar_size).toInt()
    }

    override val avatarString: String? = null

    override fun checkCount() {
    }

    override fun getChildCountText(context: Context): String? {
        return null
    }

    override var subTitle = ""
    override val subItems:List<ItemListInterface>?= null

    /**
     * Replaces images with whatever FactoryImage.getFiltered returns for this id and objectType,
     * passing needAllImages through unchanged.
     */
    private fun findImages(needAllImages: Boolean) {
        val list = FactoryImage.getFiltered(context,id, objectType,needAllImages)
        images = list.toMutableList()
    }
}
