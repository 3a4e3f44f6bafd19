/*
 * Reads and writes the rows of DbExpPat's table through the database handle from AddData. Private
 * helpers build queries and return raw cursors. The public readers pass those cursors to parse,
 * which turns rows into ItemExpPat objects, drops incomplete links and closes the cursor. Writers
 * copy an item's fields into ContentValues. ItemExpPat's add, update, delete and id hooks call
 * into this object.
 */
package kb2.soft.carexpenses.obj.exppat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.common.AddData

object FactoryExpPat {

    /**
     * Returns the pattern used most often among the vehicle's expenses, or 1 when the vehicle has
     * no links; when counts are tied, the query does not fix which pattern comes first.
     */
    fun getIdPatternMostPopular(context: Context, idVehicle: Int): Int {
        val cursor = getExpPatCatForVeh(context, idVehicle)
        var idPat = 1
        if (cursor.count > 0) {
            cursor.moveToFirst()
            idPat = cursor.getInt(0)
        }
        cursor.close()
        return idPat
    }

    /**
     * selectionArgs fills the single pattern id placeholder, while orderBy is pasted into the SQL
     * text.
     */
    fun getForPattern(context: Context, orderBy: String, selectionArgs: Array<String>) : MutableList<ItemExpPat> {
        return parse(context, getExpPatForPat(context, orderBy, selectionArgs))
    }

    /**
     * Only the link's own six columns are selected, so readFields finds no pattern columns and
     * leaves pattern as it is.
     */
    fun getExpPatForPatternForVeh(context: Context, idPattern: Int, idVehicle: Int) : MutableList<ItemExpPat> {
        val cur = AddData.getDataBase(context).rawQuery ("SELECT ep.* FROM "+ DbExpPat.DB_EXPPAT_TABLE +" ep "+
                " INNER JOIN "+ "exp_table" +" e "+
                " ON ep."+ DbExpPat.COLUMN_ID_EXPENSE +" = e."+ "_id" +
                " WHERE ep."+ DbExpPat.COLUMN_ID_PATTERN + "=?" +
                " AND e."+ "vehicle" +" =? ", arrayOf(idPattern.toString(), idVehicle.toString()))
        return parse(context, cur)
    }

    fun getAllFilteredSorted(context: Context, orderBy: String, selection: String, selectionArgs: Array<String>) : MutableList<ItemExpPat> {
        return parse(context, getExpPatFilteredSorted(context, orderBy, selection, selectionArgs))
    }

    /**
     * Selects link, pattern and category columns in that order, so readFields can read the pattern
     * starting at offset 6; selectionArgs holds the expense id.
     */
    fun getWithPatCatForExp(context: Context, orderBy: String, selectionArgs: Array<String>) : MutableList<ItemExpPat> {
        return parse(context, getExpPatCatForExp(context, orderBy, selectionArgs))
    }

    /**
     * An empty cursor gives an empty list; rows whose id_pattern or id_expense is 0 or below, such
     * as rows that still hold the column default 0, are skipped. The cursor is always closed here.
     */
    private fun parse(context: Context, cursor: Cursor) : MutableList<ItemExpPat> {
        val data: MutableList<ItemExpPat> = mutableListOf()
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemExpPat(context)
                item.readFullWithoutImages(cursor)
                if ((item.idPattern > 0)   &&  (item.idExpense > 0)) data.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return data
    }

    /**
     * Returns the highest _id in the table, or 0 when the table is empty.
     */
    fun getLastId(context: Context): Int {
        val cursor = getExpPatLastId(context)
        var id = 0
        if (cursor.count > 0) {
            cursor.moveToFirst()
            id = Integer.valueOf(cursor.getString(0)).toInt()
        }
        cursor.close()
        return id
    }

    private fun getExpPatCatForExp(context: Context, order: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).rawQuery ("SELECT ep.*, p.*, c.* FROM "+ DbExpPat.DB_EXPPAT_TABLE +" ep "+
                " INNER JOIN "+ "pat_table" +" p "+
                " ON ep."+ DbExpPat.COLUMN_ID_PATTERN +" = p."+ "_id" +
                " INNER JOIN "+ "cat_table" +" c "+
                " ON p."+ "id_category" +" = c."+ "_id" +
                " WHERE ep."+ DbExpPat.COLUMN_ID_EXPENSE +" = ?" + " ORDER BY " + order, selectionArgs)
    }

    /**
     * Groups the vehicle's links by pattern, counts each group and keeps only the largest group,
     * so column 0 holds its pattern id.
     */
    private fun getExpPatCatForVeh(context: Context, idVehicle: Int): Cursor {
        return AddData.getDataBase(context).rawQuery("SELECT ep." + DbExpPat.COLUMN_ID_PATTERN +
                ", COUNT(ep." + DbExpPat.COLUMN_ID_PATTERN + ") AS VALUE_OCCURRENCE  FROM " + DbExpPat.DB_EXPPAT_TABLE + " ep " +
                " INNER JOIN " + "exp_table" + " e " +
                " ON ep."+ DbExpPat.COLUMN_ID_EXPENSE +" = e."+ "_id" +
                " WHERE e."+ "vehicle" +" =? " +
                " GROUP BY ep." + DbExpPat.COLUMN_ID_PATTERN +
                " ORDER BY VALUE_OCCURRENCE " + " DESC " + " LIMIT " + " 1", arrayOf(idVehicle.toString()))
    }

    private fun getExpPatForPat(context: Context, order: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).rawQuery("SELECT * FROM "+ DbExpPat.DB_EXPPAT_TABLE +" WHERE "+
                DbExpPat.COLUMN_ID_PATTERN + " = ? ORDER BY " +order, selectionArgs)
    }

    /**
     * Passes the filter and arguments directly to SQLiteDatabase.query.
     */
    private fun getExpPatFilteredSorted(context: Context, order: String, filter: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).query(DbExpPat.DB_EXPPAT_TABLE, null, filter, selectionArgs, null, null, order)
    }

    /**
     * _id is left out so the database assigns it; ItemExpPat.generateLastId reads it back
     * afterwards.
     */
    fun addExpPat(context: Context?, item: ItemExpPat) {
        val values = ContentValues()
        values.put(DbExpPat.COLUMN_ID_EXPENSE, item.idExpense)
        values.put(DbExpPat.COLUMN_ID_PATTERN, item.idPattern)
        values.put(DbExpPat.COLUMN_COSTPART, item.costPart)
        values.put(DbExpPat.COLUMN_COSTWORK, item.costWork)
        values.put(DbExpPat.COLUMN_NOTE, item.note)
        AddData.getDataBase(context).insert(DbExpPat.DB_EXPPAT_TABLE, null, values)
    }

    /**
     * Overwrites every column except _id in the row whose _id equals item.id.
     */
    fun updateExpPat(context: Context?, item: ItemExpPat) {
        val values = ContentValues()
        values.put(DbExpPat.COLUMN_ID_EXPENSE, item.idExpense)
        values.put(DbExpPat.COLUMN_ID_PATTERN, item.idPattern)
        values.put(DbExpPat.COLUMN_COSTPART, item.costPart)
        values.put(DbExpPat.COLUMN_COSTWORK, item.costWork)
        values.put(DbExpPat.COLUMN_NOTE, item.note)
        AddData.getDataBase(context).update(DbExpPat.DB_EXPPAT_TABLE, values, "${DbExpPat.COLUMN_ID} = ${item.id}", null)
    }

    fun delExpPat(context: Context?, id: Int) {
        AddData.getDataBase(context).delete(DbExpPat.DB_EXPPAT_TABLE, "${DbExpPat.COLUMN_ID} = $id", null)
    }

    /**
     * Removing this table's row from sqlite_sequence resets autoincrement, so the next insert gets
     * _id 1.
     */
    fun delExpPatAll(context: Context?) {
        AddData.getDataBase(context).delete(DbExpPat.DB_EXPPAT_TABLE, null, null)
        AddData.getDataBase(context).delete("sqlite_sequence", "name" + " = '" + DbExpPat.DB_EXPPAT_TABLE + "'", null)
    }

    /**
     * Removes every link that belongs to the given expense.
     */
    fun deleteExpPatForExp(context: Context?, id: Int) {
        AddData.getDataBase(context).delete(DbExpPat.DB_EXPPAT_TABLE, "${DbExpPat.COLUMN_ID_EXPENSE} = $id", null)
    }

    private fun getExpPatLastId(context: Context): Cursor {
        // The limit is appended to the order string, so the cursor holds at most one row.
        return AddData.getDataBase(context).query(DbExpPat.DB_EXPPAT_TABLE, arrayOf(DbExpPat.COLUMN_ID), null, null, null, null, DbExpPat.COLUMN_ID + " DESC limit 1")
    }
}
