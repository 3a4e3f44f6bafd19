package kb2.soft.carexpenses

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part that Robolectric leaves out, done as Android does it: create the merged manifest's
 * content providers when the process starts (Firebase's init provider among them), start the
 * activities and services the app asks for, and let the app's own background threads finish.
 */
object Host {
    private val controllers = mutableListOf<ActivityController<*>>()

    fun startProviders() {
        // A device keeps the public folders (Documents, DCIM/Camera) under its external storage
        // root; Robolectric puts them elsewhere, outside the FileProvider's external paths.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs()
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (p in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }

    /** Starts the app from its launcher icon, on the app data the test has (fresh unless set up). */
    fun launch(): ActivityMain {
        startProviders()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), ActivityMain::class.java.name)
        return start(ActivityMain::class.java, intent)
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        val activity = controller.setup().get()
        idle()
        return activity
    }

    /** Starts the activity [from] asked for last, checking its class. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started no activity")
        assertEquals(cls.name, intent.component?.className)
        return start(cls, intent)
    }

    /** Finishes [activity] the way the system does once it called finish(), and resumes [back]. */
    fun close(activity: Activity, back: Activity? = null) {
        controllers.firstOrNull { it.get() === activity }?.let { c -> c.pause().stop().destroy(); controllers.remove(c) }
        back?.let { b -> controllers.firstOrNull { it.get() === b }?.let { c -> c.pause().resume() } }
        idle()
    }

    /** Runs the main looper, the services the app started, its background threads and AsyncTasks until all is quiet. */
    fun idle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var waited = 0L
        repeat(40) {
            ShadowLooper.idleMainLooper()
            var ran = false
            while (true) {
                val intent = app.nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                ran = true
            }
            val threads = Thread.getAllStackTraces().keys.filter {
                it !== Thread.currentThread() && it.isAlive && it.javaClass.name.startsWith("kb2.soft.carexpenses")
            }
            threads.forEach { it.join(20000) }
            // AsyncTasks run one after another on the serial executor: one more task there waits for them.
            val done = CountDownLatch(1)
            AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
            check(done.await(30, TimeUnit.SECONDS)) { "the app's AsyncTasks did not finish" }
            ShadowLooper.idleMainLooper()
            if (!ran && threads.isEmpty()) {
                // A device's clock runs on, so a task the app posts a moment ahead comes due (the lists
                // load R.integer.list_update_delay after a refresh). Longer waits are the tests' own.
                val looper = shadowOf(Looper.getMainLooper())
                val next = looper.nextScheduledTaskTime.toMillis()
                val ahead = maxOf(next - SystemClock.uptimeMillis(), 0)
                if (next == 0L || waited + ahead > 300) return
                looper.idleFor(Duration.ofMillis(ahead))
                waited += ahead
            }
        }
    }

    /** Rebuilds [activity] from its saved state, as the system does when the device is rotated. */
    fun <T : Activity> recreate(activity: T): T {
        val controller = controllers.first { it.get() === activity }
        controller.recreate()
        idle()
        @Suppress("UNCHECKED_CAST")
        return controller.get() as T
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun dialog(activity: FragmentActivity, tag: String): DialogFragment =
        activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment ?: error("no dialog $tag")
}
