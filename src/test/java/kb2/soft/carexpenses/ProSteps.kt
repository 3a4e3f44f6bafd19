package kb2.soft.carexpenses

import android.os.AsyncTask
import androidx.appcompat.view.menu.MenuBuilder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Steps of the Pro and report tests: drawer taps, the app's AsyncTasks, Play reporting a purchase. */
object ProSteps {
    /** Taps the drawer rows titled [titles] one after the other (a section, then its row). */
    fun drawer(main: ActivityMain, vararg titles: String) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        for (title in titles) {
            val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == title }
                ?: error("no drawer row $title in " + (0 until menu.size()).map { menu.getItem(it).title })
            menu.performItemAction(item, 0)
            Host.idle()
        }
    }

    /** Lets the AsyncTasks the app has queued (they run one after another) finish, then the main looper. */
    fun asyncTasks() {
        val done = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        check(done.await(30, TimeUnit.SECONDS)) { "the app's AsyncTasks did not finish" }
        Host.idle()
    }

    /** What Play's billing service does when a purchase changes: calls the app's purchase listener. */
    fun playReportsPurchase(sku: String, pending: Boolean = false) {
        val state = if (pending) 4 else 0
        val json = """{"orderId":"GPA.1234-5678","packageName":"kb2.soft.carexpenses","productId":"$sku",""" +
            """"purchaseTime":1700000000000,"purchaseState":$state,"purchaseToken":"token-$sku-$state","acknowledged":false}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val app = ApplicationAnalytics.application as ApplicationAnalytics
        app.appContainer.billingDataSource.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "")))
        Host.idle()
    }
}
