/*
 * Caches one note for the current adding, editing or duplicating task and reads and writes note
 * rows through the database from AddData.getDataBase. A set*Task call chooses the task and clears
 * the matching cached note. getItem then loads or creates that note once and returns the same
 * object on later calls, so changes made on it build up until the next set*Task call. The read
 * helpers turn query cursors into ItemNote objects and close each cursor, while addNote,
 * updateNote and the delete calls write fields straight to the table.
 */
package kb2.soft.carexpenses.obj.note

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj

object FactoryNote : FactoryObj() {

    /**
     * Row id that both editing and duplicating use to pick the note to load.
     */
    private var itemEditingId = 0
    private var action = FactoryObj.Action.ADDING
    /**
     * Adding and duplicating share this slot while editing keeps its own, so each set*Task call
     * drops only the slot its task uses.
     */
    private var itemAdding: ItemNote? = null
    private var itemEditing: ItemNote? = null

    fun setAddingTask() {
        action = FactoryObj.Action.ADDING
        itemAdding = null
    }

    fun setEditingTask(itemId: Int) {
        action = FactoryObj.Action.EDITING
        itemEditingId = itemId
        itemEditing = null
    }

    fun setDuplicatingTask(itemId: Int) {
        action = FactoryObj.Action.DUPLICATING
        itemEditingId = itemId
        itemAdding = null
    }

    fun getItem(context: Context): ItemNote {
        when (action) {
            FactoryObj.Action.DUPLICATING -> {
                // A duplicate starts as a copy of the stored note with id itemEditingId but is
                // flagged addNoEdit like a new note; if no such row exists, a blank ItemNote is
                // used instead.
                if (itemAdding == null) {
                    itemAdding = get(context, itemEditingId)
                }
                if (itemAdding == null) {
                    itemAdding = ItemNote(context)
                }
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            FactoryObj.Action.ADDING -> {
                if (itemAdding == null) {
                    itemAdding = ItemNote(context)
                }
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            else -> {
                if (itemEditing == null) {
                    itemEditing = get(context, itemEditingId)
                }
                if (itemEditing == null) {
                    itemEditing = ItemNote(context)
                }
                itemEditing!!.addNoEdit = false
                return itemEditing!!
            }
        }
    }

    fun getAll(context: Context): List<ItemNote> {
        return parseAllCursor(context, getNoteSorted(context, DbNote.COLUMN_NOTE))
    }

    /**
     * SortOption becomes the ORDER BY text, FieldOption the WHERE text with ? placeholders, and
     * ConditionOption the values for those placeholders.
     */
    fun getFilteredSorted(context: Context, SortOption: String, FieldOption: String, ConditionOption: Array<String>): List<ItemNote> {
        return parseAllCursor(context, getNoteFilteredSorted(context, SortOption, FieldOption, ConditionOption))
    }

    private fun parseAllCursor(context: Context, cursor: Cursor): List<ItemNote> {
        val items: MutableList<ItemNote> = ArrayList()
        // Reads exactly cursor.count rows in order; an empty cursor gives an empty list.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val n = ItemNote(context)
                n.readFullWithoutImages(cursor)
                items.add(n)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return items
    }

    /**
     * Returns null when no row has this id, which getItem replaces with a new note.
     */
    operator fun get(context: Context, itemId: Int): ItemNote? {
        val cursor = getNote(context, itemId)
        var item: ItemNote? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            item = ItemNote(context)
            // Single lookups use readFull, while list reads use readFullWithoutImages.
            item.readFull(cursor)
        }
        cursor.close()
        return item
    }

    fun getCount(context: Context): Int {
        val cursor = getNoteAll(context)
        val n = cursor.count
        cursor.close()
        return n
    }

    fun getNames(notes: List<ItemNote>): List<String> {
        val names: MutableList<String> = ArrayList()
        for (note in notes) {
            names.add(note.title)
        }
        return names
    }

    fun getLastId(context: Context): Int {
        val cursor = getNoteLastId(context)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val lastId = cursor.getString(0).toInt()
            cursor.close()
            return lastId
        }
        cursor.close()
        return 0
    }

    private fun getNoteAll(context: Context): Cursor {
        return AddData.getDataBase(context).query(DbNote.DB_NOTE_TABLE, null, null, null, null, null, null)
    }

    private fun getNoteFilteredSorted(context: Context, orderBy: String?, selection: String, selectionArgs: Array<String>): Cursor {
        return AddData.getDataBase(context).query(DbNote.DB_NOTE_TABLE, null, selection, selectionArgs, null, null, orderBy)
    }

    private fun getNoteLastId(context: Context): Cursor {
        val columns = arrayOf(DbNote.COLUMN_ID)
        // The LIMIT clause rides in the orderBy argument, so the query returns only the row with
        // the largest _id; getLastId returns 0 for an empty table.
        val limit = "${DbNote.COLUMN_ID} DESC limit 1"
        return AddData.getDataBase(context).query(DbNote.DB_NOTE_TABLE, columns, null, null, null, null, limit)
    }

    private fun getNoteSorted(context: Context, orderBy: String): Cursor {
        return AddData.getDataBase(context).query(DbNote.DB_NOTE_TABLE, null, null, null, null, null, orderBy)
    }

    private fun getNote(context: Context, noteId: Int): Cursor {
        val columns: Array<String>? = null
        val selection = "${DbNote.COLUMN_ID}=?"
        val selectionArgs = arrayOf(noteId.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        return AddData.getDataBase(context).query(DbNote.DB_NOTE_TABLE, columns, selection, selectionArgs, groupBy,
                having, orderBy)
    }

    /**
     * No id is put, so the autoincrement column assigns a new one.
     */
    fun addNote(context: Context, item: ItemNote) {
        val values = ContentValues()
        values.put(DbNote.COLUMN_DATE, item.date)
        values.put(DbNote.COLUMN_ID_VEHICLE, item.idVehicle)
        values.put(DbNote.COLUMN_MILEAGE, item.mileage)
        values.put(DbNote.COLUMN_NOTE, item.title)
        values.put(DbNote.COLUMN_COMMENT, item.subTitle)
        values.put(DbNote.COLUMN_COLOR, item.colorCode)
        values.put(DbNote.COLUMN_PERIOD_TYPE, item.periodType)
        values.put(DbNote.COLUMN_PERIOD_MILEAGE, item.periodMileage)
        values.put(DbNote.COLUMN_PERIOD_MONTH, item.periodMonth)
        values.put(DbNote.COLUMN_PERIOD_MILEAGE_ONCE, item.periodMileageOnce)
        values.put(DbNote.COLUMN_PERIOD_DATE_ONCE, item.periodDateOnce)
        values.put(DbNote.COLUMN_EVENT_SHOW, item.eventShow)
        AddData.getDataBase(context).insert(DbNote.DB_NOTE_TABLE, null, values)
    }

    fun updateNote(context: Context, item: ItemNote) {
        val values = ContentValues()
        values.put(DbNote.COLUMN_DATE, item.date)
        values.put(DbNote.COLUMN_ID_VEHICLE, item.idVehicle)
        values.put(DbNote.COLUMN_MILEAGE, item.mileage)
        values.put(DbNote.COLUMN_NOTE, item.title)
        values.put(DbNote.COLUMN_COMMENT, item.subTitle)
        values.put(DbNote.COLUMN_COLOR, item.colorCode)
        values.put(DbNote.COLUMN_PERIOD_TYPE, item.periodType)
        values.put(DbNote.COLUMN_PERIOD_MILEAGE, item.periodMileage)
        values.put(DbNote.COLUMN_PERIOD_MONTH, item.periodMonth)
        values.put(DbNote.COLUMN_PERIOD_MILEAGE_ONCE, item.periodMileageOnce)
        values.put(DbNote.COLUMN_PERIOD_DATE_ONCE, item.periodDateOnce)
        values.put(DbNote.COLUMN_EVENT_SHOW, item.eventShow)
        // Only the row whose _id equals item.id is changed; the id itself is not written.
        AddData.getDataBase(context).update(DbNote.DB_NOTE_TABLE, values, DbNote.COLUMN_ID + " = " + item.id, null)
    }

    fun delNote(context: Context, noteId: Int) {
        AddData.getDataBase(context).delete(DbNote.DB_NOTE_TABLE, DbNote.COLUMN_ID + " = " + noteId, null)
    }

    fun delNoteAll(context: Context, selection: String, selectionArgs: String) {
        // Nothing is deleted when the selection text contains "null"; otherwise the one-element
        // argument array fills the selection's placeholder.
        if (!selection.contains("null")) {
            val whereClause = selection
            val whereArgs = arrayOf(selectionArgs)
            AddData.getDataBase(context).delete(DbNote.DB_NOTE_TABLE, whereClause, whereArgs)
        }
    }

    fun delNoteAll(context: Context) {
        AddData.getDataBase(context).delete(DbNote.DB_NOTE_TABLE, null, null)
        // Removing the table's sqlite_sequence entry resets the autoincrement counter, so ids
        // start again from 1 after everything is deleted.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '${DbNote.DB_NOTE_TABLE}'", null)
    }
}
