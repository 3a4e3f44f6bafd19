/*
 * Reads and writes rows of the calendar table through the database from AddData.getDataBase.
 * Readers run a query, turn matching rows into ItemCalendar objects and close the cursor before
 * returning, while writers copy an item's fields into ContentValues. Inserts and lookups match on
 * idCal, stored as id_index, but updates and deletes match on the row's _id, so an item needs its
 * stored id before update.
 */
package kb2.soft.carexpenses.obj.calendar

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData

object FactoryCalendar {
    //***************************************
    //readers
    fun getSorted(context: Context, orderBy: String): List<ItemCalendar> {
        var item: ItemCalendar
        val list = ArrayList<ItemCalendar>()
        val c = getCalendarSorted(context, orderBy)
        if (c.count > 0) {
            c.moveToFirst()
            // Reads exactly count rows, starting at the first. An empty result skips the loop and
            // yields an empty list.
            for (ii in 0 until c.count) {
                item = ItemCalendar(context)
                item.readFullWithoutImages(c)
                list.add(item)
                c.moveToNext()
            }
        }
        c.close()
        return list
    }

    fun getNames(items: List<ItemCalendar>): List<String> {
        // A null account type or display name shows as the text null, because concatenating a
        // nullable string produces it.
        return items.map { it.accountType + ": " + it.calendarDisplayName }
    }

    /**
     * Returns the index of the first item whose idCal equals id. A miss or an empty list also
     * gives 0, the same as a match at the first position.
     */
    fun getPosition(items: List<ItemCalendar>, id: Int): Int {
        for (ii in items.indices) {
            if (items[ii].idCal == id) {
                return ii
            }
        }
        return 0
    }

    fun getForContentId(context: Context, id: Int): ItemCalendar? {
        var item: ItemCalendar? = null
        val c = FactoryCalendar.getCalendarForContentId(context, id)
        // Only the first row with this id_index is read, and no match gives null.
        if (c.count > 0) {
            c.moveToFirst()
            item = ItemCalendar(context)
            item.readFull(c)
        }
        c.close()
        return item
    }
    //***************************************
    //DB
    private fun getCalendarSorted(context: Context, orderBy: String): Cursor {
        return AddData.getDataBase(context).query(DbCalendar.DB_CAL_TABLE, null, null, null, null, null, orderBy)
    }

    private fun getCalendarForContentId(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context).query(DbCalendar.DB_CAL_TABLE, null,
                DbCalendar.COLUMN_ID_INDEX + "=?", arrayOf(id.toString()), null, null, null)
    }

    fun addCalendar(context: Context?, item: ItemCalendar) {
        val values = ContentValues()
        values.put(DbCalendar.COLUMN_ID_INDEX, item.idCal)
        values.put(DbCalendar.COLUMN_ACCOUNT_NAME, item.accountName)
        values.put(DbCalendar.COLUMN_CALENDAR_DISPLAY_NAME, item.calendarDisplayName)
        values.put(DbCalendar.COLUMN_OWNER_ACCOUNT, item.ownerAccount)
        values.put(DbCalendar.COLUMN_ACCOUNT_TYPE, item.accountType)
        AddData.getDataBase(context).insert(DbCalendar.DB_CAL_TABLE, null, values)
    }

    fun updateCalendar(context: Context?, item: ItemCalendar) {
        val values = ContentValues()
        values.put(DbCalendar.COLUMN_ID_INDEX, item.idCal)
        values.put(DbCalendar.COLUMN_ACCOUNT_NAME, item.accountName)
        values.put(DbCalendar.COLUMN_CALENDAR_DISPLAY_NAME, item.calendarDisplayName)
        values.put(DbCalendar.COLUMN_OWNER_ACCOUNT, item.ownerAccount)
        values.put(DbCalendar.COLUMN_ACCOUNT_TYPE, item.accountType)
        // Matches on _id, not id_index. While id is still 0 no row is updated, because
        // autoincrement keys start at 1.
        AddData.getDataBase(context).update(DbCalendar.DB_CAL_TABLE, values, "${DbCalendar.COLUMN_ID} = ${item.id}", null)
    }

    fun deleteCalendar(context: Context?, id: Int) {
        AddData.getDataBase(context).delete(DbCalendar.DB_CAL_TABLE, "${DbCalendar.COLUMN_ID} = $id", null)
    }
}
