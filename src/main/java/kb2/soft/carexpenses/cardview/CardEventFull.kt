/*
 * Shows the events computed for one stat card setting, one event at a time, in a card inflated
 * into the given parent layout, with previous and next arrows cycling through them. Construction
 * inflates and binds the views, wires the arrows and sets the title. updateView then refetches the
 * list from AddData.calcEvent, clamps the shared position index, and fills the date, mileage,
 * progress and avatar rows for the event at that index. Tapping the info area opens an editor
 * chosen by the event's source kind, and tapping the card, when there are several events, passes
 * the card setting to AddData and starts another action.
 */
package kb2.soft.carexpenses.cardview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

import kotlin.math.abs

class CardEventFull(
    var context: Context,
    parentView: LinearLayout,
    private val cardInstance: ItemSettCard
) {

    /**
     * Index into events for the event on show. It is reset to 0 when updateView refetches a list
     * that no longer reaches it.
     */
    private var position = 0
    /**
     * Empty until updateView first runs, and replaced wholesale on every later call.
     */
    private var events: List<ItemEvent> = emptyList()
    private val cvEvent: CardView
    val tvTitle: TextView
    private val tvVoid: TextView
    private val tvNote: TextView
    private val tvDate: TextView
    private val tvMileage: TextView
    private val tvDateDiff: TextView
    private val tvMileageDiff: TextView
    val ivAvatar: ImageView
    val llInfo: LinearLayout
    val llVoid: LinearLayout
    private val llProgress: LinearLayout
    val rlAvatar: FrameLayout
    private val ivPrev: ImageView
    private val ivNext: ImageView
    private val tvNumber: TextView
    val pbWait: ProgressBar
    private val pbProgress: ProgressBar

    init {
        val li = LayoutInflater.from(context)
        // Inflating with a null root leaves the layout's root unattached, and clearing parentView
        // first makes this card replace whatever the parent showed before.
        @SuppressLint("InflateParams") val rl = li.inflate(R.layout.fragment_card_stat_event_full, null)
        parentView.removeAllViews()
        parentView.addView(rl)
        cvEvent = rl!!.findViewById(R.id.cvEvent)
        tvTitle = rl.findViewById(R.id.tvTitle)
        tvVoid = rl.findViewById(R.id.tvVoid)
        tvNote = rl.findViewById(R.id.tvNote)
        tvDate = rl.findViewById(R.id.tvDate)
        tvMileage = rl.findViewById(R.id.tvMileage)
        tvDateDiff = rl.findViewById(R.id.tvDateDiff)
        tvMileageDiff = rl.findViewById(R.id.tvMileageDiff)
        ivAvatar = rl.findViewById(R.id.ivAvatar)
        llInfo = rl.findViewById(R.id.llInfo)
        llVoid = rl.findViewById(R.id.llVoid)
        llProgress = rl.findViewById(R.id.llProgress)
        rlAvatar = rl.findViewById(R.id.rlAvatar)
        tvNumber = rl.findViewById(R.id.tvNumber)
        ivPrev = rl.findViewById(R.id.ivPrev)
        ivNext = rl.findViewById(R.id.ivNext)
        // Moving back wraps from the first event to the last: with 4 events, position 0 becomes
        // -1, then 3, and the counter shows "4/4"; updateView then refetches, so the index is
        // applied to a fresh list.
        ivPrev.setOnClickListener(View.OnClickListener {
            position--
            if (position < 0) position = events.size - 1
            updateCardCount()
            updateView()
        })
        // Moving forward wraps from the last event to the first: with 4 events, position 3 becomes
        // 4, then 0.
        ivNext.setOnClickListener(View.OnClickListener {
            position++
            if (position > events.size - 1) position = 0
            updateCardCount()
            updateView()
        })
        pbWait = rl.findViewById(R.id.pbWait)
        pbProgress = rl.findViewById(R.id.pbProgress)
        // The title is set once here from cardInstance; updateView never changes it.
        tvTitle.text = cardInstance.getCaption(context)
    }

    /**
     * With 0 or 1 events the counter text is left as it was; updateVisibility hides the counter in
     * that case anyway.
     */
    private fun updateCardCount() {
        if (events.size > 1) {
            // position is zero-based, so index 2 of 5 events shows "3/5".
            tvNumber.text = "" + (position + 1) + "/" + events.size
        }
    }

    /**
     * true shows the content and title, and shows the arrows and counter only when there is more
     * than one event; false shows the wait spinner and hides the content, title, arrows and
     * counter whatever the count.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbWait.visibility = View.GONE
            llInfo.visibility = View.VISIBLE
            tvTitle.visibility = View.VISIBLE
            if (events.size > 1) {
                ivPrev.visibility = View.VISIBLE
                ivNext.visibility = View.VISIBLE
                tvNumber.visibility = View.VISIBLE
            } else {
                ivPrev.visibility = View.GONE
                ivNext.visibility = View.GONE
                tvNumber.visibility = View.GONE
            }
        } else {
            pbWait.visibility = View.VISIBLE
            llInfo.visibility = View.GONE
            tvTitle.visibility = View.GONE
            ivPrev.visibility = View.GONE
            ivNext.visibility = View.GONE
            tvNumber.visibility = View.GONE
        }
    }

    fun updateView() {
        // The list is refetched on every call, so it may be shorter than when position was last
        // set.
        events = AddData.calcEvent.getEvents(cardInstance.param, cardInstance.startDate, false)
        // With 2 events and position 4, position resets to 0; on an empty list size - 1 is -1, so
        // position also becomes 0 and the empty branch below runs.
        if (position > events.size - 1) position = 0
        updateCardCount()
        updateVisibility(true)
        if (events.size > 0) {
            val event = events[position]
            llInfo.visibility = View.VISIBLE
            tvVoid.visibility = View.GONE
            // A positive child count is appended in brackets, e.g. title "T" with 3 children gives
            // "T (3)".
            tvNote.text = event.title +
                    if (event.childCount > 0) " (" + event.childCount + ")" else ""
            // The date and day-difference rows are shown only when a positive future date is set;
            // otherwise both are hidden.
            if (event.periodFutureDate > 0) {
                tvDate.visibility = View.VISIBLE
                // "≈ " marks a date estimated without a fixed period
                tvDate.text = (if (event.periodMonth > 0.0 || event.periodDateOnce > 0) "" else "\u2248 ") +
                    UtilString.formatDate(
                        UtilCalendar.getDate(event.periodFutureDate),
                        AppSett.dateFormat,
                        AppSett.dateSeparator
                    )
                // diffDate wins when positive, otherwise diffDateNeg is negated, otherwise 0.
                val diff: Int = if (event.diffDate > 0) {
                        event.diffDate
                    } else if (event.diffDateNeg > 0) {
                        -event.diffDateNeg
                    } else {
                        0
                    }
                tvDateDiff.visibility = View.VISIBLE
                // abs(diff) both picks the plural form and fills the number, so diff -1 and diff 1
                // give the same text; lateness shows only through the colour check below.
                tvDateDiff.text = (if (event.periodMonth > 0.0 || event.periodDateOnce > 0) "" else "\u2248 ") +
                    context.resources.getQuantityString(R.plurals.plural_days, abs(diff), abs(diff))
                // The difference gets the error background and highlight text when the future date
                // falls before AddData.calcExp.allLastDate, otherwise a transparent background and
                // medium text.
                if (event.periodFutureDate < AddData.calcExp.allLastDate) {
                    tvDateDiff.setBackgroundColor(context.resources.getColor(R.color.color_error))
                    tvDateDiff.setTextColor(AppConst.colorTextHighlight)
                } else {
                    tvDateDiff.setBackgroundColor(context.resources.getColor(R.color.color_transparent))
                    tvDateDiff.setTextColor(AppConst.colorTextMedium)
                }
            } else {
                tvDate.visibility = View.GONE
                tvDateDiff.visibility = View.GONE
            }
            // The mileage rows mirror the date rows: shown only for a positive future mileage,
            // with the approximate mark unless periodMileage or periodMileageOnce is positive.
            if (event.periodFutureMileage > 0) {
                tvMileage.visibility = View.VISIBLE
                tvMileage.text = (if (event.periodMileage > 0 || event.periodMileageOnce > 0) "" else "\u2248 ") +
                    UtilFormat.getWithMileageUnit(event.periodFutureMileage)
                tvMileageDiff.visibility = View.VISIBLE
                tvMileageDiff.text = (if (event.periodMileage > 0 || event.periodMileageOnce > 0) "" else "\u2248 ") +
                    UtilFormat.getWithMileageUnit(event.diffMileage)
                // Same colouring rule as the date, compared against
                // AddData.calcExp.allLastMileage.
                if (event.periodFutureMileage < AddData.calcExp.allLastMileage) {
                    tvMileageDiff.setBackgroundColor(context.resources.getColor(R.color.color_error))
                    tvMileageDiff.setTextColor(AppConst.colorTextHighlight)
                } else {
                    tvMileageDiff.setBackgroundColor(context.resources.getColor(R.color.color_transparent))
                    tvMileageDiff.setTextColor(AppConst.colorTextMedium)
                }
            } else {
                tvMileage.visibility = View.GONE
                tvMileageDiff.visibility = View.GONE
            }
            // A negative progress hides the whole progress row.
            if (event.progress >= 0) {
                llProgress.visibility = View.VISIBLE
                var lp: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                // The bar and llVoid share the row by weight out of 100: progress 30 gives the bar
                // weight 30 and the void weight 70.
                lp.weight = event.progress
                pbProgress.layoutParams = lp
                val void_weight = 100 - event.progress
                lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                // Progress above 100 makes void_weight negative, so it is forced to 0 and the bar
                // fills the row; e.g. progress 120 gives void weight 0.
                lp.weight = if (0.0 <= void_weight && void_weight <= 100.0) void_weight else 0f
                llVoid.layoutParams = lp
                // From 90 up the bar is tinted with the error colour, below that with the
                // selection colour; SRC_IN recolours the drawable while keeping its shape.
                if (event.progress >= 90) {
                    pbProgress.progressDrawable.setColorFilter(
                        context.resources.getColor(R.color.color_error),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    pbProgress.progressDrawable.setColorFilter(
                        AppConst.colorSelection,
                        PorterDuff.Mode.SRC_IN
                    )
                }
            } else {
                llProgress.visibility = View.GONE
            }
            // avatar resources are numbered consecutively after ic_cat_000
            val path = context.resources.getIdentifier("ic_cat_000", "drawable", context.packageName)
            // avatarResId 0 gives ic_cat_000 itself.
            ivAvatar.setImageResource(path + event.avatarResId)
            var avatar_bg: Drawable? = null
            var avatar_bg_color = 0
            // Each branch dereferences the object that matches the source kind with !!, so an
            // event of that kind must carry it; if no branch matches, avatar_bg stays null and the
            // previous background is kept.
            when (SourceEvent.PATTERN.forValue(event.itemModificator)) {
                SourceEvent.NOTE -> {
                    avatar_bg = context.resources.getDrawable(event.itemNote!!.avatarLayoutResId)
                    avatar_bg_color = AppConst.colorList[event.itemNote!!.colorCode]
                }
                SourceEvent.PART -> {
                    avatar_bg = context.resources.getDrawable(event.part!!.avatarLayoutResId)
                    avatar_bg_color = event.part!!.color
                }
                SourceEvent.PATTERN -> {
                    avatar_bg = context.resources.getDrawable(event.pattern!!.avatarLayoutResId)
                    avatar_bg_color = AppConst.colorList[event.pattern!!.colorCode]
                }
            }
            if (avatar_bg != null) {
                // SRC_ATOP tints only the drawable's non-transparent pixels.
                avatar_bg.setColorFilter(avatar_bg_color, PorterDuff.Mode.SRC_ATOP)
                rlAvatar.background = avatar_bg
            }
            // The listener reads events[position] when tapped, not the event drawn now, so it
            // follows later arrow presses; it first stores the parent id as the editing task on
            // the matching factory, then passes fixed codes to doAction.
            llInfo.setOnClickListener(View.OnClickListener {
                val id = events[position].idParent
                when (SourceEvent.PATTERN.forValue(events[position].itemModificator)) {
                    SourceEvent.NOTE -> {
                        FactoryNote.setEditingTask(id)
                        AddData.doAction(context, 43, 9)
                    }
                    SourceEvent.PART -> {
                        FactoryPart.setEditingTask(id)
                        AddData.doAction(context, 40, 8)
                    }
                    SourceEvent.PATTERN -> {
                        FactoryPattern.setEditingTask(id)
                        AddData.doAction(context, 19, 6)
                    }
                }
            }
            )
            // The card tap is attached only when there are several events; it clears any pending
            // action, stores cardInstance in AddData.cardEvents, then starts the action.
            if (events.size > 1) {
                cvEvent.setOnClickListener(View.OnClickListener {
                    AddData.clearAction()
                    AddData.cardEvents = cardInstance
                    AddData.doAction(context, 15, 0)
                })
            }
        } else {
            // Overrides the visible content that updateVisibility(true) set above, so an empty
            // list shows only the void message.
            llInfo.visibility = View.GONE
            tvVoid.visibility = View.VISIBLE
        }
    }
}
