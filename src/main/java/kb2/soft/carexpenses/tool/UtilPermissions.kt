/*
 * Gates an action behind Android runtime permissions. Each check-and-do method runs its callback
 * at once when every permission in its group is granted. Otherwise it asks the system, using a
 * request code specific to that group. The activity gets the answer in its own
 * onRequestPermissionsResult and passes grantResults here, where verifyPermissions picks
 * callbackYes or callbackNo after showing a toast. The callback given to a check method is not
 * stored, so the caller must supply it again on the result path.
 */
package kb2.soft.carexpenses.tool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import kb2.soft.carexpenses.R

object UtilPermissions {


    /**
     * Request codes let the activity's result handler tell which group a reply belongs to; the
     * four values are distinct.
     */
    const val REQUEST_STORAGE = 1
    const val REQUEST_CALENDAR = 2
    const val REQUEST_CONTACTS = 3
    const val REQUEST_CAMERA = 4


    /**
     * Each array is one group that is checked and requested together; they are vars, so
     * reassigning one changes what every later check and request uses.
     */
    var PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    var PERMISSIONS_CALENDAR = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR
    )
    var PERMISSIONS_CONTACTS = arrayOf(
        Manifest.permission.GET_ACCOUNTS
    )
    var PERMISSIONS_CAMERA = arrayOf(
        Manifest.permission.CAMERA
    )

    // ПРОВЕРКА РАЗРЕШЕНИЯ
    private fun checkPermission(context: Context, permission: String): Boolean {
        // checkSelfPermission reports only PERMISSION_GRANTED or PERMISSION_DENIED for this app.
        val statusMemory = ActivityCompat.checkSelfPermission(context, permission)
        return statusMemory == PackageManager.PERMISSION_GRANTED;
    }

    fun checkPermissions(
        context: Context,
        permissions: Array<String>
    ): Boolean {
        // Stops at the first permission not granted; an empty array yields true.
        permissions.forEach {
            if (!checkPermission(context, it))
                return false
        }
        return true;
    }

    private fun checkPermissions(
        activity: Activity,
        permissions: Array<String>,
        callback: () -> (Unit)
    ) {
        if (permissions.size > 0) {
            var permission = permissions[0]
            if (!checkPermission(activity, permission)) {
//request and waiting result
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE);
            }
        }
        else {
//do callback
            callback()
        }
    }

    fun checkCameraPermissionsAndDo(activity: Activity, callback: () -> (Unit)) {
        if (!checkPermissions(activity, PERMISSIONS_CAMERA)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_CAMERA)
        } else {
            callback()
        }
    }

    fun checkCalendarPermissionsAndDo(activity: Activity, callback: () -> (Unit)) {
        // Both calendar permissions must be granted; if either is missing, the whole pair is
        // requested and the callback is not run now.
        if (!checkPermissions(activity, PERMISSIONS_CALENDAR)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CALENDAR, REQUEST_CALENDAR)
        } else {
            callback()
        }
    }

    fun checkMemoryPermissionsAndDo(
        activity: Activity,
        callback: () -> (Unit)
    ) {
            // storage permissions are only requested below API 29
            if (!checkPermissions(activity, PERMISSIONS_STORAGE) && Build.VERSION.SDK_INT < 29) {
                    // The rationale check looks only at READ_EXTERNAL_STORAGE and is true after an
                    // earlier denial without "don't ask again", so a dialog explains first and the
                    // request starts only when OK is pressed.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        AlertDialog.Builder(activity)
                            .setMessage(R.string.permission_message)
                            .setPositiveButton(R.string.ok)
                            { _, _ ->
                                ActivityCompat.requestPermissions(
                                    activity,
                                    PERMISSIONS_STORAGE,
                                    REQUEST_STORAGE
                                )
                            }
                            .create()
                            .show()
                    } else {
                        // On a first request, or after "don't ask again", the request goes out
                        // directly; in the second case the system answers with a denial without
                        // prompting.
                        ActivityCompat.requestPermissions(
                            activity,
                            PERMISSIONS_STORAGE,
                            REQUEST_STORAGE
                        );
                    }
            } else {
                // Reached when storage is already granted, or on API 29 and above, where the
                // callback runs whatever the grant state.
                callback()
            }
    }

    fun onRequestPermissionsResult(
        grantResults: IntArray,
        activity: Activity,
        callbackYes: () -> Unit,
        callbackNo: (() -> Unit)? = null
    ) {
        // For example, grantResults [GRANTED, DENIED] fails, so the deny toast shows and
        // callbackNo runs if one was given.
        if (verifyPermissions(grantResults)) {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.permission_allow),
                Toast.LENGTH_SHORT
            ).show()
            callbackYes()
        } else {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.permission_deny),
                Toast.LENGTH_SHORT
            ).show()
            callbackNo?.invoke()
        }
    }

    fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty result, which the system can deliver when the request is interrupted, counts as
        // denied.
        if (grantResults.size == 0)
            return false
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }
}
