/*
 * Shows a list of configured cards in a RecyclerView, one card per ItemSettCard. Each bind reads
 * the item's simplified type, builds the matching card view over the holder's container layout,
 * and fills it only when the shared AddData flag for that data group says no recalculation is
 * pending, then calls setUpdatedNow on the item. The item list is held by reference, so clear
 * empties the caller's list too, and lastPosition carries scroll direction between binds for the
 * entry animation.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.ItemSettCard

/**
 * The parent view is passed only to the chart cards; showParamValue is forwarded to the expense
 * and fuel cards but not to the event cards.
 */
class RecyclerViewCards(private val mViewParent: View, private val context: Context, private var cards: MutableList<ItemSettCard>,
                        private val showParamValue: Boolean, private val place: Place, private val page: Int)

    : RecyclerView.Adapter<RecyclerViewCards.ViewHolder>() {
    /**
     * Adapter position of the most recently animated bind, starting at 0 so the first binds all
     * slide up from the bottom.
     */
    private var lastPosition = 0

    /**
     * Only swaps the list reference; nothing is redrawn until the adapter is notified, and
     * lastPosition is left as it was.
     */
    fun setItems(items: MutableList<ItemSettCard>) {
        cards = items
    }

    /**
     * The size is read before clearing because afterwards it is 0; e.g. with 4 cards the removal
     * notice covers positions 0 to 3.
     */
    fun clear() {
        val siz = cards.size
        cards.clear()
        notifyItemRangeRemoved(0, siz)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        return ViewHolder(v)
    }

    /**
     * Stops any entry animation started in onBindViewHolder so a view leaving the screen doesn't
     * keep animating after it is recycled.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        holder.itemView.clearAnimation()
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        // Reads the holder's current adapter position instead of the pos argument and indexes
        // cards with it.
        val position = viewHolder.adapterPosition
        val card = cards[position]
        val cardPadding = context.resources.getDimension(R.dimen.dimen_card_margin).toInt()
        val cardLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Side margins go on every card, the top margin only on the first; with margin m, position
        // 0 gets (m, m, m, 0) and the others (m, 0, m, 0).
        cardLayoutParams.setMargins(cardPadding, if (position == 0) cardPadding else 0, cardPadding, 0)
        viewHolder.llCard.layoutParams = cardLayoutParams
        // Every branch follows one pattern: create the view, pass the negated recalculation flag
        // to updateVisibility, and call updateView and setUpdatedNow only when no recalculation is
        // pending. Expense bars and overall share needRecalcExp, while the chart cards use their
        // own chart flags.
        when (card.getSimplifiedType()) {
            CardTypeCommon.EXP_BARS -> {
                val cv = CardExpBars(context, viewHolder.llCard, card, showParamValue)
                cv.updateVisibility(!AddData.needRecalcExp)
                if (!AddData.needRecalcExp) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }

            CardTypeCommon.EXP_CHART -> {
                val cv = CardExpChart(context, viewHolder.llCard, mViewParent, card, showParamValue)
                cv.updateVisibility(!AddData.needRecalcExpCharts)
                if (!AddData.needRecalcExpCharts) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }

            CardTypeCommon.EXP_OVERALL -> {
                val cv = CardExpOverall(context, viewHolder.llCard, card, showParamValue)
                cv.updateVisibility(!AddData.needRecalcExp)
                if (!AddData.needRecalcExp) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }

            // Fuel cards get the stored type code converted through CardTypeFuel.forValue, so an
            // out-of-range code shows as MILEAGE_TOTAL_MONTH_CHART, and the param code converted
            // through TankNumber.BOTH.forValue.
            CardTypeCommon.FUEL_BUBBLES -> {
                val cv = CardFuelBubbles(context, viewHolder.llCard, CardTypeFuel.CONSUMPTION_BUBBLES.forValue(card.type),
                        TankNumber.BOTH.forValue(card.param), showParamValue)
                cv.updateVisibility(!AddData.needRecalcFuel)
                if (!AddData.needRecalcFuel) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.FUEL_CHART -> {
                val cv = CardFuelChart(context, viewHolder.llCard, mViewParent, CardTypeFuel.CONSUMPTION_BUBBLES.forValue(card.type),
                        TankNumber.BOTH.forValue(card.param), showParamValue)
                cv.updateVisibility(!AddData.needRecalcFuelCharts)
                if (!AddData.needRecalcFuelCharts) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.FUEL_LAST_BAR -> {
                val cv = CardFuelBar(context, viewHolder.llCard, CardTypeFuel.CONSUMPTION_BUBBLES.forValue(card.type),
                        TankNumber.BOTH.forValue(card.param), showParamValue)
                cv.updateVisibility(!AddData.needRecalcFuel)
                if (!AddData.needRecalcFuel) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }

            // The last-refuel card takes no fuel card kind, only the tank derived from the param
            // code.
            CardTypeCommon.FUEL_LAST_REFUEL -> {
                val cv = CardFuelLastRefuel(context, viewHolder.llCard, TankNumber.BOTH.forValue(card.param), showParamValue)
                cv.updateVisibility(!AddData.needRecalcFuel)
                if (!AddData.needRecalcFuel) {
                    cv.updateView()
                    cards[position].setUpdatedNow()
                }
            }

            CardTypeCommon.FUEL_TEXT -> {
                val cf = CardFuelText(context, viewHolder.llCard, CardTypeFuel.CONSUMPTION_BUBBLES.forValue(card.type),
                        TankNumber.BOTH.forValue(card.param), showParamValue)
                cf.updateVisibility(!AddData.needRecalcFuel)
                if (!AddData.needRecalcFuel) {
                    cf.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.FUEL_VOLUME_REST -> {
                val cf = CardFuelRest(context, viewHolder.llCard, CardTypeFuel.CONSUMPTION_BUBBLES.forValue(card.type),
                        TankNumber.BOTH.forValue(card.param), showParamValue)
                cf.updateVisibility(!AddData.needRecalcFuel)
                if (!AddData.needRecalcFuel) {
                    cf.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            // Event cards receive the whole item without showParamValue, and all four event
            // branches share needRecalcEvent.
            CardTypeCommon.EVENT_FULL -> {
                val ce = CardEventFull(context, viewHolder.llCard, card)
                ce.updateVisibility(!AddData.needRecalcEvent)
                if (!AddData.needRecalcEvent) {
                    ce.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.EVENT_SHORT -> {
                val ce = CardEventShort(context, viewHolder.llCard, card)
                ce.updateVisibility(!AddData.needRecalcEvent)
                if (!AddData.needRecalcEvent) {
                    ce.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.EVENT_ICONS -> {
                val ce = CardEventIcons(context, viewHolder.llCard, card)
                ce.updateVisibility(!AddData.needRecalcEvent)
                if (!AddData.needRecalcEvent) {
                    ce.updateView()
                    cards[position].setUpdatedNow()
                }
            }
            CardTypeCommon.EVENT_OVERALL -> {
                val ce = CardEventOverall(context, viewHolder.llCard, card)
                ce.updateVisibility(!AddData.needRecalcEvent)
                if (!AddData.needRecalcEvent) {
                    ce.updateView()
                    cards[position].setUpdatedNow()
                }
            }
        }
        // Direction comes from comparing with the previous animated bind: with lastPosition 5,
        // binding 6 slides up from the bottom and binding 3 drops down from the top. lastPosition
        // only moves while animations are enabled.
        if (AppSett.animationEnabled) {
            val animation = AnimationUtils.loadAnimation(context, if (position >= lastPosition) R.anim.up_from_bottom else R.anim.down_from_top)
            viewHolder.itemView.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * Looks up llCard once per inflated item_card view; each bind then builds a new card object on
     * top of that same layout.
     */
    class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val llCard: LinearLayout = mView.findViewById(R.id.llCard)

    }
}
