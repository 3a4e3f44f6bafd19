/*
 * Reads and writes notification rows through the database returned by AddData.getDataBase, using
 * the table and column names from DbNotify. Reads go through private cursor builders and then
 * through parseAllCursor, which turns rows into ItemNotify objects and drops any whose source no
 * longer exists. addNotify and updateNotify write the same fourteen columns and never write _id.
 * The delete helpers remove rows by id, by parent id, by a caller's condition or all at once;
 * deleting one row or all rows also resets the table's autoincrement counter.
 */
package kb2.soft.carexpenses.obj.notify

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.common.AddData

object FactoryNotify {

    /**
     * Returns every kept notification ordered by note text.
     */
    fun getAll(context: Context): MutableList<ItemNotify> {
        return parseAllCursor(context, getNotifySorted(context, DbNotify.COLUMN_NOTE))
    }

    /**
     * SortOption becomes the ORDER BY clause, FieldOption the WHERE clause and ConditionOption the
     * values bound to its "?" placeholders.
     */
    fun getFilteredSorted(
        context: Context,
        SortOption: String,
        FieldOption: String,
        ConditionOption: Array<String>
    ): MutableList<ItemNotify> {
        return parseAllCursor(context, getNotifyFilteredSorted(context, SortOption, FieldOption, ConditionOption))
    }

    /**
     * Walks the cursor row by row for cursor.count steps and keeps only items whose sourceExist()
     * is true, so the list can be shorter than the row count; an empty cursor gives an empty list,
     * and the cursor is closed in both cases.
     */
    private fun parseAllCursor(context: Context, cursor: Cursor): MutableList<ItemNotify> {
        val list = ArrayList<ItemNotify>()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val num = cursor.count
            for (i in 0 until num) {
                val item = ItemNotify(context)
                item.readFullWithoutImages(cursor)
                if (item.sourceExist()) list.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return list
    }

    /**
     * Counts all rows, including those parseAllCursor would drop, so the result can be larger than
     * getAll(context).size.
     */
    fun getCount(context: Context): Int {
        val cursor = getNotifyAll(context)
        if (cursor != null) {
            val num = cursor.count
            cursor.close()
            return num
        }
        return 0
    }

    /**
     * Returns the largest _id, or 0 when the table has no rows; the value is read as text and
     * parsed to Int.
     */
    fun getLastId(context: Context): Int {
        var res = 0
        val cursor = getNotifyLastId(context)
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                res = cursor.getString(0).toInt()
            }
            cursor.close()
        }
        return res
    }

    private fun getNotifyAll(context: Context): Cursor {
        return AddData.getDataBase(context).query(
            DbNotify.DB_NOTIFY_TABLE, null,
            null, null, null, null, null
        )
    }

    private fun getNotifyLastId(context: Context): Cursor {
        return AddData.getDataBase(context).query(
            DbNotify.DB_NOTIFY_TABLE, arrayOf(DbNotify.COLUMN_ID),
            null, null, null, null, DbNotify.COLUMN_ID + " DESC limit 1"
        )
    }

    private fun getNotifySorted(context: Context, sorting: String): Cursor {
        return AddData.getDataBase(context).query(
            DbNotify.DB_NOTIFY_TABLE, null, null, null,
            null, null, sorting
        )
    }

    private fun getNotifyFilteredSorted(context: Context, sorting: String?, selection: String?, selectionArgs: Array<String>?): Cursor {
        return AddData.getDataBase(context).query(
            DbNotify.DB_NOTIFY_TABLE, null, selection, selectionArgs, null, null, sorting
        )
    }

    /**
     * _id is left out, so SQLite assigns it through autoincrement; the row id returned by insert
     * is discarded here, and the highest id can be read back with getLastId.
     */
    fun addNotify(context: Context, item: ItemNotify) {
        val values = ContentValues()
        values.put(DbNotify.COLUMN_NOTE, item.note)
        values.put(DbNotify.COLUMN_COLOR, item.color)
        values.put(DbNotify.COLUMN_AVATAR, item.avatar)
        // Stores the eventSrc value rather than the object itself.
        values.put(DbNotify.COLUMN_EVENT_SRC, item.eventSrc.value)
        values.put(DbNotify.COLUMN_ID_VEHICLE, item.idVehicle)
        values.put(DbNotify.COLUMN_ID_PARENT, item.idParent)
        values.put(DbNotify.COLUMN_MILEAGE, item.mileage)
        values.put(DbNotify.COLUMN_DATE, item.date)
        values.put(DbNotify.COLUMN_DATETIME, item.datetime)
        values.put(DbNotify.COLUMN_NOTIFY_TYPE, item.notifyType)
        values.put(DbNotify.COLUMN_NOTIFY_WHEN, item.notifyWhen)
        values.put(DbNotify.COLUMN_NOTIFY_SHOWN, item.notifyShown)
        values.put(DbNotify.COLUMN_NOTIFY_ID, item.notifyId)
        values.put(DbNotify.COLUMN_MISSED, item.notifyMissed)

        AddData.getDataBase(context).insert(DbNotify.DB_NOTIFY_TABLE, null, values)
    }

    fun updateNotify(context: Context, item: ItemNotify) {
        val values = ContentValues()
        values.put(DbNotify.COLUMN_NOTE, item.note)
        values.put(DbNotify.COLUMN_COLOR, item.color)
        values.put(DbNotify.COLUMN_AVATAR, item.avatar)
        values.put(DbNotify.COLUMN_EVENT_SRC, item.eventSrc.value)
        values.put(DbNotify.COLUMN_ID_VEHICLE, item.idVehicle)
        values.put(DbNotify.COLUMN_ID_PARENT, item.idParent)
        values.put(DbNotify.COLUMN_MILEAGE, item.mileage)
        values.put(DbNotify.COLUMN_DATE, item.date)
        values.put(DbNotify.COLUMN_DATETIME, item.datetime)
        values.put(DbNotify.COLUMN_NOTIFY_TYPE, item.notifyType)
        values.put(DbNotify.COLUMN_NOTIFY_WHEN, item.notifyWhen)
        values.put(DbNotify.COLUMN_NOTIFY_SHOWN, item.notifyShown)
        values.put(DbNotify.COLUMN_NOTIFY_ID, item.notifyId)
        values.put(DbNotify.COLUMN_MISSED, item.notifyMissed)

        // Matches the row by item.id; if no row has that id, nothing is changed.
        AddData.getDataBase(context).update(
            DbNotify.DB_NOTIFY_TABLE, values,
            DbNotify.COLUMN_ID + " = " + item.id, null
        )
    }

    /**
     * Deletes every notification whose parent_id equals id_parent, which can be several rows or
     * none.
     */
    fun deleteNotifyForObject(context: Context, id_parent: Int) {
        AddData.getDataBase(context).delete(
            DbNotify.DB_NOTIFY_TABLE, DbNotify.COLUMN_ID_PARENT + "=? ",
            arrayOf(id_parent.toString())
        )
    }

    /**
     * Skips the delete whenever the selection text contains "null" anywhere, for example
     * "vehicle=null"; only one argument is bound, so the selection should hold exactly one "?".
     */
    fun deleteNotifyAll(context: Context, selection: String, selectionArgs: String) {
        if (!selection.contains(("null"))) {
            AddData.getDataBase(context).delete(DbNotify.DB_NOTIFY_TABLE, selection, arrayOf(selectionArgs))
        }
    }

    fun deleteNotify(context: Context, id: Int) {
        AddData.getDataBase(context).delete(DbNotify.DB_NOTIFY_TABLE, "${DbNotify.COLUMN_ID} = $id", null)
        // Removing the table's sqlite_sequence entry resets the autoincrement counter, so the next
        // id becomes the current largest _id plus one; with ids 1 to 5, deleting 5 lets the next
        // insert reuse 5.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '${DbNotify.DB_NOTIFY_TABLE}'", null)
    }
    fun deleteNotifyAll(context: Context) {
        AddData.getDataBase(context).delete(DbNotify.DB_NOTIFY_TABLE, null, null)
        // With the table emptied and its sequence entry gone, the next inserted row gets _id 1.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '${DbNotify.DB_NOTIFY_TABLE}'", null)
    }
}
