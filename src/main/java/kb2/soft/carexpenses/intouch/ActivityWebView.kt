/*
 * Shows a web page inside the app, with its title, subtitle and URL read from the launching
 * intent's extras "title", "subtitle" and "link". onCreate applies the saved theme, fills the
 * toolbar, sets up the WebView and loads the link. MyWebViewClient keeps followed links in the
 * same view, so a back action first steps through WebView history and leaves the screen only when
 * none remains. finish hides the soft keyboard through the toolbar's window token, so the toolbar
 * has to be assigned in onCreate first. The menu can also hand the link to an outside app.
 */
package kb2.soft.carexpenses.intouch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett

class ActivityWebView : AppCompatActivity() {
    private lateinit var mWebView: WebView
    /**
     * Set from the "link" extra in onCreate and read again when the browser menu item opens the
     * page elsewhere.
     */
    private lateinit var link: String
    private lateinit var title: String
    private lateinit var subtitle: String
    private lateinit var toolBar: Toolbar

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Loads every clicked URL in this same WebView and returns true, so the system does not
         * pass the link to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }

    /**
     * On back key release, steps back in page history if possible, otherwise does the default
     * handling; in both cases it reports the key as consumed by returning true.
     */
    public override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else
                super.onKeyUp(keyCode, event)
            true
        } else super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the views built afterwards use it;
        // AppSett.theme is used as an index into AppConst.theme_id.
        setTheme(AppConst.theme_id[AppSett.theme])
        super.onCreate(savedInstanceState)

        setContentView(R.layout.webview_toolbar)
        (application as ApplicationAnalytics).defaultTracker

        val extras = intent.extras
        if (extras != null) {
            // The !! throws if the extra is absent, so callers must put all three strings in the
            // intent.
            title = extras.getString("title")!!
            subtitle = extras.getString("subtitle")!!
            link = extras.getString("link")!!
        }
        toolBar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolBar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = title
            actionBar.subtitle = subtitle
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
        }

        mWebView = findViewById<View>(R.id.webView) as WebView
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        mWebView.loadUrl(link)
        mWebView.webViewClient = MyWebViewClient()
        mWebView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // LOAD_NO_CACHE makes every load go to the network instead of reusing cached responses.
        mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            // Reached only once no page history is left, so AddData.doAction runs just before the
            // activity actually closes.
            AddData.doAction(this, 0, 18)
            super.onBackPressed()
        }
    }

    override fun finish() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly, so a keyboard opened
        // by a page field is closed on leaving.
        inputMethodManager.hideSoftInputFromWindow(toolBar.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        super.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_webview_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                AddData.doAction(this, 0, 18)
                finish()
                return true
            }
            // Opens the link with ACTION_VIEW in whichever app handles it, then closes this screen
            // without the AddData.doAction call that home and back make.
            R.id.activity_webview_browser -> {
                val uri = Uri.parse(link)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                finish()
                return true
            }
        }
        return false
    }
}
