/*
 * Tests the Dropbox sync screen against LocalCloud's Dropbox folder. It covers linking through the
 * SDK's AuthActivity, upload, download, download and replace, sync at launch, failures, and the
 * backup made when upgrading from an older version. `linked` gives each test a vehicle with one
 * refill at mileage 1000 and a linked ActivityDropbox. A second refill at 1500 is then added
 * locally, so the refill count or mileages show whose data survived. Which side is newer is
 * steered through time_last_changes_DBX.txt in the account folder. Launch-time work runs inside
 * CloudSteps.restartOf, whose null result means the app did not exit.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.settings.ActivityDropbox
import localcloud.LocalCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppRunner::class)
class DropboxTest {
    private val email = "ann@example.org"

    /** A user with one refill links Dropbox from the drawer (Settings ▸ Dropbox). */
    private fun linked(): Pair<ActivityMain, ActivityDropbox> {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        val dbx = open(main, main.getString(R.string.settings_and_control))
        // The gate is passed through btnLink itself. Once Pro is on, the next tap on the same
        // button starts Dropbox sign-in.
        CloudSteps.passProGate(dbx, dbx.findViewById(R.id.btnLink))
        CloudSteps.tap(dbx.findViewById(R.id.btnLink))
        CloudSteps.dropboxSignIn(dbx, email)
        return main to dbx
    }

    private fun open(main: ActivityMain, vararg section: String): ActivityDropbox {
        // Settling lets whatever background Dropbox calls the screen starts on opening finish
        // before the caller checks it.
        ProSteps.drawer(main, *section, main.getString(R.string.sett_cloud_title_dbx))
        val dbx = Host.next(main, ActivityDropbox::class.java)
        CloudSteps.settle()
        return dbx
    }

    /**
     * The linked account's folder in LocalCloud, where uploads land under their plain names.
     */
    private fun cloud(dbx: ActivityDropbox) = CloudSteps.cloud(dbx, LocalCloud.DROPBOX, email)

    @Test
    fun linkShowsTheAccountAndUnlinkRevokesIt() {
        // Linking must leave exactly one token in LocalCloud's tokens folder. Unlinking must
        // remove it, so unlink revokes the access on the service side, not only in the app.
        val (_, dbx) = linked()
        assertTrue(AppSett.dbxLinked)
        // The subtitle shows the linked email as it is.
        assertEquals(email, dbx.supportActionBar?.subtitle)
        assertEquals(View.VISIBLE, dbx.findViewById<View>(R.id.btnUnlink).visibility)
        assertEquals(View.GONE, dbx.findViewById<View>(R.id.btnLink).visibility)
        // a new account holds nothing yet: the refresh after linking says so
        assertEquals(dbx.getString(R.string.cloud_error_void) + " ()", ShadowToast.getTextOfLatestToast())
        val tokens = File(LocalCloud.service(dbx, LocalCloud.DROPBOX), "tokens")
        assertEquals(1, tokens.list()!!.size)

        CloudSteps.tap(dbx.findViewById(R.id.btnUnlink))
        CloudSteps.settle()
        assertFalse(AppSett.dbxLinked)
        assertEquals(View.VISIBLE, dbx.findViewById<View>(R.id.btnLink).visibility)
        assertEquals(0, tokens.list()!!.size)
    }

    @Test
    fun uploadThenDownloadAndReplaceBringsTheDataBack() {
        val (main, dbx) = linked()
        // The upload writes the database copy and the marker file into the account folder.
        CloudSteps.tap(dbx.findViewById(R.id.btnUploadCloud))
        CloudSteps.settle()
        assertEquals(dbx.getString(R.string.cloud_message_uploaded), ShadowToast.getTextOfLatestToast())
        assertEquals(1, CloudSteps.refillsIn(File(cloud(dbx), "mydb_DBX.db")))
        assertTrue(File(cloud(dbx), "time_last_changes_DBX.txt").isFile)

        Host.close(dbx, main)
        Steps.addRefill(main, "1500", "30", "1500")
        // Locally there are now two refills against one in the cloud copy.
        assertEquals(2, FactoryRefill.getAll(main).size)
        val again = open(main)
        // Download keeps the cloud copy beside the data on this device
        CloudSteps.tap(again.findViewById(R.id.btnDownloadCloud))
        CloudSteps.settle()
        // A plain download writes the cloud copy under the app's external files "cloud" folder and
        // leaves the live data at two refills.
        assertEquals(1, CloudSteps.refillsIn(File(again.getExternalFilesDir(null), "cloud/mydb_DBX.db")))
        assertEquals(2, FactoryRefill.getAll(main).size)
        CloudSteps.tap(again.findViewById(R.id.btnDownloadAndReplaceCloud))
        // Replacing requires confirming the dialog. The app then exits, and restartOf brings it
        // back with only the refill at 1000.
        val restarted = CloudSteps.restartOf(again) {
            CloudSteps.answer(again.getString(R.string.cloud_message_download_and_replace), DialogInterface.BUTTON_POSITIVE)
        }
        assertNotNull(restarted)
        assertEquals(listOf(1000), FactoryRefill.getAll(restarted!!).map { it.mileage })
        // the replaced data is kept beside the cloud copies
        val backup = File(again.getExternalFilesDir(null), "cloud").listFiles()!!.single { it.name.startsWith("mydb_BACKUP ") }
        assertEquals(2, CloudSteps.refillsIn(backup))
    }

    @Test
    fun autoSyncAtLaunchTakesNewerCloudData() {
        val (main, dbx) = linked()
        // chbAuto turns on sync at launch. Taps go through CloudSteps.tap, so the boxes must be on
        // screen.
        CloudSteps.tap(dbx.findViewById<CheckBox>(R.id.chbAuto))
        CloudSteps.tap(dbx.findViewById<CheckBox>(R.id.chbSettings)) // settings go up too
        CloudSteps.tap(dbx.findViewById(R.id.btnUploadCloud))
        CloudSteps.settle()
        Host.close(dbx, main)
        Steps.addRefill(main, "1500", "30", "1500")
        // another device of the account uploads later, with another count of entries
        val time = File(cloud(dbx), "time_last_changes_DBX.txt")
        // The first line is a time in milliseconds and the second the entry count. Adding 60_000
        // ms puts the cloud's time one minute after now, so it is newer than the local data.
        time.writeText("${System.currentTimeMillis() + 60_000}\r\n12\r\n")

        // The relaunch finds newer cloud data and asks. Answering yes replaces the data and exits,
        // and the restarted app holds only the refill at 1000.
        val restarted = CloudSteps.restartOf(main) {
            val next = Host.launch()
            CloudSteps.settle()
            CloudSteps.answer(next.getString(R.string.cloud_message_exist_newest_data), DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(listOf(1000), FactoryRefill.getAll(restarted!!).map { it.mileage })
    }

    @Test
    fun autoSyncKeepsLocalDataWhenTheCloudIsOlderOrTheUserDeclines() {
        val (main, dbx) = linked()
        CloudSteps.tap(dbx.findViewById<CheckBox>(R.id.chbAuto))
        CloudSteps.tap(dbx.findViewById<CheckBox>(R.id.chbSettings))
        CloudSteps.tap(dbx.findViewById(R.id.btnUploadCloud))
        CloudSteps.settle()
        Host.close(dbx, main)
        Steps.addRefill(main, "1500", "30", "1500")
        val local = open(main)
        // After this refresh the local time is later than the cloud's, so the launch that follows
        // finds nothing newer.
        CloudSteps.tap(local.findViewById(R.id.btnUpdate)) // the local time moves on past the cloud's
        CloudSteps.settle()
        Host.close(local, main)

        // the cloud copy is older: nothing to take
        assertNull(CloudSteps.restartOf(main) {
            val next = Host.launch()
            CloudSteps.settle()
            assertEquals(next.getString(R.string.cloud_message_no_need_download), ShadowToast.getTextOfLatestToast())
            assertNull(CloudSteps.dialog(next.getString(R.string.cloud_message_exist_newest_data)))
        })
        assertEquals(2, FactoryRefill.getAll(main).size)

        // newer in the cloud, but the user declines
        File(cloud(dbx), "time_last_changes_DBX.txt").writeText("${System.currentTimeMillis() + 60_000}\r\n12\r\n")
        assertNull(CloudSteps.restartOf(main) {
            // The new activity is not kept, since `main` is enough for reading the strings.
            Host.launch()
            CloudSteps.settle()
            // Declining keeps the two local refills and the app does not exit.
            CloudSteps.answer(main.getString(R.string.cloud_message_exist_newest_data), DialogInterface.BUTTON_NEGATIVE)
        })
        assertEquals(2, FactoryRefill.getAll(main).size)
    }

    @Test
    fun failuresAreReported() {
        val main = Steps.firstVehicle("Golf")
        val dbx = open(main, main.getString(R.string.settings_and_control))
        CloudSteps.passProGate(dbx, dbx.findViewById(R.id.btnLink))
        // the user leaves Dropbox's page without allowing
        CloudSteps.tap(dbx.findViewById(R.id.btnLink))
        // Leaving Dropbox's page without allowing gives AuthActivity no answer. The app reports
        // "Link error" and stays unlinked.
        CloudSteps.dropboxSignIn(dbx, null)
        assertEquals("Link error", ShadowToast.getTextOfLatestToast())
        assertFalse(AppSett.dbxLinked)
        assertEquals(View.VISIBLE, dbx.findViewById<View>(R.id.btnLink).visibility)

        CloudSteps.tap(dbx.findViewById(R.id.btnLink))
        CloudSteps.dropboxSignIn(dbx, email)
        assertTrue(AppSett.dbxLinked)
        // the account's access is revoked on Dropbox's side: the next call unlinks
        File(LocalCloud.service(dbx, LocalCloud.DROPBOX), "tokens").listFiles()!!.forEach { it.delete() }
        CloudSteps.tap(dbx.findViewById(R.id.btnUpdate))
        CloudSteps.settle()
        // The next refresh fails. The app reports the service unavailable and unlinks.
        assertEquals(dbx.getString(R.string.cloud_error_unavaliable), ShadowToast.getTextOfLatestToast())
        assertFalse(AppSett.dbxLinked)
        // The stored access token is set to an empty string rather than removed.
        assertEquals("", dbx.getSharedPreferences("dropbox-sample", 0).getString("access-token", null))
    }

    @Test
    fun upgradeFromBelowVersion15KeepsABackupOfDataAndSettings() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        // Setting the last-run version to "14.0" makes the next launch behave as an upgrade from
        // below 15.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.sett_last_version), "14.0").commit()
        Host.launch() // the updated app starts
        // The upgrade copies the database and the preferences into the external "cloud" folder.
        // Each file name carries the old version.
        val files = File(main.getExternalFilesDir(null), "cloud").listFiles()!!
        assertEquals(1, CloudSteps.refillsIn(files.single { it.name.startsWith("mydb_backup_v_14.0_") }))
        // The preferences copy is the XML preferences file, whose root is <map>.
        assertTrue(files.single { it.name.startsWith("preferences_backup_v_14.0_") }.readText().contains("<map>"))
    }
}
