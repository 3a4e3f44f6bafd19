/*
 * Keeps the category rows of cat_table in memory and holds the state of one add, edit or duplicate
 * task at a time. A set*Task call picks the action and clears the matching cached item, and
 * getItem then builds or loads that item lazily and hands back the same instance until the next
 * set*Task. The category list is read once through getAll and reused until requeryCategoryList
 * runs again. getRefillCategoryId finds the row with fuel_includes = 1, or inserts one from the
 * built-in defaults.
 */
package kb2.soft.carexpenses.obj.category

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.tool.toIntOrDefault

object FactoryCategory : FactoryObj() {

    // for reusing
    private var categoryList: List<ItemCategory>? = null

    // for adding
    private var itemAdding: ItemCategory? = null

    // for editing and duplicating
    private var itemEditing: ItemCategory? = null
    /**
     * Row id of the source category, used by both editing and duplicating.
     */
    private var itemEditingId: Int = 0

    // current task
    private var action: Action = Action.ADDING

    fun setAddingTask() {
        action = Action.ADDING
        itemAdding = null
    }

    fun setEditingTask(id: Int) {
        action = Action.EDITING
        itemEditingId = id
        // Only the editing slot is cleared, so the next getItem reloads row id from the database;
        // itemAdding is kept.
        itemEditing = null
    }

    fun setDuplicatingTask(id: Int) {
        action = Action.DUPLICATING
        itemEditingId = id
        // Clears itemAdding rather than itemEditing, because the copy is built in the adding slot
        // on the next getItem.
        itemAdding = null
    }

    /**
     * Repeated calls return the same object, so changes a caller makes to it survive until a
     * set*Task resets the slot.
     */
    fun getItem(context: Context): ItemCategory {
        when(action) {
            Action.ADDING -> {
                if (itemAdding == null) {
                    itemAdding = ItemCategory(context)
                }
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            Action.DUPLICATING -> {
                if (itemAdding == null) {
                    // The copy is read from the source row with readFull; if that id has no row,
                    // the next check falls back to a blank category.
                    itemAdding = get(context, itemEditingId)
                }
                if (itemAdding == null) {
                    itemAdding = ItemCategory(context)
                }
                // addNoEdit is true for ADDING and DUPLICATING and false for EDITING, which marks
                // the item as new rather than an edit of an existing row.
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            else -> {
                if (itemEditing == null) {
                    itemEditing = get(context, itemEditingId)
                }
                if (itemEditing == null) {
                    itemEditing = ItemCategory(context)
                }
                itemEditing!!.addNoEdit = false
                return itemEditing!!
            }
        }
    }

    fun getRefillCategoryId(context: Context): Int {
        // parseCursor reads only the first matching row with readSimple and closes the cursor;
        // null here means no fuel category exists yet.
        val category = parseCursor(context, getCatFuel(context))
        if (category != null) {
            return category.id
        }
        val item = ItemCategory(context)
        item.fuelIncludes = 1

        // defaults of the built-in categories; the refill category is the last one
        val colorArray = arrayOf("14", "1", "16", "11", "2", "9", "6")
        val typeArray = arrayOf("1", "1", "1", "1", "1", "0", "1")
        val statIncludedArray = arrayOf("1", "1", "1", "0", "1", "1", "1")
        val nameIds = intArrayOf(
            R.string.category_name_0, R.string.category_name_1, R.string.category_name_2,
            R.string.category_name_3, R.string.category_name_4, R.string.category_name_5, R.string.category_name_6
        )
        val commentIds = intArrayOf(
            R.string.category_comment_0, R.string.category_comment_1, R.string.category_comment_2,
            R.string.category_comment_3, R.string.category_comment_4, R.string.category_comment_5,
            R.string.category_comment_6
        )
        // Index 6 takes the last entry of each array, so the new row gets color 6, expense type 1
        // and statIncluded 1 after the strings are parsed.
        item.title = context.resources.getString(nameIds[6])
        item.subTitle = context.resources.getString(commentIds[6])
        item.colorCode = colorArray[6].toIntOrDefault()
        item.expenseType = typeArray[6].toIntOrDefault()
        item.statIncluded = statIncludedArray[6].toIntOrDefault()
        // add runs before generateLastId, and the id returned below is read from the item only
        // after both calls.
        item.add()
        item.generateLastId()
        return item.id
    }


    /**
     * Only the first row is read; an empty cursor gives null. The cursor is closed on both paths,
     * so callers must not reuse it.
     */
    private fun parseCursor(context: Context, cursor: Cursor, fullNotSimple: Boolean = false): ItemCategory? {
        var item: ItemCategory? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            item = ItemCategory(context)
            if (fullNotSimple) {
                item.readFull(cursor)
            }
            else {
                item.readSimple(cursor)
            }
        }
        cursor.close()
        return item
    }


    // categories
    fun getCategories(context: Context): List<ItemCategory> {
        if (categoryList == null) {
            requeryCategoryList(context)
        }
        return categoryList!!
    }

    /**
     * Calls FactoryPattern once for each cached category and keeps, in list order, only those with
     * at least one pattern.
     */
    fun getCategoriesWithPatterns(context: Context): List<ItemCategory> {
        if (categoryList == null) {
            requeryCategoryList(context)
        }
        val listCats = mutableListOf<ItemCategory>()
        for (cat in categoryList!!) {
            val listPatterns = FactoryPattern.getFilteredForCatVeh(context, cat.id)
            if (!listPatterns.isNullOrEmpty()) {
                listCats.add(cat)
            }
        }
        return listCats
    }

    fun getNames(context: Context): List<String> {
        return getNames(getCategories(context))
    }

    fun getNames(categories: List<ItemCategory>): List<String> {
        return categories.map { it.title }
    }

    fun getPosition(context: Context, id: Int): Int {
        // Returns 0 when the id is absent, the same as a match at index 0. For example, with ids
        // [5, 9, 2], id 9 gives 1 and id 7 gives 0.
        return getCategories(context).indices.firstOrNull { getCategories(context)[it].id == id } ?: 0
    }

    fun getPosition(categories: List<ItemCategory>, id: Int): Int {
        return categories.indices.firstOrNull { categories[it].id == id } ?: 0
    }

    fun requeryCategoryList(context: Context) {
        // Replaces the cache with a fresh list, which later getCategories calls return.
        categoryList = getAll(context)
    }

    @SuppressLint("Range")
    @Synchronized
    fun getAll(context: Context): MutableList<ItemCategory> {
        val listCategories = mutableListOf<ItemCategory>()

        // Reads every row with no WHERE clause, ordered by the name column.
        val cursor = getCatSorted(context, "name") // no filtered!

        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemCategory(context)
                // statI records the row's 0-based position in the name-sorted order.
                item.statI = i
                item.readFullWithoutImages(cursor)
                listCategories.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()

        return listCategories
    }


    fun getCount(context: Context): Int {
        // Runs a full table query only to read its row count.
        val cursor = getCatAll(context)
        val count = cursor.count
        cursor.close()
        return count
    }

    @SuppressLint("Range")
    fun get(context: Context, id: Int): ItemCategory? {
        val cursor: Cursor = getCat(context, id)
        val item: ItemCategory? = if (cursor.count > 0) {
            cursor.moveToFirst()
            val cat = ItemCategory(context)
            cat.readFull(cursor)
            cat
        } else null
        cursor.close()
        return item
    }

    @SuppressLint("Range")
    fun getLastId(context: Context): Int {
        val cursor: Cursor = getCatLastId(context)
        var id = 0
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // Column 0 is _id, the only column getCatLastId selects; the result stays 0 on an
            // empty table.
            id = Integer.valueOf(cursor.getString(0))
        }
        cursor.close()
        return id
    }

    // **********************
    // * categories queries
    // **********************

    private fun getCatFuel(context: Context): Cursor {
        // Every row with fuel_includes equal to "1" matches, but parseCursor uses only the first
        // one.
        return AddData.getDataBase(context).rawQuery(
            "SELECT * FROM cat_table WHERE  fuel_includes =? "
            , arrayOf("1"))
    }

    private fun getCatAll(context: Context): Cursor {
        return AddData.getDataBase(context).query(
            "cat_table",
            null,
            null,
            null,
            null,
            null,
            null

        )
    }

    private fun getCatSorted(context: Context, orderBy: String): Cursor {
        return AddData.getDataBase(context).query(
            "cat_table",
            null,
            null,
            null,
            null,
            null,
            orderBy

        )
    }


    private fun getCat(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context).query(
            "cat_table",
            null,
            "_id=?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )
    }

    /**
     * _id is not put in the values, so the database assigns it on insert.
     */
    fun addCat(context: Context, item: ItemCategory) {
        val values = ContentValues()
        values.put("name", item.title)
        values.put("comment", item.subTitle)
        values.put("expense_type", item.expenseType)
        values.put("color", item.colorCode)
        values.put("stat_included", item.statIncluded)
        values.put("fuel_includes", item.fuelIncludes)

        AddData.getDataBase(context).insert(
            "cat_table", null,
            values)
    }

    fun updateCat(context: Context, item: ItemCategory) {
        val values = ContentValues()
        values.put("name", item.title)
        values.put("comment", item.subTitle)
        values.put("expense_type", item.expenseType)
        values.put("color", item.colorCode)
        values.put("stat_included", item.statIncluded)
        values.put("fuel_includes", item.fuelIncludes)
        // The row to update is chosen by item.id, which is placed directly in the WHERE string.
        AddData.getDataBase(context).update("cat_table", values, "_id = ${item.id}", null)
    }

    fun delCat(context: Context, id: Int): Int {
        // Returns the number of rows deleted, which is 0 when no row has that id.
        return AddData.getDataBase(context).delete("cat_table", "_id = $id", null)
    }

    fun delCatAll(context: Context) {
        AddData.getDataBase(context).delete("cat_table", null, null)
        // Removing the table's sqlite_sequence entry resets its AUTOINCREMENT counter, so later
        // inserts number ids as if the table were new.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = 'cat_table'", null)
    }

    private fun getCatLastId(context: Context): Cursor {
        // The LIMIT is appended through the orderBy argument, so the cursor holds at most the
        // single highest _id.
        return AddData.getDataBase(context).query(
            "cat_table",
            arrayOf("_id"),
            null,
            null,
            null,
            null,
            "_id DESC limit 1"
        )
    }
}
