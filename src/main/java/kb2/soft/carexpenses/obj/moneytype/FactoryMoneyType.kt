/*
 * Holds the money-type item being added, edited or duplicated, and wraps reads and writes of the
 * money table. A set...Task call picks the mode and clears the cached item. getItem then builds or
 * loads that item lazily and returns the same instance until the next set call, so every caller
 * works on one shared object. The other methods map ItemMoneyType fields to table columns and run
 * queries on the database from AddData.
 */
package kb2.soft.carexpenses.obj.moneytype

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.FactoryObj

object FactoryMoneyType:FactoryObj(){
    /**
     * Adding and duplicating share this slot, so starting one of them discards a pending item from
     * the other.
     */
    private var itemAdding: ItemMoneyType? = null
    private var itemEditing: ItemMoneyType? = null
    /**
     * The row id that both editing and duplicating load from.
     */
    private var itemEditingId = 0
    /**
     * ADDING is the starting mode, so getItem gives a blank new item until a task is set.
     */
    private var action = Action.ADDING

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

    fun getItem(context: Context): ItemMoneyType {
        when (action) {
            Action.DUPLICATING -> {
                // If no row has this id, the next line falls back to a blank item.
                if (itemAdding == null) itemAdding = get(context, itemEditingId)
                if (itemAdding == null) itemAdding = ItemMoneyType(context)
                // The copy is flagged as a new item so that saving it adds a row rather than
                // changing the source row.
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            Action.ADDING -> {
                if (itemAdding == null) itemAdding = ItemMoneyType(context)
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            else -> {
                // Editing keeps its own cache, so switching to adding and back to editing the same
                // id still reuses this instance.
                if (itemEditing == null) itemEditing = get(context, itemEditingId)
                if (itemEditing == null) itemEditing = ItemMoneyType(context)
                itemEditing!!.addNoEdit = false
                return itemEditing!!
            }
        }
    }

    /**
     * With withDefault, the first entry is built from the app's currency settings rather than read
     * from a row. For example, rows "USD" and "EUR" give [default, EUR, USD], because the rows are
     * sorted by name.
     */
    fun getAll(context: Context, withDefault: Boolean): List<ItemMoneyType> {
        val list = ArrayList<ItemMoneyType>()
        if (withDefault) {
            val itemMoneyType = ItemMoneyType(context)
            itemMoneyType.title = AppSett.unitCurrency
            itemMoneyType.order = AppSett.unitCurrencyOrder
            itemMoneyType.unit = AppSett.unitCurrency
            list.add(itemMoneyType)
        }
        val cursor = getMoneyTypeSorted(context, DbMoneyType.COLUMN_NAME)
        if (cursor.count > 0) {
            var item: ItemMoneyType
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                item = ItemMoneyType(context)
                item.readFullWithoutImages(cursor)
                list.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return list
    }

    /**
     * Returns null when no row has the id. If rows were found, only the first one is read.
     */
    fun get(context: Context, id: Int): ItemMoneyType? {
        var item: ItemMoneyType? = null
        val cursor = getMoneyType(context, id)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            item = ItemMoneyType(context)
            item.readFull(cursor)
        }
        cursor.close()
        return item
    }

    fun getCount(context: Context): Int {
        val count: Int
        val cursor = getMoneyTypeAll(context)
        count = cursor.count
        cursor.close()
        return count
    }

    /**
     * The names come back in the same order as the list passed in, so their positions match.
     */
    fun getNames(moneyTypes: List<ItemMoneyType>): List<String> {
        val objNames: MutableList<String> = ArrayList()
        for (ob in moneyTypes) objNames.add(ob.title)
        return objNames
    }

    private fun getMoneyTypeAll(context: Context?): Cursor {
        return AddData.getDataBase(context).query(
                DbMoneyType.DB_MONEY_TABLE, null, null, null, null, null, null)
    }

    private fun getMoneyTypeSorted(context: Context?, orderBy: String?): Cursor {
        return AddData.getDataBase(context).query(DbMoneyType.DB_MONEY_TABLE, null, null, null, null, null, orderBy)
    }

    private fun getMoneyType(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context).query(
                DbMoneyType.DB_MONEY_TABLE, null, DbMoneyType.COLUMN_ID + "=?", arrayOf(id.toString()), null, null, null)
    }

    /**
     * The id is not written, so the database assigns a new one, and this method does not copy it
     * back into item.
     */
    fun addMoneyType(context: Context, item: ItemMoneyType) {
        val cv = ContentValues()
        cv.put(DbMoneyType.COLUMN_NAME, item.title)
        cv.put(DbMoneyType.COLUMN_UNIT, item.unit)
        cv.put(DbMoneyType.COLUMN_ORDER_CURRENCY, item.order)
        cv.put(DbMoneyType.COLUMN_EQUAL, item.equivalent)
        cv.put(DbMoneyType.COLUMN_EQUAL_ORIG, item.equivalentOriginal)
        AddData.getDataBase(context).insert(DbMoneyType.DB_MONEY_TABLE, null, cv)
    }

    fun updateMoneyType(context: Context?, item: ItemMoneyType) {
        val cv = ContentValues();
        cv.put(DbMoneyType.COLUMN_NAME, item.title)
        cv.put(DbMoneyType.COLUMN_UNIT, item.unit)
        cv.put(DbMoneyType.COLUMN_ORDER_CURRENCY, item.order)
        cv.put(DbMoneyType.COLUMN_EQUAL, item.equivalent)
        cv.put(DbMoneyType.COLUMN_EQUAL_ORIG, item.equivalentOriginal)
        // Matches by item.id. If no row has that id, nothing is changed and no error is raised.
        AddData.getDataBase(context).update(
                DbMoneyType.DB_MONEY_TABLE, cv, DbMoneyType.COLUMN_ID + " = " + item.id, null)
    }

    fun deleteMoneyType(context: Context, id: Int) {
        AddData.getDataBase(context).delete(DbMoneyType.DB_MONEY_TABLE, DbMoneyType.COLUMN_ID + " = " + id, null)
    }

    fun delMoneyTypeAll(context: Context) {
        AddData.getDataBase(context).delete(DbMoneyType.DB_MONEY_TABLE, null, null)
        // Removing the table's sqlite_sequence entry resets the autoincrement counter, so the next
        // insert gets id 1 again.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DbMoneyType.DB_MONEY_TABLE + "'", null);
    }
}
