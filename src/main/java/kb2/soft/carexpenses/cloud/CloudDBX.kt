/*
 * Connects the app to Dropbox through one shared CloudInstance: getInstance creates it once and on
 * later calls only rebinds it to the current Activity, which receives results as a CloudInterface.
 * The access token is kept in private SharedPreferences. isLinked picks the token up from a
 * finished Auth OAuth flow, and the init block and sync build a DbxClientV2 from it, while
 * UnlinkTask revokes and blanks it. sync checks the token by fetching the current account and
 * reports through updateSyncStatus. upload and download map each flag to one ItemDbx slot, and
 * upload replaces a remote item by deleting it and then uploading it.
 */
package kb2.soft.carexpenses.cloud

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import androidx.core.app.ActivityCompat
import com.dropbox.core.DbxException
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.android.Auth
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.users.FullAccount
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import localcloud.LocalCloud

class CloudDBX private constructor(activity: Activity) : CloudInstance(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set by UnlinkTask so that isLinked does not store the last OAuth token still held by Auth;
     * link resets it so the next finished flow is accepted.
     */
    private var authNeedRequery = false

    /**
     * Stays null until a stored token exists; the init block or sync builds it, and UnlinkTask
     * sets it back to null.
     */
    var client: DbxClientV2? = null
    var requestCodeLink: Int = 0

    /**
     * Called on creation and on every later getInstance call. The cast throws ClassCastException
     * unless the Activity implements CloudInterface.
     */
    private fun initCloud(activity: Activity) {
        this.activity = activity
        context = activity.baseContext
        setCloudInterface(activity as CloudInterface)
    }

    init {
        initCloud(activity)
        cloudShortName = "DBX"
        // Appends to the inherited tag instead of assigning it, so the tag ends with the short
        // name.
        LOG_TAG += cloudShortName
        cloudFullName = context.getText(R.string.sett_cloud_dbx) as String
        folderProject = context.getText(R.string.folder_name) as String
        folderCloud = "AppData_$folderProject"
        folderExist = true
        useAppFolder = true

        // A client is built only when a token is stored; otherwise it stays null until isLinked
        // stores a token and sync builds the client.
        if (client == null) {
            if (hasToken()) {
                // The requestor from LocalCloud is used when it returns non-null; otherwise an
                // OkHttp3Requestor with the default OkHttp client is used.
                val requestConfig = DbxRequestConfig.newBuilder("carexpenses")
                        .withHttpRequestor(LocalCloud.dropboxRequestor(context) ?: OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build()
                client = DbxClientV2(requestConfig, getToken()!!)
            }
        }
    }

    companion object {
        private var uniqueInstance: CloudDBX? = null
        const val REQUEST_CODE_RESOLUTION = 1

        private const val APP_KEY = "YOUR_DROPBOX_APP_KEY"
        private const val APP_NAME = "dropbox-sample"
        private const val ACCESS_TOKEN = "access-token"

        /**
         * The first call constructs the instance; later calls keep the same client and token state
         * and only swap in the new Activity and callback target.
         */
        fun getInstance(activity: Activity): CloudDBX {
            if (uniqueInstance == null) {
                uniqueInstance = CloudDBX(activity)
            } else {
                uniqueInstance!!.initCloud(activity)
            }
            return uniqueInstance!!
        }
    }

    override fun findCloudFolder() {}

    override fun link() {
        // Only opens the Dropbox sign-in; the token arrives later through Auth.getOAuth2Token in
        // isLinked. Clearing authNeedRequery lets isLinked accept that token.
        Auth.startOAuth2Authentication(activity, APP_KEY)
        authNeedRequery = false
    }

    /**
     * tokenRevoke is a network call, so it runs off the main thread. The finally block clears the
     * token, client, flag and saved preferences even when revoking fails or no client exists, so
     * local state always ends unlinked.
     */
    private inner class UnlinkTask : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void): Void? {
            try {
                if (client != null) {
                    client!!.auth().tokenRevoke()
                }
            } catch (e: DbxException) {
                e.printStackTrace()
            } finally {
                clearToken()
                client = null
                AppSett.dbxLinked = false
                authNeedRequery = true
                AppSett.writePreferenceFlags(activity)
            }
            return null
        }

    }

    override fun unlink() {
        UnlinkTask().execute()
    }

    override fun sync() {
        if (client == null) {
            if (hasToken()) {
                val requestConfig = DbxRequestConfig.newBuilder("carexpenses")
                        .withHttpRequestor(LocalCloud.dropboxRequestor(context) ?: OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build()
                val token = getToken()
                client = DbxClientV2(requestConfig, token!!)
            }
        }

        // Validates the token by fetching the account. On success the email becomes the account
        // name. An InvalidAccessTokenException starts an unlink, so the stale token is revoked and
        // cleared, and the sync is reported as failed.
        DBXGetCurrentAccountTask(client!!, object : DBXGetCurrentAccountTask.Callback {
            override fun onComplete(result: FullAccount?) {
                accountNameTemp = result!!.email
                updateSyncStatus(true)
            }

            override fun onError(e: Exception?) {
                if (e is InvalidAccessTokenException) {
                    unlink()
                }
                updateSyncStatus(false)
            }
        }).execute()

    }

    /**
     * Checks in order: a stored token plus dbxLinked means linked; no token, flag off and
     * authNeedRequery set means deliberately unlinked. Otherwise it asks Auth for a new token and
     * stores it along with the flags, so a call can have side effects.
     */
    override fun isLinked(): Boolean {
        val token = getToken()

        if (token != null && AppSett.dbxLinked) {
            return true
        }

        // unlinked on purpose: don't pick up the old OAuth result again
        if (token == null && !AppSett.dbxLinked && authNeedRequery) {
            return false
        }

        val accessToken = Auth.getOAuth2Token()

        // store the token of a finished OAuth flow
        return if (accessToken != null) {
            AppSett.dbxLinked = true
            storeToken(accessToken)
            AppSett.writePreferenceFlags(activity)
            true
        } else {
            AppSett.dbxLinked = false
            false
        }
    }

    private fun hasToken(): Boolean {
        val accessToken = getToken()
        return accessToken != null
    }

    private fun storeToken(accessToken: String) {
        val prefs = activity.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(ACCESS_TOKEN, accessToken).apply()
    }

    private fun clearToken() {
        val prefs = activity.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
        // Stores an empty value rather than removing the key; getToken reports that as null, the
        // same as a missing key.
        prefs.edit().putString(ACCESS_TOKEN, "").apply()
    }

    private fun getToken(): String? {
        val prefs = activity.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
        val result = prefs.getString(ACCESS_TOKEN, null)
        return if (result != null && result.isEmpty()) {
            null
        } else result
    }

    /**
     * The data flag maps to ItemDbx slot 0, settings to slot 1 and time to slot 2. Each
     * replacement uses a fresh ItemDbx, deleting the item before uploading it.
     */
    override fun upload(needUploadData: Boolean, needUploadSett: Boolean, needUploadTime: Boolean) {
        if (needUploadData) {
            ItemDbx(this, 0).delete()
            ItemDbx(this, 0).upload()
        }
        if (needUploadSett) {
            ItemDbx(this, 1).delete()
            ItemDbx(this, 1).upload()
        }
        if (needUploadTime) {
            ItemDbx(this, 2).delete()
            ItemDbx(this, 2).upload()
        }
    }

    /**
     * Downloads in the reverse of upload order: time first, then settings, then data.
     */
    override fun download(needDownloadData: Boolean, needDownloadSett: Boolean, needDownloadTime: Boolean) {
        if (needDownloadTime) ItemDbx(this, 2).download()
        if (needDownloadSett) ItemDbx(this, 1).download()
        if (needDownloadData) ItemDbx(this, 0).download()
    }

    override fun getAccountName(): String? {
        return accountNameTemp
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

}
