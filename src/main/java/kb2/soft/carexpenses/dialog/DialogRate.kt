/*
 * Shows a rating popup after an app update, with a title, five tappable stars and buttons for the
 * store page, a mail to the developer, the pro upgrade, a second store page and the version news.
 * onCreateView binds the views into the nullable fields and sends every click to the single
 * onClick, which dispatches on view id. A star tap stores its count in rateIndex and badRateIndex,
 * and initRate redraws the stars and swaps the two action buttons from those fields. Which
 * sections show depends on AppConfig.pro and on the usage counters in AppSett.
 */
package kb2.soft.carexpenses.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import java.util.Locale
import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.settings.ActivityNews
import kb2.soft.carexpenses.tool.UtilCommon

class DialogRate : DialogFragment(), View.OnClickListener {
    private var tracker: Tracker? = null
    private var tvRate: TextView? = null
    private var ivRate1: ImageView? = null
    private var ivRate2: ImageView? = null
    private var ivRate3: ImageView? = null
    private var ivRate4: ImageView? = null
    private var ivRate5: ImageView? = null
    /**
     * Set by star taps: true for one to three stars and false for four or five. Only initRate
     * reads it, to choose between the rate button and the send-message button.
     */
    private var badRateIndex = false
    /**
     * Holds the number of stars tapped, from 1 to 5, or 0 before any tap. It is appended to the
     * developer mail, so a send-message button shown by updateRateVisibility without a tap sends "
     * (0)".
     */
    private var rateIndex = 0
    private var btnRate: Button? = null
    private var btnSendMessage: Button? = null
    private var llRate: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val application = ApplicationAnalytics.application as ApplicationAnalytics
        tracker = application.defaultTracker
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val v: View = inflater.inflate(R.layout.popup_rate, null)
        tvRate = v.findViewById<View>(R.id.tvRate) as TextView
        ivRate1 = v.findViewById<View>(R.id.ivRate1) as ImageView
        ivRate2 = v.findViewById<View>(R.id.ivRate2) as ImageView
        ivRate3 = v.findViewById<View>(R.id.ivRate3) as ImageView
        ivRate4 = v.findViewById<View>(R.id.ivRate4) as ImageView
        ivRate5 = v.findViewById<View>(R.id.ivRate5) as ImageView
        btnRate = v.findViewById<View>(R.id.btnRate) as Button
        llRate = v.findViewById<View>(R.id.llRate) as LinearLayout
        btnSendMessage = v.findViewById<View>(R.id.btnSendMessage) as Button
        // Hidden by default; only updateRateVisibility and initRate make it visible again.
        btnSendMessage!!.visibility = View.GONE
        btnRate!!.setOnClickListener(this)
        btnSendMessage!!.setOnClickListener(this)
        v.findViewById<View>(R.id.btnPro).setOnClickListener(this)
        // The pro controls show only when AppConfig.pro is false, and btnDlgCE and tvRateCE below
        // use the reverse condition, so exactly one of the two groups is visible.
        v.findViewById<View>(R.id.btnPro).setVisibility(if (AppConfig.pro) View.GONE else View.VISIBLE)
        v.findViewById<View>(R.id.tvPro1).setVisibility(if (AppConfig.pro) View.GONE else View.VISIBLE)
        v.findViewById<View>(R.id.tvPro2).setVisibility(if (AppConfig.pro) View.GONE else View.VISIBLE)
        val tvRateTitle = v.findViewById<TextView>(R.id.tvRateTitle)
        val ss: String = getResources().getText(R.string.app_updated).toString()
        // trimIndent drops the blank first and last lines and the shared leading spaces. This
        // leaves two lines: the uppercased app_updated text, then "v" followed by
        // AppSett.currentVersion.
        val s: String = ("\n" +
                "            " + ss.uppercase(Locale.getDefault()) + "\n" +
                "            v" + AppSett.currentVersion + "\n" +
                "            ").trimIndent()
        tvRateTitle.text = s
        // The prompt joins rate, a space, app_name and rate_step_2_pro, with no separator before
        // the last part. The button text below is the same without that last part.
        val sb = StringBuilder()
        sb.append(getResources().getText(R.string.rate))
        sb.append(" ")
        sb.append(getResources().getText(R.string.app_name))
        sb.append(getResources().getText(R.string.rate_step_2_pro))
        tvRate!!.text = sb.toString()
        val sb1 = StringBuilder()
        sb1.append(getResources().getText(R.string.rate))
        sb1.append(" ")
        sb1.append(getResources().getText(R.string.app_name))
        btnRate!!.text = sb1.toString()
        updateRateVisibility()
        v.findViewById<View>(R.id.btnDlgCE).setOnClickListener(this)
        v.findViewById<View>(R.id.btnDlgCE).setVisibility(if (AppConfig.pro) View.VISIBLE else View.GONE)
        v.findViewById<View>(R.id.tvRateCE).setVisibility(if (AppConfig.pro) View.VISIBLE else View.GONE)
        v.findViewById<View>(R.id.btnShowVersions).setOnClickListener(this)
        ivRate1!!.setOnClickListener(this)
        ivRate2!!.setOnClickListener(this)
        ivRate3!!.setOnClickListener(this)
        ivRate4!!.setOnClickListener(this)
        ivRate5!!.setOnClickListener(this)
        return v
    }

    /**
     * Hides the star row when the store page was visited or the user has 1 to 9 records, and in
     * the second case also shows the send-message button. For example, 5 records hides the stars
     * and shows the button. 0 records with the page visited hides only the stars. 10 records with
     * no visit changes nothing.
     */
    private fun updateRateVisibility() {
        val ues = AppSett.statUserRecordsCount
        if (AppSett.statUserGPPageVisited || ues > 0 && ues < 10) {
            llRate!!.visibility = View.GONE
            if (ues > 0 && ues < 10) {
                btnSendMessage!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the first rateIndex stars, so rateIndex 3 gives three full and two void stars. The
     * first star is always full because only star taps call this, and they set rateIndex to at
     * least 1. llRate is left as it is.
     */
    private fun initRate() {
        ivRate1!!.setImageDrawable(getResources().getDrawable(AppConst.icStarFull))
        ivRate2!!.setImageDrawable(getResources().getDrawable(if (rateIndex > 1) AppConst.icStarFull else AppConst.icStarVoid))
        ivRate3!!.setImageDrawable(getResources().getDrawable(if (rateIndex > 2) AppConst.icStarFull else AppConst.icStarVoid))
        ivRate4!!.setImageDrawable(getResources().getDrawable(if (rateIndex > 3) AppConst.icStarFull else AppConst.icStarVoid))
        ivRate5!!.setImageDrawable(getResources().getDrawable(if (rateIndex > 4) AppConst.icStarFull else AppConst.icStarVoid))
        btnSendMessage!!.visibility = if (badRateIndex) View.VISIBLE else View.GONE
        btnRate!!.visibility = if (badRateIndex) View.GONE else View.VISIBLE
    }

    /**
     * Each branch handles one view id and returns, and a tap on any other view does nothing.
     */
    override fun onClick(v: View) {
        val vId = v.id
        if (vId == R.id.btnDlgCE) {
            val mUri = Uri.parse(getResources().getText(R.string.market_page_ce).toString())
            startActivity(Intent(Intent.ACTION_VIEW, mUri))
            return
        }
        if (vId == R.id.btnPro) {
            tracker!!.send(
                HitBuilders.EventBuilder().setCategory("r_GoPro")
                    .setAction("Rate upgrade").setValue(25).build()
            )
            val intent_pro = Intent(activity, ActivityPro::class.java)
            startActivity(intent_pro)
            this.dismiss()
            return
        }
        if (vId == R.id.btnRate) {
            // The flag is set before writePreferenceFlags is called, so the write includes it.
            // While it stays true, updateRateVisibility hides the star row on later openings.
            AppSett.statUserGPPageVisited = (true)
            AppSett.writePreferenceFlags(requireActivity())
            val mUri = Uri.parse(getResources().getText(R.string.market_page).toString())
            startActivity(Intent(Intent.ACTION_VIEW, mUri))
            this.dismiss()
            return
        }
        if (vId == R.id.btnSendMessage) {
            // The rating is passed in parentheses, for example " (2)" after a tap on the second
            // star.
            UtilCommon.mailDeveloper(requireContext(), " (" + rateIndex + ")")
            this.dismiss()
            return
        }
        if (vId == R.id.btnShowVersions) {
            val intentNews = Intent(activity, ActivityNews::class.java)
            startActivity(intentNews)
            return
        }
        // three stars or fewer mark the rating as bad, offering a message to the developer instead
        if (vId == R.id.ivRate1) {
            rateIndex = 1
            badRateIndex = true
            initRate()
            return
        }
        if (vId == R.id.ivRate2) {
            rateIndex = 2
            badRateIndex = true
            initRate()
            return
        }
        if (vId == R.id.ivRate3) {
            rateIndex = 3
            badRateIndex = true
            initRate()
            return
        }
        // Four or five stars clear badRateIndex, so initRate hides the send-message button and
        // shows btnRate again.
        if (vId == R.id.ivRate4) {
            rateIndex = 4
            badRateIndex = false
            initRate()
            return
        }
        if (vId == R.id.ivRate5) {
            rateIndex = 5
            badRateIndex = false
            initRate()
            return
        }
    }
}
