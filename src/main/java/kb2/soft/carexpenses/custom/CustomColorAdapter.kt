/*
 * Supplies square color swatch views for a grid-style list. The count comes from the color array
 * passed in, and each cell is a padded LinearLayout whose rounded background is tinted with the
 * AppConst.colorList entry at the same position. Recycled views are reused as they are, and only
 * their background is replaced on each call.
 */
package kb2.soft.carexpenses.custom

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst

class CustomColorAdapter(private val mContext: Context, private val mColors: IntArray) : BaseAdapter() {
    override fun getCount(): Int = mColors.size

    /**
     * No item object is exposed, so callers work with positions only, and every item id is 0.
     */
    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: LinearLayout
        // The dimension resource is converted to pixels and truncated by toInt, and it is used for
        // both width and height so every cell is square.
        val image_size = mContext.resources.getDimension(R.dimen.grid_image_size).toInt()

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            view = LinearLayout(mContext)
            view.layoutParams = AbsListView.LayoutParams(image_size, image_size)
            // Padding is in pixels.
            view.setPadding(4, 4, 4, 4)
        } else {
            view = convertView as LinearLayout
        }

        @Suppress("DEPRECATION")
        val back_drawable = mContext.resources.getDrawable(R.drawable.round_layout)
        if (back_drawable != null) {
            // SRC_ATOP keeps the rounded shape of the drawable and paints the chosen color over
            // it.
            back_drawable.setColorFilter(AppConst.colorList[position], PorterDuff.Mode.SRC_ATOP)
            view.background = back_drawable
        }
        return view
    }
}
