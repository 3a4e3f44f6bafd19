/*
 * Runs an interactive fuel calculator screen. The user picks one of five calculation modes and
 * fills numeric fields, either by typing or by choosing presets from spinners, and two result
 * labels are recomputed from those fields. updateView builds every spinner and its listener, shows
 * only the input rows the chosen mode needs, attaches one shared text watcher to each input and
 * then runs calculation once. After that, every edit reaches calculation through the watcher,
 * which turns empty or non-numeric text into zero before writing formatted results. Preset prices,
 * trip costs, consumptions and remaining volume come from AddData.calcFuel at index tankNumber,
 * which the tank menu button cycles for bi-fuel vehicles.
 */
package kb2.soft.carexpenses

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.UtilFuel
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class FragmentCalculator : Fragment() {
    /**
     * All view fields are lateinit and are bound in onCreateView, so updateView and calculation
     * must not run before it; setUserVisibleHint checks isVisible for that reason.
     */
    private lateinit var spCalcWay: Spinner
    private lateinit var spCalcMileage: Spinner
    private lateinit var spCalcVolume: Spinner
    private lateinit var spCalcCost: Spinner
    private lateinit var spCalcVolumeCost: Spinner
    private lateinit var spCalcMileageCost: Spinner
    private lateinit var spCalcVolumeMileage: Spinner
    private lateinit var etCalcMileage: EditText
    private lateinit var etCalcVolume: EditText
    private lateinit var etCalcCost: EditText
    private lateinit var etCalcVolumeCost: EditText
    private lateinit var etCalcMileageCost: EditText
    private lateinit var etCalcVolumeMileage: EditText
    private lateinit var tvCalcMileageUnit: TextView
    private lateinit var tvCalcVolumeUnit: TextView
    private lateinit var tvCalcCostUnit: TextView
    private lateinit var tvCalcVolumeCostUnit: TextView
    private lateinit var tvCalcMileageCostUnit: TextView
    private lateinit var tvCalcVolumeMileageUnit: TextView
    private lateinit var tvResultHeader: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvResultUnit: TextView
    private lateinit var tvResultSecondHeader: TextView
    private lateinit var tvResultSecond: TextView
    private lateinit var tvResultSecondUnit: TextView

    /**
     * Each row groups an input field with its preset spinner and unit label; the mode spinner's
     * listener toggles row visibility so only the fields the current formula reads are shown.
     */
    private lateinit var trCalcMileage: TableRow
    private lateinit var trCalcVolume: TableRow
    private lateinit var trCalcCost: TableRow
    private lateinit var trCalcVolumeCost: TableRow
    private lateinit var trCalcMileageCost: TableRow
    private lateinit var trCalcVolumeMileage: TableRow

    /**
     * calculation does nothing while this is false; it becomes true only near the end of
     * updateView, after every adapter, listener and watcher is in place.
     */
    private var accessToCalc = false
    /**
     * Index into AddData.calcFuel that chooses whose statistics feed the presets; the icon code
     * reads 2 as all tanks, 1 as the second and 0 as the first. It starts at 2 unless newInstance
     * sets another value.
     */
    private var tankNumber = 2
    private lateinit var mTracker: Tracker
    /**
     * Re-entrance flag for the watcher: it is set before calculation runs and cleared at its end,
     * so a text change arriving while a run is in progress does not start a second one.
     */
    private var change = false

    /**
     * One watcher is shared by all six input fields and only afterTextChanged acts, so an edit in
     * any field recomputes both results.
     */
    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            if (!change) {
                change = true
                calculation()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The request must come before the menu callbacks; without it onCreateOptionsMenu is never
        // called for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The tank selector only matters for a bi-fuel vehicle, so for other vehicles nothing is
        // inflated and the fragment adds no items to the menu.
        if (FactoryVehicle.getCurrentVeh(requireActivity()).isBiFuel) {
            inflater.inflate(R.menu.fragment_menu_items, menu)
            // The shared menu resource also carries search, info, filter and sort actions; here
            // every one of them is hidden so that only the tank button remains.
            menu.findItem(R.id.fragment_menu_search).isVisible = false
            menu.findItem(R.id.fragment_menu_info).isVisible = false
            menu.findItem(R.id.fragment_menu_filter).isVisible = false
            menu.findItem(R.id.fragment_menu_sort).isVisible = false
            val btn = menu.findItem(R.id.fragment_menu_tank)
            // The icon mirrors the current tankNumber, so a recreated menu shows the same tank
            // state that onOptionsItemSelected last set.
            btn.setIcon(if (tankNumber == 2) R.drawable.ic_action_tank_all else if (tankNumber == 1) R.drawable.ic_action_tank_second else R.drawable.ic_action_tank_first)
            menu.findItem(R.id.fragment_menu_info).isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.fragment_menu_tank) {
            // Pre-increment then wrap: 2 becomes 0, 0 becomes 1 and 1 becomes 2, giving the cycle
            // first, second, all.
            if (++tankNumber > 2) {
                tankNumber = 0
            }
            item.setIcon(if (tankNumber == 2) R.drawable.ic_action_tank_all else if (tankNumber == 1) R.drawable.ic_action_tank_second else R.drawable.ic_action_tank_first)
            // updateView rebuilds the spinners, so presets such as average price and remaining
            // volume are reloaded from the newly chosen tank's statistics and the results are
            // recomputed.
            updateView()
        }
        // The super result is returned even after the tank item was handled here, so the selection
        // is not reported as consumed by this fragment.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fView: View = inflater.inflate(R.layout.fragment_calculator, container, false)
        // The tracker is fetched here because onResume uses it to send the screen view and runs
        // after this method in the lifecycle.
        val application = requireActivity().application as ApplicationAnalytics
        mTracker = application.getDefaultTracker()
        spCalcWay = fView.findViewById(R.id.spCalcWay)
        spCalcMileage = fView.findViewById(R.id.spCalcMileage)
        spCalcVolume = fView.findViewById(R.id.spCalcVolume)
        spCalcCost = fView.findViewById(R.id.spCalcCost)
        spCalcVolumeCost = fView.findViewById(R.id.spCalcVolumeCost)
        spCalcMileageCost = fView.findViewById(R.id.spCalcMileageCost)
        spCalcVolumeMileage = fView.findViewById(R.id.spCalcVolumeMileage)
        etCalcMileage = fView.findViewById(R.id.etCalcMileage)
        etCalcVolume = fView.findViewById(R.id.etCalcVolume)
        etCalcCost = fView.findViewById(R.id.etCalcCost)
        etCalcVolumeCost = fView.findViewById(R.id.etCalcVolumeCost)
        etCalcMileageCost = fView.findViewById(R.id.etCalcMileageCost)
        etCalcVolumeMileage = fView.findViewById(R.id.etCalcVolumeMileage)
        tvCalcMileageUnit = fView.findViewById(R.id.tvCalcMileageUnit)
        tvCalcVolumeUnit = fView.findViewById(R.id.tvCalcVolumeUnit)
        tvCalcCostUnit = fView.findViewById(R.id.tvCalcCostUnit)
        tvCalcVolumeCostUnit = fView.findViewById(R.id.tvCalcVolumeCostUnit)
        tvCalcMileageCostUnit = fView.findViewById(R.id.tvCalcMileageCostUnit)
        tvCalcVolumeMileageUnit = fView.findViewById(R.id.tvCalcVolumeMileageUnit)
        tvResultHeader = fView.findViewById(R.id.tvResultHeader)
        tvResult = fView.findViewById(R.id.tvResult)
        tvResultUnit = fView.findViewById(R.id.tvResultUnit)
        tvResultSecondHeader = fView.findViewById(R.id.tvResultSecondHeader)
        tvResultSecond = fView.findViewById(R.id.tvResultSecond)
        tvResultSecondUnit = fView.findViewById(R.id.tvResultSecondUnit)

        trCalcMileage = fView.findViewById(R.id.trCalcMileage)
        trCalcVolume = fView.findViewById(R.id.trCalcVolume)
        trCalcCost = fView.findViewById(R.id.trCalcCost)
        trCalcVolumeCost = fView.findViewById(R.id.trCalcVolumeCost)
        trCalcMileageCost = fView.findViewById(R.id.trCalcMileageCost)
        trCalcVolumeMileage = fView.findViewById(R.id.trCalcVolumeMileage)
        // Runs only after every view field above is bound, because it writes to all of them.
        updateView()
        return fView
    }

    override fun onResume() {
        mTracker.setScreenName("FragmentCalculator")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

        // The view is rebuilt on resume only when AddData.needUpdFCalculator has been raised, not
        // on every resume.
        if (AddData.needUpdFCalculator) {
            updateView()
        }
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is true only when the fragment is added and its view is attached, so the
        // lateinit views are bound before updateView touches them; a hint arriving earlier is
        // ignored and onResume handles the pending update.
        if (isVisible) {
            if (AddData.needUpdFCalculator) {
                updateView()
            }
        }
    }

    private fun updateView() {
        // Cleared first, so the flag records that this rebuild has picked up the current data.
        AddData.needUpdFCalculator = false
        tvCalcMileageUnit.text = AppSett.unitMileage
        tvCalcVolumeUnit.text = AppSett.unitVolume
        tvCalcCostUnit.text = AppSett.unitCurrency
        tvCalcVolumeCostUnit.text = AppSett.unitPrice
        tvCalcMileageCostUnit.text = AppSett.unitTripCost
        tvCalcVolumeMileageUnit.text = AppSett.unitConsumption

        // This order must match the CALC_ constants, because the selected position is stored
        // directly as calc_way: 0 volume required, 1 trip cost, 2 trip cost II, 3 distance, 4
        // distance II.
        val list = listOf(
            resources.getString(R.string.volume_requred),
            resources.getString(R.string.trip_cost),
            resources.getString(R.string.trip_cost) + " II",
            resources.getString(R.string.distance_possible),
            resources.getString(R.string.distance_possible) + " II"
        )
        val adapter = CustomSpinnerAdapter(requireActivity(), list)
        spCalcWay.adapter = adapter
        spCalcWay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // This writes the companion field, so the chosen mode is shared by every instance
                // of the fragment.
                calc_way = position
                when (position) {
                    // Distance, fuel price and consumption are shown; the main result is the fuel
                    // cost, with the needed volume as the second value.
                    CALC_StoCV -> {
                        trCalcMileage.visibility = View.VISIBLE
                        trCalcVolumeCost.visibility = View.VISIBLE
                        trCalcVolumeMileage.visibility = View.VISIBLE
                        trCalcVolume.visibility = View.GONE
                        trCalcCost.visibility = View.GONE
                        trCalcMileageCost.visibility = View.GONE
                        tvResultHeader.text = resources.getText(R.string.cost_refuel)
                        tvResultUnit.text = AppSett.unitCurrency
                        tvResultSecondHeader.text = resources.getText(R.string.volume_requred)
                        tvResultSecondUnit.text = AppSett.unitVolume
                    }

                    // Same as CALC_StoCV, except the price row is swapped for the trip cost row,
                    // because calculation takes cost as distance times trip cost instead of volume
                    // times price.
                    CALC_StoCVII -> {
                        trCalcMileage.visibility = View.VISIBLE
                        trCalcVolumeCost.visibility = View.GONE
                        trCalcVolumeMileage.visibility = View.VISIBLE
                        trCalcVolume.visibility = View.GONE
                        trCalcCost.visibility = View.GONE
                        trCalcMileageCost.visibility = View.VISIBLE
                        tvResultHeader.text = resources.getText(R.string.cost_refuel)
                        tvResultUnit.text = AppSett.unitCurrency
                        tvResultSecondHeader.text = resources.getText(R.string.volume_requred)
                        tvResultSecondUnit.text = AppSett.unitVolume
                    }

                    // Same inputs as CALC_StoCV; only the two results trade places, with volume
                    // first and cost second.
                    CALC_StoVC -> {
                        trCalcMileage.visibility = View.VISIBLE
                        trCalcVolumeCost.visibility = View.VISIBLE
                        trCalcVolumeMileage.visibility = View.VISIBLE
                        trCalcVolume.visibility = View.GONE
                        trCalcCost.visibility = View.GONE
                        trCalcMileageCost.visibility = View.GONE
                        tvResultHeader.text = resources.getText(R.string.volume_requred)
                        tvResultUnit.text = AppSett.unitVolume
                        tvResultSecondHeader.text = resources.getText(R.string.cost_refuel)
                        tvResultSecondUnit.text = AppSett.unitCurrency
                    }

                    // Starts from a known volume instead of a distance: volume, price and
                    // consumption rows are shown, and the results are the reachable distance plus
                    // the cost of that volume.
                    CALC_VtoSC -> {
                        trCalcMileage.visibility = View.GONE
                        trCalcVolumeCost.visibility = View.VISIBLE
                        trCalcVolumeMileage.visibility = View.VISIBLE
                        trCalcVolume.visibility = View.VISIBLE
                        trCalcCost.visibility = View.GONE
                        trCalcMileageCost.visibility = View.GONE
                        tvResultHeader.text = resources.getText(R.string.distance_possible)
                        tvResultUnit.text = AppSett.unitMileage
                        tvResultSecondHeader.text = resources.getText(R.string.cost_refuel)
                        tvResultSecondUnit.text = AppSett.unitCurrency
                    }

                    // Starts from an amount of money: cost, price and consumption rows are shown,
                    // giving the reachable distance and the volume that money buys.
                    CALC_CtoSV -> {
                        trCalcMileage.visibility = View.GONE
                        trCalcVolumeCost.visibility = View.VISIBLE
                        trCalcVolumeMileage.visibility = View.VISIBLE
                        trCalcVolume.visibility = View.GONE
                        trCalcCost.visibility = View.VISIBLE
                        trCalcMileageCost.visibility = View.GONE
                        tvResultHeader.text = resources.getText(R.string.distance_possible)
                        tvResultUnit.text = AppSett.unitMileage
                        tvResultSecondHeader.text = resources.getText(R.string.volume_requred)
                        tvResultSecondUnit.text = AppSett.unitVolume
                    }

                    else -> {}
                }
                // Recomputes at once, because switching mode changes which fields are read even
                // though no text changed.
                calculation()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Position 1, CALC_StoCV, is selected every time updateView runs, so a rebuild replaces
        // whatever mode was chosen before once the listener fires.
        spCalcWay.setSelection(1)

        val adapterMileage = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_mileage).toList(),
            resources.getText(R.string.distance).toString()
        )
        spCalcMileage.adapter = adapterMileage
        spCalcMileage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // The spinner acts as a quick-fill: it copies the chosen array entry into the
                // editable field, and the watcher on that field then recomputes.
                val mileage = resources.getStringArray(R.array.calc_mileage)
                etCalcMileage.setText(mileage[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Position 5 of the calc_mileage array gives the initial distance.
        spCalcMileage.setSelection(5)

        val adapterVolume = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_volume).toList(),
            resources.getText(R.string.volume).toString()
        )
        spCalcVolume.adapter = adapterVolume
        spCalcVolume.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                val volume = resources.getStringArray(R.array.calc_volume)
                // the first entry is replaced by the volume remaining in the selected tank
                volume[0] =
                    UtilFormat.getAsDigitDef(AddData.calcFuel[tankNumber].stat.volRest)
                // The array is read fresh on every selection, so the remaining-volume entry
                // reflects the tank selected at that moment.
                etCalcVolume.setText(volume[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Position 0 is the remaining-volume entry, so the volume field starts from what is left
        // in the selected tank.
        spCalcVolume.setSelection(0)

        val adapterCost = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_cost).toList(),
            resources.getText(R.string.cost_refuel).toString()
        )
        spCalcCost.adapter = adapterCost
        spCalcCost.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                val cost = resources.getStringArray(R.array.calc_cost)
                etCalcCost.setText(cost[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spCalcCost.setSelection(3)

        val adapterVolumeCost = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_volume_price).toList(),
            resources.getText(R.string.volume_cost).toString()
        )
        spCalcVolumeCost.adapter = adapterVolumeCost
        spCalcVolumeCost.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // Position 0 maps to the tank's average price and 1 to its last price; the
                // spinner's label array must list them in that order, because this array has only
                // these two slots.
                val cost = floatArrayOf(
                    AddData.calcFuel[tankNumber].stat.priceAverage,
                    AddData.calcFuel[tankNumber].stat.priceLast
                )
                etCalcVolumeCost.setText(UtilFormat.getAsMoneyDef(cost[position]))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Defaults to the last price.
        spCalcVolumeCost.setSelection(1)

        val adapterMileageCost = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_trip_cost).toList(),
            resources.getText(R.string.trip_cost).toString()
        )
        spCalcMileageCost.adapter = adapterMileageCost
        spCalcMileageCost.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // Same two-slot mapping as the price spinner: position 0 is the average trip cost
                // and 1 is the last one.
                val tripCost = floatArrayOf(
                    AddData.calcFuel[tankNumber].stat.tripCostAverage,
                    AddData.calcFuel[tankNumber].stat.tripCostLast
                )

                etCalcMileageCost.setText(UtilFormat.getAsMoneyDef(tripCost[position]))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Defaults to the last trip cost.
        spCalcMileageCost.setSelection(1)

        val adapterVolumeMileage = CustomSpinnerAdapter(
            requireContext(),
            resources.getStringArray(R.array.calc_consumption).toList(),
            resources.getText(R.string.consumption).toString()
        )
        spCalcVolumeMileage.adapter = adapterVolumeMileage
        spCalcVolumeMileage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // Same two-slot mapping for consumption; the selection below starts at 0, the
                // average.
                val cons = floatArrayOf(
                    AddData.calcFuel[tankNumber].stat.consumptionAverage,
                    AddData.calcFuel[tankNumber].stat.consumptionLast
                )
                etCalcVolumeMileage.setText(UtilFormat.getAsDigitDef(cons[position]))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spCalcVolumeMileage.setSelection(0)

        // Every input shares the watcher, so any change to one of these fields, including text
        // written by a preset listener, leads to calculation.
        etCalcMileage.addTextChangedListener(watcher)
        etCalcVolume.addTextChangedListener(watcher)
        etCalcCost.addTextChangedListener(watcher)
        etCalcVolumeCost.addTextChangedListener(watcher)
        etCalcMileageCost.addTextChangedListener(watcher)
        etCalcVolumeMileage.addTextChangedListener(watcher)
        // calculation is allowed only now that every field it reads is wired up; the call below
        // makes the results match the defaults straight away.
        accessToCalc = true
        calculation()
    }

    /**
     * Reads the inputs the current calc_way needs, derives the missing quantities and writes both
     * result labels; fields hidden by the current mode are not read.
     */
    private fun calculation() {
        if (accessToCalc) {
            var mileage = 0.0f
            var volume = 0.0f
            var cost: Float
            // Each input is parsed the same way: empty text, or text that UtilString.checkDigit
            // rejects, becomes 0f, and anything else goes through toFloat. Price, trip cost and
            // consumption are read up front because several modes share them; an empty price
            // therefore gives a cost of 0.
            val volCost =
                if (etCalcVolumeCost.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcVolumeCost.text.toString())
                        .not()
                ) 0f else etCalcVolumeCost.text.toString().toFloat()) else 0f
            val mileageCost =
                if (etCalcMileageCost.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcMileageCost.text.toString())
                        .not()
                ) 0f else etCalcMileageCost.text.toString().toFloat()) else 0f
            val consumption =
                if (etCalcVolumeMileage.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcVolumeMileage.text.toString())
                        .not()
                ) 0f else etCalcVolumeMileage.text.toString().toFloat()) else 0f

            // A calc_way with no matching branch leaves both result labels untouched.
            when (calc_way) {
                CALC_StoVC -> {
                    mileage =
                        if (etCalcMileage.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcMileage.text.toString())
                                .not()
                        ) 0f else etCalcMileage.text.toString().toFloat()) else 0f
                    // Example: if calcVolume returns 8 for the entered distance and consumption
                    // and the price is 50, the cost is 8 × 50 = 400, and the volume is shown
                    // first.
                    volume = UtilFuel.calcVolume(mileage, consumption)
                    cost = volume * volCost
                    tvResult.text = UtilFormat.getAsDigit(volume)
                    tvResultSecond.text = UtilFormat.getAsMoney(cost)
                }
                CALC_StoCV -> {
                    mileage =
                        if (etCalcMileage.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcMileage.text.toString())
                                .not()
                        ) 0f else etCalcMileage.text.toString().toFloat()) else 0f
                    volume = UtilFuel.calcVolume(mileage, consumption)
                    // Same formula as CALC_StoVC, but the cost is the main result and the volume
                    // the second.
                    cost = volume * volCost
                    tvResult.text = UtilFormat.getAsMoney(cost)
                    tvResultSecond.text = UtilFormat.getAsDigit(volume)
                }
                CALC_StoCVII -> {
                    mileage =
                        if (etCalcMileage.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcMileage.text.toString())
                                .not()
                        ) 0f else etCalcMileage.text.toString().toFloat()) else 0f
                    volume = UtilFuel.calcVolume(mileage, consumption)
                    // Here the cost ignores the fuel price: a distance of 100 with a trip cost of
                    // 3 gives 300, while the volume from consumption is still shown as the second
                    // result.
                    cost = mileage * mileageCost
                    tvResult.text = UtilFormat.getAsMoney(cost)
                    tvResultSecond.text = UtilFormat.getAsDigit(volume)
                }
                CALC_VtoSC -> {
                    volume =
                        if (etCalcVolume.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcVolume.text.toString())
                                .not()
                        ) 0f else etCalcVolume.text.toString().toFloat()) else 0f
                    // Example: a volume of 40 at price 50 costs 40 × 50 = 2000; the distance is
                    // whatever calcMileage returns for 40 and the entered consumption.
                    mileage = UtilFuel.calcMileage(volume, consumption)
                    cost = volume * volCost
                    tvResult.text = UtilFormat.getAsMileage(mileage)
                    tvResultSecond.text = UtilFormat.getAsMoney(cost)
                }
                CALC_CtoSV -> {
                    cost = if (etCalcCost.text.toString().isNotEmpty()) (if (UtilString.checkDigit(etCalcCost.text.toString())
                            .not()
                    ) 0f else etCalcCost.text.toString().toFloat()) else 0f
                    // Skipped when the price is 0, so no division by zero happens, and volume
                    // stays at its initial 0 when passed to calcMileage. Example: cost 1000 at
                    // price 50 gives a volume of 20.
                    if (volCost != 0f) volume = cost / volCost
                    mileage = UtilFuel.calcMileage(volume, consumption)
                    tvResult.text = UtilFormat.getAsMileage(mileage)
                    tvResultSecond.text = UtilFormat.getAsDigit(volume)
                }
            }
            // Reopens the watcher for the next edit; this is reached only when accessToCalc is
            // true.
            change = false
        }
    }

    companion object {
        /**
         * These values equal the positions in the mode list built in updateView.
         */
        private const val CALC_StoVC = 0
        private const val CALC_StoCV = 1
        private const val CALC_StoCVII = 2
        private const val CALC_VtoSC = 3
        private const val CALC_CtoSV = 4
        /**
         * The current mode lives in the companion, so every instance reads and writes the same
         * value; it stays at CALC_StoVC until the mode spinner reports a selection.
         */
        private var calc_way = 0


        /**
         * Sets the starting tank index. Callers should pass 0, 1 or 2, because the value indexes
         * AddData.calcFuel and drives the menu icon cycle.
         */
        fun newInstance(tank_number: Int): FragmentCalculator {
            return FragmentCalculator().also {
                it.tankNumber = tank_number
            }
        }
    }
}
