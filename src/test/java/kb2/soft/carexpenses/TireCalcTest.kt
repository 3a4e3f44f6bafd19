/*
 * Checks the tire-size calculator that the refill editor opens from its tire icon. Before Pro is
 * bought, the icon sends the user to the Pro screen; after the purchase, the calculator opens as
 * the dialog tagged dlg_tire. Each test first runs calculatorAfterBuyingPro from
 * ExpenseSteps.upgradedApp. One test checks that the dialog is gone after the editor is recreated
 * and reopens with its default. The other types tire sizes and checks the coefficient stored on
 * the saved refill.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The tire-size calculator of the refill editor: Pro only. */
@RunWith(AppRunner::class)
class TireCalcTest {
    private fun openCalculator(editor: ActivityTabRefill) {
        Host.click(editor.findViewById(R.id.ivFuelTireCalc))
        ExpenseSteps.answer(DialogInterface.BUTTON_NEGATIVE) // "calculator"
    }

    /** A new refill's editor with the calculator open: it sends a user without Pro to buy it first. */
    private fun calculatorAfterBuyingPro(main: ActivityMain): ActivityTabRefill {
        ExpenseSteps.drawer(main, "Refills")
        Host.click(Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById(R.id.fab_add))
        val editor = Host.next(main, ActivityTabRefill::class.java)
        openCalculator(editor)
        val pro = Host.next(editor, ActivityPro::class.java)
        // The gate chose the Pro screen while the flag was still off at this point.
        assertFalse(AppConfig.pro)
        ExpenseSteps.buyPro(pro)
        Host.close(pro, editor)
        // The first reopen after the purchase still lands on the Pro screen, which is closed
        // again; only the third tap reaches the calculator.
        openCalculator(editor)
        Host.close(Host.next(editor, ActivityPro::class.java), editor) // the Pro screen finds the purchase
        openCalculator(editor)
        return editor
    }

    @Test
    fun openCalculatorClosesWhenTheEditorIsRotated() {
        val main = ExpenseSteps.upgradedApp()
        val editor = calculatorAfterBuyingPro(main)
        val again = Host.recreate(editor)
        // The recreated activity's fragment manager holds no dlg_tire fragment, so the calculator
        // does not come back by itself.
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("dlg_tire"))
        openCalculator(again)
        // Reopened with nothing typed, the button shows the coefficient title with 1.0.
        assertEquals(main.getString(R.string.veh_mil_coef_title) + " = 1.0", Host.dialog(again, "dlg_tire").requireView().findViewById<Button>(R.id.btnTireCalc).text.toString())
    }

    @Test
    fun tireCalculatorIsProOnlyAndSetsTheRefillCoefficient() {
        val main = ExpenseSteps.upgradedApp()
        val editor = calculatorAfterBuyingPro(main)
        val calc = Host.dialog(editor, "dlg_tire").requireView()
        // 185/55 R15 fitted with 195/65 R15
        calc.findViewById<EditText>(R.id.etTireWidthUsed).setText("195")
        calc.findViewById<EditText>(R.id.etTireHeightUsed).setText("65")
        // Only the fitted tire's width and height are typed; the button text already carries the
        // coefficient that is stored later.
        assertEquals(main.getString(R.string.veh_mil_coef_title) + " = 1.085", calc.findViewById<Button>(R.id.btnTireCalc).text.toString())
        // Tapping the button hands the coefficient to the refill being edited, as the final
        // assertion shows.
        Host.click(calc.findViewById(R.id.btnTireCalc))
        Steps.fillRefill(editor, "16000", "40", "2000", true)
        // This save goes through the toolbar menu item, not the fab.
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        // Exactly one refill must exist, and its coefficient must equal the shown 1.085 within
        // 0.0001.
        assertEquals(1.085f, FactoryRefill.getAll(main).single().mileageCoefficient, 0.0001f)
    }
}
