/*
 * Runs the app inside the per-test class loader that AppRunner gives, prints the first screen's
 * title, on-screen texts and navigation drawer rows, then follows the one activity that screen
 * started, if any, and shows it the same way. Both screens go through show, which prints texts
 * gathered by collectTexts and draws the decor view into a fixed-size PNG under target/. Host
 * starts every activity; nothing is shared between runs.
 */
package kb2.soft.carexpenses

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host, Robolectric, as the launcher does (MAIN/LAUNCHER intent to
 * ActivityMain, fresh app data), prints what the screen shows and writes screenshots to target/.
 * Run it with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val main = Host.launch()
        show("ActivityMain", main)
        // The safe calls skip the drawer listing when the layout has no nav_view or its menu is
        // null.
        main.findViewById<NavigationView>(R.id.nav_view)?.menu?.let { menu ->
            println("Drawer rows:")
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                println("  - ${item.title}" + (if (item.isVisible) "" else " (hidden)"))
            }
        }
        // With no vehicle yet, the app opens its first-run wizard.
        val next = shadowOf(main).nextStartedActivity ?: return
        // The started intent names the class by string; asSubclass throws if it is not an
        // Activity, and the same intent is passed on so its extras reach the new screen.
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        show(cls.simpleName, Host.start(cls, next))
    }

    private fun show(name: String, activity: Activity) {
        // Takes the title from the support action bar when there is one, and falls back to the
        // window title otherwise.
        val bar = (activity as? AppCompatActivity)?.supportActionBar
        println("== $name: title \"${bar?.title ?: activity.title}\"" + (bar?.subtitle?.let { ", subtitle \"$it\"" } ?: ""))
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        // distinct drops repeated texts but keeps the order in which the tree walk first met them.
        println("Texts on screen: " + texts.distinct().joinToString(" | "))
        // Measuring and laying out at exactly 1080x1920 gives the view tree the same size as the
        // bitmap it is drawn into, so every screenshot has those dimensions.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts inside a GONE
        // or INVISIBLE container are never reported.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
