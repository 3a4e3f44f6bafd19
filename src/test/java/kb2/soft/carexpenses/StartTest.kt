/*
 * Walks a fresh install through the first-run wizard, then checks that one vehicle is stored under
 * the typed name, is shown as the toolbar subtitle, and that home shows the tabs and the refills
 * list.
 */
package kb2.soft.carexpenses

import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class StartTest {
    @Test
    fun firstRunWizardCreatesTheVehicleAndLandsOnHome() {
        val main = Steps.firstVehicle("Golf")
        assertEquals(listOf("Golf"), FactoryVehicle.getVehicles(main).map { it.title })
        assertEquals("Golf", main.supportActionBar?.subtitle)
        // Steps.fragment fails when the fragment is missing from the tree, so these two calls
        // check what home shows.
        Steps.fragment(main, FragmentTabs::class.java)
        Steps.fragment(main, FragmentRefills::class.java)
    }
}
