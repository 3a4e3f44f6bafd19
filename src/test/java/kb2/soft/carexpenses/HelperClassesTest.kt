/*
 * Checks the helper rules through the screens that use them: settings read back after a restart, a
 * camera photo stored and shown in the drawer, and dividers in the refills list. Each test drives
 * the app through Host and the step helpers, then inspects stored data or rendered views.
 * GraphicsMode NATIVE gives real bitmaps, so pixel sizes and colours can be compared.
 */
package kb2.soft.carexpenses

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.MediaStore
import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The rules of the helper classes: lenient setting reads, photo scaling, list dividers; each through the job that uses it. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelperClassesTest {
    @Test
    fun storedSettingsAreReadLeniently() {
        val main = Steps.firstVehicle()
        // The theme is padded with spaces and the digit setting is not a number. After a restart
        // the theme reads as 3, digitRound falls back to 0 and the activity uses Theme3.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString("pref_theme", " 3 ").putString("sett_digit", "two").commit()
        // Close and relaunch so AppSett reads the stored values again rather than keeping the
        // values from the first start.
        Host.close(main)
        val again = Host.launch()
        assertEquals(3, AppSett.theme)
        assertEquals(0, AppSett.digitRound)
        assertEquals(R.style.Theme3, shadowOf(again).callGetThemeResId())
    }

    @Test
    fun vehiclePhotoIsScaledDownAndCroppedForTheDrawer() {
        val main = Steps.firstVehicle()
        // Granting the camera permission and registering an activity for ACTION_IMAGE_CAPTURE
        // gives the app's capture intent a target.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        Host.click(header.findViewById(R.id.ivVehEdit))
        val editor = Host.next(main, ActivityTabVehicle::class.java)
        Host.click(editor.findViewById(R.id.ivAvatar))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The camera app writes a 2000x1000 photo where the app asked, then answers OK.
        val capture = shadowOf(editor).nextStartedActivityForResult
        // single() also checks that the app created exactly one file in the DCIM/Camera folder
        // that Host.startProviders made.
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()!!.single()
        val big = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        photo.outputStream().use { big.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result intent is empty, so the app has to read the photo from the file it named
        // itself.
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        Host.idle()
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        val stored = FactoryVehicle.getVehicles(main)[0].images[0].bmp!!
        // A 2000x1000 photo is stored at 640x320: both sides scaled by 0.32, keeping the 2:1
        // ratio.
        assertEquals(640 to 320, stored.width to stored.height)
        val size = main.resources.getDimensionPixelSize(R.dimen.round_image_drawer_size)
        val shown = Host.launch().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val avatar = (shown.findViewById<LinearLayout>(R.id.llVehAvatar).background as BitmapDrawable).bitmap
        // The drawer avatar is a square of round_image_drawer_size with a transparent corner and a
        // red centre, so the stored image is cropped to a round shape there.
        assertEquals(size to size, avatar.width to avatar.height)
        assertEquals(Color.TRANSPARENT, avatar.getPixel(0, 0))
        assertEquals(Color.RED, avatar.getPixel(size / 2, size / 2))
    }

    @Test
    fun listDividersSitBetweenRowsOnly() {
        val main = Steps.firstVehicle()
        // Two refills give exactly two rows, so the first row is the one between rows and the
        // second is the last.
        Steps.addRefill(main, "1000", "40", "60")
        Steps.addRefill(main, "1500", "35", "52.5")
        VehSteps.settle()
        val list = Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById<RecyclerView>(R.id.rvItems)
        // Measuring and laying out by hand at 1080x1920 makes the RecyclerView create its rows and
        // apply item decorations.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(2, rows.size)
        // Only the first row gets a bottom decoration; the last gets none, so dividers fall
        // between rows only.
        assertTrue(list.layoutManager!!.getBottomDecorationHeight(rows[0]) > 0)
        assertEquals(0, list.layoutManager!!.getBottomDecorationHeight(rows[1]))
    }
}
