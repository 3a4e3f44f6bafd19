/*
 * Reads and writes settings rows through the database from AddData, and turns the rows into
 * ItemSettCards and ItemSettFilter objects. The ForPlace lookups find the matching row, insert a
 * default row when none exists, and reset a void row in place, so callers always get a stored
 * item. Card settings are kept as COUNT_SETT_EXP_STAT_CARDS positions per place, and getSettCards
 * and getPositionCountForPlace fill in missing positions through initDefaultSettCardsWithStoring.
 * Vehicle-scoped queries match rows whose vehicle is 0 or the given id. add, update and delete map
 * an item's fields to columns and find rows by _id.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place

object FactorySett {

    /**
     * Number of card positions per place, 0 through 4. The card lookups treat any other stored row
     * count as incomplete.
     */
    private const val COUNT_SETT_EXP_STAT_CARDS = 5

    /**
     * Returns every row unfiltered; the caller owns the cursor and must close it.
     */
    fun getAll(context: Context?): Cursor {
        return AddData.getDataBase(context).query(DbSett.DB_SETT_TABLE, null, null, null, null, null, null)
    }

    /**
     * Yields at most one row, the one with the largest _id, or an empty cursor when the table is
     * empty. The limit clause is appended to the ORDER BY text.
     */
    fun getLastId(context: Context?): Cursor {
        return AddData.getDataBase(context).query(
            DbSett.DB_SETT_TABLE,
            arrayOf<String>(DbSett.COLUMN_ID),
            null, null, null, null, "${DbSett.COLUMN_ID} DESC limit 1"
        )
    }

    /**
     * operator lets callers write FactorySett[context, id]. The cursor is empty when no row has
     * that id.
     */
    operator fun get(context: Context?, id: Long): Cursor {
        return AddData.getDataBase(context).query(
            DbSett.DB_SETT_TABLE,
            null,
            "${DbSett.COLUMN_ID}=? ",
            arrayOf(id.toString()),
            null, null, null
        )
    }

    fun getSettCardsForPlace(
        context: Context,
        place: Place,
        position: Int,
        vehicleId: Int
    ): ItemSettCards {
        // Matches place, position and CARDS type for the given vehicle or for vehicle 0, with
        // results ordered by _id.
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_ID,
            DbSett.COLUMN_PLACE + " =? AND " + DbSett.COLUMN_POSITION + " =? AND " + DbSett.COLUMN_TYPE + " =? AND (" + DbSett.COLUMN_ID_VEHICLE + " =? OR " + DbSett.COLUMN_ID_VEHICLE + " =? ) ",
            arrayOf(
                place.value.toString(), position.toString(),
                SettType.CARDS.value.toString(),
                "0", vehicleId.toString()
            )
        )
        var item: ItemSettCards? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // Each row builds a new item, so the match with the highest _id wins: with rows of ids
            // 3 and 8, the item holds row 8.
            for (i in 0 until cursor.count) {
                item = ItemSettCards(context, place, position)
                item.readFull(cursor)
                cursor.moveToNext()
            }
        }
        cursor.close()
        // When no row matches, a default item is built and inserted, and add assigns its id, so
        // later calls find that row.
        if (item == null) {
            item = ItemSettCards(context, place, position)
            item.initDefaultValue(false)
            item.add()
        }
        // A stored but void row is reset to defaults and written back under the same _id, not
        // added again.
        if (item.isVoid()) {
            item.initDefaultValue(false)
            item.update()
        }
        item.setNeedUpdated()
        return item
    }

    fun resetCategoryFilters(context: Context?, vehicleId: Int) {
        // Walks place values 0 to 209. Each place that has a category filter gets every current
        // category id checked, through getSettFilterForPlace, which creates the row if it is
        // missing. The !! throws NullPointerException on a null context, but only once the first
        // such place is reached.
        for (p in 0 until 210) {
            val place = Place.NONE.forValue(p)
            if (DbSett.existCategoryFilter(place)) {
                val checkedIds = ArrayList<Int>()
                val categories = FactoryCategory.getCategories(context!!)
                for (cat in categories) {
                    checkedIds.add(cat.id)
                }
                var itemSett = getSettFilterForPlace(context, place, vehicleId)
                itemSett.setCategoriesFilter(checkedIds)
                itemSett.update()
            }
        }
    }

    fun getSettFilterForPlace(context: Context, place: Place, vehicleId: Int): ItemSettFilter {
        // Matches place and FILTER type only, with no vehicle condition. As in
        // getSettCardsForPlace, the row with the highest _id wins.
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_ID,
            DbSett.COLUMN_PLACE + " =? AND " + DbSett.COLUMN_TYPE + " =? ",
            arrayOf(place.value.toString(), SettType.FILTER.value.toString())
        )
        var itemSett: ItemSettFilter? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                itemSett = ItemSettFilter(context, place, vehicleId)
                itemSett.readFull(cursor)
                cursor.moveToNext()
            }
        }
        cursor.close()
        if (itemSett == null) {
            itemSett = ItemSettFilter(context, place, vehicleId)
            itemSett.initDefaultValue()
            itemSett.add()
        }
        if (itemSett.isVoid()) {
            itemSett.initDefaultValue()
            itemSett.update()
        }
        itemSett.setNeedUpdated()
        return itemSett
    }

    /**
     * Lists the filter rows of this vehicle or of vehicle 0 in _id order, without creating
     * defaults; an empty table gives an empty list. Each item starts as Place.NONE and is filled
     * by readSimple.
     */
    fun getSettFilterAll(context: Context, vehicleId: Int): List<ItemSettFilter> {
        val list = ArrayList<ItemSettFilter>()
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_ID,
            DbSett.COLUMN_TYPE + " =? AND (" + DbSett.COLUMN_ID_VEHICLE + " =? OR " + DbSett.COLUMN_ID_VEHICLE + " =? ) ",
            arrayOf(SettType.FILTER.value.toString(), "0", vehicleId.toString())
        )
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val itemSett = ItemSettFilter(context, Place.NONE, vehicleId)
                itemSett.readSimple(cursor)
                list.add(itemSett)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return list
    }

    /**
     * Works like getSettFilterAll for card rows, but orders them by position.
     */
    fun getSettCardsAll(context: Context, vehicleId: Int): List<ItemSettCards> {
        val list = ArrayList<ItemSettCards>()
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_POSITION,
            DbSett.COLUMN_TYPE + " =? AND (" + DbSett.COLUMN_ID_VEHICLE + " =? OR " + DbSett.COLUMN_ID_VEHICLE + " =? ) ",
            arrayOf(SettType.CARDS.value.toString(), "0", vehicleId.toString())
        )
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemSettCards(context, Place.NONE, 0)
                item.readSimple(cursor)
                list.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return list
    }

    fun getSettCards(context: Context, place: Place, vehicleId: Int): List<ItemSettCards> {
        val list = ArrayList<ItemSettCards>()
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_POSITION,
            DbSett.COLUMN_TYPE + " =? AND " + DbSett.COLUMN_PLACE + " =? AND (" + DbSett.COLUMN_ID_VEHICLE + " =? OR " + DbSett.COLUMN_ID_VEHICLE + " =? ) ",
            arrayOf(
                SettType.CARDS.value.toString(), place.value.toString(),
                "0", vehicleId.toString()
            )
        )
        if (cursor.count > 0) {
            cursor.moveToFirst()
            for (i in 0 until cursor.count) {
                val item = ItemSettCards(context, place, 0)
                item.readFull(cursor)
                list.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        // Any count other than five triggers a rebuild through getSettCardsForPlace for each
        // position, which keeps existing rows and adds only the missing ones. With rows at
        // positions 0, 1 and 2, positions 3 and 4 are inserted and five items are returned. Six
        // rows, such as a duplicated position, also trigger the rebuild and still give five items,
        // one per position.
        val cards = if (list.size != COUNT_SETT_EXP_STAT_CARDS) {
            initDefaultSettCardsWithStoring(context, place, vehicleId).toMutableList()
        } else {
            list
        }
        return cards.toList()
    }

    /**
     * Each position is resolved through getSettCardsForPlace, so this call writes rows for any
     * position that lacks one. The result always has exactly five items.
     */
    private fun initDefaultSettCardsWithStoring(
        context: Context,
        place: Place,
        vehicleId: Int
    ): List<ItemSettCards> {
        val cards = ArrayList<ItemSettCards>()
        for (i in 0 until COUNT_SETT_EXP_STAT_CARDS) {
            cards.add(getSettCardsForPlace(context, place, i, vehicleId))
        }
        return cards.toList()
    }

    fun getPositionCountForPlace(context: Context, place: Place, vehicleId: Int): Int {
        val cursor = getFilteredSorted(
            context,
            DbSett.COLUMN_POSITION,
            DbSett.COLUMN_TYPE + " =? AND " + DbSett.COLUMN_PLACE + " =? AND (" + DbSett.COLUMN_ID_VEHICLE + " =? OR " + DbSett.COLUMN_ID_VEHICLE + " =? ) ",
            arrayOf(
                SettType.CARDS.value.toString(), place.value.toString(),
                "0", vehicleId.toString()
            )
        )
        val count = cursor.count
        cursor.close()
        // Both branches give five: a matching count is returned as is, and otherwise the rebuild
        // stores the missing positions and returns a five-item list.
        return if (count != COUNT_SETT_EXP_STAT_CARDS) {
            initDefaultSettCardsWithStoring(context, place, vehicleId).size
        } else {
            count
        }
    }

    /**
     * Gives one title per item, in list order, taken from the period title of its first card.
     */
    fun getTitlesForSettCards(context: Context, settCardsList: List<ItemSettCards>): List<String> {
        val titles = ArrayList<String>(settCardsList.size)
        for (itemSettCards in settCardsList) {
            val titleCard = itemSettCards.cards[0].getPeriodTitle(context)
            titles.add(titleCard)
        }
        return titles
    }

    /**
     * Shared query helper that returns all columns with no grouping. A null selection returns
     * every row, and a null orderBy leaves the order to SQLite. The caller must close the cursor.
     */
    fun getFilteredSorted(
        context: Context,
        orderBy: String?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Cursor {
        return AddData.getDataBase(context).query(
            DbSett.DB_SETT_TABLE,
            null, selection, selectionArgs,
            null, null, orderBy
        )
    }

    /**
     * _id is left out, so autoincrement assigns it; sett.id takes the new row's id, so a later
     * update of the same item writes that row.
     */
    fun add(context: Context, sett: ItemSett) {
        val values = ContentValues()
        values.put(DbSett.COLUMN_ID_VEHICLE, sett.idVehicle)
        values.put(DbSett.COLUMN_TYPE, sett.type.value)
        values.put(DbSett.COLUMN_PLACE, sett.place.value)
        values.put(DbSett.COLUMN_POSITION, sett.position)
        values.put(DbSett.COLUMN_UPDATED, sett.updated)
        values.put(DbSett.COLUMN_VALUE, sett.value)
        // insert returns -1 on failure, in which case the id becomes -1.
        sett.id = AddData.getDataBase(context).insert(DbSett.DB_SETT_TABLE, null, values).toInt()
    }

    fun update(context: Context, sett: ItemSett) {
        val values = ContentValues()
        values.put(DbSett.COLUMN_ID_VEHICLE, sett.idVehicle)
        values.put(DbSett.COLUMN_TYPE, sett.type.value)
        values.put(DbSett.COLUMN_PLACE, sett.place.value)
        values.put(DbSett.COLUMN_POSITION, sett.position)
        values.put(DbSett.COLUMN_UPDATED, sett.updated)
        values.put(DbSett.COLUMN_VALUE, sett.value)
        // Rewrites every column except _id on the row whose _id equals sett.id. If no row has that
        // id, nothing changes.
        AddData.getDataBase(context).update(DbSett.DB_SETT_TABLE, values, DbSett.COLUMN_ID + " = " + sett.id, null)
    }

    fun delete(context: Context, sett: ItemSett) {
        // Removes only the row with sett.id; an id with no row deletes nothing.
        AddData.getDataBase(context).delete(DbSett.DB_SETT_TABLE, DbSett.COLUMN_ID + " = " + sett.id, null)
    }

    fun deleteAll(context: Context) {
        AddData.getDataBase(context).delete(DbSett.DB_SETT_TABLE, null, null)
        // Removing the table's sqlite_sequence entry restarts autoincrement, so the next insert
        // gets _id 1 instead of continuing after the largest id ever used.
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DbSett.DB_SETT_TABLE + "'", null)
    }
}
