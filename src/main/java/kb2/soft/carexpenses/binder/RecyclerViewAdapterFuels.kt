/*
 * A RecyclerView adapter that shows refill records as light rows. onCreateViewHolder inflates
 * item_refill_light and ViewHolder looks up its views once. onBindViewHolder reads one
 * ItemListRefillInterface per position and sets the tank progress bars, mileage, consumption,
 * volume, price, cost, avatar, note and tank icons, with AppSett flags deciding which parts
 * appear. Clicks are reported by position to the SelectListener. lastPosition is shared between
 * binds to choose the scroll direction of the entry animation.
 */
package kb2.soft.carexpenses.binder

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.interfaces.ItemListRefillInterface
import kb2.soft.carexpenses.interfaces.SelectListener
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat

class RecyclerViewAdapterFuels(private val context: Context,
                               private var items: List<ItemListRefillInterface>,
                               private val selectListener: SelectListener) :
    RecyclerView.Adapter<RecyclerViewAdapterFuels.ViewHolder>(),
SimpleAdapter.ViewBinder
{
    // Holds the position bound most recently, which is compared with the next bound position to
    // choose the animation direction.
    private var lastPosition = 0

    // Only the list reference is swapped here; this method makes no notify call.
    fun setItems(items: List<ItemListRefillInterface>)
    {
        this.items = items
    }

    // Returns false for every view, so when the class is used as a SimpleAdapter binder, the
    // default binding applies.
    override fun setViewValue(view:View, data:Any, textRepresentation:String):Boolean
    {
        return false
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_refill_light, parent, false)
        return ViewHolder(view)
    }

    // Every child view is found once when the holder is built, so binding does no view lookups.
    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
    {
        val pbProgress0: ProgressBar = mView.findViewById(R.id.pbProgress0)
        val pbProgress1: ProgressBar = mView.findViewById(R.id.pbProgress1)
        val llVoid: LinearLayout = mView.findViewById(R.id.llVoid)
        val llAvatar: FrameLayout = mView.findViewById(R.id.llAvatar)
        val tvDate: TextView = mView.findViewById(R.id.tvDate)
        val tvMileage: TextView = mView.findViewById(R.id.tvMileage)
        val tvPrice: TextView = mView.findViewById(R.id.tvPrice)
        val tvVolume: TextView = mView.findViewById(R.id.tvVolume)
        val tvCost: TextView = mView.findViewById(R.id.tvCost)
        val tvFuelType: TextView = mView.findViewById(R.id.tvFuelType)
        val tvConsumption: TextView = mView.findViewById(R.id.tvConsumption)
        val tvNote: TextView = mView.findViewById(R.id.tvNote)
        val tvTripCost: TextView = mView.findViewById(R.id.tvTripCost)
        val ivMark: ImageView = mView.findViewById(R.id.ivMark)
        val ivMissed: ImageView = mView.findViewById(R.id.ivMissed)
        val ivTankFirst: ImageView = mView.findViewById(R.id.ivTankFirst)
        val ivTankSecond: ImageView = mView.findViewById(R.id.ivTankSecond)
        val ivTankBoth: ImageView = mView.findViewById(R.id.ivTankBoth)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder)
    {
        // A recycled view could otherwise still be running an entry animation from an earlier bind
        // when it is shown again.
        holder.itemView.clearAnimation()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // The listeners capture the position passed to this bind, and both are set again on every
        // bind.
        holder.mView.setOnClickListener { selectListener.selectItem(position) }

        holder.mView.setOnLongClickListener {
            selectListener.selectLongItem(position)
            true
        }

        val ilri = items[position]

        if (AppSett.refuelsBarShow)
        {
            // Final records use the _full variants of both progress drawables.
            if (ilri.isFinalRecord)
                holder.pbProgress0.progressDrawable = context.resources.getDrawable(R.drawable.progressbar_record_0_full)
            else
                holder.pbProgress0.progressDrawable = context.resources.getDrawable(R.drawable.progressbar_record_0)
            if (ilri.isFinalRecord)
                holder.pbProgress1.progressDrawable = context.resources.getDrawable(R.drawable.progressbar_record_1_full)
            else
                holder.pbProgress1.progressDrawable = context.resources.getDrawable(R.drawable.progressbar_record_1)
            // SRC_IN keeps the drawable's shape and replaces its colour with the fuel colour of
            // each tank.
            holder.pbProgress0.progressDrawable.setColorFilter(AppConst.colorFuel0, PorterDuff.Mode.SRC_IN)
            holder.pbProgress1.progressDrawable.setColorFilter(AppConst.colorFuel1, PorterDuff.Mode.SRC_IN)

            // With a width of 0 and a weight, the two bars and the void share the free width in
            // proportion to the three progress values, for example 30, 20 and 50 give half of the
            // width to the void and the rest split 3 to 2 between the bars.
            val params0 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            params0.weight = ilri.progress[TankNumber.FIRST.value].toFloat()
            holder.pbProgress0.layoutParams = params0
            val params1 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            params1.weight = ilri.progress[TankNumber.SECOND.value].toFloat()
            holder.pbProgress1.layoutParams = params1
            val params2 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            params2.weight = ilri.progress[TankNumber.BOTH.value].toFloat()
            holder.llVoid.layoutParams = params2

            // A part with zero progress is hidden with GONE so it takes up no width.
            holder.pbProgress0.visibility = if (ilri.progress[TankNumber.FIRST.value] > 0f) View.VISIBLE else View.GONE
            holder.pbProgress1.visibility = if (ilri.progress[TankNumber.SECOND.value] > 0f) View.VISIBLE else View.GONE
            holder.llVoid.visibility = if (ilri.progress[TankNumber.BOTH.value] > 0f ) View.VISIBLE else View.GONE
        }
        else
        {
            holder.pbProgress0.visibility = View.GONE
            holder.pbProgress1.visibility = View.GONE
            holder.llVoid.visibility = View.GONE
        }

        holder.tvFuelType.text = ilri.getFuelTypeName(context)
        // The fuel type is shown only when the row has a volume, a known tank rest, or a
        // consumption.
        if (ilri.volume > 0 || ilri.isTankRestKnown || ilri.consumption > 0)
            holder.tvFuelType.visibility = View.VISIBLE
        else
            holder.tvFuelType.visibility = View.GONE

        holder.tvDate.text = UtilFormat.getAsDate(ilri.dateCalendar)
        // The text is built so that mileage 1200 with an added 150 becomes "1200 (+150) unit", the
        // added value alone becomes "(+150) unit", and the view is hidden when neither value is
        // positive.
        var text = ""
        if (ilri.mileage > 0)
            text = UtilFormat.getAsMileage(ilri.mileage)
        if (ilri.mileageAdd > 0)
        {
            if (ilri.mileage > 0)
                text += " "
            text += "(+" + UtilFormat.getAsMileage(ilri.mileageAdd) + ")"
        }
        if (ilri.mileage > 0 || ilri.mileageAdd > 0)
            text += " " + AppSett.unitMileage
        holder.tvMileage.text = text
        holder.tvMileage.visibility = if (ilri.mileage > 0 || ilri.mileageAdd > 0) View.VISIBLE else View.GONE

        if (ilri.consumption > 0)
        {
            holder.tvConsumption.text = UtilFormat.getWithConsumptionUnit(ilri.consumption)
            holder.tvConsumption.visibility = View.VISIBLE
        }
        else
            holder.tvConsumption.visibility = View.GONE

        holder.ivMissed.visibility = if (ilri.isMissed) View.VISIBLE else View.GONE

        if (ilri.tripCost > 0 && AppSett.refuelsTripCostShow)
        {
            holder.tvTripCost.text = UtilFormat.getWithTripCostUnit(ilri.tripCost)
            holder.tvTripCost.visibility = View.VISIBLE
        }
        else
            holder.tvTripCost.visibility = View.GONE

        // Texts are set only for a positive volume; otherwise a recycled row may keep old values,
        // but all three views are hidden just below.
        if (ilri.volume > 0)
        {
            holder.tvVolume.text = UtilFormat.getWithVolumeUnit(ilri.volume)
            holder.tvPrice.text = UtilFormat.getWithPriceUnit(ilri.price)
            holder.tvCost.text = UtilFormat.getWithCurrency(ilri.cost * AppSett.profitIsPositive)
        }

        holder.tvVolume.visibility = if (ilri.volume > 0) View.VISIBLE else View.GONE
        holder.tvPrice.visibility = if (ilri.volume > 0) View.VISIBLE else View.GONE
        holder.tvCost.visibility = if (ilri.volume > 0) View.VISIBLE else View.GONE

        // A null drawable leaves the previous mark image in place on a recycled row.
        var drawable = context.resources.getDrawable(ilri.avatarMarkRes)
        if (drawable != null)
            holder.ivMark.setImageDrawable(drawable)

        drawable = context.resources.getDrawable(ilri.avatarLayoutResId)
        if (drawable != null)
        {
            // The row colour tints the avatar shape, and the view is shown only when the drawable
            // is found.
            drawable.setColorFilter(ilri.color, PorterDuff.Mode.SRC_ATOP)
            holder.llAvatar.background = drawable
            holder.llAvatar.visibility = View.VISIBLE
        }

        if (ilri.note.isNotEmpty())
        {
            holder.tvNote.text = ilri.note
            holder.tvNote.visibility = View.VISIBLE
        }
        else
            holder.tvNote.visibility = View.INVISIBLE
        
        // At most one tank icon is visible because usedTank matches only one value, and none is
        // shown unless the current vehicle is bi-fuel.
        holder.ivTankBoth.visibility = if (FactoryVehicle.getCurrentVeh(context).isBiFuel && ilri.usedTank == TankUsed.BOTH) View.VISIBLE else View.GONE
        holder.ivTankFirst.visibility = if (FactoryVehicle.getCurrentVeh(context).isBiFuel && ilri.usedTank == TankUsed.FIRST) View.VISIBLE else View.GONE
        holder.ivTankSecond.visibility =  if (FactoryVehicle.getCurrentVeh(context).isBiFuel && ilri.usedTank == TankUsed.SECOND) View.VISIBLE else View.GONE

        if (AppSett.animationEnabled)
        {
            // A position at or past the last bound one is taken as scrolling down and slides up
            // from the bottom; a smaller position slides down from the top.
            val animation = if (position >= lastPosition)
                AnimationUtils.loadAnimation(context, R.anim.up_from_bottom)
            else
                AnimationUtils.loadAnimation(context, R.anim.down_from_top)
            holder.itemView.startAnimation(animation)
            lastPosition = position

            // The bars rise only when the void part is non-zero, and the second bar is animated
            // only for a bi-fuel vehicle, even though it can be visible without that.
            if (AppSett.refuelsBarShow && ilri.progress[TankNumber.BOTH.value] > 0f)
            {
                val animation_progress = AnimationUtils.loadAnimation(context, R.anim.rise_to_right)
                if (ilri.progress[TankNumber.FIRST.value] > 0f)
                    holder.pbProgress0.startAnimation(animation_progress)
                if (FactoryVehicle.getCurrentVeh(context).isBiFuel && ilri.progress[TankNumber.SECOND.value] > 0f)
                    holder.pbProgress1.startAnimation(animation_progress)
            }
        }
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

}
