/*
 * Stores expense patterns in pat_table, reads them joined with their cat_table category, and holds
 * the pattern being added, edited or duplicated. Callers first pick a task with setAddingTask,
 * setEditingTask or setDuplicatingTask. getItem then loads or creates the ItemPattern for that
 * task and keeps it until the next task switch. Private query helpers return cursors from
 * AddData.getDataBase, and the parse helpers turn rows into ItemPattern objects and close the
 * cursor. The refill pattern id is cached after its first lookup, and that lookup may set fuel
 * flags or add a pattern through ItemPattern.add.
 */
package kb2.soft.carexpenses.obj.pattern

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj
import kb2.soft.carexpenses.obj.category.DbCategory
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

object FactoryPattern : FactoryObj() {

    /**
     * Cached id of the refill pattern. It stays null until getPatternRefillId or
     * resetPatternRefillId fills it.
     */
    private var patternRefillId: Int? = null
    /**
     * Shared by the ADDING and DUPLICATING tasks. Only setAddingTask and setDuplicatingTask clear
     * it, so setEditingTask leaves an unfinished new item in place.
     */
    private var itemAdding: ItemPattern? = null
    /**
     * Cleared only by setEditingTask, so switching to adding keeps the last edited item cached.
     */
    private var itemEditing: ItemPattern? = null
    /**
     * Row id that getItem loads in the EDITING and DUPLICATING tasks.
     */
    private var itemEditingId: Int = 0
    /**
     * Chooses the branch in getItem and starts as ADDING.
     */
    private var action: Action = Action.ADDING

    /**
     * After the first call this returns the cached id and does not query again. Call
     * resetPatternRefillId after the refill pattern changes.
     */
    fun getPatternRefillId(context: Context): Int {
        if (patternRefillId == null) {
            resetPatternRefillId(context)
        }
        return patternRefillId!!
    }

    /**
     * Always runs the full lookup, which may update or insert rows.
     */
    fun resetPatternRefillId(context: Context) {
        patternRefillId = getRefillPatternId(context)
    }

    fun setAddingTask() {
        action = Action.ADDING
        this.itemAdding = null
    }

    /**
     * Clearing itemEditing makes the next getItem reload row id, even if it is the same id as
     * before.
     */
    fun setEditingTask(id: Int) {
        action = Action.EDITING
        this.itemEditingId = id
        this.itemEditing = null
    }

    /**
     * The loaded copy goes into the adding slot and is flagged addNoEdit, so the duplicate is
     * treated as a new pattern.
     */
    fun setDuplicatingTask(id: Int) {
        action = Action.DUPLICATING
        this.itemEditingId = id
        this.itemAdding = null
    }

    /**
     * Builds the item lazily and reuses it on later calls with the same task, so edits made
     * through the returned object persist until the task is reset.
     */
    fun getItem(context: Context): ItemPattern {
        when (action) {
            Action.ADDING -> {
                if (itemAdding == null) {
                    itemAdding = ItemPattern(context)
                    // updateCatInfo runs only on freshly created items and never on rows loaded
                    // from the database.
                    itemAdding!!.updateCatInfo()
                }
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            Action.DUPLICATING -> {
                // Loads with readFull. If no row has that id, it falls back to a blank new
                // pattern, as in ADDING.
                if (itemAdding == null) itemAdding = get(context, itemEditingId)
                if (itemAdding == null) {
                    itemAdding = ItemPattern(context)
                    itemAdding!!.updateCatInfo()
                }
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            else -> {
                if (itemEditing == null) itemEditing = get(context, itemEditingId)
                if (itemEditing == null) {
                    itemEditing = ItemPattern(context)
                }
                itemEditing!!.addNoEdit = false
                return itemEditing!!
            }
        }
    }

    /**
     * Runs only when pat_table is empty. delPatAll on the empty table still removes its
     * sqlite_sequence entry. All categories are then deleted and the default categories are
     * rebuilt.
     */
    fun initDefaultListIfNeed(context: Context) {
        if (getCount(context) == 0) {
            delPatAll(context)
            FactoryCategory.delCatAll(context)
            DbCategory.initDefault(context, AddData.getDataBase(context))
        }
    }

    /**
     * Counts every pat_table row, including rows whose category is missing. getAll uses an inner
     * join and leaves those rows out.
     */
    fun getCount(context: Context): Int {
        val c = getPatternAll(context)
        val res = c.count
        c.close()
        return res
    }

    /**
     * Fills items with readSimple, the lightest reader. It is used only by checkExpenseType.
     */
    private fun getAllSimplest(context: Context): List<ItemPattern> {
        val items = ArrayList<ItemPattern>()
        val cursor = getPatCatAll(context)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemPattern(context)
                item.readSimple(cursor)
                items.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return items
    }

    /**
     * Returns only patterns with an existing category, because of the INNER JOIN. Images are not
     * read.
     */
    fun getAll(context: Context): List<ItemPattern> {
        val items = ArrayList<ItemPattern>()
        val cursor = getPatCatAll(context)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemPattern(context)
                item.readFullWithoutImages(cursor)
                items.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return items
    }

    /**
     * Returns the patterns of one category for the current vehicle, plus patterns with vehicle 0,
     * sorted by name. The argument order must match the placeholders: category first, then
     * vehicle.
     */
    fun getFilteredForCatVeh(context: Context, categoryId: Int): List<ItemPattern> {
        return getPatCatVehFilteredSorted(context, "p.name",
                arrayOf(categoryId.toString(), FactoryVehicle.getCurrentVeh(context).id.toString()))
    }

    /**
     * FieldOption is spliced into the WHERE text and SortOption into ORDER BY. ConditionOption
     * binds only the ? placeholders in FieldOption.
     */
    fun getFilteredSorted(context: Context, SortOption: String,
                          FieldOption: String, ConditionOption: Array<String>): List<ItemPattern> {
        return parseAllCursor(context, getPatternWithCategoryFilteredSorted(context, SortOption, FieldOption, ConditionOption))
    }

    /**
     * FieldOption gets two vehicle ranges appended to it. ConditionOption must list the args for
     * FieldOption's own placeholders, then four bounds: min1, max1, min2, max2.
     */
    fun getItemFiltered(context: Context, SortOption: String,
                        FieldOption: String, ConditionOption: Array<String>): List<ItemPattern> {
        return parseAllCursor(context, getPatItemFiltered(context, SortOption, FieldOption, ConditionOption))
    }

    private fun getPatCatVehFilteredSorted(context: Context, orderBy: String, args: Array<String>): List<ItemPattern> {
        return parseAllCursor(context, getPatCatVehFiltered(context, orderBy, args))
    }

    /**
     * Reads every row of the cursor and always closes it, so callers must not reuse the cursor.
     */
    private fun parseAllCursor(context: Context, cursor: Cursor): List<ItemPattern> {
        val items = ArrayList<ItemPattern>()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemPattern(context)
                item.readFullWithoutImages(cursor)
                items.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return items
    }

    /**
     * Keeps list order, so the result lines up index by index with getAvatars.
     */
    fun getNames(patterns: List<ItemPattern>): List<String> {
        val arr = ArrayList<String>(patterns.size)
        for (item in patterns) {
            arr.add(item.title)
        }
        return arr
    }

    fun getAvatars(patterns: List<ItemPattern>): IntArray {
        val res = IntArray(patterns.size)
        for (i in patterns.indices) {
            res[i] = patterns[i].avatarResId
        }
        return res
    }

    /**
     * Returns 0 both for an unknown id and for an empty list, so a missing id selects the first
     * entry.
     */
    fun getPosition(patterns: List<ItemPattern>, id: Int): Int {
        for (i in patterns.indices) {
            if (patterns[i].id == id) return i
        }
        return 0
    }

    /**
     * Reads the row with readSimple. It returns null if the cached id no longer exists.
     */
    fun getPatternRefill(context: Context): ItemPattern? {
        return parseCursor(context, getPattern(context, getPatternRefillId(context)), false)
    }

    /**
     * Marked operator so it can be written as FactoryPattern[context, id]. It uses readFull, the
     * only full read for a single row.
     */
    operator fun get(context: Context, id: Int): ItemPattern? {
        return parseCursor(context, getPattern(context, id), true)
    }

    /**
     * Uses the same join as get but reads with readSimple.
     */
    fun getWithCat(context: Context, id: Int): ItemPattern? {
        return parseCursor(context, getPatternWithCategory(context, id), false)
    }

    /**
     * Only the first row is read. Any further rows are ignored.
     */
    private fun parseCursor(context: Context, cursor: Cursor, full: Boolean): ItemPattern? {
        var item: ItemPattern? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            item = ItemPattern(context)
            if (full) {
                item.readFull(cursor)
            } else {
                item.readSimple(cursor)
            }
        }
        cursor.close()
        return item
    }

    /**
     * Returns the highest _id, or 0 when the table is empty. The value is read as a string and
     * then parsed to Int.
     */
    fun getLastId(context: Context): Int {
        var id = 0
        val c = getPatternLastId(context)
        if (c.count > 0) {
            c.moveToFirst()
            id = c.getString(0).toInt()
        }
        c.close()
        return id
    }

    /**
     * Tries three steps in order. First, a pattern whose own fuel flag and whose category's fuel
     * flag are both 1. Second, the first pattern by _id that matches the fixed category and avatar
     * values; it and its category get the fuel flag. Third, a new pattern built from resources in
     * the refill category.
     */
    private fun getRefillPatternId(context: Context): Int {
        var value: Int
        val patRefill = parseCursor(context, getPatFuel(context), false)
        if (patRefill != null) {
            value = patRefill.id

        } else {
            var pattern: ItemPattern?
            pattern = parseCursor(context, getPatternFilteredSorted(context, "_id",
                    "id_category=? AND avatar =?", arrayOf("7", "35")), false)
            if (pattern != null) {
                // Sets the flag on the pattern first, so the next lookup succeeds at the first
                // step once the category flag is also set.
                pattern.fuelIncludes = 1
                pattern.update()
                val category = FactoryCategory.get(context, pattern.idCategory)
                if (category != null && category.fuelIncludes != 1) {
                    category.fuelIncludes = 1
                    category.update()
                }
                value = pattern.id
            } else {
                val cat = FactoryCategory.getRefillCategoryId(context)
                pattern = ItemPattern(context)
                pattern.fuelIncludes = 1
                pattern.idCategory = cat
                val refillPatternName = context.resources.getStringArray(R.array.pattern_name_6)
                val refillAvatarId = context.resources.getStringArray(R.array.pattern_avatar_6)
                // Uses index 2 of both pattern_name_6 and pattern_avatar_6, so these two resource
                // arrays must stay aligned.
                pattern.title = refillPatternName[2]
                pattern.avatarResId = refillAvatarId[2].toInt()
                pattern.add()
                // value is read from pattern.id only after add and generateLastId have run.
                pattern.generateLastId()
                value = pattern.id
            }
        }
        return value
    }

    /**
     * The limit is attached through the orderBy argument, so at most one row comes back.
     */
    private fun getPatternLastId(context: Context): Cursor {
        return AddData.getDataBase(context).query("pat_table", arrayOf("_id"), null,
                null, null, null, "_id DESC limit 1")
    }

    private fun getPatternAll(context: Context): Cursor {
        return AddData.getDataBase(context).query("pat_table", null, null, null, null, null, null)
    }

    private fun getPatCatAll(context: Context): Cursor {
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p." +
                "id_category= c._id"
        return AddData.getDataBase(context).rawQuery(query, null)
    }

    /**
     * Both flags must equal 1: the pattern's and its category's.
     */
    private fun getPatFuel(context: Context): Cursor {
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p.id_category" +
                "= c._id WHERE  p." +
                "fuel_includes =? AND c." +
                "fuel_includes =? "
        return AddData.getDataBase(context).rawQuery(query, arrayOf("1", "1"))
    }


    /**
     * The condition and orderBy text are concatenated into the SQL. Only args are bound.
     */
    private fun getPatternWithCategoryFilteredSorted(context: Context, orderBy: String,
                                                     condition: String, args: Array<String>): Cursor {
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p.id_category" +
                "= c._id WHERE  " + condition + " ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(query, args)
    }

    /**
     * Queries pat_table alone, without the join, so column names in the condition need no p.
     * prefix.
     */
    private fun getPatternFilteredSorted(context: Context, orderBy: String,
                                         condition: String, args: Array<String>): Cursor {
        return AddData.getDataBase(context).query("pat_table", null, condition, args, null, null, orderBy)
    }


    /**
     * A vehicle value of 0 matches every vehicle.
     */
    private fun getPatCatVehFiltered(context: Context, orderBy: String, args: Array<String>): Cursor {
        var query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p.id_category" +
                "= c._id WHERE  p.id_category" +
                " = ? AND ( p.vehicle" +
                " = 0 OR p.vehicle = ? ) ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(query, args)
    }

    private fun getPatItemFiltered(context: Context, orderBy: String,
                                   conditionCat: String, args: Array<String>): Cursor {
        // The vehicle test is ANDed onto the caller's condition. A row matches if its vehicle
        // falls in either inclusive range.
        var where = conditionCat + " AND ( ( p.vehicle >= ? AND p.vehicle <= ? )"
        where += " OR ( p.vehicle >= ? AND p.vehicle <= ? ) )"
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p.id_category" +
                "= c._id WHERE  " + where + " ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(query, args)
    }

    private fun getPattern(context: Context, id: Int): Cursor {
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table" +
                " c ON p." +
                "id_category= c._id" +
                " WHERE p._id = ? "
        return AddData.getDataBase(context).rawQuery(query, arrayOf(id.toString()))
    }

    private fun getPatternWithCategory(context: Context, id: Int): Cursor {
        val query = "SELECT p.*, c.* FROM pat_table p INNER JOIN cat_table c ON p." +
                "id_category= c._id" +
                " WHERE p._id = ? "
        return AddData.getDataBase(context).rawQuery(query, arrayOf(id.toString()))
    }


    /**
     * Writes every column except _id, which the database assigns.
     */
    fun addPat(context: Context, item: ItemPattern) {
        val cv = ContentValues()
        cv.put("name", item.title)
        cv.put("comment", item.subTitle)
        cv.put("avatar", item.avatarResId)
        cv.put("id_category", item.idCategory)
        cv.put("period_type", item.periodType)
        cv.put("period_mileage", item.periodMileage)
        cv.put("period_month", item.periodMonth)
        cv.put("period_mileage_once", item.periodMileageOnce)
        cv.put("period_date_once", item.periodDateOnce)
        cv.put("event_show", item.eventShow)
        cv.put("expense_when", item.periodWhen)
        cv.put("expense_type", item.expenseType)
        cv.put("vehicle", item.idVehicle)
        cv.put("fuel_includes", item.fuelIncludes)
        cv.put("period_from_first", item.periodFromFirst)
        cv.put("period_done", item.periodDoneAtPurchase)
        AddData.getDataBase(context).insert("pat_table", null, cv)
    }


    /**
     * Writes the same columns as addPat. It matches the row by the id concatenated into the where
     * clause.
     */
    fun updatePat(context: Context, item: ItemPattern) {
        val cv = ContentValues()
        cv.put("name", item.title)
        cv.put("comment", item.subTitle)
        cv.put("avatar", item.avatarResId)
        cv.put("id_category", item.idCategory)
        cv.put("period_type", item.periodType)
        cv.put("period_mileage", item.periodMileage)
        cv.put("period_month", item.periodMonth)
        cv.put("period_mileage_once", item.periodMileageOnce)
        cv.put("period_date_once", item.periodDateOnce)
        cv.put("event_show", item.eventShow)
        cv.put("expense_when", item.periodWhen)
        cv.put("expense_type", item.expenseType)
        cv.put("vehicle", item.idVehicle)
        cv.put("fuel_includes", item.fuelIncludes)
        cv.put("period_from_first", item.periodFromFirst)
        cv.put("period_done", item.periodDoneAtPurchase)
        AddData.getDataBase(context).update("pat_table", cv, "_id = " + item.id, null)
    }

    /**
     * Skips the delete when the selection text contains "null", for example a clause built from a
     * null id. selectionArgs is bound as one argument.
     */
    fun delPatAll(context: Context, selection: String, selectionArgs: String) {
        if (!selection.contains("null")) {
            AddData.getDataBase(context).delete("pat_table", selection, arrayOf(selectionArgs))
        }
    }

    /**
     * Also deletes the sqlite_sequence entry so AUTOINCREMENT numbering for pat_table starts over.
     */
    fun delPatAll(context: Context) {
        AddData.getDataBase(context).delete("pat_table", null, null)
        AddData.getDataBase(context).delete(
                "sqlite_sequence",
                "name = 'pat_table'",
                null
        )
    }

    /**
     * Deletes only the pattern row. Nothing here touches rows in other tables.
     */
    fun delPat(context: Context, id: Int) {
        AddData.getDataBase(context).delete("pat_table", "_id = " + id, null)
    }

    /**
     * Aligns the expense type of stored default patterns with the bundled resources. For group i,
     * a pattern is updated when it matches an entry j by title and by the period type at the same
     * index. It then gets defValues[i]. For example, a pattern matching an entry of pattern_name_5
     * that has expense type 1 is set to 0.
     */
    fun checkExpenseType(context: Context) {
        val items = getAllSimplest(context)
        // One value per resource group, in the same order as patArrayNames and patPeriodTypes.
        // Only group 5 maps to 0.
        val defValues = arrayOf("1", "1", "1", "1", "1", "0", "1")
        val patArrayNames = intArrayOf(
                R.array.pattern_name_0,
                R.array.pattern_name_1,
                R.array.pattern_name_2,
                R.array.pattern_name_3,
                R.array.pattern_name_4,
                R.array.pattern_name_5,
                R.array.pattern_name_6
        )
        val patPeriodTypes = intArrayOf(
                R.array.pattern_period_type_0,
                R.array.pattern_period_type_1,
                R.array.pattern_period_type_2,
                R.array.pattern_period_type_3,
                R.array.pattern_period_type_4,
                R.array.pattern_period_type_5,
                R.array.pattern_period_type_6
        )

        var patArrayName: Int
        var patPeriodType: Int
        var patArray: Array<String>
        var patPeriodTypeArray: Array<String>
        var expenseType: Int
        var period = 0
        for (i in patArrayNames.indices) {
            patArrayName = patArrayNames[i]
            patPeriodType = patPeriodTypes[i]
            patArray = context.resources.getStringArray(patArrayName)
            patPeriodTypeArray = context.resources.getStringArray(patPeriodType)
            for (j in patArray.indices) {
                // Each period-type array must be at least as long as its name array, or this index
                // fails.
                period = patPeriodTypeArray[j].toInt()
                expenseType = defValues[i].toInt()
                for (item in items) {
                    if (item.title == patArray[j] && item.periodType == period && item.expenseType != expenseType) {
                        item.expenseType = expenseType
                        // Each mismatched item is saved on its own. Items that already match are
                        // not written.
                        item.update()
                    }
                }
            }
        }
    }

}
