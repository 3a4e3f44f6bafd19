package kb2.soft.carexpenses

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.fragments.FragmentVehicles
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicleIntro
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps of the vehicle and refill jobs, through the app's own screens. */
object VehSteps {
    /** Lets the lists load: they wait list_update_delay, then load on an AsyncTask. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            ProSteps.asyncTasks()
        }
    }

    /** Taps the drawer rows with these titles, one after the other (from the top level). */
    fun drawer(main: ActivityMain, vararg titles: String) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        fun rows() = (0 until menu.size()).map { menu.getItem(it) }
        // a section's own "back" row (type 4) leads up to the top level
        rows().firstOrNull { it.intent.getIntExtra("type", 0) == 4 }?.let { menu.performItemAction(it, 0) }
        for (title in titles) {
            menu.performItemAction(rows().first { it.title.toString() == title }, 0)
            settle()
        }
    }

    /** Drawer Data ▸ Vehicles. */
    fun vehicles(main: ActivityMain): FragmentVehicles {
        drawer(main, main.getString(R.string.mm_header_data), main.getString(R.string.vehicles))
        return Steps.fragment(main, FragmentVehicles::class.java)
    }

    /** The shown rows of a list, each as the texts of its views [ids] ("" for a hidden view). */
    fun rows(list: FragmentItems, vararg ids: Int): List<List<String>> {
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rvItems)
        if (rv.visibility != View.VISIBLE) return emptyList()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { i ->
            ids.map { id -> rv.getChildAt(i).findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" } }
        }
    }

    /** The texts [root] shows, laid out on a phone-sized screen. */
    fun texts(root: View): List<String> {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        return views(root, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }
    }

    fun tap(list: FragmentItems, position: Int) {
        rows(list)
        list.requireView().findViewById<RecyclerView>(R.id.rvItems).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Host.idle()
    }

    /** Long-press a list row, then the context dialog's button [choice]. */
    fun longPress(list: FragmentItems, position: Int, choice: String) {
        rows(list)
        list.requireView().findViewById<RecyclerView>(R.id.rvItems).findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        Host.idle()
        val dialog = list.parentFragmentManager.findFragmentByTag("dialogList") as DialogFragment
        Host.click(views(dialog.requireView(), Button::class.java).first { it.text.toString() == choice })
    }

    fun <T : View> views(root: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(root)) listOf(cls.cast(root)) else emptyList()) +
            (if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), cls) } else emptyList())

    /** Picks a date in the date picker [activity] shows. */
    fun pickDate(activity: FragmentActivity, year: Int, month: Int, day: Int) {
        val picker = Host.dialog(activity, "datePicker").dialog as DatePickerDialog
        picker.updateDate(year, month - 1, day)
        Host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /** Taps the positive button of the alert shown last. */
    fun confirm() {
        val button = when (val dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> error("no alert shown")
        }
        Host.click(button)
    }

    /** Pro bought (the Pro screen, opened by the gate, reads it), then the vehicle editor: name, save. */
    fun secondVehicle(main: ActivityMain, name: String) {
        ProSteps.playReportsPurchase("fuel_manager_pro_unlock")
        val fab = vehicles(main).requireView().findViewById<View>(R.id.fab_add)
        Host.click(fab)
        Host.close(Host.next(main, ActivityPro::class.java), main)
        Host.click(fab)
        val editor = Host.next(main, ActivityTabVehicle::class.java)
        editor.findViewById<EditText>(R.id.etName).setText(name)
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        settle()
    }

    /** Fresh install: the first-run wizard with two tanks chosen on its tank page. */
    fun biFuelVehicle(name: String): ActivityMain {
        val main = Host.launch()
        val wizard = Host.next(main, ActivityTabVehicleIntro::class.java)
        val fab = wizard.findViewById<FloatingActionButton>(R.id.fab)
        Host.click(fab)
        Host.click(fab)
        wizard.findViewById<EditText>(R.id.etName).setText(name)
        Host.click(fab)
        wizard.findViewById<Spinner>(R.id.spTankCount).setSelection(1)
        settle()
        Host.click(fab)
        Host.close(wizard, main)
        return main
    }

    /** The refills list's add button, then the editor: date, fuel type, marks and values; save. */
    fun addRefill(main: ActivityMain, mileage: String, volume: String, cost: String, full: Boolean = true,
                  date: IntArray? = null, missed: Boolean = false, fuelType: String? = null): ActivityTabRefill {
        Host.click(Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById(R.id.fab_add))
        val editor = Host.next(main, ActivityTabRefill::class.java)
        if (date != null) {
            Host.click(editor.findViewById(R.id.llFuelDate))
            pickDate(editor, date[0], date[1], date[2])
        }
        if (fuelType != null) {
            val types = FactoryFuelType.getFiltered(main, true, FactoryVehicle.getCurrentVeh(main).isBiFuel)
            editor.findViewById<Spinner>(R.id.spFuelType).setSelection(types.indexOfFirst { it.title == fuelType })
            settle()
        }
        editor.findViewById<CheckBox>(R.id.chbFuelMissed).isChecked = missed
        Steps.fillRefill(editor, mileage, volume, cost, full)
        Host.click(editor.findViewById(R.id.fab))
        if (editor.isFinishing) Host.close(editor, main)
        settle()
        return editor
    }

    /** The current vehicle's refills as stored, by mileage. */
    fun stored(main: ActivityMain): List<ItemRefill> = FactoryRefill.getAll(main).sortedBy { it.mileage }
}
