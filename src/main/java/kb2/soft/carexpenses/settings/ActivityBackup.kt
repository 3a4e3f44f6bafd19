/*
 * Shows the backup screen: its toolbar home arrow closes it, and its four buttons each start
 * another activity from the settings package. The tracker is read in onCreate, which runs before
 * onResume, so the lateinit field is set by the time onResume sends a screen view. setButton wires
 * each button's label and click target.
 */
package kb2.soft.carexpenses.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R

/**
 * Backup hub: one button per data screen (local backup and restore, export, import, database
 * import), each labelled with the title of the screen it opens.
 */
class ActivityBackup : ActivityBase() {

    private lateinit var tracker: Tracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).defaultTracker

        setContentView(R.layout.activity_backup)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.let { actionBar ->
                actionBar.setTitle(R.string.backup)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        setButton(R.id.btnBackupDatabase, R.string.sett_database_title, ActivityDatabase::class.java)
        setButton(R.id.btnBackupExport, R.string.sett_export_header, ActivityExport::class.java)
        setButton(R.id.btnBackupImport, R.string.sett_import_header, ActivityImport::class.java)
        setButton(R.id.btnBackupImportDatabase, R.string.sett_import_header_db, ActivityImportDatabase::class.java)
    }

    /**
     * The button is looked up without a null check, so every buttonId must exist in
     * activity_backup or this call fails. Each click starts a new Intent for target with no
     * extras.
     */
    private fun setButton(buttonId: Int, titleId: Int, target: Class<*>) {
        val button = findViewById<Button>(buttonId)
        button.setText(titleId)
        button.setOnClickListener { startActivity(Intent(this, target)) }
    }

    /**
     * Only home is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The screen view is sent before super.onResume, and on every resume, not only the first.
     */
    override fun onResume() {
        tracker.setScreenName("ActivityBackup")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }
}
