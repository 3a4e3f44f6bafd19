/*
 * A SimpleAdapter.ViewBinder for expense rows built from maps, setting a category icon, a round
 * tinted avatar, optional comment and category texts, a name and a cost. Handled ids return true
 * and any other id falls back to SimpleAdapter's own binding.
 */
package kb2.soft.carexpenses.binder

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.TextView
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilFormat

class BinderArrayExpPat(private val context: Context) : SimpleAdapter.ViewBinder
{
    override fun setViewValue(view:View, data:Any, textRepresentation:String):Boolean
    {
        when(view.id)
        {
            R.id.ivAvatar ->
            {
                (view as ImageView).setImageResource(view.resources.getIdentifier("ic_cat_000","drawable", context.packageName) + data as Int)
                return true
            }
            R.id.llAvatar ->
            {
                val drawable = context.resources.getDrawable(R.drawable.round_layout)
                if (drawable != null)
                {
                    // Unlike the part binder, the value here is an index into AppConst.colorList
                    // rather than a colour, so it must be within that list's range.
                    drawable.setColorFilter(AppConst.colorList[data as Int], PorterDuff.Mode.SRC_ATOP)
                    view.background = drawable
                }
                return true
            }
            // The comment and the category share the same rule: text is shown when it is non-empty
            // and hidden with GONE when it is empty.
            R.id.tvComment, R.id.tvCategory ->
            {
                if (((data as String).isNotEmpty()))
                {
                    (view as TextView).text = data
                    view.visibility = View.VISIBLE
                }
                else
                {
                    view.visibility = View.GONE
                }
                return true
            }
            R.id.tvName ->
            {
                (view as TextView).text = data as String
                return true
            }
            R.id.tvCost ->
            {
                (view as TextView).text = UtilFormat.getWithCurrency((data as Float) * AppSett.profitIsPositive)
                return true
            }
        }
        // An unhandled id returns false so SimpleAdapter binds it in its default way.
        return false
    }
}
