/*
 * Drives the fuel calculator screen through the shared Steps and StatsSteps helpers, and checks
 * the unit conversions of UtilFuel directly. The first test seeds three refills, opens the
 * calculator from the drawer, and reads its preset inputs and two result fields after each edit,
 * so every assertion depends on the refills and edits made before it. The second test sets the
 * three unit settings in AppSett, which UtilFuel reads as global state, before each group of
 * conversions, so every call in a group uses the units last set.
 */
package kb2.soft.carexpenses

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.common.fuel.UnitMileage
import kb2.soft.carexpenses.common.fuel.UnitVolume
import kb2.soft.carexpenses.common.fuel.UtilFuel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class CalculatorTest {
    @Test
    fun calculatorWorksOutTripCostFromItsInputs() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        // Arguments are odometer, volume and cost: 35 l and 30 l over 500 km each give 7.00 and
        // 6.00 l/100 km, an average of 6.50, and the last refill prices fuel at 51 / 30 = 1.70.
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "35", "56")
        Steps.addRefill(main, "11000", "30", "51")
        StatsSteps.drawer(main, main.getString(R.string.mm_header_tools), main.getString(R.string.calculator) + " - " + main.getString(R.string.consumption))
        val v = Steps.fragment(main, FragmentCalculator::class.java).requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        fun results() = listOf(text(R.id.tvResult), text(R.id.tvResultSecond))
        // Presets: the average consumption and the last price of the refills.
        assertEquals(listOf("100", "6.50", "1.70"), listOf(text(R.id.etCalcMileage), text(R.id.etCalcVolumeMileage), text(R.id.etCalcVolumeCost)))
        // 100 km at 6.50 l/100 km needs 6.50 l, which at 1.70 costs 11.05; the first field holds
        // the cost and the second the volume.
        assertEquals(listOf("11.05", "6.50"), results())

        v.findViewById<EditText>(R.id.etCalcMileage).setText("300")
        // 300 km at 6.50 l/100 km is 19.50 l, which at 1.70 costs 33.15.
        assertEquals(listOf("33.15", "19.50"), results())
        v.findViewById<EditText>(R.id.etCalcVolumeMileage).setText("8")
        // 8 l/100 km over the 300 km kept from the edit above is 24.00 l, costing 40.80.
        assertEquals(listOf("40.80", "24.00"), results())

        // From the money spent: the volume it buys, then the distance that volume covers.
        v.findViewById<Spinner>(R.id.spCalcWay).setSelection(4)
        // Lets the spinner's selection reach the fragment before the cost is typed, so the result
        // is recalculated in the newly chosen way.
        StatsSteps.settle()
        v.findViewById<EditText>(R.id.etCalcCost).setText("34")
        // 34 / 1.70 = 20.00 l, and 20 l at 8 l/100 km covers 250 km.
        assertEquals(listOf("250", "20.00"), results())
    }

    @Test
    fun fuelUnitsConvert() {
        fun units(c: UnitConsumption, v: UnitVolume, m: UnitMileage) {
            AppSett.consumptionUnitModulator = c; AppSett.volumeUnitModulator = v; AppSett.mileageUnitModulator = m
        }
        units(UnitConsumption.L100KM, UnitVolume.L, UnitMileage.KM)
        // 30 l over 500 km is 30 / 500 × 100 = 6 l/100 km; calcVolume and calcMileage invert that
        // same ratio.
        assertEquals(6f, UtilFuel.calcConsumption(30f, 500f), 1e-4f)
        assertEquals(30f, UtilFuel.calcVolume(500f, 6f), 1e-4f)
        assertEquals(500f, UtilFuel.calcMileage(30f, 6f), 1e-3f)
        // Zero distance yields 0 rather than an infinite consumption.
        assertEquals(0f, UtilFuel.calcConsumption(30f, 0f))
        units(UnitConsumption.KML, UnitVolume.L, UnitMileage.KM)
        // In km/l the ratio is inverted: 500 / 40 = 12.5.
        assertEquals(12.5f, UtilFuel.calcConsumption(40f, 500f), 1e-4f)
        // Mixed units go through litres and kilometres: 10 l over 100 km is 10 l/100 km, 23.5 mpg.
        units(UnitConsumption.MPG_USA, UnitVolume.L, UnitMileage.KM)
        assertEquals(23.5f, UtilFuel.calcConsumption(10f, 100f), 1e-3f)
        assertEquals(10f, UtilFuel.calcVolume(100f, 23.5f), 1e-3f)
        assertEquals(100f, UtilFuel.calcMileage(10f, 23.5f), 1e-2f)
        units(UnitConsumption.L100KM, UnitVolume.G_USA, UnitMileage.MI)
        // 10 US gallons over 235.25 miles is about 37.85 l over 378.6 km, which reads as 10 l/100
        // km.
        assertEquals(10f, UtilFuel.calcConsumption(10f, 235.25f), 1e-2f)
        // 33.7 kWh, a US gallon's energy, over 100 mi is 100 MPGe.
        units(UnitConsumption.MPGE, UnitVolume.KWH, UnitMileage.MI)
        assertEquals(100f, UtilFuel.calcConsumption(33.7f, 100f), 1e-2f)
        // The same distance and volume read in every unit come back as the volume.
        for (c in UnitConsumption.values()) {
            units(c, UnitVolume.L, UnitMileage.KM)
            // forValue must map each entry's value back to that same entry, so a stored unit value
            // reads back as the unit it came from.
            assertEquals(c.name, 30f, UtilFuel.calcVolume(500f, UtilFuel.calcConsumption(30f, 500f)), 1e-2f)
            assertEquals(c.name, c, UnitConsumption.L100KM.forValue(c.value))
        }
    }
}
