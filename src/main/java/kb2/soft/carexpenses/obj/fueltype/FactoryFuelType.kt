/*
 * Keeps the fuel types stored in the fuel_table SQLite table and hands them to screens. A shared
 * cached list serves the lookups, counts and the name, icon and colour arrays used to build pick
 * lists. getFuelTypes fills that list lazily and only requeryFuelTypeList refreshes it; if no rows
 * for tank 1 or 2 exist, defaults from string resources are inserted first. A separate edit task,
 * set by one of the set...Task calls before getItem, decides which item a form receives: a blank
 * new one, a copy of a stored row, or the stored row itself. Insert, update and delete write
 * straight to the database and leave the cached list as it was.
 */
package kb2.soft.carexpenses.obj.fueltype

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.fuel.TankFuelType
import kb2.soft.carexpenses.obj.FactoryObj

object FactoryFuelType : FactoryObj() {
    /**
     * Chosen by the set...Task calls and read by getItem; it starts as ADDING, so getItem works
     * before any task is set.
     */
    private var action = FactoryObj.Action.ADDING
    /**
     * Null until first read; get, getCount, getAny and getWithText all read this one list.
     */
    private var fuelTypeList: List<ItemFuelType>? = null
    /**
     * Item handed out for both ADDING and DUPLICATING. It is kept between getItem calls, so a
     * recreated form gets the same unsaved draft until a new task clears it.
     */
    private var itemAdding: ItemFuelType? = null
    private var itemEditing: ItemFuelType? = null
    /**
     * Row id used by EDITING and DUPLICATING; 0 until one of those tasks is set.
     */
    private var itemEditingId = 0
    
    fun setAddingTask() {
        action = FactoryObj.Action.ADDING
        // Clearing the draft makes the next getItem build a fresh blank item instead of returning
        // the previous one.
        itemAdding = null
    }
    
    fun setEditingTask(id: Int) {
        action = FactoryObj.Action.EDITING
        itemEditingId = id
        // Clearing forces getItem to reload the row, even when the same id was edited before.
        itemEditing = null
    }
    
    fun setDuplicatingTask(id: Int) {
        action = FactoryObj.Action.DUPLICATING
        itemEditingId = id
        // The copy goes into the same slot as a new item, so a later setAddingTask discards it.
        itemAdding = null
    }
    
    /**
     * Returns the cached item for the current task and creates it on the first call. A missing row
     * falls back to a blank item, so the result is never null. addNoEdit is set again on every
     * call: true for adding and duplicating, false otherwise.
     */
    fun getItem(context: Context) : ItemFuelType {
        when (action) {
            FactoryObj.Action.ADDING -> {
                if (itemAdding == null) itemAdding = ItemFuelType(context)
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            FactoryObj.Action.DUPLICATING -> {
                if (itemAdding == null) itemAdding = getFull(context, itemEditingId)
                if (itemAdding == null) itemAdding = ItemFuelType(context)
                itemAdding!!.addNoEdit = true
                return itemAdding!!
            }
            else -> {
                if (itemEditing == null) itemEditing = getFull(context, itemEditingId)
                if (itemEditing == null) itemEditing = ItemFuelType(context)
                itemEditing!!.addNoEdit = false
                return itemEditing!!
            }
        }
    }

    /**
     * Reads the table only on the first call or after requeryFuelTypeList; later calls return the
     * same list object.
     */
    fun getFuelTypes(context: Context): List<ItemFuelType> {
        if (fuelTypeList == null) {
            requeryFuelTypeList(context)
        }
        return fuelTypeList!!
    }
    
    /**
     * Call this after adding, updating or deleting rows, since those writes do not touch the
     * cached list.
     */
    fun requeryFuelTypeList(context: Context) {
        fuelTypeList = getAll(context)
    }

    fun getFiltered(context: Context, forFirstTank: Boolean, forSecondTank: Boolean) : List<ItemFuelType> {
        val fuelTypeList = ArrayList<ItemFuelType>()
        // A false flag puts -1 in its place, so that side of the OR matches only rows whose
        // tank_numb is -1. For example, (true, false) gives the args 1 and -1 and keeps the
        // first-tank rows.
        val whereArgs = arrayOf(if (forFirstTank) "1" else "-1", if (forSecondTank) "2" else "-1")
        val c = getFuelTypeFiltered(context, "tank_numb =? OR tank_numb =? ", whereArgs)
        var fuelType: ItemFuelType
        // An empty result skips the loop and yields an empty list; the cursor is closed either
        // way.
        if (c.count > 0) {
            c.moveToFirst()
            for (i in 0 until c.count) {
                fuelType = ItemFuelType(context)
                fuelType.readFullWithoutImages(c)
                fuelTypeList.add(fuelType)
                c.moveToNext()
            }
        }
        c.close()
        return fuelTypeList
    }

    fun getCount(context: Context): Int {
        return getFuelTypes(context).size
    }
    
    /**
     * If the query finds nothing, it seeds defaults and queries once more; the result is still
     * empty when the resources hold no entries.
     */
    private fun getAll(context: Context): List<ItemFuelType> {
        var list = getFiltered(context, true, true)
        if (list.isNotEmpty()) {
            return list
        } else {
//            если нет записей то создаём базу значений по умолчанию
            createDefault(context)
            list = getFiltered(context, true, true)
        }
        return list
    }
    
    /**
     * With the option, the localized add label goes last, at index fuelTypes.size, matching the
     * extra slot in getAvatars and getColors; for example, 3 types give 4 names.
     */
    fun getNames(context: Context, fuelTypes: List<ItemFuelType>, withAddNewOption: Boolean): List<String> {
        return if (withAddNewOption) {
            val list = fuelTypes.mapTo(mutableListOf()) { it.title }
            list.add(context.getText(R.string.add).toString())
            list.toList()
        } else fuelTypes.map { it.title }
    }
    
    fun getAvatars(fuelTypes: List<ItemFuelType>, withAddNewOption: Boolean): IntArray {
        val avatarIds = IntArray(fuelTypes.size + if (withAddNewOption) 1 else 0)
        for (i in fuelTypes.indices) {
            // Any tank other than FIRST gets the second-tank icon.
            avatarIds[i] = if (fuelTypes[i].tankNumb == TankFuelType.FIRST)
                R.drawable.ic_action_tank_first else R.drawable.ic_action_tank_second
        }
        if (withAddNewOption) avatarIds[fuelTypes.size] = R.drawable.ic_add
        return avatarIds
    }
    
    fun getColors(fuelTypes: List<ItemFuelType>, withAddNewOption: Boolean): IntArray {
        val colors = IntArray(fuelTypes.size + if (withAddNewOption) 1 else 0)
        for (i in fuelTypes.indices) {
            colors[i] = if (fuelTypes[i].tankNumb == TankFuelType.FIRST)
                AppConst.colorFuel0 else AppConst.colorFuel1
        }
        if (withAddNewOption) colors[fuelTypes.size] = AppConst.colorCard
        return colors
    }

    /**
     * An id that is not found yields 0, the same as a match at the first entry.
     */
    fun getPosition(fuelTypes: List<ItemFuelType>, id: Int): Int {
        for (i in fuelTypes.indices) {
            if (fuelTypes[i].id == id)
                return i
        }
        return 0
    }

    /**
     * Searches the cached list, so rows written since the last requery are not seen; returns null
     * when no id matches.
     */
    fun get(context: Context, id: Int) : ItemFuelType? {
        val list = getFuelTypes(context)
        for (fuelType in list) {
            if (fuelType.id == id) {
                return fuelType
            }
        }
        return null
    }

    /**
     * Reads the row straight from the database with readSimple, bypassing the cache; returns null
     * when no row has that id.
     */
    fun getSimple(context: Context, id: Int) : ItemFuelType? {
        val cursor = getFuelType(context, id)
        var fuelType: ItemFuelType? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            fuelType = ItemFuelType(context)
            fuelType.readSimple(cursor)
        }
        cursor.close()
        return fuelType
    }

    /**
     * Like getSimple, but fills the item with readFullWithoutImages; getItem uses it to load the
     * row being edited or duplicated.
     */
    private fun getFull(context: Context, id: Int) : ItemFuelType? {
        val cursor = getFuelType(context, id)
        var fuelType: ItemFuelType? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            fuelType = ItemFuelType(context)
            fuelType.readFullWithoutImages(cursor)
        }
        cursor.close()
        return fuelType
    }

    /**
     * Returns the first cached type, in query order, whose parseContainsText accepts the text, or
     * null.
     */
    fun getWithText(context: Context, text: String) : ItemFuelType? {
        val list = getFuelTypes(context)
        for (fuelType in list) {
            if (fuelType.parseContainsText(text)) return fuelType
        }
        return null
    }
    
    /**
     * Takes the first cached entry; an empty list makes the index access throw
     * IndexOutOfBoundsException.
     */
    fun getAny(context: Context) : ItemFuelType {
        return getFuelTypes(context)[0]
    }

    /**
     * The three resource arrays are read in parallel by the index of the name array, so the parse
     * and tank arrays need at least as many entries.
     */
    private fun createDefault(context: Context) {
        var fuelType: ItemFuelType
        val fuelTypeName = context.resources.getStringArray(R.array.data_fuel_name_array)
        val fuelTypeParse = context.resources.getStringArray(R.array.data_fuel_parse_array)
        // Each tank string is converted through forValue called on TankFuelType.FIRST.
        val fuelTypeNumb = context.resources.getStringArray(R.array.data_fuel_tank_numb_array)
            .map { TankFuelType.FIRST.forValue(it) }
        
        for (i in fuelTypeName.indices) {
            fuelType = ItemFuelType(context)
            fuelType.title = fuelTypeName[i]
            fuelType.subTitle = fuelTypeParse[i]
            fuelType.tankNumb = fuelTypeNumb[i]
            fuelType.add()
        }
    }
    
    /**
     * Reads the highest _id as a string and converts it to Int; an empty table gives 0.
     */
    fun getLastId(context: Context): Int {
        val c = getFuelTypeLastId(context)
        return if (c.count > 0) {
            c.moveToFirst()
            val t = c.getString(0).toInt()
            c.close()
            t
        } else {
            c.close()
            0
        }
    }

    /**
     * The LIMIT rides in the orderBy argument, which query places after ORDER BY, so only the
     * single highest id comes back.
     */
    private fun getFuelTypeLastId(context: Context) : Cursor {
        return AddData.getDataBase(context).query("fuel_table",
                arrayOf("_id"),
                null,
                null,
                null, null,
                "_id DESC limit 1")
    }

    private fun getFuelTypeFiltered(context: Context, where: String, whereArgs: Array<String>?) : Cursor {
        return AddData.getDataBase(context).query("fuel_table",
                null,
                where,
                whereArgs,
                null, null,
                null)
    }

    private fun getFuelType(context: Context, id: Int) : Cursor {
        return AddData.getDataBase(context).query("fuel_table",
                null,
                "_id=?",
                arrayOf(id.toString()),
                null, null,
                null)
    }

    /**
     * _id is not put, so the database assigns it, and the cached list is not refreshed.
     */
    fun addFuelType(context: Context, item: ItemFuelType) {
        val values = ContentValues()
        values.put("name", item.title)
        values.put("parse", item.subTitle)
        values.put("tank_numb", item.tankNumb.value)
        values.put("last_price", item.lastPrice)
        values.put("color", item.color)
        AddData.getDataBase(context).insert("fuel_table", null, values)
    }

    fun updateFuelType(context: Context, item: ItemFuelType) {
        val values = ContentValues()
        values.put("name", item.title)
        values.put("parse", item.subTitle)
        values.put("tank_numb", item.tankNumb.value)
        values.put("last_price", item.lastPrice)
        values.put("color", item.color)
        // Matches on item.id, joined into the WHERE text; no row changes if that id is absent.
        AddData.getDataBase(context).update("fuel_table",
                values,
                "_id = " + item.id,
                null)
    }

    fun deleteFuelType(context: Context, id: Int) {
        AddData.getDataBase(context).delete("fuel_table",
                "_id = " + id,
                null)
    }

    fun delFuelTypeAll(context: Context) {
        AddData.getDataBase(context).delete("fuel_table", null, null)
        // Removing this table's row from sqlite_sequence resets its AUTOINCREMENT counter, so ids
        // start again from 1 after the wipe, and getLastId reflects that.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = 'fuel_table'", null)
    }
}
