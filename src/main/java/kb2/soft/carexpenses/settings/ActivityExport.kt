/*
 * Writes the app's data to a document the user picks with the system file picker, for all vehicles
 * or one, with or without images. Pressing save checks storage permission, builds a file name and
 * opens the create-document picker. The chosen URI comes back in onActivityResult, which starts a
 * background ExportTask. The task shows a wait dialog, fills the shared Export object, writes it
 * to the URI and, on success, shows a snackbar with a share action. The spinner and checkbox
 * listeners set exportAll, vehicleSelected and exportImages, which the task reads later, so
 * export() must run first to create export.
 */
package kb2.soft.carexpenses.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar

import java.io.IOException

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.Export
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilPermissions

/**
 * Request code for the create-document picker; onActivityResult acts only on results that carry
 * it.
 */
const val CREATE_FILE = 1

class ActivityExport : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {
    private lateinit var llScroll: View
    private var dialogWait: ProgressDialog? = null

    /**
     * Created anew by export() on each save, then read by ExportTask; the task relies on export()
     * having run before it.
     */
    lateinit var export: Export
    /**
     * Index into the FactoryVehicle.getVehicles list, not a spinner position; the spinner row is
     * this value plus one, because row zero is "all".
     */
    var vehicleSelected: Int = 0
    private var exportAll = true
    private var exportImages = true
    /**
     * Starts as an idle task with no URI, so onActivityResult can check its status before any
     * export has run.
     */
    private var exportTask: ExportTask? =null

    private lateinit var tracker: Tracker

    // counts down with clicks on the images checkbox; below zero it changes the export file name
    private var masterMode = 3

    /**
     * Set on the background thread and read in onPostExecute to decide whether the success
     * snackbar appears.
     */
    private var exportResult = false

    /**
     * Only request code 1 is handled here; any other code goes to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Once the permission is granted, the file picker is launched.
            1 -> {
                UtilPermissions.onRequestPermissionsResult(grantResults, this, {
                    export()
                })
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // start -------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as ApplicationAnalytics
        tracker = application.defaultTracker

        setContentView(R.layout.activity_export_new)

        llScroll = findViewById(R.id.llScroll)

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            UtilPermissions.checkMemoryPermissionsAndDo(this) {
                export()
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.let { actionBar ->
                actionBar.title = ApplicationAnalytics.context.resources.getText(R.string.sett_export_header)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        exportTask = ExportTask(this)

        // vehicle selection
        val spinner = findViewById<Spinner>(R.id.spDialogExportVehicle)
        val allString = resources.getString(R.string.all)
        // Row zero holds the "all" entry, so vehicle names start at row one.
        val items: MutableList<String> = ArrayList()
        items.add(allString)
        items.addAll(FactoryVehicle.getNames(this))
        // Position of the current vehicle within the vehicle list, used below to preselect its
        // row.
        vehicleSelected = FactoryVehicle.getPosition(this, FactoryVehicle.getCurrentVeh(this).id)
        val adapter = CustomSpinnerAdapter(this, items.toList())
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // For example, spinner row 3 gives vehicleSelected 2 and a single-vehicle export;
                // row 0 keeps the last vehicleSelected but sets exportAll.
                if (position > 0) {
                    exportAll = false
                    vehicleSelected = position - 1
                } else {
                    exportAll = true
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The current vehicle is preselected, one row below "all".
        spinner.setSelection(vehicleSelected + 1)

        // export images
        val chbDialogExportImages = findViewById<CheckBox>(R.id.chbDialogExportImages)
        // The listener is attached only if the layout holds this checkbox.
        chbDialogExportImages?.setOnClickListener {
            exportImages = chbDialogExportImages.isChecked
            masterMode -= 1
            // masterMode starts at 3, so the third click brings it to 0 and adds a star, and each
            // later click adds another. The file name changes only from the fourth click on, when
            // the value drops below zero.
            if (masterMode <= 0)
                chbDialogExportImages.text = chbDialogExportImages.text.toString() + "*"
        }

    }

    private fun export() {
        export = Export()
        // Base of the file name: the app name for an all-vehicle export, otherwise the selected
        // vehicle's title. Export.getName builds the final name from it.
        val fileName = if(exportAll)
            resources.getText(R.string.app_name) as String
        else
            FactoryVehicle.getVehicles(this)[vehicleSelected].title
        createFile(export.getName(fileName, masterMode < 0))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The wait dialog is dismissed before finishing, so it does not outlive the
                // activity's window.
                dialogWait?.dismiss()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared to null so that a later onPostExecute finds no dialog to dismiss.
        dialogWait?.dismiss()
        dialogWait = null
    }

    override fun onResume() {
        // Reporting screen view to Google
        tracker.setScreenName("ActivityExport")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        super.onResume()
    }

    // export  -------------------------------------------------------------------------------------------------------

    private fun createFile(title: String) {
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/*"
            putExtra(Intent.EXTRA_TITLE, title)
        }.also { intent ->
            startActivityForResult(intent, CREATE_FILE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // A cancelled picker returns a result other than RESULT_OK, and no task starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CREATE_FILE) {
                resultData?.also { data ->
                    if(exportTask!!.status == AsyncTask.Status.RUNNING) return@also
                    // No task starts when there are no vehicles, since doInBackground indexes the
                    // vehicle list.
                    if (FactoryVehicle.getVehicles(this).isNotEmpty()) {
                        exportTask = ExportTask(this, data.data)
                        exportTask?.execute()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    private inner class ExportTask(private val context: Context, private val uri: Uri? = null) :
        AsyncTask<Void, Void, Void>() {

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
            super.onPreExecute()
            dialogWait = ProgressDialog(context)
            dialogWait?.apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setMessage(resources.getString(R.string.wait))
                isIndeterminate = true
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Void?): Void? {
            // Mode "rwt" truncates the document, so an existing file is overwritten rather than
            // appended to. If the stream is null, nothing is written and exportResult is left as
            // it was.
            val fileStream = contentResolver.openOutputStream(uri!!, "rwt")
            fileStream?.let { stream ->
                var saved = false
                try {
                    // vehicleSelected is used to look up a vehicle id even when exportAll is true.
                    export.loadVehicleAttributes(false, exportAll, FactoryVehicle.getVehicles(context)[vehicleSelected].id, exportImages)
                    // saved becomes true only after saveFile returns; an IOException is printed
                    // and leaves it false.
                    export.saveFile(context, stream)
                    saved = true
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        stream.close()
                        // Set once close returns without an exception, true only if saving succeeded.
                        exportResult = saved
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            // Only tasks created in onActivityResult are executed, and each of them carries the
            // picked URI.
            if(exportResult) showMessage(uri!!)
        }

    }

    // message -------------------------------------------------------------------------------------------------------

    private fun showMessage(uri: Uri) {
        // The message shows the document's display name, read from its provider by getName.
        val message = resources.getText(R.string.data_success_export).toString() + "  ../ " + uri.getName(ApplicationAnalytics.context)
        val snackBar = Snackbar.make(llScroll, message, Snackbar.LENGTH_LONG)
            .setAction(R.string.share) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    resources.getString(R.string.data_success_export) + " " + uri
                )
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the exported document through the URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.type = "text/csv"
                // Subject is the current vehicle's title, with its comment in parentheses when the
                // comment is not empty; for example, "Car" and "blue" give "Car (blue)".
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT, FactoryVehicle.getCurrentVeh(ApplicationAnalytics.context).title
                            + if (FactoryVehicle.getCurrentVeh(ApplicationAnalytics.context).comment.isNotEmpty())
                        " (" + FactoryVehicle.getCurrentVeh(ApplicationAnalytics.context).comment + ")"
                    else ""
                )
                // With no app able to handle the share, a short toast appears instead of a crash.
                try {
                    startActivity(shareIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        baseContext,
                        resources.getText(R.string.no_matching_apps),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        val sbView = snackBar.view
        // Snackbar colors are taken from AppConst rather than from the default theme.
        sbView.setBackgroundColor(AppConst.colorCard)
        val textView: TextView = sbView.findViewById(kb2.soft.carexpenses.R.id.snackbar_text)
        textView.setTextColor(AppConst.colorTextLarge)

        snackBar.show()
    }

    @SuppressLint("Range")
    fun Uri.getName(context: Context): String {
        val cursor: Cursor = context.contentResolver.query(this, null, null, null, null)!!
        val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        cursor.moveToFirst()
        val name: String = cursor.getString(nameIndex)
        cursor.close()
        return name

    }

}
