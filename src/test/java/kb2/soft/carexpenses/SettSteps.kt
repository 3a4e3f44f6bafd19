package kb2.soft.carexpenses

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.preference.Preference
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.woxthebox.draglistview.DragListView
import kb2.soft.carexpenses.obj.menu.ActivityMenuTune
import kb2.soft.carexpenses.settings.ActivitySettings
import kb2.soft.carexpenses.settings.FragmentSettings
import kb2.soft.carexpenses.settings.FragmentSettingsNested
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

/** Steps of the settings area: drawer rows, preference screens, the menu tune list. */
@Suppress("DEPRECATION")
object SettSteps {
    fun texts(v: View, out: MutableList<TextView> = mutableListOf()): MutableList<TextView> {
        if (v.visibility == View.GONE) return out
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * Robolectric puts the public Documents folder outside its external storage root, where no
     * device has it (and so outside the FileProvider's external paths); put it back under the root.
     */
    fun devicePaths() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    }

    fun offline(context: Context) {
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** The rows the drawer shows now. */
    fun drawerRows(main: ActivityMain): List<String> {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    /** Opens the drawer and taps the row titled [titles] one after the other. */
    fun drawer(main: ActivityMain, vararg titles: String) {
        for (title in titles) {
            main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
            Host.idle()
            val nav = main.findViewById<NavigationView>(R.id.nav_view)
            nav.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            nav.layout(0, 0, 1080, 4000)
            var row: View = texts(nav).firstOrNull { it.text.toString() == title }
                ?: error("no drawer row $title in ${drawerRows(main)}")
            while (!row.isClickable) row = row.parent as View
            Host.click(row)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the drawer slides shut
        }
    }

    fun openSettings(main: ActivityMain): ActivitySettings {
        drawer(main, main.getString(R.string.settings_and_control), main.getString(R.string.settings_app))
        return Host.next(main, ActivitySettings::class.java)
    }

    /** Taps the entry [key] of the top settings list and returns the nested screen it opens. */
    fun screen(settings: ActivitySettings, key: String): FragmentSettingsNested {
        tap(settings.fragmentManager.findFragmentById(R.id.llSettingsParent) as FragmentSettings, key)
        return settings.fragmentManager.findFragmentById(R.id.llSettingsParent) as FragmentSettingsNested
    }

    /** Back from the nested screen, back out of the settings, and the system resumes [main]. */
    fun leave(settings: ActivitySettings, main: ActivityMain) {
        settings.onBackPressed()
        Host.idle()
        settings.onBackPressed()
        Host.idle()
        Host.close(settings, main)
    }

    fun preference(fragment: android.preference.PreferenceFragment, key: String): Preference =
        fragment.findPreference(key) ?: error("no preference $key")

    /** Taps the preference [key] in the list of [fragment]. */
    fun tap(fragment: android.app.Fragment, key: String) {
        val list = fragment.view.findViewById<ListView>(android.R.id.list)
        val adapter = list.adapter
        val pos = (0 until adapter.count).firstOrNull { (adapter.getItem(it) as? Preference)?.key == key }
            ?: error("no preference $key")
        list.performItemClick(null, pos, adapter.getItemId(pos))
        Host.idle()
    }

    /** Picks entry [index] of the list dialog a ListPreference opened. */
    fun choose(index: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        Host.idle()
    }

    fun openMenuTune(main: ActivityMain): ActivityMenuTune {
        drawer(main, main.getString(R.string.settings_and_control), main.getString(R.string.settings_menu))
        return Host.next(main, ActivityMenuTune::class.java)
    }

    /** The rows of the tune list, as laid out on screen. */
    fun tuneRows(tune: ActivityMenuTune): List<View> {
        val rv = tune.findViewById<DragListView>(R.id.drag_list_view).recyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The titles of the whole tune list, rows off screen included. */
    fun tuneTitles(tune: ActivityMenuTune): List<String> =
        tune.findViewById<DragListView>(R.id.drag_list_view).adapter.itemList.map { (it as Pair<*, *>).second.toString().substringBefore(';') }

    fun tuneRow(tune: ActivityMenuTune, title: String): View =
        tuneRows(tune).firstOrNull { it.findViewById<TextView>(R.id.tvTitle).text == title }
            ?: error("no row $title on screen")

    /** Long-presses the row [title]; returns the options of the list that opens. */
    fun options(tune: ActivityMenuTune, title: String): List<String> {
        tuneRow(tune, title).performLongClick()
        Host.idle()
        return texts(Host.dialog(tune, "dialogList").requireView()).map { it.text.toString() }
    }

    /** Taps [option] in the list that is open. */
    fun pick(tune: ActivityMenuTune, option: String) {
        Host.click(texts(Host.dialog(tune, "dialogList").requireView()).first { it.text == option })
    }

    fun longPress(tune: ActivityMenuTune, title: String, option: Int) {
        options(tune, title)
        pick(tune, tune.getString(option))
    }

    /** Types [text] in the text dialog that is open and saves it, or cancels. */
    fun enter(tune: ActivityMenuTune, text: String, save: Boolean = true) {
        Host.idle()
        val view = Host.dialog(tune, "dialogEditText").requireView()
        view.findViewById<TextView>(R.id.etValue).text = text
        Host.click(view.findViewById(if (save) R.id.btnSave else R.id.btnCancel))
    }

    /** Drags the row [title] by its handle up to the top of the list and lets it go. */
    fun dragToTop(tune: ActivityMenuTune, title: String) {
        val list = tune.findViewById<DragListView>(R.id.drag_list_view)
        val handle = tuneRow(tune, title).findViewById<View>(R.id.ivReorder)
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        val y = at[1] - origin[1] + handle.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (k in 1..10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20L, MotionEvent.ACTION_MOVE, x, y - k * y / 10, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Host.idle()
    }

    /** Back out of the tune screen, which saves, and the system resumes [main]. */
    fun leave(tune: ActivityMenuTune, main: ActivityMain) {
        tune.onBackPressed()
        Host.idle()
        Host.close(tune, main)
    }
}
