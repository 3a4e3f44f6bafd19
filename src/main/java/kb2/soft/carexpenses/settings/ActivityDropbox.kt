/*
 * Runs the settings screen for the CloudDBX cloud store: linking, unlinking, refreshing,
 * downloading and uploading, plus three sync option flags stored in AppSett. The buttons call into
 * the CloudDBX instance. CloudDBX reports back through the CloudInterface callbacks here, which
 * switch between the unlinked and linked layouts, show the wait dialog, and fill in times, entry
 * counts and the account name. The screen always opens in the unlinked layout and changes only
 * when onLinked is called. Flags are written on every toggle and again in onPause, and onStop
 * cancels any cloud work still in progress.
 */
package kb2.soft.carexpenses.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cloud.CloudDBX
import kb2.soft.carexpenses.cloud.CloudInterface
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilPermissions

/**
 * Acts as the CloudInterface receiver, so every view field must be assigned in onCreate before
 * CloudDBX can call back into it.
 */
class ActivityDropbox : ActivityBase(), CloudInterface {
    private lateinit var tracker: Tracker
    private lateinit var cloud: CloudDBX
    private lateinit var btnLink: Button
    private lateinit var btnUnlink: Button
    private lateinit var btnDownloadCloud: Button
    private lateinit var btnDownloadAndReplaceCloud: Button
    private lateinit var btnUploadCloud: Button
    private lateinit var cvTime: CardView
    private lateinit var cvSettings: CardView
    private lateinit var tvTimeLocal: TextView
    private lateinit var tvTimeCloud: TextView
    private lateinit var tvInfoLocal: TextView
    private lateinit var tvInfoCloud: TextView
    private lateinit var chbAuto: CheckBox
    private lateinit var chbSettings: CheckBox
    private lateinit var chbExit: CheckBox
    private lateinit var btnUpdate: Button
    var toolBar: Toolbar? = null
    /**
     * One reusable spinner dialog, shown by onRequestStarted and hidden by onRequestFinished or
     * onDestroy.
     */
    private var dialogWait: ProgressDialog? = null

    /**
     * Only request code 1 is handled here. On the result, UtilPermissions gets a callback that
     * repeats the same download call the link button makes, and every other code goes to the
     * superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1)
            UtilPermissions.onRequestPermissionsResult(grantResults, this, {
                cloud.manualDownload(false, false, false, true)
            })
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).defaultTracker
        setContentView(R.layout.activity_cloud)
        // The toolbar may be absent from the layout, so the action bar is set up only when it is
        // found; onInfoUpdated checks it again before setting the subtitle.
        toolBar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            supportActionBar?.apply {
                setTitle(R.string.sett_cloud_dbx)
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        cloud = CloudDBX.getInstance(this)
        dialogWait = ProgressDialog(this)
        dialogWait!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialogWait!!.setMessage(resources.getString(R.string.wait))
        dialogWait!!.isIndeterminate = true
        dialogWait!!.setCanceledOnTouchOutside(false)

        btnLink = findViewById<View>(R.id.btnLink) as Button
        btnUnlink = findViewById<View>(R.id.btnUnlink) as Button
        btnDownloadCloud = findViewById<View>(R.id.btnDownloadCloud) as Button
        btnDownloadAndReplaceCloud = findViewById<View>(R.id.btnDownloadAndReplaceCloud) as Button
        btnUploadCloud = findViewById<View>(R.id.btnUploadCloud) as Button
        btnUpdate = findViewById<View>(R.id.btnUpdate) as Button
        cvTime = findViewById<View>(R.id.cvTime) as CardView
        cvSettings = findViewById<View>(R.id.cvSettings) as CardView
        tvTimeLocal = findViewById<View>(R.id.tvTimeLocal) as TextView
        tvTimeCloud = findViewById<View>(R.id.tvTimeCloud) as TextView
        tvInfoLocal = findViewById<View>(R.id.tvInfoLocal) as TextView
        tvInfoCloud = findViewById<View>(R.id.tvInfoCloud) as TextView
        chbAuto = findViewById<View>(R.id.chbAuto) as CheckBox
        chbSettings = findViewById<View>(R.id.chbSettings) as CheckBox
        chbExit = findViewById<View>(R.id.chbExit) as CheckBox
        // The boxes are set from AppSett before their listeners are attached, so this first
        // assignment does not trigger a preference write.
        chbAuto.isChecked = AppSett.dbxAuto
        chbSettings.isChecked = AppSett.dbxSettings
        chbExit.isChecked = AppSett.dbxExit
        // Each toggle copies the new state into AppSett and persists it at once, instead of
        // waiting for onPause.
        chbAuto.setOnCheckedChangeListener { _, _ ->
            AppSett.dbxAuto = chbAuto.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }
        chbSettings.setOnCheckedChangeListener { _, _ ->
            AppSett.dbxSettings = chbSettings.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }
        chbExit.setOnCheckedChangeListener { _, _ ->
            AppSett.dbxExit = chbExit.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }
        btnLink.setOnClickListener {
                // Linking is pro-only. Other users are sent to ActivityPro, and an analytics event
                // with value 25 names this cloud.
                if (AppConfig.pro)
                    UtilPermissions.checkMemoryPermissionsAndDo(this) {
                        cloud.manualDownload(false, false, false, true)
                    }
                else {
                    tracker.send(
                        HitBuilders.EventBuilder().setCategory("r_GoPro")
                            .setAction("CLOUD_Want " + cloud.cloudShortName).setValue(25).build())
                    startActivity(Intent(baseContext, ActivityPro::class.java))
                }
        }
        btnUnlink.setOnClickListener {
            cloud.unlink()
            showUnlinkedView()
        }
        btnUpdate.setOnClickListener {
            // Placeholders that stay until onInfoUpdated replaces them with formatted times or
            // "-".
            tvTimeCloud.text = "???"
            tvTimeLocal.text = "???"
            cloud.manualDownload(false, false, false, true)
        }
        btnDownloadCloud.setOnClickListener {
            // The third argument is the inverse of the settings flag in all three transfer calls,
            // so a checked settings box passes false.
            cloud.manualDownload(false, true, !AppSett.dbxSettings, true)
        }
        btnDownloadAndReplaceCloud.setOnClickListener {
            // Download-and-replace differs from the plain download only in its first argument
            // being true, and it runs only after the user confirms with "yes"; "no" does nothing.
            AlertDialog.Builder(this)
                .setTitle(R.string.cloud_title_download)
                .setMessage(R.string.cloud_message_download_and_replace)
                .setPositiveButton(R.string.yes) { _, _ ->
                    cloud.manualDownload(true, true, !AppSett.dbxSettings, true)
                }
                .setNegativeButton(R.string.no) { _, _ ->
                }
                .create().show();
        }
        btnUploadCloud.setOnClickListener {
            cloud.manualUpload(true, true, !AppSett.dbxSettings, true)
        }
        // The linked controls stay hidden until CloudDBX calls onLinked.
        showUnlinkedView()
    }

    override fun onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving its window when the activity
        // is destroyed.
        dialogWait?.dismiss()
        super.onDestroy()
    }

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
     * Only the link button stays visible; all transfer controls, both cards and the refresh button
     * are hidden.
     */
    private fun showUnlinkedView() {
        btnLink.setVisibility(View.VISIBLE)
        btnUnlink.setVisibility(View.GONE)
        btnDownloadCloud.setVisibility(View.GONE)
        btnDownloadAndReplaceCloud.setVisibility(View.GONE)
        btnUploadCloud.setVisibility(View.GONE)
        cvTime.setVisibility(View.GONE)
        cvSettings.setVisibility(View.GONE)
        btnUpdate.setVisibility(View.GONE)
    }

    /**
     * The exact inverse of showUnlinkedView; keep the two lists in step when adding controls.
     */
    private fun showLinkedView() {
        btnLink.setVisibility(View.GONE)
        btnUnlink.setVisibility(View.VISIBLE)
        btnDownloadCloud.setVisibility(View.VISIBLE)
        btnDownloadAndReplaceCloud.setVisibility(View.VISIBLE)
        btnUploadCloud.setVisibility(View.VISIBLE)
        cvTime.setVisibility(View.VISIBLE)
        cvSettings.setVisibility(View.VISIBLE)
        btnUpdate.setVisibility(View.VISIBLE)
    }

    override fun onLinked() {
        showLinkedView()
    }

    override fun onUnlinked() {
        showUnlinkedView()
    }

    override fun onUnsynced() {
    }

    override fun onSynced() {
    }

    override fun onExit() {
    }

    override fun onInfoUpdated() {
        // A time of 0 means no value and is shown as "-". Any other value is treated as epoch
        // milliseconds and formatted in the device time zone, so 0L gives "-" and a real stamp
        // gives text like "yyyy-MM-dd HH:mm:ss".
        if (cloud.cloudTime != 0L) {
            val tz = Calendar.getInstance().timeZone
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = tz
            date.time = cloud.cloudTime
            tvTimeCloud.text = sdf.format(date)
        } else tvTimeCloud.text = "-"
        if (cloud.localTime != 0L) {
            val tz = Calendar.getInstance().timeZone
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = tz
            date.time = cloud.localTime
            tvTimeLocal.text = sdf.format(date)
        } else tvTimeLocal.text = "-"
        // The text is the title, then the count and unit in parentheses with no space between
        // them. For example, a count of 12 gives "<title> (12<unit>)".
        tvInfoLocal.text = resources.getString(R.string.cloud_title_at_local) + " (" + cloud.localEntryCount + resources.getString(R.string.unit_pcs) + ")"
        tvInfoCloud.text = resources.getString(R.string.cloud_title_at_cloud) + " (" + cloud.cloudEntryCount + resources.getString(R.string.unit_pcs) + ")"
        if (toolBar != null)
            toolBar!!.subtitle = cloud.getAccountName()
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onRequestFinished() {
        if (dialogWait != null) dialogWait!!.dismiss()
    }

    /**
     * The message is set before show, so a dialog that is already visible just changes its text
     * when a new request starts.
     */
    override fun onRequestStarted(message: String) {
        if (dialogWait != null) dialogWait!!.setMessage(message)
        if (dialogWait != null) dialogWait!!.show()
    }

    override fun onStop() {
        // Outstanding cloud work is cancelled whenever the screen leaves view, not only when it is
        // destroyed.
        cloud.cancelProcessing()
        super.onStop()
    }

    override fun onPause() {
        // The flags are re-read from the boxes and written once more, so the stored values match
        // the screen even if a listener write was skipped.
        AppSett.dbxAuto = chbAuto.isChecked
        AppSett.dbxSettings = chbSettings.isChecked
        AppSett.dbxExit = chbExit.isChecked
        AppSett.writePreferenceFlags(this)
        super.onPause()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result of the link flow, identified by cloud.requestCodeLink, is forwarded.
        // RESULT_OK counts as linked and any other result as not linked.
        if (requestCode == cloud.requestCodeLink) {
            cloud.updateLinkStatus(resultCode == Activity.RESULT_OK)
        }
    }

    override fun onResume() {
        tracker.setScreenName("Activity" + cloud.cloudShortName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        // Nothing happens for non-pro users. For pro users, action 4 triggers a re-check of the
        // live link state; otherwise a stored linked flag triggers the same refresh download as
        // the update button.
        if (AppConfig.pro)
            if (cloud.action == 4) cloud.updateLinkStatus(cloud.isLinked()) else {
                if (AppSett.dbxLinked)
                    cloud.manualDownload(false, false, false, true)
            }
        super.onResume()
    }
}
