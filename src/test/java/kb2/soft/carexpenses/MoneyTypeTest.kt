/*
 * Runs a money type through add, edit, duplicate and delete from the money types list. It compares
 * two views after every save: the stored rows from FactoryMoneyType and the list shown to the
 * user. Each editor is a separate activity started with Host.next and saved through save(), which
 * closes it and waits, so the asserts see the finished state.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import kb2.soft.carexpenses.fragments.FragmentMoneyTypes
import kb2.soft.carexpenses.obj.moneytype.ActivityTabMoneyType
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class MoneyTypeTest {
    /**
     * Saving goes through the editor's menu, and closing it resumes main. settle then lets the
     * list and database catch up before anything is read.
     */
    private fun save(main: ActivityMain, editor: ActivityTabMoneyType) {
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        StatsSteps.settle()
    }

    /**
     * Turns each stored type into "title unit order equivalent equivalentOriginal" so a whole
     * table compares as one list.
     */
    private fun rates(main: ActivityMain) =
        FactoryMoneyType.getAll(main, false).map { "${it.title} ${it.unit} ${it.order} ${it.equivalent} ${it.equivalentOriginal}" }

    @Test
    fun addEditDuplicateAndDeleteMoneyType() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        StatsSteps.drawer(main, main.getString(R.string.mm_header_data), main.getString(R.string.money_types))
        val list = Steps.fragment(main, FragmentMoneyTypes::class.java)

        Host.click(list.requireView().findViewById<View>(R.id.fab_add))
        val add = Host.next(main, ActivityTabMoneyType::class.java)
        add.findViewById<EditText>(R.id.etMoneyTypeName).setText("Euro")
        add.findViewById<EditText>(R.id.etMoneyTypeUnit).setText("EUR")
        add.findViewById<EditText>(R.id.etMoneyTypeEqual).setText("1")
        add.findViewById<EditText>(R.id.etMoneyTypeEqualOrig).setText("1.1")
        save(main, add)
        // With order 0 the row reads "EUR 1.0 = 1.10 USD"; the original rate 1.1 is shown with two
        // decimals.
        assertEquals(listOf("Euro EUR 0 1.0 1.1"), rates(main))
        assertEquals("EUR 1.0 = 1.10 USD", StatsSteps.texts(StatsSteps.row(list, "Euro")).last())

        Host.click(StatsSteps.row(list, "Euro"))
        val edit = Host.next(main, ActivityTabMoneyType::class.java)
        // Order index 1 puts the amount first, so the row becomes "1.0 EUR = 1.10 USD" and the
        // stored order is 1.
        edit.findViewById<Spinner>(R.id.spMoneyTypeCurrencyOrder).setSelection(1)
        StatsSteps.settle()
        save(main, edit)
        assertEquals(listOf("Euro EUR 1 1.0 1.1"), rates(main))
        assertEquals("1.0 EUR = 1.10 USD", StatsSteps.texts(StatsSteps.row(list, "Euro")).last())

        // A duplicate with a zero rate keeps the rate at 1, as a new type has.
        StatsSteps.row(list, "Euro").performLongClick()
        StatsSteps.choose(main, main.getString(R.string.duplicate))
        val dup = Host.next(main, ActivityTabMoneyType::class.java)
        dup.findViewById<EditText>(R.id.etMoneyTypeName).setText("Euro cash")
        dup.findViewById<EditText>(R.id.etMoneyTypeEqualOrig).setText("0")
        save(main, dup)
        // The duplicate copies unit and order 1 from its source; only the title and rate were
        // changed.
        assertEquals(listOf("Euro EUR 1 1.0 1.1", "Euro cash EUR 1 1.0 1.0"), rates(main))
        assertEquals(listOf("Euro", "Euro cash"), list.items.map { (it as ItemMoneyType).title })

        StatsSteps.row(list, "Euro").performLongClick()
        StatsSteps.choose(main, main.getString(R.string.delete))
        // Delete asks for confirmation, and the positive answer removes only the source type.
        StatsSteps.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Euro cash EUR 1 1.0 1.0"), rates(main))
        assertEquals(listOf("Euro cash"), list.items.map { (it as ItemMoneyType).title })
    }
}
