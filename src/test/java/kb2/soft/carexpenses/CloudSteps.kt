package kb2.soft.carexpenses

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import com.dropbox.core.android.AuthActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import kb2.soft.carexpenses.cloud.CloudGDR
import kb2.soft.carexpenses.cloud.GoogleDriveServiceHelper
import localcloud.DropboxSignInActivity
import localcloud.GoogleSignInActivity
import localcloud.LocalCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.Permission
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Steps of the cloud jobs: the Pro gate, the sign-in screens, the cloud calls, the app's restart. */
object CloudSteps {
    /** The user taps [view], which must be on screen. */
    fun tap(view: View) {
        assertTrue("${view.javaClass.simpleName} ${view.id} is not shown", view.isShown)
        Host.click(view)
    }

    /**
     * Linking is Pro-only: [link] opens the Pro screen, where Play reports the purchase of Pro.
     * The Pro screen reads purchases when it opens: if Pro is not on yet, the user taps [link]
     * once more and goes back from the Pro screen.
     */
    fun passProGate(screen: Activity, link: View) {
        tap(link)
        val pro = Host.next(screen, ActivityPro::class.java)
        assertFalse(AppConfig.pro)
        ProSteps.playReportsPurchase("fuel_manager_pro_unlock")
        Host.close(pro, screen)
        if (!AppConfig.pro) {
            tap(link)
            Host.close(Host.next(screen, ActivityPro::class.java), screen)
        }
        assertTrue(AppConfig.pro)
    }

    /**
     * The app's cloud calls run in the background (Dropbox: AsyncTasks; Drive: the Drive helper's
     * own executor) and answer on the main thread: run both until nothing is left.
     */
    fun settle() {
        repeat(200) {
            Host.idle()
            drain(AsyncTask.SERIAL_EXECUTOR)
            driveExecutor()?.let { drain(it) }
            if (ShadowLooper.shadowMainLooper().isIdle) return
        }
        error("cloud calls still running")
    }

    /** Waits until what [executor] was given so far has run (it runs one task at a time, in order). */
    private fun drain(executor: Executor) {
        val done = CountDownLatch(1)
        executor.execute { done.countDown() }
        check(done.await(30, TimeUnit.SECONDS)) { "background call stuck" }
    }

    /** The single-thread executor of the Drive helper the app made, if it made one. */
    private fun driveExecutor(): Executor? {
        val field = CloudGDR::class.java.getDeclaredField("uniqueInstance").apply { isAccessible = true }
        val helper = (field.get(null) as CloudGDR?)?.mGoogleDriveServiceHelper ?: return null
        return GoogleDriveServiceHelper::class.java.getDeclaredField("mExecutor").apply { isAccessible = true }.get(helper) as Executor
    }

    /** Starts the activity that [from] asked for by an intent the system resolves (no component). */
    private fun <T : Activity> resolved(from: Activity, cls: Class<T>): Pair<T, Intent> {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started no activity")
        assertEquals(cls.name, from.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Host.start(cls, Intent(intent).setClassName(from, cls.name)) to intent
    }

    /** The user gives [email] on the stand-in sign-in screen and taps Allow; null: goes back. */
    private fun allow(screen: Activity, email: String?) {
        if (email == null) {
            screen.finish()
            return
        }
        val views = mutableListOf<View>()
        fun walk(v: View) { views.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(screen.window.decorView)
        views.filterIsInstance<EditText>().single().setText(email)
        Host.click(views.filterIsInstance<Button>().single { it.text == "Allow" })
    }

    /**
     * Dropbox's sign-in, after [screen] asked for it: the SDK's AuthActivity opens Dropbox's page
     * (the stand-in), the user allows [email] (null: goes back), the page answers AuthActivity
     * (singleTask: a new intent), which finishes, and [screen] comes back.
     */
    fun dropboxSignIn(screen: Activity, email: String?) {
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        Host.idle()
        val (page, _) = resolved(auth.get(), DropboxSignInActivity::class.java)
        allow(page, email)
        val answer = shadowOf(page).nextStartedActivity
        Host.close(page)
        if (answer != null) {
            assertEquals(AuthActivity::class.java.name, auth.get().packageManager.resolveActivity(answer, 0)?.activityInfo?.name)
            auth.newIntent(answer)
        } else {
            auth.pause().resume().topActivityResumed(true)
        }
        assertTrue(auth.get().isFinishing)
        auth.pause().stop().destroy()
        Host.close(auth.get(), screen)
        settle()
    }

    /**
     * Google's sign-in, after [screen] asked for it: play-services-auth's SignInHubActivity asks
     * the sign-in screen (the stand-in), the user allows [email] (null: goes back), the hub keeps
     * the account and gives it to [screen], which comes back.
     */
    fun googleSignIn(screen: Activity, email: String?) {
        val hub = Host.next(screen, SignInHubActivity::class.java)
        val (page, request) = resolved(hub, GoogleSignInActivity::class.java)
        allow(page, email)
        shadowOf(hub).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        Host.close(page)
        // on success the hub finishes once its loader has signed in the app's API clients
        (LoaderManager.getInstance(hub).getLoader<Any>(0) as AsyncTaskLoader<*>?)?.waitForLoader()
        Host.idle()
        assertTrue(hub.isFinishing)
        shadowOf(screen).receiveResult(hub.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        Host.close(hub, screen)
        settle()
    }

    /** The showing dialog titled or saying [text], or null. */
    fun dialog(text: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && (shadowOf(it).title == text || shadowOf(it).message == text) }

    /** The user answers the dialog titled or saying [text] with [button] (DialogInterface.BUTTON_...). */
    fun answer(text: String, button: Int) {
        val shown = dialog(text) ?: error("no dialog \"$text\"")
        shown.getButton(button).performClick()
        settle()
    }

    /** The account's folder in the local replacement of the service (LocalCloud.DROPBOX / DRIVE). */
    fun cloud(activity: Activity, service: String, email: String): File =
        LocalCloud.account(LocalCloud.service(activity, service), email)

    /** Refills in a database file, read apart from the app. */
    fun refillsIn(db: File): Int = SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
        d.rawQuery("select count(*) from rec_table", null).use { it.moveToFirst(); it.getInt(0) }
    }

    /**
     * Runs [block] up to the app's System.exit (stopped here, as the system ends the process) and
     * starts the app again as its restart alarm does; null when the app did not exit.
     */
    fun restartOf(activity: Activity, block: () -> Unit): ActivityMain? {
        val old = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ProcessExit()
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
        })
        try {
            block()
            return null
        } catch (e: ProcessExit) {
            val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
            BackupSteps.newProcess()
            return Host.start(ActivityMain::class.java, shadowOf(alarm!!.operation).savedIntent)
        } finally {
            System.setSecurityManager(old)
        }
    }

    private class ProcessExit : SecurityException()
}
