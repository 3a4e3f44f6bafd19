/*
 * Drives the app's help, feedback and post-upgrade rating flows under Robolectric and checks the
 * toasts, in-app pages and intents they produce. Every test starts through Host and the step
 * helpers, and reads the app's state back from the default shared preferences. updatedFrom fakes
 * an upgrade: it stores an older last version, closes the running activity and launches again, so
 * the new start finds the rate fragment tagged "dlg_rate". subject() rebuilds the expected mail
 * subject from the same stored version, so it matches whatever the app recorded.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import kb2.soft.carexpenses.intouch.ActivityWebView
import kb2.soft.carexpenses.settings.ActivityNews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Help, feedback to the developer, the rating / what's new dialog after an upgrade. */
@Suppress("DEPRECATION")
@RunWith(AppRunner::class)
class HelpFeedbackTest {
    /**
     * A getter, so each use fetches the application's default preferences at that moment rather
     * than a copy taken when the test object was built.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Opens the Help entry inside the settings section of the drawer; both help tests start the
     * flow from here.
     */
    private fun help(main: ActivityMain) =
        SettSteps.drawer(main, main.getString(R.string.settings_and_control), main.getString(R.string.help))

    @Test
    fun helpOfflineSaysItNeedsAConnection() {
        val main = Steps.firstVehicle()
        // Going offline first means the app should refuse with a toast and start no activity,
        // which the two asserts below check.
        SettSteps.offline(main)
        help(main)
        assertEquals(main.getString(R.string.need_online), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun helpOnlineShowsTheQuestionsPageInTheApp() {
        val main = Steps.firstVehicle()
        help(main)
        // Host.next fails unless the last started intent targets ActivityWebView, then starts that
        // page with the same intent.
        val page = Host.next(main, ActivityWebView::class.java)
        val web = page.findViewById<WebView>(R.id.webView)
        val link = main.getString(R.string.sett_site_faq_link)
        assertEquals(link, shadowOf(web).lastLoadedUrl)
        assertEquals("Questions and answers" to "Help", page.supportActionBar!!.title to page.supportActionBar!!.subtitle)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        // The browser menu item hands the same link to an outside viewer as ACTION_VIEW and
        // finishes the in-app page.
        shadowOf(page).clickMenuItem(R.id.activity_webview_browser)
        val browser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(link), browser.action to browser.data)
        assertTrue(page.isFinishing)
    }

    /** The send intent inside the chooser [main] started. */
    private fun mail(main: ActivityMain): Intent {
        // The app wraps its send intent in a chooser, so this unwraps EXTRA_INTENT; the action
        // check fails fast if something else was started.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * The rating part is empty for plain feedback and " (2)" after a two-star rating, placed right
     * after the stored version and before the device and API part taken from Build.
     */
    private fun subject(rating: String) = "Vehicle log v.${prefs.getString("sett_last_version", "")}$rating [LT-GP] " +
        "[d: ${Build.MANUFACTURER} ${Build.MODEL} api: v${Build.VERSION.SDK_INT}]"

    @Test
    fun feedbackMailCarriesVersionUserAndTheData() {
        SettSteps.devicePaths()
        val main = Steps.firstVehicle("Golf")
        SettSteps.drawer(main, main.getString(R.string.settings_and_control), main.getString(R.string.feedback))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.sett_send_message), shadowOf(ask).message)
        // Host.idle runs the looper, started services and the app's background threads, so the
        // chooser has been started by the time mail() reads it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val mail = mail(main)
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals(subject(""), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body has to carry the stored statistics user id in square brackets.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[${prefs.getString("sett_stat_user_id", null)}]"))
        // The attachment is a content URI; reading it through the resolver and finding the vehicle
        // name shows it holds the user's data.
        val data = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", data.scheme)
        assertTrue(main.contentResolver.openInputStream(data)!!.bufferedReader().readText().contains("Golf"))
    }

    /** The app as it starts again after an update from [version]. */
    private fun updatedFrom(version: String, main: ActivityMain = Steps.firstVehicle()): ActivityMain {
        // commit writes synchronously, so the older version is stored before Host.close and
        // Host.launch start the app again.
        prefs.edit().putString("sett_last_version", version).commit()
        Host.close(main)
        return Host.launch()
    }

    @Test
    fun highRatingAfterAnUpdateOpensTheStorePage() {
        // "30.9" is older than the cutoff checked in the last test, so the rate dialog is
        // expected.
        val main = updatedFrom("30.9")
        val rate = Host.dialog(main, "dlg_rate").requireView()
        // A five-star pick hides the send-message button and leaves the store button.
        Host.click(rate.findViewById(R.id.ivRate5))
        assertEquals(View.GONE, rate.findViewById<View>(R.id.btnSendMessage).visibility)
        Host.click(rate.findViewById(R.id.btnRate))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(main.getString(R.string.market_page)), store.action to store.data)
        // Opening the store page also records a flag in preferences.
        assertTrue(prefs.getBoolean("sett_stat_user_gp_visited", false))
    }

    @Test
    fun lowRatingOffersAMessageAndWhatsNewListsTheVersions() {
        SettSteps.devicePaths()
        val main = updatedFrom("30.9")
        val rate = Host.dialog(main, "dlg_rate").requireView()
        // A two-star pick hides the store button and leaves the message and versions buttons.
        Host.click(rate.findViewById(R.id.ivRate2))
        assertEquals(View.GONE, rate.findViewById<View>(R.id.btnRate).visibility)
        Host.click(rate.findViewById(R.id.btnShowVersions))
        val news = Host.next(main, ActivityNews::class.java)
        assertEquals(main.getString(R.string.what_changed), news.supportActionBar!!.title)
        // Resuming main after closing the news page keeps the rate dialog's view usable for the
        // next click.
        Host.close(news, main)
        Host.click(rate.findViewById(R.id.btnSendMessage))
        assertEquals(subject(" (2)"), mail(main).getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun rateDialogShowsOnlyAfterAnUpdateFromBefore3095AndOffersPro() {
        // "30.95" brings no dialog and "30.0" does. The second updatedFrom is handed the first
        // activity, so that one is the activity it closes.
        val first = updatedFrom("30.95")
        assertNull(first.supportFragmentManager.findFragmentByTag("dlg_rate"))
        val main = updatedFrom("30.0", first)
        Host.click(Host.dialog(main, "dlg_rate").requireView().findViewById(R.id.btnPro))
        // Host.next fails unless the Pro button started ActivityPro.
        Host.next(main, ActivityPro::class.java)
    }
}
