package kb2.soft.carexpenses

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.fragments.FragmentCards
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.menu.Place
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Steps of the statistics area: drawer rows, lists and cards that load after a delay, dialogs. */
object StatsSteps {
    /** The app loads lists and cards in AsyncTasks; they run on the calling thread, so settle() sees them end. */
    fun init() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** Lets the lists' delayed loads, the services and the app's threads run until all is quiet. */
    fun settle() {
        repeat(5) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            Host.idle()
        }
    }

    private fun tap(main: ActivityMain, title: String) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == title }
            ?: error("no drawer row '$title' in " + (0 until menu.size()).map { menu.getItem(it).title })
        menu.performItemAction(item, 0)
        settle()
    }

    /** Opens drawer section [section], then its row [row]; an open section is left first. */
    fun drawer(main: ActivityMain, section: String, row: String) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.intent?.getIntExtra("type", 0) == 4 }
            ?.let { tap(main, it.title.toString()) }
        tap(main, section)
        tap(main, row)
    }

    /** The row of [list] whose title is [title], scrolled into view. */
    fun row(list: FragmentItems, title: String): View {
        val index = list.items.indexOfFirst { (it as ItemListInterface).title == title }
        check(index >= 0) { "no row '$title' in " + list.items.map { (it as ItemListInterface).title } }
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rvItems)
        rv.scrollToPosition(index)
        settle()
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Taps the button titled [title] in the list dialog a long-press opened. */
    fun choose(activity: FragmentActivity, title: String) {
        settle()
        val dialog = Host.dialog(activity, "dialogList")
        Host.click(all(dialog.requireView()).filterIsInstance<Button>().first { it.text.toString() == title })
        settle()
    }

    /** Answers the newest alert dialog with [which] (DialogInterface.BUTTON_POSITIVE etc.). */
    fun answer(which: Int) {
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> error("no alert dialog: $d")
        }
        settle()
    }

    /** The refills list's add button, then the editor: date, fuel type, values; save. */
    fun addRefill(main: ActivityMain, year: Int, month: Int, day: Int, mileage: String, volume: String, cost: String, fuel: String? = null) {
        VehSteps.addRefill(main, mileage, volume, cost, date = intArrayOf(year, month, day), fuelType = fuel)
        settle()
    }

    /** The cards page of [place] at [position] in the shown tabs. */
    fun cards(main: ActivityMain, place: Place, position: Int): FragmentCards =
        Steps.fragment(main, FragmentTabs::class.java).childFragmentManager.fragments.filterIsInstance<FragmentCards>()
            .first { it.place == place && it.position == position }

    /** The card of [page] whose title is [title], scrolled into view. */
    fun card(page: FragmentCards, title: String): View {
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rvItems)
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i)
            settle()
            val v = rv.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (texts(v).firstOrNull() == title) return v
        }
        error("no card '$title'")
    }

    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The texts a view tree shows, in order. */
    fun texts(view: View): List<String> =
        all(view).filter { v -> v is TextView && v.text.isNotEmpty() && shown(v) }.map { (it as TextView).text.toString() }

    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true
}
