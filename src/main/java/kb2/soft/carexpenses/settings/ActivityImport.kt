/*
 * Lets the user choose a text document, or takes one from the launching intent's data URI, and
 * parses it as CSV on a background ImportTask. It then shows how many records were found and asks
 * whether to replace the existing data. On "yes", a RewriteTask writes the parsed data in using
 * the selected fields. ImportTask stores its ImportCSV result in the shared importData, and
 * RewriteTask reads it from there, so a rewrite can only follow a parse that succeeded. Both tasks
 * share dialogWait for their spinners, which is also dismissed when the activity stops or the user
 * goes home.
 */
package kb2.soft.carexpenses.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import java.io.IOException

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.Import
import kb2.soft.carexpenses.obj.ImportCSV
import kb2.soft.carexpenses.obj.ImportFields
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilPermissions

class ActivityImport : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created idle in onCreate so openIntent can read its status before any import has run. An
     * AsyncTask executes only once, so openIntent builds a new instance for each document.
     */
    private lateinit var importTask: ImportTask
    private lateinit var rewriteTask: RewriteTask
    /**
     * Starts as a plain Import and is replaced by the parsed ImportCSV in ImportTask. The count
     * message and RewriteTask both read whichever instance is current.
     */
    private lateinit var importData: Import
    /**
     * Passed to importData.importData. Its importApp flag decides whether RewriteTask also
     * rewrites the app preferences.
     */
    private var fields: ImportFields? = null
    /**
     * Each task's onPreExecute overwrites this with a new spinner. It is dismissed in
     * onPostExecute, in onStop and on the home button.
     */
    private var dialogWait: ProgressDialog? = null
    private lateinit var tracker: Tracker

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as ApplicationAnalytics
        tracker = application.getDefaultTracker()
        importData = Import(baseContext)
        setContentView(R.layout.activity_import_new)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            val ab = supportActionBar
            if (ab != null) {
                ab.title = resources.getText(R.string.sett_import_header)
                ab.setHomeButtonEnabled(true)
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }
        importTask = ImportTask(this)
        rewriteTask = RewriteTask(this)
        fields = ImportFields()
        fields!!.setAllRewite()

        val file = findViewById<Button>(R.id.btnSelectSourceFile)
        // openFile runs only through UtilPermissions, either directly here or later from the
        // permission-result callback.
        file.setOnClickListener { UtilPermissions.checkMemoryPermissionsAndDo(this) { openFile() } }

        // A document handed in by the launching intent is imported at once with needReLaunch set
        // to true, so a finished rewrite relaunches the app.
        intent.data?.let { openIntent(it,true) }
    }

    private fun openFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // Limits the picker to text MIME types, which the CSV parser reads.
        intent.type = "text/*"
        startActivityForResult(intent, PICK_FILE_DB)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 1 is passed to UtilPermissions together with openFile, so the picker opens
        // once the grant arrives. Other request codes go to the base class.
        if (requestCode == 1) {
            UtilPermissions.onRequestPermissionsResult(grantResults, this, { openFile() })
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // PICK_FILE_DB. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at
        // all.
        if (requestCode == PICK_FILE_DB && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return
            // intent provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            resultData?.data?.let{
                // Documents picked inside the activity use needReLaunch false, so a finished
                // rewrite calls AddData.doAction instead of relaunching.
                openIntent(it, false)
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    private fun openIntent(uri: Uri, needReLaunch: Boolean) {
        // A document picked while a parse is running is dropped, not queued.
        if (importTask.status != AsyncTask.Status.RUNNING) {
            importTask = ImportTask(this, uri, needReLaunch)
            importTask.execute()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                dialogWait?.dismiss()
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        dialogWait?.dismiss()
        dialogWait = null
    }

    override fun onResume() {
        tracker.setScreenName("ActivityImport")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    private inner class ImportTask(private val context: Context, val uri: Uri? = null, val needRelaunch: Boolean = false) : AsyncTask<Void, Void, Void>() {
        /**
         * Set when opening or parsing fails. onPostExecute then shows it as a toast instead of the
         * confirm dialog.
         */
        private var error: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            dialogWait = ProgressDialog(context)
            dialogWait?.let{
                it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                it.setMessage(resources.getString(R.string.wait))
                it.isIndeterminate = true
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val inputStream = try {
                // uri is non-null here because only openIntent, which always passes a URI, creates
                // an instance that gets executed.
                contentResolver.openInputStream(this.uri!!)
            } catch (e: IOException) {
                error = e
                null
            } catch (e: SecurityException) {
                error = e
                null
            }
            // When the stream could not be opened it is null, so parsing is skipped and error
            // already holds the cause.
            inputStream?.let{ stream ->
                try {
                    val importCSV = ImportCSV(baseContext)
                    importCSV.create(context, stream)
                    // importData is replaced only after create returns, so a failed parse leaves
                    // the earlier instance in place.
                    importData = importCSV
                } catch (e: IOException) {
                    e.printStackTrace()
                    error = e
                } finally {
                    // The stream is closed whether parsing succeeded or not. A failure to close is
                    // only logged and does not set error.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            // The spinner is dismissed first. Nothing else is shown once the activity is finishing
            // or destroyed, because no dialog or toast should attach to a dead window.
            if (isFinishing || isDestroyed) return
            error?.let {
                Toast.makeText(context, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show()
                // This returns from onPostExecute itself, since let is inline, so the confirm
                // dialog is skipped on error.
                return
            }
            // Builds a title such as "<header> - 42 - <pcs>" for a file with 42 records, using
            // getImportFileDataCount.
            val message = context.getString(R.string.stat_exp_header_count) +
                    " - " + importData.getImportFileDataCount().toString() +
                    " - " + context.getString(R.string.unit_pcs)
            AlertDialog.Builder(context).setTitle(message)
                    .setMessage(R.string.cloud_message_download_and_replace)
                            .setPositiveButton(R.string.yes) { _, _->
                                if (rewriteTask.status != AsyncTask.Status.RUNNING) {
                                    // The rewrite carries needRelaunch over from the import that
                                    // produced the data.
                                    rewriteTask = RewriteTask(context, null, needRelaunch)
                                    rewriteTask.execute()
                                }
                            }
                            .setNegativeButton(R.string.no) { _, _-> }
                            .create().show()
        }
    }

    private inner class RewriteTask(private val context: Context, val uri: Uri? = null, val needRelaunch: Boolean = false) : AsyncTask<Void, Void, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // This flag is set before the rewrite starts, on the main thread.
            AddData.needSelectLastVehicle = true
            dialogWait = ProgressDialog(context)
            dialogWait?.let{
                it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                it.setMessage(resources.getString(R.string.wait))
                it.isIndeterminate = true
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // Runs off the main thread on the importData left by the last successful ImportTask.
            // fields was set in onCreate.
            importData.importData(fields!!)
            if (fields!!.importApp) {
                // Preferences are written first and then read back, so AppSett reflects the
                // imported values.
                AppSett.writePreference(context)
                AppSett.readPreference(context)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            // Shows, for example, "<success> (42 <pcs>)" using importCnt from the rewrite.
            Toast.makeText(this@ActivityImport, this@ActivityImport.resources.getText(R.string.data_success_import).toString() +
                    " (" + importData.importCnt + " " + resources.getText(R.string.unit_pcs) + ")", Toast.LENGTH_LONG).show()
            // Either path ends with finish, so the activity closes after any completed rewrite.
            if (needRelaunch) UtilCommon.launchApp(this@ActivityImport)
            else {
                AddData.doAction(this@ActivityImport, 0, 16)
            }
            finish()
        }
    }
}
