/*
 * Exercises CSV export and import through the backup hub. Export writes to a file picked through a
 * create-document request and can then share it. Import reads a picked or opened file, shows a
 * confirmation whose title carries the record count, and on yes replaces all data. Each test
 * builds its data through the screens, drives the pickers with BackupSteps.pick, and checks the
 * outcome through FactoryVehicle and FactoryRefill. BackupSteps.newProcess runs both before and
 * after every test.
 */
package kb2.soft.carexpenses

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.Spinner
import kb2.soft.carexpenses.BackupSteps.answer
import kb2.soft.carexpenses.BackupSteps.dialog
import kb2.soft.carexpenses.BackupSteps.hub
import kb2.soft.carexpenses.BackupSteps.open
import kb2.soft.carexpenses.BackupSteps.pick
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivityExport
import kb2.soft.carexpenses.settings.ActivityImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Export to CSV and share, import from CSV (replace all). */
@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    @Before
    fun setUp() = BackupSteps.newProcess()

    @After
    fun tearDown() = BackupSteps.newProcess()

    /**
     * Looks up the vehicle by title, then reads its refills by id in date-then-mileage order; an
     * unknown title makes first() throw.
     */
    private fun refills(context: Context, vehicle: String): List<ItemRefill> {
        val id = FactoryVehicle.getVehicles(context).first { it.title == vehicle }.id
        return FactoryRefill.getFilteredSorted(context, "date,mileage", "vehicle=?", arrayOf(id.toString()))
    }

    @Test
    fun exportThenImportRoundTripsTwoVehiclesWithTheirRefills() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        Steps.addRefill(main, "1500", "35", "1800")
        // Pro is bought before the second vehicle is added.
        BackupSteps.buyPro(main)
        BackupSteps.addVehicle(main, "Polo")
        Steps.addRefill(main, "5000", "30", "1500")

        val hub = hub(main)
        val export = open(hub, R.id.btnBackupExport, ActivityExport::class.java)
        export.findViewById<Spinner>(R.id.spDialogExportVehicle).setSelection(0) // "All"
        Host.idle()
        Host.click(export.findViewById(R.id.btnSave))
        val file = BackupSteps.shared("both.csv")
        // The picker answers the create-document request with the shared file; its uri is then the
        // stream that the share intent must carry.
        val uri = pick(export, Intent.ACTION_CREATE_DOCUMENT, file)
        Host.click(export.findViewById(R.id.snackbar_action))
        val share = shadowOf(export).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/csv", share.type)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        Host.close(export, hub)
        Host.close(hub, main)

        Steps.addRefill(main, "5500", "31", "1600") // after the export: the import drops it
        val hub2 = hub(main)
        val import = open(hub2, R.id.btnBackupImport, ActivityImport::class.java)
        Host.click(import.findViewById(R.id.btnSelectSourceFile))
        pick(import, Intent.ACTION_OPEN_DOCUMENT, file)
        assertTrue(shadowOf(dialog()).title.contains(" - 12 - ")) // 2 vehicles, 7 fuel types, 3 refills
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(main.getString(R.string.data_success_import) + " (12 " + main.getString(R.string.unit_pcs) + ")",
            ShadowToast.getTextOfLatestToast())
        assertTrue(import.isFinishing)
        Host.close(import, hub2)
        Host.close(hub2, main)

        assertEquals(listOf("Golf", "Polo"), FactoryVehicle.getVehicles(main).map { it.title })
        // After the import, the first vehicle has its two exported refills and the second has only
        // the one at 5000; the refill added after the export is gone.
        assertEquals(listOf(1000 to 2000f, 1500 to 1800f), refills(main, "Golf").map { it.mileage to it.cost })
        assertEquals(listOf(5000 to 30f), refills(main, "Polo").map { it.mileage to it.volume })
        assertEquals("Polo", main.supportActionBar?.subtitle) // the vehicle current at the export
    }

    @Test
    fun exportNamesTheFileAfterTheChosenVehicleOrMasterMode() {
        val main = Steps.firstVehicle("Golf")
        val hub = hub(main)
        val export = open(hub, R.id.btnBackupExport, ActivityExport::class.java)
        // Presses Save, cancels the create-document request this starts, and returns the file name
        // it proposed. Cancelling writes nothing, so each call stands alone.
        fun title(): String {
            Host.click(export.findViewById(R.id.btnSave))
            val request = shadowOf(export).nextStartedActivityForResult
            shadowOf(export).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            Host.idle()
            return request.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        }
        // the spinner starts on the current vehicle, and the file is named after it
        assertTrue(title().matches(Regex("Golf_v30\\.96_\\d{8}_\\d{4}\\.csv")))
        export.findViewById<Spinner>(R.id.spDialogExportVehicle).setSelection(0) // "All": after the app
        Host.idle()
        assertTrue(title().matches(Regex("Vehicle_log_v30\\.96_\\d{8}_\\d{4}\\.csv")))
        val images = export.findViewById<CheckBox>(R.id.chbDialogExportImages)
        // Three taps on the images box only add a star to its label and keep the usual name; the
        // fourth switches the export to the master backup name.
        repeat(3) { Host.click(images) }
        assertTrue(images.text.endsWith("*"))
        assertTrue(title().startsWith("Vehicle_log_v30.96_"))
        Host.click(images) // the fourth tap
        assertEquals("_MasterBackup.csv", title())
    }

    @Test
    fun importOpenedWithTheAppReadsFieldsByName() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "800", "20", "900")
        // The file has sections headed by ### lines, tab-separated columns named in a header row,
        // and a // comment line among the records.
        val file = BackupSteps.shared("hand.csv").apply {
            writeText(
                "### FM v.30.96\n" +
                    "### preferences info\ndigit_separator\tselected_vehicle\n[,]\tPolo\n" +
                    "### vehicle info\nname\tcomment\nGolf\tcity\nPolo\troad\n" +
                    "### records info\nmileage\tvehicle\tvolume\tvolumecost\tdate\n" +
                    "// written by hand\n" +
                    "1000,4\tgolf\t40,5\t1,5\t20240105\n" +
                    "1500\tPOLO\t30\t2\t20240106\n"
            )
        }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(BackupSteps.document(main, file), "text/csv")
        val import = Host.start(ActivityImport::class.java, view)
        assertTrue(shadowOf(dialog()).title.contains(" - 4 - ")) // 2 vehicles, 2 refills
        answer(AlertDialog.BUTTON_POSITIVE)
        Host.close(main)
        val again = Host.next(import, ActivityMain::class.java) // opened from outside: the app starts over

        assertEquals(listOf("Golf", "Polo"), FactoryVehicle.getVehicles(again).map { it.title })
        // columns by name in any order, comma decimals, mileage rounded, vehicle names in any case,
        // the missing cost from volume and price, the comment line skipped
        val golf = refills(again, "Golf").single()
        // Worked: mileage 1000,4 is rounded to 1000, and the missing cost is volume times price,
        // 40.5 × 1.5 = 60.75. The single() also shows that the refill at 800 from before is gone,
        // because the import replaces all data.
        assertEquals(listOf(1000f, 40.5f, 1.5f, 60.75f), listOf(golf.mileage.toFloat(), golf.volume, golf.price, golf.cost))
        assertEquals(20240105, golf.date)
        // The second vehicle's row gets cost 30 × 2 = 60.
        assertEquals(1500 to 60f, refills(again, "Polo").single().let { it.mileage to it.cost })
        // The subtitle follows selected_vehicle in the file's preferences section.
        assertEquals("Polo", again.supportActionBar?.subtitle)
    }

    @Test
    fun aFileThatIsNoExportIsOfferedAndDeclinedWithoutHarm() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        val hub = hub(main)
        val import = open(hub, R.id.btnBackupImport, ActivityImport::class.java)
        // A text file and an empty CSV are each offered with the generic replace message, and
        // declining leaves the data as it was.
        for ((name, text) in listOf("notes.txt" to "shopping list\nmilk and bread\n", "empty.csv" to "")) {
            Host.click(import.findViewById(R.id.btnSelectSourceFile))
            pick(import, Intent.ACTION_OPEN_DOCUMENT, BackupSteps.shared(name).apply { writeText(text) })
            assertTrue(dialog().isShowing)
            assertEquals(main.getString(R.string.cloud_message_download_and_replace), shadowOf(dialog()).message)
            answer(AlertDialog.BUTTON_NEGATIVE)
        }
        // a file gone before it is read: a toast says so, and no import is offered
        Host.click(import.findViewById(R.id.btnSelectSourceFile))
        // Unlike the two files above, nothing is written to this one before it is picked.
        pick(import, Intent.ACTION_OPEN_DOCUMENT, BackupSteps.shared("gone.csv"))
        val toast = ShadowToast.getTextOfLatestToast().orEmpty()
        assertTrue(toast, toast.contains("gone.csv"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        Host.close(import, hub)
        Host.close(hub, main)
        // Neither the declined files nor the failed read changed the data: one vehicle, one refill
        // at 1000.
        assertEquals(listOf("Golf"), FactoryVehicle.getVehicles(main).map { it.title })
        assertEquals(listOf(1000), refills(main, "Golf").map { it.mileage })
    }
}
