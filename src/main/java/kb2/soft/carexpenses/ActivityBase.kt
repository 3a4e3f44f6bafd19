/*
 * Applies the saved theme, preference flags and locale before the platform builds each screen, and
 * reapplies flags and locale on resume and whenever the configuration's locale changes.
 */
package kb2.soft.carexpenses

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilCommon

@Suppress("DEPRECATION")
open class ActivityBase : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// Must come before super.onCreate so the theme is in place when views are built;
		// AppSett.theme is used as an index into AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme])
		AppSett.readPreferenceFlags(this)
		UtilCommon.setLocale(this)
		super.onCreate(savedInstanceState)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		if (newConfig.locale != this.resources.configuration.locale) {
			AppSett.readPreferenceFlags(this)
			UtilCommon.setLocale(this)
		}
	}

	override fun onResume() {
		super.onResume()
		AppSett.readPreferenceFlags(this)
		UtilCommon.setLocale(this)
	}
}
