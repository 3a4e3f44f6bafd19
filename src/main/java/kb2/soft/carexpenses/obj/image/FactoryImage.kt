/*
 * Reads and writes rows of the image table through the database returned by AddData.getDataBase.
 * Each read query yields a cursor that parse turns into ItemImage objects, read fully or simply,
 * before closing it. The add and update methods map an item's idObject, typeObject, note and image
 * onto the columns. Rows are deleted by row id, by the id_object and type_object pair, or all at
 * once.
 */
package kb2.soft.carexpenses.obj.image

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData

object FactoryImage {

	fun getAll(context: Context, fullRead: Boolean): List<ItemImage> {
		val cursor = getImageAll(context)
		return parse(context, cursor, fullRead)
	}

	fun getFiltered(context: Context, id: Int, type: Int, fullRead: Boolean): List<ItemImage> {
		val cursor = getImageForObject(context, id, type)
		return parse(context, cursor, fullRead)
	}

	/**
	 * A null cursor or one with no rows gives an empty list. Each row gets a new ItemImage, and
	 * isFull picks readFull or readSimple. The cursor is closed here, so callers must not use it
	 * afterwards.
	 */
	private fun parse(context: Context, cursor: Cursor?, isFull: Boolean): List<ItemImage> {
		val items = ArrayList<ItemImage>()
		if (cursor != null) {
			if (cursor.count > 0) {
				cursor.moveToFirst()
				for (i in 0 until cursor.count) {
					val item = ItemImage(context)
					if (isFull)
						item.readFull(cursor)
					else
						item.readSimple(cursor)
					items.add(item)
					cursor.moveToNext()
				}
			}
			cursor.close()
		}
		return items
	}

	fun getCount(context: Context): Int {
		val cursor = getImageAll(context)
		val count = cursor.count
		cursor.close()
		return count
	}

	/**
	 * Uses getImageLastId, which returns at most one row holding the highest _id. For example,
	 * with ids 3, 7 and 5 the result is 7. An empty table gives 0.
	 */
	fun getLastId(context: Context): Int {
		val cursor = getImageLastId(context)
		var id = 0
		if (cursor.count > 0) {
			cursor.moveToFirst()
			id = Integer.valueOf(cursor.getString(0)).toInt()
		}
		cursor.close()
		return id
	}

	private fun getImageAll(context: Context): Cursor {
		return AddData.getDataBase(context).query(DbImage.DB_IMAGE_TABLE, null, null, null, null, null, null)
	}

	/**
	 * Owner id and type are bound to the ? placeholders as strings. Results are sorted by _id, so
	 * one owner's images come back in insertion order.
	 */
	private fun getImageForObject(context: Context, id_object: Int, type_object: Int): Cursor {
		val db = AddData.getDataBase(context)
		val sql = "SELECT * FROM " + DbImage.DB_IMAGE_TABLE + " WHERE " +
				DbImage.COLUMN_ID_OBJECT + " =?" + " AND " +
				DbImage.COLUMN_TYPE_OBJECT + " =?" +
				" ORDER BY " + DbImage.COLUMN_ID
		return db.rawQuery(sql, arrayOf(id_object.toString(), type_object.toString()))
	}

	/**
	 * _id is not put, so the autoincrement column assigns it; getLastId can read the new value
	 * afterwards.
	 */
	fun addImage(context: Context, item: ItemImage) {
		val cv = ContentValues()
		cv.put(DbImage.COLUMN_ID_OBJECT, item.idObject)
		cv.put(DbImage.COLUMN_TYPE_OBJECT, item.typeObject)
		cv.put(DbImage.COLUMN_NOTE, item.note)
		cv.put(DbImage.COLUMN_IMAGE, item.image)
		AddData.getDataBase(context).insert(DbImage.DB_IMAGE_TABLE, null, cv)
	}

	fun updateImage(context: Context, item: ItemImage) {
		val cv = ContentValues()
		cv.put(DbImage.COLUMN_ID_OBJECT, item.idObject)
		cv.put(DbImage.COLUMN_TYPE_OBJECT, item.typeObject)
		cv.put(DbImage.COLUMN_NOTE, item.note)
		cv.put(DbImage.COLUMN_IMAGE, item.image)
		// Every column except _id is overwritten, including image, which can be null; the row is
		// chosen by item.id.
		AddData.getDataBase(context).update(DbImage.DB_IMAGE_TABLE, cv, DbImage.COLUMN_ID + " = " + item.id, null)
	}

	fun getImageLastId(context: Context): Cursor {
		// "limit 1" is appended to the orderBy text, so the descending sort leaves only the
		// largest _id.
		return AddData.getDataBase(context).query(DbImage.DB_IMAGE_TABLE, arrayOf(DbImage.COLUMN_ID), null, null, null, null, DbImage.COLUMN_ID + " DESC limit 1")
	}

	fun deleteImage(context: Context, id: Int): Int {
		return AddData.getDataBase(context).delete(DbImage.DB_IMAGE_TABLE, DbImage.COLUMN_ID + " = " + id, null)
	}

	/**
	 * Removes every image of one owner and returns how many rows were deleted.
	 */
	fun deleteImageForObject(context: Context, id: Int, type_object: Int): Int {
		return AddData.getDataBase(context).delete(DbImage.DB_IMAGE_TABLE,
				DbImage.COLUMN_ID_OBJECT + "=? AND " +
				DbImage.COLUMN_TYPE_OBJECT + "=? ",
				arrayOf(id.toString(), type_object.toString()))
	}

	/**
	 * Clearing the table's sqlite_sequence entry resets the autoincrement counter, so the next
	 * inserted row starts again from 1.
	 */
	fun delImageAll(context: Context) {
		AddData.getDataBase(context).delete(DbImage.DB_IMAGE_TABLE, null, null)
		AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DbImage.DB_IMAGE_TABLE + "'", null)
	}
}
