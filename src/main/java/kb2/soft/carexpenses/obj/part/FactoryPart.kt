/*
 * Stores and reads rows of part_table in the app's SQLite database through AddData, and keeps the
 * item being added, edited or duplicated across screen calls. One of the setAddingTask,
 * setEditingTask or setDuplicatingTask calls picks the task and clears the matching cached item,
 * so the next getItem reloads or recreates it. Later getItem calls return that same cached
 * instance until another task is set. Read methods build a query cursor, copy each row into an
 * ItemPart or ItemPartCountView, and close the cursor before returning.
 */
package kb2.soft.carexpenses.obj.part

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj
import kb2.soft.carexpenses.tool.toIntOrDefault

object FactoryPart : FactoryObj() {

    /**
     * The adding and duplicating tasks share this slot, so starting either one drops an unsaved
     * item from the other.
     */
    private var itemAdding: ItemPart? = null
    private var itemEditing: ItemPart? = null
    /**
     * Row id that the editing and duplicating tasks load through getFull; it stays unchanged after
     * setAddingTask.
     */
    private var itemEditingId: Int = 0
    private var action: Action = Action.ADDING

    fun setAddingTask() {
        action = Action.ADDING
        itemAdding = null
    }

    fun setEditingTask(id: Int) {
        action = Action.EDITING
        itemEditingId = id
        itemEditing = null
    }

    fun setDuplicatingTask(id: Int) {
        action = Action.DUPLICATING
        itemEditingId = id
        itemAdding = null
    }

    /**
     * Loads lazily and caches per task. For example, setDuplicatingTask(7) followed by two getItem
     * calls reads row 7 once and returns the same object both times.
     */
    fun getItem(context: Context): ItemPart {
        return when (action) {
            Action.DUPLICATING -> {
                // If no row matches the id, the next line falls back to a blank ItemPart, so
                // duplicating a deleted part behaves like adding.
                if (itemAdding == null) itemAdding = getFull(context, itemEditingId)
                if (itemAdding == null) itemAdding = ItemPart(context)
                itemAdding!!.addNoEdit = true
                itemAdding!!
            }
            Action.ADDING -> {
                if (itemAdding == null) itemAdding = ItemPart(context)
                itemAdding!!.addNoEdit = true
                itemAdding!!
            }
            else -> {
                // Any action other than ADDING or DUPLICATING, such as EDITING, takes this branch
                // and gets addNoEdit set to false.
                if (itemEditing == null) itemEditing = getFull(context, itemEditingId)
                if (itemEditing == null) itemEditing = ItemPart(context)
                itemEditing!!.addNoEdit = false
                itemEditing!!
            }
        }
    }

    /**
     * Fetches every column of every row only to read the row count; the cursor is closed before
     * the count is returned.
     */
    fun getCount(context: Context): Int {
        val c = getPartAll(context)
        val count = c.count
        c.close()
        return count
    }

    fun getAll(context: Context): List<ItemPart> {
        val objectList = mutableListOf<ItemPart>()
        val c = getPartAll(context)
        val size = c.count
        if (size > 0) {
            c.moveToFirst()
            for (i in 0 until size) {
                val item = ItemPart(context)
                item.readFullWithoutImages(c)
                objectList.add(item)
                c.moveToNext()
            }
        }
        c.close()
        return objectList
    }

    /**
     * SortOption becomes the ORDER BY clause, and FieldOption the WHERE clause with ? placeholders
     * bound from ConditionOption.
     */
    fun getFilteredSorted(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>): List<ItemPart> {
        return parseAllCursor(context, getPartFilteredSorted(context, SortOption, FieldOption, ConditionOption))
    }

    /**
     * A null cursor yields an empty list. The cursor is closed here, so callers must not reuse it.
     */
    private fun parseAllCursor(context: Context, c: Cursor?): List<ItemPart> {
        val objectList = mutableListOf<ItemPart>()
        if (c != null) {
            val size = c.count
            if (size > 0) {
                c.moveToFirst()
                for (i in 0 until size) {
                    val item = ItemPart(context)
                    item.readFullWithoutImages(c)
                    objectList.add(item)
                    c.moveToNext()
                }
            }
            c.close()
        }
        return objectList
    }

    /**
     * Uses the same query as getFilteredSorted, but fills ItemPartCountView objects instead of
     * ItemPart.
     */
    fun getCountView(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>): List<ItemPartCountView> {
        val objectList = mutableListOf<ItemPartCountView>()
        val c = getPartFilteredSorted(context, SortOption, FieldOption, ConditionOption)
        val size = c.count
        if (size > 0) {
            c.moveToFirst()
            for (i in 0 until size) {
                val item = ItemPartCountView(context)
                item.readFullWithoutImages(c)
                objectList.add(item)
                c.moveToNext()
            }
        }
        c.close()
        return objectList
    }

    fun getNames(parts: List<ItemPart>): List<String> {
        return parts.map { it.title }
    }

    fun getAvatars(parts: List<ItemPart>): IntArray {
        return parts.map { it.avatarResId }.toIntArray()
    }

    /**
     * Returns 0 when the id is absent, which cannot be told apart from a match at the first
     * position.
     */
    fun getPosition(parts: List<ItemPart>, id: Int): Int {
        parts.forEachIndexed { index, item -> if (item.id == id) return index }
        return 0
    }

    /**
     * Reads the row with readSimple and returns null when the id does not exist; getFull does the
     * same with readFull.
     */
    operator fun get(context: Context, id: Int): ItemPart? {
        val c = getPart(context, id)
        var item: ItemPart? = null
        if (c.count > 0) {
            c.moveToFirst()
            item = ItemPart(context)
            item.readSimple(c)
        }
        c.close()
        return item
    }

    // full item
    private fun getFull(context: Context, id: Int): ItemPart? {
        val c = getPart(context, id)
        var item: ItemPart? = null
        if (c.count > 0) {
            c.moveToFirst()
            item = ItemPart(context)
            item.readFull(c)
        }
        c.close()
        return item
    }

    /**
     * Returns 0 for an empty table; otherwise the highest _id, converted with toIntOrDefault.
     */
    fun getLastId(context: Context): Int {
        var out: Int
        val c = getPartLastId(context)
        if (c.count > 0) {
            c.moveToFirst()
            out = c.getString(0).toIntOrDefault()
        } else out = 0
        c.close()
        return out
    }

    // отдельные запросы ---------------------------------------------------------------------------------------------------------------------------------

    // part

    private fun getPartAll(context: Context): Cursor {
        return AddData.getDataBase(context).query("part_table", null,
                null, null, null, null,
                null)
    }

    private fun getPartLastId(context: Context): Cursor {
        val projections = ArrayList<String>()
        projections.add("_id")
        // The "limit 1" text rides inside the ORDER BY argument, so the query returns at most the
        // one row with the largest _id.
        return AddData.getDataBase(context).query("part_table", projections.toTypedArray(),
                null, null, null, null,
                "_id DESC limit 1")
    }

    private fun getPartFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).query("part_table", null,
                selection, selectionArgs, null, null,
                orderBy)
    }

    private fun getPart(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context).query("part_table", null,
                "_id=?", arrayOf(id.toString()), null, null,
                null)
    }

    // part

    fun addPart(context: Context?, item: ItemPart) {
        // Holds the same column mapping as updatePart; a new column must be added to both.
        val cv = ContentValues()
        cv.put("vehicle", item.idVehicle)
        cv.put("name", item.title)
        cv.put("comment", item.subTitle)
        cv.put("avatar", item.avatarResId)

        cv.put("reusable", item.isReusable)
        cv.put("recycle_mileage", item.recycleMileage)
        cv.put("basic_mileage", item.basicMileage)
        cv.put("installed_at_puchase", item.isInstalledAtPurchase)
        cv.put("show_at_events_always", item.showAtEventsAlways)
        cv.put("total_mileage", item.totalMileage)
        cv.put("deprecation", item.depreciation)

        // No _id is put here, so the database assigns the new row's id; getLastId can read it back
        // afterwards.
        AddData.getDataBase(context).insert("part_table", null, cv)
    }

    fun updatePart(context: Context?, item: ItemPart) {
        val cv = ContentValues()
        cv.put("vehicle", item.idVehicle)
        cv.put("name", item.title)
        cv.put("comment", item.subTitle)
        cv.put("avatar", item.avatarResId)

        cv.put("reusable", item.isReusable)
        cv.put("recycle_mileage", item.recycleMileage)
        cv.put("basic_mileage", item.basicMileage)
        cv.put("installed_at_puchase", item.isInstalledAtPurchase)
        cv.put("show_at_events_always", item.showAtEventsAlways)
        cv.put("total_mileage", item.totalMileage)
        cv.put("deprecation", item.depreciation)

        // Matches on item.id, so an item whose id has no row updates nothing.
        AddData.getDataBase(context).update("part_table", cv, "_id = ${item.id}", null)
    }

    fun delPart(context: Context?, id: Int) {
        AddData.getDataBase(context).delete("part_table", "_id = $id", null)
    }

    fun delPartAll(context: Context?) {
        // Deletes every part row, then removes the table's entry from sqlite_sequence so
        // AUTOINCREMENT ids start over.
        AddData.getDataBase(context).delete("part_table", null, null)
        AddData.getDataBase(context).delete("sqlite_sequence", "name = 'part_table'", null)
    }

    fun delPartAll(context: Context?, selection: String, selectionArgs: String) {
        // Skips the delete whenever the selection text contains "null". The single argument is
        // wrapped in an array, so the selection needs exactly one ? placeholder.
        if (!selection.contains("null")) AddData.getDataBase(context).delete("part_table", selection, arrayOf(selectionArgs))
    }
}
