/*
 * Gathers app-wide helpers that work through the Android system. They check whether another
 * package is installed, force the UI locale from saved settings, and open a mail chooser with a
 * CSV export attached. They also restart or relaunch the main screen, derive a numeric code from
 * an integer, check connectivity and pick a themed context on some Samsung builds. The object
 * keeps no state of its own: helpers read AppSett and AppConfig and act on the Context or Activity
 * passed in.
 */
package kb2.soft.carexpenses.tool

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.FileProvider
import java.util.Locale
import kb2.soft.carexpenses.ActivityMain
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.Export

internal object UtilCommon {
    private const val LOG_TAG = "UtilFile"

    //pro
    fun checkProAppInstalled(context: Context): Boolean {
        // Only existence is tested: getApplicationInfo throws NameNotFoundException when the
        // package named by the string resource is not installed, and that maps to false.
        try {
            context.packageManager.getApplicationInfo(
                context.resources.getString(R.string.package_fm_pro_name),
                0
            )
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun setLocale(context: Context) {
        // A languageInt of 0 or less leaves the current locale alone. The code is split on "_r",
        // so "pt_rBR" becomes Locale("pt", "BR"), while "de" has no such part and becomes
        // Locale("de").
        if (AppSett.languageInt > 0) {
            val ss = AppSett.languageCode.split("_r").toTypedArray()
            val myLocale = if (ss.size >= 2) {
                Locale(ss[0], ss[1])
            } else {
                Locale(AppSett.languageCode)
            }
            val res = context.resources
            val dm = res.displayMetrics
            val conf = res.configuration
            // The locale is written into the resources' configuration and applied with
            // updateConfiguration, so later lookups through these resources use it.
            conf.locale = myLocale
            res.updateConfiguration(conf, dm)
        }
    }

    fun mailDeveloper(context: Context, additionalInfo: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("developer@mail.example", ""))
            // The subject ends with an edition tag chosen by AppConfig.pro (PRO or LT) plus device
            // maker, model and API level, e.g. " [LT-GP] [d: maker model api: v33]".
            var editionPeriod = " [PRO-"
            if (!AppConfig.pro) {
                editionPeriod = " [LT-"
            }
            putExtra(
                Intent.EXTRA_SUBJECT,
                context.getText(R.string.app_name).toString() + " v." + AppSett.currentVersion + additionalInfo + editionPeriod + "GP] [d: " + Build.MANUFACTURER + " " + Build.MODEL + " api: v" + Build.VERSION.SDK_INT + "]"
            )
        }

        val export = Export()
        export.loadVehicleAttributes(true, true, 0, false)
        val file = export.saveCSV(
            context,
            context.resources.getText(R.string.app_name)
                .toString().trim { it <= ' ' }.replace(" ", "_"), false
        )
        // Attachment and body text are added only when saveCSV returned a file; otherwise the mail
        // carries the subject alone. The authority must match a FileProvider declared for the app
        // or getUriForFile throws, and the read flag lets the receiving app open the URI.
        if (file != null) {
            val uri = FileProvider.getUriForFile(
                context,
                "kb2.soft.fuelmanager.provider",
                file
            )
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val text1 = context.getText(R.string.sett_send_text_1)
            val text2 = context.getText(R.string.sett_send_text_2)
            val user = AppSett.statUserId
            sendIntent.putExtra(Intent.EXTRA_TEXT, "---\r\n$text1\r\n$text2 - [$user]\r\n")
        }
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK allows the start from a non-Activity context; an ActivityNotFoundException is
        // turned into a short toast instead of a crash.
        try {
            context.startActivity(
                Intent.createChooser(
                    sendIntent,
                    context.resources.getString(R.string.rate_sending)
                )
            )
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.no_matching_apps),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // App restart
    fun relaunchApp(activity: Activity) {
        // Sets an RTC alarm to open ActivityMain about 100 ms later, then finishes the activity
        // and ends the process, so the app returns in a fresh process. The alarm has to be set
        // before System.exit(0), since nothing after that call runs.
        Log.d(LOG_TAG, ">>> relaunchApp start")
        val intent = Intent(activity, ActivityMain::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
        val mPendingIntent = PendingIntent.getActivity(
            activity,
            123456,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
        activity.finish()
        System.exit(0)
    }

    fun launchApp(activity: Activity) {
        Log.d(LOG_TAG, ">>> relaunchApp start")
        // Unlike relaunchApp, the process keeps running; ActivityMain is simply started in a
        // cleared task.
        val intent = Intent(activity, ActivityMain::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        activity.startActivity(intent)
    }

    fun generateUnlockCode(input: Int): Int {
        // The input is split by decimal position. For example, 123456 gives cent 12, day 34 and
        // year 56. Only the last four digits feed day and year; all higher digits land in cent.
        val cent: Int = input / 10000
        val day: Int = (input / 100) - (cent * 100)
        val year: Int = input - (cent * 10000) - (day * 100)
        // A fixed arithmetic mix of the three parts. The sign of the year*321 term depends on year
        // parity, and the sign of the day*777 term depends on year % 5, so equal inputs always
        // give equal codes.
        return (
                15463
                        + (cent * 10)
                        + ((year * day) * 7)
                        - (year * 2)
                        - (day * 4)
                        + (year % 7)
                        + (year % 5)
                        + (year % 3)
                        + ((year * 321) * (if ((year % 2) > 0) ((day % 7) + (day % 5) + (day % 3)) else ((day % 7) - (day % 5) - (day % 3))))
                        + ((day * 777) * (if ((year % 5) > 0) 1 else -1))
                )
    }

    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, giving false; a network still
        // connecting already counts as online.
        val netInfo = connectivityManager.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    fun getWorkedContext(context: Context): Context {
        // Only Samsung devices on API 21 or 22 get a Holo Light Dialog themed wrapper; every other
        // device gets the same context back.
        return if (isBrokenSamsungDevice()) {
            ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)
        } else {
            context
        }
    }

    private fun isBrokenSamsungDevice(): Boolean {
        return (Build.MANUFACTURER.equals("samsung", ignoreCase = true)
                && isBetweenAndroidVersions(
            Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1
        ))
    }

    private fun isBetweenAndroidVersions(min: Int, max: Int): Boolean {
        // Both bounds are inclusive.
        return (Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max)
    }
}
