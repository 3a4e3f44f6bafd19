/*
 * Drives the expense screens end to end on a database written in the older format and upgraded at
 * launch. Each test starts the app through ExpenseSteps.upgradedApp, or writes the old database
 * itself. It then walks the drawer, lists, editors and dialogs, and checks both what the screens
 * show and what FactoryExpense reads back from the database. The lists load after a delay, so
 * ExpenseSteps.settle runs after each step that reloads one; without it a check would see the old
 * rows. Editors are reached with Host.next and left with Host.close back to the screen that opened
 * them.
 */
package kb2.soft.carexpenses

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogPatAdd
import kb2.soft.carexpenses.fragments.FragmentExpenses
import kb2.soft.carexpenses.fragments.FragmentPatterns
import kb2.soft.carexpenses.obj.pattern.ActivityTabPattern
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.expense.ActivityExpFromSearch
import kb2.soft.carexpenses.obj.expense.ActivityTabExpense
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Expenses on a database of the older version: add, edit, duplicate, delete, browse. */
@RunWith(AppRunner::class)
class ExpenseTest {
    /**
     * Reads vehicle 1's expenses straight from the database in date-then-mileage order, so the
     * checks see what was saved rather than what a list shows. Callers pick the newest record with
     * maxBy on id.
     */
    private fun expenses(): List<ItemExpense> =
        FactoryExpense.getFilteredSorted(RuntimeEnvironment.getApplication(), "date,mileage", "vehicle=?", arrayOf("1"), false)

    /**
     * Takes the last visible text of each row as its name; a row with no visible text makes last()
     * throw.
     */
    private fun names(list: FragmentExpenses) = ExpenseSteps.rows(list).map { ExpenseSteps.texts(it).last() }

    /** Patterns, the pattern [name], its expenses page, the add button: the expense editor. */
    private fun editorFromPattern(main: ActivityMain, name: String): ActivityTabPattern {
        ExpenseSteps.drawer(main, "Patterns")
        Host.click(ExpenseSteps.row(Steps.fragment(main, FragmentPatterns::class.java), name))
        val pattern = Host.next(main, ActivityTabPattern::class.java)
        // Page index 1 is the pattern's expenses page; settle lets its list load before its add
        // button is looked up.
        pattern.findViewById<ViewPager>(R.id.pager).currentItem = 1
        ExpenseSteps.settle()
        Host.click(Steps.fragment(pattern, FragmentExpenses::class.java).requireView().findViewById(R.id.fab_add))
        // Returns the pattern screen, not the editor: callers take the editor with Host.next and
        // later close it back to this screen.
        return pattern
    }

    @Test
    fun addExpenseFromPatternPageSavesIt() {
        val main = ExpenseSteps.upgradedApp()
        val pattern = editorFromPattern(main, "Brake pads")
        val editor = Host.next(pattern, ActivityTabExpense::class.java)
        editor.findViewById<EditText>(R.id.etExpName).setText("Front pads")
        editor.findViewById<EditText>(R.id.etExpMileage).setText("16000")
        editor.findViewById<EditText>(R.id.etExpCostPart).setText("70")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, pattern)
        // Lets the pattern's expenses list reload, so the last check sees the new row.
        ExpenseSteps.settle()
        val added = expenses().maxBy { it.id }
        assertEquals("Front pads", added.name)
        assertEquals(16000, added.mileage)
        assertEquals(70f, added.totalCostPart, 0.001f)
        // The editor was opened from the Brake pads page, so the new expense comes out linked to
        // that one pattern without it being chosen.
        assertEquals("Brake pads", added.expPatList.single().pattern!!.title)
        assertEquals(listOf("Front pads"), names(Steps.fragment(pattern, FragmentExpenses::class.java)))
    }

    @Test
    fun addExpenseWithSecondPatternOnPageTwo() {
        val main = ExpenseSteps.upgradedApp()
        val pattern = editorFromPattern(main, "Oil change")
        val editor = Host.next(pattern, ActivityTabExpense::class.java)
        editor.findViewById<EditText>(R.id.etExpCostPart).setText("40")
        // The part cost is typed on page one before moving to page two, where the expense's
        // patterns are listed.
        editor.findViewById<ViewPager>(R.id.pager).currentItem = 1
        Host.idle()
        Host.click(editor.findViewById<ImageButton>(R.id.ibtnExpAddPat))
        var dialog = (Host.dialog(editor, "dlgPopupPatAdd") as DialogPatAdd).requireView()
        // a new entry has nothing to delete; its costs are asked for
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnPatDelete).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llPatCostWork).visibility)
        ExpenseSteps.settle()
        // The spinner positions are taken to follow the order of getCategoriesWithPatterns, and
        // then of getFilteredForCatVeh for the chosen category, so the index found in the list is
        // the one selected. Settle after each selection lets the pattern spinner refill.
        val repair = FactoryCategory.getCategoriesWithPatterns(editor).indexOfFirst { it.title == "Repair" }
        dialog.findViewById<Spinner>(R.id.spCat).setSelection(repair)
        ExpenseSteps.settle()
        val repairId = FactoryCategory.getCategoriesWithPatterns(editor)[repair].id
        dialog.findViewById<Spinner>(R.id.spPat).setSelection(FactoryPattern.getFilteredForCatVeh(editor, repairId).indexOfFirst { it.title == "Brake pads" })
        ExpenseSteps.settle()
        dialog.findViewById<EditText>(R.id.etPatCostWork).setText("25")
        Host.click(dialog.findViewById(R.id.btnPatSave))

        // the entry listed on page two opens for editing, with Delete
        val lv = editor.findViewById<ListView>(R.id.lvExpPat)
        // The adapter builds row 0's view directly, so the click needs no layout pass of the list
        // view.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        Host.idle()
        dialog = (Host.dialog(editor, "dlgPopupPatAdd") as DialogPatAdd).requireView()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnPatDelete).visibility)
        dialog.findViewById<EditText>(R.id.etPatCostWork).setText("30")
        Host.click(dialog.findViewById(R.id.btnPatSave))

        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, pattern)
        val added = expenses().maxBy { it.id }
        // Expected totals: part cost 40 from page one, and work cost 30, the edited figure
        // standing in place of the 25 typed first rather than adding to it.
        assertEquals(listOf("Oil change", "Brake pads"), added.expPatList.map { it.pattern!!.title })
        assertEquals(40f, added.totalCostPart, 0.001f)
        assertEquals(30f, added.totalCostWork, 0.001f)
    }

    @Test
    fun partCostTypedInAnotherPaymentTypeIsStoredInTheBaseCurrency() {
        // The old database is written and changed before launch, so the upgrade and the editor's
        // currency spinner already see the added payment type.
        OldDatabase.write()
        // the older version's user kept a payment type of which 2 make 1 USD
        SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mydb").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("insert into money_table(name, unit, equal, equal_orig) values(?, ?, ?, ?)", arrayOf<Any>("Euro", "EUR", 2, 1)) }
        val main = Host.launch()
        val pattern = editorFromPattern(main, "Brake pads")
        val editor = Host.next(pattern, ActivityTabExpense::class.java)
        val cost = editor.findViewById<EditText>(R.id.etExpCostPart)
        cost.setText("100")
        // Position 1 is the added payment type; at 2 per base unit, the 100 typed becomes 200.00
        // in the field.
        editor.findViewById<Spinner>(R.id.spCostPartUnit).setSelection(1)
        ExpenseSteps.settle()
        assertEquals("200.00", cost.text.toString())
        // a look at the second page and back shows the first page again
        editor.findViewById<ViewPager>(R.id.pager).currentItem = 1
        Host.idle()
        editor.findViewById<ViewPager>(R.id.pager).currentItem = 0
        Host.idle()
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, pattern)
        // The value is saved back in the base currency: 200.00 in the added type divided by 2
        // gives the 100 stored.
        assertEquals(100f, expenses().maxBy { it.id }.totalCostPart, 0.001f)
    }

    @Test
    fun editDuplicateAndDeleteExpenseFromList() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Expenses")
        val list = Steps.fragment(main, FragmentExpenses::class.java)
        Host.click(ExpenseSteps.row(list, "Car wash"))
        val editor = Host.next(main, ActivityTabExpense::class.java)
        // Tapping a row opens the existing expense, which the action bar titles as editing.
        assertEquals(main.getString(R.string.editing), editor.supportActionBar!!.title)
        editor.findViewById<EditText>(R.id.etExpCostPart).setText("12")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        ExpenseSteps.settle()
        assertEquals(12f, expenses().single { it.name == "Car wash" }.totalCostPart, 0.001f)

        // Duplicate opens the editor filled from the row; saving it unchanged leaves two Car wash
        // records, both at the edited 12.
        ExpenseSteps.longPress(list, ExpenseSteps.row(list, "Car wash"), main.getString(R.string.duplicate))
        val copy = Host.next(main, ActivityTabExpense::class.java)
        shadowOf(copy).clickMenuItem(R.id.edit_menu_save)
        Host.close(copy, main)
        ExpenseSteps.settle()
        assertEquals(listOf(12f, 12f), expenses().filter { it.name == "Car wash" }.map { it.totalCostPart })

        // Delete asks for confirmation; answer() presses that alert's positive button, and then
        // both the database and the list have lost the row.
        ExpenseSteps.longPress(list, ExpenseSteps.row(list, "New tyres"), main.getString(R.string.delete))
        ExpenseSteps.answer()
        assertTrue(expenses().none { it.name == "New tyres" })
        assertTrue("New tyres" !in names(list))
    }

    @Test
    fun browseExpensesWithInfoFilterAndSearch() {
        val main = ExpenseSteps.upgradedApp()
        // The upgrade leaves the database at version 29.
        assertEquals(29, AddData.getDataBase(main).version)
        ExpenseSteps.drawer(main, "Income")
        val income = Steps.fragment(main, FragmentExpenses::class.java)
        assertEquals(listOf("Trip payment"), names(income))
        // the income's amount is negative, with no separator after the minus
        val incomeTexts = ExpenseSteps.texts(ExpenseSteps.row(income, "Trip payment"))
        assertTrue(incomeTexts.toString(), incomeTexts.any { "-100.00" in it })

        ExpenseSteps.drawer(main, "Expenses")
        val list = Steps.fragment(main, FragmentExpenses::class.java)
        // Four rows in list order, matching the count of 4 in the action bar title.
        assertEquals(listOf("Oil change", "Car wash", "New tyres", "Oil change"), names(list))
        assertEquals("Expenses (4)", main.supportActionBar!!.title)
        shadowOf(main).clickMenuItem(R.id.fragment_menu_info)
        // The info item opens a platform AlertDialog whose message must carry the count and the
        // total checked here. It is dismissed so later dialogs are the latest one.
        val info = shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString()
        assertTrue(info, info.contains("- 4 ") && info.contains("415"))
        ShadowDialog.getLatestDialog().dismiss()

        shadowOf(main).clickMenuItem(R.id.fragment_menu_filter)
        Host.idle()
        val filter = Host.dialog(main, "DialogFilterExp").requireView()
        // Unticking the Tyres and wheels category and approving the filter drops the New tyres row
        // and keeps the other three in order.
        ExpenseSteps.checkBoxes(filter).first { it.text.toString() == "Tyres and wheels" }.isChecked = false
        Host.click(filter.findViewById(R.id.btnFilterApprove))
        ExpenseSteps.settle()
        assertEquals(listOf("Oil change", "Car wash", "Oil change"), names(list))

        // the search of the home expenses tab
        ExpenseSteps.drawer(main, "Home expenses")
        // The search item belongs to the second tab, so after switching to it the options menu is
        // rebuilt before the item is looked up.
        Steps.fragment(main, FragmentTabs::class.java).requireView().findViewById<ViewPager>(R.id.pager).currentItem = 1
        ExpenseSteps.settle()
        main.invalidateOptionsMenu()
        Host.idle()
        (shadowOf(main).optionsMenu.findItem(R.id.fragment_menu_search).actionView as SearchView).setQuery("wash", true)
        // Submitting the query opens a separate results screen, whose subtitle is the query and
        // whose list holds only the matching expense.
        val found = Host.next(main, ActivityExpFromSearch::class.java)
        ExpenseSteps.settle()
        assertEquals("wash", found.supportActionBar!!.subtitle)
        assertEquals(listOf("Car wash"), names(Steps.fragment(found, FragmentExpenses::class.java)))
    }
}
