/*
 * Reads and writes expense rows in the exp_table SQLite table, and holds the expense currently
 * being added, edited or duplicated. Callers first pick a task with setAddingTask, setEditingTask
 * or setDuplicatingTask. getItem then builds or loads the matching ItemExpense once and returns
 * that same instance until a task is set again. List readers build a query, walk the cursor into
 * new ItemExpense objects (simple, full-without-images or complex reads), and close it. addExpense
 * and updateExpense map the same eight ItemExpense fields onto columns.
 */
package kb2.soft.carexpenses.obj.expense

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj

object FactoryExpense : FactoryObj() {
    /**
     * The draft shared by the ADDING and DUPLICATING tasks; it stays cached between getItem calls
     * so user edits survive.
     */
    private var itemAdding: ItemExpense? = null
    private var itemEditing: ItemExpense? = null
    /**
     * Source row id for both editing and duplicating.
     */
    private var itemEditingId = 0
    /**
     * Defaults to ADDING, so getItem works even if no task was ever set.
     */
    private var action = FactoryObj.Action.ADDING


    /**
     * Dropping the cached draft makes the next getItem build a fresh ItemExpense; itemEditing is
     * left as it was.
     */
    fun setAddingTask() {
        action = FactoryObj.Action.ADDING
        itemAdding = null
    }

    /**
     * Clearing itemEditing forces the next getItem to reload row id from the database instead of
     * reusing a previously edited object.
     */
    fun setEditingTask(id: Int) {
        action = FactoryObj.Action.EDITING
        itemEditingId = id
        itemEditing = null
    }

    /**
     * The copy goes into itemAdding rather than itemEditing, so it is handed out as a new item
     * (addNoEdit = true), not as an edit of the source row.
     */
    fun setDuplicatingTask(id: Int) {
        action = FactoryObj.Action.DUPLICATING
        itemEditingId = id
        itemAdding = null
    }

    fun getItem(context: Context): ItemExpense {
        when (action) {
            FactoryObj.Action.DUPLICATING -> {
                // The flag is captured before loading, so actualize and addNoEdit run only on the
                // first getItem after setDuplicatingTask; later calls return the same object
                // untouched and keep the user's changes.
                val create_duplicated = itemAdding == null
                if (itemAdding == null) itemAdding = get(context, itemEditingId, false)
                // If no row has itemEditingId, a blank ItemExpense is used, and it is still
                // actualized because create_duplicated is true.
                if (itemAdding == null) itemAdding = ItemExpense(context)
                if (create_duplicated) {
                    itemAdding?.actualize()
                    itemAdding?.addNoEdit = true
                }
                return itemAdding!!
            }
            FactoryObj.Action.ADDING   -> {
                if (itemAdding == null) itemAdding = ItemExpense(context)
                itemAdding?.addNoEdit = true
                return itemAdding!!
            }
            else                       -> {
                // This branch covers EDITING and any other action value; addNoEdit is set false on
                // every call.
                if (itemEditing == null) itemEditing = get(context, itemEditingId, false)
                if (itemEditing == null) itemEditing = ItemExpense(context)
                itemEditing?.addNoEdit = false
                return itemEditing!!
            }
        }

    }

    /**
     * Each public list reader passes SortOption as ORDER BY text, FieldOption as the WHERE text
     * and ConditionOption as its bound arguments. The resulting cursor goes to parseAllCursor,
     * where simple picks readSimple over readFullWithoutImages.
     */
    fun getWithPatFromExpPatFromExpPart(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>, simple: Boolean): List<ItemExpense> {
        return parseAllCursor(context, getExpenseWithPatFromExpPatFromExpPart(context, SortOption, FieldOption, ConditionOption), simple)
    }

    /**
     * Unlike the join-based readers, this one queries exp_table alone, and a FieldOption
     * containing "null" returns every row.
     */
    fun getFilteredSorted(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>, simple: Boolean): List<ItemExpense> {
        return parseAllCursor(context, getExpenseFilteredSorted(context, SortOption, FieldOption, ConditionOption), simple)
    }

    fun getFiltered(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>, simple: Boolean): List<ItemExpense> {
        return parseAllCursor(context, getExpenseFiltered(context, SortOption, FieldOption, ConditionOption), simple)
    }

    fun getWithPatFromExpPat(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>, simple: Boolean): List<ItemExpense> {
        return parseAllCursor(context, getExpenseWithPatFromExpPat(context, SortOption, FieldOption, ConditionOption), simple)
    }

    fun getSortedNamesForString(context: Context, SortOption: String): List<HashMap<String, String>> {
        // Column index 4 of an all-columns exp_table query, so the values read depend on the
        // table's column order.
        return getSortedColumnForString(getExpenseSorted(context, SortOption), 4)
    }

    fun getSortedNotesForString(context: Context, SortOption: String): List<HashMap<String, String>> {
        return getSortedColumnForString(getExpenseSorted(context, SortOption), 5)
    }

    /**
     * Collects the distinct string values of one column in first-seen order, each wrapped in a map
     * under key "txt". For example, values Oil, Tyre, Oil give [{txt=Oil}, {txt=Tyre}]. Duplicates
     * are found by a linear scan of itemsName, so the cost grows with the square of the row count.
     */
    private fun getSortedColumnForString(cursor: Cursor, column: Int): List<HashMap<String, String>> {
        val result = ArrayList<HashMap<String, String>>()
        val itemsName = ArrayList<String>()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val name = cursor.getString(column)
                var add = true
                for (nm in itemsName) {
                    if (name == nm) {
                        add = false
                        break
                    }
                }
                if (add) {
                    itemsName.add(name!!)
                    val map = HashMap<String, String>()
                    map["txt"] = name
                    result.add(map)
                }
                cursor.moveToNext()
            }
        }
        // The cursor is closed here whether or not it had rows.
        cursor.close()
        return result
    }

    /**
     * One new ItemExpense per row, in cursor order; an empty cursor yields an empty list, and the
     * cursor is always closed before returning.
     */
    private fun parseAllCursor(context: Context, cursor: Cursor, simple: Boolean): List<ItemExpense> {
        val result = ArrayList<ItemExpense>()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemExpense(context)
                if (simple) item.readSimple(cursor) else item.readFullWithoutImages(cursor)
                result.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Returns expenses and rec_table records of one vehicle merged in a single list, read with
     * readComplex.
     */
    fun getWithRefill(context: Context, id_vehicle: Int, ascending: Boolean): List<ItemExpense> {
        return parseAllCursorComplex(context, getExpenseRefill(context, id_vehicle, ascending))
    }

    fun getWithRefill(context: Context, id_vehicle: Int, date_start: Int, date_final: Int, ascending: Boolean): List<ItemExpense> {
        return parseAllCursorComplex(context, getExpenseRefill(context, id_vehicle, date_start, date_final, ascending))
    }

    /**
     * Same walk as parseAllCursor, but every row goes through readComplex, which must understand
     * the 12-column UNION layout built by getExpenseRefill.
     */
    private fun parseAllCursorComplex(context: Context, cursor: Cursor): List<ItemExpense> {
        val result = ArrayList<ItemExpense>()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemExpense(context)
                item.readComplex(cursor)
                result.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Collects each item's note field, not name, keeping list order and size.
     */
    fun getNames(expenses: List<ItemExpense>): List<String> {
        val names = ArrayList<String>(expenses.size)
        for (ie in expenses) {
            names.add(ie.note)
        }
        return names
    }

    /**
     * Returns the index of the first item with this id, or 0 when none matches.
     */
    fun getPosition(expenses: List<ItemExpense>, id: Int): Int {
        for (i in expenses.indices) {
            if (expenses[i].id == id) return i
        }
        return 0
    }

    /**
     * As an operator, it lets callers write FactoryExpense[context, id, simple]; it yields null
     * when no row has that id.
     */
    operator fun get(context: Context, id: Int, simple: Boolean): ItemExpense? {
        return parseCursor(context, getExpense(context, id), simple)
    }

    /**
     * Only the first row is read; simple selects readSimple over readFull.
     */
    private fun parseCursor(context: Context, cursor: Cursor, simple: Boolean): ItemExpense? {
        var item: ItemExpense? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            item = ItemExpense(context)
            if (simple) item.readSimple(cursor) else item.readFull(cursor)
        }
        cursor.close()
        return item
    }


    /**
     * Returns the highest _id in exp_table, or 0 when the table is empty.
     */
    fun getLastId(context: Context): Int {
        var result = 0
        val cursor = getExpenseLastId(context)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = Integer.valueOf(cursor.getString(0))
        }
        cursor?.close()
        return result
    }

    private fun getExpenseLastId(context: Context): Cursor {
        // The LIMIT rides inside the orderBy argument because query appends that text after ORDER
        // BY, giving "ORDER BY _id DESC limit 1".
        return AddData.getDataBase(context).query("exp_table", arrayOf("_id"), null, null, null, null, "_id DESC limit 1")
    }

    private fun getExpenseSorted(context: Context, orderBy: String): Cursor {
        return AddData.getDataBase(context).query("exp_table", null, null, null, null, null, orderBy)
    }

    /**
     * Each expense is joined to its linked patterns and their categories, so an expense with two
     * patterns yields two rows; DISTINCT only removes fully identical rows. condition must be
     * non-empty because it directly follows WHERE, and its ? marks are bound from selectionArgs.
     */
    private fun getExpenseFiltered(context: Context, orderBy: String, condition: String, selectionArgs: Array<String>): Cursor {
        val sql = "SELECT DISTINCT e._id, e.vehicle, e.date, e.mileage, e.name, e.note, e.total_costpart, e.total_costwork, e.predicated_mileage, " +
                "p.name AS pat_name , p.avatar, c.color" +
                " FROM exp_table e " +
                " INNER JOIN exp_pat_table ep" +
                " ON e._id = ep.id_expense" +
                " INNER JOIN pat_table p" +
                " ON p._id= ep.id_pattern" +
                " INNER JOIN cat_table c" +
                " ON p.id_category= c._id" +
                " WHERE " + condition +
                " ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(sql, selectionArgs)
    }

    /**
     * Builds the same statement as getExpenseFiltered; only whitespace differs.
     */
    private fun getExpenseWithPatFromExpPat(context: Context, orderBy: String, condition: String, selectionArgs: Array<String>): Cursor {
        val sql = "SELECT DISTINCT e._id, e.vehicle, e.date, e.mileage, e.name, e.note, e.total_costpart, e.total_costwork, e.predicated_mileage, " +
                "p.name AS pat_name , p.avatar, c.color" +
                " FROM exp_table e " +
                " INNER JOIN exp_pat_table ep" +
                " ON e._id = ep.id_expense" +
                " INNER JOIN pat_table p" +
                " ON p._id= ep.id_pattern" +
                " INNER JOIN cat_table c" +
                " ON p.id_category= c._id" +
                " WHERE  " + condition +
                " ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(sql, selectionArgs)
    }

    /**
     * Grouping exp_pat_table by id_expense with a lone MIN(_id) makes SQLite take id_pattern from
     * the link row with the lowest _id, so each expense gets one pattern. The inner join to
     * exp_part_table keeps only expenses with at least one part; several parts produce identical
     * rows that DISTINCT merges, since no epr column is selected.
     */
    private fun getExpenseWithPatFromExpPatFromExpPart(context: Context, orderBy: String, condition: String, selectionArgs: Array<String>): Cursor {
        // Get only FIRST pattern
        val sql = "SELECT DISTINCT e._id, e.vehicle, e.date, e.mileage, e.name, e.note, e.total_costpart, e.total_costwork, e.predicated_mileage, " +
                "p.name AS pat_name , p.avatar, c.color" +
                " FROM exp_table e " +
                " INNER JOIN" +
                " ( SELECT MIN(_id), id_expense, id_pattern" +
                " FROM exp_pat_table" +
                " GROUP BY id_expense" +
                " ORDER BY _id ) ep" +
                " ON e._id = ep.id_expense" +
                " INNER JOIN exp_part_table epr" +
                " ON e._id = epr.id_expense" +
                " INNER JOIN pat_table p" +
                " ON p._id= ep.id_pattern" +
                " INNER JOIN cat_table c" +
                " ON p.id_category= c._id" +
                " WHERE  " + condition +
                " ORDER BY " + orderBy
        return AddData.getDataBase(context).rawQuery(sql, selectionArgs)
    }

    private fun getExpenseFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): Cursor {
        val cursor: Cursor
        // a selection containing "null" means no filtering
        if (!selection.contains("null")) {
            cursor = AddData.getDataBase(context).query("exp_table", null, selection, selectionArgs, null, null, orderBy)
        } else {
            cursor = AddData.getDataBase(context).query("exp_table", null, null, null, null, null, orderBy)
        }
        return cursor
    }

    private fun getExpense(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context).query("exp_table", null, "_id=?", arrayOf(id.toString()), null, null, null)
    }

    /**
     * UNION ALL merges expense rows with rec_table rows into 12 columns. Constant placeholders
     * keep both halves the same width, and fuel_includes tags the origin as 0 for an expense and 1
     * for a record. Records map note into name, cost into total_costpart, and get an empty note.
     */
    private fun getExpenseRefill(context: Context, id_vehicle: Int, ascending: Boolean): Cursor {

        val sql = "SELECT e.date AS date, e.mileage" +
                " AS mileage, e.name AS name, e.note" +
                " AS note, e.total_costpart" +
                ", e.total_costwork" +
                ", e.predicated_mileage" +
                ", 0 AS volume, 0 AS mark, 0 AS volumecost, 0 AS fuel_includes, e._id AS id_item FROM exp_table e " +
                " WHERE e.vehicle = ? " +
                " UNION " +
                " ALL SELECT f.date AS date, f.mileage" +
                " AS mileage, f.note AS name, ''  AS note, f.cost" +
                " AS total_costpart" +
                ", 0 AS total_costwork" +
                ", 0 AS predicated_mileage" +
                ", f.volume AS volume" +
                ", f.mark AS mark, f.volumecost AS volumecost" +
                ", 1 AS fuel_includes, f._id AS id_item FROM rec_table f " +
                " WHERE f.vehicle = ? " +
                " ORDER BY 1 " + (if (ascending) "ASC" else "DESC") + ", 2 " + (if (ascending) "ASC" else "DESC") + ", 12 " + (if (ascending) "ASC" else "DESC")

        // One vehicle id for each half of the union.
        return AddData.getDataBase(context).rawQuery(sql, arrayOf(id_vehicle.toString(), id_vehicle.toString()))
    }

    /**
     * Same union as above, restricted to dates from date_start to date_final inclusive on both
     * halves.
     */
    private fun getExpenseRefill(context: Context, id_vehicle: Int, date_start: Int, date_final: Int, ascending: Boolean): Cursor {

        val sql = "SELECT e.date AS date, e.mileage" +
                " AS mileage, e.name AS name, e.note" +
                " AS note, e.total_costpart" +
                ", e.total_costwork" +
                ", e.predicated_mileage" +
                ", 0 AS volume, 0 AS mark, 0 AS volumecost, 0 AS fuel_includes, e._id AS id_item FROM exp_table e " +
                " WHERE e.vehicle = ? AND e.date >= ? AND e.date <= ? " +
                " UNION " +
                " ALL SELECT f.date AS date, f.mileage" +
                " AS mileage, f.note AS name, ''  AS note, f.cost" +
                " AS total_costpart" +
                ", 0 AS total_costwork" +
                ", 0 AS predicated_mileage" +
                ", f.volume AS volume" +
                ", f.mark AS mark, f.volumecost AS volumecost" +
                ", 1 AS fuel_includes, f._id AS id_item FROM rec_table f" +
                " WHERE f.vehicle = ? AND f.date >= ? AND f.date <= ? " +
                " ORDER BY 1 " + (if (ascending) "ASC" else "DESC") + ", 2 " + (if (ascending) "ASC" else "DESC") + ", 12 " + (if (ascending) "ASC" else "DESC")

        // Six arguments in placeholder order: vehicle, start, end for expenses, then the same
        // three for records.
        return AddData.getDataBase(context).rawQuery(sql,
                arrayOf(id_vehicle.toString(),
                        date_start.toString(),
                        date_final.toString(),
                        id_vehicle.toString(),
                        date_start.toString(),
                        date_final.toString()))
    }

    /**
     * No _id is put, so the database assigns one; the item's own id is not updated, and getLastId
     * can read the new id back.
     */
    fun addExpense(context: Context, item: ItemExpense) {
        val cv = ContentValues()
        cv.put("vehicle", item.idVehicle)
        cv.put("date", item.date)
        cv.put("mileage", item.mileage)
        cv.put("name", item.name)
        cv.put("note", item.note)
        cv.put("total_costpart", item.totalCostPart)
        cv.put("total_costwork", item.totalCostWork)
        cv.put("predicated_mileage", item.predicatedMileage)
        AddData.getDataBase(context).insert("exp_table", null, cv)
    }

    fun updateExpense(context: Context, item: ItemExpense) {
        val cv = ContentValues()
        cv.put("vehicle", item.idVehicle)
        cv.put("date", item.date)
        cv.put("mileage", item.mileage)
        cv.put("name", item.name)
        cv.put("note", item.note)
        cv.put("total_costpart", item.totalCostPart)
        cv.put("total_costwork", item.totalCostWork)
        cv.put("predicated_mileage", item.predicatedMileage)
        // Writes the same eight columns as addExpense to the row whose _id equals item.id.
        AddData.getDataBase(context).update("exp_table", cv, "_id = " + item.id, null)
    }

    fun deleteExpense(context: Context, id: Int) {
        AddData.getDataBase(context).delete("exp_table", "_id = " + id, null)
    }

    /**
     * Deletes rows matching selection with one bound argument; a selection containing "null"
     * deletes nothing.
     */
    fun deleteExpenseAll(context: Context, selection: String, selectionArgs: String) {
        if (!selection.contains("null")) {
            AddData.getDataBase(context).delete("exp_table", selection, arrayOf(selectionArgs))
        }
    }

    /**
     * Empties exp_table, then removes its sqlite_sequence entry, which resets SQLite's
     * AUTOINCREMENT counter so new ids start over.
     */
    fun deleteExpenseAll(context: Context?) {
        AddData.getDataBase(context).delete("exp_table", null, null)
        AddData.getDataBase(context).delete("sqlite_sequence", "name = 'exp_table'", null)
    }

}
