/*
 * Holds the money-type table and column names, and the statements that create, drop and count that
 * table. FactoryMoneyType builds all of its queries from these constants.
 */
package kb2.soft.carexpenses.obj.moneytype

import android.database.sqlite.SQLiteDatabase

object DbMoneyType {
    const val DB_MONEY_TABLE = "money_table"
    const val COLUMN_ID = "_id"
    const val COLUMN_NAME = "name"
    const val COLUMN_ORDER_CURRENCY = "order_currency"
    const val COLUMN_UNIT = "unit"
    const val COLUMN_EQUAL = "equal"
    const val COLUMN_EQUAL_ORIG = "equal_orig"
    /**
     * Only _id is filled in by SQLite; the other columns default to empty text or 0 when an insert
     * leaves them out.
     */
    private const val DB_MONEY_CREATE =
            ("create table " + DB_MONEY_TABLE + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text default '', "
                    + COLUMN_UNIT + " text default '', "
                    + COLUMN_ORDER_CURRENCY + " integer default 0,"
                    + COLUMN_EQUAL + " float default 0,"
                    + COLUMN_EQUAL_ORIG + " float default 0"
                    + ");")

    /**
     * Counts the rows by querying every row and column and reading the cursor's count, then closes
     * the cursor.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_MONEY_TABLE, null, null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    fun onDrop(db: SQLiteDatabase) {
        // There is no "if exists", so SQLite raises an error when the table is absent.
        db.execSQL("drop table $DB_MONEY_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_MONEY_CREATE)
    }
}
