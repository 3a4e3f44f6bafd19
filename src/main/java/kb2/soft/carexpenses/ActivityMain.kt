/*
 * Hosts the main screen: onCreate reads settings and the app version, may clone a backup after an
 * update, starts auto-sync with at most one linked cloud, then builds the toolbar and drawer
 * header and handles widget or shortcut launches. updateDrawer fills the navigation menu from
 * FactoryMenu, putting action, type and id extras on each item, and onNavigationItemSelected reads
 * them back to act. Type 1 swaps the fragment in frame_container, type 2 opens an activity or
 * dialog, and types 3 and 4 switch the listed category. Flags shared through AddData and AppSett
 * tell onResume to relaunch, rebuild the drawer or open it. Back in onKeyUp steps back to the
 * default category and item before exiting through finishApp.
 */
package kb2.soft.carexpenses

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.BaseAdapter
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kb2.soft.carexpenses.cloud.CloudDBX
import kb2.soft.carexpenses.cloud.CloudGDR
import kb2.soft.carexpenses.cloud.CloudInstance
import kb2.soft.carexpenses.cloud.CloudInterface
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.dialog.DialogRate
import kb2.soft.carexpenses.dialog.DialogSwitchTank
import kb2.soft.carexpenses.dialog.DialogWaypointAdd
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.intouch.ActivityWebView
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.menu.ActivityMenuTune
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.menu.Place.*
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.services.ServiceCalc
import kb2.soft.carexpenses.settings.ActivityBackup
import kb2.soft.carexpenses.settings.ActivityDropbox
import kb2.soft.carexpenses.settings.ActivityGoogle
import kb2.soft.carexpenses.settings.ActivityNotify
import kb2.soft.carexpenses.settings.ActivitySettings
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilView

class ActivityMain : ActivityBase(), NavigationView.OnNavigationItemSelectedListener, CloudInterface {
    private var toolbar: Toolbar? = null
    private var tvVehName: TextView? = null
    private var ivVehAvatar: ImageView? = null
    private var ivVehChoose: ImageView? = null
    private var ivVehEdit: ImageView? = null
    private var ivSettings: ImageView? = null
    private var llDrawerHeader: LinearLayout? = null
    private var llVehAvatar: LinearLayout? = null
    private var navigationView: NavigationView? = null
    private var drawer: DrawerLayout? = null
    /**
     * Last item this screen checked; it is unchecked when another item takes its place, which also
     * covers an item left over from a menu that was since cleared and rebuilt.
     */
    private var mPreviousMenuItem: MenuItem? = null
    private lateinit var br: BroadcastReceiver
    /**
     * Tracks whether br is registered, so onPause unregisters only after onResume registered it;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private var brRegistered = false
    /**
     * Id of the drawer category whose entries are listed; a type 3 item sets it to its own id and
     * a type 4 item sets it back to 0.
     */
    private var menuCategory = 0
    /**
     * Parent id of the base menu entry, found by updateDrawer when initDefault is true; back
     * navigation returns here before any exit.
     */
    private var defaultDrawerCategory = 0
    private var defaultDrawerItem: MenuItem? = null
    /**
     * Position in the vehicle chooser: 0 is the add entry and n means vehicle n-1 of
     * FactoryVehicle.getVehicles, so with three vehicles the valid range is 0..3.
     */
    private var selectedVehiclePosition: Int = 0
    private var menuItems = mutableListOf<MenuItem>()
    private var levelDialog: AlertDialog? = null
    private var cloud: CloudInstance? = null
    /**
     * Set by the first back press at the root and cleared 2000 ms later; a second press within
     * that time exits.
     */
    private var doubleBackToExitPressedOnce = false

    lateinit var tracker: Tracker
    /**
     * Holds the activity's supportFragmentManager; it is assigned at the start of onCreate, before
     * anything else can read it.
     */
    lateinit var appFragmentTransaction: androidx.fragment.app.FragmentManager

    /**
     * Last place other than NONE picked in the drawer; after a rebuild, updateDrawer checks the
     * item with this place again.
     */
    private var menuAction = Place.NONE
    /**
     * Position and id of the vehicle last shown in the drawer header, -1 until
     * selectActionSelectVeh first runs; updateDrawer compares against both to skip reloading an
     * unchanged header.
     */
    private var previousSelectedVehiclePosition = -1
    private var previousSelectedVehicleId = -1

    private fun openDrawer() {
        // The flag is cleared first so the next onResume does not open the drawer again.
        AddData.needOpenDrawer = false
        drawer!!.openDrawer(GravityCompat.START)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // If the application is not an ApplicationAnalytics the cast throws, and a null
        // defaultTracker fails at the non-null assertion.
        tracker = (application as ApplicationAnalytics?)?.defaultTracker!!
        tracker.enableAdvertisingIdCollection(true)

        val ctx = this

        initAppFragmentTransaction()

        // currentVersion must be set before the update and rate checks below compare it with
        // lastVersion.
        updatePackageVersion()

        // Preferences are read before setTheme so that the saved theme index picks the style;
        // setTheme has to come before setContentView for the layout to use it.
        AppSett.readPreferenceFlags(ctx)
        FirebaseCrashlytics.getInstance()?.setUserId(AppSett.statUserId)

        AppSett.readFirstRunPreference(ctx)
        setTheme(AppConst.theme_id[AppSett.theme])
        AppConst.initColors(ctx)
        UtilCommon.setLocale(ctx)


        // If an update has happened then clone backup file
        if (!AppSett.firstRun && AppSett.lastVersion != AppSett.currentVersion && AppSett.lastVersion > 0) {
            // Reached only when this is not the first run and a positive saved lastVersion differs
            // from the current one. For example, 14.5 to 31.0 exports data and settings and then
            // clones the auto backup, while 20.0 to 31.0 only clones; either way this waits for
            // memory permissions.
            UtilPermissions.checkMemoryPermissionsAndDo(this) {
                if (AppSett.lastVersion < 15f) {
                    CloudInstance.exportData(this, update_app = true, needExportData = true, needExportSett = true)
                }

                CloudInstance.cloneAutoBackupFile(this)
            }
        }

        // Auto sync
        if (AppSett.dbxLinked && AppSett.dbxAuto) {
            // The CloudDBX flags are checked first, so CloudGDR auto-syncs only when CloudDBX is
            // not both linked and set to auto; the cast assumes getInstance returns a
            // CloudInstance.
            cloud = CloudDBX.getInstance(this) as CloudInstance
            cloud?.autoSync()
        } else if (AppSett.gdrLinked && AppSett.gdrAuto) {
            cloud = CloudGDR.getInstance(this) as CloudInstance
            cloud?.autoSync()
        }

        AddData.init(ctx)
        checkBackup(ctx)
        AddData.doAction(ctx, 0, 1)

        // Theme and colors are applied again from AppSett.theme as it stands after AddData.init
        // and doAction have run.
        setTheme(AppConst.theme_id[AppSett.theme])
        AppConst.initColors(ctx)

        // The launch count grows and the flags are written on every onCreate, including
        // recreations of this activity.
        AppSett.statUserAppLaunchCount++
        AppSett.writePreferenceFlags(ctx)

        // Passing null instead of savedInstanceState means the framework restores no saved
        // fragments or view state here.
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Show dialog for rate
        if (!AppSett.firstRun && AppSett.lastVersion != AppSett.currentVersion && AppSett.lastVersion < 30.95f) {
            // Shown after an upgrade from a saved version below 30.95, for example 30.9 to 31.0,
            // but not after 31.0 to 31.1 or on a first run.
            DialogRate().show(supportFragmentManager, "dlg_rate")
        }

        drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open, R.string.close)
        drawer!!.setDrawerListener(toggle)
        // syncState lines the toolbar's drawer icon up with the drawer's current open or closed
        // state.
        toggle.syncState()

        navigationView = findViewById<View>(R.id.nav_view) as NavigationView
        // All header views come from header 0; later code dereferences these fields with !!, so
        // they must be found here.
        val headerLayout = navigationView!!.getHeaderView(0)
        ivVehChoose = headerLayout.findViewById<View>(R.id.ivVehChoose) as ImageView
        ivVehAvatar = headerLayout.findViewById<View>(R.id.ivVehAvatar) as ImageView
        llVehAvatar = headerLayout.findViewById<View>(R.id.llVehAvatar) as LinearLayout
        llDrawerHeader = headerLayout.findViewById<View>(R.id.llDrawerHeader) as LinearLayout
        ivVehEdit = headerLayout.findViewById<View>(R.id.ivVehEdit) as ImageView
        ivSettings = headerLayout.findViewById<View>(R.id.ivSettings) as ImageView
        tvVehName = headerLayout.findViewById<View>(R.id.veh_name) as TextView

        val intent = intent
        if (intent != null) {
            val isWidget = intent.getBooleanExtra("widget_exist_", false)
            if (isWidget) {
                // A widget launch returns early, so intent data from a shortcut is not looked at
                // in that case.
                startWidgetAction(intent)
                return
            }

            val intentAction = intent.data
            if (intentAction != null) {
                val actionData = intentAction.toString()
                // The whole data string is compared with the shortcut actions in
                // tryStartAppShortCut.
                tryStartAppShortCut(actionData)
            }
        }
    }

    /**
     * Only an exact match with one of the two action strings starts an add flow; any other string
     * does nothing.
     */
    private fun tryStartAppShortCut(intentAction: String) {
        if (intentAction == "kb2.soft.add_refill") {
            FactoryRefill.setAddingTask()
            AddData.doAction(this, 1, 4)
        }
        if (intentAction == "kb2.soft.add_expense") {
            FactoryExpense.setAddingTask()
            AddData.doAction(this, 7, 3)
        }
    }

    /**
     * Settings for each widget live in the "widget_pref" file under keys ending with the widget
     * id, so id 7 reads widget_vehicle_7 and widget_type_7. A missing vehicle key falls back to
     * the current vehicle, which causes no switch, and a missing type means 0, the add-refill
     * flow. Types other than 0, 1 and 2 only switch the vehicle and set AddData.widgetId.
     */
    private fun startWidgetAction(intent: Intent) {
        val id = intent.getIntExtra("widget_id_", 0)

        val prefs = getSharedPreferences("widget_pref", Context.MODE_PRIVATE)
        val prefVeh = "widget_vehicle_$id"
        val vehicleWidgetId = prefs.getInt(prefVeh, FactoryVehicle.getCurrentVeh(this).id)

        val prefType = "widget_type_$id"
        val typeWidget = prefs.getInt(prefType, 0)

        // The vehicle is switched and saved before the action, so the dialog or add task that
        // follows applies to the widget's vehicle.
        if (FactoryVehicle.getCurrentVeh(this).id != vehicleWidgetId) {
            FactoryVehicle.setCurrentVehicleId(this, vehicleWidgetId)
            AppSett.selectedVehicleId = vehicleWidgetId
            AppSett.writeVehiclePreferences(this)
        }
        AddData.widgetId = id

        when (typeWidget) {
            0 -> {
                FactoryRefill.setAddingTask()
                AddData.doAction(this, 2, 4)
            }
            1 -> {
                val prefSaveAsWaypoint = "widget_save_as_waypoint_$id"
                val saveAsWaypoint = prefs.getBoolean(prefSaveAsWaypoint, false)

                val waypointAddDialog = DialogWaypointAdd.newInstance(saveAsWaypoint)
                // No target fragment is set, so the dialog is shown directly from the activity's
                // fragment manager.
                waypointAddDialog.setTargetFragment(null, 0)
                waypointAddDialog.show(supportFragmentManager, "dlgAddWayPoint")
            }
            2 -> {
                val keyTank = "widget_switch_tank_$id"
                // The stored int defaults to the value of TankUsed.BOTH, and forValue turns it
                // back into an enum for the dialog.
                val curTank = prefs.getInt(keyTank, TankUsed.BOTH.value)

                val switchTankDialog:DialogSwitchTank = DialogSwitchTank.newInstance(TankUsed.BOTH.forValue(curTank))
                switchTankDialog.setTargetFragment(null, 0)
                switchTankDialog.show(supportFragmentManager, "dialogSwitchTank")
            }
        }
    }

    /**
     * Also called directly with defaultDrawerItem by updateDrawer, onResume and onKeyUp. An item
     * without an intent does nothing, and the method always returns true.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem) : Boolean {
        var intent: Intent? = null
        try {
            intent = menuItem.getIntent()
        } catch (e: NullPointerException) {}
        if (intent != null) {
            // Missing extras read as 0; type 0 matches no branch below, so such an item only
            // refreshes the titles and the checked state.
            val n = Place.NONE.forValue(intent.getIntExtra("action", 0))
            val type = intent.getIntExtra("type", 0)
            val id = intent.getIntExtra("id", 0)
            // Types 3 and 4 only list another category, so the drawer stays open for them.
            if (type != 3 && type != 4) drawer!!.closeDrawer(GravityCompat.START)
            if (n != Place.NONE) menuAction = n

            // Type 2 items open something on top of the screen, so they are not left checked and
            // the previously checked item stays as it was.
            var noBGAction = true
            if (type == 2) {
                when (n) {
                    D_MENU_FEEDBACK -> {
                        AlertDialog.Builder(this)
                                .setTitle(R.string.sett_send_header)
                                .setMessage(R.string.sett_send_message)
                                .setPositiveButton(R.string.yes) { d, which -> UtilCommon.mailDeveloper(this, "")
                                }
                                .setNegativeButton(R.string.no) { d, which -> }
                                .create().show()
                    }
                    A_MENU_BACKUP -> startActivity(Intent(this, ActivityBackup::class.java))
                    A_MENU_CLOUD_DBX ->
                        if (UtilCommon.isOnline(this)) {
                            startActivity(Intent(this, ActivityDropbox::class.java))
                        } else {
                            showMessage(resources.getText(R.string.need_online) as String)
                        }
                    A_MENU_CLOUD_GDR ->
                        if (UtilCommon.isOnline(this)) {
                            startActivity(Intent(this, ActivityGoogle::class.java))
                        } else {
                            showMessage(resources.getText(R.string.need_online) as String)
                        }
                    A_MENU_NOTIFIES -> startActivity(Intent(this, ActivityNotify::class.java))
                    A_MENU_TUNE -> startActivity(Intent(this, ActivityMenuTune::class.java))
                    A_MENU_SETTINGS -> startActivity(Intent(this, ActivitySettings::class.java))
                    A_MENU_PRO -> {
                        // Sends an analytics event before opening the Pro screen.
                        tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Menu item").setValue(25).build())
                        startActivity(Intent(this, ActivityPro::class.java))
                    }
                    A_MENU_SITE_FAQ -> {
                        run {
                            if (UtilCommon.isOnline(this)) {
                                tracker.send(HitBuilders.EventBuilder().setCategory("r_Faq").setAction("Menu open").setValue(0).build())
                                val siteIntent = Intent(this, ActivityWebView::class.java)
                                val b = Bundle()
                                b.putString("title", resources.getString(R.string.sett_site_summary))
                                b.putString("subtitle", resources.getString(R.string.sett_site_title))
                                b.putString("link", resources.getString(R.string.sett_site_faq_link))
                                siteIntent.putExtras(b)
                                startActivity(siteIntent)
                            } else showMessage(resources.getText(R.string.need_online) as String)
                        }
                    }
                    else -> {}
                }
                noBGAction = false
            }
            if (type == 1) {
                // A type 1 place replaces whatever sits in frame_container, with a slide animation
                // and a back stack entry.
                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                when (n) {
                    T_MENU_HOME_EXP,
                    T_MENU_HOME_FUEL,
                    T_MENU_STAT_EXP,
                    T_MENU_STAT_FUEL,
                    T_MENU_CHART_EXP,
                    T_MENU_CHART_FUEL,
                    T_MENU_PARTS -> {
                        // Tab screens are tagged with DbSett.getScreenNamePrefix(n), which is how
                        // onKeyUp finds the home and statistics tabs again; the other fragments
                        // get no tag.
                        ft.replace(R.id.frame_container,
                                FragmentTabs.newInstance(ApplicationAnalytics.context, n),
                                DbSett.getScreenNamePrefix(n))
                    }
                    F_MENU_REPORT_EXP -> ft.replace(R.id.frame_container, FragmentReportExp())
                    F_MENU_REPORT_FUEL -> ft.replace(R.id.frame_container, FragmentReportFuel())
                    F_MENU_CALCULATOR_FUEL -> ft.replace(R.id.frame_container, FragmentCalculator())
                    else -> {
                        // Every other type 1 place, anything not listed above, is shown as a
                        // FragmentItems list for that place.
                        ft.replace(R.id.frame_container,
                                FragmentItems.getInstance(n))
                    }
                }
                ft.addToBackStack(null)
                ft.commit()
            }
            if (type == 3) {
                // The id of a type 3 item becomes the category whose entries are listed; the
                // drawer is rebuilt without resetting to the default.
                menuCategory = id
                updateDrawer(initDefault = false, force_reselect_vehicle = false)
            }
            if (type == 4) {
                menuCategory = 0
                updateDrawer(initDefault = false, force_reselect_vehicle = false)
            }
            // Titles are refreshed on every item, since the vehicle in the subtitle may have
            // changed.
            setBarTitles()
            if (noBGAction) {
                // Every item of the current menu is unchecked so that only the selected item stays
                // checked.
                for (i in menuItems) {
                    if (i.isChecked)
                        i.isChecked = false
                }
                menuItem.isCheckable = true
                menuItem.isChecked = true
                if (mPreviousMenuItem != null && mPreviousMenuItem != menuItem)
                    mPreviousMenuItem!!.isChecked = false
                mPreviousMenuItem = menuItem
            }
        }
        return true
    }

    /**
     * Rebuilds the navigation menu for menuCategory, the vehicle chooser dialog and the header
     * vehicle, in that order. With initDefault, menuCategory becomes the parent of the last base
     * entry among the menus returned by getMenusForCategory. If none of them is base,
     * defaultDrawerCategory keeps its earlier value, which is 0 at the start.
     */
    private fun updateDrawer(initDefault: Boolean, force_reselect_vehicle: Boolean) {
        // Clearing the flag first keeps onResume from rebuilding the drawer a second time.
        AddData.needUpdDrawer = false
        if (initDefault) {
            for (m in FactoryMenu.getMenusForCategory(this, menuCategory, true)) {
                if (m.isBase) defaultDrawerCategory = m.idParent
            }
            menuCategory = defaultDrawerCategory
        }
        val m = this.navigationView!!.menu
        val categories = FactoryMenu.getMenusForCategory(this, menuCategory, false)

        if (menuCategory != defaultDrawerCategory) {
            // Leaving the default category cancels any pending selection of the default item.
            AddData.needDrawerSelectDefault = false
        }
        m.clear()

        // A new list is used so that items from the cleared menu are no longer unchecked in
        // onNavigationItemSelected.
        menuItems = mutableListOf()

        var itemSelected: MenuItem? = null
        for (mi in categories) {
            var itemTitle = mi.title
            if (mi.place == A_MENU_PRO) {
                // The Pro entry always shows the app name plus " Pro", and a check mark is added
                // when AppConfig.pro is true.
                itemTitle = resources.getString(R.string.app_name) + " Pro" + (if (AppConfig.pro) " \u2713" else "")
            }
            val item = m.add(itemTitle)
            // avatarRes names a theme attribute that is resolved against the current theme style;
            // if the name is unknown, getIdentifier gives 0 and so does getResourceId, which
            // leaves the item with no icon.
            val attrResID = resources.getIdentifier(mi.avatarRes, "attr", packageName)
            val attrs = intArrayOf(attrResID)
            val ta = theme.obtainStyledAttributes(AppConst.theme_id[AppSett.theme], attrs)
            item.setIcon(ta.getResourceId(0, 0))
            // These extras are what onNavigationItemSelected reads back to decide what the item
            // does.
            val intent = Intent()
            intent.putExtra("action", mi.place.value)
            intent.putExtra("type", mi.type)
            intent.putExtra("id", mi.id)
            item.setIntent(intent)
            menuItems.add(item)

            // The base entry of this list becomes the default item; if the list has none,
            // defaultDrawerItem keeps the item from an earlier build.
            if (mi.isBase) defaultDrawerItem = item
            // The item matching the last chosen place is kept so that it can be checked again once
            // the menu is built.
            if (mi.place == menuAction && menuAction != Place.NONE) itemSelected = item
        }

        // Refresh the list adapters of the navigation view
        for (i in 0 until this.navigationView!!.childCount) {
            // Only children that are a ListView are touched; their adapter must be a
            // HeaderViewListAdapter wrapping a BaseAdapter, or the casts throw.
            val child = this.navigationView!!.getChildAt(i)
            if (child is ListView) {
                (((child.adapter as HeaderViewListAdapter).wrappedAdapter) as BaseAdapter).notifyDataSetChanged()
            }
        }

        this.navigationView!!.setNavigationItemSelectedListener(this)

        // Unchecked items use colorTextSmall and checked items use colorAccent; each state set in
        // the list matches exactly one of the two cases.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val colors = intArrayOf(AppConst.colorTextSmall, AppConst.colorAccent)
        val myList = ColorStateList(states, colors)
        navigationView!!.itemTextColor = myList
        navigationView!!.itemIconTintList = myList

        // The list starts with the add entry, so vehicle i sits at i + 1; if the current vehicle
        // is the third one, the position is 3. If the current vehicle is not found, the old
        // position is kept, and 0 becomes 1 whenever vehicles exist.
        val vehicles = FactoryVehicle.getNamesWithTitle(this, resources.getString(R.string.veh_spinner_add))
        for (i in 0 until FactoryVehicle.getVehicles(this).size) {
            if (FactoryVehicle.getVehicles(this)[i].id == FactoryVehicle.getCurrentVeh(this).id)
                selectedVehiclePosition = i + 1
        }
        if (selectedVehiclePosition == 0 && !FactoryVehicle.getVehicles(this).isEmpty()) {
            selectedVehiclePosition++
        }

        val builder = AlertDialog.Builder(this)
        // Picking an entry closes the drawer, adds or selects a vehicle through selectVehAction,
        // and broadcasts a list reset; the dialog is rebuilt on every updateDrawer so that its
        // checked entry matches.
        builder.setSingleChoiceItems(vehicles, selectedVehiclePosition) { dialog, which ->
            drawer!!.closeDrawer(GravityCompat.START)
            selectVehAction(which)
            dialog.dismiss()
            // Ask lists to reset
            sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_list_reset"))
        }
        levelDialog = builder.create()
        levelDialog!!.setCanceledOnTouchOutside(true)
        val imgChoose = View.OnClickListener {
            levelDialog!!.show()
        }
        tvVehName!!.setOnClickListener(imgChoose)
        ivVehChoose!!.setOnClickListener(imgChoose)
        if (FactoryVehicle.getVehicles(this).size > 1)
            // The toolbar opens the chooser only when there is more than one vehicle to pick from.
            toolbar!!.setOnClickListener(imgChoose)

        // A pending default selection opens the default item, which assumes a base entry has set
        // defaultDrawerItem; otherwise the remembered item is checked again.
        if (AddData.needDrawerSelectDefault) {
            AddData.needDrawerSelectDefault = false
            onNavigationItemSelected(defaultDrawerItem!!)
        } else
            if (itemSelected != null) itemSelected.isChecked = true

        if (FactoryVehicle.getVehicles(this).isEmpty()) {
            // With no vehicles, the intro flow for adding the first vehicle starts.
            selectActionAddVehIntro()
        } else if (selectedVehiclePosition <= FactoryVehicle.getVehicles(this).size) {
            // The header is not reloaded when the position and its vehicle are unchanged, unless
            // forced. The current vehicle deleted, the next one can sit at its position.
            if (force_reselect_vehicle || previousSelectedVehiclePosition != selectedVehiclePosition ||
                previousSelectedVehicleId != FactoryVehicle.getCurrentVeh(this).id) {
                selectVehAction(selectedVehiclePosition)
            }
        } else {
            // A position past the end, such as 4 when only 3 vehicles are left, falls back to the
            // last vehicle.
            selectedVehiclePosition = FactoryVehicle.getVehicles(this).size //set last vehicle
            selectVehAction(selectedVehiclePosition)
        }
    }

    /**
     * Position 0 adds a vehicle when AppConfig.pro is true and otherwise opens the Pro screen; 1
     * up to the vehicle count selects that vehicle, and anything larger is ignored.
     */
    private fun selectVehAction(which: Int) {
        if (which == 0) {
            if (AppConfig.pro) {
                selectActionAddVeh()
            } else {
                selectActionWantAddVeh()
            }
        } else if (which <= FactoryVehicle.getVehicles(this).size) {
            selectActionSelectVeh(which)
        }
    }

    private fun selectActionAddVehIntro() {
        FactoryVehicle.setAddingTask()
        AddData.doAction(this, 27, 11)
    }

    private fun selectActionAddVeh() {
        FactoryVehicle.setAddingTask()
        AddData.doAction(this, 22, 10)
    }

    private fun selectActionWantAddVeh() {
        tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Nav Add Veh").setValue(25).build())
        startActivity(Intent(this, ActivityPro::class.java))
    }

    /**
     * which counts from 1, so vehicle which - 1 becomes current. The position and id are stored so
     * updateDrawer can skip reloading an unchanged header, and the header then shows the first
     * image or the built-in icon.
     */
    private fun selectActionSelectVeh(which: Int) {
        previousSelectedVehiclePosition = which
        previousSelectedVehicleId = FactoryVehicle.getVehicles(this)[which - 1].id
        tvVehName!!.text = FactoryVehicle.getVehicles(this)[which - 1].title
        FactoryVehicle.setCurrentVehiclePosition(this, which - 1)
        if (FactoryVehicle.getCurrentVeh(this).images.size > 0) {
            val AVATAR_SIZE = resources.getDimensionPixelSize(R.dimen.round_image_drawer_size)

            // The first image's bitmap must already be loaded for the non-null assertion; it is
            // cropped round to the drawer avatar size.
            val bitmap = UtilImage.getCroppedBitmap(FactoryVehicle.getCurrentVeh(this).images[0].bmp!!, AVATAR_SIZE)
            val bd = BitmapDrawable(resources, bitmap)
            llVehAvatar!!.background = bd
            ivVehAvatar!!.visibility = View.GONE

            // The header background is the same image cropped square, fitted to the navigation
            // width and header height, with a gradient laid over it.
            val display_width = UtilView.getNavigationWidth(this@ActivityMain)
            val HEADER_HEIGHT = resources.getDimensionPixelSize(R.dimen.nav_header_height)
            val bitmapWithGradient = UtilImage.addGradient(
                    UtilImage.transformImage(
                            UtilImage.cropToSquare(FactoryVehicle.getCurrentVeh(this).images[0].bmp!!),
                            HEADER_HEIGHT, display_width, 95, 20
                    )!!,
                    100, 32,
                    AppConst.colorSelection, 160,
                    AppConst.colorPrimary
            )
            val bdh = BitmapDrawable(resources, bitmapWithGradient)
            llDrawerHeader!!.background = bdh
        } else {
            // The drawable id is the id of ic_veh_00 plus avatarResId, so avatarResId 3 picks the
            // resource whose id is three past ic_veh_00.
            val iconResId = resources.getIdentifier("ic_veh_00", "drawable", packageName)
            val icon = resources.getDrawable(iconResId + FactoryVehicle.getCurrentVeh(this).avatarResId)
            if (icon != null) {
                icon.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                ivVehAvatar!!.setImageDrawable(icon)
                ivVehAvatar!!.visibility = View.VISIBLE
            }
            val d = resources.getDrawable(R.drawable.round_layout)
            if (d != null) {
                d.setColorFilter(AppConst.colorPrimaryDark, PorterDuff.Mode.SRC_ATOP)
                llVehAvatar!!.background = d
            }
        }
        // This action is skipped for the first header fill after a start and runs on every later
        // selection, because firstStart is cleared right after.
        if (!AppSett.firstStart) {
            AddData.doAction(this, 0, 14)
        }
        AppSett.firstStart = false

        // Set edit action over a vehicle avatar
        ivVehEdit!!.setOnClickListener {
            // The edit task targets whichever vehicle is current when the button is tapped, not
            // the vehicle from when the listener was set.
            drawer!!.closeDrawer(GravityCompat.START)
            FactoryVehicle.setEditingTask(FactoryVehicle.getCurrentVeh(baseContext).id)
            AddData.doAction(this@ActivityMain, 24, 10)
        }

        // Settings button
        ivSettings!!.setOnClickListener { startActivity(Intent(this@ActivityMain, ActivitySettings::class.java)) }

        // The override below also refreshes the bar titles with the new current vehicle.
        invalidateOptionsMenu()
    }

    /**
     * Finishes this instance and starts a new one of the same class, so onCreate runs again with
     * freshly read settings and theme.
     */
    private fun onRelaunch() {
        this.finish()
        this.startActivity(Intent(this, this.javaClass))
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so the receiver only shows reminder popups
        // while this screen is in the foreground.
        if (brRegistered) {
            unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is made on every resume; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        br = PopupReminderReceiver(this)
        registerReceiver(br, IntentFilter(AppConst.BROADCAST_ACTION_CALC_SHOW_NOTIFY), Context.RECEIVER_NOT_EXPORTED)
        brRegistered = true
        // After a relaunch is requested nothing else runs here, since this instance is finishing.
        if (AddData.needRelaunch) {
            AddData.needRelaunch = false
            onRelaunch()
            return
        }
        if (AddData.needUpdDrawer) {
            // The menu list is requeried before the rebuild; the header is forced to reload when
            // the vehicle list is flagged for update, and then the default item is opened.
            FactoryMenu.requeryMenuList(ApplicationAnalytics.context)
            updateDrawer(initDefault = true, force_reselect_vehicle = AddData.needUpdateItems[Place.F_MENU_VEHICLES.value])
            if (defaultDrawerItem != null) onNavigationItemSelected(defaultDrawerItem!!)
        }
        if (AddData.needOpenDrawer) openDrawer()
    }

    override fun invalidateOptionsMenu() {
        setBarTitles()
        super.invalidateOptionsMenu()
    }

    /**
     * Back is handled in this order: close an open drawer, return to the default category, let a
     * visible tab screen reset its tab, then exit. If the default item is not checked, it is
     * opened instead. Back always returns true, and other keys go to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.drawer!!.isDrawerOpen(GravityCompat.START)) {
                this.drawer!!.closeDrawer(GravityCompat.START)
            } else {
                if (menuCategory != defaultDrawerCategory) {
                    menuCategory = defaultDrawerCategory
                    updateDrawer(initDefault = true, force_reselect_vehicle = false)
                    if (defaultDrawerItem != null) onNavigationItemSelected(defaultDrawerItem!!)
                } else {
                    if (defaultDrawerItem != null) {
                        var loadNeed = false
                        if (defaultDrawerItem!!.isChecked) {
                            val fragmentHomeTabs = this.supportFragmentManager
                                    .findFragmentByTag(DbSett.getScreenNamePrefix(T_MENU_HOME_EXP)) as FragmentTabs?
                            val fragmentHomeFuelTabs = this.supportFragmentManager
                                    .findFragmentByTag(DbSett.getScreenNamePrefix(T_MENU_HOME_FUEL)) as FragmentTabs?
                            val fragmentStatisicsTabs = this.supportFragmentManager
                                    .findFragmentByTag(DbSett.getScreenNamePrefix(T_MENU_STAT_EXP)) as FragmentTabs?
                            val fragmentFuelStatisicsTabs = this.supportFragmentManager
                                    .findFragmentByTag(DbSett.getScreenNamePrefix(T_MENU_STAT_FUEL)) as FragmentTabs?

                            if (fragmentHomeTabs != null && fragmentHomeTabs.isVisible) {
                                // Each visible tab screen overwrites loadNeed; when the result is
                                // true, this back press is consumed by the tab reset.
                                loadNeed = fragmentHomeTabs.setDefaultPositionIfNeed()
                            }
                            if (fragmentHomeFuelTabs != null && fragmentHomeFuelTabs.isVisible) {
                                loadNeed = fragmentHomeFuelTabs.setDefaultPositionIfNeed()
                            }
                            if (fragmentStatisicsTabs != null && fragmentStatisicsTabs.isVisible) {
                                loadNeed = fragmentStatisicsTabs.setDefaultPositionIfNeed()
                            }
                            if (fragmentFuelStatisicsTabs != null && fragmentFuelStatisicsTabs.isVisible) {
                                loadNeed = fragmentFuelStatisicsTabs.setDefaultPositionIfNeed()
                            }
                            if (loadNeed) return true


                            // With showDlgExitApp, a confirmation dialog decides; otherwise a
                            // second press exits only within 2000 ms, so a press after 1.5 s exits
                            // but one after 2.5 s shows the toast again.
                            if (AppSett.showDlgExitApp) {
                                AlertDialog.Builder(this)
                                        .setMessage(R.string.dialog_exit_message)
                                        .setPositiveButton(R.string.yes) { dialog, which -> this.finishApp()
                                        }
                                        .setNegativeButton(R.string.cancel) { dialog, which -> }
                                        .create().show()
                            } else {
                                if (doubleBackToExitPressedOnce) {
                                    finishApp()
                                    return true
                                }
                                doubleBackToExitPressedOnce = true
                                Toast.makeText(this, R.string.dialog_exit_twice_message, Toast.LENGTH_SHORT).show()
                                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
                            }
                        } else onNavigationItemSelected(defaultDrawerItem!!)
                    }
                }
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Preferences are written first; wantUpdateBackup ends either in finish() or in a cloud
     * auto-exit, and ServiceCalc is stopped and the database closed after that call returns.
     */
    private fun finishApp() {
        AppSett.writePreference(this)
        AppSett.writePreferenceFlags(this)
        wantUpdateBackup()
        stopAllStartedServices()
        AddData.needCloseDB(this)
    }

    private fun setBarTitles() {
        val ab = supportActionBar
        if (ab != null) {
            ab.title = resources.getString(R.string.app_name)
            // The subtitle is the title of the vehicle that FactoryVehicle reports as current at
            // the moment of the call.
            ab.subtitle = FactoryVehicle.getCurrentVeh(this).title
        }
    }

    private fun checkBackup(ctx: Context) {
        val bkpDir = ctx.applicationInfo.dataDir + "/databases/mydb"
        File(bkpDir)
    }

    private fun initAppFragmentTransaction() {
        appFragmentTransaction = supportFragmentManager
    }

    /**
     * Only NameNotFoundException is caught. The version name has to be a plain decimal, such as
     * "31.2" giving 31.2f, because a name like "31.2.1" makes toFloat throw a
     * NumberFormatException.
     */
    private fun updatePackageVersion() {
        //Standart app info
        var pInfo: PackageInfo? = null
        var versionName: String? = null
        try {
            pInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = pInfo!!.versionName
            AppSett.currentVersion = versionName!!.toFloat()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun stopAllStartedServices() {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Every running ServiceCalc found in the list is stopped by its class.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceCalc::class.java.name == service.service.className) {
                val stopServiceIntent = Intent(this, ServiceCalc::class.java)
                stopService(stopServiceIntent)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Request code 1: a grant continues to updateBackup, and a denial finishes the
            // activity.
            1 -> {
                UtilPermissions.onRequestPermissionsResult(grantResults,
                        this,
                        { this.updateBackup() },
                        { this.exitApp() }
                )
            }
            // Request code 2: the calendar reminder is enabled only on a grant, and the settings
            // are then rewritten and the reminders recalculated through AddData.result.
            2 -> {
                UtilPermissions.onRequestPermissionsResult(grantResults,
                        this,
                        {
                            AppSett.reminderCalendar.enabled = true
                        },
                        {
                            AppSett.reminderCalendar.enabled = false
                        }
                )
                AddData.needSettRewrite = true
                AddData.needRecalcNotify = true
                AddData.resultSuccessful = true
                AddData.result(this)
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun wantUpdateBackup() {
        UtilPermissions.checkMemoryPermissionsAndDo(this) { updateBackup() }
    }

    /**
     * If CloudDBX or CloudGDR is linked with exit sync, the task is moved to the back and that
     * cloud's autoExit runs, and finish() is not called here. With both set, both run and cloud
     * ends up as the CloudGDR instance; otherwise the activity finishes at once.
     */
    private fun updateBackup() {
        if (AppSett.dbxLinked && AppSett.dbxExit) {
            cloud = CloudDBX.getInstance(this) as CloudInstance
            moveTaskToBack(true)
            cloud!!.autoExit()
        }
        if (AppSett.gdrLinked && AppSett.gdrExit) {
            cloud = CloudGDR.getInstance(this) as CloudInstance
            moveTaskToBack(true)
            cloud!!.autoExit()
        }
        if (AppSett.dbxLinked && AppSett.dbxExit || AppSett.gdrLinked && AppSett.gdrExit) return

        exitApp()
    }

    override fun onLinked() {}

    override fun onUnlinked() {}

    /**
     * The message passed with the request is shown as a long toast.
     */
    override fun onRequestStarted(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onRequestFinished() {

    }

    override fun onInfoUpdated() {

    }

    override fun onSynced() {

    }

    override fun onUnsynced() {

    }


    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Finishes the activity through exitApp when the cloud reports an exit.
     */
    override fun onExit() {
        exitApp()
    }

    private fun exitApp() {
        finish()
    }
}
