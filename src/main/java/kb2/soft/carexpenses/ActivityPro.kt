/*
 * Shows the premium-upgrade screen and buys three unlock SKUs through the skuRepository held by
 * the application's AppContainer. On creation it counts the visit and wires the views and link
 * listeners. It then launches a main-scope coroutine that reads each SKU's purchase state and
 * price, raises AppConfig.pro if any SKU is owned, and redraws the buttons and text. Pressing a
 * button for an unowned SKU starts the billing flow and polls about once a second until that flow
 * ends. A hidden code panel is a second way to set the pro flag. The isProNPurchased, proNPrice
 * and nowWaiting fields are shared by the query, the click handlers and the redraw methods, so
 * updateProButtons and updateProText have to run after any of them or AppConfig.pro changes.
 */
package kb2.soft.carexpenses

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import java.util.Calendar
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilCommon
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch

class ActivityPro : ActivityBase() {
    /**
     * Every coroutine the screen starts runs in this scope, including the billing poll loops;
     * onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Counts taps on the hidden trigger view; the sixth and later taps can reveal the code panel.
     */
    private var cheatCounter = 0
    private lateinit var btnPro1: Button
    private lateinit var btnPro2: Button
    private lateinit var btnPro3: Button
    private lateinit var tvPro2: TextView
    private lateinit var tvPro8: TextView
    private lateinit var tvProLink1: TextView
    private lateinit var tvProLink2: TextView
    /**
     * Set only by updateSkuInfo; updateProButtons reads these to disable a button and show the ok
     * text in place of its price.
     */
    private var isPro1Purchased = false
    private var isPro2Purchased = false
    private var isPro3Purchased = false
    /**
     * Price text for each SKU from the repository; updateProButtons writes it straight into the
     * button label while that SKU is unowned.
     */
    private var pro1Price: String? = null
    private var pro2Price: String? = null
    private var pro3Price: String? = null
    /**
     * Written only through setWaitScreen; while true, the button click listeners return at once
     * without starting a purchase.
     */
    private var nowWaiting = false
    private lateinit var llCheat: LinearLayout
    private lateinit var etCheat: EditText
    lateinit var tracker: Tracker
    lateinit var appContainer: ApplicationAnalytics.AppContainer

    /**
     * Success path, reached from the billing poll loop once the repository reports the key as
     * purchased; it refreshes the cache in a separate coroutine and redraws without waiting for
     * that refresh.
     */
    internal fun onPurchaseSuccess(key: String) {
        Log.d(LOG_TAG, "Purchase successful.")

        scope.launch {
            appContainer.skuRepository.refreshPurchases()  // Обновка кеша
        }

        // update UI accordingly

        setWaitScreen(false)
        // Only the three known SKU keys set the pro flag; any other key just redraws the UI.
        when (key) {
            "fuel_manager_pro_unlock", "fuel_manager_pro_unlock_2", "fuel_manager_pro_unlock_3" -> {
                Log.d(
                    LOG_TAG,
                    "Purchase is premium upgrade. Congratulating user."
                )
                // This message has no digits, so alert falls through to its last branch and shows
                // the text unchanged.
                alert("Thank you for upgrading to premium!")
                // The flag is persisted straight away so other screens see premium status without
                // a new inventory query.
                AppConfig.pro = true
                AppSett.writePreferenceFlags(this)
                setWaitScreen(false)

            }
        }
        setWaitScreen(false)
        updateProButtons()
        updateProText()
    }

    /**
     * Refreshes purchases first so that the first() reads below see current state rather than a
     * cached one; each first() suspends until its flow emits one value.
     */
    private suspend fun updateSkuInfo() {
        Log.d(LOG_TAG, "Query inventory was successful.")

        appContainer.skuRepository.refreshPurchases()


        // Do we have the premium upgrade?
        isPro1Purchased =
            appContainer.skuRepository.isPurchased("fuel_manager_pro_unlock")
                .first()
        isPro2Purchased =
            appContainer.skuRepository.isPurchased("fuel_manager_pro_unlock_2")
                .first()
        isPro3Purchased =
            appContainer.skuRepository.isPurchased("fuel_manager_pro_unlock_3")
                .first()

        pro1Price = appContainer.skuRepository.getSkuPrice("fuel_manager_pro_unlock")
            .first()
        pro2Price = appContainer.skuRepository.getSkuPrice("fuel_manager_pro_unlock_2")
            .first()
        pro3Price = appContainer.skuRepository.getSkuPrice("fuel_manager_pro_unlock_3")
            .first()

        // The earlier value is kept so the toast below fires only when this query turns pro on.
        val pro1 = AppConfig.pro
        // The query can only raise the flag, never clear it, so a code unlock or an earlier
        // purchase survives a query that finds no SKU owned.
        if (!AppConfig.pro) AppConfig.pro = isPro1Purchased || isPro2Purchased || isPro3Purchased

        AppSett.writePreferenceFlags(this)
        Log.d(
            LOG_TAG,
            "User is " + if (AppConfig.pro) "PREMIUM" else "NOT PREMIUM"
        )

        // Example: pro was false, and SKU 2 turns out to be owned, so pro becomes true and the
        // toast shows; if pro was already true, nothing is shown.
        if (pro1 != AppConfig.pro && AppConfig.pro)
            Toast.makeText(baseContext, resources.getString(R.string.pro_message_7), Toast.LENGTH_LONG)
                .show()

        setWaitScreen(false)


        updateProButtons()
        updateProText()
        Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.")
    }

    /**
     * The view lookups must come before the coroutine at the end, because updateProButtons and
     * updateProText touch those lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pro)

        tracker = (application as ApplicationAnalytics).defaultTracker
        appContainer = (application as ApplicationAnalytics).appContainer

        // Counts how many times this screen has been opened and saves it at once with the other
        // preference flags.
        AppSett.statUserProPageOpenedCount = AppSett.statUserProPageOpenedCount + 1
        AppSett.writePreferenceFlags(this)


        // toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The action bar is set up only when the layout has a toolbar; its home button is handled
        // in onOptionsItemSelected.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // view
        llCheat = findViewById<LinearLayout>(R.id.llCheat)
        etCheat = findViewById<View>(R.id.etCheat) as EditText
        btnPro1 = findViewById<View>(R.id.btnPro1) as Button
        btnPro2 = findViewById<View>(R.id.btnPro2) as Button
        btnPro3 = findViewById<View>(R.id.btnPro3) as Button

        tvPro2 = findViewById<View>(R.id.tvPro2) as TextView

        tvPro8 = findViewById<View>(R.id.tvPro8) as TextView
        tvProLink1 = findViewById<View>(R.id.tvProLink1) as TextView
        tvProLink2 = findViewById<View>(R.id.tvProLink2) as TextView

        // This link opens a web address from resources, after logging an analytics event.
        findViewById<View>(R.id.tvProLink2).setOnClickListener {
            tracker.send(
                HitBuilders.EventBuilder().setCategory("r_Pro")
                    .setAction("Lite -> go to SITE")
                    .setValue(50)
                    .build()
            )
            this@ActivityPro.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(this@ActivityPro.getString(R.string.pro_code_link))
                )
            )
        }
        // Opens the Play Store page for the package name held in resources, then closes this
        // screen.
        findViewById<View>(R.id.tvLinkToFMP).setOnClickListener {
            tracker.send(
                HitBuilders.EventBuilder().setCategory("r_Pro")
                    .setAction("FM: Text Pressed -> GP")
                    .setValue(50)
                    .build()
            )
            this@ActivityPro.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "market://details?id=" + resources
                            .getText(R.string.package_fm_pro_name)
                    )
                )
            )
            finish()
        }

        // subscription
        scope.launch {
            // updateSkuInfo already redraws the UI; the repeated calls here just redraw it a
            // second time with the same state.
            updateSkuInfo()
            setWaitScreen(false)
            updateProButtons()
            updateProText()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean { // handle button activities
        // The toolbar up arrow closes the screen; any other menu item is not handled here.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    /**
     * Back is handled on key release by finishing directly, so the default back handling does not
     * run for this key.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Click handler for the hidden trigger; the panel appears only when pro is off or the dev flag
     * is on.
     */
    fun onClickCheat(v: View?) {
        cheatCounter++
        if (cheatCounter > 5 && (!AppConfig.pro || AppConfig.dev)) {    // Cheat allowed only in not pro mode or dev extension
            llCheat.visibility = View.VISIBLE
        }
    }

    /**
     * Entering today's date as a number makes the field show the generated code; entering that
     * code sets the pro flag.
     */
    fun onClickCheatInput(v: View?) {
        val c = Calendar.getInstance()
        // Builds the date as year*10000 + month*100 + day, with Calendar months shifted from
        // zero-based to one-based, so month 3 day 5 adds 305 to year*10000.
        val date = c[Calendar.YEAR] * 10000 + (c[Calendar.MONTH] + 1) * 100 + c[Calendar.DAY_OF_MONTH]
        val code = UtilCommon.generateUnlockCode(date)

        // An empty field becomes 0, which matches neither branch below, so nothing happens.
        val codeInputed = if (etCheat.text.toString().length > 0) etCheat.text.toString().toInt() else 0
        if (codeInputed == date) {
            tracker.send(
                HitBuilders.EventBuilder().setCategory("r_Pro")
                    .setAction("Code generated")
                    .setValue(0)
                    .build()
            )
            etCheat.setText(code.toString())
        } else if (codeInputed == code) {
            tracker.send(
                HitBuilders.EventBuilder().setCategory("r_Pro")
                    .setAction("Unlocked by code")
                    .setValue(20)
                    .build()
            )
            // Code unlock only sets and saves the flag; this screen is not redrawn, and the toast
            // asks for a restart.
            AppConfig.pro = true
            AppSett.writePreferenceFlags(this)
            Toast.makeText(this, "Unlock successful. Restart app!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks the dialog text by substring checks in a fixed order, so the first match wins:
     * negative codes first, then the single digits 0 to 8, then the raw message.
     */
    private fun alert(message: String) {
        val bld = AlertDialog.Builder(this)
        if (message.contains("-1001")) bld.setMessage("Remote exception during initialization.")
        else if (message.contains("-1002")) bld.setMessage("Bad response received.")
        else if (message.contains("-1003")) bld.setMessage("Purchase signature verification failed.")
        else if (message.contains("-1004")) bld.setMessage("Send intent failed.")
        else if (message.contains("-1005")) bld.setMessage("User cancelled.")
        else if (message.contains("-1006")) bld.setMessage("Unknown purchase response.")
        else if (message.contains("-1007")) bld.setMessage("Missing token.")
        else if (message.contains("-1008")) bld.setMessage("Unknown error.")
        else if (message.contains("-1009")) bld.setMessage("Subscriptions not available.")
        else if (message.contains("-1010")) bld.setMessage("Invalid consumption attempt.")
        else if (message.contains("0")) {
            // A message containing 0 counts as a completed purchase and logs an analytics event
            // before showing the matching resource string.
            tracker.send(
                HitBuilders.EventBuilder().setCategory("r_Pro")
                    .setAction("Purchased")
                    .setValue(100)
                    .build()
            )
            bld.setMessage(resources.getString(R.string.pro_message_0))
        } else if (message.contains("1")) bld.setMessage(resources.getString(R.string.pro_message_1))
        else if (message.contains("2")) bld.setMessage(resources.getString(R.string.pro_message_2))
        else if (message.contains("3")) bld.setMessage(resources.getString(R.string.pro_message_3))
        else if (message.contains("4")) bld.setMessage(resources.getString(R.string.pro_message_4))
        else if (message.contains("5")) bld.setMessage(resources.getString(R.string.pro_message_5))
        else if (message.contains("6")) bld.setMessage(resources.getString(R.string.pro_message_6))
        else if (message.contains("7")) bld.setMessage(resources.getString(R.string.pro_message_7))
        else if (message.contains("8")) bld.setMessage(resources.getString(R.string.pro_message_8))
        else bld.setMessage(message)

        bld.setIcon(R.drawable.ic_report)
        // A neutral OK button with no listener just closes the dialog.
        bld.setNeutralButton("OK", null)

        Log.d(LOG_TAG, "Showing alert dialog: $message")
        bld.create().show()
    }

    /**
     * Stores only the flag that gates the purchase buttons; it does not change any view.
     */
    private fun setWaitScreen(set: Boolean) {
        nowWaiting = set
    }

    /**
     * Pro users see tvPro6 and tvPro7; others see tvPro9, tvPro1, tvPro2 and tvPro3, and they see
     * the two links only when specialLanguageEnabled is also set.
     */
    private fun updateProText() {
        findViewById<View>(R.id.tvPro6).visibility = if (AppConfig.pro) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvPro7).visibility = if (AppConfig.pro) View.VISIBLE else View.GONE

        findViewById<View>(R.id.tvPro9).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvPro1).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvPro2).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvPro3).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE

        findViewById<View>(R.id.tvProLink1).visibility = if (!AppConfig.pro && AppSett.specialLanguageEnabled) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvProLink2).visibility = if (!AppConfig.pro && AppSett.specialLanguageEnabled) View.VISIBLE else View.GONE
        // The link to the other package is shown in every state.
        findViewById<View>(R.id.tvLinkToFMP).visibility = View.VISIBLE
    }

    /**
     * Each owned SKU gets no listener, a disabled grey button and the ok text; each unowned SKU
     * gets a listener that is ignored while nowWaiting is set, plus its price as the label.
     */
    private fun updateProButtons() {
        btnPro1.setOnClickListener(if (isPro1Purchased) null else View.OnClickListener { v: View? -> if (nowWaiting) return@OnClickListener else onClickPro1() })
        btnPro2.setOnClickListener(if (isPro2Purchased) null else View.OnClickListener { v: View? -> if (nowWaiting) return@OnClickListener else onClickPro2() })
        btnPro3.setOnClickListener(if (isPro3Purchased) null else View.OnClickListener { v: View? -> if (nowWaiting) return@OnClickListener else onClickPro3() })

        btnPro1.isEnabled = !isPro1Purchased
        btnPro2.isEnabled = !isPro2Purchased
        btnPro3.isEnabled = !isPro3Purchased

        if (isPro1Purchased) {
            btnPro1.setBackgroundColor(resources.getColor(R.color.grey_500))
            btnPro1.setText(R.string.ok)
        } else btnPro1.text = pro1Price
        if (isPro2Purchased) {
            btnPro2.setBackgroundColor(resources.getColor(R.color.grey_500))
            btnPro2.setText(R.string.ok)
        } else btnPro2.text = pro2Price

        if (isPro3Purchased) {
            btnPro3.setBackgroundColor(resources.getColor(R.color.grey_500))
            btnPro3.setText(R.string.ok)
        } else btnPro3.text = pro3Price
    }

    /**
     * Reads the SKU state again when the button is pressed, so a purchase made since the last
     * query shows the dialog instead of a second billing flow.
     */
    private fun onClickPro(key: String) {

        scope.launch {
            val isPurchased = appContainer.skuRepository.isPurchased(key).first()
            val canPurchase = appContainer.skuRepository.canPurchase(key).first()
            if (canPurchase && !isPurchased) {
                tracker.send(
                    HitBuilders.EventBuilder().setCategory("r_Pro")
                        .setAction("CE: Pressed BUY $key")
                        .setValue(100)
                        .build()
                )
                // The child coroutine runs in the same scope, so cancelling the scope in onDestroy
                // also stops this poll loop.
                launch {
                    appContainer.skuRepository.buySku(this@ActivityPro, key)

                    // poll until the billing flow is finished
                    while (true) {
                        // Once the repository reports that no billing flow is running, purchases
                        // are refreshed and the key is checked again to choose between the success
                        // and the plain redraw path.
                        if (!appContainer.skuRepository.getBillingFlowInProcess().last()) {
                            appContainer.skuRepository.refreshPurchases()
                            if (appContainer.skuRepository.isPurchased(key).first()) {
                                Log.d(LOG_TAG, "Flow onPurchaseSuccess")
                                onPurchaseSuccess(key)
                            } else {
                                Log.d(LOG_TAG, "Flow finished without purchase")
                                setWaitScreen(false)
                                updateProButtons()
                                updateProText()
                            }
                            // Leaves the inner coroutine, which ends the loop after a single
                            // outcome.
                            return@launch
                        }
                        // Waits one second between checks so the loop does not hold the main
                        // thread.
                        delay(1000)
                        val billingInProcess = appContainer.skuRepository.getBillingFlowInProcess().last()
                        Log.d(LOG_TAG, "Flow in process = $billingInProcess")
                        appContainer.skuRepository.getBillingFlowInProcess().last()
                    }
                }

            } else {
                // Reached when the SKU is already owned or the repository says it cannot be
                // bought; both cases show the same text.
                android.app.AlertDialog.Builder(this@ActivityPro)
                    .setMessage("Already purchased!")
                    .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> }
                    .show()
            }
        }
    }

    /**
     * The three button handlers differ only in the SKU key they pass to onClickPro.
     */
    private fun onClickPro1() {
        onClickPro("fuel_manager_pro_unlock")
    }

    private fun onClickPro2() {
        onClickPro("fuel_manager_pro_unlock_2")
    }

    private fun onClickPro3() {
        onClickPro("fuel_manager_pro_unlock_3")
    }

    public override fun onResume() {
        // Reports a screen view to the analytics tracker every time the screen comes to the front.
        tracker.setScreenName("ActivityPro")
        tracker.send(
            HitBuilders.ScreenViewBuilder()
                .build()
        )
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(LOG_TAG, "Destroying all coroutines")
        // Cancelling the scope stops the pending inventory query and any billing poll, so none of
        // them touch views after the activity is gone.
        scope.cancel()
    }

    companion object {
        // Debug tag, for logging
        private const val LOG_TAG = "IAP"
    }
}
