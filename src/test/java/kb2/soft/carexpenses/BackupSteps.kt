package kb2.soft.carexpenses

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.database.DB
import kb2.soft.carexpenses.fragments.FragmentVehicles
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.settings.ActivityBackup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Steps of the backup hub and its screens, and the host's part of what they ask for: the document
 * picker's answer, and the process restart after a restore.
 */
object BackupSteps {
    private const val AUTHORITY = "kb2.soft.fuelmanager.provider"

    /** The app's folder under the public Documents folder, where the auto-backup goes. */
    fun documents(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "VehicleLog")

    /** A file in shared storage the document picker can give. */
    fun shared(name: String): File =
        File(Environment.getExternalStorageDirectory(), "Documents/VehicleLog").apply { mkdirs() }.let { File(it, name) }

    /**
     * A process of its own: the app's open database and FileProvider's paths are kept in static
     * fields, which outlive a test (and a relaunch) in Robolectric's one JVM; a new process starts
     * without them.
     */
    fun newProcess() {
        val field = AddData::class.java.getDeclaredField("database").apply { isAccessible = true }
        (field.get(AddData) as DB?)?.let { runCatching { it.close() } }
        field.set(AddData, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Taps the drawer row of [place], opening its section first when it sits in one. */
    fun drawer(main: ActivityMain, place: Place) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        fun row(key: String, value: Int) =
            (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.intent?.getIntExtra(key, 0) == value }
        if (row("action", place.value) == null) {
            val parent = FactoryMenu.getMenus(main).first { it.place == place }.idParent
            menu.performItemAction(row("id", parent)!!, 0)
            Host.idle()
        }
        menu.performItemAction(row("action", place.value)!!, 0)
        Host.idle()
    }

    fun hub(main: ActivityMain): ActivityBackup {
        drawer(main, Place.A_MENU_BACKUP)
        return Host.next(main, ActivityBackup::class.java)
    }

    /** A hub button, then the screen it opens. */
    fun <T : Activity> open(hub: ActivityBackup, button: Int, cls: Class<T>): T {
        Host.click(hub.findViewById(button))
        return Host.next(hub, cls)
    }

    /**
     * A document Uri of [file], as a document provider gives it (name query, read and write). Its
     * streams go straight to the file: Robolectric's ParcelFileDescriptor streams fail to close on
     * JDK 17 without --add-opens java.base/java.io=ALL-UNNAMED.
     */
    fun document(activity: Activity, file: File): Uri {
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /** Answers the picker [activity] opened last, as the user choosing [file] there. */
    fun pick(activity: Activity, action: String, file: File): Uri {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        val uri = document(activity, file)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        Host.idle()
        return uri
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun answer(button: Int) = Host.click(dialog().getButton(button))

    private class Exit : SecurityException()

    /**
     * Runs [action], which ends the process (System.exit) after setting an alarm that starts the
     * app again; then does what the system does: the process is gone ([afterExit] looks at the
     * files it left) and the alarm's activity starts in a new one.
     */
    fun restart(vararg screens: Activity, afterExit: () -> Unit = {}, action: () -> Unit): ActivityMain {
        var exited = false
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw Exit()
        })
        try {
            action()
        } catch (e: Exit) {
            exited = true
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue("the app did not end its process", exited)
        afterExit()
        val alarm = shadowOf(screens[0].getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val intent = shadowOf(alarm.operation).savedIntent
        screens.forEach { Host.close(it) }
        newProcess()
        return Host.start(ActivityMain::class.java, intent)
    }

    /** Play reports a bought Pro unlock, and the user opens the Pro screen, which takes it up. */
    fun buyPro(main: ActivityMain) {
        (main.application as ApplicationAnalytics).appContainer.billingDataSource.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase("""{"productId":"fuel_manager_pro_unlock","purchaseToken":"token","purchaseState":1,"acknowledged":true}""", "")))
        drawer(main, Place.A_MENU_PRO)
        Host.close(Host.next(main, ActivityPro::class.java), main)
        assertTrue(AppConfig.pro)
    }

    /** Vehicles list, add button, name, save; then back to the refills list. */
    fun addVehicle(main: ActivityMain, name: String) {
        drawer(main, Place.F_MENU_VEHICLES)
        Host.click(Steps.fragment(main, FragmentVehicles::class.java).requireView().findViewById(R.id.fab_add))
        val editor = Host.next(main, ActivityTabVehicle::class.java)
        editor.findViewById<EditText>(R.id.etName).setText(name)
        Host.idle()
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        drawer(main, Place.F_MENU_REFILLS)
    }
}
