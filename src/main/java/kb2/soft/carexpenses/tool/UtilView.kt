package kb2.soft.carexpenses.tool

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.widget.ListView

/**
 * Sizes that depend on the screen: the drawer width, card columns, chart labels and list heights.
 */
internal object UtilView {
    /** Material navigation drawer: screen width less one toolbar height, at most 320dp. */
    private const val DRAWER_GAP_DP = 56
    private const val DRAWER_MAX_WIDTH_DP = 320

    /** Narrowest width of one card column. */
    private const val CARD_COLUMN_MIN_WIDTH_DP = 320

    /** Room one chart value needs for its circle and label. */
    private const val CHART_VALUE_WIDTH_DP = 64

    /**
     * Width in pixels of the navigation drawer of the activity, e.g. 304dp on a 360dp wide phone
     * and 320dp on wider screens.
     */
    fun getNavigationWidth(activity: Activity): Int {
        val metrics = getMetrics(activity)
        val gap = DRAWER_GAP_DP * metrics.density
        val maxWidth = DRAWER_MAX_WIDTH_DP * metrics.density
        return Math.round(Math.min(metrics.widthPixels - gap, maxWidth)).coerceAtLeast(1)
    }

    /**
     * How many card columns fit across the current screen width: 1 on a phone held upright,
     * 2 on most phones on their side, more on tablets.
     */
    fun getDisplayColumns(activity: Activity?): Int {
        val widthDp = getConfigurationWidthDp(activity)
        return (widthDp / CARD_COLUMN_MIN_WIDTH_DP).coerceAtLeast(1)
    }

    /**
     * How many chart values with circles and labels fit across the screen held upright (its
     * narrower side), e.g. 5 on a 360dp wide phone. Callers double it for landscape.
     */
    fun getChartValuesWithCircles(context: Context?): Int {
        val metrics = getMetrics(context)
        val narrowDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density
        return (narrowDp / CHART_VALUE_WIDTH_DP).toInt().coerceAtLeast(1)
    }

    /**
     * Gives a list that sits inside a scrolling layout the full height of its rows, so it shows
     * all of them instead of scrolling on its own: rows of itemHeight pixels, the dividers between
     * them and the list's padding.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView, itemHeight: Int) {
        val adapter = listView.adapter ?: return
        val count = adapter.count
        val dividers = if (count > 1) listView.dividerHeight * (count - 1) else 0
        val params = listView.layoutParams ?: return
        params.height = itemHeight * count + dividers + listView.paddingTop + listView.paddingBottom
        listView.layoutParams = params
        listView.requestLayout()
    }

    private fun getMetrics(context: Context?): DisplayMetrics {
        return context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
    }

    private fun getConfigurationWidthDp(context: Context?): Int {
        val configuration = context?.resources?.configuration ?: Resources.getSystem().configuration
        if (configuration.screenWidthDp > 0) return configuration.screenWidthDp
        val metrics = getMetrics(context)
        return Math.round(metrics.widthPixels / metrics.density)
    }
}
