/*
 * Checks the fuel figures the app computes after each saved refill. These are the consumption and
 * trip cost of each stored refill, the averages held in AddData.calcFuel, and the texts of the
 * refills list. Each test adds refills in mileage order, giving mileage, volume and cost, lets the
 * recalculation settle, and then compares worked numbers.
 */
package kb2.soft.carexpenses

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.fragments.FragmentCards
import kb2.soft.carexpenses.fragments.FragmentRefills
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The fuel rules the refill jobs rest on, as the recalculation after each save (AddData.result →
 * ServiceCalc → CalcFuel) stores them in the refills and shows them in the list.
 */
@RunWith(AppRunner::class)
class FuelRulesTest {
    /**
     * Reads the chosen tank's consumption from each stored refill, in the order VehSteps.stored
     * gives them.
     */
    private fun consumptions(main: ActivityMain, tank: TankNumber = TankNumber.BOTH) =
        VehSteps.stored(main).map { it.consumptions[tank.value] }

    /**
     * The statistics from the last recalculation, held per tank in AddData.calcFuel.
     */
    private fun stat(tank: TankNumber = TankNumber.BOTH) = AddData.calcFuel[tank.value].stat

    private fun shown(main: ActivityMain) =
        VehSteps.rows(Steps.fragment(main, FragmentRefills::class.java), R.id.tvMileage, R.id.tvConsumption, R.id.tvTripCost)

    @Test
    fun consumptionIsTheFuelOfAFullTankOverTheDistanceSinceTheLastFullTank() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "30", "45")
        Steps.addRefill(main, "11100", "33", "49.5")
        VehSteps.settle()

        // Worked: 30 l over 500 km is 6 l/100 km and 33 l over 600 km is 5.5; the first refill has
        // nothing before it. Trip cost per km is 45/500 = 0.09 and 49.5/600 = 0.0825, shown as
        // 0.08. The average is 63 l over 1100 km, about 5.73. The list shows the newest refill
        // first.
        assertEquals(listOf(0f, 6f, 5.5f), consumptions(main))
        assertEquals(listOf(0f, 0.09f, 0.0825f), VehSteps.stored(main).map { it.tripCost })
        assertEquals(63f / 1100 * 100, stat().consumptionAverage, 0.001f)
        assertEquals(listOf(listOf("11,100 (+600) km", "5.50 l/100 km", "0.08 USD/km"), listOf("10,500 (+500) km", "6.00 l/100 km", "0.09 USD/km"),
            listOf("10,000 km", "", "")), shown(main))
    }

    @Test
    fun partialRefillsCountTowardTheNextFullTank() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10300", "20", "30", full = false)
        Steps.addRefill(main, "10600", "15", "22.5", full = false)
        Steps.addRefill(main, "11000", "25", "37.5")
        Steps.addRefill(main, "11200", "10", "15", full = false)
        VehSteps.settle()

        // 20 + 15 + 25 over 1000 km; the partial refills before the full one show its figure
        assertEquals(listOf(0f, 6f, 6f, 6f, 0f), consumptions(main))
        // The trailing partial refill at 11200 has no full tank after it, so it gets 0 and stays
        // out of the average.
        assertEquals(6f, stat().consumptionAverage, 0.001f)
    }

    @Test
    fun aMissedRefillLeavesItsStretchOutOfTheFigures() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        VehSteps.addRefill(main, "10500", "30", "45", missed = true)
        Steps.addRefill(main, "11000", "35", "52.5")
        VehSteps.settle()

        // The missed refill at 10500 cuts the stretch, so only 35 l over 500 km counts: 7 l/100
        // km, and 52.5/500 = 0.105 per km.
        assertEquals(listOf(0f, 0f, 7f), consumptions(main))
        // the figures of the home cards and statistics of a one-tank vehicle
        assertEquals(7f, stat().consumptionAverage, 0.001f)
        assertEquals(0.105f, stat().tripCostAverage, 0.0001f)
        val card = VehSteps.texts(Steps.fragment(main, FragmentCards::class.java).requireView())
        assertEquals(listOf(main.getString(R.string.consumption), main.getString(R.string.consumption_average_short), "7.00"), card.take(3))
        assertEquals(listOf("10,500 (+500) km", "", ""), shown(main)[1])
    }

    @Test
    fun twoTanksAreCountedApart() {
        val main = VehSteps.biFuelVehicle("Bifuel")
        VehSteps.addRefill(main, "10000", "40", "60", fuelType = "Petrol 95")
        VehSteps.addRefill(main, "10100", "30", "24", fuelType = "LPG")
        VehSteps.addRefill(main, "10500", "30", "45", fuelType = "Petrol 95")
        VehSteps.addRefill(main, "10700", "40", "32", fuelType = "LPG")

        // petrol: 30 l over 10000..10500; gas: 40 l over 10100..10700
        assertEquals(6f, VehSteps.stored(main)[2].consumptions[TankNumber.FIRST.value], 0.001f)
        assertEquals(40f / 6, VehSteps.stored(main)[3].consumptions[TankNumber.SECOND.value], 0.001f)
        assertEquals(6f, stat(TankNumber.FIRST).consumptionAverage, 0.001f)
        assertEquals(40f / 6, stat(TankNumber.SECOND).consumptionAverage, 0.001f)

        // the refills list's tank button shows one tank's refills
        VehSteps.drawer(main, main.getString(R.string.refills))
        // One tap of the tank item leaves only the two petrol refills, newest first.
        shadowOf(main).clickMenuItem(R.id.fragment_menu_tank)
        VehSteps.settle()
        assertEquals(listOf(listOf("10,500 (+500) km", "6.00 l/100 km"), listOf("10,000 km", "")),
            VehSteps.rows(Steps.fragment(main, FragmentRefills::class.java), R.id.tvMileage, R.id.tvConsumption))
    }
}
