/*
 * Represents one vehicle expense, with its date, mileage, name, note and costs, and the pattern
 * links, part links and images that belong to it. Data comes in from a database cursor through
 * readFields or readComplexFields, or from an exported text row through parse. initFields then
 * loads the related parts, patterns and images and totals the costs; prepareFields turns the
 * in-memory state back into storable values before saving or getFields. The first entry of
 * expPatList drives the list appearance (title, avatar, color) and the statistics period, so most
 * members expect that list to be non-empty. Statistics run as clearStat and then
 * analyzeStatPeriod, which reads the global range in AddData.calcExp and spreads the expense's
 * cost per day and per unit of mileage.
 */
package kb2.soft.carexpenses.obj.expense

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import java.util.Calendar
import java.util.Locale

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.exppart.FactoryExpPart
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.exppat.FactoryExpPat
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

/**
 * Serves as both a list row (ItemListInterface) and an export/import record (ItemExportInterface);
 * persistence goes through FactoryExpense and the link factories.
 */
class ItemExpense(context: Context) : Item(context), ItemListInterface, ItemExportInterface {

    /**
     * Integer form of the expense date, kept in step with dateCalendar: initFields and parse turn
     * it into dateCalendar, while prepareFields and actualize write it back from dateCalendar.
     */
    var date: Int = 0
    var dayConnected = false
    var fuelPrice: Float = 0f
    var fuelVolume: Float = 0f
    override var id: Int = 0
    var importId: Int = 0
    var importIdPattern: Int = 0
    var importVehicleFound: Boolean = false
    /**
     * Any non-zero value switches avatarResId to the fixed icon. The value 1 makes initFields
     * build a single fuel pattern link instead of loading parts, patterns and images.
     */
    override var itemModificator: Int = 0
    var mileage: Int = 0
    var needRemove = false
    var needUpdate: Boolean = false
    var partIndex: Int = 0
    var patIndex: Int = 0
    /**
     * Mileage estimated when none was entered, shown with an approximation sign by getSubTitles.
     * checkFields and prepareFields reset it to 0 whenever mileage is positive, so after either
     * call at most one of the two is positive.
     */
    var predicatedMileage: Int = 0
    /**
     * Holds the result of the last sameSearch call, which is also that call's return value.
     */
    var samePatPartId: Int = 0
    /**
     * Index of the first pattern's category in FactoryCategory.getCategories; set by defineCatI
     * and reset to 0 by clearStat.
     */
    var statCatI: Int = 0
    /**
     * These range bounds are filled by analyzeStatPeriod: the day fields hold the integer form of
     * statFirstDate and statLastDate, and the mileage fields hold the odometer bounds.
     */
    var statFirstDay: Int = 0
    var statFirstMileage: Int = 0
    var statI: Int = 0
    var statLastDay: Int = 0
    var statLastMileage: Int = 0
    /**
     * Tell whether analyzeStatPeriod spread the cost over a date range, a mileage range or both.
     */
    var statSpreadDate: Boolean = false
    var statSpreadMileage: Boolean = false
    /**
     * Equals totalCostPart plus totalCostWork after initFields, calcCost and denominate. It can be
     * negative because pattern links whose expenseType is not 1 are subtracted.
     */
    var totalCost: Float = 0f
    var totalCostPart: Float = 0f
    var totalCostWork: Float = 0f

    override var childCount: Int = 0
    private var stage = 0
    /**
     * Cost per unit of mileage, set by analyzeStatPeriod; it stays 0 when the mileage range has no
     * positive length.
     */
    private var costWorkPerMil: Float = 0f
    private var costPartPerMil: Float = 0f
    /**
     * Cost per day over the statistics range; it stays 0 when the range spans no positive number
     * of days.
     */
    var costWorkPerDay: Float = 0f
    var costPartPerDay: Float = 0f


    /**
     * -1 means no mileage was entered in this session. prepareFields only predicts mileage while
     * it is -1, and it marks the prediction as -1 when this is 0.
     */
    var enteredMileage = -1
    var name: String = ""
    var note: String = ""

    /**
     * Part links. calcCost adds their cost as part cost times countIn, plus work cost, using the
     * sign of the first pattern's expenseType.
     */
    var expPartList: MutableList<ItemExpPart> = ArrayList()
    /**
     * Pattern links. Index 0 is the main pattern, read without a size check by title, avatarResId,
     * avatarResBase, colorCode and analyzeStatPeriod.
     */
    var expPatList: MutableList<ItemExpPat> = ArrayList()

    var images: MutableList<ItemImage> = ArrayList()


    var partAddNoEdit = true
    var patAddNoEdit = true

    override val imageCount: Int
        get() = images.size

    /**
     * Calendar form of date. It holds the construction moment until initFields, parse or actualize
     * replace it.
     */
    var dateCalendar: Calendar = Calendar.getInstance()

    /**
     * Set by parse from the vehicle column; an empty value becomes "0".
     */
    var importVehicleName = ""
    var importIdVehicle = 0
    /**
     * Read by readComplexFields. For refills, initPatFuelInfo uses it with fuelVolume to pick the
     * fuel avatar and title.
     */
    var fuelMark = RefillMark.WAYPOINT_DM
    var previousIdExpWithDm = -1
    var nextIdExpWithDm = -1

    /**
     * Export buffers that preparePatternValues builds as semicolon-separated lists, one entry per
     * pattern link. getFields writes them into the id_pattern, costpart, costwork and comment
     * columns.
     */
    private var patternsId = ""
    private var patternsCostPart = ""
    private var patternsCostWork = ""
    private var patternsNotes = ""

    /**
     * Bounds of the statistics range. Every branch of analyzeStatPeriod that later calls add() on
     * one of them first assigns a clone of dateCalendar, so AddData's shared calendars are never
     * shifted in place.
     */
    private var statFirstDate: Calendar
    private var statLastDate: Calendar

    /**
     * Fixed at -1 for expenses; only patterns carry a real period setting.
     */
    override val periodWhen = -1
    /**
     * The getter always returns the first pattern link's title, whatever value was assigned.
     */
    override var title: String = ""
        get() = expPatList[0].pattern!!.title
        set(value) {
            field = value
        }
    override var subTitle: String = ""
    override var color: Int = -1
    override var progress: Float = -1.0f
    /**
     * Starts as the current vehicle's id and is replaced by readFields. foundExist uses it to
     * match duplicates.
     */
    var idVehicle: Int = 0

    /**
     * Both vehicle ids start as the current vehicle's id. objectType set here is passed with id to
     * the image factory to find, store and delete this expense's images.
     */
    init {
        dateCalendar = Calendar.getInstance()
        importVehicleName = ""
        importIdVehicle = FactoryVehicle.getCurrentVeh(context).id
        fuelMark = RefillMark.WAYPOINT_DM
        previousIdExpWithDm = -1
        nextIdExpWithDm = -1

        patternsId = ""
        patternsCostPart = ""
        patternsCostWork = ""
        patternsNotes = ""

        statFirstDate = Calendar.getInstance()
        statLastDate = Calendar.getInstance()
        title = ""
        subTitle = ""
        color = -1
        progress = -1.0f
        objectType = 2
        idVehicle = FactoryVehicle.getCurrentVeh(context).id
        images = ArrayList()
        expPartList = ArrayList()
        expPatList = ArrayList()
    }

    /**
     * Shows the fixed icon for refills or when the main pattern includes fuel; otherwise shows the
     * main pattern's avatar.
     */
    override var avatarResId: Int = 0
        get() {
            return if (itemModificator != 0 || expPatList[0].pattern!!.fuelIncludes != 0)
                R.drawable.ic_cat_037
            else
                expPatList[0].pattern!!.avatarResId
        }
        set(value) {
            field = value
        }

    override val subTitleHighLight: BooleanArray?
        get() = null

    /**
     * Builds the first line as date, then either the real mileage or, if prediction is enabled,
     * "≈" with the predicted mileage, then the total. For example, a date, 12000 and 35 give the
     * date, three spaces, 12000 with its unit, three spaces and the currency amount. The second
     * line is the name.
     */
    override fun getSubTitles(context: Context): Array<String> {
        var s = UtilFormat.getAsDate(dateCalendar)

        if (mileage > 0) {
            s += "   " + UtilFormat.getWithMileageUnit(mileage)
        } else if (AppSett.expToPredicateMileage && predicatedMileage > 0) {
            s += "   \u2248 " + UtilFormat.getWithMileageUnit(predicatedMileage)
        }

        // The total is multiplied by AppSett.profitIsPositive before formatting; a zero total adds
        // no amount.
        val str3 = if (totalCost != 0.0f) s + "   " + UtilFormat.getWithCurrency(AppSett.profitIsPositive * totalCost) else s

        return arrayOf(str3, name)
    }

    /**
     * Builds the small icons shown beside the row: one pattern per distinct avatar (after the main
     * one) and one part per distinct avatar, each carrying in childCount how many others share its
     * avatar.
     */
    override val subItems: List<ItemListInterface>
        get() {
            val patList: MutableList<ItemExpPat> = ArrayList()
            val partList: MutableList<ItemExpPart> = ArrayList()
            // childCount lives on the shared pattern and part objects, so it is cleared first;
            // without this, repeated calls would keep adding to it.
            for (pat in expPatList) pat.pattern!!.childCount = 0
            for (expPart in expPartList) expPart.part!!.childCount = 0
            // keep one pattern per avatar and count the others on it
            if (expPatList.size > 0) {
                // Example: patterns with avatars A, A, B give patList [first A, B], and the first
                // A gets childCount 1.
                for (pat in expPatList) {
                    var sameCount = 0
                    for (added in patList) {
                        if (added.pattern!!.avatarResId == pat.pattern!!.avatarResId) {
                            sameCount++
                            val addedPattern = added.pattern!!
                            addedPattern.childCount = addedPattern.childCount + 1
                        }
                    }
                    if (sameCount == 0) patList.add(pat)
                }
            }
            // keep one part per avatar and count the others on it
            if (expPartList.size > 0) {
                for (expPart in expPartList) {
                    var sameCount = 0
                    for (added in partList) {
                        if (added.part!!.avatarResId == expPart.part!!.avatarResId) {
                            sameCount++
                            val addedPart = added.part!!
                            addedPart.childCount = addedPart.childCount + 1
                        }
                    }
                    if (sameCount == 0) partList.add(expPart)
                }
            }
            val items: MutableList<ItemListInterface> = ArrayList()
            // at most 6 sub items besides the first pattern
            var patCount = expPatList.size - 1
            var partCount = expPartList.size
            while (patCount + partCount > 6) {
                if (partCount > patCount) partCount-- else patCount--
            }
            // Starts at index 1 because the first pattern is the row itself; an index is taken
            // only while it is below patCount + 1.
            if (patList.size > 1) {
                for (i in 1 until patList.size)
                    if (i < patCount + 1) items.add(patList[i].pattern as ItemListInterface)
            }
            if (partList.size > 0) {
                for (i in partList.indices)
                    if (i < partCount) items.add(partList[i].part as ItemListInterface)
            }
            return items.toList()
        }

    override val avatarString: String?
        get() = null

    /**
     * A base name is given only for plain expenses; refills and fuel patterns return null.
     */
    override val avatarResBase: String?
        get() =
            if (itemModificator == 0 && expPatList[0].pattern!!.fuelIncludes == 0)
                "ic_cat_000"
            else
                null



    override val avatarLayoutResId: Int
        get() = R.drawable.round_layout

    /**
     * Needs the main pattern to have its category loaded, which findPats, initDefaultPat, initCat
     * and initPat provide.
     */
    override val colorCode: Int
        get() = expPatList[0].pattern!!.category!!.colorCode

    override fun checkCount() {}

    override fun getAvatarDrawable(context: Context): Drawable? = null

    override fun getChildCountText(context: Context): String? = null

    /**
     * Expects the columns in this order starting at offset: id, vehicle, date, mileage, name,
     * note, part cost, work cost and predicted mileage.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        idVehicle = cursor.getInt(offset + 1)
        date = cursor.getInt(offset + 2)
        mileage = cursor.getInt(offset + 3)
        name = cursor.getString(offset + 4)
        note = cursor.getString(offset + 5)
        totalCostPart = cursor.getFloat(offset + 6)
        totalCostWork = cursor.getFloat(offset + 7)
        predicatedMileage = cursor.getInt(offset + 8)
    }

    /**
     * Reads a joined row whose id comes last, after the fuel columns and itemModificator; the
     * vehicle id is not read here.
     */
    override fun readComplexFields(cursor: Cursor, offset: Int) {
        date = cursor.getInt(offset)
        mileage = cursor.getInt(offset + 1)
        name = cursor.getString(offset + 2)
        note = cursor.getString(offset + 3)
        totalCostPart = cursor.getFloat(offset + 4)
        totalCostWork = cursor.getFloat(offset + 5)
        predicatedMileage = cursor.getInt(offset + 6)
        fuelVolume = cursor.getFloat(offset + 7)
        fuelMark = RefillMark.WAYPOINT_DM.forValue(cursor.getInt(offset + 8))
        fuelPrice = cursor.getFloat(offset + 9)
        itemModificator = cursor.getInt(offset + 10)
        id = cursor.getInt(offset + 11)
    }

    /**
     * Lets the current vehicle adjust the entered mileage for the expense date before it is
     * stored.
     */
    private fun recalculateMileage() {
        mileage = FactoryVehicle.getCurrentVeh(context).getMileageToSave(mileage, date)
    }

    /**
     * Restores line breaks hidden by prepareFields and converts date to dateCalendar only above
     * 19000000; smaller values keep the construction time.
     */
    override fun initFields() {
        name = UtilString.showNewLine(name)
        note = UtilString.showNewLine(note)
        if (date > 19000000) dateCalendar = UtilCalendar.getDate(date)
        // A refill with zero volume has its costs cleared, so its total is 0.
        if (itemModificator == 1 && fuelVolume == 0.0f) {
            totalCostPart = 0.0f
            totalCostWork = 0.0f
        }
        totalCost = totalCostPart + totalCostWork
        if (itemModificator == 1) {
            initPatFuelInfo()
        } else {
            // Parts must be loaded before calcCost, and patterns too, because calcCost reads the
            // first pattern's expenseType for the part sign; this recomputes the totals just set
            // from the row.
            findParts()
            findPats()
            calcCost()
            findImages(withImages)
        }
    }

    override fun checkFields() {
        // A real mileage overrides any prediction, so the prediction is dropped.
        if (predicatedMileage > 0 && mileage > 0) predicatedMileage = 0
    }

    /**
     * Replaces the image list with the images stored for this id and objectType; the flag is
     * passed through to the factory.
     */
    private fun findImages(withImages: Boolean) {
        images = FactoryImage.getFiltered(context, id, objectType, withImages).toMutableList()
    }

    /**
     * The mileage is adjusted before the row is written so the stored value already reflects the
     * vehicle's rule.
     */
    override fun addObject() {
        if (needRecalcMileage) recalculateMileage()
        FactoryExpense.addExpense(context, this)
    }

    /**
     * Uses id, so the expense id must be known first. Links whose idPart or idPattern is not
     * positive are skipped.
     */
    override fun addSubjects() {
        for (i in images.indices) {
            images[i].idObject = id
            images[i].typeObject = objectType
            images[i].add()
        }
        for (i in expPartList.indices) {
            if (expPartList[i].idPart > 0) {
                expPartList[i].idExpense = id
                expPartList[i].add()
            }
        }
        for (i in expPatList.indices) {
            if (expPatList[i].idPattern > 0) {
                expPatList[i].idExpense = id
                expPatList[i].add()
            }
        }
    }

    override fun updateObject() {
        if (needRecalcMileage) recalculateMileage()
        FactoryExpense.updateExpense(context, this)
    }

    /**
     * Images are rewritten only when withImages is set. Part and pattern links are always deleted
     * and re-added as a whole, so the lists must hold the complete set.
     */
    override fun updateSubjects() {
        if (withImages) {
            FactoryImage.deleteImageForObject(context, id, objectType)
            for (i in images.indices) {
                images[i].idObject = id
                images[i].typeObject = objectType
                images[i].add()
            }
        }
        FactoryExpPart.deleteExpPartForExp(context, id)
        FactoryExpPat.deleteExpPatForExp(context, id)
        for (i in expPartList.indices) expPartList[i].add()
        for (i in expPatList.indices) expPatList[i].add()
    }

    override fun deleteObject() {
        FactoryExpense.deleteExpense(context, id)
    }

    /**
     * Removes every image, part link and pattern link stored for this id; the expense row itself
     * is removed by deleteObject.
     */
    override fun deleteSubjects() {
        FactoryImage.deleteImageForObject(context, id, objectType)
        FactoryExpPart.deleteExpPartForExp(context, id)
        FactoryExpPat.deleteExpPatForExp(context, id)
    }

    /**
     * Looks up the refill pattern, falling back to a lookup by its id. It overwrites that
     * pattern's avatar and title from fuelMark and fuelVolume, then adds it as the only link. If
     * both lookups fail, no link is added.
     */
    private fun initPatFuelInfo(){
        var fuelPattern = FactoryPattern.getPatternRefill(context)
        if (fuelPattern == null){
            val fuelPatternId = FactoryPattern.getPatternRefillId(context)
            fuelPattern = FactoryPattern.get(context, fuelPatternId)
        }
        if (fuelPattern != null){
            fuelPattern.avatarResId = ItemRefill.getFuelAvatarSrc(fuelMark, fuelVolume)
            fuelPattern.title = ItemRefill.getFuelTitle(context, fuelMark, fuelVolume)
            val pat = ItemExpPat(context)
            pat.pattern = fuelPattern
            pat.idPattern = fuelPattern.id
            expPatList.add(pat)
        }
    }

    /**
     * Replaces the pattern list with the stored links for this id, so a loaded expense always has
     * a main pattern afterwards.
     */
    fun findPats() {
        expPatList = FactoryExpPat.getWithPatCatForExp(context, "_id", arrayOf(id.toString())).toMutableList()
        if (expPatList.size == 0) {
            initDefaultPat()
        }
    }


    /**
     * Ensures a main pattern exists, then fully initializes every link.
     */
    fun initPats() {
        if (expPatList.size == 0) {
            initDefaultPat()
        }
        for (it in expPatList) {
            it.initFieldFull()
        }
    }

    fun findParts() {
        expPartList = FactoryExpPart.getFilteredSortedForExp(context, "_id", arrayOf(id.toString())).toMutableList()
    }

    /**
     * Pattern links with expenseType 1 add their costs and others subtract them; parts use the
     * main pattern's sign. Example: a pattern of type 1 with work 50 and part 20, plus a part with
     * cost 10, countIn 3 and work 5, gives part 50, work 55, total 105. With no patterns the
     * totals are 0.
     */
    fun calcCost() {
        totalCostPart = 0.0f
        totalCostWork = 0.0f
        if (expPatList.size > 0) {
            for (it in expPatList) {
                if (it.pattern!!.expenseType == 1) {
                    totalCostWork += it.costWork
                    totalCostPart += it.costPart
                } else {
                    totalCostWork -= it.costWork
                    totalCostPart -= it.costPart
                }
            }
            for (it in expPartList) {
                if (expPatList[0].pattern!!.expenseType == 1) {
                    totalCostPart += it.costPart * it.countIn
                    totalCostWork += it.costWork
                } else {
                    totalCostPart -= it.costPart * it.countIn
                    totalCostWork -= it.costWork
                }
            }
        }
        totalCost = totalCostPart + totalCostWork
    }

    /**
     * Picks the pattern used most by the current vehicle. If that lookup yields nothing, it makes
     * sure the default patterns exist and takes the first of all patterns.
     */
    fun initDefaultPat() {
        val id_pattern = FactoryExpPat.getIdPatternMostPopular(context, FactoryVehicle.getCurrentVeh(context).id)
        var pattern: ItemPattern? = FactoryPattern.get(context, id_pattern)
        if (pattern == null) {
            FactoryPattern.initDefaultListIfNeed(context)
            pattern = FactoryPattern.getAll(context)[0]
        }
        pattern.updateCatInfo()
        val pat = ItemExpPat(context)
        pat.pattern = pattern
        pat.idPattern = pattern.id
        expPatList.add(pat)
    }

    /**
     * Adds a link only if the pattern exists; otherwise the list is unchanged.
     */
    fun initPat(context: Context?, id_pattern: Int) {
        val pattern = FactoryPattern.getWithCat(context!!, id_pattern)
        if (pattern != null) {
            val pat = ItemExpPat(context)
            pat.pattern = pattern
            pat.idPattern = pattern.id
            expPatList.add(pat)
        }
    }

    /**
     * Uses the lowest-_id pattern of the category; if the category has none, it takes the first of
     * all patterns.
     */
    fun initCat(context: Context?, id_category: Int) {
        var pattern: ItemPattern? = null
        if (FactoryPattern.getFilteredSorted(context!!, "_id", "id_category=?", arrayOf(id_category.toString())).isNotEmpty()) {
            pattern = FactoryPattern.getFilteredSorted(context, "_id", "id_category=?", arrayOf(id_category.toString()))[0]
        }
        if (pattern == null) {
            pattern = FactoryPattern.getAll(context)[0]
        }
        pattern.updateCatInfo()
        val pat = ItemExpPat(context)
        pat.pattern = pattern
        pat.idPattern = pattern.id
        expPatList.add(pat)
    }

    /**
     * Resets all statistics outputs; it is called before analyzeStatPeriod so values from a
     * previous run do not leak into the new range.
     */
    fun clearStat() {
        stage = 0
        statCatI = 0
        statI = 0
        statFirstDay = 0
        statLastDay = 0
        costWorkPerDay = 0f
        costPartPerDay = 0f
        costWorkPerMil = 0f
        costPartPerMil = 0f
        statFirstDate = Calendar.getInstance()
        statLastDate = Calendar.getInstance()
        statFirstMileage = 0
        statLastMileage = 0
        statSpreadDate = false
        statSpreadMileage = false
    }

    /**
     * Stores the position of the expense's category in the category list.
     */
    fun  defineCatI() {
        // Find cat position in list
        for (i in 0 until FactoryCategory.getCategories(context).size)
            // With no pattern links the loop does nothing. Otherwise the last category whose id
            // equals the main pattern's idCategory sets statCatI, and statCatI keeps its value
            // when none matches.
            if (expPatList.size < 1) {
            }
            else if (FactoryCategory.getCategories(context)[i].id ==  expPatList[0].pattern!!.idCategory) {
                statCatI = i
            }
    }

    /**
     * Needs a main pattern and AddData.calcExp filled with the overall first and last dates and
     * mileages. The main pattern's periodWhen selects the range, periodType selects how it is
     * measured, and the range is then clamped and used to divide the costs.
     */
    fun analyzeStatPeriod() {
        val pattern = expPatList[0].pattern!!
        val period = pattern.periodWhen
        val month = pattern.periodMonth
        val mileageFor = pattern.periodMileage
        when(period){
             0// only the expense itself
            -> {
                // The range covers only this expense, so both day and mileage lengths are 0 and
                // all per-unit costs end up 0.
                statFirstMileage = mileage
                statLastMileage = mileage
                statFirstDate = dateCalendar.clone() as Calendar
                statLastDate = dateCalendar.clone() as Calendar
            }
            1// the whole history
            -> {
                statSpreadMileage = true
                statFirstMileage = AddData.calcExp.allFirstMileage
                statLastMileage = AddData.calcExp.allLastMileage
                statSpreadDate = true
                statFirstDate = AddData.calcExp.allFirstDateCalendar
                statLastDate = AddData.calcExp.allLastDateCalendar
            }
            2// forward from the expense
            ->
                when(pattern.periodType){
                     1 // by mileage
                    -> {
                        // Spreads the cost from this mileage forward by periodMileage. If that
                        // runs past the last known mileage, the date bounds are also set from the
                        // expense to the last known date, while statSpreadDate stays false.
                        statSpreadMileage = true
                        statFirstMileage = mileage
                        statLastMileage = statFirstMileage + mileageFor
                        if (statLastMileage > AddData.calcExp.allLastMileage) {
                            statFirstDate = dateCalendar.clone() as Calendar
                            statLastDate = AddData.calcExp.allLastDateCalendar.clone() as Calendar
                        }
                    }
                    2 // by months
                    -> {
                        // The month count may be fractional: the fraction becomes days of 28.
                        // Example: 1.5 months from 10 Jan gives 10 Feb, plus 14 days is 24 Feb,
                        // minus one day is 23 Feb.
                        statSpreadDate = true
                        statFirstDate = dateCalendar.clone() as Calendar
                        statLastDate = dateCalendar.clone() as Calendar
                        statLastDate.add(Calendar.MONTH, month.toInt())
                        statLastDate.add(Calendar.DATE, (month * 28 - month.toInt() * 28).toInt())
                        statLastDate.add(Calendar.DATE, -1)
                    }
                    3 // by the pattern's own limits
                    -> {
                        // The checks run in priority order: a month period, then a one-time date,
                        // then a mileage period, then a one-time mileage. Each later check runs
                        // only if no earlier one set a spread.
                        if (month > 0) {
                            statSpreadDate = true
                            statFirstDate = dateCalendar.clone() as Calendar
                            statLastDate = AddData.calcExp.allLastDateCalendar
                        }
                        if (pattern.periodDateOnceExist && !statSpreadDate) {
                            statSpreadDate = true
                            statFirstDate = dateCalendar.clone() as Calendar
                            // The one-time date replaces the end only when it lies after the
                            // current statLastDate.
                            if (UtilCalendar.calculateDayDiff(statLastDate, UtilCalendar.getDate(pattern.periodDateOnce)) > 0)
                                statLastDate = UtilCalendar.getDate(pattern.periodDateOnce)
                        }
                        if (mileageFor > 0 && !statSpreadDate) {
                            statSpreadMileage = true
                            statFirstMileage = mileage
                            statLastMileage = AddData.calcExp.allLastMileage
                        }
                        if (pattern.periodMileageOnce > 0 && !statSpreadDate && !statSpreadMileage) {
                            statSpreadMileage = true
                            statFirstMileage = mileage
                            if (pattern.periodMileageOnce > statLastMileage)
                                statLastMileage = pattern.periodMileageOnce
                        }
                    }
                    else// up to the last expense
                    -> {
                        // Any other periodType spreads by date from the expense to the last known
                        // date, with no mileage range.
                        statSpreadMileage = false
                        statFirstMileage = 0
                        statLastMileage = 0
                        statSpreadDate = true
                        statFirstDate = dateCalendar.clone() as Calendar
                        statLastDate = AddData.calcExp.allLastDateCalendar
                    }
                }
             3// backward to the expense
            ->
                when(pattern.periodType){
                    1 // by mileage
                    ->{
                    // Spreads back by periodMileage. If that starts before the first known
                    // mileage, the date bounds run from the first known date to the expense.
                    statSpreadMileage = true
                    statFirstMileage = mileage - mileageFor
                    statLastMileage = mileage

                    if(statFirstMileage<AddData.calcExp.allFirstMileage) {
                        statFirstDate = AddData.calcExp.allFirstDateCalendar.clone() as Calendar
                        statLastDate = dateCalendar.clone() as Calendar
                    }
                 }
                    2// by months
                    ->{
                        // Mirrors the forward case. Example: 1.5 months before 10 Mar is 10 Feb
                        // minus 14 days, so 27 Jan; the end is the day before the expense, 9 Mar.
                        statSpreadDate = true
                        statFirstDate = dateCalendar.clone() as Calendar
                        statFirstDate.add(Calendar.MONTH, month.toInt() * -1)
                        statFirstDate.add(Calendar.DATE, (month * 28 - month.toInt() * 28).toInt() * -1)
                        statLastDate = dateCalendar.clone() as Calendar
                        statLastDate.add(Calendar.DATE, -1)
                    }
                    3 // from the first expense, by date and mileage
                    ->
                    {
                        // Both ranges may be set here: mileage from the first known value and
                        // dates from the first known date, each up to this expense.
                        if(  pattern.periodMileage>0) {
                             statSpreadMileage = true
                             statFirstMileage = AddData.calcExp.allFirstMileage
                             statLastMileage = mileage
                        }
                        if(  month>0) {
                             statSpreadDate = true
                             statFirstDate = AddData.calcExp.allFirstDateCalendar
                             statLastDate = dateCalendar.clone() as Calendar
                        }
                    }
                    else// from the first expense
                    ->{
                        statSpreadMileage = false
                        statFirstMileage = 0
                        statLastMileage = 0
                        statSpreadDate = true
                        statFirstDate = AddData.calcExp.allFirstDateCalendar
                        statLastDate = dateCalendar.clone() as Calendar
                    }
                }
        }

            // keep the period inside the known history
            if (statLastMileage > AddData.calcExp.allLastMileage)
                statLastMileage = AddData.calcExp.allLastMileage
            if (statFirstMileage < AddData.calcExp.allFirstMileage)
                statFirstMileage = AddData.calcExp.allFirstMileage
            // Dates are compared by their integer form, so only whole days count.
            if (UtilCalendar.getDate(statLastDate)
                > UtilCalendar.getDate(AddData.calcExp.allLastDateCalendar))
                statLastDate = AddData.calcExp.allLastDateCalendar.clone() as Calendar
            if (UtilCalendar.getDate(statFirstDate)
                < UtilCalendar.getDate(AddData.calcExp.allFirstDateCalendar))
                statFirstDate = AddData.calcExp.allFirstDateCalendar.clone() as Calendar
            statFirstDay = UtilCalendar.getDate(statFirstDate)
            statLastDay = UtilCalendar.getDate(statLastDate)
            // calculate stats
            val daysFor = UtilCalendar.calculateDayDiff(statFirstDate, statLastDate)
            val mileageFor2 = statLastMileage - statFirstMileage
            // Example: work cost 300 over 30 days gives 10 per day; 300 over 1500 of mileage gives
            // 0.2. Empty or reversed ranges give 0.
            costWorkPerDay = if (daysFor > 0) totalCostWork / daysFor else 0f
            costPartPerDay = if (daysFor > 0) totalCostPart / daysFor else 0f
            costWorkPerMil = if (mileageFor2 > 0) totalCostWork / mileageFor2 else 0f
            costPartPerMil = if (mileageFor2 > 0) totalCostPart / mileageFor2 else 0f

     }

    override fun initFieldFull() {}

    /**
     * Reverses initFields for storage: hides line breaks, writes date back from dateCalendar and
     * recomputes the totals. The mileage prediction is then refreshed, and any change to it
     * triggers setChangedWithCalc.
     */
    override fun prepareFields() {
        name = UtilString.hideNewLine(name)
        note = UtilString.hideNewLine(note)
        date = UtilCalendar.getDate(dateCalendar)
        this.calcCost()
        val old_mileage_prediction = predicatedMileage
        val currCalendar = Calendar.getInstance()
        val today = UtilCalendar.getDate(currCalendar)
        // Prediction applies only to expenses dated today with no mileage entered, when prediction
        // is enabled and the fuel statistics are ready; it takes the combined tank estimate.
        if (enteredMileage == -1 && AppSett.expToPredicateMileage && date == today
            && AddData.isCalcFuelInitialized())
            predicatedMileage = AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePredictionNow
        // An explicitly entered 0 marks the prediction as -1, and a positive mileage then clears
        // it to 0.
        if (enteredMileage != -1 && enteredMileage == 0) predicatedMileage = -1
        if (mileage > 0) predicatedMileage = 0
        if (old_mileage_prediction != predicatedMileage) setChangedWithCalc()
    }

    /**
     * Clears image ids and owner ids; addSubjects sets the owner again from this expense's id
     * before adding.
     */
    fun clearImageID() {
        for (i in images.indices) {
            images[i].id = 0
            images[i].idObject = 0
        }
    }

    /** @return expense id if found, otherwise 0 */
    override fun foundExist(): Int {
        // Matches on vehicle, date, mileage and both cost totals, plus a LIKE on the name when one
        // is set. The name parameter is put first to follow the clause order. The last matching
        // row sets both found and this expense's id.
        var found = 0
        var whereQuery =
            if (name.isNotEmpty()) "name LIKE ? AND " else ""
        whereQuery += ("vehicle=? AND date=? AND mileage=? AND total_costpart=? AND total_costwork=? ")
        var whereParams = arrayOf(idVehicle.toString(), date.toString(), mileage.toString(), totalCostPart.toDouble().toString(), totalCostWork.toDouble().toString())
        if (name.isNotEmpty()) whereParams = arrayOf("%$name%") + whereParams
        for (it in FactoryExpense.getFilteredSorted(context, "_id", whereQuery, whereParams, true)) {
            found = it.id
            id = it.id
        }
        return found
    }

    /**
     * Takes the newest stored expense id from FactoryExpense.
     */
    override fun generateLastId() {
        id = FactoryExpense.getLastId(context)
    }

    /**
     * Totals are computed from the current costs before scaling, and parts are always added here.
     * When any total is non-zero, every pattern and part cost is multiplied by coef and true is
     * returned; the totals keep their pre-scale values.
     */
    fun denominate(coef: Float): Boolean {
        totalCostPart = 0.0f
        totalCostWork = 0.0f
        for (it in expPatList) {
            if (it.pattern!!.expenseType == 1) {
                totalCostWork += it.costWork
                totalCostPart += it.costPart
            } else {
                totalCostWork -= it.costWork
                totalCostPart -= it.costPart
            }
        }
        for (it in expPartList) {
            totalCostPart += it.costPart * it.countIn
            totalCostWork += it.costWork
        }
        totalCost = totalCostPart + totalCostWork
        if (totalCostPart != 0.0f || totalCostWork != 0.0f) {
            for (it in expPatList) {
                it.costWork = it.costWork * coef
                it.costPart = it.costPart * coef
            }
            for (it in expPartList) {
                it.costWork = it.costWork * coef
                it.costPart = it.costPart * coef
            }
            return true
        }
        return false
    }

    /**
     * @return 0 for a match in name or note, the pattern index for a pattern match,
     * 100 + the part index for a part match, otherwise -1
     */
    fun sameSearch(searchString: String?): Int {
        // Checks the fields case-insensitively in a fixed order: name, note, then for each pattern
        // its note, category title, category subtitle, title and subtitle, then each part's
        // comment, title and subtitle. The first hit wins. Example: a match in the third part's
        // title gives 102. A null search returns -1.
        samePatPartId = -1
        if (searchString != null) {
            if (name.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                samePatPartId = 0
            if (samePatPartId < 0 && note.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                samePatPartId = 0
            if (samePatPartId < 0 && expPatList.size > 0) {
                for (i in expPatList.indices) {
                    if (samePatPartId < 0 && expPatList[i].note.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = i
                    if (samePatPartId < 0 && expPatList[i].pattern!!.category!!.title.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = i
                    if (samePatPartId < 0 && expPatList[i].pattern!!.category!!.subTitle.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = i
                    if (samePatPartId < 0 && expPatList[i].pattern!!.title.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = i
                    if (samePatPartId < 0 && expPatList[i].pattern!!.subTitle.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = i
                }
            }
            if (samePatPartId < 0 && expPartList.size > 0) {
                for (i in expPartList.indices) {
                    if (samePatPartId < 0 && expPartList[i].comment.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = 100 + i
                    if (samePatPartId < 0 && expPartList[i].part!!.title.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = 100 + i
                    if (samePatPartId < 0 && expPartList[i].part!!.subTitle.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault())))
                        samePatPartId = 100 + i
                }
            }
        }
        return samePatPartId
    }

    /**
     * Moves the expense to now and clears both real and predicted mileage, so prepareFields can
     * predict again.
     */
    fun actualize() {
        dateCalendar = Calendar.getInstance()
        date = UtilCalendar.getDate(dateCalendar)
        mileage = 0
        predicatedMileage = 0
    }

    /**
     * Appends to the export buffers, which are empty after construction. Example: links to
     * patterns 5 and 7 give "5; 7", and notes "a" and "b" give "a ;b ".
     */
    private fun preparePatternValues() {

        if (expPatList.size > 0) {
            for (i in expPatList.indices) {
                val space = if (i == 0) "" else " "
                val splitter = if (i == expPatList.size - 1) "" else ";"
                patternsId += space + expPatList[i].pattern!!.id + splitter
                patternsCostPart += space + UtilString.cleanDigit( expPatList[i].costPart.toString()) + splitter
                patternsCostWork += space + UtilString.cleanDigit( expPatList[i].costWork.toString()) + splitter
                patternsNotes += expPatList[i].note + " $splitter"
            }
        }
    }

    /**
     * With wantHeader it returns the header row, prefixed by a title line; otherwise it returns
     * the data row built from the pattern buffers. prepareFields runs first, so it may change
     * predicatedMileage and the totals. A vehicle name is required when forAll is false.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var str = ""
        prepareFields()
        if (!wantHeader) preparePatternValues()
        if (wantHeader) str += ("### expenses info" + (if (forAll) "" else " (" + vehicleName!! + ")") + "\r\n")
        str += UtilString.getField("_id", id, wantHeader) +
                (if (forAll) "" else UtilString.getField("vehicle", vehicleName!!, wantHeader)) +
                UtilString.getField("id_pattern     ", patternsId, wantHeader) +
                UtilString.getField("date     ", date, wantHeader) +
                UtilString.getField("mileage", mileage, wantHeader) +
                UtilString.getField("predicated_mileage", predicatedMileage, wantHeader) +
                UtilString.getField("name                                               ", name, wantHeader) +
                UtilString.getField("note                                               ", note, wantHeader) +
                UtilString.getField("costpart", patternsCostPart, wantHeader) +
                UtilString.getField("costwork", patternsCostWork, wantHeader) +
                UtilString.getField("comment", patternsNotes, wantHeader) +
                UtilString.getField("total_costpart", totalCostPart, wantHeader) +
                UtilString.getFieldLast("total_costwork", totalCostWork, wantHeader) + "\r\n"
        return StringBuilder(str)
    }

    /**
     * Pairs header and value cells by position and ignores header cells with no value. Because
     * costpart, costwork and comment fill links created by id_pattern, the id_pattern column must
     * come before them, and _id must come before id_pattern so the links get importId. Extra
     * prices or notes beyond the link count are dropped.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.isEmpty() || values.isEmpty()) return false
        for (i in header.indices) {
            if (i > values.size - 1) continue
            val value = values[i].trim { it <= ' ' }
            val key = header[i].trim { it <= ' ' }
            if (key.equals("_id", ignoreCase = true)) importId = value.toInt()
            else if (key.contains("vehicle")) importVehicleName = if (value.isNotEmpty()) value else "0"
            else if (key.equals("id_pattern", ignoreCase = true)) {
                if (value.isNotEmpty()) for (j in UtilString.parseLineIntValues(value)) {
                    val pat = ItemExpPat(context)
                    pat.importIdExpense = importId
                    pat.importIdPattern = j
                    expPatList.add(pat)
                }
            } else if (key.equals("costpart", ignoreCase = true)) {
                if (value.isNotEmpty()) {
                    val prices = UtilString.parseLineFloatValues(value, separator)
                    for (j in prices.indices) if (j < expPatList.size) expPatList[j].costPart = prices[j]
                }
            } else if (key.equals("costwork", ignoreCase = true)) {
                if (value.isNotEmpty()) {
                    val prices = UtilString.parseLineFloatValues(value, separator)
                    for (j in prices.indices) if (j < expPatList.size) expPatList[j].costWork = prices[j]
                }
            } else if (key.equals("id_pattern", ignoreCase = true) || key.equals("comment", ignoreCase = true)) {
                if (value.isNotEmpty()) {
                    val notes = value.split(";").toTypedArray()
                    for (j in notes.indices) if (j < expPatList.size) expPatList[j].note = notes[j].trim { it <= ' ' }
                }
            } else if (key.equals("date", ignoreCase = true)) {
                date = value.toInt()
                if (date > 19000000) dateCalendar = UtilCalendar.getDate(date)
            } else if (key.equals("mileage", ignoreCase = true))
                // Mileage is read as a decimal using the given separator and rounded to an
                // integer.
                mileage = UtilString.replaceSeparator(value, separator).toFloat().roundAndConvertToInt()
            else if (key.equals("name", ignoreCase = true))
                name = value
            else if (key.equals("note", ignoreCase = true))
                note = value
            else if (key.equals("total_costpart", ignoreCase = true))
                totalCostPart = UtilString.replaceSeparator(value, separator).toFloat()
            else if (key.equals("total_costwork", ignoreCase = true))
                totalCostWork = UtilString.replaceSeparator(value, separator).toFloat()
        }

        return true
    }

    companion object {
        /**
         * Starts from mileage order, then lets date override it: an earlier date gives -1, and a
         * later date gives 1 only when the other value is positive. Any equal mileage or equal
         * date gives 0. Example: mileage 100 versus 200 with date 20 versus 10 first gives -1,
         * then the date rule gives 1.
         */
        val mileageDateComparator: Comparator<ItemExpense> = Comparator<ItemExpense> { exp1: ItemExpense, exp2: ItemExpense ->
            var result = if (exp1.mileage > 0 && exp1.mileage < exp2.mileage) -1 else 1
            if (exp1.date > 0 && exp1.date < exp2.date) result = -1
            if (exp1.mileage > 0 && exp1.mileage > exp2.mileage && exp2.mileage > 0) result = 1
            if (exp1.date > 0 && exp1.date > exp2.date && exp2.date > 0) result = 1
            if (exp1.mileage == exp2.mileage || exp1.date == exp2.date) result = 0
            result
        }
    }
  }
