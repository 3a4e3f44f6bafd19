/*
 * Builds a card showing one tinted icon per event for the card's parameter and start date, each
 * labelled with its progress percentage. The constructor inflates the layout into the given
 * parent, replacing whatever it held, and caches the child views. Callers switch between the
 * waiting spinner and the content with updateVisibility, then fill the content with updateView,
 * which reads events from the shared AddData.calcEvent. Tapping an icon marks its note, part or
 * pattern for editing through the matching factory and asks AddData to run an action; tapping the
 * card opens the full list when there are two or more events.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.sett.ItemSettCard

class CardEventIcons(var context: Context, parentView: LinearLayout, private val cardInstance: ItemSettCard) {

    /**
     * Holds the list fetched by the last updateView call; icon click listeners index into it by
     * position, so it must stay in step with the icons currently in llInfo.
     */
    private var events: List<ItemEvent> = emptyList()
    private val llInfo: LinearLayout
    private val pbWait: ProgressBar
    private val tvTitle: TextView
    private val tvVoid: TextView
    private val cvEvent: CardView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_card_stat_event_icons, null)
        // Every existing child of parentView is removed first, so the parent ends up holding only
        // this card.
        parentView.removeAllViews()
        parentView.addView(view)
        cvEvent = view.findViewById(R.id.cvEvent)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvVoid = view.findViewById(R.id.tvVoid)
        llInfo = view.findViewById(R.id.llInfo)
        pbWait = view.findViewById(R.id.pbWait)
        tvTitle.text = cardInstance.getCaption(context)
    }

    fun getLlInfo(): LinearLayout {
        return llInfo
    }

    fun getTvTitle(): TextView {
        return tvTitle
    }

    fun getPbWait(): ProgressBar {
        return pbWait
    }

    /**
     * Passing true shows the title and content and hides the spinner; false does the reverse, for
     * the loading state.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbWait.visibility = View.GONE
            llInfo.visibility = View.VISIBLE
            tvTitle.visibility = View.VISIBLE
        } else {
            pbWait.visibility = View.VISIBLE
            llInfo.visibility = View.GONE
            tvTitle.visibility = View.GONE
        }
    }

    /**
     * Events are fetched again on every call. The card-wide click is cleared first so that a
     * listener set while there were several events does not survive a refresh down to one event.
     */
    fun updateView() {
        events = AddData.calcEvent.getEvents(cardInstance.param, cardInstance.startDate, false)
        updateVisibility(true)
        cvEvent.setOnClickListener(null)

        if (events.isNotEmpty()) {
            llInfo.visibility = View.VISIBLE
            tvVoid.visibility = View.GONE

            // Icons from the previous call are removed so repeated refreshes replace the row
            // instead of appending to it.
            llInfo.removeAllViews()

            val views = arrayOfNulls<View>(events.size)
            var iclear: Int

            for (i in events.indices) {
                val event = events[i]

				val view = LayoutInflater.from(context).inflate(R.layout.item_event_icon, null)
                views[i] = view
                // The tag is keyed by the view's own id and holds the list index, which the click
                // listener reads back to find the event.
                view.setTag(view.id, i)

                val tvProgress = view.findViewById<TextView>(R.id.tvProgress)
                // Padded on both sides, e.g. progress 75 shows as " 75% ".
                tvProgress.text = " " + event.progress + "% "

                val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
                val rlAvatar = view.findViewById<FrameLayout>(R.id.rlAvatar)
                val drawable: Drawable?
                
                when (SourceEvent.PATTERN.forValue(event.itemModificator)){
                    SourceEvent.NOTE -> {
                        drawable = context.resources.getDrawable(event.itemNote!!.avatarLayoutResId)
                        // Notes and patterns store an index into AppConst.colorList, while parts
                        // store a colour value directly.
                        iclear = AppConst.colorList[event.itemNote!!.colorCode]
                    }
                    SourceEvent.PART -> {
                        drawable = context.resources.getDrawable(event.part!!.avatarLayoutResId)
                        iclear = event.part!!.color
                    }
                    SourceEvent.PATTERN -> {
                        drawable = context.resources.getDrawable(event.pattern!!.avatarLayoutResId)
                        iclear = AppConst.colorList[event.pattern!!.colorCode]
                    }
                }

                if (drawable != null) {
                    // SRC_ATOP tints only the drawable's opaque pixels, keeping its shape.
                    drawable.setColorFilter(iclear, PorterDuff.Mode.SRC_ATOP)
                    rlAvatar.background = drawable
                }

                // avatar icons are resolved as an offset from ic_cat_000
                ivAvatar.setImageResource(context.resources.getIdentifier("ic_cat_000", "drawable", context.packageName) + event.avatarResId)
                // The event is looked up from the events field at tap time using the stored index,
                // so the list from the latest updateView is used.
                views[i]!!.setOnClickListener { v ->
                    val idposition = v.getTag(v.id) as Int
                    val idRecord = events[idposition].idParent
                    when (SourceEvent.PATTERN.forValue(events[idposition].itemModificator)){
                        SourceEvent.NOTE -> {
                            FactoryNote.setEditingTask(idRecord)
                            AddData.doAction(context, 43, 9)
                        }
                        SourceEvent.PART -> {
                            FactoryPart.setEditingTask(idRecord)
                            AddData.doAction(context, 40, 8)
                        }
                        SourceEvent.PATTERN -> {
                            FactoryPattern.setEditingTask(idRecord)
                            AddData.doAction(context, 19, 6)
                        }
                    }
                }
                llInfo.addView(views[i])
            }

            // A single event is reachable through its own icon, so the card-wide click is attached
            // only for two or more; it clears the pending action before storing this card in
            // AddData.cardEvents.
            if (events.size > 1) {
                cvEvent.setOnClickListener {
                    AddData.clearAction()
                    AddData.cardEvents = cardInstance
                    AddData.doAction(context, 15, 0)
                }
            }
        } else {
            // With no events the content area is hidden and the tvVoid message is shown in its
            // place.
            llInfo.visibility = View.GONE
            tvVoid.visibility = View.VISIBLE
        }
    }
}
