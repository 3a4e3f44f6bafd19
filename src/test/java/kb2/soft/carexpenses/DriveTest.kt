/*
 * Tests the Google Drive sync screen end to end against LocalCloud's Drive folder. In that folder
 * each file's metadata is a .json entry, and its content sits under the file's id. `linked` builds
 * the common start: a vehicle with one refill at mileage 1000, ActivityGoogle opened from the
 * drawer, Pro unlocked and sign-in completed. After each tap the tests call CloudSteps.settle, so
 * the Drive helper's executor and the main looper finish before toasts, AppSett flags and folder
 * entries are checked. Download and replace is checked through CloudSteps.restartOf, which catches
 * the app's exit and starts ActivityMain again.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.settings.ActivityGoogle
import localcloud.LocalCloud
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppRunner::class)
class DriveTest {
    private val email = "bob@example.org"

    /** A user with one refill signs in to Google Drive from the drawer (Settings ▸ Google Drive). */
    private fun linked(): Pair<ActivityMain, ActivityGoogle> {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        val gdr = open(main, main.getString(R.string.settings_and_control))
        val signIn = gdr.findViewById<ViewGroup>(R.id.btnLink).getChildAt(0) // the sign-in button's own button
        // The same child view serves both taps. The first tap opens the Pro screen, and the tap
        // after the gate starts Google sign-in.
        CloudSteps.passProGate(gdr, signIn)
        CloudSteps.tap(signIn)
        CloudSteps.googleSignIn(gdr, email)
        return main to gdr
    }

    private fun open(main: ActivityMain, vararg section: String): ActivityGoogle {
        // `section` holds the drawer rows tapped before the Drive row. Settling lets any
        // background Drive calls the screen starts on opening finish before the caller looks at
        // it.
        ProSteps.drawer(main, *section, main.getString(R.string.sett_cloud_title_gdr))
        val gdr = Host.next(main, ActivityGoogle::class.java)
        CloudSteps.settle()
        return gdr
    }

    /** The metadata of the account's Drive files, by name. */
    private fun drive(gdr: ActivityGoogle): List<JSONObject> =
        CloudSteps.cloud(gdr, LocalCloud.DRIVE, email).listFiles { f -> f.name.endsWith(".json") }!!.map { JSONObject(it.readText()) }

    /**
     * A file's content is stored beside its metadata, named by the metadata's "id".
     */
    private fun content(gdr: ActivityGoogle, file: JSONObject) = File(CloudSteps.cloud(gdr, LocalCloud.DRIVE, email), file.getString("id"))

    @Test
    fun signInMakesTheAppFolderAndSignOutForgetsTheAccount() {
        // Right after sign-in the account folder must hold exactly one entry, the app folder. The
        // toast reports that the marker file is missing, since nothing has been uploaded yet.
        val (_, gdr) = linked()
        assertTrue(AppSett.gdrLinked)
        // The subtitle is formatted with the text before the '@' of the email.
        assertEquals(gdr.getString(R.string.signed_in_fmt, "bob"), gdr.supportActionBar?.subtitle)
        assertEquals(View.VISIBLE, gdr.findViewById<View>(R.id.btnUnlink).visibility)
        val folder = drive(gdr).single()
        assertEquals("AppData_" + gdr.getString(R.string.folder_name), folder.getString("name"))
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"))
        assertEquals(gdr.getString(R.string.cloud_error_void) + " (time_last_changes_GDR.txt)", ShadowToast.getTextOfLatestToast())

        // Signing out must clear both the app's own flag and the account GoogleSignIn remembers.
        CloudSteps.tap(gdr.findViewById(R.id.btnUnlink))
        CloudSteps.settle()
        assertFalse(AppSett.gdrLinked)
        assertNull(GoogleSignIn.getLastSignedInAccount(gdr))
        assertEquals(View.VISIBLE, gdr.findViewById<View>(R.id.btnLink).visibility)
    }

    @Test
    fun uploadTrashesTheOldCopyAndDownloadAndReplaceBringsTheDataBack() {
        // Two uploads in a row leave two mydb_GDR.db entries: the second upload trashes the first
        // copy rather than deleting it. The marker file stays single.
        val (main, gdr) = linked()
        CloudSteps.tap(gdr.findViewById(R.id.btnUploadCloud))
        CloudSteps.settle()
        CloudSteps.tap(gdr.findViewById(R.id.btnUploadCloud))
        CloudSteps.settle()
        assertEquals(gdr.getString(R.string.cloud_message_uploaded), ShadowToast.getTextOfLatestToast())
        val data = drive(gdr).filter { it.getString("name") == "mydb_GDR.db" }
        // Sorted by modifiedTime, the first upload must be the trashed entry and the latest the
        // live one.
        assertEquals(listOf(true, false), data.sortedBy { it.getString("modifiedTime") }.map { it.getBoolean("trashed") })
        assertTrue(data.first { it.getBoolean("trashed") }.getString("description").startsWith("Deleted "))
        assertEquals(1, drive(gdr).count { it.getString("name") == "time_last_changes_GDR.txt" })
        // The live copy holds the single refill present at upload time.
        assertEquals(1, CloudSteps.refillsIn(content(gdr, data.single { !it.getBoolean("trashed") })))

        Host.close(gdr, main)
        // A second refill at mileage 1500 makes local data differ from the cloud copy.
        Steps.addRefill(main, "1500", "30", "1500")
        val again = open(main)
        CloudSteps.tap(again.findViewById(R.id.btnDownloadAndReplaceCloud))
        val restarted = CloudSteps.restartOf(again) {
            CloudSteps.answer(again.getString(R.string.cloud_message_download_and_replace), DialogInterface.BUTTON_POSITIVE)
        }
        // `restarted` is null only if the app did not exit. After replacing, only the uploaded
        // refill at 1000 remains.
        assertEquals(listOf(1000), FactoryRefill.getAll(restarted!!).map { it.mileage })
    }

    @Test
    fun leavingTheAppUploadsTheData() {
        val (main, gdr) = linked()
        // Exit upload is on after linking, without the test setting it.
        assertTrue(AppSett.gdrExit)
        Host.close(gdr, main)
        Steps.addRefill(main, "1500", "30", "1500")
        // back steps out of the drawer's section, then asks to exit
        repeat(3) {
            // Back is pressed only while the exit dialog is not yet showing, so the loop allows up
            // to three presses and does nothing more once the dialog appears.
            if (CloudSteps.dialog(main.getString(R.string.dialog_exit_message)) == null) {
                // Each press sends a down event and then an up event through dispatchKeyEvent, as
                // a hardware key would.
                main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                Host.idle()
            }
        }
        CloudSteps.answer(main.getString(R.string.dialog_exit_message), DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        // After confirming exit, the live database copy holds both refills and the settings were
        // uploaded too.
        val data = drive(gdr).single { it.getString("name") == "mydb_GDR.db" && !it.getBoolean("trashed") }
        assertEquals(2, CloudSteps.refillsIn(content(gdr, data)))
        assertTrue(drive(gdr).any { it.getString("name") == "preferences_GDR.xml" })
    }

    @Test
    fun cancelledSignInIsReported() {
        val main = Steps.firstVehicle("Golf")
        val gdr = open(main, main.getString(R.string.settings_and_control))
        val signIn = gdr.findViewById<ViewGroup>(R.id.btnLink).getChildAt(0)
        CloudSteps.passProGate(gdr, signIn)
        CloudSteps.tap(signIn)
        CloudSteps.googleSignIn(gdr, null)
        assertEquals("Link error", ShadowToast.getTextOfLatestToast())
        assertFalse(AppSett.gdrLinked)
        assertEquals(View.VISIBLE, gdr.findViewById<View>(R.id.btnLink).visibility)
    }
}
