/*
 * Exercises the editors and lists for categories, patterns, parts, notes and events, starting each
 * test from ExpenseSteps.upgradedApp and opening a list from the drawer by its title. Each add
 * goes through the list's floating button to an editor activity obtained with Host.next. The test
 * fills in fields, saves from the menu and closes the editor back to main, then checks both what
 * the factories read back and the row in the list. Rotation is checked by recreating an editor and
 * expecting a picker dialog's fragment tag to be gone.
 */
package kb2.soft.carexpenses

import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import kb2.soft.carexpenses.fragments.FragmentCategories
import kb2.soft.carexpenses.fragments.FragmentEvents
import kb2.soft.carexpenses.fragments.FragmentNotes
import kb2.soft.carexpenses.fragments.FragmentParts
import kb2.soft.carexpenses.fragments.FragmentPatterns
import kb2.soft.carexpenses.obj.category.ActivityTabCategory
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.note.ActivityTabNote
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.ActivityTabPart
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.ActivityTabPattern
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Categories, patterns, parts, notes and events: the reference data of the expense side. */
@RunWith(AppRunner::class)
class CategoryTest {
    /**
     * Clicks the list fragment's add button; the caller then takes the editor it starts with
     * Host.next.
     */
    private fun add(list: androidx.fragment.app.Fragment) =
        Host.click(list.requireView().findViewById(R.id.fab_add))

    @Test
    fun addAndDeleteCategory() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Categories")
        val list = Steps.fragment(main, FragmentCategories::class.java)
        add(list)
        val editor = Host.next(main, ActivityTabCategory::class.java)
        editor.findViewById<EditText>(R.id.etCatName).setText("Trailer")
        // a new category is spending (type 1): shown so, and kept through Income and back
        assertTrue(editor.findViewById<RadioButton>(R.id.rbExpenseType0).isChecked)
        // Switching to the other type and back shows that the radio state, not only its default,
        // is what gets saved.
        Host.click(editor.findViewById(R.id.rbExpenseType1))
        Host.click(editor.findViewById(R.id.rbExpenseType0))
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        ExpenseSteps.settle()
        // The lookup by title with single fails if the save made no category with that title, or
        // more than one.
        assertEquals(1, FactoryCategory.getAll(main).single { it.title == "Trailer" }.expenseType)
        // a category its patterns use offers no Delete; the new one does
        assertFalse(main.getString(R.string.delete) in ExpenseSteps.options(list, ExpenseSteps.row(list, "Maintenance")))
        ExpenseSteps.longPress(list, ExpenseSteps.row(list, "Trailer"), main.getString(R.string.delete))
        // Confirms the delete dialog, after which the category must be gone from what the factory
        // reads.
        ExpenseSteps.answer()
        assertTrue(FactoryCategory.getAll(main).none { it.title == "Trailer" })
    }

    @Test
    fun colorAndIconPickersCloseWhenTheEditorIsRotated() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Categories")
        add(Steps.fragment(main, FragmentCategories::class.java))
        val category = Host.next(main, ActivityTabCategory::class.java)
        Host.click(category.findViewById(R.id.llCatColor))
        // The category editor's color row opens the color picker; recreating must leave no
        // fragment with that tag. The pattern editor's row of the same id is checked against the
        // icon dialog's tag.
        assertEquals(null, Host.recreate(category).supportFragmentManager.findFragmentByTag("dlg_color_select"))
        ExpenseSteps.drawer(main, "Patterns")
        add(Steps.fragment(main, FragmentPatterns::class.java))
        val pattern = Host.next(main, ActivityTabPattern::class.java)
        Host.click(pattern.findViewById(R.id.llCatColor))
        assertEquals(null, Host.recreate(pattern).supportFragmentManager.findFragmentByTag("dlg_icon"))
    }

    @Test
    fun addPatternToCategory() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Patterns")
        val list = Steps.fragment(main, FragmentPatterns::class.java)
        add(list)
        val editor = Host.next(main, ActivityTabPattern::class.java)
        editor.findViewById<EditText>(R.id.etName).setText("Wiper blades")
        ExpenseSteps.settle()
        // The spinner's positions follow getCategories, so the index of Accessories there is the
        // one selected; the settle calls around it let the editor fill the spinner and then react
        // to the choice.
        editor.findViewById<Spinner>(R.id.spCategory).setSelection(FactoryCategory.getCategories(main).indexOfFirst { it.title == "Accessories" })
        ExpenseSteps.settle()
        // a new pattern is spending (type 1): shown so, and kept through Income and back
        assertTrue(editor.findViewById<RadioButton>(R.id.rbExpenseType0).isChecked)
        Host.click(editor.findViewById(R.id.rbExpenseType1))
        Host.click(editor.findViewById(R.id.rbExpenseType0))
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        ExpenseSteps.settle()
        val pattern = FactoryPattern.getAll(main).single { it.title == "Wiper blades" }
        // The pattern is linked to its category by the category's id, not by its title.
        assertEquals(FactoryCategory.getAll(main).single { it.title == "Accessories" }.id, pattern.idCategory)
        assertEquals(1, pattern.expenseType)
        // The new pattern must also have a row in the list.
        ExpenseSteps.row(list, "Wiper blades")
        // the refill pattern of the older database is the one the app takes; no second is made
        assertEquals(1, FactoryPattern.getAll(main).count { it.title == "Refill" })
    }

    @Test
    fun addPartFromPartsTabs() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Parts")
        val list = Steps.fragment(main, FragmentParts::class.java)
        add(list)
        val editor = Host.next(main, ActivityTabPart::class.java)
        editor.findViewById<EditText>(R.id.etPartName).setText("Timing belt kit")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        ExpenseSteps.settle()
        // The whole part list equals the one new title, so the upgraded data must bring no parts.
        assertEquals(listOf("Timing belt kit"), FactoryPart.getAll(main).map { it.title })
        ExpenseSteps.row(list, "Timing belt kit")
    }

    @Test
    fun addNote() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Notes")
        val list = Steps.fragment(main, FragmentNotes::class.java)
        add(list)
        val editor = Host.next(main, ActivityTabNote::class.java)
        editor.findViewById<EditText>(R.id.etNoteNote).setText("Check tyre pressure")
        // The more button brings up the period options before the monthly box is checked and its
        // month count is entered.
        Host.click(editor.findViewById(R.id.ibtnNoteAddMore))
        Host.click(editor.findViewById<CheckBox>(R.id.chbNotePeriodMonth))
        editor.findViewById<EditText>(R.id.etNotePeriodMonth).setText("12")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        ExpenseSteps.settle()
        assertEquals(listOf("Check tyre pressure"), FactoryNote.getAll(main).map { it.title })
        // every 12 months
        assertEquals(listOf(2 to 12f), FactoryNote.getAll(main).map { it.periodType to it.periodMonth })
        ExpenseSteps.row(list, "Check tyre pressure")
    }

    @Test
    fun noteMileageIsConvertedOnceForTheVehicle() {
        val main = ExpenseSteps.upgradedApp()
        FactoryVehicle.getCurrentVeh(main).apply { mileageCoefB = 2f; setChanged(); update() } // saved = entered * 2
        ExpenseSteps.drawer(main, "Notes")
        add(Steps.fragment(main, FragmentNotes::class.java))
        val editor = Host.next(main, ActivityTabNote::class.java)
        editor.findViewById<EditText>(R.id.etNoteNote).setText("Oil level")
        // 1000 entered must be stored as 2000, doubled once; a second conversion would give 4000.
        editor.findViewById<EditText>(R.id.etNoteMileage).setText("1000")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        assertEquals(listOf(2000), FactoryNote.getAll(main).map { it.mileage })
    }

    @Test
    fun eventOpensItsPattern() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Events")
        val list = Steps.fragment(main, FragmentEvents::class.java)
        // Tapping an event row opens the pattern editor, whose subtitle names that event.
        Host.click(ExpenseSteps.row(list, "Oil change"))
        val editor = Host.next(main, ActivityTabPattern::class.java)
        assertEquals("Oil change", editor.supportActionBar!!.subtitle)
    }
}
