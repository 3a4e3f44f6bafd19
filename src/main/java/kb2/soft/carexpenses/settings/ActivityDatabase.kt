/*
 * Exports the app's data to files in the "cloud" folder under the app's external files directory,
 * and imports data back from a chosen file there. On creation both buttons start disabled and
 * storage permission is requested through UtilPermissions. Once it is granted, export is enabled
 * and reLoadFileList fills one spinner with .db files and another with .xml files. Choosing a file
 * enables import, which asks for confirmation, passes the chosen files to CloudInstance.importData
 * and relaunches the app. The flags wantLoad and wantExport record which action was waiting, so
 * the permission result for request code 1 can resume it.
 */
package kb2.soft.carexpenses.settings

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import java.io.File

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cloud.CloudInstance
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilPermissions

class ActivityDatabase : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {

    private lateinit var tracker: Tracker

    private lateinit var spFileDb: Spinner
    private lateinit var spFileSett: Spinner
    private lateinit var btnImportLocal: Button
    private lateinit var btnExportLocal: Button
    private lateinit var cvDatabase: CardView
    /**
     * Set by the button handlers just before they act, so a permission result knows whether export
     * or import was pressed.
     */
    private var wantExport = true
    /**
     * True while the first file-list load waits for permission; it is cleared inside the action
     * that runs once permission is available.
     */
    private var wantLoad = false
    /**
     * Stays null until an entry of the .db spinner is selected; import dereferences it with !!.
     */
    private var selectedFileDb: File? = null
    private var selectedFileSett: File? = null
    private var filesDb = listOf<File>()
    private var filesSett = listOf<File>()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Repeat the pending export or import once the storage permission has been granted
        if (requestCode == 1)
            // wantLoad is checked before wantExport, so a pending list load takes priority over a
            // pending export or import.
            UtilPermissions.onRequestPermissionsResult(grantResults, this, { if (wantLoad) wantReLoadFileList() else if (wantExport) export() else import() })
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_database)

        tracker = (application as ApplicationAnalytics).defaultTracker

        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            if (supportActionBar != null) {
                val actionBar = supportActionBar
                actionBar!!.setTitle(R.string.sett_database_title)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        spFileDb = findViewById(R.id.spFileDb)
        spFileSett = findViewById(R.id.spFileSett)
        btnImportLocal = findViewById(R.id.btnImportLocal)
        btnExportLocal = findViewById(R.id.btnExportLocal)
        cvDatabase = findViewById(R.id.cvDatabase)

        // The isEnabled check keeps a click from starting an import before any file has been
        // selected.
        btnImportLocal.setOnClickListener { if (btnImportLocal.isEnabled) { wantExport = false; import() } }
        btnExportLocal.setOnClickListener { if (btnExportLocal.isEnabled) { wantExport = true; export() } }

        // Both buttons wait: export until permission is granted, import until a file is selected.
        btnImportLocal.isEnabled = false
        btnExportLocal.isEnabled = false

        wantReLoadFileList()
    }

    private fun wantReLoadFileList() {
        wantLoad = true
        // Clearing wantLoad inside this action means later permission results resume export or
        // import instead of reloading the list. Only export is enabled here; import is enabled by
        // the spinner listeners.
        UtilPermissions.checkMemoryPermissionsAndDo(this) { wantLoad = false; btnExportLocal.isEnabled = true; reLoadFileList(baseContext) }
    }

    private fun reLoadFileList(context: Context) {
        // For example, "<external files dir>/cloud/" is scanned; if this folder is missing or not
        // writable, nothing is changed and the spinners keep their earlier contents.
        val path = File(context.getExternalFilesDir(null).toString() + "/cloud/")
        if (path.isDirectory && path.canWrite() && path.exists()) {
            filesDb = UtilFile.getListFiles(path, "db")

            // With no .db files the whole card is hidden, including the settings spinner, because
            // importing needs a database file.
            if (filesDb.isEmpty()) {
                cvDatabase.visibility = View.GONE
                Toast.makeText(this, resources.getText(R.string.data_fail_import), Toast.LENGTH_LONG).show()
            } else {
                cvDatabase.visibility = View.VISIBLE
                val pathAdapter = CustomSpinnerAdapter(this, filesDb.map { it.name })
                spFileDb.adapter = pathAdapter
                spFileDb.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // The position indexes filesDb directly, because the adapter was built
                        // from the same list in the same order.
                        selectedFileDb = filesDb[position]
                        btnImportLocal.isEnabled = true
                    }

                    override fun onNothingSelected(arg0: AdapterView<*>) {
                    }
                }
                // Preselecting the first entry lets the listener set selectedFileDb and enable
                // import without a tap.
                spFileDb.setSelection(0)
                // Settings files are listed only when at least one database file exists.
                filesSett = UtilFile.getListFiles(path, "xml")
                val listFiles = filesSett.map { it.name }

                if (filesSett.isEmpty()) {
                    spFileSett.visibility = View.GONE
                } else {
                    spFileSett.visibility = View.VISIBLE
                    val pathAdapter2 = CustomSpinnerAdapter(this, listFiles)
                    spFileSett.adapter = pathAdapter2
                    spFileSett.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // This file is optional for import; selectedFileSett may stay null and
                            // is passed on as it is.
                            selectedFileSett = filesSett[position]
                            btnImportLocal.isEnabled = true
                        }

                        override fun onNothingSelected(arg0: AdapterView<*>) {
                        }
                    }
                    spFileSett.setSelection(0)
                }
            }
        }
    }

    private fun export() {
        val fileName = CloudInstance.exportData(baseContext, true, true, true)
        // A null file name from exportData counts as failure.
        if (fileName != null) Toast.makeText(this, resources.getString(R.string.data_success_export) + " " + fileName, Toast.LENGTH_LONG).show()
        else Toast.makeText(this, resources.getString(R.string.cloud_error_upload), Toast.LENGTH_LONG).show()
        // Reloading makes the newly written export file appear in the spinners.
        reLoadFileList(baseContext)
    }

    private fun import() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.cloud_message_download_and_replace)
                .setPositiveButton(R.string.yes) { _, _ ->
                    CloudInstance.importData(baseContext, selectedFileDb!!, selectedFileSett)
                    // The app is relaunched so that it starts again with the imported data rather
                    // than the data it had already loaded.
                    UtilCommon.relaunchApp(this)
                }
                .setNegativeButton(R.string.no) { _, _ -> }
        builder.create().show()
    }

    override fun onResume() {
        // A screen-view hit is sent on every resume, not only on the first creation.
        tracker.setScreenName("ActivityDatabase")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                // The toolbar's up arrow closes this screen rather than navigating elsewhere.
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }
}
