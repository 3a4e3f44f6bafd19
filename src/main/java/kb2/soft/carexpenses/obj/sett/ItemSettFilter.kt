/*
 * Holds a filter setting for one place and vehicle as five integer lists. These are the selected
 * category ids, vehicle id ranges plus a modulator, expense types, a sort code, and a date stage
 * with start and final dates. parseSerializedValue fills the lists from semicolon-separated
 * bracketed comma lists, and serializedValue writes them back in the same order. Callers test
 * records with checkFilterIncludesValue and checkFilterIncludesDates, or build SQL fragments from
 * getCategoriesCondition and vehicleCondition paired with the matching parameter arrays. The date
 * getters derive period bounds from the current calendar, so their results depend on the day they
 * are called.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.Context
import java.util.Calendar
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar

class ItemSettFilter(context: Context, place: Place, vehicleId: Int) : ItemSett(context) {
    /**
     * Category ids chosen for this place, serialized as the first bracketed list.
     */
    private var selections: MutableList<Int> = mutableListOf()
    /**
     * Vehicle id bounds as from, to, from, to, then a modulator at index 4; code reading indices 0
     * to 3 expects at least four entries.
     */
    private var filter1: MutableList<Int> = mutableListOf()
    private var filter2: MutableList<Int> = mutableListOf()
    /**
     * Sort code at index 0.
     */
    private var filter3: MutableList<Int> = mutableListOf()
    /**
     * Date stage value at index 0, then start and final dates; the date code falls back to
     * defaults when this holds fewer than three entries.
     */
    private var filter4: MutableList<Int> = mutableListOf()
    /**
     * Scratch bounds overwritten by each checkFilterIncludesDates call.
     */
    private var tempStartDate = 0
    private var tempFinalDate = 0

    init {
        this.place = place
        idVehicle = vehicleId
        objectType = 14
        type = SettType.FILTER
        position = 0
        value = ""
        selections = mutableListOf()
        filter1 = mutableListOf()
        filter2 = mutableListOf()
        filter3 = mutableListOf()
        filter4 = mutableListOf()
    }

    fun getSelections(): List<Int> { return selections }

    /**
     * True only when all five lists are empty, as after parsing an empty string.
     */
    fun isVoid(): Boolean {
        return selections.isEmpty() && filter1.isEmpty() && filter2.isEmpty() && filter3.isEmpty() && filter4.isEmpty()
    }

    // Format: [selections];[vehicles];[expense types];[sort];[dates];
    override fun parseSerializedValue(value: String) {
        // Parsing appends to the current lists, so a second call duplicates entries, and a
        // sections missing at the end leaves its list unchanged. A non-numeric element makes toInt
        // throw NumberFormatException. Example: "[3,5];[-1,1000,-1,1000,0];[0,1];[0];[0,0,0];"
        // yields selections [3,5] and filter4 [0,0,0].
        var s = value
        if (s.isNotEmpty()) {
            val ss = s.split(";")
            if (ss.isNotEmpty()) {
                // An empty section "[]" becomes one empty string after stripping, and the
                // emptiness check skips it.
                s = ss[0].replace("[", "").replace("]", "")
                for (s1 in s.split(",")) {
                    if (s1.isNotEmpty()) selections.add(s1.toInt())
                }
            }
            if (ss.size > 1) {
                s = ss[1].replace("[", "").replace("]", "")
                for (s1 in s.split(",")) {
                    if (s1.isNotEmpty()) filter1.add(s1.toInt())
                }
            }
            if (ss.size > 2) {
                s = ss[2].replace("[", "").replace("]", "")
                for (s1 in s.split(",")) {
                    if (s1.isNotEmpty()) filter2.add(s1.toInt())
                }
            }
            if (ss.size > 3) {
                s = ss[3].replace("[", "").replace("]", "")
                for (s1 in s.split(",")) {
                    if (s1.isNotEmpty()) filter3.add(s1.toInt())
                }
            }
            if (ss.size > 4) {
                s = ss[4].replace("[", "").replace("]", "")
                for (s1 in s.split(",")) {
                    if (s1.isNotEmpty()) filter4.add(s1.toInt())
                }
            }
        }
    }

    override val serializedValue: String get() {
        // Example: selections [3,5] with the other lists empty gives "[3,5];[];[];[];[];". The
        // trailing semicolon makes split produce a sixth, empty part, which the parser ignores.
        var s = "["
        for (i in selections.indices) {
            s += if (i > 0) ",${selections[i]}" else "${selections[i]}"
        }
        s += "];["
        for (x in filter1.indices) {
            s += if (x > 0) ",${filter1[x]}" else "${filter1[x]}"
        }
        s += "];["
        for (x in filter2.indices) {
            s += if (x > 0) ",${filter2[x]}" else "${filter2[x]}"
        }
        s += "];["
        for (x in filter3.indices) {
            s += if (x > 0) ",${filter3[x]}" else "${filter3[x]}"
        }
        s += "];["
        for (x in filter4.indices) {
            s += if (x > 0) ",${filter4[x]}" else "${filter4[x]}"
        }
        s += "];"
        return s
    }

    override fun initFieldFull() {}
    override fun getExportHeader(): String { return "filters info" }
    /**
     * Resets all five lists; categories start as the values DbSett returns for this place.
     */
    fun initDefaultValue() {
        initCategoryFilter()
        initVehicleFilter()
        initExpTypeFilter()
        initSortFilter()
        initDateFilter()
    }
    override fun checkCount() {}
    /**
     * With exactly one vehicle, the vehicle filter is reset to the default ranges after the base
     * checks.
     */
    override fun checkValues() {
        super.checkValues()
        if (FactoryVehicle.getVehicles(context).size == 1) initVehicleFilter()
    }
    /**
     * Default date filter is the ALL stage with zero start and final dates.
     */
    private fun initDateFilter() {
        filter4 = mutableListOf()
        filter4.add(StageType.ALL.value)
        filter4.add(0)
        filter4.add(0)
    }
    private fun initSortFilter() {
        filter3 = mutableListOf()
        filter3.add(0)
    }
    /**
     * Default expense types are 0 and 1.
     */
    private fun initExpTypeFilter() {
        filter2 = mutableListOf()
        filter2.add(0)
        filter2.add(1)
    }
    private fun initCategoryFilter() {
        selections = DbSett.getValues(context, place).toMutableList()
    }
    private fun initVehicleFilter() {
        filter1 = getDefaultVehicleFilter().toMutableList()
    }
    // Two vehicle id ranges (from, to, from, to) followed by the modulator
    private fun getDefaultVehicleFilter(): MutableList<Int> {
        val list = mutableListOf<Int>()
        list.add(-1)
        list.add(1000)
        list.add(-1)
        list.add(1000)
        list.add(0)
        return list
    }
    fun checkFilterIncludesValue(cat_id: Int): Boolean { return selections.contains(cat_id) }
    /**
     * For CUSTOM_PERIOD the stored bounds are used. THIS_MONTH and THIS_YEAR run from the first of
     * the month or year to today. The previous stages reuse the date getters. With fewer than
     * three entries every date passes.
     */
    fun checkFilterIncludesDates(date: Int): Boolean {
        val c: Calendar
        if (filter4.size >= 3) {
            when (StageType.ALL.forValue(filter4[0])) {
                StageType.ALL -> return true
                StageType.CUSTOM_PERIOD -> {
                    tempStartDate = filter4[1]
                    tempFinalDate = filter4[2]
                }
                StageType.THIS_MONTH -> {
                    c = Calendar.getInstance()
                    tempFinalDate = UtilCalendar.getDate(c)
                    c[Calendar.DAY_OF_MONTH] = 1
                    tempStartDate = UtilCalendar.getDate(c)
                }
                StageType.THIS_YEAR -> {
                    c = Calendar.getInstance()
                    tempFinalDate = UtilCalendar.getDate(c)
                    c[Calendar.MONTH] = 0
                    c[Calendar.DAY_OF_MONTH] = 1
                    tempStartDate = UtilCalendar.getDate(c)
                }
                StageType.PREVIOUS_MONTH, StageType.PREVIOUS_YEAR -> {
                    tempStartDate = dateFilterStartDate
                    tempFinalDate = dateFilterFinalDate
                }
                StageType.AVERAGE_MONTH -> TODO()
                StageType.AVERAGE_YEAR -> TODO()
            }
            // Both ends are inclusive, so a date equal to the start or final bound passes.
            return date <= tempFinalDate && tempStartDate <= date
        }
        return true
    }
    /**
     * Returns the first four filter1 entries only when DbSett reports a vehicle filter for the
     * place. Otherwise it returns the default ranges without the modulator.
     */
    fun getFilterVehicles(): Array<String> {
        if (DbSett.existVehicleFilter(context, place)) {
            val `as`: MutableList<String> = mutableListOf()
            for (i in 0 until 4) `as`.add(filter1[i].toString())
            return `as`.toTypedArray()
        }
        return arrayOf("-1", "1000", "-1", "1000")
    }
    fun getFilterCategories(): List<Int> { return selections }
    fun getTitles(): List<String> {  return  DbSett.getTitles(context, place) }
    fun getValues(): List<Int> {  return  DbSett.getValues(context, place) }
    fun setCategoriesFilter(categories: List<Int>?) { if (categories != null) this.selections = categories.toMutableList() }
    /**
     * Stores the caller's list itself, so later changes by the caller alter this filter.
     */
    fun setVehiclesFilter(vehicles: MutableList<Int>?) { if (vehicles != null) filter1 = vehicles }
    val vehicleModulator: Int
        get() = if (filter1.size >= 5) filter1[4] else 0
    val sortFilter: Int
        get() = if (filter3.size >= 1) filter3[0] else 0
    fun setSortFilter(sort: Int) {
        filter3 = mutableListOf()
        filter3.add(sort)
    }
    val dateFilterType: StageType
        get() = if (filter4.size >= 1) StageType.ALL.forValue(filter4[0]) else StageType.ALL
    /**
     * Keeps the bounds computed under the old stage. For example, switching from THIS_MONTH to
     * CUSTOM_PERIOD keeps this month's first day and today as the custom range.
     */
    fun setDateFilterType(type: StageType) {
        val startDate = dateFilterStartDate
        val finalDate = dateFilterFinalDate
        filter4 = mutableListOf()
        filter4.add(type.value)
        filter4.add(startDate)
        filter4.add(finalDate)
    }
    val dateFilterStartDate: Int
        get() {
            val c: Calendar
            if (filter4.size >= 3) when (StageType.ALL.forValue(filter4[0])) {
                StageType.ALL -> return 0
                StageType.CUSTOM_PERIOD -> return filter4[1]
                StageType.THIS_MONTH -> {
                    c = Calendar.getInstance()
                    c[Calendar.DAY_OF_MONTH] = 1
                    return UtilCalendar.getDate(c)
                }
                StageType.THIS_YEAR -> {
                    c = Calendar.getInstance()
                    c[Calendar.MONTH] = 0
                    c[Calendar.DAY_OF_MONTH] = 1
                    return UtilCalendar.getDate(c)
                }
                // Example: on 15 March, setting day 1 and then subtracting one month yields 1
                // February.
                StageType.PREVIOUS_MONTH -> {
                    c = Calendar.getInstance()
                    c[Calendar.DAY_OF_MONTH] = 1
                    c.add(Calendar.MONTH, -1)
                    return UtilCalendar.getDate(c)
                }
                StageType.PREVIOUS_YEAR -> {
                    c = Calendar.getInstance()
                    // From any day of a year this yields 1 January of the year before.
                    c[Calendar.DAY_OF_YEAR] = 1
                    c.add(Calendar.YEAR, -1)
                    return UtilCalendar.getDate(c)
                }
                else -> return UtilCalendar.getDate(AddData.calcFuel[TankNumber.BOTH.value].stat.dayFirst)
            }
            return UtilCalendar.getDate(AddData.calcFuel[TankNumber.BOTH.value].stat.dayFirst)
        }
    val dateFilterFinalDate: Int
        get() {
            val c: Calendar
            if (filter4.size >= 3) when (StageType.ALL.forValue(filter4[0])) {
                StageType.ALL -> return 20301231
                StageType.CUSTOM_PERIOD -> return filter4[2]
                // The previous month and year end on the day before the current ones begin.
                StageType.PREVIOUS_MONTH -> {
                    c = Calendar.getInstance()
                    c[Calendar.DAY_OF_MONTH] = 1
                    // Example: on 15 March, day 1 gives 1 March, and minus one day gives the last
                    // day of February in both leap and common years.
                    c.add(Calendar.DAY_OF_MONTH, -1)
                    return UtilCalendar.getDate(c)
                }
                StageType.PREVIOUS_YEAR -> {
                    c = Calendar.getInstance()
                    c[Calendar.DAY_OF_YEAR] = 1
                    c.add(Calendar.DAY_OF_MONTH, -1)
                    return UtilCalendar.getDate(c)
                }
                else -> {
                    c = Calendar.getInstance()
                    return UtilCalendar.getDate(c)
                }
            }
            // A filter4 with fewer than three entries also ends today.
            c = Calendar.getInstance()
            return UtilCalendar.getDate(c)
        }
    /**
     * Only CUSTOM_PERIOD reads the stored start back. For other stages dateFilterStartDate keeps
     * computing its own value, so the date passed in here has no effect on them.
     */
    fun setDateFilterStart(dateStart: Int) {
        val type = dateFilterType
        val finalDate = dateFilterFinalDate
        filter4 = mutableListOf()
        filter4.add(type.value)
        filter4.add(dateStart)
        filter4.add(finalDate)
    }
    /**
     * Same as setDateFilterStart: the stored final date is only read back under CUSTOM_PERIOD.
     */
    fun setDateFilterFinal(dateFinal: Int) {
        val startDate = dateFilterStartDate
        val type = dateFilterType
        filter4 = mutableListOf()
        filter4.add(type.value)
        filter4.add(startDate)
        filter4.add(dateFinal)
    }
    fun anyCategoryExist(): Boolean { return selections.size > 0 }
    /**
     * Builds one placeholder per selected category, joined with OR, to pair with categoriesParams
     * in the same order. Example: two selections give " (  c._id =?  OR c._id =?  ) ".
     */
    fun getCategoriesCondition(): String {
        var condition = ""
        for (i in selections.indices) condition += (if (i != 0) " OR" else " ") + " c._id =? "
        condition = " (" + condition + ") "
        return condition
    }
    val categoriesParams: Array<String?>
        get() {
            val params: Array<String?> = arrayOfNulls(selections.size)
            for (i in selections.indices) params[i] = java.lang.String.valueOf(selections[i])
            return params
        }
    val categoriesAndVehiclesParams: Array<String>
        get() = getCategoriesAndVehiclesParams(false)
    /**
     * Category ids come first, then every vehicle entry except the last one, the modulator. This
     * matches the placeholders of getCategoriesCondition followed by vehicleCondition.
     */
    private fun getCategoriesAndVehiclesParams(forAllVehicles: Boolean): Array<String> {
        val params = mutableListOf<String>()
        for (i in selections.indices) params.add(java.lang.String.valueOf(selections[i]))
        if (forAllVehicles) {
            for (i in 0 until getDefaultVehicleFilter().size - 1) params.add(java.lang.String.valueOf(getDefaultVehicleFilter()[i]))
        } else {
            for (i in 0 until filter1.size - 1) params.add(java.lang.String.valueOf(filter1[i]))
        }
        return params.toTypedArray()
    }
    val vehiclesParams: Array<String>
        get() = getVehiclesParams(false)
    /**
     * The default branch yields five strings, including the modulator, while the filter1 branch
     * yields exactly four; vehiclesParams passes false.
     */
    private fun getVehiclesParams(forAllVehicles: Boolean): Array<String> {
        if (forAllVehicles) {
            val params: Array<String?> = arrayOfNulls(getDefaultVehicleFilter().size)
            for (i in params.indices) params[i] = java.lang.String.valueOf(getDefaultVehicleFilter()[i])
            return params as Array<String>
        } else {
            return arrayOf(java.lang.String.valueOf(filter1[0]),  java.lang.String.valueOf(filter1[1]),  java.lang.String.valueOf(filter1[2]),  java.lang.String.valueOf(filter1[3]))
        }
    }
    val vehicleCondition: String
        get() = getVehicleCondition("")
    /**
     * The four placeholders go in the order from, to, from, to, matching vehiclesParams; the
     * prefix qualifies the column name and is empty in vehicleCondition.
     */
    private fun getVehicleCondition(prefix: String): String {
        return "( " + prefix + "vehicle >= ? AND " + prefix + "vehicle <= ? ) OR ( " + prefix + "vehicle >= ? AND " + prefix + "vehicle <= ? )"
    }
}
