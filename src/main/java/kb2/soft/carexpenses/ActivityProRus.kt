/*
 * Shows the pro-version page: opening it bumps a stored open counter, two links open store pages
 * through ACTION_VIEW intents, and which text rows appear depends on AppConfig.pro. A hidden input
 * row appears after repeated taps on the cheat view when the app is not pro or is in dev mode. A
 * number typed there either fills in a generated code or sets AppConfig.pro and saves it.
 */
package kb2.soft.carexpenses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import java.util.Calendar
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilCommon
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ActivityProRus : ActivityBase() {
	/**
	 * Counts cheat-view taps for the life of this activity and is never reset.
	 */
	private var cheatCounter: Int = 0
	private lateinit var llCheat: LinearLayout
	private lateinit var etCheat: EditText
	private val scope = MainScope()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pro_rus)

		// Saved at once so the increment persists even if the page is left straight away.
		AppSett.statUserProPageOpenedCount++
		AppSett.writePreferenceFlags(this)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		if (toolbar != null) {
			setSupportActionBar(toolbar)
			if (supportActionBar != null) {
				supportActionBar!!.setHomeButtonEnabled(true)
				supportActionBar!!.setDisplayHomeAsUpEnabled(true)
				supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
			}
		}

		llCheat = findViewById(R.id.llCheat)
		etCheat = findViewById(R.id.etCheat)

		findViewById<View>(R.id.tvProLink1).setOnClickListener {
			val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_ru_page)))
			startActivity(browserIntent)
		}

		findViewById<View>(R.id.tvProLink2).setOnClickListener {
			val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_ru_pro_page)))
			startActivity(browserIntent)
		}

		scope.launch {
			updateProText()
		}
	}

	public override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		if (id == android.R.id.home) {
			finish()
			return true
		}
		return false
	}

	public override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish()
			return true
		}
		return super.onKeyUp(keyCode, event)
	}

	/**
	 * The sixth tap is the first to pass cheatCounter > 5.
	 */
	@Suppress("UNUSED_PARAMETER")
	fun onClickCheat(v: View) {
		cheatCounter++
		if (cheatCounter > 5 && (!AppConfig.pro || AppConfig.dev)) {
			llCheat.visibility = View.VISIBLE
		}
	}

	@Suppress("UNUSED_PARAMETER")
	fun onClickCheatInput(v: View) {
		val calendar = Calendar.getInstance()
		// today's date as yyyyMMdd; entering it reveals the unlock code
		val date = calendar[Calendar.YEAR] * 10000 + (calendar[Calendar.MONTH] + 1) * 100 + calendar[Calendar.DAY_OF_MONTH]
		val code = UtilCommon.generateUnlockCode(date)

		// Empty input becomes 0, which matches neither the date nor the code.
		val v = if (etCheat.text.toString().isNotEmpty())
			Integer.parseInt(etCheat.text.toString())
		else
			0

		// The code is recomputed from the current date on every tap. Entering the date shows that
		// day's code, and entering the code on a later tap unlocks pro.
		if (v == date) {
			etCheat.setText(code.toString())
		} else if (v == code) {
			AppConfig.pro = true
			AppSett.writePreferenceFlags(this)
			Toast.makeText(this, "Unlock successful. Restart app!", Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Pro users get tvPro6 and tvPro7, while others get tvPro9, tvPro1, tvPro2 and tvPro3. This
	 * runs only once from onCreate, so an unlock here does not change the rows until the page is
	 * opened again.
	 */
	private fun updateProText() {
		findViewById<View>(R.id.tvPro6).visibility = if (AppConfig.pro) View.VISIBLE else View.GONE
		findViewById<View>(R.id.tvPro7).visibility = if (AppConfig.pro) View.VISIBLE else View.GONE

		findViewById<View>(R.id.tvPro9).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
		findViewById<View>(R.id.tvPro1).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
		findViewById<View>(R.id.tvPro2).visibility = if (!AppConfig.pro) View.VISIBLE else View.GONE
		findViewById<View>(R.id.tvPro3).visibility = if (AppConfig.pro) View.GONE else View.VISIBLE
	}
}
