/*
 * Reads and writes exp_part_table rows through the database returned by AddData.getDataBase. The
 * query helpers return a Cursor that parse turns into ItemExpPart objects, keeping only rows whose
 * part and expense ids are both positive, and then closes it. The write methods build
 * ContentValues from an ItemExpPart's fields, or delete by _id, by expense or everything.
 * getLastId reads back the highest _id.
 */
package kb2.soft.carexpenses.obj.exppart

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData

object FactoryExpPart {

    /**
     * Joins each row to its expense to append a mileage column. selection and orderBy go into the
     * SQL text as written, and selectionArgs fill only its ? marks.
     */
    fun getFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): List<ItemExpPart> {
        return parse (context, getExpPartFiltered(context, orderBy, selection, selectionArgs))
    }

    /**
     * A plain query on exp_part_table alone, so the cursor holds just the nine table columns, with
     * no mileage and no part data.
     */
    fun getAllFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): List<ItemExpPart> {
        return parse(context, getExpPartFilteredSorted(context, orderBy, selection, selectionArgs))
    }

    /**
     * selectionArgs must hold exactly one value, the expense id for the single ? mark. Each row
     * carries the joined part's columns after the nine exp-part columns.
     */
    fun getFilteredSortedForExp(context: Context, orderBy: String, selectionArgs: Array<String>): List<ItemExpPart> {
        return parse(context, getExpPartPartForExp(context, orderBy, selectionArgs))
    }

    private fun parse(context: Context, cursor: Cursor): List<ItemExpPart> {
        val result = mutableListOf<ItemExpPart>()
        // moveToFirst is called only when there are rows; an empty cursor is still closed and
        // gives an empty list.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            var i = 0
            val count = cursor.count
            while (i < count) {
                val row = ItemExpPart(context)
                row.readFullWithoutImages(cursor)
                // Rows whose part or expense id is 0 or below are dropped, so the list can be
                // shorter than the cursor.
                if (row.idPart > 0 && row.idExpense > 0) {
                    result.add(row)
                }
                cursor.moveToNext()
                i++
            }
        }
        cursor.close()
        return result
    }

    fun getLastId(context: Context?): Int {
        val cursor = getExpPartLastId(context)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // The _id is read as text and converted to Int; with rows 3, 7 and 12 stored, the
            // query returns 12.
            val result = cursor.getString(0).toInt()
            cursor.close()
            return result
        }
        cursor.close()
        return 0
    }

    private fun getExpPartFiltered(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): Cursor {
        val sql = "SELECT ep.*, e.mileage FROM exp_part_table ep " +
                " INNER JOIN exp_table e " +
                " ON e._id = ep.id_expense" +
                " WHERE $selection" +
                " ORDER BY $orderBy"
        return AddData.getDataBase(context).rawQuery(sql, selectionArgs)
    }

    private fun getExpPartPartForExp(context: Context, orderBy: String, selectionArgs: Array<String>): Cursor {
        val sql = "SELECT ep.*, p.* FROM exp_part_table ep " +
                " INNER JOIN part_table p " +
                " ON ep.id_part = p._id" +
                " WHERE ep.id_expense = ?" +
                " ORDER BY $orderBy"
        return AddData.getDataBase(context).rawQuery(sql, selectionArgs)
    }


    private fun getExpPartFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).query(DbExpPart.DB_EXPPART_TABLE, null, selection, selectionArgs, null, null, orderBy)
    }

    fun addExpPart(context: Context?, item: ItemExpPart) {
        // _id is left out, so SQLite assigns the next autoincrement value; item.id is not set
        // here.
        val cv = ContentValues()
        cv.put(DbExpPart.COLUMN_ID_EXPENSE, item.idExpense)
        cv.put(DbExpPart.COLUMN_ID_PART, item.idPart)
        cv.put(DbExpPart.COLUMN_COMMENT, item.comment)
        cv.put(DbExpPart.COLUMN_COSTPART, item.costPart)
        cv.put(DbExpPart.COLUMN_COSTWORK, item.costWork)
        cv.put(DbExpPart.COLUMN_COUNT_IN, item.countIn)
        cv.put(DbExpPart.COLUMN_COUNT_OUT, item.countOut)
        cv.put(DbExpPart.COLUMN_INSTALLED, item.isInstalled)
        AddData.getDataBase(context).insert(DbExpPart.DB_EXPPART_TABLE, null, cv)
    }

    fun updateExpPart(context: Context?, item: ItemExpPart) {
        val cv = ContentValues()
        cv.put(DbExpPart.COLUMN_ID_EXPENSE, item.idExpense)
        cv.put(DbExpPart.COLUMN_ID_PART, item.idPart)
        cv.put(DbExpPart.COLUMN_COMMENT, item.comment)
        cv.put(DbExpPart.COLUMN_COSTPART, item.costPart)
        cv.put(DbExpPart.COLUMN_COSTWORK, item.costWork)
        cv.put(DbExpPart.COLUMN_COUNT_IN, item.countIn)
        cv.put(DbExpPart.COLUMN_COUNT_OUT, item.countOut)
        cv.put(DbExpPart.COLUMN_INSTALLED, item.isInstalled)
        // Matches on item.id alone; an id that matches no row leaves the table unchanged.
        AddData.getDataBase(context).update(DbExpPart.DB_EXPPART_TABLE, cv, DbExpPart.COLUMN_ID + " = " + item.id, null)
    }

    fun delExpPart(context: Context?, recordId: Int) {
        AddData.getDataBase(context).delete(DbExpPart.DB_EXPPART_TABLE, DbExpPart.COLUMN_ID + " = " + recordId, null)
    }

    fun delExpPartAll(context: Context?) {
        AddData.getDataBase(context).delete(DbExpPart.DB_EXPPART_TABLE, null, null)
        // Removing the table's sqlite_sequence entry restarts autoincrement, so the next insert
        // gets _id 1.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DbExpPart.DB_EXPPART_TABLE + "'", null)
    }

    fun deleteExpPartForExp(context: Context?, idExpense: Int) {
        // Removes every part line of one expense in a single statement.
        AddData.getDataBase(context).delete(DbExpPart.DB_EXPPART_TABLE, DbExpPart.COLUMN_ID_EXPENSE + " = " + idExpense, null)
    }

    private fun getExpPartLastId(context: Context?): Cursor {
        // The limit is appended to the order-by text, giving ORDER BY _id DESC limit 1, which
        // returns one row holding the highest id.
        return AddData.getDataBase(context).query(DbExpPart.DB_EXPPART_TABLE, arrayOf(DbExpPart.COLUMN_ID), null, null, null, null, DbExpPart.COLUMN_ID + " DESC limit 1")
    }
}
