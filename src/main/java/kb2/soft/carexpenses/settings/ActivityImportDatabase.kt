package kb2.soft.carexpenses.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cloud.CloudInstance
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilPermissions

/**
 * Screen that replaces the app's data with a chosen file, only after the user confirms, and then
 * relaunches the app.
 */
class ActivityImportDatabase : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_new)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            val ab = supportActionBar
            if (ab != null) {
                ab.title = resources.getText(R.string.sett_import_header_db)
                ab.setHomeButtonEnabled(true)
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        val file = findViewById<Button>(R.id.btnSelectSourceFile)
        file.setOnClickListener { UtilPermissions.checkMemoryPermissionsAndDo(this) { openFile() } }

        // A file opened from outside the app goes straight to the confirmation dialog.
        intent.data?.let { openIntent(it) }
    }

    private fun openFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // Any MIME type is accepted here, unlike the text-only picker of the CSV import.
        intent.type = "*/*"
        startActivityForResult(intent, PICK_FILE_DB)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 1 goes to UtilPermissions with openFile as the action; other codes go to
        // the base class.
        if (requestCode == 1) {
            UtilPermissions.onRequestPermissionsResult(grantResults, this, { openFile() })
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Deprecated("Deprecated in Java")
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
                openIntent(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    /**
     * Nothing is imported until Yes is pressed; No only closes the dialog.
     */
    private fun openIntent(uri : Uri) {
        AlertDialog.Builder(this)
                .setTitle(R.string.cloud_message_download_and_replace)
                .setPositiveButton(R.string.yes) { _, _ ->
                    CloudInstance.importDataFromUri(baseContext, uri)
                    // The app is relaunched right after the import so it reopens on the replaced
                    // data.
                    UtilCommon.relaunchApp(this)
                }
                .setNegativeButton(R.string.no) {_,_ ->}
                .create().show()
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

}
