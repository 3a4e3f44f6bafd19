/*
 * Shows a staggered grid of cards for one Place and position, loading the card settings off the
 * main thread and redrawing when background broadcasts arrive. Each reload goes through
 * wantUpdateCardsView, which starts a PrepareCardsTask: doItems fetches the settings in the
 * background, then rearrangeCard on the main thread shows either the error text or the adapter and
 * scrolls to the saved position. Shared state in AddData links this fragment to the rest of the
 * app: needUpdateItems and selectedPositionList are indexed by place.value, and itemSettCards is
 * handed over there before the tuning activity starts. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts refresh the cards only while the fragment is resumed.
 */
package kb2.soft.carexpenses.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.RecyclerViewCards
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.dialog.DialogSwitchTank
import kb2.soft.carexpenses.dialog.DialogWaypointAdd
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivityCardsTune
import kb2.soft.carexpenses.tool.UtilView

class FragmentCards : Fragment() {

    /**
     * Set by newInstance and restored from the arguments in onCreate. place.value indexes the
     * AddData arrays, and place also picks the broadcast actions and whether the add button shows.
     */
    var place: Place = Place.NONE
    var position = 0

    var adapter: RecyclerViewCards? = null
    private lateinit var rvItems: RecyclerView
    private lateinit var tvError: TextView

    private lateinit var fabAdd: FloatingActionButton
    private lateinit var fabAddPattern: FloatingActionButton
    private lateinit var fabAddNote: FloatingActionButton
    private lateinit var fabAddExpense: FloatingActionButton
    private lateinit var fabRefill: FloatingActionButton
    private lateinit var fabWayPoint: FloatingActionButton
    private lateinit var fabTankSwitch: FloatingActionButton

    private var fabMenuOpened = false

    /**
     * Starts at BOTH and cycles through next() from the tank menu item; its value is written into
     * every card's parameter and chooses the item's icon.
     */
    private var tankNumber = TankNumber.BOTH

    /**
     * Null until the first background load finishes; when it is null or holds no cards,
     * rearrangeCard shows the error text instead of the list.
     */
    private var itemSettCards: ItemSettCards? = null

    lateinit var pbWait: ProgressBar

    private lateinit var br: BroadcastReceiver
    /**
     * Guards the receiver so onResume registers it once and onPause unregisters it only after a
     * registration.
     */
    private var brRegistered = false

    private lateinit var tracker: Tracker
    private var initiated = false

    /**
     * The latest reload task; a new request cancels the previous one first.
     */
    private var prepareItemsTask: PrepareCardsTask? = null

    companion object {

        /**
         * Stores place and position both in fields and in the arguments bundle, because a fragment
         * recreated by the system is built with the empty constructor and only the arguments
         * survive; onCreate reads them back.
         */
        fun newInstance(place: Place, position: Int): FragmentCards {
            val fragmentItems = FragmentCards()
            fragmentItems.place = place
            fragmentItems.position = position
            val args = Bundle()
            args.putSerializable("place", place)
            args.putInt("position", position)
            fragmentItems.arguments = args
            return fragmentItems
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recyclerview_fab_5, container, false)
        val application = requireActivity().application as ApplicationAnalytics
        tracker = application.defaultTracker

        tvError = view.findViewById(R.id.tvError)
        tvError.visibility = View.GONE
        rvItems = view.findViewById(R.id.rvItems)
        rvItems.visibility = View.GONE

        // Tapping the empty-state text opens the same tuning screen as the menu entry, passing the
        // current settings through AddData because the intent carries none.
        tvError.setOnClickListener {
            AddData.itemSettCards = itemSettCards
            val intent = Intent(activity, ActivityCardsTune::class.java)
            startActivity(intent)
        }

        pbWait = view.findViewById(R.id.pbWait)
        pbWait.visibility = View.GONE

        fabAdd = view.findViewById(R.id.fab_add)
        fabAddPattern = view.findViewById(R.id.fab_pattern)
        fabAddNote = view.findViewById(R.id.fab_note)
        fabAddExpense = view.findViewById(R.id.fab_exp)
        fabRefill = view.findViewById(R.id.fab_fuel)
        fabWayPoint = view.findViewById(R.id.fab_mileage)
        fabTankSwitch = view.findViewById(R.id.fab_switch)

        // The secondary buttons start hidden; the fabAdd toggle below shows some of them.
        fabAddPattern.hide()
        fabAddNote.hide()
        fabAddExpense.hide()
        fabRefill.hide()
        fabWayPoint.hide()
        fabTankSwitch.hide()

        // Toggles the add menu: opening rotates fabAdd and shows the refill and waypoint buttons,
        // plus the tank switch only for a bi-fuel current vehicle; closing rotates it back and
        // hides them again.
        fabAdd.setOnClickListener {
            fabMenuOpened = !fabMenuOpened
            if (fabMenuOpened) {
                fabAdd.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_right))
                fabRefill.show()
                fabWayPoint.show()
                if (FactoryVehicle.getCurrentVeh(requireActivity()).isBiFuel) {
                    fabTankSwitch.show()
                }
            } else {
                fabAdd.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_left))
                fabAddExpense.hide()
                fabRefill.hide()
                fabWayPoint.hide()
                fabTankSwitch.hide()
            }
        }

        fabAddExpense.setOnClickListener { onAddExpensesClick() }
        fabRefill.setOnClickListener { onAddRefillClick() }
        fabWayPoint.setOnClickListener { onAddMileagePointClick() }
        fabTankSwitch.setOnClickListener { onSwitchTankClick() }

        // The first load is started here, as soon as the views exist, rather than waiting for
        // onResume.
        initiated = true
        wantUpdateCardsView()
        return view
    }

    private fun needSingleFAB(): Boolean {
        return false
    }

    private fun wantUpdateCardsView() {
        // Cancelling with interruption means a stale task that has not finished never reaches
        // onPostExecute, so only the newest load is applied to the views by rearrangeCard.
        if (prepareItemsTask != null) {
            prepareItemsTask?.cancel(true)
        }
        prepareItemsTask = PrepareCardsTask()
        prepareItemsTask?.execute()
    }

    private fun onAddExpensesClick() {
        // The sub-buttons are shown only while the menu is open, so calling fabAdd's click first
        // flips the toggle and closes the menu before the action starts.
        fabAdd.callOnClick()

        FactoryExpense.setAddingTask()
        AddData.doAction(requireActivity(), 7, 3)
    }

    private fun onAddRefillClick() {
        fabAdd.callOnClick()

        FactoryRefill.setAddingTask()
        AddData.doAction(requireActivity(), 1, 4)
    }

    private fun onAddMileagePointClick() {
        fabAdd.callOnClick()

        val dialogFragment = DialogWaypointAdd()
        // No target fragment is set, so the dialog has no direct link back to this fragment.
        dialogFragment.setTargetFragment(null, 0)
        dialogFragment.show(requireFragmentManager(), "dlgAddWayPoint")
    }

    private fun onSwitchTankClick() {
        fabAdd.callOnClick()

        val dialogFragment = DialogSwitchTank()
        dialogFragment.setTargetFragment(null, 0)
        dialogFragment.show(requireFragmentManager(), "dlgSwitchTank")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enables onCreateOptionsMenu for this fragment. Reading the arguments restores place and
        // position after recreation; the getInt default keeps the current value when the key is
        // missing, and a missing or mistyped place leaves the field unchanged.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            (args.getSerializable("place") as? Place)?.let { place = it }
            position = args.getInt("position", position)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the layout manager with the column count for the new configuration, since the
        // existing StaggeredGridLayoutManager keeps its old span count.
        val integerRes = UtilView.getDisplayColumns(activity)
        val layoutManager: RecyclerView.LayoutManager = StaggeredGridLayoutManager(integerRes, StaggeredGridLayoutManager.VERTICAL)
        rvItems.layoutManager = layoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_cards_menu, menu)
        // The tank item is shown only when the place supports a tank option and the current
        // vehicle is bi-fuel; its icon then mirrors tankNumber.
        if (DbSett.existTankOption(place) && FactoryVehicle.getCurrentVeh(requireActivity()).isBiFuel) {
            menu.findItem(R.id.fragment_cards_menu_tank).isVisible = true
            val item = menu.findItem(R.id.fragment_cards_menu_tank)
            updateItemIcon(item)
        } else {
            menu.findItem(R.id.fragment_cards_menu_tank).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.fragment_cards_menu_tune) {
            AddData.itemSettCards = itemSettCards
            val intent = Intent(activity, ActivityCardsTune::class.java)
            startActivity(intent)
        } else if (id == R.id.fragment_cards_menu_tank) {
            // Cycling the tank applies the new value to every card, saves the settings with
            // update, refreshes the icon and reloads the cards so they are recomputed for that
            // tank.
            tankNumber = tankNumber.next()
            itemSettCards?.setParamForAllCards(tankNumber.value)
            itemSettCards?.update()
            updateItemIcon(item)

            wantUpdateCardsView()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateItemIcon(item: MenuItem) {
        when (tankNumber) {
            TankNumber.FIRST -> item.setIcon(R.drawable.ic_action_tank_first)
            TankNumber.SECOND -> item.setIcon(R.drawable.ic_action_tank_second)
            TankNumber.BOTH -> item.setIcon(R.drawable.ic_action_tank_all)
        }
    }

    override fun onPause() {
        if (rvItems.layoutManager != null) {
            // findFirstCompletelyVisibleItemPositions fills one entry per column of the array
            // sized here; index 0 keeps the first column's top fully visible card, which
            // rearrangeCard later scrolls back to. If no card in that column is fully visible, the
            // entry is RecyclerView.NO_POSITION.
            val colCount = UtilView.getDisplayColumns(activity)
            val positions = IntArray(colCount)
            AddData.selectedPositionList[place.value] = (rvItems.layoutManager as StaggeredGridLayoutManager?)!!.findFirstCompletelyVisibleItemPositions(positions)[0]
        }
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        tracker.setScreenName("FragmentCards_" + DbSett.getScreenNamePrefix(place))
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        // Reloads when another screen flagged this place, when the loaded settings report they
        // need updating, or when nothing has been loaded yet; otherwise the cards from the last
        // load stay as they are.
        if (AddData.needUpdateItems[place.value]) {
            wantUpdateCardsView()
        } else if (itemSettCards != null) {
            if (itemSettCards!!.needUpdated()) {
                wantUpdateCardsView()
            }
        } else {
            wantUpdateCardsView()
        }

        if (!brRegistered) {
            // Every broadcast in the filter leads to updateView, which refreshes the attached
            // adapter.
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateView()
                }
            }
            // Both fuel actions are always included; the place then adds its own actions and sets
            // fabAdd's visibility, with T_MENU_STAT_EXP the one listed place that hides it. Places
            // not listed keep only the two fuel actions.
            val intFilt = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel")
            intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel_charts")
            when (place) {
                Place.C_SUB_HOME_EXP -> {
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_calc_starting")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel_charts")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_exp")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_event")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts")
                    fabAdd.show()
                }
                Place.T_MENU_STAT_EXP -> {
                    fabAdd.hide()
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_calc_starting")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_exp")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts")
                }
                Place.C_SUB_HOME_FUEL, Place.T_MENU_STAT_FUEL -> {
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_calc_starting")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel")
                    intFilt.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel_charts")
                    fabAdd.show()
                }
                else -> {}
            }
            // Registered as exported with the activity, and paired with the unregister in onPause
            // through brRegistered.
            requireActivity().registerReceiver(br, intFilt, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    /**
     * Runs on the task's background thread. The old settings are marked just updated before being
     * replaced by a fresh load for this place, position and current vehicle id; with no context,
     * as when the fragment is detached, the field keeps its previous value.
     */
    fun doItems() {
        if (itemSettCards != null) {
            itemSettCards?.setJustUpdated()
        }
        if (context != null) {
            itemSettCards = FactorySett.getSettCardsForPlace(requireActivity(), place, position, FactoryVehicle.getCurrentVeh(context!!).id)
        }
    }

    private fun rearrangeCard() {
        // A null or empty card list shows the clickable error text and drops the adapter.
        // Otherwise every card is marked not updated so it is recomputed when bound, the adapter
        // is set or refreshed, and the list scrolls to the position saved in onPause. Both
        // branches clear this place's update flag.
        if (itemSettCards == null || itemSettCards!!.cards.size <= 0) {
            tvError.visibility = View.VISIBLE
            rvItems.visibility = View.GONE
            rvItems.adapter = null
            onUpdated()
        } else {
            tvError.visibility = View.GONE
            rvItems.visibility = View.VISIBLE
            for (i in itemSettCards!!.cards.indices) {
                itemSettCards!!.cards[i].setNotUpdated()
            }
            setRecyclerListAdapter()
            rvItems.layoutManager!!.scrollToPosition(AddData.selectedPositionList[place.value])
            onUpdated()
        }
    }

    private fun onUpdated() {
        // Clearing the flag tells onResume and updateView that this place's cards match the latest
        // load.
        AddData.needUpdateItems[place.value] = false
    }

    private fun setRecyclerListAdapter() {
        // An existing adapter is reused by swapping in the new card list and redrawing everything;
        // the first call also creates the grid layout manager with the display's column count.
        if (adapter != null) {
            adapter!!.setItems(itemSettCards!!.cards)
            adapter!!.notifyDataSetChanged()
        } else {
            val integerRes = UtilView.getDisplayColumns(activity)
            val layoutManager: RecyclerView.LayoutManager = StaggeredGridLayoutManager(integerRes, StaggeredGridLayoutManager.VERTICAL)
            rvItems.layoutManager = layoutManager
            adapter = RecyclerViewCards(rvItems, requireActivity(), itemSettCards!!.cards, true, place, position)
            rvItems.adapter = adapter
        }
    }

    private fun updateView() {
        // A flagged place gets a full reload in the background, while the code below still
        // refreshes the current adapter at once.
        if (AddData.needUpdateItems[place.value]) {
            wantUpdateCardsView()
        }
        if (rvItems.adapter != null) {
            // An empty list or a size mismatch needs a full redraw, since per-item notifications
            // only fit when positions match. Example: five cards and an adapter count of five,
            // with only card 2 not updated and able to update now, gives a single
            // notifyItemChanged(2).
            if (itemSettCards!!.cards.size <= 0 || itemSettCards!!.cards.size != rvItems.adapter!!.itemCount) {
                rvItems.adapter!!.notifyDataSetChanged()
            } else {
                // refresh only the cards that are stale and ready to be redrawn
                for (i in itemSettCards!!.cards.indices) {
                    if (!itemSettCards!!.cards[i].isUpdated()) {
                        if (itemSettCards!!.cards[i].canUpdatedNow()) {
                            rvItems.adapter!!.notifyItemChanged(i)
                        }
                    }
                }
            }
        }

        // The add button stays hidden on T_MENU_STAT_EXP, matching onResume.
        if (place != Place.T_MENU_STAT_EXP) {
            fabAdd.show()
        }
    }

    /**
     * Inner class so doInBackground and onPostExecute can reach the fragment's fields;
     * onPostExecute runs on the main thread, where rearrangeCard may touch the views.
     */
    inner class PrepareCardsTask : AsyncTask<Any?, Any?, Any?>() {
        override fun onPostExecute(o: Any?) {
            super.onPostExecute(o)
            rearrangeCard()
        }

        override fun doInBackground(vararg params: Any?): Any? {
            doItems()
            return null
        }
    }
}
