package kb2.soft.carexpenses.custom

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import kb2.soft.carexpenses.R

/**
 * The icons of an icon picker grid: count drawables with consecutive resource ids starting at
 * firstResId (e.g. ic_cat_000, ic_cat_001, ...). Position n shows firstResId + n, which is what
 * the pickers store as the chosen icon.
 */
class CustomImageAdapter(private val mContext: Context, private val firstResId: Int, private val count: Int) : BaseAdapter() {
    override fun getCount(): Int = count

    override fun getItem(position: Int): Any = firstResId + position

    override fun getItemId(position: Int): Long = (firstResId + position).toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val imageView: ImageView
        if (convertView == null) {
            val imageSize = mContext.resources.getDimension(R.dimen.grid_image_size).toInt()
            imageView = ImageView(mContext)
            // Each cell is a square of grid_image_size pixels, as in CustomColorAdapter.
            imageView.layoutParams = AbsListView.LayoutParams(imageSize, imageSize)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageView.setPadding(8, 8, 8, 8)
        } else {
            imageView = convertView as ImageView
        }
        imageView.setImageResource(firstResId + position)
        return imageView
    }
}
