/*
 * Connects the app to Google Drive through one shared CloudInstance, which getInstance rebinds to
 * each new Activity. initCloud builds a sign-in client and reads the last signed-in account; when
 * an account exists, initAccount wraps it in a credential and a Drive service held by
 * GoogleDriveServiceHelper, and all Drive calls go through that helper. link starts the sign-in
 * screen under RC_SIGN_IN, and the resulting account is handed back through setAccount.
 * findCloudFolder looks up the folder by name, creates it when it is missing, records its id in
 * folderId and reports through updateResult.
 */
package kb2.soft.carexpenses.cloud

import android.app.Activity
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.gson.Gson
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import localcloud.LocalCloud

class CloudGDR private constructor(activity: Activity) : CloudInstance() {

    /**
     * Null until an account is known. findCloudFolder and createFolderDrive dereference it with
     * !!, so they need a signed-in account first.
     */
    var mGoogleDriveServiceHelper: GoogleDriveServiceHelper? = null

    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var mGoogleSignInAccount: GoogleSignInAccount? = null

    /**
     * Empty until the folder is found or created; it also becomes empty when Drive returns no id.
     */
    var folderId: String = ""
    /**
     * Blocks a second create request while one is pending, for example when findCloudFolder is
     * called again before the first folder exists.
     */
    private var creatingFolderNow: Boolean = false

    /**
     * Runs at construction and on every getInstance call. It asks for the DRIVE_APPDATA scope
     * here, while link later replaces the client with one asking for DRIVE_FILE, which is the
     * scope isLinked checks.
     */
    private fun initCloud(activity: Activity) {
        this.activity = activity
        context = activity.baseContext
        setCloudInterface(activity as CloudInterface)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)

        initAccount()
    }

    /**
     * Reads the last signed-in account from GoogleSignIn on every call rather than using the
     * cached field.
     */
    fun getAccount(): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(activity)
    }

    /**
     * Rebuilds the Drive helper for the given account. A null account leaves the previous helper
     * in place, because initAccount does nothing then.
     */
    fun setAccount(account: GoogleSignInAccount?) {
        mGoogleSignInAccount = account
        initAccount()
    }

    /**
     * The credential and the transport each come from LocalCloud when it returns non-null, with
     * GoogleAccountCredential for DRIVE_FILE and NetHttpTransport as the fallbacks. The Android
     * account of the signed-in user is selected on the credential.
     */
    private fun initAccount() {
        if (mGoogleSignInAccount != null) {
            val credential = LocalCloud.driveCredential(activity, setOf(DriveScopes.DRIVE_FILE)) ?: GoogleAccountCredential.usingOAuth2(
                    activity, setOf(DriveScopes.DRIVE_FILE))
            credential.selectedAccount = mGoogleSignInAccount!!.account

            val googleDriveService = Drive.Builder(
                    LocalCloud.driveTransport(activity) ?: NetHttpTransport(),
                    GsonFactory(),
                    credential)
                    .setApplicationName("AppName")
                    .build()

            mGoogleDriveServiceHelper = GoogleDriveServiceHelper(googleDriveService)
        }
    }

    /**
     * initCloud comes last because it needs the context and callback set above. The properties it
     * fills are declared above this block, so their initializers have already run and cannot
     * overwrite it.
     */
    init {
        this.activity = activity
        context = activity.baseContext
        setCloudInterface(activity as CloudInterface)
        cloudShortName = "GDR"
        LOG_TAG += cloudShortName
        cloudFullName = context.getText(R.string.sett_cloud_gdr) as String
        folderProject = context.getText(R.string.folder_name) as String
        folderCloud = "AppData_$folderProject"
        needFindFolder = true

        initCloud(activity)

    }

    companion object {
        /**
         * Request code under which the sign-in result returns to the Activity's onActivityResult.
         */
        const val RC_SIGN_IN = 111

        private var uniqueInstance: CloudGDR? = null

        fun getInstance(activity: Activity): CloudGDR {
            if (uniqueInstance == null) {
                uniqueInstance = CloudGDR(activity)
            } else {
                uniqueInstance!!.initCloud(activity)
            }
            return uniqueInstance!!
        }
    }

    override fun link() {
        mGoogleSignInClient = buildGoogleSignInClient()
        // The sign-in intent is replaced by the one from LocalCloud.googleSignIn when that returns
        // non-null.
        activity!!.startActivityForResult(mGoogleSignInClient!!.signInIntent.let { LocalCloud.googleSignIn(activity, it) ?: it }, RC_SIGN_IN)
    }

    private fun buildGoogleSignInClient(): GoogleSignInClient {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build()
        return GoogleSignIn.getClient(activity!!, signInOptions)
    }

    /**
     * Signing out is asynchronous: onUnlinked fires when it completes, tied to the Activity, but
     * gdrLinked is cleared at once and is not written to preferences here.
     */
    override fun unlink() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient!!.signOut()
                    .addOnCompleteListener(activity!!) {
                        getCloudInterface()!!.onUnlinked()
                    }
            AppSett.gdrLinked = false
        }
    }

    /**
     * Reports success immediately without contacting Drive.
     */
    override fun sync() {
        val startTime = Calendar.getInstance().timeInMillis
        updateSyncStatus(true)
    }

    /**
     * Linked means that a signed-in account exists and that it has granted the DRIVE_FILE scope.
     */
    override fun isLinked(): Boolean {
        return getAccount() != null && GoogleSignIn.hasPermissions(
                getAccount()!!,
                Scope(DriveScopes.DRIVE_FILE))
    }

    /**
     * When several folders match, the first one is taken. Both an empty result and a failed search
     * lead to createFolderDrive. After a failure, updateResult(false) fires first and the creation
     * can report again later.
     */
    override fun findCloudFolder() {
        mGoogleDriveServiceHelper!!.searchFolder(folderCloud)
                .addOnSuccessListener { googleDriveFileHolders ->
                    if (googleDriveFileHolders.isEmpty()) {
                        folderExist = false
                        createFolderDrive()
                    } else {
                        val gson = Gson()
                        Log.d(LOG_TAG, "onSuccess: " + gson.toJson(googleDriveFileHolders))

                        folderId = googleDriveFileHolders[0].id ?: ""
                        folderExist = true
                        updateResult(true)
                    }
                }
                .addOnFailureListener { e ->
                    Log.d(LOG_TAG, "onFailure: " + e.message)

                    folderExist = false
                    createFolderDrive()
                    updateResult(false)
                }

    }

    /**
     * The flag is reset in both listeners so that a later call can retry after a failure.
     */
    private fun createFolderDrive() {
        if (!creatingFolderNow) {
            creatingFolderNow = true
            mGoogleDriveServiceHelper!!.createFolder(folderCloud, null)
                    .addOnSuccessListener { googleDriveFileHolder ->
                        folderId = googleDriveFileHolder.id ?: ""
                        folderExist = true
                        creatingFolderNow = false
                        updateResult(true)
                    }
                    .addOnFailureListener {
                        Log.d(LOG_TAG, "Error while trying to create the folder")
                        creatingFolderNow = false
                        updateResult(false)
                    }
        }

    }

    /**
     * The data flag maps to ItemGdr slot 0, settings to slot 1 and time to slot 2. Slots 0 and 1
     * are trashed and slot 2 is deleted before each fresh upload.
     */
    override fun upload(needUploadData: Boolean, needUploadSett: Boolean, needUploadTime: Boolean) {
        if (needUploadData) {
            ItemGdr(this, 0).trash()
            ItemGdr(this, 0).upload()
        }
        if (needUploadSett) {
            ItemGdr(this, 1).trash()
            ItemGdr(this, 1).upload()
        }
        if (needUploadTime) {
            ItemGdr(this, 2).delete()
            ItemGdr(this, 2).upload()
        }
    }

    /**
     * Downloads time first, then data, then settings.
     */
    override fun download(needDownloadData: Boolean, needDownloadSett: Boolean, needDownloadTime: Boolean) {
        if (needDownloadTime) ItemGdr(this, 2).download()
        if (needDownloadData) ItemGdr(this, 0).download()
        if (needDownloadSett) ItemGdr(this, 1).download()
    }

    /**
     * Returns the Google display name rather than an email.
     */
    override fun getAccountName(): String? {
        return getAccount()!!.displayName
    }

}
