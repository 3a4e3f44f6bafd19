/*
 * Holds one exp-part row in memory and moves it between a cursor, the database and a text export.
 * readFields fills the fields by fixed column index and, depending on how wide the cursor is, also
 * reads mileage or the linked part. The add, update and delete hooks pass the item to
 * FactoryExpPart. foundExist and generateLastId write the matched or newest database id back into
 * id. getFields and parse write and read export lines that use the table's column names as field
 * names.
 */
package kb2.soft.carexpenses.obj.exppart

import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.tool.UtilString

class ItemExpPart(context: Context)  : Item(context), ItemExportInterface {
    var id = 0
    var idExpense = 0
    var idPart = 0
    var comment = ""
    var costPart = 0f
    /**
     * costPartOrig and costWorkOrig change only in initFields, which copies the current costs into
     * them.
     */
    var costPartOrig = 0f
    var costWork = 0f
    var costWorkOrig = 0f
    var countIn = 1f
    var countOut = 1f
    var isInstalled = 0

    /**
     * Mileage comes from the joined exp_table column or from updateExpInfo; exp_part_table does
     * not store it.
     */
    var mileage = 0
    var expense: ItemExpense? = ItemExpense(context)
    var part: ItemPart? = ItemPart(context)

    /**
     * Example with offset 0: the mileage join gives 10 columns, so mileage is read; the part join
     * gives more than 11 columns, so the part fields are read starting at index 9; a plain table
     * query gives 9 columns and reads neither. The part check compares columnCount without adding
     * the offset.
     */
    public override fun readFields(cursor: Cursor, offset: Int) {
        id = cursor.getInt(0 + offset)
        idExpense = cursor.getInt(1 + offset)
        idPart = cursor.getInt(2 + offset)
        comment = cursor.getString(3 + offset)
        costPart = cursor.getFloat(4 + offset)
        costWork = cursor.getFloat(5 + offset)
        countIn = cursor.getFloat(6 + offset)
        countOut = cursor.getFloat(7 + offset)
        isInstalled = cursor.getInt(8 + offset)
        // the mileage column follows the nine exp-part columns in joined queries
        if (cursor.columnCount == 10 + offset) {
            mileage = cursor.getInt(9 + offset)
        }
        if (idPart > 0 && cursor.columnCount > 11) {
            part!!.readWithOffset(cursor, 9 + offset, withImages)
        }
    }

    fun updateExpInfo () {
        // Loads the expense by idExpense; when none comes back, expense becomes null and mileage
        // keeps its old value.
        expense = FactoryExpense.get(context, idExpense, true)
        if (expense != null) {
            mileage = expense!!.mileage
        }
    }

    fun updatePartInfo () {
        // Replaces part with the lookup result, which the nullable type allows to be null.
        part = FactoryPart.get(context, idPart)
    }

    override fun prepareFields() {

    }

    override fun addObject() {
        FactoryExpPart.addExpPart(context, this)
    }

    override fun addSubjects() {
    }

    override fun initFields()  {
        costPartOrig = costPart
        costWorkOrig = costWork
    }

    override fun updateObject() {
        FactoryExpPart.updateExpPart(context, this)
    }

    override fun updateSubjects() {
    }

    override fun deleteObject() {
        FactoryExpPart.delExpPart(context, id)
    }

    override fun deleteSubjects() {
    }

    override fun checkCount() {
    }

    override fun checkFields() {
    }

    /**
     * Looks for a stored row with the same expense, part, costs and counts whose comment contains
     * this comment, since LIKE gets % on both sides. The lowest matching _id is written into id
     * and returned, otherwise 0. Rows with a zero part or expense id are filtered out by the
     * factory and never match.
     */
    override fun foundExist(): Int {
        val selection = (DbExpPart.COLUMN_COMMENT + " LIKE ?"
                + " AND " + DbExpPart.COLUMN_ID_EXPENSE + "=?"
                + " AND " + DbExpPart.COLUMN_ID_PART + "=?"
                + " AND " + DbExpPart.COLUMN_COSTPART + "=?"
                + " AND " + DbExpPart.COLUMN_COSTWORK + "=?"
                + " AND " + DbExpPart.COLUMN_COUNT_IN + "=?"
                + " AND " + DbExpPart.COLUMN_COUNT_OUT + "=? "
                )
        // The floats are widened to Double before being turned into text, so 0.1f is passed as
        // 0.10000000149011612 rather than 0.1.
        val query = arrayOf("%$comment%", "" + idExpense, "" + idPart, "" + costPart.toDouble(), "" + costWork.toDouble(), "" + countIn.toDouble(), "" + countOut.toDouble())
        val eData = FactoryExpPart.getAllFilteredSorted(context, DbExpPart.COLUMN_ID, selection, query)
        return if (eData.isNotEmpty()) {
            id = eData.get(0).id
            eData.get(0).id
        } else {
            0
        }
    }

    override fun generateLastId() {
        id = FactoryExpPart.getLastId(context)
    }

    override fun initFieldFull() {
    }

    // EXPORT
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        var sep = ""
        if (wantHeader) {
            if (!forAll) {
                sep = " (${vehicleName!!})"
            }
            sep = "### exp-part info$sep\r\n"
        }
        sep += UtilString.getField(DbExpPart.COLUMN_ID_EXPENSE, idExpense, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_ID_PART, idPart, wantHeader)
        // The padded label still matches comment on import because parse trims the header names.
        sep += UtilString.getField("comment                                              ", comment, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_COSTPART, costPart, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_COSTWORK, costWork, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_COUNT_IN, countIn, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_COUNT_OUT, countOut, wantHeader)
        sep += UtilString.getField(DbExpPart.COLUMN_INSTALLED, isInstalled, wantHeader)
        sep += "\r\n"
        return StringBuilder(sep)
    }

    /**
     * Pairs header[i] with values[i]; header entries past the end of values are skipped and
     * unknown names are ignored. Returns false only when either array is empty, and a non-numeric
     * value makes toInt or toFloat throw.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String ): Boolean {
        if (header.isEmpty() || values.isEmpty()) {
            return false
        }
        var value = ""
        var field = ""
        for (i in header.indices) {
            if (i <= values.size - 1) {
                value = values[i].trim { it <= ' ' }
                field = header [i].trim { it <= ' ' }
                if (field.equals(DbExpPart.COLUMN_ID_EXPENSE, ignoreCase = true)) {
                    // Imported ids go to importIdExpense and importIdPart, not to idExpense and
                    // idPart.
                    importIdExpense = value.toInt()
                } else if (field.equals(DbExpPart.COLUMN_ID_PART, ignoreCase = true)) {
                    importIdPart = value.toInt()
                } else if (field.equals(DbExpPart.COLUMN_COMMENT, ignoreCase = true)) {
                    comment = value
                } else if (field.equals(DbExpPart.COLUMN_COSTPART, ignoreCase = true)) {
                    costPart = UtilString.replaceSeparator(value, separator).toFloat()
                } else if (field.equals(DbExpPart.COLUMN_COSTWORK, ignoreCase = true)) {
                    costWork = UtilString.replaceSeparator(value, separator).toFloat()
                } else if (field.equals(DbExpPart.COLUMN_COUNT_IN, ignoreCase = true)) {
                    countIn = UtilString.replaceSeparator(value, separator).toFloat()
                } else if (field.equals(DbExpPart.COLUMN_COUNT_OUT, ignoreCase = true)) {
                    countOut = UtilString.replaceSeparator(value, separator).toFloat()
                } else if (field.equals(DbExpPart.COLUMN_INSTALLED, ignoreCase = true)) {
                    isInstalled = value.toInt()
                }
            }
        }
        return true
    }

    /**
     * Ids as read from an import file, kept apart from idExpense and idPart; in this class only
     * parse sets them.
     */
    var importIdExpense = 0
    var importIdPart = 0

}
