/*
 * Reads event rows into ItemEvent objects and writes them back, always through the database
 * returned by AddData.getDataBase. getFilteredSorted and get run private cursor helpers, build one
 * ItemEvent per row and close the cursor before returning. getNames turns such a list into its
 * titles. addEvent inserts a single row, and delEventAll empties the table and resets its id
 * counter.
 */
package kb2.soft.carexpenses.obj.event

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_AVATAR
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_COLOR
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_DIFF_DATE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_DIFF_DATE_NEG
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_DIFF_MILEAGE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_EVENT_SRC
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_EXP_COUNT
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_ID
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_ID_PARENT
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_ID_VEHICLE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_NOTE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_PERIOD_FUTURE_DATE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_PERIOD_FUTURE_MILEAGE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_PERIOD_LAST_DATE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_PERIOD_LAST_MILEAGE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_PROGRESS
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_RESOURCE
import kb2.soft.carexpenses.obj.event.DbEvent.COLUMN_SORT_LEVEL
import kb2.soft.carexpenses.obj.event.DbEvent.DB_EVENT_TABLE

object FactoryEvent {

    /**
     * selection and orderBy are pasted into the SQL text after WHERE and ORDER BY, so each must be
     * a valid, non-empty fragment. Only the values in selectionArgs are bound, to the ?
     * placeholders. Each row is read with readFullWithoutImages in cursor order, and no rows gives
     * an empty list.
     */
    fun getFilteredSorted(context: Context, orderBy: String, selection: String,
                          selectionArgs: Array<String>): List<ItemEvent> {

        val result: MutableList<ItemEvent> = mutableListOf()
        val cursor = getEventFiltered(context, orderBy, selection, selectionArgs)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // The loop runs cursor.count times and advances once per pass, so every row is read
            // exactly once.
            for (i in 0 until cursor.count) {
                val item = ItemEvent(context)
                item.readFullWithoutImages(cursor)
                result.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Returns null when no row has that _id; otherwise the first row is read with readFull.
     */
    operator fun get(context: Context, id: Int): ItemEvent? {
        var result: ItemEvent?=null
        val cursor =  getEvent(context, id)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            result = ItemEvent(context)
            result.readFull(cursor)
        }
        cursor.close()
        return result
    }

    /**
     * The result has one slot per event, holding that event's title in list order.
     */
    fun getNames(itemEventList: List<ItemEvent>): Array<String?> {
        val result = arrayOfNulls<String>(itemEventList.size)
        for (i in itemEventList.indices) {
            result[i] = itemEventList[i].title
        }
        return result
    }

    private fun getEventFiltered(context: Context, orderBy: String, selection: String,
                                 selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context)
                .rawQuery(
                        "SELECT e.*" +
                                " FROM " + DB_EVENT_TABLE + " e " +
                                " WHERE " + selection +
                                " ORDER BY " + orderBy, selectionArgs)
    }


    private fun getEvent(context: Context, id: Int): Cursor {
        return AddData.getDataBase(context)
                .query(DB_EVENT_TABLE, null, COLUMN_ID + "=?",
                        arrayOf(id.toString()), null, null, null)
    }

    /**
     * No _id is put, so SQLite assigns the next autoincrement id and the item's own id is never
     * written. title goes to note, itemModificator to event_src and childCount to exp_count.
     */
    fun addEvent(context: Context?, item: ItemEvent) {
        val values = ContentValues().apply {
            put(COLUMN_NOTE, item.title)
            put(COLUMN_COLOR, item.color)
            put(COLUMN_AVATAR, item.avatarResId)
            put(COLUMN_EVENT_SRC, item.itemModificator)
            put(COLUMN_ID_VEHICLE, item.idVehicle)
            put(COLUMN_ID_PARENT, item.idParent)
            put(COLUMN_PERIOD_LAST_MILEAGE, item.periodLastMileage)
            put(COLUMN_PERIOD_LAST_DATE, item.periodLastDate)
            put(COLUMN_PERIOD_FUTURE_MILEAGE, item.periodFutureMileage)
            put(COLUMN_PERIOD_FUTURE_DATE, item.periodFutureDate)
            put(COLUMN_RESOURCE, item.resource)
            put(COLUMN_EXP_COUNT, item.childCount)
            put(COLUMN_DIFF_MILEAGE, item.diffMileage)
            put(COLUMN_DIFF_DATE, item.diffDate)
            put(COLUMN_DIFF_DATE_NEG, item.diffDateNeg)
            put(COLUMN_PROGRESS, item.progress)
            put(COLUMN_SORT_LEVEL, item.sortLevel)
        }
        AddData.getDataBase(context).insert(DB_EVENT_TABLE, null, values)
    }

    fun delEventAll(context: Context?) {
        AddData.getDataBase(context).delete(DB_EVENT_TABLE, null, null)
        // Removing the table's sqlite_sequence entry makes the next autoincrement id start again
        // from 1 instead of continuing past the deleted rows.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DB_EVENT_TABLE + "'", null)
    }
}
