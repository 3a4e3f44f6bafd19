/*
 * Shows an expense report for the current vehicle and lets the user save it to a file and then
 * open or share it. onCreate fills a header with the vehicle's avatar, title, comment, mileage
 * range and date range, taken from the first entry of AddData.reportExpensesDatas. It adds one
 * overall card for that entry and one bar card for each later entry. The download and share menu
 * items use the same path: a permission check, then exportTxt, then ExportTask. ExportTask shows
 * the wait dialog, writes the report on a background thread, and then opens or shares the file on
 * the main thread. The fields wantOpenNoShare and exportResult carry state from the menu handler
 * and the background step into onPostExecute.
 */
package kb2.soft.carexpenses

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar

import java.io.File

import kb2.soft.carexpenses.cardview.CardExpBars
import kb2.soft.carexpenses.cardview.CardExpOverall
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

class ActivityReportExp : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {

    private lateinit var llScroll: ScrollView
    private lateinit var llReportExpOverall: LinearLayout
    private lateinit var llReportExpBars: LinearLayout
    private lateinit var ivReportExpAvatar: ImageView
    private lateinit var flReportExpAvatar: FrameLayout
    private lateinit var tvReportExpName: TextView
    private lateinit var tvReportExpComment: TextView
    private lateinit var tvReportExpMileage: TextView
    private lateinit var tvReportExpDate: TextView
    private lateinit var tracker: Tracker
    /**
     * Read from the "ascending" intent extra, false if absent, and passed to every ExportTask,
     * which hands it to saveCSV.
     */
    var ascending = false
    /**
     * Created in onCreate so that exportTxt can call exportTask!! safely on its first use.
     */
    private var exportTask: ActivityReportExp.ExportTask? = null
    private var dialogWait: ProgressDialog? = null
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread,
     * which runs after the background step finishes.
     */
    private var exportResult = false

    /**
     * true makes onPostExecute offer to open the saved file through a Snackbar; false makes it
     * send a share intent. The menu lambdas set it just before exportTxt.
     */
    private var wantOpenNoShare = true

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A result for request code 1 goes to UtilPermissions with exportTxt as the action to run.
        // Any other code falls through to the base class.
        if (requestCode == 1) {
            UtilPermissions.onRequestPermissionsResult(grantResults, this, { exportTxt() })
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).defaultTracker
        ascending = intent.getBooleanExtra("ascending", false)

        setContentView(R.layout.activity_report_exp)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                supportActionBar!!.title = resources.getText(R.string.report_report)
                supportActionBar!!.subtitle = FactoryVehicle.getCurrentVeh(this).title
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        llScroll = findViewById<View>(R.id.llScroll) as ScrollView
        llReportExpOverall = findViewById<View>(R.id.llReportExpOverall) as LinearLayout
        llReportExpBars = findViewById<View>(R.id.llReportExpBars) as LinearLayout
        tvReportExpMileage = findViewById<View>(R.id.tvReportExpMileage) as TextView
        tvReportExpDate = findViewById<View>(R.id.tvReportExpDate) as TextView
        tvReportExpName = findViewById<View>(R.id.tvReportExpName) as TextView
        tvReportExpComment = findViewById<View>(R.id.tvReportExpComment) as TextView
        ivReportExpAvatar = findViewById<View>(R.id.ivReportExpAvatar) as ImageView
        flReportExpAvatar = findViewById<View>(R.id.flReportExpAvatar) as FrameLayout

        // The avatar is found by offset from the id of ic_veh_01. This needs the avatar drawables
        // to have consecutive resource ids. For example, avatarResId 1 gives ic_veh_01 itself and
        // avatarResId 3 gives the id two past it.
        val id = resources.getIdentifier("ic_veh_01", "drawable", packageName)
        val context: Context = this
        ivReportExpAvatar.setImageResource(id + FactoryVehicle.getCurrentVeh(context).avatarResId - 1)
        tvReportExpName.text = FactoryVehicle.getCurrentVeh(context).title
        tvReportExpComment.text = FactoryVehicle.getCurrentVeh(context).comment

        // The round background is tinted with the selection color using SRC_ATOP, so only the
        // drawable's own pixels take the color.
        val dr = resources.getDrawable(R.drawable.round_layout)
        if (dr != null) {
            dr.setColorFilter(AppConst.colorSelection, PorterDuff.Mode.SRC_ATOP)
            flReportExpAvatar.background = dr
        }

        tvReportExpComment.text = FactoryVehicle.getCurrentVeh(context).comment

        // A dialog and a task are built here and reused. exportTxt replaces the task for each run,
        // while the dialog stays until onDestroy.
        exportTask = ExportTask(context, ascending)
        dialogWait = ProgressDialog(context)
        dialogWait?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialogWait?.setMessage(resources.getString(R.string.wait))
        dialogWait?.isIndeterminate = true
        dialogWait?.setCanceledOnTouchOutside(false)

        // With an empty report list none of the cards or header texts are filled, and the views
        // keep their layout defaults.
        if (AddData.reportExpensesDatas.size >= 1) {
            val card = CardExpOverall(context, llReportExpOverall, AddData.reportExpensesDatas[0], true)
            // While AddData.needRecalcExp is set, the card is hidden and its view is not updated.
            card.updateVisibility(!AddData.needRecalcExp)
            if (!AddData.needRecalcExp) {
                card.updateView()
            }
            llReportExpBars.removeAllViews()
            // Index 0 belongs to the overall card, so cv[0] stays null and the loop starts at 1.
            // For example, four report entries give one overall card and three bar cards, for
            // indices 1 to 3.
            val cv = arrayOfNulls<View>(AddData.reportExpensesDatas.size)
            for (i in 1 until AddData.reportExpensesDatas.size) {
                cv[i] = LayoutInflater.from(context).inflate(R.layout.item_subview, null)
                cv[i]!!.setTag(cv[i]!!.id, i)
                val ll = cv[i]!!.findViewById<LinearLayout>(R.id.llView)
                val bars = CardExpBars(context, ll!!, AddData.reportExpensesDatas[i], true)
                bars.updateVisibility(!AddData.needRecalcExp)
                if (!AddData.needRecalcExp) {
                    bars.updateView()
                }
                llReportExpBars.addView(cv[i])
            }
            // The text reads "start - end unit". For example, mileageStart 1000 and mileageEnd
            // 5000 give "1000 - 5000 " followed by AppSett.unitMileage.
            tvReportExpMileage.text = "" + AddData.reportExpensesDatas[0].mileageStart + " - " +
                    AddData.reportExpensesDatas[0].mileageEnd + " " + AppSett.unitMileage

            // Both ends of the date range are formatted with the user's date format and separator,
            // then joined with " - ".
            tvReportExpDate.text = UtilString.formatDate(AddData.reportExpensesDatas[0].firstDate,
                    AppSett.dateFormat, AppSett.dateSeparator) + " - " + UtilString.formatDate(
                    AddData.reportExpensesDatas[0].lastDate,
                    AppSett.dateFormat, AppSett.dateSeparator)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_report_exp_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The dialog may already be null after onDestroy.
            if (dialogWait != null)
                dialogWait?.hide()
            finish()
            return true
        }
        if (id == R.id.activity_report_exp_menu_download) {
            // Export is available only in the pro build. Otherwise a go-pro analytics event with
            // value 25 is sent and the pro screen opens.
            if (AppConfig.pro) {
                UtilPermissions.checkMemoryPermissionsAndDo(this) {
                    wantOpenNoShare = true
                    exportTxt()
                }
            } else {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Exp Rep Download")
                        .setValue(25L).build())
                startActivity(Intent(this, ActivityPro::class.java))
            }
        } else if (id == R.id.activity_report_exp_menu_share) {
            // Same as download, except wantOpenNoShare is cleared so the finished export is shared
            // instead of opened.
            if (AppConfig.pro) {
                UtilPermissions.checkMemoryPermissionsAndDo(this) {
                    wantOpenNoShare = false
                    exportTxt()
                }
            } else {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Exp Rep Share")
                        .setValue(25L).build())
                startActivity(Intent(this, ActivityPro::class.java))
            }
        }
        return false
    }

    private fun exportTxt() {
        // An AsyncTask instance can be executed only once, so each export gets a new ExportTask. A
        // tap while one is still running is ignored.
        if (exportTask!!.status != AsyncTask.Status.RUNNING) {
            exportTask = ExportTask(this, ascending)
            exportTask?.execute()
        }
    }

    /**
     * Being an inner class, the task reads and writes the activity's dialogWait, exportResult and
     * wantOpenNoShare fields directly.
     */
    private inner class ExportTask(var context: Context, val ascending: Boolean) : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (dialogWait != null)
                dialogWait?.show()
        }

        override fun doInBackground(vararg params: Void): Void? {
            // The exporter is kept in AddData.export so that onPostExecute and the Snackbar action
            // can ask it for the file name later.
            AddData.export = ExportReportTxt()
            exportResult = AddData.export!!.saveCSV(this@ActivityReportExp,
                    FactoryVehicle.getCurrentVeh(context).title, ascending)
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            if (dialogWait != null)
                dialogWait?.dismiss()
            if (exportResult) {
                if (wantOpenNoShare) {
                    // View with other app
                    val text = resources.getText(R.string.report_exp_dlg_title)
                    val fileName = AddData.export!!.getName(FactoryVehicle.getCurrentVeh(context).title)
                    // wait for answer at the end of SnackBar
                    val message = """
                        $text
                        $fileName
                        """.trimIndent()
                    val snackbar = Snackbar.make(llScroll, message, Snackbar.LENGTH_LONG)
                            .setAction(R.string.open) {
                                val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
                                val myFolder = UtilFile.getAppFolderName(context)
                                val fullFileName = folder + "/" + myFolder + "/" + AddData.export!!.getName(FactoryVehicle.getCurrentVeh(context).title)
                                val myFile = File(fullFileName)
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                // The FileProvider authority string has to match a provider
                                // declared in the manifest, or getUriForFile throws.
                                val contentUri = FileProvider.getUriForFile(baseContext, "kb2.soft.fuelmanager.provider", myFile)
                                intent.setData(contentUri)
                                // Without this flag the viewing app could not read the content
                                // URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // If no installed app can view the file, a short toast is shown
                                // instead of the app crashing.
                                try {
                                    startActivity(intent)
                                } catch (ex: ActivityNotFoundException) {
                                    Toast.makeText(baseContext, resources.getText(R.string.no_matching_apps),
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                    val snackbarView = snackbar.view
                    snackbarView.setBackgroundColor(AppConst.colorCard)
                    // The Snackbar's own text view is looked up by its library id so that its
                    // color matches the app theme, like the background.
                    val snackbar_text = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
                    snackbar_text.setTextColor(AppConst.colorTextLarge)
                    snackbar.show()
                } else {
                    // Share
                    val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
                    val myFolder = UtilFile.getAppFolderName(context)
                    val fullFileName = folder + "/" + myFolder + "/" + AddData.export!!.getName(
                            FactoryVehicle.getCurrentVeh(context).title)
                    val myFile = File(fullFileName)

                    val shareIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.report_exp_prepared) + " " +
                                resources.getString(R.string.app_name) + " App ")
                        val contentUri = FileProvider.getUriForFile(context, "kb2.soft.fuelmanager.provider", myFile)
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The stream is sent with MIME type text/html, which decides which apps
                        // the chooser lists.
                        type = "text/html"
                        // The subject is the vehicle title, followed by the comment in brackets
                        // when there is one. For example, title "Car" with comment "Blue" gives
                        // "Car (Blue)", and with an empty comment it gives just "Car".
                        putExtra(Intent.EXTRA_SUBJECT, FactoryVehicle.getCurrentVeh(context).title +
                                if (FactoryVehicle.getCurrentVeh(context).comment.isNotEmpty()) " (" + FactoryVehicle.getCurrentVeh(context).comment + ")" else ""
                        )
                    }
                    // As with Open, a missing share target leads to a toast instead of an
                    // exception.
                    try {
                        startActivity(shareIntent)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this@ActivityReportExp, resources.getText(R.string.no_matching_apps),
                                Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The dialog is only dismissed here. It is kept for later exports and released in
        // onDestroy.
        if (dialogWait != null) {
            dialogWait?.dismiss()
        }
    }

    /**
     * The dialog is dismissed before its reference is dropped, so its window is not leaked. After
     * that, the null checks in the task skip it.
     */
    override fun onDestroy() {
        dialogWait?.dismiss()
        dialogWait = null
        super.onDestroy()
    }

    public override fun onResume() {
        // Analytics
        tracker.setScreenName("ActivityReportExp")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        // Continue
        super.onResume()
    }

}
