/*
 * Keeps the app's navigation menu in a SQLite table and serves it from an in-memory list. On first
 * use, getMenus calls requeryMenuList. That method seeds a default tree through createDefault when
 * the table is empty, reloads the rows ordered by position, and then runs checkItemsVisibility,
 * which adjusts flags and repairs a missing base entry or a menu with nothing visible. Entries
 * form a two-level tree: LIST rows are headers, and each child points to its header through
 * idParent, which is taken from getLastId right after the header is inserted. Only requeryMenuList
 * replaces the cached list, so rows changed through addMenu, updateMenu or deleteMenu are not seen
 * by getMenus until it runs again.
 */
package kb2.soft.carexpenses.obj.menu

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.FactoryObj
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

object FactoryMenu : FactoryObj() {
    /**
     * Holds the entries in position order. An empty list means not loaded yet, so getMenus
     * requeries whenever it finds the list empty.
     */
    private var menuList: List<ItemMenu> = mutableListOf<ItemMenu>()

    /**
     * Reads the highest _id through getMenuLastId. With an AUTOINCREMENT key that is the id of the
     * newest row, which createDefault relies on to link children to the header it just inserted.
     * An empty table gives 0, the same value top-level entries have in idParent.
     */
    fun getLastId(context: Context): Int {
        getMenuLastId(context).also {
            if (it.count > 0) {
                it.moveToFirst()
                val id = it.getString(0).toInt()
                it.close()
                return id
            }
            it.close()
        }
        return 0
    }

    /**
     * Writes every column except _id, which the autoincrement key assigns; the place is stored by
     * its value in the action column. The row id returned by insert is not kept, so callers that
     * need it read it back with getLastId.
     */
    private fun addMenu(db: SQLiteDatabase, menu: ItemMenu) {
        val cv = ContentValues().apply {
            put(DbMenu.COLUMN_ID_PARENT, menu.idParent)
            put(DbMenu.COLUMN_TYPE, menu.type)
            put(DbMenu.COLUMN_ENABLED, menu.isEnabled)
            put(DbMenu.COLUMN_NEED_CHECK, menu.needCheck)
            put(DbMenu.COLUMN_LOCK, menu.isLocked)
            put(DbMenu.COLUMN_BASE, menu.isBase)
            put(DbMenu.COLUMN_VISIBLE, menu.isVisible)
            put(DbMenu.COLUMN_POSITION, menu.position)
            put(DbMenu.COLUMN_NOTIFY_COUNT, menu.notifyCount)
            put(DbMenu.COLUMN_TITLE, menu.title)
            put(DbMenu.COLUMN_SUBTITLE, menu.subTitle)
            put(DbMenu.COLUMN_AVATAR, menu.avatarRes)
            put(DbMenu.COLUMN_ACTION, menu.place.value)
        }
        db.insert(DbMenu.DB_MENU_TABLE, null, cv)
    }

    fun addMenu(context: Context, menu: ItemMenu) {
        addMenu(AddData.getDataBase(context), menu)
    }

    /**
     * Writes the same columns as addMenu to the row whose _id equals menu.id, with the id joined
     * into the where clause. If no row has that id, nothing changes.
     */
    fun updateMenu(context: Context, menu: ItemMenu) {
        val cv = ContentValues().apply {
            put(DbMenu.COLUMN_ID_PARENT, menu.idParent)
            put(DbMenu.COLUMN_TYPE, menu.type)
            put(DbMenu.COLUMN_ENABLED, menu.isEnabled)
            put(DbMenu.COLUMN_NEED_CHECK, menu.needCheck)
            put(DbMenu.COLUMN_LOCK, menu.isLocked)
            put(DbMenu.COLUMN_BASE, menu.isBase)
            put(DbMenu.COLUMN_VISIBLE, menu.isVisible)
            put(DbMenu.COLUMN_POSITION, menu.position)
            put(DbMenu.COLUMN_NOTIFY_COUNT, menu.notifyCount)
            put(DbMenu.COLUMN_TITLE, menu.title)
            put(DbMenu.COLUMN_SUBTITLE, menu.subTitle)
            put(DbMenu.COLUMN_AVATAR, menu.avatarRes)
            put(DbMenu.COLUMN_ACTION, menu.place.value)
        }
        AddData.getDataBase(context).update(DbMenu.DB_MENU_TABLE, cv, DbMenu.COLUMN_ID + " = " + menu.id, null)
    }

    /**
     * Removes only this row. Children whose idParent points to it stay in the table, and the
     * cached list keeps the entry until requeryMenuList runs.
     */
    fun deleteMenu(context: Context, menu: ItemMenu) {
        AddData.getDataBase(context).delete(DbMenu.DB_MENU_TABLE, DbMenu.COLUMN_ID + " = " + menu.id, null)
    }

    /**
     * The cache is not cleared here, so getMenus keeps returning the old entries until
     * requeryMenuList runs; that run finds the table empty and seeds the defaults.
     */
    fun deleteMenuAll(context: Context) {
        // clear the table and reset its AUTOINCREMENT counter
        AddData.getDataBase(context).delete(DbMenu.DB_MENU_TABLE, null, null)
        AddData.getDataBase(context).delete("sqlite_sequence", "name = '" + DbMenu.DB_MENU_TABLE + "'", null)
    }

    /**
     * The orderBy argument carries "limit 1" after the sort, and query places it after ORDER BY,
     * so the cursor holds one row or none.
     */
    private fun getMenuLastId(context: Context): Cursor {
        return AddData.getDataBase(context).query(
                DbMenu.DB_MENU_TABLE,
                arrayOf(DbMenu.COLUMN_ID),
                null,
                null,
                null,
                null,
                DbMenu.COLUMN_ID + " DESC limit 1")
    }

    /**
     * Inserts the default tree in a fixed order, each LIST header before its children, so that
     * getLastId returns the header's id. For example, on a fresh table the start entry gets _id 1
     * and the DATA header _id 2, so vehicles, fuel types and money types are stored with idParent
     * 2. Refills and the PRO entry get no idParent here and keep what ItemMenu.build gives them.
     * The method does not look at existing rows, so each call adds a full set, and the new rows
     * reach the cache only on the next requery.
     */
    private fun createDefault(context: Context) {
        var name: String
        var menu: ItemMenu
        var lastId: Int
        // Menu BASE
        name = context.getResources().getString(R.string.mm_header_start)
        val menuBase = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.T_MENU_HOME_FUEL, 0, "ic_menu_dashboard")
        // checkItemsVisibility looks for an entry flagged as base on every requery; this seeded
        // entry is the one it finds.
        menuBase.isLocked = true
        menuBase.isBase = true
        addMenu(context, menuBase)

        // Menu DATA
        name = context.getResources().getString(R.string.mm_header_data)
        addMenu(context, ItemMenu.build(context, name, DbMenu.MENU_TYPE_LIST, Place.NONE, 0, "ic_menu_data"))
        lastId = getLastId(context)
        name = context.getResources().getString(R.string.vehicles)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_VEHICLES, 0, "ic_menu_vehicles")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.fuel_types)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_FUEL_TYPES, 0, "ic_menu_fuel_types")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.money_types)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_MONEY_TYPES, 0, "ic_menu_money_types")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.refills)
        addMenu(context, ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_REFILLS, 0, "ic_menu_refills"))

        // Menu STATISTIC
        name = context.getResources().getString(R.string.statistic)
        addMenu(context, ItemMenu.build(context, name, DbMenu.MENU_TYPE_LIST, Place.NONE, 0, "ic_menu_stat"))
        lastId = getLastId(context)
        name = "" + context.getResources().getString(R.string.statistic)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.T_MENU_STAT_FUEL, 0, "ic_menu_stat_refills")
        menu.idParent = lastId
        // The fuel statistics entry starts visible only if the current vehicle is bi-fuel when the
        // defaults are seeded; this method does not recompute it later.
        menu.isVisible = FactoryVehicle.getCurrentVeh(context).isBiFuel
        addMenu(context, menu)
        name = context.getResources().getString(R.string.charts) + " - " + context.getResources().getString(R.string.refills)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.T_MENU_CHART_FUEL, 0, "ic_menu_chart_refills")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.mm_header_reports) + " - " + context.getResources().getString(R.string.refills)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_REPORT_FUEL, 0, "ic_menu_report_refills")
        menu.idParent = lastId
        addMenu(context, menu)

        // Menu TOOLS
        name = context.getResources().getString(R.string.mm_header_tools)
        addMenu(context, ItemMenu.build(context, name, DbMenu.MENU_TYPE_LIST, Place.NONE, 0, "ic_menu_tools"))
        lastId = getLastId(context)
        name = context.getResources().getString(R.string.calculator) + " - " + context.getResources().getString(R.string.consumption)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_FRAGMENT, Place.F_MENU_CALCULATOR_FUEL, 0, "ic_menu_calculator")
        menu.idParent = lastId
        addMenu(context, menu)

        // Menu PRO
        name = context.getResources().getString(R.string.pro_text_10)
        addMenu(context, ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_PRO, 0, "ic_menu_discount"))

        // Menu SETTINGS
        name = context.getResources().getString(R.string.settings_and_control)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_LIST, Place.NONE, 0, "ic_menu_settings")
        // The settings header is locked like the start entry but is not marked as base.
        menu.isLocked = true
        addMenu(context, menu)
        lastId = getLastId(context)
        name = context.getResources().getString(R.string.settings_app)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_SETTINGS, 0, "ic_menu_settings")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.settings_menu)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_TUNE, 0, "ic_menu_tune")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.backup)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_BACKUP, 0, "ic_menu_backup")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.sett_cloud_title_dbx)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_CLOUD_DBX, 0, "ic_menu_dropbox")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.sett_cloud_title_gdr)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_CLOUD_GDR, 0, "ic_menu_google_drive")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.help)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.A_MENU_SITE_FAQ, 0, "ic_menu_help")
        menu.idParent = lastId
        addMenu(context, menu)
        name = context.getResources().getString(R.string.feedback)
        menu = ItemMenu.build(context, name, DbMenu.MENU_TYPE_ACTIVITY, Place.D_MENU_FEEDBACK, 0, "ic_menu_mail")
        menu.idParent = lastId
        addMenu(context, menu)
    }

    /**
     * Only the first call, or a call while the cache is empty, reaches the database.
     */
    fun getMenus(context: Context): List<ItemMenu> {
        if (menuList.isEmpty()) {
            requeryMenuList(context)
        }
        return menuList
    }

    /**
     * The table is read twice: the first read only decides whether to seed defaults, and the
     * second picks up the seeded rows. checkItemsVisibility then changes flags on the objects now
     * held in menuList.
     */
    fun requeryMenuList(context: Context) {
        val list: List<ItemMenu> = getSorted(context)
        if (list.isNullOrEmpty()) {
            createDefault(context)
        }
        menuList = getSorted(context)
        checkItemsVisibility(context, menuList)
    }

    /**
     * Builds one ItemMenu per cursor row in ascending position; an empty table gives an empty
     * list, and the cursor is closed in both cases.
     */
    private fun getSorted(context: Context): List<ItemMenu> {
        val list: ArrayList<ItemMenu> = ArrayList()
        getMenuSorted(context, DbMenu.COLUMN_POSITION).also {
            if (it.count > 0) {
                it.moveToFirst()
                val cnt: Int = it.count
                for (i in 0..cnt - 1) {
                    val menu = ItemMenu.build(context, it)
                    list.add(menu)
                    it.moveToNext()
                }
            }
            it.close()
        }
        return list
    }

    /**
     * Searches the cached list and returns the first entry with this place, that is, the earliest
     * in position order when rows repeat, or null if there is none.
     */
    fun getItemMenuForAction(context: Context, place: Place): ItemMenu? {
        for (menuItem in getMenus(context)) {
            if (menuItem.place == place) {
                return menuItem
            }
        }
        return null
    }

    /**
     * Category 0 is the top level. Any other category gets a back entry of type CANCEL at the
     * front, built in memory and never stored. With full set, the whole cached list follows with
     * no filter on category or flags. Otherwise only visible, enabled entries whose idParent
     * equals the category are added; for example, category 2 gives back followed by the children
     * of row 2.
     */
    fun getMenusForCategory(context: Context, menu_category: Int, full: Boolean): List<ItemMenu> {
        val list = ArrayList<ItemMenu>()
        if (menu_category != 0) {
            val strBack = context.getResources().getString(R.string.back)
            list.add(ItemMenu.build(context, strBack, DbMenu.MENU_TYPE_CANCEL, Place.NONE, 0, "ic_menu_back"))
        }
        if (full) {
            list.addAll(getMenus(context))
        } else {
            for (menuItem in getMenus(context)) {
                if (menuItem.isVisible && (menuItem.idParent == menu_category) && menuItem.isEnabled) {
                    list.add(menuItem)
                }
            }
        }
        return list
    }

    /**
     * While correctMenuVisibility is false, every entry is first made visible and saved.
     * anyMenuVisible is sampled before the special-place and enabled adjustments, so an entry
     * those steps hide still counts. The three special places are always disabled and hidden, and
     * PRO is always enabled. Apart from the forced-visible save and the base repair, these flag
     * changes stay in memory and are not written back here.
     */
    private fun checkItemsVisibility(context: Context, menuList: List<ItemMenu>) {
        var baseMenuFound = false
        var anyMenuVisible = false
        val hideSpecial = !AppSett.specialLanguageEnabled || !AppSett.specialUserEnabled || !AppSett.specialServerEnabled
        for (menuItem in menuList) {
            if (!AppSett.correctMenuVisibility) {
                menuItem.isVisible = true
                menuItem.update()
            }
            if (menuItem.isBase) {
                baseMenuFound = true
            }
            if (menuItem.isVisible) anyMenuVisible = true
            when (menuItem.place) {
                Place.A_MENU_SPEC_AVTOBOLT,
                Place.A_MENU_SPEC_INTOUCH,
                Place.A_MENU_SPEC_REMONTISTA -> {
                    menuItem.isEnabled = false
                    menuItem.isVisible = false
                }
                else -> {
                }
            }
            when (menuItem.place) {
                Place.A_MENU_PRO -> {
                    menuItem.isEnabled = true
                }
                else -> {
                }
            }
            menuItem.isVisible = menuItem.isVisible && menuItem.isEnabled
        }
        // With no base entry, the home fuel entry is promoted to base with needCheck 2 and saved.
        // If that entry is absent too, defaults are seeded into the table, but the current cache
        // is not reloaded.
        if (!baseMenuFound) {
            var mnu = menuList.firstOrNull { it.place == Place.T_MENU_HOME_FUEL }
            if (mnu == null) {
                createDefault(context)
            } else {
                mnu.isBase = true
                mnu.needCheck = 2
                mnu.update()
            }

        }
        // Seeding adds a full default set beside the existing rows.
        if (!anyMenuVisible) {
            createDefault(context)
        }
        // The flag is set after the loop, so the step that forces every entry visible runs on this
        // call and is skipped on later requeries while the flag stays true.
        AppSett.correctMenuVisibility = true
        // Stored at once: readPreferenceFlags re-reads the flag on every screen, and a stored false
        // would make every entry visible again on the next requery, undoing what was hidden.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sett_correct_menu_visibility), true).apply()
    }

    private fun getMenuSorted(context: Context, orderBy: String): Cursor {
        return AddData.getDataBase(context).query(
                DbMenu.DB_MENU_TABLE,
                null,
                null,
                null,
                null,
                null,
                orderBy)
    }

    /**
     * Returns the index of the entry with this id, or 0 when none matches, so a miss looks the
     * same as a match at index 0.
     */
    fun getPosition(fuelTypes: List<ItemMenu>, id: Int): Int {
        for (i in fuelTypes.indices) {
            if (fuelTypes.get(i).id == id) {
                return i
            }
        }
        return 0
    }

    /**
     * Searches only the cached list, so rows added since the last requery are not found.
     */
    fun get(context: Context, id: Int): ItemMenu? {
        for (item in getMenus(context)) {
            if (item.id == id) {
                return item
            }
        }
        return null
    }


}
