/*
 * Defines the image table's name, columns and create statement, and gives helpers to create, drop
 * and count that table on a given SQLiteDatabase.
 */
package kb2.soft.carexpenses.obj.image

import android.database.sqlite.SQLiteDatabase

object DbImage {

	@JvmField
    val DB_IMAGE_TABLE = "image_table"
	@JvmField
    val COLUMN_ID = "_id"
	@JvmField
    val COLUMN_ID_OBJECT = "id_object"
	@JvmField
    val COLUMN_TYPE_OBJECT = "type_object"
	@JvmField
    val COLUMN_NOTE = "note"
	@JvmField
    val COLUMN_IMAGE = "image"

	fun getEntryCount(db: SQLiteDatabase): Int {
		// Passing null for every other argument selects all rows and columns, so the count is the
		// table's row count; the cursor is closed before returning.
		val cursor = db.query(DB_IMAGE_TABLE, null, null, null, null, null, null)
		val count = cursor.count
		cursor.close()
		return count
	}

	fun onDrop(db: SQLiteDatabase) {
		db.execSQL("drop table " + DB_IMAGE_TABLE + ";")
	}

	fun onCreate(db: SQLiteDatabase) {
		db.execSQL(DB_IMAGE_CREATE)
	}

	/**
	 * Both create statements reuse this column list; id_object and type_object default to 0 and
	 * note to an empty string, while the image BLOB has no default and may hold null.
	 */
	private val DB_IMAGE_FIELDS = (COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_ID_OBJECT + " integer default 0,"
			+ COLUMN_TYPE_OBJECT + " integer default 0,"
			+ COLUMN_NOTE + " text default '',"
			+ COLUMN_IMAGE + " BLOB ")
	private val DB_IMAGE_CREATE = ("create table "
			+ DB_IMAGE_TABLE + "("
			+ DB_IMAGE_FIELDS + ");")
	private val DB_IMAGE2_CREATE = ("create table temp_table("
			+ DB_IMAGE_FIELDS + ");")
}
