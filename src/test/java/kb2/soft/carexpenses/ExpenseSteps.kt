package kb2.soft.carexpenses

import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps of the expense side, on the database of an older version that the app upgrades. */
object ExpenseSteps {
    /** Writes the older database, then starts the app from its launcher icon, which upgrades it. */
    fun upgradedApp(): ActivityMain {
        OldDatabase.write()
        return Host.launch()
    }

    /** Play reports a Pro purchase to the billing layer, as after the user buys it on [pro] (the Pro screen). */
    fun buyPro(pro: ActivityPro) {
        val purchase = Purchase("""{"orderId":"GPA.0000","packageName":"kb2.soft.carexpenses","productId":"fuel_manager_pro_unlock","purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-1","acknowledged":true}""", "")
        (pro.application as ApplicationAnalytics).appContainer.billingDataSource.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        Host.idle()
    }

    /** Taps the drawer row titled [title]. */
    fun drawer(main: ActivityMain, title: String) {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == title }
            ?: error("no drawer row $title")
        menu.performItemAction(item, 0)
        settle()
    }

    /** Lets the lists' delayed loads (a Handler delay, then an AsyncTask) finish. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            val latch = CountDownLatch(1)
            AsyncTask.SERIAL_EXECUTOR.execute { latch.countDown() }
            latch.await(20, TimeUnit.SECONDS)
            Host.idle()
        }
    }

    /** The rows a list fragment shows, laid out as on screen. */
    fun rows(list: Fragment): List<View> {
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rvItems)
        if (rv.visibility != View.VISIBLE) return emptyList()
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The texts a view tree shows. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is android.widget.TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row of [list] that shows [text]. */
    fun row(list: Fragment, text: String): View =
        rows(list).firstOrNull { r -> texts(r).any { it.contains(text) } } ?: error("no row $text in ${rows(list).map { texts(it) }}")

    /** Long-presses [row] and chooses [option] in the list dialog it opens. */
    fun longPress(list: Fragment, row: View, option: String) {
        row.performLongClick()
        Host.idle()
        val dialog = list.parentFragmentManager.findFragmentByTag("dialogList") as androidx.fragment.app.DialogFragment
        val button = buttons(dialog.dialog!!.window!!.decorView).first { it.text.toString() == option }
        Host.click(button)
        settle()
    }

    /** The options a long-press offers on [row]. */
    fun options(list: Fragment, row: View): List<String> {
        row.performLongClick()
        Host.idle()
        val dialog = list.parentFragmentManager.findFragmentByTag("dialogList") as androidx.fragment.app.DialogFragment
        val texts = buttons(dialog.dialog!!.window!!.decorView).map { it.text.toString() }
        dialog.dismiss()
        Host.idle()
        return texts
    }

    fun all(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun checkBoxes(v: View): List<android.widget.CheckBox> = when (v) {
        is android.widget.CheckBox -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { checkBoxes(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun buttons(v: View): List<android.widget.Button> = when (v) {
        is android.widget.Button -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Presses a button of the alert dialog shown last. */
    fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val d: Dialog = ShadowDialog.getLatestDialog()
        val b = when (d) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            is android.app.AlertDialog -> d.getButton(which)
            else -> error("not an alert: $d")
        }
        Host.click(b)
        settle()
    }
}
