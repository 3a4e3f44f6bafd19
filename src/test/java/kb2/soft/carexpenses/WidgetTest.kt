/*
 * Tests the two home screen widgets through Robolectric's shadow AppWidgetManager. Widgets are
 * created from the initialLayout and configure attributes in the provider XML that each receiver
 * names in its meta-data. Their views are tapped, and the ActivityMain their PendingIntent asks
 * for is started by hand. The mileage widget's configure screen stores its choices in the
 * widget_pref preferences, keyed by widget id. Drawn images are compared by resource id. All tests
 * but one first create a vehicle through the wizard; that one only starts the providers, so no
 * vehicle exists.
 */
package kb2.soft.carexpenses

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.widget.ActivityWidgetSetActualMileageConfig
import kb2.soft.carexpenses.widget.WidgetAddRefill
import kb2.soft.carexpenses.widget.WidgetSetActualMileage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home screen widgets, placed, configured and tapped as a launcher does it. */
@RunWith(AppRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadowed manager keeps the widgets created here and the views they render.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /** Attribute [name] of the provider info the launcher reads from the receiver's meta-data. */
    private fun providerInfo(cls: Class<*>, name: String): String {
        // Without GET_META_DATA the receiver info carries no meta-data bundle.
        val receiver = app.packageManager.getReceiverInfo(ComponentName(app, cls), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips ahead to the first start tag, the root element of the provider info.
        while (xml.next() != XmlResourceParser.START_TAG) continue
        // A compiled reference comes back as @ followed by a numeric id, which place strips and
        // parses.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name)
    }

    /** Places the widget with its initial layout; the host calls the provider's onUpdate. */
    private fun place(cls: Class<out AppWidgetProvider>): Int =
        widgets.createWidget(cls, providerInfo(cls, "initialLayout").removePrefix("@").toInt())

    /** Taps the widget and starts the activity its PendingIntent names. */
    private fun tap(id: Int): ActivityMain {
        // performClick on llTap fires the widget's PendingIntent, which Robolectric records as the
        // next started activity.
        widgets.getViewFor(id).findViewById<View>(R.id.llTap).performClick()
        val intent = shadowOf(app).nextStartedActivity ?: error("the widget started nothing")
        assertEquals(ActivityMain::class.java.name, intent.component?.className)
        // Starting ActivityMain with the widget's own intent lets its extras reach the activity.
        return Host.start(ActivityMain::class.java, intent)
    }

    /**
     * Returns the drawable resource an ImageView in the widget was set from.
     */
    private fun shown(id: Int, view: Int) = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(view).drawable).createdFromResId

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    private fun drawable(name: String) = app.resources.getIdentifier(name, "drawable", app.packageName)

    /** The launcher opens the configure screen the provider info names for the widget [id]. */
    private fun openConfig(id: Int): ActivityWidgetSetActualMileageConfig {
        // As a launcher does, sends the configure action with the widget id, aimed at the class
        // named by the provider's configure attribute.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClassName(app, providerInfo(WidgetSetActualMileage::class.java, "configure"))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return Host.start(ActivityWidgetSetActualMileageConfig::class.java, intent)
    }

    /** The configure screen; background 4, waypoint on, Add. */
    private fun configureMileageWidget(): Int {
        // The vehicle is created first, then the main screen is closed, so later taps start a new
        // one.
        Host.close(Steps.firstVehicle("Golf"))
        val id = place(WidgetSetActualMileage::class.java)
        val config = openConfig(id)
        Host.click(config.findViewById(R.id.ivWidgetMainIcon))
        val icons = Host.dialog(config, "dlg_icon_select_main").requireView().findViewById<GridView>(R.id.gridview)
        // Position 3 of the icon grid is the fourth background, the background_04 the test below
        // expects.
        icons.performItemClick(null, 3, 0)
        Host.idle()
        config.findViewById<CheckBox>(R.id.chbSaveAsWaypoint).isChecked = true
        Host.click(config.findViewById(R.id.btnWidgetAdd))
        assertTrue(config.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        // Add finishes with RESULT_OK and returns the same widget id, as a launcher expects.
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        Host.close(config)
        return id
    }

    @Test
    fun mileageWidgetConfigureSavesItsChoicesAndDrawsThem() {
        val id = configureMileageWidget()
        val prefs = app.getSharedPreferences("widget_pref", 0)
        // The widget is stored with type 1 and the first vehicle's id.
        assertEquals(1, prefs.getInt("widget_type_$id", -1))
        assertEquals(FactoryVehicle.getVehicles(app)[0].id, prefs.getInt("widget_vehicle_$id", -1))
        assertTrue(prefs.getBoolean("widget_save_as_waypoint_$id", false))
        assertEquals(drawable("background_04"), shown(id, R.id.ivMain))
        assertEquals(drawable("over_02"), shown(id, R.id.ivOver)) // the default top icon
    }

    @Test
    fun mileageWidgetIsAddedBeforeAnyVehicle() {
        // No wizard runs here, so the configure screen has zero vehicles and must still finish
        // with RESULT_OK.
        Host.startProviders() // installed, never opened: no vehicle yet
        val id = place(WidgetSetActualMileage::class.java)
        val config = openConfig(id)
        Host.click(config.findViewById(R.id.btnWidgetAdd))
        assertTrue(config.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
    }

    @Test
    fun mileageWidgetTapSavesAWaypoint() {
        val main = tap(configureMileageWidget())
        // A tap on the mileage widget opens main with dlgAddWayPoint, its waypoint box already set
        // from the configured choice.
        val dialog = Host.dialog(main, "dlgAddWayPoint").requireView()
        assertTrue(dialog.findViewById<CheckBox>(R.id.chbSaveAsWaypoint).isChecked)
        dialog.findViewById<EditText>(R.id.etMileage).setText("12345")
        Host.click(dialog.findViewById(R.id.btnSave))
        val saved = FactoryRefill.getAll(main).single()
        assertEquals(12345, saved.mileage)
        // The waypoint is stored as a refill record with the waypoint mark, so it is the only
        // entry returned.
        assertEquals(RefillMark.WAYPOINT_DM, saved.mark)
    }

    @Test
    fun addRefillWidgetOpensTheRefillEditor() {
        Host.close(Steps.firstVehicle("Golf"))
        val id = place(WidgetAddRefill::class.java)
        // The add-refill widget draws background_01 without any configure step.
        assertEquals(drawable("background_01"), shown(id, R.id.ivMain))
        val main = tap(id)
        // The main screen the tap starts goes straight on to the refill editor.
        val editor = Host.next(main, ActivityTabRefill::class.java)
        Steps.fillRefill(editor, "1000", "40", "60", true)
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        val saved = FactoryRefill.getAll(main).single()
        assertEquals(1000, saved.mileage)
        // The refill belongs to the only vehicle, the one the wizard created.
        assertEquals(FactoryVehicle.getVehicles(app)[0].id, saved.idVehicle)
    }
}
