/*
 * Holds one calendar row on top of Item, keeping both the table key (id) and the id_index value
 * (idCal) and passing storage to FactoryCalendar. Most Item hooks are empty here, and only adding,
 * updating and deleting reach the database. addWithCheck chooses between update and insert by
 * looking up idCal first.
 */
package kb2.soft.carexpenses.obj.calendar

import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.obj.Item

class ItemCalendar(context:Context): Item(context) {
    var id: Int = 0
    var idCal: Int = 0
    var accountName: String? = null
    var calendarDisplayName: String? = null
    var ownerAccount: String? = null
    var accountType: String? = null

    init {
        objectType = 13
        clear()
    }
    //***************************************
    //Subjects
    override fun deleteSubjects() {
    }

    override fun addSubjects() {
    }

    override fun updateSubjects() {
    }
    //***************************************
    //Fields
    override fun initFields() {
    }

    override fun initFieldFull() {
    }

    override fun prepareFields() {
    }

    override fun checkFields() {
    }

    /**
     * Leaves idCal unchanged, so after delete() only id and the text fields are reset.
     */
    fun clear() {
        id = 0
        accountName = ""
        calendarDisplayName = ""
        ownerAccount = ""
        accountType = ""
    }

    /**
     * Reads five positions, from idCal at 0 to accountType at 4, with no _id column, unlike
     * readFields. id keeps its value.
     */
    fun readContent(c: Cursor?) {
        setNotChanged()
        if (c != null && c.count > 0) {
            idCal = c.getInt(0)
            accountName = c.getString(1)
            calendarDisplayName = c.getString(2)
            ownerAccount = c.getString(3)
            accountType = c.getString(4)
        }
    }

    /**
     * Follows the DbCalendar column order from offset: with offset 0, _id is at 0 and account_type
     * is at 5.
     */
    override fun readFields(cursor: Cursor , offset: Int) {
        id = cursor.getInt(offset)
        idCal = cursor.getInt(offset + 1)
        accountName = cursor.getString(offset + 2)
        calendarDisplayName = cursor.getString(offset + 3)
        ownerAccount = cursor.getString(offset + 4)
        accountType = cursor.getString(offset + 5)
    }

    //***************************************
    //DB
    override fun addObject() {
        FactoryCalendar.addCalendar(context, this)
    }

    /**
     * The existence check uses idCal; update() writes by id, so the stored row's _id is taken
     * first.
     */
    fun addWithCheck() {
        val item = FactoryCalendar.getForContentId(context, idCal)
        if (item != null) {
            id = item.id
            update()
        } else {
            addObject()
        }
    }

    override fun deleteObject() {
    }

    override fun updateObject() {
    }

    override fun update() {
        FactoryCalendar.updateCalendar(context, this)
    }

    override fun delete() {
        // Deletes by id, then clear() sets id to 0, so a second delete() matches no row.
        FactoryCalendar.deleteCalendar(context, id)
        clear()
    }

    override fun generateLastId() {
    }

    override fun checkCount() {
    }
}
