package kb2.soft.carexpenses

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicleIntro

/** What a user does again and again, through the app's own screens. */
object Steps {
    /** Fresh install: launch, walk the first-run wizard, name the vehicle, save. */
    fun firstVehicle(name: String = "Golf"): ActivityMain {
        val main = Host.launch()
        val wizard = Host.next(main, ActivityTabVehicleIntro::class.java)
        val fab = wizard.findViewById<FloatingActionButton>(R.id.fab)
        Host.click(fab) // language page -> intro page
        Host.click(fab) // intro page -> vehicle page
        wizard.findViewById<EditText>(R.id.etName).setText(name)
        Host.click(fab) // -> tank page
        Host.click(fab) // saves
        Host.close(wizard, main)
        return main
    }

    /** The first fragment of [cls] anywhere in [activity]'s fragment tree. */
    fun <T : Fragment> fragment(activity: FragmentActivity, cls: Class<T>): T =
        find(activity.supportFragmentManager, cls) ?: error("no ${cls.simpleName} shown")

    private fun <T : Fragment> find(fm: FragmentManager, cls: Class<T>): T? {
        for (f in fm.fragments) {
            if (cls.isInstance(f)) return cls.cast(f)
            if (f.isAdded) find(f.childFragmentManager, cls)?.let { return it }
        }
        return null
    }

    /** The refills list's add button, then the editor: fill, save, back to [main]. */
    fun addRefill(main: ActivityMain, mileage: String, volume: String, cost: String, full: Boolean = true): ActivityTabRefill {
        val list = fragment(main, FragmentRefills::class.java)
        Host.click(list.requireView().findViewById<View>(R.id.fab_add))
        val editor = Host.next(main, ActivityTabRefill::class.java)
        fillRefill(editor, mileage, volume, cost, full)
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        return editor
    }

    fun fillRefill(editor: ActivityTabRefill, mileage: String, volume: String, cost: String, full: Boolean) {
        editor.findViewById<CheckBox>(R.id.chbFuelFull).isChecked = full
        editor.findViewById<EditText>(R.id.etFuelMileage).setText(mileage)
        editor.findViewById<EditText>(R.id.etFuelVolume).setText(volume)
        editor.findViewById<EditText>(R.id.etFuelCost).setText(cost)
        Host.idle()
    }
}
