/*
 * Shows one menu section as a swipeable set of tabs, picking the pager adapter from `place` on
 * every `reDraw`. `reDraw` sets the action bar subtitle. It then opens either the section's
 * default tab, the first time that section is shown, or the tab last saved in `AppSett`.
 * `storeSelectedItem` saves the current tab on pause and before each menu action that rebuilds the
 * pager, so the rebuild lands on the same tab. The options menu can cycle the fuel tank filter,
 * cycle the fuel chart period, or open the expense period dialog. `onResume` rebuilds only when
 * the per-place flag in `AddData.needUpdateItems` has been raised.
 */
package kb2.soft.carexpenses.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.FragmentCalculator
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.chart.ChartKind
import kb2.soft.carexpenses.chart.ChartTypeFuel
import kb2.soft.carexpenses.chart.FragmentChartBar
import kb2.soft.carexpenses.chart.FragmentChartLine
import kb2.soft.carexpenses.chart.FragmentChartPie
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.dialog.DialogPeriod
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.menu.ItemMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

/**
 * The `ctx` given at construction is used only by `getDefaultItem`; every other lookup goes
 * through `requireContext()` or `requireActivity()`.
 */
class FragmentTabs(val ctx: Context): Fragment() {

    /**
     * Assigned in `onViewCreated` and read in `onResume`, so it must not be touched before the
     * view exists.
     */
    private lateinit var mTracker: Tracker
    /**
     * Chooses the adapter, the visible menu items and which `AppSett` fields are read and written;
     * left at NONE it falls into every `else` branch, which means the parts adapter and the parts
     * settings.
     */
    var place: Place = Place.NONE

    private lateinit var mPager: ViewPager
    /**
     * Starts at BOTH for each new instance and changes only through the tank menu item; its value
     * is written into the fuel statistics card settings.
     */
    private var tankNumber: TankNumber = TankNumber.BOTH
    private lateinit var mIndicator: PagerTabStrip
    /**
     * Replaced with a new adapter on every `reDraw`, so pages are rebuilt from scratch each time.
     */
    private lateinit var mAdapter: FragmentStatePagerAdapter

    /**
     * Returns true only when it actually moved the pager. It returns false when the default index
     * is not below the adapter count or is already current. For example, HOME_EXP with no menu
     * override has default 2; with 4 tabs and page 0 showing, it scrolls to 2 and returns true. It
     * needs `mPager` and `mAdapter`, so it is valid only after `onViewCreated`.
     */
    fun setDefaultPositionIfNeed(): Boolean {
        if (getDefaultItem() < mAdapter.count) {
            if (mPager.currentItem != getDefaultItem()) {
                mPager.setCurrentItem(getDefaultItem(), true)
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // No menu items are inflated at all for places without options, so the `findItem` calls
        // below run only after a successful inflate.
        if (DbSett.existOptions(requireContext(), place)) {
            inflater.inflate(R.menu.fragment_tabs_menu, menu)
            // The tank item appears only for places with a tank option and a bi-fuel current
            // vehicle; its icon is synced to `tankNumber` because that state outlives the menu.
            if (DbSett.existTabTankOption(place) && FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel) {
                menu.findItem(R.id.fragment_tabs_menu_tank).isVisible = true
                updateItemIcon(menu.findItem(R.id.fragment_tabs_menu_tank))
            } else menu.findItem(R.id.fragment_tabs_menu_tank).isVisible = false
            // The period item is shown only for expense statistics and the fuel chart, the two
            // places handled in `onOptionsItemSelected`.
            menu.findItem(R.id.fragment_tabs_menu_period).isVisible = (place == Place.T_MENU_STAT_EXP || place == Place.T_MENU_CHART_FUEL)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragment_tabs_menu_period -> {
                // `reDraw` restores the stored tab once the default has been opened, so saving
                // first keeps the user on the same page after the rebuild.
                storeSelectedItem()
                if (place == Place.T_MENU_CHART_FUEL) {
                    // The fuel chart adapter takes the period at construction, so a new period
                    // takes effect only through the `reDraw` that follows.
                    AppSett.selectedChartFuelPeriod = AppSett.selectedChartFuelPeriod.next()
                    reDraw()
                }
                if (place == Place.T_MENU_STAT_EXP) {
                    // The dialog receives the current page and this fragment as its target with
                    // request code 0; no rebuild happens here.
                    DialogPeriod.newInstance(place, mPager.currentItem).also {
                        it.setTargetFragment(this, 0)
                        it.show(requireFragmentManager(), "DialogPeriod")
                    }
                }
            }
            R.id.fragment_tabs_menu_tank -> {
                storeSelectedItem()
                // The new tank value is written to card settings 0 and 1 of T_MENU_STAT_FUEL for
                // the current vehicle and saved. These are the same two positions the fuel
                // statistics adapter shows.
                tankNumber = tankNumber.next()
                for (i in 0..1) {
                    FactorySett.getSettCardsForPlace(requireContext(), Place.T_MENU_STAT_FUEL, i, FactoryVehicle.getCurrentVeh(requireContext()).id).also {
                        it.setParamForAllCards(tankNumber.value)
                        it.update()
                    }
                }
                updateItemIcon(item)
                reDraw()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Maps each of the three tank values to its icon; called both when the menu is built and after
     * each toggle.
     */
    private fun updateItemIcon(item: MenuItem) {
        when (tankNumber) {
            TankNumber.FIRST -> item.setIcon(R.drawable.ic_action_tank_first)
            TankNumber.SECOND -> item.setIcon(R.drawable.ic_action_tank_second)
            TankNumber.BOTH -> item.setIcon(R.drawable.ic_action_tank_all)
        }
    }

    //==============================================================================================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout must contain the `pager` and `indicator` ids looked up in
        // `onViewCreated`.
        return inflater.inflate(R.layout.pager, container, false)
    }

    companion object {

        /**
         * `place` is assigned directly on the new instance after construction, not passed through
         * the arguments bundle.
         */
        fun newInstance(ctx: Context, place: Place): FragmentTabs {
            val fm = FragmentTabs(ctx)
            fm.place = place
            return fm
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails if the application class is not `ApplicationAnalytics`.
        val application: ApplicationAnalytics = requireActivity().application as ApplicationAnalytics
        mTracker = application.defaultTracker

        mPager = view.findViewById<ViewPager>(R.id.pager)
        // Keeps one page on each side of the current one alive.
        mPager.offscreenPageLimit = 1
        mIndicator = view.findViewById<PagerTabStrip>(R.id.indicator)
        // Cleared each time the view is created, before the first `reDraw`.
        AddData.buffer_card_exist = false
        // Must come after `mPager` is assigned, because `reDraw` sets its adapter and current
        // item.
        reDraw()
    }


    override fun onResume() {
        // Each place reports its own screen name, built from a prefix supplied by `DbSett`.
        mTracker.setScreenName("FragmentTabs_" + DbSett.getScreenNamePrefix(place))
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
        // The flag is indexed by `place.value`; `reDraw` clears it, so a single request triggers
        // only one rebuild.
        if (AddData.needUpdateItems[place.value]) reDraw()
        super.onResume()
    }

    private fun reDraw() {
        // Cleared first, so a rebuild already under way satisfies any pending request for this
        // place.
        AddData.needUpdateItems[place.value] = false
        // The subtitle defaults to the vehicle title. Only the fuel chart replaces it, with a
        // period label; FUEL_DAY, for example, yields the period string, " - ", then the day
        // string.
        var title: String = FactoryVehicle.getCurrentVeh(requireContext()).title
        when (place) {
            Place.T_MENU_HOME_EXP -> {
                mAdapter = HomeExpFragmentAdapter(childFragmentManager)
            }
            Place.T_MENU_HOME_FUEL -> {
                mAdapter = HomeFuelFragmentAdapter(childFragmentManager)
            }
            Place.T_MENU_STAT_EXP -> {
                mAdapter = StatExpFragmentAdapter(childFragmentManager)
            }
            Place.T_MENU_STAT_FUEL -> {
                mAdapter = StatFuelFragmentAdapter(childFragmentManager)
            }
            Place.T_MENU_CHART_EXP -> {
                mAdapter = GraphExpFragmentAdapter(childFragmentManager)
            }
            Place.T_MENU_CHART_FUEL -> {
                mAdapter = ChartFuelFragmentAdapter(childFragmentManager, AppSett.selectedChartFuelPeriod)
                // Any period other than day or month is labelled as year.
                title = when (AppSett.selectedChartFuelPeriod) {
                    ChartKind.FUEL_DAY -> getString(R.string.period) + " - " + getString(R.string.day)
                    ChartKind.FUEL_MONTH -> getString(R.string.period) + " - " + getString(R.string.month)
                    else -> getString(R.string.period) + " - " + getString(R.string.year)
                }
            }
            else -> {
                mAdapter = PartsFragmentAdapter(childFragmentManager)
            }
        }
        (activity as AppCompatActivity).supportActionBar?.subtitle = title

        mPager.adapter = mAdapter
        // The first time a place is shown, its default tab opens and the opened flags are set.
        // After that, the stored tab is used, which `storeSelectedItem` keeps current.
        if (!doDefaultItemOpened()) {
            mPager.setCurrentItem(getDefaultItem(), true)
            setOpenDefaultItemAlready()
        } else mPager.setCurrentItem(getStoredSelectedItem(), true)
    }

    /**
     * A positive `needCheck` on the menu item is a 1-based tab index, so `needCheck` 3 gives tab
     * 2. Otherwise each place has a fixed fallback. The `!!` throws if no menu item exists for the
     * place.
     */
    private fun getDefaultItem(): Int {
        val itemMenu: ItemMenu = FactoryMenu.getItemMenuForAction(ctx, place)!!
        if (itemMenu.needCheck > 0) return itemMenu.needCheck - 1
        return when (place) {
            Place.T_MENU_HOME_EXP -> 2
            Place.T_MENU_HOME_FUEL -> 1
            Place.T_MENU_STAT_FUEL -> AppSett.DEFAULT_SELECTED_STAT_FUEL
            Place.T_MENU_STAT_EXP -> 1
            else -> 0
        }
    }

    /**
     * Places outside the seven listed save nothing; the value stored is the raw pager index.
     */
    private fun storeSelectedItem() {
        val p: ViewPager = mPager
        when (place) {
            Place.T_MENU_HOME_EXP -> AppSett.selectedHomeExp = p.currentItem
            Place.T_MENU_HOME_FUEL -> AppSett.selectedHomeFuel = p.currentItem
            Place.T_MENU_STAT_EXP -> AppSett.selectedStatExp = p.currentItem
            Place.T_MENU_STAT_FUEL -> AppSett.selectedStatFuel = p.currentItem
            Place.T_MENU_CHART_EXP -> AppSett.selectedChartExp = p.currentItem
            Place.T_MENU_CHART_FUEL -> AppSett.selectedChartFuel = p.currentItem
            Place.T_MENU_PARTS -> AppSett.selectedParts = p.currentItem
            else -> {}
        }
    }

    /**
     * Places not listed, NONE included, read the parts flag.
     */
    private fun doDefaultItemOpened(): Boolean {
        // if user opened once - returns true and call storedSelectedItem
        return when (place) {
            Place.T_MENU_HOME_EXP -> AppSett.selectedHomeExpAlready
            Place.T_MENU_HOME_FUEL -> AppSett.selectedHomeFuelAlready
            Place.T_MENU_STAT_EXP -> AppSett.selectedStatExpAlready
            Place.T_MENU_STAT_FUEL -> AppSett.selectedStatFuelAlready
            Place.T_MENU_CHART_EXP -> AppSett.selectedChartExpAlready
            Place.T_MENU_CHART_FUEL -> AppSett.selectedChartFuelAlready
            else -> AppSett.selectedPartsAlready
        }
    }

    /**
     * Marks this place and every place after it in the order home expenses, home fuel, stat
     * expenses, stat fuel, chart expenses, chart fuel, parts. If stat expenses is opened first,
     * the five flags from stat expenses through parts are set, while the two home places still
     * open their default tab on first visit.
     */
    private fun setOpenDefaultItemAlready() {
        when (place) {
            Place.T_MENU_HOME_EXP -> {
                AppSett.selectedHomeExpAlready = true
                AppSett.selectedHomeFuelAlready = true
                AppSett.selectedStatExpAlready = true
                AppSett.selectedStatFuelAlready = true
                AppSett.selectedChartExpAlready = true
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            Place.T_MENU_HOME_FUEL -> {
                AppSett.selectedHomeFuelAlready = true
                AppSett.selectedStatExpAlready = true
                AppSett.selectedStatFuelAlready = true
                AppSett.selectedChartExpAlready = true
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            Place.T_MENU_STAT_EXP -> {
                AppSett.selectedStatExpAlready = true
                AppSett.selectedStatFuelAlready = true
                AppSett.selectedChartExpAlready = true
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            Place.T_MENU_STAT_FUEL -> {
                AppSett.selectedStatFuelAlready = true
                AppSett.selectedChartExpAlready = true
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            Place.T_MENU_CHART_EXP -> {
                AppSett.selectedChartExpAlready = true
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            Place.T_MENU_CHART_FUEL -> {
                AppSett.selectedChartFuelAlready = true
                AppSett.selectedPartsAlready = true
            }
            else -> AppSett.selectedPartsAlready = true
        }
    }

    /**
     * Returns the index saved by `storeSelectedItem`; places not listed read the parts value.
     */
    private fun getStoredSelectedItem(): Int {
        return when (place) {
            Place.T_MENU_HOME_EXP -> AppSett.selectedHomeExp
            Place.T_MENU_HOME_FUEL -> AppSett.selectedHomeFuel
            Place.T_MENU_STAT_EXP -> AppSett.selectedStatExp
            Place.T_MENU_STAT_FUEL -> AppSett.selectedStatFuel
            Place.T_MENU_CHART_EXP -> AppSett.selectedChartExp
            Place.T_MENU_CHART_FUEL -> AppSett.selectedChartFuel
            else -> AppSett.selectedParts
        }
    }

    override fun onPause() {
        // Saves the tab before leaving, so the next `reDraw` from `onViewCreated` or `onResume`
        // restores it.
        storeSelectedItem()
        super.onPause()
    }
//==============================================================================================


    private inner class HomeExpFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The string array sets both the tab count and the titles, so it must have one entry per
         * tab handled in `getItem`.
         */
        private val tabsContent = requireActivity().resources.getStringArray(R.array.home_exp_array)

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getItem(position: Int): Fragment {
            // Positions 0 to 2 are fixed; any other position shows the events list.
            when (position) {
                0 -> return FragmentItems.getInstance(Place.F_SUB_REFILLS_AT_HOME)
                1 -> return FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_HOME)
                2 -> return FragmentCards.newInstance(Place.C_SUB_HOME_EXP, 0)
                else -> {
                    return FragmentItems.getInstance(Place.F_SUB_EVENTS_AT_HOME)
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Return A Tab Title At The Current Position
            return tabsContent[position]
        }

    }
    //=================== FUEL ==========================================================================
    private inner class HomeFuelFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The tab count comes from this array; positions past 2 all show the calculator.
         */
        private val tabsContent = requireActivity().resources.getStringArray(R.array.home_fuel_one_array)

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getItem(position: Int): Fragment {
            // Positions 1 and 2 show the home fuel cards with settings index 0 and 1.
            when (position) {
                0 -> return FragmentItems.getInstance(Place.F_SUB_REFILLS_AT_HOME)
                1 -> return FragmentCards.newInstance(Place.C_SUB_HOME_FUEL, 0)
                2 -> return FragmentCards.newInstance(Place.C_SUB_HOME_FUEL, 1)
            }
            return FragmentCalculator()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabsContent[position]
        }

    }

    //=============== GRAPHICS ==========================================================================
    private inner class GraphExpFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The count and titles come from this array; positions 4 and up all become expense line
         * charts.
         */
        private val tabsContent = resources.getStringArray(R.array.graph_exp_header_array)

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getItem(position: Int): Fragment {
            // Position 0 is a bar chart, 1 to 3 are pie charts that receive their own position,
            // and 4, 5 and beyond fall through to the same line chart call.
            when (position) {
                0 -> return FragmentChartBar.newInstance(position, true, CardKind.EXP, touched = true, toasted = false)
                1, 2, 3 -> return FragmentChartPie.newInstance(position, true)
                4, 5 -> return FragmentChartLine.newInstance(position, false, true, CardKind.EXP, ChartKind.EXP)
            }
            return FragmentChartLine.newInstance(position, false, true, CardKind.EXP, ChartKind.EXP)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabsContent[position]
        }
    }
    //=============== STATISTICS EXPENSES ==========================================================================
    private inner class StatExpFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // The count comes from stored card settings for the current vehicle and is queried on
            // every call, so it follows changes made elsewhere.
            return FactorySett.getPositionCountForPlace(requireContext(), Place.T_MENU_STAT_EXP, FactoryVehicle.getCurrentVeh(requireContext()).id)
        }

        override fun getItem(position: Int): Fragment {
            // The pager position doubles as the card settings index for expense statistics.
            return FragmentCards.newInstance(Place.T_MENU_STAT_EXP, position)
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Settings and titles are reloaded on each title request, and the list is indexed by
            // position.
            val sett = FactorySett.getSettCards(requireContext(), Place.T_MENU_STAT_EXP, FactoryVehicle.getCurrentVeh(requireContext()).id)
            return (FactorySett.getTitlesForSettCards(requireContext(), sett))[position]
        }
    }
    //=================== FILLS ========================================================================
    private inner class StatFuelFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val contentExpenses = arrayOf(requireActivity().resources.getString(R.string.calculator),
                                              requireActivity().resources.getString(R.string.summary),
                                              requireActivity().resources.getString(R.string.detail))
        /**
         * These two titles set the count, so only settings positions 0 and 1 are shown, the same
         * two the tank toggle updates.
         */
        private val contentRefills = arrayOf(requireActivity().resources.getString(R.string.overview),
                                             requireActivity().resources.getString(R.string.detail))
        override fun getCount(): Int = contentRefills.size

        override fun getItem(position: Int) = FragmentCards.newInstance(Place.T_MENU_STAT_FUEL, position)

        override fun getPageTitle(position: Int): CharSequence = contentRefills[position]
    }
    //=============== FRAGMENT ADAPTER ==========================================================================
    private inner class PartsFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Position 0 lists parts in use; every other position lists all parts.
         */
        private val tabsContent = requireActivity().resources.getStringArray(R.array.parts_title_array)

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getItem(position: Int): Fragment = if (position == 0) FragmentItems.getInstance(Place.F_MENU_PARTS_USED) else FragmentItems.getInstance(Place.F_MENU_PARTS_ALL)

        override fun getPageTitle(position: Int): CharSequence = tabsContent[position]
    }

 //=============== CHART FUEL ==========================================================================
    private inner class ChartFuelFragmentAdapter(fm: FragmentManager, private val typeChart: ChartKind) : FragmentStatePagerAdapter(fm) {
        private val tabsContent = resources.getStringArray(R.array.graph_fuel_header_array)

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getItem(position: Int): Fragment {
            when (position) {
                // Positions 0 to 6 each select one `ChartTypeFuel` value, and all use the same
                // flags and period.
                0 -> return FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, typeChart)
                1 -> return FragmentChartLine.newInstance(ChartTypeFuel.VOLUME.value, true, false, CardKind.FUEL, typeChart)
                2 -> return FragmentChartLine.newInstance(ChartTypeFuel.PRICE.value, true, false, CardKind.FUEL, typeChart)
                3 -> return FragmentChartLine.newInstance(ChartTypeFuel.COST.value, true, false, CardKind.FUEL, typeChart)
                4 -> return FragmentChartLine.newInstance(ChartTypeFuel.TRIP_COST.value, true, false, CardKind.FUEL, typeChart)
                5 -> return FragmentChartLine.newInstance(ChartTypeFuel.COST_TOTAL.value, true, false, CardKind.FUEL, typeChart)
                6 -> return FragmentChartLine.newInstance(ChartTypeFuel.MILEAGE_ADD.value, true, false, CardKind.FUEL, typeChart)
            }
            // Position 7 and beyond show total mileage; the second argument is false only for the
            // year period.
            return FragmentChartLine.newInstance(ChartTypeFuel.MILEAGE_TOTAL.value, typeChart != ChartKind.FUEL_YEAR, false, CardKind.FUEL, typeChart)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabsContent[position]
        }
    }

}
