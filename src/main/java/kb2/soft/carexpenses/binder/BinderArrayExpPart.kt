/*
 * A SimpleAdapter.ViewBinder that fills one expense-part row from its map values, using a category
 * icon, a square colour-tinted background, an optional comment, an optional cost and a name. Each
 * handled view id consumes its value and returns true; any other id is left to SimpleAdapter's
 * default binding.
 */
package kb2.soft.carexpenses.binder

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.TextView
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilFormat

class BinderArrayExpPart(private val context: Context) : SimpleAdapter.ViewBinder
{
    override fun setViewValue(view:View, data:Any, textRepresentation:String):Boolean
    {
        when(view.id)
        {
            R.id.ivPartAvatar ->
            {
                (view as ImageView).setImageResource(view.resources.getIdentifier("ic_cat_000","drawable", context.packageName) + data as Int)
                return true
            }
            R.id.llPartAvatar ->
            {
                val drawable = context.resources.getDrawable(R.drawable.square_layout)
                if (drawable != null)
                {
                    // Here the value is used directly as the ARGB tint, and SRC_ATOP colours only
                    // the shape's opaque pixels.
                    drawable.setColorFilter(data as Int, PorterDuff.Mode.SRC_ATOP)
                    view.background = drawable
                }
                return true
            }
            R.id.tvPartComment ->
            {
                // An empty comment collapses the view with GONE, so the row takes up no space for
                // it.
                if (((data as String).isNotEmpty()))
                {
                    view.visibility = View.VISIBLE
                    (view as TextView).text = data
                }
                else
                {
                    view.visibility = View.GONE
                }
                return true
            }
            R.id.tvPartCost ->
            {
                // Only a positive cost is shown; the amount is multiplied by
                // AppSett.profitIsPositive before it is formatted with the currency.
                if ((data as Float) > 0)
                {
                    view.visibility = View.VISIBLE
                    (view as TextView).text = UtilFormat.getWithCurrency(data * AppSett.profitIsPositive)
                } else
                {
                    view.visibility = View.GONE
                }
                return true
            }
            R.id.tvPartName ->
            {
                (view as TextView).text = data as String
                return true
            }
        }
        // Returning false lets SimpleAdapter bind views this binder does not handle.
        return false
    }
}
