/*
 * Represents one link between an expense and a pattern, with its own part cost, work cost and
 * note. Its Item hooks send inserts, updates, deletes, duplicate lookups and last-id reads to
 * FactoryExpPat. A joined query can fill the attached pattern in the same pass as the link.
 */
package kb2.soft.carexpenses.obj.exppat

import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern

class ItemExpPat(context: Context) : Item(context) {
    var id: Int = 0
    var idExpense: Int = 0
    var idPattern: Int = 0
    var costPart: Float = 0.0f
    var costWork: Float = 0.0f
    /**
     * costPartOrig and costWorkOrig hold the costs as they were when initFields ran.
     */
    var costPartOrig: Float = 0.0f
    var costWorkOrig: Float = 0.0f
    var note: String = ""
    var importIdExpense: Int = 0
    var importIdPattern: Int = 0
    var importOrderExpense: Int = 0
    var pattern: ItemPattern? = ItemPattern(context)
    var expense = ItemExpense(context)

    /**
     * The own columns must appear in schema order, from _id to note, starting at offset.
     */
    override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(offset)
        idExpense = cursor.getInt(offset + 1)
        idPattern = cursor.getInt(offset + 2)
        costPart = cursor.getFloat(offset + 3)
        costWork = cursor.getFloat(offset + 4)
        note = cursor.getString(offset + 5)
        // Pattern columns follow the own columns when the query joined them
        if ((idPattern > 0) && (cursor.columnCount > (offset + 6))) pattern!!.readWithOffset(cursor, offset + 6, withImages)
    }

    /**
     * Replaces pattern with the FactoryPattern lookup for the current idPattern.
     */
    fun updatePatInfo() {
        pattern = FactoryPattern[context, idPattern]
    }

    override fun addSubjects() {
    }

    override fun addObject() {
        FactoryExpPat.addExpPat(context, this)
    }

    override fun initFields() {
        costPartOrig = costPart
        costWorkOrig = costWork
    }

    override fun checkFields() {
    }

    override fun updateSubjects() {
    }

    override fun updateObject() {
        FactoryExpPat.updateExpPat(context, this)
    }

    override fun deleteSubjects() {
    }

    override fun deleteObject() {
        FactoryExpPat.delExpPat(context, id)
    }

    /**
     * Returns the lowest _id of a stored row with the same expense, pattern and both costs, and
     * also stores it in id; returns 0 when there is none. The work cost is bound before the part
     * cost to match the order of the placeholders.
     */
    override fun foundExist(): Int {
        val result: Int
        // Costs are bound as the text of their widened double value, e.g. 12.5f becomes "12.5".
        val args = arrayOf(idExpense.toString(), idPattern.toString(), costWork.toDouble().toString(), costPart.toDouble().toString())
        val data = FactoryExpPat.getAllFilteredSorted(context, DbExpPat.COLUMN_ID,
                DbExpPat.COLUMN_ID_EXPENSE + "=? AND " +
                        DbExpPat.COLUMN_ID_PATTERN + "=? AND " +
                        DbExpPat.COLUMN_COSTWORK + "=? AND " +
                        DbExpPat.COLUMN_COSTPART + "=? ", args)
        if (!data.isEmpty()) {
            result = data[0].id
            id = data[0].id
        } else result = 0
        return result
    }

    /**
     * Takes the largest _id in the table, which is the new row's id right after addObject inserts
     * it.
     */
    override fun generateLastId() {
        id = FactoryExpPat.getLastId(context)
    }

    override fun checkCount() {
    }

    override fun prepareFields() {
    }

    override fun initFieldFull() {
    }

}
