/*
 * Builds a summary card of event counts taken from the shared AddData.calcEvent: total, disabled,
 * missed, active and the week, month, quarter and year groups. As with the icon card, the
 * constructor replaces the parent's children with this layout and caches the views, and
 * updateVisibility switches between spinner and content. updateView writes every count, hides rows
 * whose count is zero, and for the missed and period groups calls addView, which fetches that
 * group's events and fills its row with tinted avatar icons. Tapping an icon searches
 * calcEvent.events for a matching item and opens it for editing through the note, part or pattern
 * factory.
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
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.sett.ItemSettCard

/**
 * input_card is used only for the title; every count and list comes from AddData.calcEvent, not
 * from the card's settings.
 */
class CardEventOverall(var context: Context, parentView: LinearLayout, input_card: ItemSettCard) {

    private val llInfo: LinearLayout
    private val pbWait: ProgressBar
    private val tvTitle: TextView
    private val tvCountTotal: TextView
    private val tvCountDisabled: TextView
    private val tvCountMissed: TextView
    private val tvCountActive: TextView
    private val tvCountWeek: TextView
    private val tvCountMonth: TextView
    private val tvCountQuarter: TextView
    private val tvCountYear: TextView
    /**
     * llMissed through llYear receive the icon rows built by addView, while the llCount containers
     * wrap the count labels and are shown or hidden with them.
     */
    private val llMissed: LinearLayout
    private val llWeek: LinearLayout
    private val llMonth: LinearLayout
    private val llQuarter: LinearLayout
    private val llYear: LinearLayout
    private val llCountDisabled: LinearLayout
    private val llCountMissed: LinearLayout
    private val llCountActive: LinearLayout
    private val llCountWeek: LinearLayout
    private val llCountMonth: LinearLayout
    private val llCountQuarter: LinearLayout
    private val llCountYear: LinearLayout
    private val cvEvent: CardView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_card_stat_event_overall, null)
        // Every existing child of parentView is removed first, so the parent ends up holding only
        // this card.
        parentView.removeAllViews()
        parentView.addView(view)
        cvEvent = view.findViewById(R.id.cvEvent)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvCountTotal = view.findViewById(R.id.tvCountTotal)
        tvCountDisabled = view.findViewById(R.id.tvCountDisabled)
        tvCountMissed = view.findViewById(R.id.tvCountMissed)
        tvCountActive = view.findViewById(R.id.tvCountActive)
        tvCountWeek = view.findViewById(R.id.tvCountWeek)
        tvCountMonth = view.findViewById(R.id.tvCountMonth)
        tvCountQuarter = view.findViewById(R.id.tvCountQuarter)
        tvCountYear = view.findViewById(R.id.tvCountYear)
        llMissed = view.findViewById(R.id.llMissed)
        llWeek = view.findViewById(R.id.llWeek)
        llMonth = view.findViewById(R.id.llMonth)
        llQuarter = view.findViewById(R.id.llQuarter)
        llYear = view.findViewById(R.id.llYear)
        llCountDisabled = view.findViewById(R.id.llCountDisabled)
        llCountMissed = view.findViewById(R.id.llCountMissed)
        llCountActive = view.findViewById(R.id.llCountActive)
        llCountWeek = view.findViewById(R.id.llCountWeek)
        llCountMonth = view.findViewById(R.id.llCountMonth)
        llCountQuarter = view.findViewById(R.id.llCountQuarter)
        llCountYear = view.findViewById(R.id.llCountYear)
        llInfo = view.findViewById(R.id.llInfo)
        pbWait = view.findViewById(R.id.pbWait)
        tvTitle.text = input_card.getCaption(context)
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
     * Counts are read from AddData.calcEvent as they stand and are not recomputed here, so
     * calcEvent must be filled before this runs. When countTotal is 0 or less, only the content
     * area is hidden, and labels from an earlier call stay as they were.
     */
    fun updateView() {
        updateVisibility(true)

        if (AddData.calcEvent.countTotal > 0) {
            llInfo.visibility = View.VISIBLE

            tvCountTotal.text = AddData.calcEvent.countTotal.toString()
            tvCountDisabled.text = AddData.calcEvent.countDisabled.toString()
            tvCountMissed.text = AddData.calcEvent.countMissed.toString()
            tvCountActive.text = AddData.calcEvent.countActive.toString()
            tvCountWeek.text = AddData.calcEvent.countWeek.toString()
            tvCountMonth.text = AddData.calcEvent.countMonth.toString()
            tvCountQuarter.text = AddData.calcEvent.countQuarter.toString()
            tvCountYear.text = AddData.calcEvent.countYear.toString()

            // Disabled and active have counts only and no icon rows, so only their count rows are
            // toggled.
            llCountDisabled.visibility = if (AddData.calcEvent.countDisabled > 0) View.VISIBLE else View.GONE
            llCountActive.visibility = if (AddData.calcEvent.countActive > 0) View.VISIBLE else View.GONE

            // The third argument selects the event group passed to getEvents; the codes used are 0
            // and 2 to 5, each fetched with uniq set to true. For example, countWeek 3 with a
            // non-empty week list shows both the count and the icons, while countWeek 0 hides both
            // even if events exist.
            addView(llCountMissed, llMissed, 0, AddData.calcEvent.countMissed, true)
            addView(llCountWeek, llWeek, 2, AddData.calcEvent.countWeek, true)
            addView(llCountMonth, llMonth, 3, AddData.calcEvent.countMonth, true)
            addView(llCountQuarter, llQuarter, 4, AddData.calcEvent.countQuarter, true)
            addView(llCountYear, llYear, 5, AddData.calcEvent.countYear, true)

        } else {
            llInfo.visibility = View.GONE
        }
    }

    /**
     * count_view and parent_view are shown together only when count is positive and
     * getEvents(param, 0, uniq) returns at least one event. parent_view is then rebuilt with one
     * inflated icon per event. The start date argument is fixed at 0 here, whereas the icon card
     * passes its own start date.
     */
    private fun addView(count_view: LinearLayout, parent_view: LinearLayout, param: Int, count: Int, uniq: Boolean) {
        val events = AddData.calcEvent.getEvents(param, 0, uniq)
        val vis = count > 0 && events.isNotEmpty()
        count_view.visibility = if (vis) View.VISIBLE else View.GONE
        parent_view.visibility = if (vis) View.VISIBLE else View.GONE

        if (vis) {
            // The row is cleared before refilling, so repeated updateView calls replace the icons
            // instead of appending them.
            parent_view.removeAllViews()
            val views = arrayOfNulls<View>(events.size)

            for (i in events.indices) {
                val event = events[i]
                val iclear: Int

                val view = LayoutInflater.from(context).inflate(R.layout.item_event_overall, null)
                views[i] = view
                // The event's id is stored under a key equal to the view's own id; the click
                // listener reads it back as an Int.
                view.setTag(view.id, event.id)

                val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
                val rlAvatar = view.findViewById<FrameLayout>(R.id.rlAvatar)
                val drawable: Drawable?

                when (SourceEvent.PATTERN.forValue(event.itemModificator)) {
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
                    else -> {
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
                ivAvatar.setImageResource(
                        context.resources.getIdentifier(
                                "ic_cat_000",
                                "drawable",
                                context.packageName
                        ) + event.avatarResId
                )

                // The listener scans the whole AddData.calcEvent.events list, not just this group,
                // for the first item whose idParent equals the tag. It opens that item's own id in
                // the factory for its kind and runs the matching action.
                views[i]!!.setOnClickListener { v ->
                    val idParent = v.getTag(v.id) as Int
                    for (item in AddData.calcEvent.events) {
                        if (item.idParent == idParent) {
                            val idItem = item.id
                            when (SourceEvent.PATTERN.forValue(item.itemModificator)) {
                                SourceEvent.NOTE -> {
                                    FactoryNote.setEditingTask(idItem)
                                    AddData.doAction(context, 43, 9)
                                }
                                SourceEvent.PART -> {
                                    FactoryPart.setEditingTask(idItem)
                                    AddData.doAction(context, 40, 8)
                                }
                                SourceEvent.PATTERN -> {
                                    FactoryPattern.setEditingTask(idItem)
                                    AddData.doAction(context, 19, 6)
                                }
                            }
                            // This returns from the lambda only, so the scan stops at the first
                            // match and later matches are ignored.
                            return@setOnClickListener
                        }
                    }
                    // This is reached only when no item matches, and the tap then throws
                    // NoSuchElementException with the same message Kotlin's first { } uses.
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                }
                // Icons are added in the order getEvents returned them.
                parent_view.addView(views[i])
            }
        }
    }
}
