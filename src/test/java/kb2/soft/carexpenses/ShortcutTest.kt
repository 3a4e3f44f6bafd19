package kb2.soft.carexpenses

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.net.Uri
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The launcher shortcuts ActivityMain declares, started as the launcher starts them. */
@RunWith(AppRunner::class)
class ShortcutTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The intents of the static shortcuts, read from ActivityMain's android.app.shortcuts meta-data. */
    private fun shortcutIntents(): List<Intent> {
        val info = app.packageManager.getActivityInfo(ComponentName(app, ActivityMain::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(info.metaData.getInt("android.app.shortcuts"))
        val ns = "http://schemas.android.com/apk/res/android"
        val intents = mutableListOf<Intent>()
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.eventType == XmlResourceParser.START_TAG && xml.name == "intent") {
                intents += Intent(xml.getAttributeValue(ns, "action"), Uri.parse(xml.getAttributeValue(ns, "data")))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
            }
        }
        return intents
    }

    @Test
    fun addRefillShortcutOpensTheRefillEditor() {
        Host.close(Steps.firstVehicle("Golf"))
        // add_expense, the code's other shortcut, needs the expense tables a fresh install lacks.
        val shortcut = shortcutIntents().single()
        // ActivityMain has no onNewIntent: each shortcut tap gets a new instance, which reads it
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app.packageManager.getActivityInfo(shortcut.component!!, 0).launchMode)
        assertEquals("kb2.soft.add_refill", shortcut.data.toString())
        val main = Host.start(ActivityMain::class.java, shortcut)
        val editor = Host.next(main, ActivityTabRefill::class.java)
        Steps.fillRefill(editor, "1000", "40", "60", true)
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        assertEquals(1000, FactoryRefill.getAll(main).single().mileage)
    }
}
