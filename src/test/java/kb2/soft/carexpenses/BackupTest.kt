/*
 * Drives the app as a user would, through Host, Steps and BackupSteps: it makes a vehicle and
 * refills, then uses the backup hub, the first-run wizard's import link, auto-backup and the start
 * after an upgrade. It checks the files written and the data seen after a restart.
 * BackupSteps.restart stands in for the process exit and relaunch that a restore performs. Every
 * test starts and ends with BackupSteps.newProcess, because this class uses the plain Robolectric
 * runner and the static database handle would otherwise pass from one test into the next. Backup
 * names carry today's date, so a run that crosses midnight can fail.
 */
package kb2.soft.carexpenses

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kb2.soft.carexpenses.BackupSteps.answer
import kb2.soft.carexpenses.BackupSteps.documents
import kb2.soft.carexpenses.BackupSteps.hub
import kb2.soft.carexpenses.BackupSteps.open
import kb2.soft.carexpenses.BackupSteps.restart
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.fueltype.DbFuelType
import kb2.soft.carexpenses.obj.image.DbImage
import kb2.soft.carexpenses.obj.menu.DbMenu
import kb2.soft.carexpenses.obj.moneytype.DbMoneyType
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicleIntro
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivityBackup
import kb2.soft.carexpenses.settings.ActivityDatabase
import kb2.soft.carexpenses.settings.ActivityImportDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Local backup and restore, the database from a file (the first-run vehicle wizard's import link), auto-backup, upgrade. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Closes and forgets any database and FileProvider paths left by an earlier test before this
     * one opens the app.
     */
    @Before
    fun setUp() = BackupSteps.newProcess()

    @After
    fun tearDown() = BackupSteps.newProcess()

    /**
     * The pattern matches the date part of the backup file names; the auto-backup test also passes
     * a year-and-month pattern for its monthly rolling file.
     */
    private fun today(pattern: String = "yyyyMMdd") = SimpleDateFormat(pattern).format(Date())

    /**
     * The mileages are sorted so the comparisons do not depend on the order in which FactoryRefill
     * returns the rows.
     */
    private fun mileages(context: Context) = FactoryRefill.getAll(context).map { it.mileage }.sorted()

    private fun cloud(context: Context) = File(context.getExternalFilesDir(null), "cloud")

    private fun database(context: Context) = File(context.applicationInfo.dataDir, "databases/mydb")

    /**
     * Counts the rows the refills list's adapter holds, which is what the user sees after a
     * restart.
     */
    private fun shownRefills(main: ActivityMain) =
        Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById<RecyclerView>(R.id.rvItems).adapter!!.itemCount

    /** The refills list's first row, the editor's delete, yes. */
    private fun deleteFirstRefill(main: ActivityMain) {
        // RecyclerView creates its child views only during layout, so the measure and layout below
        // are needed before getChildAt(0) returns a row.
        val rows = Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById<RecyclerView>(R.id.rvItems)
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        Host.click(rows.getChildAt(0))
        val editor = Host.next(main, ActivityTabRefill::class.java)
        shadowOf(editor).clickMenuItem(R.id.edit_menu_delete)
        answer(AlertDialog.BUTTON_POSITIVE)
        Host.close(editor, main)
    }

    @Test
    fun localBackupThenRestoreBringsBackADeletedRefill() {
        val main = Steps.firstVehicle("Golf")
        // Adds two refills at mileages 1000 and 1500, so the restore can be told apart by which
        // mileages come back.
        Steps.addRefill(main, "1000", "40", "2000")
        Steps.addRefill(main, "1500", "35", "1800")
        val hub = hub(main)
        val screen = open(hub, R.id.btnBackupDatabase, ActivityDatabase::class.java)
        assertFalse(screen.findViewById<Button>(R.id.btnImportLocal).isEnabled) // nothing to restore yet
        Host.click(screen.findViewById(R.id.btnExportLocal))
        val db = File(cloud(main), "mydb_backup_v_0.0_${today()}.db") // version of the last run: none on a first run
        val settings = File(cloud(main), "preferences_backup_v_0.0_${today()}.xml")
        assertEquals(main.getString(R.string.data_success_export) + " " + db.path, ShadowToast.getTextOfLatestToast())
        // The export must be a byte-for-byte copy of the live database file.
        assertArrayEquals(database(main).readBytes(), db.readBytes())
        assertTrue(settings.length() > 0)
        // The import button turns on once a backup file exists.
        assertTrue(screen.findViewById<Button>(R.id.btnImportLocal).isEnabled)
        Host.close(screen, hub)
        Host.close(hub, main)

        deleteFirstRefill(main) // the newest row comes first
        assertEquals(listOf(1000), mileages(main))
        val hub2 = hub(main)
        val screen2 = open(hub2, R.id.btnBackupDatabase, ActivityDatabase::class.java)
        Host.click(screen2.findViewById(R.id.btnImportLocal))
        val prefs = File(main.applicationInfo.dataDir, "shared_prefs/kb2.soft.carexpenses_preferences.xml")
        // The three open screens are closed during the restart. afterExit runs after the process
        // has ended and before the relaunch, and checks that the settings file now holds the
        // backup's bytes.
        val again = restart(screen2, hub2, main, afterExit = { assertArrayEquals(settings.readBytes(), prefs.readBytes()) }) {
            answer(AlertDialog.BUTTON_POSITIVE)
        }
        // Both refills are back, so the deleted one came from the backup.
        assertEquals(listOf(1000, 1500), mileages(again))
        assertEquals(2, shownRefills(again))
    }

    @Test
    fun restoreWithOnlyADatabaseFileKeepsTheSettings() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        val hub = hub(main)
        val screen = open(hub, R.id.btnBackupDatabase, ActivityDatabase::class.java)
        Host.click(screen.findViewById(R.id.btnExportLocal))
        Host.close(screen, hub)
        Host.close(hub, main)
        cloud(main).listFiles { f -> f.name.endsWith(".xml") }!!.forEach { it.delete() } // the user kept the database only
        // This refill comes after the backup, so its absence after the restore shows that the
        // restore took place.
        Steps.addRefill(main, "1500", "35", "1800")

        val hub2 = hub(main)
        val screen2 = open(hub2, R.id.btnBackupDatabase, ActivityDatabase::class.java)
        // With no settings file in the backup folder, the settings file chooser is hidden.
        assertEquals(View.GONE, screen2.findViewById<View>(R.id.spFileSett).visibility)
        Host.click(screen2.findViewById(R.id.btnImportLocal))
        val prefs = File(main.applicationInfo.dataDir, "shared_prefs/kb2.soft.carexpenses_preferences.xml")
        // Takes a snapshot of the settings before the restore; afterExit requires them to be
        // unchanged.
        val kept = prefs.readBytes()
        val again = restart(screen2, hub2, main, afterExit = { assertArrayEquals(kept, prefs.readBytes()) }) {
            answer(AlertDialog.BUTTON_POSITIVE)
        }
        assertEquals(listOf(1000), mileages(again))
    }

    /** A database as version 22 of the app left it: the vehicle, refill and settings tables before step 23. */
    private fun oldDatabase(file: File) {
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // Shorthands for the column types, so the tables can be written in the old schema.
        val text = "text default ''"
        val int = "integer default 0"
        val real = "float default 0"
        db.execSQL(
            "create table veh_table(_id integer primary key autoincrement, name $text, comment $text, avatar $int, " +
                "mil_unit $int, vol_unit $int, volmil_unit $int, currency $text, order_currency $int, miladd_method $int, " +
                "tank_count $int, tank_volume $real, tank_volume_rest $real, tank_volume_1 $real, tank_volume_rest_1 $real, " +
                "sell_date $int, buy_date $int, sell_price $real, buy_price $real, sell_mileage $int, buy_mileage $int, " +
                "veh_manufacturer $text, veh_model $text, veh_modification $text, veh_equipment $text, veh_birthday $int, " +
                "veh_vin $text, veh_body $int, veh_color $int, engine_volume $int, engine_type $int, tm_type $int, " +
                "mil_coef float default 1, w_def integer default 185, h_def integer default 55, r_def integer default 15, " +
                "w_set integer default 185, h_set integer default 55, r_set integer default 15, coef_a $int, " +
                "coef_b float default 1, coef_c $int, oil_capacity $text, oil_type $text, key_code $text, mms_code $text, " +
                "tire_pressure_before $text, tire_pressure_behind $text, buy_calc integer default 1, " +
                "sell_calc integer default 1, last_mileage integer default 1, last_date integer default 1)"
        )
        db.execSQL(
            "create table rec_table(_id integer primary key autoincrement, date $int, vehicle $int, note $text, " +
                "mileage $int, volume $real, volumecost $real, cost $real, type $int, mark $int, mileageadd $int, " +
                "current_tank $int, tankvolume $real, volumemileage $real, costmileage $real, volumemileage_1 $real, " +
                "costmileage_1 $real, mil_coef float default 1, missed $int)"
        )
        db.execSQL("create table sett_table(_id integer primary key autoincrement, type $int, place $int, position $int, updated $int, value $text)")
        // tables no step after 22 changes
        DbFuelType.onCreate(RuntimeEnvironment.getApplication(), db)
        DbMoneyType.onCreate(db)
        DbImage.onCreate(db)
        DbMenu.onCreate(db)
        // One vehicle and two refills, whose mileages and costs must survive the upgrade
        // unchanged.
        db.execSQL("insert into veh_table(name, comment, currency, tank_count, tank_volume) values('Lada', 'old', 'RUB', 1, 40)")
        db.execSQL("insert into rec_table(date, vehicle, mileage, volume, volumecost, cost, mark) values(20150301, 1, 10000, 30, 40, 1200, 10)")
        db.execSQL("insert into rec_table(date, vehicle, mileage, volume, volumecost, cost, mark) values(20150310, 1, 10400, 28, 40, 1120, 10)")
        // This sets SQLite's user_version; a version lower than the app's own makes the app's open
        // run its upgrade steps, and the test below expects 29 afterwards.
        db.version = 22
        db.close()
    }

    @Test
    fun databaseOfAnOlderVersionFromTheWizardsImportLinkOpensUpgraded() {
        val main = Host.launch()
        val wizard = Host.next(main, ActivityTabVehicleIntro::class.java)
        Host.click(wizard.findViewById(R.id.fab)) // language page -> intro page
        Host.click(wizard.findViewById(R.id.tvIntroImport))
        // The import link finishes the wizard and opens the backup hub in its place.
        assertTrue(wizard.isFinishing)
        val hub = Host.next(wizard, ActivityBackup::class.java)
        Host.close(wizard)
        val screen = open(hub, R.id.btnBackupImportDatabase, ActivityImportDatabase::class.java)
        Host.click(screen.findViewById(R.id.btnSelectSourceFile))
        // The old database is written into shared storage only now, just before the picker's
        // answer hands it over.
        val file = BackupSteps.shared("mydb_old.db").also { oldDatabase(it) }
        BackupSteps.pick(screen, Intent.ACTION_OPEN_DOCUMENT, file)
        // Confirming the import ends the process; restart returns the ActivityMain that the alarm
        // starts again.
        val again = restart(screen, hub, main) { answer(AlertDialog.BUTTON_POSITIVE) }

        assertEquals(29, AddData.getDataBase(again).version)
        assertEquals(listOf("Lada"), FactoryVehicle.getVehicles(again).map { it.title })
        // The imported vehicle becomes the current one and is shown as the action bar subtitle.
        assertEquals("Lada", again.supportActionBar?.subtitle)
        // Mileages and costs read back after the upgrade match the rows inserted into the old
        // tables.
        assertEquals(listOf(10000 to 1200f, 10400 to 1120f), FactoryRefill.getAll(again).map { it.mileage to it.cost })
        assertEquals(2, shownRefills(again))
    }

    @Test
    fun autoBackupWritesADatedCopyWhenDueAndTheRollingFileAfterEachChange() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // weekly, as set in the settings, on an install that has made no backup yet
        prefs.edit().putString(context.getString(R.string.sett_backup_freq), "2").commit()
        val main = Steps.firstVehicle("Golf")
        // The lambda lists the folder again on each call, so the later check sees files written
        // after the first one.
        val names = { documents().list()!!.toList() }
        // The dated copy carries the app version, today's date and four more digits.
        assertTrue(names().any { it.matches(Regex("Vehicle_log_v30\\.96_${today()}_\\d{4}\\.csv")) })
        assertEquals(today(), prefs.getString(context.getString(R.string.sett_backup_date_last), ""))

        Steps.addRefill(main, "1000", "40", "2000")
        // single requires exactly one rolling file for this month, which is rewritten after each
        // change.
        val rolling = names().single { it.matches(Regex("Vehicle_log_.+_autobackup_v30\\.96_${today("yyyyMM")}\\.csv")) }
        // Rows are tab-separated and their cells are trimmed before comparison.
        val rows = File(documents(), rolling).readLines().map { row -> row.split("\t").map { it.trim() } }
        // Column 0 holds the vehicle name, column 3 the mileage and column 6 the cost written as a
        // decimal.
        assertTrue(rows.any { it[0] == "Golf" && it[3] == "1000" && it[6] == "2000.0" })
    }

    @Test
    fun upgradeFromVersion14BacksUpTheDatabaseAndClonesTheOldAutoBackup() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "1000", "40", "2000")
        Host.close(main)
        // the data was left by version 14, with its auto-backup file
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // A stored last version of 14.0 makes the next start take the upgrade path from that
        // version.
        prefs.edit().putString(main.getString(R.string.sett_last_version), "14.0").commit()
        // The old auto-backup, under its earlier name with a space, in the app's external files
        // folder.
        val old = File(main.getExternalFilesDir(null), "Vehicle log_autobackup.csv").apply { writeText("### FM v.14\n") }
        // The next launch must open the database from scratch, as a new process after an app
        // update would.
        BackupSteps.newProcess()

        val again = Host.launch()
        // The pre-upgrade database backup is named after the old version and holds the one refill.
        val backup = SQLiteDatabase.openDatabase(File(cloud(again), "mydb_backup_v_14.0_${today()}.db").path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(backup, "rec_table"))
        backup.close()
        assertTrue(File(cloud(again), "preferences_backup_v_14.0_${today()}.xml").exists())
        // The old auto-backup is copied under a versioned, dated name with its content unchanged.
        assertEquals(old.readText(), File(cloud(again), "Vehicle log_v14.0_${today()}.csv").readText())
        // After the upgrade the stored last version becomes the current one, so the upgrade does
        // not run again.
        assertEquals("30.96", prefs.getString(again.getString(R.string.sett_last_version), ""))
    }
}
