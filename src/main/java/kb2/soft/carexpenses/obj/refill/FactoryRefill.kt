/*
 * Reads refill rows from the SQLite table rec_table into ItemRefill objects and writes them back,
 * always opening the database through AddData.getDataBase. Read methods build a Cursor in a
 * private query helper, then a parse helper walks it, fills one ItemRefill per row and closes the
 * cursor. The object also keeps one form task (adding, editing or duplicating) with cached items.
 * Callers set the task first and then call getItem, which returns the same cached instance until
 * the next set call clears it. Calculation callers get the rows for one vehicle, and can have
 * expense mileages merged in as extra waypoint rows.
 */
package kb2.soft.carexpenses.obj.refill

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.FactoryObj
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

/**
 * Being an object, its task fields are shared by every caller in the process, so only one refill
 * form task is tracked at a time.
 */
object FactoryRefill : FactoryObj() {
    /**
     * Holds the draft for both ADDING and DUPLICATING, so those two tasks share one cache.
     * setEditingTask leaves it as it is, so an unfinished draft is still there after an edit until
     * an add or duplicate task resets it.
     */
    private var itemAdding: ItemRefill? = null
    private var itemEditing: ItemRefill? = null
    /**
     * The row id that EDITING and DUPLICATING load. It is only set by setEditingTask and
     * setDuplicatingTask.
     */
    private var _id_task = 0
    private var _action = Action.ADDING

    /**
     * Clearing the draft here makes the next getItem build a fresh item with prepared add fields.
     */
    fun setAddingTask() {
        _action = Action.ADDING
        itemAdding = null
    }

    fun setEditingTask(id: Int) {
        _action = Action.EDITING
        _id_task = id
        itemEditing = null
    }

    /**
     * Resets the shared draft so the next getItem copies row id afresh instead of returning an
     * earlier draft.
     */
    fun setDuplicatingTask(id: Int) {
        _action = Action.DUPLICATING
        _id_task = id
        itemAdding = null
    }

    /**
     * Builds the cached item on the first call after a set*Task call and returns that same
     * instance on later calls. If the stored row is missing, it falls back to a blank ItemRefill,
     * so the result is never null.
     */
    fun getItem(context: Context): ItemRefill {
        val item: ItemRefill
        when (_action) {
            Action.DUPLICATING -> {
                // The flag is taken before the load, so actualize and addNoEdit run only on the
                // first call for this task. Later calls return the draft with the user's changes,
                // without preparing it again.
                val addingPrepare = (itemAdding == null)
                if (itemAdding == null) {
                    itemAdding = get(context, _id_task)
                }
                if (itemAdding == null) {
                    itemAdding = ItemRefill(context)
                }
                if (addingPrepare) {
                    // The copy keeps the loaded row's values but is marked as a new record
                    // (addNoEdit = true), so saving it adds a row instead of updating the source.
                    itemAdding!!.actualize()
                    itemAdding!!.addNoEdit = true
                }
                item = itemAdding!!
            }
            Action.ADDING -> {
                if (itemAdding == null) {
                    itemAdding = ItemRefill(context)
                    // prepareAddFields runs only when the draft is created, so repeated getItem
                    // calls do not reset fields the user has filled in.
                    itemAdding!!.prepareAddFields()
                }
                itemAdding!!.addNoEdit = true
                item = itemAdding!!
            }
            else -> {
                // EDITING and any other action load the row by _id_task through get, which uses
                // readSimple, and mark it as an existing record.
                if (itemEditing == null) {
                    itemEditing = get(context, _id_task)
                }
                if (itemEditing == null) {
                    itemEditing = ItemRefill(context)
                }
                itemEditing!!.addNoEdit = false
                item = itemEditing!!
            }
        }
        return item
    }

    /**
     * Counts only the rows of the vehicle FactoryVehicle reports as current. The cursor is closed
     * before the count is returned.
     */
    fun getCount(context: Context): Int {
        val currentVehicle = FactoryVehicle.getCurrentVeh(context)
        val countCursor = getRefillAll(context, currentVehicle.id)
        val count = countCursor.count
        countCursor.close()
        return count
    }

    /**
     * Rows come back in whatever order the plain SELECT returns them, with no ORDER BY. An empty
     * cursor gives an empty list.
     */
    fun getAll(context: Context): List<ItemRefill> {
        val items = ArrayList<ItemRefill>()
        val currentVehicle = FactoryVehicle.getCurrentVeh(context)
        val list = getRefillAll(context, currentVehicle.id)
        if (list.count > 0) {
            list.moveToFirst()
            val count = list.count
            var item: ItemRefill
            for (i in 0 until count) {
                item = ItemRefill(context)
                item.readFullWithoutImages(list)
                items.add(item)
                list.moveToNext()
            }
        }
        list.close()
        return items
    }

    /**
     * Rows for other tanks are kept but turned into virtual rows with no fuel. This keeps their
     * mileage as a reference point in the sequence without counting their volume or money.
     */
    fun getRefillForCalculation(context: Context,
                    idVehicleCurrent: Int,
                    tankNumberCurrent: TankNumber,
                    sortReverse: Boolean): List<ItemRefill> {
        // The minus signs sort by the negated column, so numeric columns come out descending. Only
        // the reverse order breaks ties on _id.
        val sort = if (sortReverse) "-date,-mileage,-_id" else "date,mileage"
        val sel = "vehicle" + "=?"
        val selArgs = arrayOf(idVehicleCurrent.toString())
        val refillTemp = getFilteredSorted(context, sort, sel, selArgs)

        val refills = ArrayList<ItemRefill>()
        for (refillCurrent in refillTemp) {
            // Example: filter FIRST, row on SECOND with mileage 12000 becomes a WAYPOINT_DM mark
            // with volume, price and cost set to 0. The same row with mileage 0 gets mark NONE.
            // When the filter is BOTH, every row passes through unchanged.
            if (tankNumberCurrent != TankNumber.BOTH && tankNumberCurrent != refillCurrent.currentTank) {
                if (refillCurrent.mileage > 0) {
                    refillCurrent.mark = RefillMark.WAYPOINT_DM
                } else {
                    refillCurrent.mark = RefillMark.NONE
                }
                refillCurrent.isVirtual = true
                refillCurrent.volume = 0f
                refillCurrent.price = 0f
                refillCurrent.cost = 0f
                refills.add(refillCurrent)
            } else {
                refills.add(refillCurrent)
            }
        }

        return refills
    }

    /**
     * sel and selArgs are passed through as they are, so the placeholders in sel must match the
     * number of selArgs.
     */
    fun getFilteredSorted(context: Context,
                sort: String, sel:
                String, selArgs: Array<String>): List<ItemRefill> {
        val list = getRefillFilteredSorted(context, sort, sel, selArgs)
        return parseAllCursor(context, list)
    }

    fun getFilteredSortedWithExpMarks(context: Context, idVec: Int,
                                      forward: Boolean): List<ItemRefill> {
        val list = getRefillFilteredSortedWithExpMarks(context, idVec, forward)
        return parseAllCursor(context, list)
    }

    fun getSorted(context: Context, sort: String): List<ItemRefill> {
        val list = getRefillSorted(context, sort)
        return parseAllCursor(context, list)
    }

    /**
     * Reads every row with readFullWithoutImages and closes the cursor, so the caller must not use
     * c afterwards.
     */
    private fun parseAllCursor(context: Context,
                       c: Cursor): List<ItemRefill> {
        val items = ArrayList<ItemRefill>()
        if (c.count > 0) {
            c.moveToFirst()
            val count = c.count
            var item: ItemRefill
            for (i in 0 until count) {
                item = ItemRefill(context)
                item.readFullWithoutImages(c)
                items.add(item)
                c.moveToNext()
            }
        }
        c.close()
        return items
    }

    /**
     * Returns the notes in the same positions as items, for example for a picker list. A null note
     * stays null in the array.
     */
    fun getNames(items: List<ItemRefill>): Array<String?> {
        val names = arrayOfNulls<String>(items.size)
        var item: ItemRefill
        val count = items.size
        for (i in 0 until count) {
            item = items[i]
            names[i] = item.note
        }
        return names
    }

    /**
     * Returns 0 both for a match at the first position and when no item has the id, so callers
     * cannot tell these two cases apart.
     */
    fun getPosition(items: List<ItemRefill>, id: Int): Int {
        var item: ItemRefill
        val count = items.size
        for (i in 0 until count) {
            item = items[i]
            if (item.id == id) {
                return i
            }
        }
        return 0
    }

    /**
     * Returns null when no row has this _id. Only the first row is read, with readSimple rather
     * than the full reader used by the list methods.
     */
    operator fun get(context: Context, id: Int): ItemRefill? {
        val c = getRefill(context, id)
        return parseCursor(context, c)
    }

    private fun parseCursor(context: Context, c: Cursor): ItemRefill? {
        var item: ItemRefill? = null
        if (c.count > 0) {
            c.moveToFirst()
            item = ItemRefill(context)
            item.readSimple(c)
        }
        c.close()
        return item
    }

    /**
     * Returns the highest _id in rec_table, or 0 when the table is empty. The value is read as
     * text and parsed to an Int.
     */
    fun getLastId(context: Context): Int {
        var id = 0
        val c = getRefillLastId(context)
        if (c.count > 0) {
            c.moveToFirst()
            id = c.getString(0).toInt()
        }
        c.close()
        return id
    }

    private fun getRefillLastId(context: Context): Cursor {
        val db = AddData.getDataBase(context)
        // The "limit 1" text is added to the ORDER BY argument, so the query returns only the
        // single row with the largest _id.
        return db.query("rec_table", arrayOf("_id"), null, null, null, null,
                "_id DESC limit 1")
    }

    private fun getRefillAll(context: Context, idVehicle: Int): Cursor {
        val query = "SELECT * FROM rec_table WHERE vehicle =? "
        val db = AddData.getDataBase(context)
        return db.rawQuery(query, arrayOf(idVehicle.toString()))
    }


    // Expenses with a mileage are merged in as waypoint marks between refills
    private fun getRefillFilteredSortedWithExpMarks(context: Context, idVec: Int,
                                    forward: Boolean): Cursor {
        // Each expense row is padded to the 22 columns of the refill side, so the UNION ALL lines
        // up by position. Only date, vehicle and mileage are real; the fixed WAYPOINT_DM mark and
        // COLUMN_IS_FUEL 0 set these rows apart from refills.
        val propExpMarks = arrayOf("e._id AS _id",
                "e.date AS date",
                "e.vehicle AS vehicle",
                "0 AS note",
                "e.mileage AS mileage",
                "0 AS volume",
                "0 AS volumecost",
                "0 AS cost",
                "0 AS type",
                "0 AS id_fueltype",
                "${RefillMark.WAYPOINT_DM.value} AS mark",
                "0 AS mileageadd",
                "0 AS current_tank",
                "0 AS used_tank",
                "0 AS tankvolume",
                "0 AS volumemileage",
                "0 AS costmileage",
                "0 AS volumemileage_1",
                "0 AS costmileage_1",
                "1 AS mil_coef",
                "0 AS missed",
                "0 AS COLUMN_IS_FUEL")
        // This list must stay in the same order and count as propExpMarks, because UNION ALL
        // matches columns by position and not by alias.
        val totalProp = arrayOf("f._id AS _id",
                "f.date AS date",
                "f.vehicle AS vehicle",
                "f.note AS note",
                "f.mileage AS mileage",
                "f.volume AS volume",
                "f.volumecost AS volumecost",
                "f.cost AS cost",
                "f.type AS type",
                "f.id_fueltype AS id_fueltype",
                "f.mark AS mark",
                "f.mileageadd AS mileageadd",
                "f.current_tank AS current_tank",
                "f.used_tank AS used_tank",
                "f.tankvolume AS tankvolume",
                "f.volumemileage AS volumemileage",
                "f.costmileage AS costmileage",
                "f.volumemileage_1 AS volumemileage_1",
                "f.costmileage_1 AS costmileage_1",
                "f.mil_coef AS mil_coef",
                "f.missed AS missed",
                "1 AS COLUMN_IS_FUEL")
        // ORDER BY 2 and 5 refer to column positions, which are date and mileage. Both use the
        // same direction, so rows from both tables end up in one timeline. Only expenses with
        // mileage > 0 and date > 0 are included.
        val query = "SELECT " + propExpMarks[0] + ", " + propExpMarks[1] + ", " +
                propExpMarks[2] + ", " + propExpMarks[3] + ", " +
                propExpMarks[4] + ", " + propExpMarks[5] + ", " +
                propExpMarks[6] + ", " + propExpMarks[7] + ", " +
                propExpMarks[8] + ", " + propExpMarks[9] + ", " +
                propExpMarks[10] + ", " + propExpMarks[11] + ", " +
                propExpMarks[12] + ", " + propExpMarks[13] + ", " +
                propExpMarks[14] + ", " + propExpMarks[15] + ", " +
                propExpMarks[16] + ", " + propExpMarks[17] + ", " +
                propExpMarks[18] + ", " + propExpMarks[19] + ", " +
                propExpMarks[20] + ", " + propExpMarks[21] +
                " FROM exp_table" +
                " e " +
                " WHERE " + "e.vehicle" + " = ?" +
                " AND " + "e.mileage" + " >?" +
                " AND " + "e.date" + " >?" +
                " UNION " + " ALL " +
                "SELECT " + totalProp[0] + ", " + totalProp[1] + ", " +
                totalProp[2] + ", " + totalProp[3] + ", " +
                totalProp[4] + ", " + totalProp[5] + ", " +
                totalProp[6] + ", " + totalProp[7] + ", " +
                totalProp[8] + ", " + totalProp[9] + ", " +
                totalProp[10] + ", " + totalProp[11] + ", " +
                totalProp[12] + ", " + totalProp[13] + ", " +
                totalProp[14] + ", " + totalProp[15] + ", " +
                totalProp[16] + ", " + totalProp[17] + ", " +
                totalProp[18] + ", " + totalProp[19] + ", " +
                totalProp[20] + ", " + totalProp[21] +
                " FROM rec_table" +
                " f " +
                " WHERE " + "f.vehicle" + " = ? " +
                " ORDER BY 2 " + (if (forward) "ASC" else "DESC") + ", " + 5 + " " + (if (forward) "ASC" else "DESC")
        val db = AddData.getDataBase(context)
        // The bound values follow the placeholder order: the expense vehicle, the mileage limit
        // "0", the date limit "0", then the refill vehicle.
        return db.rawQuery(query, arrayOf(idVec.toString(), "0", "0",
                idVec.toString()))
    }

    private fun getRefillSorted(context: Context, sort: String): Cursor {
        val db = AddData.getDataBase(context)
        return db.query("rec_table", null, null, null,
                null, null, sort)
    }

    private fun getRefillFilteredSorted(context: Context, sort: String, sel: String,
                          selArgs: Array<String>): Cursor {
        val c: Cursor
        val db = AddData.getDataBase(context)
        // If sel contains the text "null" anywhere, the filter is dropped and every row of
        // rec_table is returned.
        c = if (!sel.contains("null")) {
            db.query("rec_table", null, sel, selArgs, null,
                    null, sort)
        } else {
            db.query("rec_table", null, null, null, null,
                    null, sort)
        }
        return c
    }

    private fun getRefill(context: Context, id: Int): Cursor {
        val db = AddData.getDataBase(context)
        return db.query("rec_table", null, "_id=?", arrayOf(id.toString()),
                null, null, null)
    }

    /**
     * Writes the item's fields to their columns. Price goes to volumecost and volumeRest to
     * tankvolume. Per-tank consumption and trip cost go to the _1 columns for SECOND and to the
     * plain columns for FIRST. _id is left out, so the database assigns it.
     */
    fun addRefill(context: Context, item: ItemRefill) {
        val cv = ContentValues()
        cv.put("date", item.date)
        cv.put("vehicle", item.idVehicle)
        cv.put("note", item.note)
        cv.put("mileage", item.mileage)
        cv.put("volume", item.volume)
        cv.put("volumecost", item.price)
        cv.put("cost", item.cost)
        cv.put("type", item.refillType)
        cv.put("id_fueltype", item.idFuelType)
        cv.put("mark", item.mark.value)
        cv.put("mileageadd", item.mileageAdd)
        cv.put("current_tank", item.currentTank.value)
        cv.put("used_tank", item.usedTank.value)
        cv.put("tankvolume", item.volumeRest)
        cv.put("volumemileage", item.consumptions[TankNumber.FIRST.value])
        cv.put("costmileage", item.tripCosts[TankNumber.FIRST.value])
        cv.put("volumemileage_1", item.consumptions[TankNumber.SECOND.value])
        cv.put("costmileage_1", item.tripCosts[TankNumber.SECOND.value])
        cv.put("mil_coef", item.mileageCoefficient)
        cv.put("missed", item.isMissed)
        val db = AddData.getDataBase(context)
        db.insert("rec_table", null, cv)
    }

    /**
     * Writes the same column mapping as addRefill to the row whose _id equals item.id. The id is
     * joined into the WHERE text rather than bound as an argument.
     */
    fun updateRefill(context: Context, item: ItemRefill) {
        val cv = ContentValues()
        cv.put("date", item.date)
        cv.put("vehicle", item.idVehicle)
        cv.put("note", item.note)
        cv.put("mileage", item.mileage)
        cv.put("volume", item.volume)
        cv.put("volumecost", item.price)
        cv.put("cost", item.cost)
        cv.put("type", item.refillType)
        cv.put("id_fueltype", item.idFuelType)
        cv.put("mark", item.mark.value)
        cv.put("mileageadd", item.mileageAdd)
        cv.put("current_tank", item.currentTank.value)
        cv.put("used_tank", item.usedTank.value)
        cv.put("tankvolume", item.volumeRest)
        cv.put("volumemileage", item.consumptions[TankNumber.FIRST.value])
        cv.put("costmileage", item.tripCosts[TankNumber.FIRST.value])
        cv.put("volumemileage_1", item.consumptions[TankNumber.SECOND.value])
        cv.put("costmileage_1", item.tripCosts[TankNumber.SECOND.value])
        cv.put("mil_coef", item.mileageCoefficient)
        cv.put("missed", item.isMissed)
        val db = AddData.getDataBase(context)
        db.update("rec_table", cv, "_id = " + item.id, null)
    }

    fun deleteRefill(context: Context, id: Int) {
        val db = AddData.getDataBase(context)
        db.delete("rec_table", "_id = " + id, null)
    }


    /**
     * Deletes the matching rows with one bound argument. If sel contains the text "null", nothing
     * is deleted.
     */
    fun deleteRefillAll(context: Context, sel: String, selArgs: String) {
        if (!sel.contains("null")) {
            val db = AddData.getDataBase(context)
            db.delete("rec_table", sel, arrayOf(selArgs))
        }
    }

    /**
     * Empties rec_table and also removes its sqlite_sequence entry. If the table uses
     * AUTOINCREMENT, this makes new ids start from the beginning again.
     */
    fun deleteRefillAll(context: Context) {
        val db = AddData.getDataBase(context)
        db.delete("rec_table", null, null)
        db.delete("sqlite_sequence", "name = 'rec_table'", null)
    }


}
