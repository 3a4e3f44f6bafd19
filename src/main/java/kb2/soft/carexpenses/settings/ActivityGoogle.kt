/*
 * Screen that links a Google account to the app's cloud helper and drives manual sync through it.
 * Buttons call methods on the shared CloudGDR instance, and that object reports back through the
 * CloudInterface callbacks implemented here: progress start and finish, messages, link changes and
 * refreshed time and count info. The layout switches between an unlinked form and a linked form as
 * those callbacks arrive. Three sync checkboxes mirror flags in AppSett and are saved to
 * preferences. A sign-in result comes back through onActivityResult under request code 111 and
 * sets the link state.
 */
package kb2.soft.carexpenses.settings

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
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cloud.CloudGDR
import kb2.soft.carexpenses.cloud.CloudInterface
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilPermissions

class ActivityGoogle : ActivityBase(), CloudInterface {
    var toolBar: Toolbar? = null
    private lateinit var tvInfoLocal: TextView
    private lateinit var tvInfoCloud: TextView
    private lateinit var btnUpdate: Button
    private lateinit var btnLink: SignInButton
    private lateinit var btnUnlink: Button
    private lateinit var btnDownloadCloud: Button
    private lateinit var btnUploadCloud: Button
    private lateinit var btnDownloadAndReplaceCloud: Button

    private lateinit var cvTime: CardView
    private lateinit var cvSettings: CardView
    private lateinit var tvTimeLocal: TextView
    private lateinit var tvTimeCloud: TextView
    private lateinit var chbAuto: CheckBox
    private lateinit var chbSettings: CheckBox
    private lateinit var chbExit: CheckBox

    /**
     * One spinner dialog shared by every request: onRequestStarted shows it with the given
     * message, onRequestFinished and onDestroy dismiss it.
     */
    private var dialogWait: ProgressDialog? = null
    /**
     * Assigned in onCreate, then dereferenced with !! by every listener, callback and lifecycle
     * method, so none of them may run before onCreate.
     */
    private var cloud: CloudGDR? = null
    private lateinit var tracker: Tracker

    /**
     * The three sync and exit callbacks need no UI reaction on this screen.
     */
    override fun onSynced() {
        // Do nothing here in activity
    }

    override fun onUnsynced() {
        // Do nothing here in activity
    }

    override fun onExit() {
        // Do nothing here in activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_google)

        // The cast throws ClassCastException unless the application object is an
        // ApplicationAnalytics.
        tracker = (application as ApplicationAnalytics).defaultTracker

        toolBar = findViewById(R.id.toolbar) as Toolbar?
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            if (supportActionBar != null) {
                supportActionBar?.setTitle(R.string.sett_cloud_gdr)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // Fetched before any listener is attached because every listener dereferences it.
        cloud = CloudGDR.getInstance(this)
        // Built once and reused. Touching outside it does not close it, so it stays up until the
        // cloud helper calls onRequestFinished.
        dialogWait = ProgressDialog(this).apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(resources.getString(R.string.wait))
            isIndeterminate = true
            setCanceledOnTouchOutside(false)
        }

        btnLink = findViewById(R.id.btnLink)
        btnUnlink = findViewById(R.id.btnUnlink)
        btnDownloadCloud = findViewById(R.id.btnDownloadCloud)
        btnDownloadAndReplaceCloud = findViewById(R.id.btnDownloadAndReplaceCloud)
        btnUploadCloud = findViewById(R.id.btnUploadCloud)
        btnUpdate = findViewById(R.id.btnUpdate)
        cvTime = findViewById(R.id.cvTime)
        cvSettings = findViewById(R.id.cvSettings)
        tvTimeLocal = findViewById(R.id.tvTimeLocal)
        tvTimeCloud = findViewById(R.id.tvTimeCloud)
        tvInfoLocal = findViewById(R.id.tvInfoLocal)
        tvInfoCloud = findViewById(R.id.tvInfoCloud)
        chbAuto = findViewById(R.id.chbAuto)
        chbSettings = findViewById(R.id.chbSettings)
        chbExit = findViewById(R.id.chbExit)

        // Checkboxes take their state from AppSett before listeners are attached, so this initial
        // assignment triggers no preference writes.
        chbAuto.isChecked = AppSett.gdrAuto
        chbSettings.isChecked = AppSett.gdrSettings
        chbExit.isChecked = AppSett.gdrExit

        btnLink.setSize(SignInButton.SIZE_STANDARD)

        // Each toggle is persisted at once. onPause writes the same three flags again.
        chbAuto.setOnCheckedChangeListener { _, _ ->
            AppSett.gdrAuto = chbAuto.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }
        chbSettings.setOnCheckedChangeListener { _, _ ->
            AppSett.gdrSettings = chbSettings.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }
        chbExit.setOnCheckedChangeListener { _, _ ->
            AppSett.gdrExit = chbExit.isChecked
            AppSett.writePreferenceFlags(baseContext)
        }

        btnLink.setOnClickListener {
            // Non-pro users are sent to ActivityPro instead. Both branches log the same "r_GoPro"
            // event with value 25.
            if (AppConfig.pro) {
                // The analytics event and the download are wrapped in the lambda handed to the
                // memory-permission helper.
                UtilPermissions.checkMemoryPermissionsAndDo(this@ActivityGoogle) {
                    tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("CLOUD_Want " + cloud!!.cloudShortName).setValue(25).build())
                    // Same argument set as the Update button and the refresh in onResume.
                    cloud!!.manualDownload(false, false, false, true)
                }
            } else {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("CLOUD_Want " + cloud!!.cloudShortName).setValue(25).build())
                startActivity(Intent(baseContext, ActivityPro::class.java))
            }
        }
        // The linked controls are hidden right away, without waiting for an onUnlinked callback.
        btnUnlink.setOnClickListener {
            cloud!!.unlink()
            showUnlinkedView()
        }
        btnUpdate.setOnClickListener {
            // Placeholders stay until onInfoUpdated writes real times.
            tvTimeCloud.text = "???"
            tvTimeLocal.text = "???"
            cloud!!.manualDownload(false, false, false, true)
        }
        // The third argument is the inverse of the settings checkbox: checked gives false,
        // unchecked gives true.
        btnDownloadCloud.setOnClickListener { cloud!!.manualDownload(false, true, !AppSett.gdrSettings, true) }
        btnDownloadAndReplaceCloud.setOnClickListener {
            // Replacing local data asks for confirmation first. "No" just closes the dialog.
            AlertDialog.Builder(this)
                    .setTitle(R.string.cloud_title_download)
                    .setMessage(R.string.cloud_message_download_and_replace)
                    .setPositiveButton(R.string.yes) { _, _ -> cloud!!.manualDownload(true, true, !AppSett.gdrSettings, true) }
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .create()
                    .show()
        }
        // Upload uses the same inverted settings flag as the downloads.
        btnUploadCloud.setOnClickListener { cloud!!.manualUpload(true, true, !AppSett.gdrSettings, true) }
        // Every start shows the unlinked layout. The linked one appears only when the cloud helper
        // calls onLinked.
        showUnlinkedView()
    }

    override fun onDestroy() {
        // Dismissing before destruction keeps a showing dialog from outliving its window.
        dialogWait?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Exact mirror of showLinkedView. Each of the eight views gets the opposite visibility there,
     * so a view added to one method should be added to both.
     */
    private fun showUnlinkedView() {
        btnLink.visibility = View.VISIBLE
        btnUnlink.visibility = View.GONE
        btnDownloadCloud.visibility = View.GONE
        btnDownloadAndReplaceCloud.visibility = View.GONE
        btnUploadCloud.visibility = View.GONE
        cvTime.visibility = View.GONE
        cvSettings.visibility = View.GONE
        btnUpdate.visibility = View.GONE
    }

    private fun showLinkedView() {
        btnLink.visibility = View.GONE
        btnUnlink.visibility = View.VISIBLE
        btnDownloadCloud.visibility = View.VISIBLE
        btnDownloadAndReplaceCloud.visibility = View.VISIBLE
        btnUploadCloud.visibility = View.VISIBLE
        cvTime.visibility = View.VISIBLE
        cvSettings.visibility = View.VISIBLE
        btnUpdate.visibility = View.VISIBLE
    }

    override fun onLinked() {
        showLinkedView()
        // Subtitle shows the linked account name through the signed_in_fmt format string.
        if (supportActionBar != null) supportActionBar?.subtitle = getString(R.string.signed_in_fmt, cloud!!.getAccountName())
    }

    override fun onUnlinked() {
        showUnlinkedView()
        if (supportActionBar != null) supportActionBar?.setSubtitle(R.string.signed_out)
    }

    override fun onInfoUpdated() {
        // A time of 0 is shown as "-". Any other value is epoch milliseconds, formatted in the
        // device time zone; for example 0 gives "-", and a nonzero value gives text such as
        // "2020-01-31 14:05:09".
        if (cloud!!.cloudTime != 0L) {
            val timeZone = Calendar.getInstance().timeZone
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = timeZone
            date.time = cloud!!.cloudTime
            tvTimeCloud.text = sdf.format(date)
        } else tvTimeCloud.text = "-"

        if (cloud!!.localTime != 0L) {
            val timeZone = Calendar.getInstance().timeZone
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = timeZone
            date.time = cloud!!.localTime
            tvTimeLocal.text = sdf.format(date)
        } else tvTimeLocal.text = "-"
        val dataTitle = resources.getString(R.string.cloud_title_at_local)
        // Produces the local title followed by the count and unit in parentheses. With 12 entries
        // that is title + " (12" + unit + ")"; the cloud line below is built the same way.
        tvInfoLocal.text = dataTitle + " (" + cloud!!.localEntryCount + resources.getString(R.string.unit_pcs) + ")"
        val metaTitle = resources.getString(R.string.cloud_title_at_cloud)
        tvInfoCloud.text = metaTitle + " (" + cloud!!.cloudEntryCount + resources.getString(R.string.unit_pcs) + ")"
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onRequestFinished() {
        dialogWait?.dismiss()
    }

    override fun onRequestStarted(message: String) {
        // The message is replaced on each request, so one dialog serves successive operations.
        if (dialogWait != null) {
            dialogWait?.setMessage(message)
            dialogWait?.show()
        }
    }

    override fun onStop() {
        // Cloud work is cancelled whenever the screen leaves view. Its callbacks would otherwise
        // touch views of a stopped activity.
        cloud!!.cancelProcessing()
        super.onStop()
    }

    /**
     * Saves the checkbox state even if a listener write was missed.
     */
    override fun onPause() {
        AppSett.gdrAuto = chbAuto.isChecked
        AppSett.gdrSettings = chbSettings.isChecked
        AppSett.gdrExit = chbExit.isChecked
        AppSett.writePreferenceFlags(this)
        super.onPause()
    }

    override fun onResume() {
        // Screen name is built from the cloud's short name, then one screen-view hit is sent on
        // each resume.
        tracker.setScreenName("Activity" + cloud!!.cloudShortName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        // A refresh needs all three: pro status, an existing Google sign-in and the stored
        // gdrLinked flag. The helper's own isLinked result then decides whether to download.
        if (AppConfig.pro && GoogleSignIn.getLastSignedInAccount(applicationContext) != null && AppSett.gdrLinked) {
            cloud!!.updateLinkStatus(cloud!!.isLinked())
            if (cloud!!.isLinked()) {
                cloud!!.manualDownload(false, false, false, true)
            }
        }
        super.onResume()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 111, the Google sign-in intent, is handled. Any other code is ignored
        // here.
        when (requestCode) {
            // Result of the Google sign-in intent
            111 -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success the account is stored,
     * gdrLinked is set and persisted, then the link status becomes true. On failure the flag is
     * cleared and the status becomes false.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            cloud!!.setAccount(account)
            AppSett.gdrLinked = true
            AppSett.writePreferenceFlags(this)
            cloud!!.updateLinkStatus(true)
        } catch (e: ApiException) {
            AppSett.gdrLinked = false
            cloud!!.updateLinkStatus(false)
        }
    }
}
