/*
 * Base for the app's list screens: it loads the rows for one Place in the background, shows them
 * in a RecyclerView, and handles the add buttons, the context menu and the options menu.
 * getInstance picks the subclass and stores the place; onCreate restores it, onCreateView binds
 * the views, and onResume calls refresh. refresh rereads the filter and, when a rebuild is due,
 * starts PrepareItemsTask after a short delay. That task runs the subclass's doItems off the main
 * thread, then refreshList shows the list or the empty text, sets the title and calls onUpdated to
 * clear the update flags. The current selection is kept in AddData arrays indexed by place.value,
 * and selectItem, item, itemRefill and refreshList all read or write it.
 */
package kb2.soft.carexpenses.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.app.SearchManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.binder.DividerItemDecoration
import kb2.soft.carexpenses.binder.RecyclerViewAdapterItems
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.MenuContext
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.dialog.DialogFilterExp
import kb2.soft.carexpenses.dialog.DialogFilterFuel
import kb2.soft.carexpenses.dialog.DialogList
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.dialog.DialogSwitchTank
import kb2.soft.carexpenses.dialog.DialogWaypointAdd
import kb2.soft.carexpenses.dialog.InterfaceDialogContextMenu
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.interfaces.SelectListener
import kb2.soft.carexpenses.obj.expense.ActivityExpFromSearch
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

/**
 * Subclasses supply the rows (doItems), the title, the analytics name and the sort dialog, and
 * override the open hooks to choose the add-button layout and the context-menu entries.
 */
abstract class FragmentItems : Fragment(), InterfaceDialogContextMenu, SelectListener {

    companion object {

        /**
         * Any place not listed falls to the else branch and keeps the FragmentExpenses default.
         * For example, F_SUB_REFILLS_AT_HOME returns a FragmentRefills whose place is
         * F_SUB_REFILLS_AT_HOME.
         */
        fun getInstance(place: Place): FragmentItems {
            var f: FragmentItems = FragmentExpenses()
            when (place) {
                Place.F_MENU_MONEY_TYPES -> f = FragmentMoneyTypes()
                Place.F_MENU_REFILLS, Place.F_SUB_REFILLS_AT_HOME, Place.F_SUB_REFILLS_AT_FUEL_TYPE -> f = FragmentRefills()
                Place.F_MENU_EXPENSES_PROFIT, Place.F_MENU_EXPENSES_NONPROFIT,
                Place.F_SUB_EXPENSES_AT_HOME,
                Place.F_SUB_EXPENSES_AT_PAT,
                Place.F_SUB_EXPENSES_AT_STAT,
                Place.F_SUB_EXPENSES_AT_PART,
                Place.F_SUB_EXPENSES_AT_FUEL_PATTERN,
                Place.F_SUB_EXPENSES_AT_SEARCH,
                Place.F_SUB_EXPENSES_AT_REPORT -> f = FragmentExpenses()
                Place.F_MENU_PATTERNS, Place.F_SUB_PATTERNS_AT_CATEGORY -> f = FragmentPatterns()
                Place.F_MENU_CATEGORIES -> f = FragmentCategories()
                Place.F_MENU_NOTES -> f = FragmentNotes()
                Place.F_SUB_EVENTS_AT_HOME, Place.F_MENU_EVENTS -> f = FragmentEvents()
                Place.F_MENU_PARTS_USED, Place.F_MENU_PARTS_ALL -> f = FragmentParts()
                Place.F_MENU_VEHICLES -> f = FragmentVehicles()
                Place.F_MENU_FUEL_TYPES -> f = FragmentFuelTypes()
                else -> {
                }
            }
            // The field makes place usable at once, and the arguments copy lets onCreate restore
            // it when the framework recreates the fragment.
            f.place = place
            // A newly constructed fragment has no arguments, so a fresh Bundle is used.
            val args = f.arguments ?: Bundle()
            args.putSerializable("place", place)
            f.arguments = args
            return f
        }
    }

    /**
     * PrepareItemsTask replaces this with a new empty list before each doItems call. Indexes saved
     * in AddData.selectedItemList point into it.
     */
    var items: MutableList<Any> = arrayListOf()
    lateinit var fabAdd: FloatingActionButton
    private lateinit var fabPattern: FloatingActionButton
    private lateinit var fabNote: FloatingActionButton
    private lateinit var fabExp: FloatingActionButton
    private lateinit var fabRefill: FloatingActionButton
    private lateinit var fabMileage: FloatingActionButton
    private lateinit var fabSwitch: FloatingActionButton
    lateinit var toolbar: Toolbar
    private lateinit var tvError: TextView
    private lateinit var rvItems: RecyclerView
    lateinit var pbWait: ProgressBar
    lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * Set at the end of onCreateView; setUserVisibleHint checks it so the toolbar is not touched
     * before the view exists.
     */
    var initiated = false
    /**
     * Makes the first refresh rebuild the list even when force is false and nothing is flagged.
     */
    private var firstForce = true
    protected var place = Place.NONE
    /**
     * The tank menu item moves this to its next value, updates the icon from it and forces a
     * refresh.
     */
    protected var tankNumber = TankNumber.BOTH
    /**
     * Reloaded for the current vehicle in onCreateView and at the start of every refresh;
     * needUpdate and onUpdated use it.
     */
    protected lateinit var filter: ItemSettFilter
    lateinit var mTracker: Tracker
    private var prepareItemsTask: PrepareItemsTask? = null
    private lateinit var brReset: BroadcastReceiver
    /**
     * Pairs registration in onResume with removal in onPause, so the receiver is registered at
     * most once at a time.
     */
    private var brResetRegistered = false
    /**
     * Only used when needSingleFAB is false; each tap on fabAdd flips it to open or close the
     * secondary buttons.
     */
    private var fabMenuOpened = false
    /**
     * Rebuilt on every long press by prepareContextDialog, so its entries match the pressed row.
     */
    private lateinit var dialogList: DialogList

    /**
     * When true, fabAdd calls onAddSingleClick directly. When false, fabAdd opens a group of
     * buttons chosen by needEventsFAB and needRecordsFAB.
     */
    open fun needSingleFAB(): Boolean {
        return true
    }

    open fun needRecordsFAB(): Boolean {
        return false
    }

    open fun needEventsFAB(): Boolean {
        return false
    }

    open fun onAddSingleClick() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recyclerview_fab_5, container, false)

        val application = requireActivity().application
        mTracker = (application as ApplicationAnalytics).defaultTracker
        toolbar = requireActivity().findViewById(R.id.toolbar)
        val vehicleId = FactoryVehicle.getCurrentVeh(requireContext()).id
        // Needs place to be set already, from getInstance or onCreate, because the filter is
        // looked up per place and per current vehicle.
        filter = FactorySett.getSettFilterForPlace(requireContext(), place, vehicleId)

        tvError = view.findViewById(R.id.tvError)
        tvError.visibility = View.GONE
        rvItems = view.findViewById(R.id.rvItems)
        // The list and the error text stay hidden until refreshList decides which one to show.
        rvItems.visibility = View.GONE
        val layoutManager = LinearLayoutManager(activity)
        rvItems.layoutManager = layoutManager
        val indent = requireActivity().resources.getDimension(R.dimen.dimen_field_list_indent).toInt()
        val medium = requireActivity().resources.getDimension(R.dimen.dimen_medium).toInt()
        rvItems.addItemDecoration(DividerItemDecoration(requireActivity(), indent, medium))
        registerForContextMenu(rvItems)
        pbWait = view.findViewById(R.id.pbWait)
        pbWait.visibility = View.GONE
        fabAdd = view.findViewById(R.id.fab_add)
        fabPattern = view.findViewById(R.id.fab_pattern)
        fabNote = view.findViewById(R.id.fab_note)
        fabExp = view.findViewById(R.id.fab_exp)
        fabRefill = view.findViewById(R.id.fab_fuel)
        fabMileage = view.findViewById(R.id.fab_mileage)
        fabSwitch = view.findViewById(R.id.fab_switch)

        // Only fabAdd is visible at first; the others appear when the group is opened.
        fabPattern.hide()
        fabNote.hide()
        fabExp.hide()
        fabRefill.hide()
        fabMileage.hide()
        fabSwitch.hide()
        fabAdd.setOnClickListener {
            if (needSingleFAB()) {
                onAddSingleClick()

            } else {
                // The rotate animation turns one way when opening and the other way when closing,
                // matching the new state of the flag.
                fabMenuOpened = !fabMenuOpened
                if (fabMenuOpened) {
                    fabAdd.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_right))
                    if (needEventsFAB()) {
                        fabPattern.show()
                        fabNote.show()
                    }
                    if (needRecordsFAB()) {
                        fabExp.show()
                        fabRefill.show()
                        fabMileage.show()
                        // The vehicle is read on each opening, so the tank switch button appears
                        // only while the current vehicle is bi-fuel.
                        val veh = FactoryVehicle.getCurrentVeh(requireContext())
                        if (veh.isBiFuel) {
                            fabSwitch.show()
                        }
                    }
                } else {
                    fabAdd.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_left))
                    if (needEventsFAB()) {
                        fabPattern.hide()
                        fabNote.hide()
                    }
                    if (needRecordsFAB()) {
                        fabExp.hide()
                        fabRefill.hide()
                        fabMileage.hide()
                        fabSwitch.hide()
                    }
                }
            }
        }
        // Each secondary button checks its group's flag again, so a button from a group the
        // subclass does not use does nothing.
        fabPattern.setOnClickListener {
            if (needEventsFAB()) onAddPatternClick()
        }
        fabNote.setOnClickListener {
            if (needEventsFAB()) onAddNoteClick()
        }
        fabExp.setOnClickListener {
            if (needRecordsFAB()) onAddExpensesClick()
        }
        fabRefill.setOnClickListener {
            if (needRecordsFAB()) onAddRefillClick()
        }
        fabMileage.setOnClickListener {
            if (needRecordsFAB()) onAddMileagePointClick()
        }
        fabSwitch.setOnClickListener {
            if (needRecordsFAB()) onSwitchTankClick()
        }

        initiated = true

        return view
    }

    /**
     * This screen ignores text results from dialogs.
     */
    override fun onTextEntered(action: MenuContext, text: String) {}

    override fun selectItem(position: Int) {
        // Stores the first fully visible row so that refreshList can scroll back there, and stores
        // the tapped index that item and itemRefill read.
        AddData.selectedPositionList[place.value] = (rvItems.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        AddData.selectedItemList[place.value] = position
        onListItemClick()
    }

    /**
     * Called for a tap and for the Edit context entry; the subclass opens the row selected through
     * item.
     */
    abstract fun onListItemClick()

    override fun selectLongItem(position: Int) {
        AddData.selectedPositionList[place.value] = (rvItems.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        AddData.selectedItemList[place.value] = position
        // The dialog is shown only if at least one entry exists. For example, a subclass with
        // editing off, copying off (the default) and no delete for this row gets 0 entries and no
        // dialog.
        if (prepareContextDialog(position) > 0) {
            dialogList.show(requireFragmentManager(), "dialogList")
        }
    }

    /**
     * Takes the position so that a subclass can refuse deletion for particular rows.
     */
    open fun existDeleteItem(position: Int): Boolean {
        return true
    }

    open fun existEditItem(): Boolean {
        return true
    }

    open fun existCopyItem(): Boolean {
        return false
    }

    /**
     * Adds entries in a fixed order (Edit, Duplicate, Delete), each tagged with its MenuContext
     * value, which onActionChosen maps back. Returns the number of entries.
     */
    private fun prepareContextDialog(position: Int): Int {
        val menu = ArrayList<Pair<Int, String>>()
        if (existEditItem()) {
            menu.add(Pair(MenuContext.CONTEXT_MENU_EDIT.value, resources.getString(R.string.edit)))
        }
        if (existCopyItem()) {
            menu.add(Pair(MenuContext.CONTEXT_MENU_DUPLICATE.value, resources.getString(R.string.duplicate)))
        }
        if (existDeleteItem(position)) {
            menu.add(Pair(MenuContext.CONTEXT_MENU_DELETE.value, resources.getString(R.string.delete)))
        }
        dialogList = DialogList.newInstance(this, MenuContext.CONTEXT_MENU_LIST, menu)
        return menu.size
    }

    override fun onActionChosen(action: MenuContext, value: Int) {
        // The int from the dialog is turned back into a MenuContext; any other value is ignored.
        when (MenuContext.NONE.forValue(value)) {
            MenuContext.CONTEXT_MENU_EDIT -> onListItemClick()
            MenuContext.CONTEXT_MENU_DELETE -> deleteWithConfirmationDialog()
            MenuContext.CONTEXT_MENU_DUPLICATE -> onListItemClickCopy()
            else -> {
            }
        }
    }

    open fun onListItemClickCopy() {}

    /**
     * Yes runs the subclass delete hook and then forces a refresh; No only closes the dialog.
     */
    private fun deleteWithConfirmationDialog() {
        val builder = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.delete_confirm)
                .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                    onListItemClickDelete()
                    refresh(true)
                }
                .setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> }
        val alert = builder.create()
        alert.show()
    }

    open fun onListItemClickDelete() {
        refresh(true)
    }

    /**
     * The place stored by getInstance is read back from the arguments here, so a recreated
     * fragment keeps its place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        (arguments?.getSerializable("place") as? Place)?.let { place = it }
    }

    /**
     * The menu is inflated only for places that DbSett says have options. Each item's visibility
     * is then decided per place, and the filter item shows if either the filter option or the tank
     * option exists.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val context = requireContext()
        if (DbSett.existOptions(context, place)) {
            inflater.inflate(R.menu.fragment_menu_items, menu)
            menu.findItem(R.id.fragment_menu_search).isVisible = DbSett.existSearchOption(place)
            menu.findItem(R.id.fragment_menu_info).isVisible = DbSett.existInfoOption(place)
            menu.findItem(R.id.fragment_menu_filter).isVisible = DbSett.existFilterOption(context, place) || DbSett.existTankOption(place)
            menu.findItem(R.id.fragment_menu_sort).isVisible = DbSett.existSortOption(place)
            // The tank item needs both the tank option and a bi-fuel current vehicle; its icon
            // reflects the current tankNumber.
            if (DbSett.existTankOption(place) && FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel) {
                menu.findItem(R.id.fragment_menu_tank).isVisible = true
                updateItemIcon(menu.findItem(R.id.fragment_menu_tank))
            } else {
                menu.findItem(R.id.fragment_menu_tank).isVisible = false
            }
            if (DbSett.existSearchOption(place)) {
                val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
                val searchView = menu.findItem(R.id.fragment_menu_search).actionView as SearchView
                searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
                // Submitting stores the query in AddData.stringSearch and opens
                // ActivityExpFromSearch with ACTION_SEARCH. Text changes return false, so the
                // SearchView keeps its default handling.
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        AddData.stringSearch = query
                        val intent = Intent(activity, ActivityExpFromSearch::class.java)
                        intent.action = Intent.ACTION_SEARCH
                        requireActivity().startActivity(intent)
                        return true
                    }

                    override fun onQueryTextChange(s: String): Boolean {
                        return false
                    }
                })
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Covers all three tank states, one icon each.
     */
    private fun updateItemIcon(item: MenuItem) {
        when (tankNumber) {
            TankNumber.FIRST -> item.setIcon(R.drawable.ic_action_tank_first)
            TankNumber.SECOND -> item.setIcon(R.drawable.ic_action_tank_second)
            TankNumber.BOTH -> item.setIcon(R.drawable.ic_action_tank_all)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragment_menu_info -> onClickInfo()
            R.id.fragment_menu_filter -> {
                // Places with the tank option get the fuel filter dialog, all others get the
                // expense filter. Both target this fragment, so their results come back here.
                if (DbSett.existTankOption(place)) {
                    val dialogFilterFuel = DialogFilterFuel.newInstance(place)
                    dialogFilterFuel.setTargetFragment(this, 0)
                    dialogFilterFuel.show(requireFragmentManager(), "DialogFilterFuel")
                } else {
                    val dialogFilterExp = DialogFilterExp.newInstance(activity, place)
                    dialogFilterExp.setTargetFragment(this, 0)
                    dialogFilterExp.show(requireFragmentManager(), "DialogFilterExp")
                }
            }
            R.id.fragment_menu_sort -> {
                val dialogSort = getDialogSort()
                // A subclass may return null, and then no sort dialog appears.
                dialogSort?.show(requireFragmentManager(), "DialogSort")
            }
            R.id.fragment_menu_tank -> {
                tankNumber = tankNumber.next()
                updateItemIcon(item)
                refresh(true)
            }
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    open fun onClickInfo() {}
    abstract fun getDialogSort(): DialogSort?

    fun refresh(force: Boolean) {
        // The filter is reread before the check, so filter.needUpdated sees the latest stored
        // settings.
        val vehicleId = FactoryVehicle.getCurrentVeh(requireContext()).id
        filter = FactorySett.getSettFilterForPlace(requireContext(), place, vehicleId)

        // onResume calls refresh(false). On the first call firstForce causes a load; after that a
        // load happens only when the AddData flag for this place or the filter asks for one.
        if (firstForce || force || needUpdate()) {
            firstForce = false
            setWaitStatus(true)
            AppSett.readPreference(requireActivity())
            setWaitStatus(true)
            // The spinner stays visible while the task waits list_update_delay milliseconds on
            // this thread's Handler before it starts.
            Handler().postDelayed({
                prepareItemsTask = PrepareItemsTask()
                prepareItemsTask!!.execute()
            }, resources.getInteger(R.integer.list_update_delay).toLong())
        }
    }

    /**
     * Runs on the main thread after loading. It hides the spinner, then shows either the list,
     * scrolled to the saved position for this place, or the error text.
     */
    fun refreshList() {
        setWaitStatus(false)
        if (items.isNotEmpty()) {
            tvError.visibility = View.GONE
            rvItems.visibility = View.VISIBLE
            setRecyclerListAdapter()
            rvItems.layoutManager!!.scrollToPosition(AddData.selectedPositionList[place.value])
        } else {
            tvError.visibility = View.VISIBLE
            rvItems.visibility = View.GONE
            // Clearing the adapter when there are no rows lets setRecyclerListAdapter attach it
            // again once rows come back.
            rvItems.adapter = null
        }

        if (DbSett.needUpdateToolbarAtCreating(place)) {
            // For example, 12 items with updateCountAtTitle true give a title followed by " (12)";
            // with no items there is no suffix.
            toolbar.title = getFragmentTitle() + (if (updateCountAtTitle() && items.isNotEmpty()) " (" + items.size + ")" else "")
        }
        onUpdated()
    }

    abstract fun getFragmentTitle(): String?

    open fun updateCountAtTitle(): Boolean {
        return true
    }

    /**
     * doInBackground starts from an empty list, so doItems fills items from scratch. If the
     * fragment has no activity the list stays empty and refreshList shows the error text.
     */
    inner class PrepareItemsTask : AsyncTask<Any?, Any?, Any?>() {

        override fun doInBackground(vararg params: Any?): Any? {
            items = arrayListOf()
            if (activity != null) { doItems() }
            return null
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            refreshList()
        }
    }

    abstract fun doItems()

    /**
     * Without a context no adapter is created, and setRecyclerListAdapter then attaches nothing
     * because adapter is still uninitialized.
     */
    open fun initRecyclerListAdapter() {
        val context = context ?: return
        @Suppress("UNCHECKED_CAST")
        adapter = RecyclerViewAdapterItems(context, items as MutableList<ItemListInterface>, this)
    }

    /**
     * Casts to RecyclerViewAdapterItems, so a subclass that builds a different adapter in
     * initRecyclerListAdapter must also override this method.
     */
    open fun attachRecyclerListAdapter() {
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerViewAdapterItems).setItems(items as MutableList<ItemListInterface>)
        adapter.notifyDataSetChanged()
    }

    /**
     * The first call creates the adapter and later calls reload it. It is set on rvItems only when
     * the view has none, which happens on the first display or after an empty list cleared it.
     */
    private fun setRecyclerListAdapter() {
        if (!::adapter.isInitialized) {
            initRecyclerListAdapter()
        } else {
            attachRecyclerListAdapter()
        }
        if (rvItems.adapter == null && ::adapter.isInitialized) {
            rvItems.adapter = adapter
        }
    }

    /**
     * When the page becomes visible after its view exists, the toolbar title is set without the
     * count, but only for places where DbSett asks for it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (initiated && isVisibleToUser && DbSett.needUpdateToolbar(place)) {
            requireActivity().findViewById<Toolbar>(R.id.toolbar).title = getFragmentTitle()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Each resume sends a screen view hit, registers the vehicle-change receiver if wanted and not
     * yet registered, and runs a non-forced refresh.
     */
    override fun onResume() {
        super.onResume()
        mTracker.setScreenName(getFragmentName())
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
        if (!brResetRegistered && updateAtVehicleChanged()) {
            brReset = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh(true)
                }
            }
            // Any broadcast with this action forces a full reload of the list.
            val intentFilter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_list_reset")
            requireActivity().registerReceiver(brReset, intentFilter, Context.RECEIVER_EXPORTED)
            brResetRegistered = true
        }
        refresh(false)
    }

    /**
     * Unregisters here so that the receiver is active only between onResume and onPause.
     */
    override fun onPause() {
        if (brResetRegistered) {
            requireActivity().unregisterReceiver(brReset)
            brResetRegistered = false
        }
        super.onPause()
    }

    /**
     * Each add action first taps fabAdd when the button group is in use, which closes the open
     * group, and then starts adding through AddData.doAction.
     */
    private fun onAddPatternClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        FactoryPattern.setAddingTask()
        AddData.doAction(requireActivity(), 16, 6)
    }

    private fun onAddNoteClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        FactoryNote.setAddingTask()
        AddData.doAction(requireActivity(), 42, 9)
    }

    /**
     * On a pattern screen the new expense is prefilled with the selected pattern's id; on a
     * statistics screen it is prefilled with that pattern's category. Other places start a plain
     * new expense.
     */
    fun onAddExpensesClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        when (place) {
            Place.F_SUB_EXPENSES_AT_PAT -> {
                FactoryExpense.setAddingTask()
                FactoryExpense.getItem(requireContext()).initPat(activity, FactoryPattern.getItem(requireActivity()).id)
                AddData.doAction(requireActivity(), 17, 3)
            }
            Place.F_SUB_EXPENSES_AT_STAT -> {
                FactoryExpense.setAddingTask()
                FactoryExpense.getItem(requireContext()).initCat(activity, FactoryPattern.getItem(requireActivity()).idCategory)
                AddData.doAction(requireActivity(), 17, 3)
            }
            else -> {
                FactoryExpense.setAddingTask()
                AddData.doAction(requireActivity(), 7, 3)
            }
        }
    }

    private fun onAddRefillClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        FactoryRefill.setAddingTask()
        AddData.doAction(requireActivity(), 1, 4)
    }

    /**
     * The dialog has no target fragment, so its result does not come back to this fragment.
     */
    private fun onAddMileagePointClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        val dialogAdd = DialogWaypointAdd()
        dialogAdd.setTargetFragment(null, 0)
        dialogAdd.show(requireFragmentManager(), "dlgAddWaypoint")
    }

    private fun onSwitchTankClick() {
        if (!needSingleFAB()) fabAdd.callOnClick()
        val dialogSwitch = DialogSwitchTank()
        dialogSwitch.setTargetFragment(null, 0)
        dialogSwitch.show(requireFragmentManager(), "dlgSwitchTank")
    }


    /**
     * Clears the update flag for this place and marks the filter as just updated, so needUpdate
     * stays false until one of them is set again.
     */
    open fun onUpdated() {
        AddData.needUpdateItems[place.value] = false
        filter.setJustUpdated()
    }

    /**
     * Showing the spinner hides both the list and the error text. Hiding it leaves those two for
     * refreshList to decide.
     */
    private fun setWaitStatus(needWait: Boolean) {
        pbWait.visibility = if (needWait) View.VISIBLE else View.GONE
        if (needWait) {
            rvItems.visibility = View.GONE
            tvError.visibility = View.GONE
        }
    }

    /**
     * True when another part of the app flagged this place or the filter reports a change.
     */
    open fun needUpdate(): Boolean {
        return (AddData.needUpdateItems[place.value]) || filter.needUpdated()
    }

    /**
     * adapter is lateinit, so calling this before the first non-empty load throws.
     */
    fun notifyDataChanged() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Syncs the adapter with the current items after a row is removed.
     */
    fun onItemDelete() {
        setRecyclerListAdapter()
    }

    abstract fun getFragmentName(): String?

    val item: ItemListInterface get() {
        // Reads the index saved by selectItem or selectLongItem; it must still be inside the
        // current items.
        return items[AddData.selectedItemList[place.value]] as ItemListInterface
    }

    val itemRefill: ItemRefill get() {
        // Same lookup as item, but the row must be an ItemRefill or the cast fails.
        return items[AddData.selectedItemList[place.value]] as ItemRefill
    }

    /**
     * Returning false skips the receiver, so this screen does not reload when the broadcast
     * arrives.
     */
    open fun updateAtVehicleChanged(): Boolean {
        return true
    }

}
