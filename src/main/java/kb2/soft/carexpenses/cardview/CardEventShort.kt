/*
 * Builds a dashboard card that lists upcoming events for one card setting and fills it on request.
 * The constructor inflates the card, puts it in place of whatever the parent held and sets the
 * caption. updateView loads events through AddData.calcEvent and builds one row per event with an
 * avatar, a title, the due date or mileage and a progress bar. Each row opens an editor for the
 * object the event came from, and the whole card becomes clickable only when it shows more than
 * one event. The events field is shared between updateView and the row click handlers, which read
 * it by index at click time.
 */
package kb2.soft.carexpenses.cardview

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
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat

class CardEventShort(context: Context, parentView: LinearLayout, private val cardInstance: ItemSettCard) {
    var context: Context
    private var events: List<ItemEvent>
    private val cvEvent: CardView
    val tvTitle: TextView
    private val tvVoid: TextView
    val llInfo: LinearLayout
    val pbWait: ProgressBar

    init {
        events = emptyList()
        this.context = context
        val rootView: View =
            LayoutInflater.from(this.context).inflate(R.layout.fragment_card_stat_event_short, null)
        // Clearing the parent first leaves this card as its only child, so building a new
        // CardEventShort on the same parent replaces the old card rather than stacking a second
        // one.
        parentView.removeAllViews()
        parentView.addView(rootView)

        cvEvent = rootView.findViewById(R.id.cvEvent)
        tvTitle = rootView.findViewById(R.id.tvTitle)
        tvVoid = rootView.findViewById(R.id.tvVoid)
        llInfo = rootView.findViewById(R.id.llInfo)
        pbWait = rootView.findViewById(R.id.pbWait)

        // The caption is set only here, so updateView does not refresh it.
        tvTitle.setText(cardInstance.getCaption(this.context))
    }

    /**
     * True shows the title and content and hides the spinner; false shows only the spinner.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbWait.setVisibility(View.GONE)
            llInfo.setVisibility(View.VISIBLE)
            tvTitle.setVisibility(View.VISIBLE)
        } else {
            pbWait.setVisibility(View.VISIBLE)
            llInfo.setVisibility(View.GONE)
            tvTitle.setVisibility(View.GONE)
        }
    }

    fun updateView() {
        // The list is replaced on every call, and row handlers look it up when clicked, so they
        // always index into the latest list.
        events =
            AddData.calcEvent.getEvents(cardInstance.param, cardInstance.startDate, false)
        updateVisibility(true)
        // Any card-level listener from an earlier call is dropped here and set again below only if
        // the new list has more than one event.
        cvEvent.setOnClickListener(null)
        if (events.isNotEmpty()) {
            llInfo.setVisibility(View.VISIBLE)
            tvVoid.setVisibility(View.GONE)

            // Rows from the previous call are removed before new ones are added, so repeated calls
            // do not duplicate rows.
            llInfo.removeAllViews()
            val views = arrayOfNulls<View>(events.size)

            var i = 0
            val iEnd = events.size
            while (i < iEnd) {
                val e: ItemEvent = events[i]
                val view: View =
                    LayoutInflater.from(context).inflate(R.layout.item_event_short, null)
                views[i] = view
                // The row's position is stored under the row's own id as the tag key; onClick
                // reads it back with the same key to find its event.
                view.setTag(view.getId(), i)

                val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
                val llAvatarFrame: FrameLayout = view.findViewById(R.id.rlAvatar)
                var bgColor: Int
                var ld: Drawable? = null

                // The source type comes from itemModificator, and the matching object must be
                // non-null or the !! throws. A part's color is used as is, while pattern and note
                // colors are indexes into AppConst.colorList.
                when (SourceEvent.PATTERN.forValue(e.itemModificator)) {
                    SourceEvent.PART -> {
                        ld = context.getResources().getDrawable(e.part!!.avatarLayoutResId)
                        bgColor = e.part!!.color
                    }

                    SourceEvent.PATTERN -> {
                        ld = context.getResources().getDrawable(e.pattern!!.avatarLayoutResId)
                        bgColor = AppConst.colorList[e.pattern!!.colorCode]
                    }

                    SourceEvent.NOTE -> {
                        ld = context.getResources().getDrawable(e.itemNote!!.avatarLayoutResId)
                        bgColor = AppConst.colorList[e.itemNote!!.colorCode]
                    }
                }
                if (ld != null) {
                    // SRC_ATOP paints the color only over the drawable's opaque pixels, so the
                    // avatar frame keeps its shape but takes the event's color.
                    ld.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP)
                    llAvatarFrame.setBackground(ld)
                }

                // avatar icons are consecutive drawables starting at ic_cat_000
                val resId: Int = context.getResources().getIdentifier(
                    "ic_cat_000",
                    "drawable",
                    context.getPackageName()
                )
                // The icon id is an offset from the base id: avatarResId 5 selects the drawable
                // five ids after ic_cat_000.
                ivAvatar.setImageResource(resId + e.avatarResId)

                val tvNote: TextView = view.findViewById(R.id.tvNote)
                var note = e.title
                // A title "Oil" with childCount 3 is shown as "Oil (3)".
                if (e.childCount > 0) note = "$note (${e.childCount})"
                tvNote.setText(note)

                val tvDate: TextView = view.findViewById(R.id.tvDate)
                val tvMileage: TextView = view.findViewById(R.id.tvMileage)

                if (e.periodFutureDate > 0) {
                    tvDate.setVisibility(View.VISIBLE)
                    val prefix =
                        if ((e.periodMonth > 0 || e.periodDateOnce > 0)) "" else "\u2248 "
                    tvDate.setText(
                        prefix + UtilFormat.getAsDate(
                            UtilCalendar.getDate(
                                e.periodFutureDate
                            )
                        )
                    )
                } else {
                    tvDate.setVisibility(View.GONE)
                }
                if (e.periodFutureMileage > 0) {
                    tvMileage.setVisibility(View.VISIBLE)
                    val add =
                        if ((e.periodMileage > 0 || e.periodMileageOnce > 0)) "" else "\u2248 "
                    tvMileage.setText(add + UtilFormat.getWithMileageUnit(e.periodFutureMileage))
                } else {
                    tvMileage.setVisibility(View.GONE)
                }

                val pbProgress: ProgressBar = view.findViewById(R.id.pbProgress)
                val llProgress: LinearLayout = view.findViewById(R.id.llProgress)
                val llVoid: LinearLayout = view.findViewById(R.id.llVoid)

                // A negative progress hides the bar row entirely.
                if (e.progress >= 0) {
                    llProgress.setVisibility(View.VISIBLE)

                    run {
                        val params: LinearLayout.LayoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                        // Bar and filler share the row by weight: progress 30 gives the bar weight
                        // 30 and the filler 70.
                        params.weight = e.progress
                        pbProgress.setLayoutParams(params)
                    }

                    val prgColor = e.progress
                    val voidProgress = 100 - prgColor

                    run {
                        val params: LinearLayout.LayoutParams =
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                        // Above 100 the filler weight would go negative, so it becomes 0 and the
                        // bar fills the row; progress 120 gives weights 120 and 0.
                        params.weight = if (voidProgress >= 0 && voidProgress <= 100)
                            voidProgress
                        else
                            0f
                        llVoid.setLayoutParams(params)
                    }

                    // At 90 or more the bar is tinted with the error color, below that with the
                    // selection color.
                    if (e.progress >= 90) {
                        pbProgress.getProgressDrawable().setColorFilter(
                            context.getResources().getColor(R.color.color_error),
                            PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        pbProgress.getProgressDrawable().setColorFilter(
                            AppConst.colorSelection,
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                } else {
                    llProgress.setVisibility(View.GONE)
                }

                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val ix = v.getTag(v.getId())
                        // idParent is the id of the source object. It is handed to the matching
                        // factory's setEditingTask before AddData.doAction is asked to open the
                        // editor.
                        val id = events.get(ix as Int).idParent
                        when (SourceEvent.PATTERN.forValue(events.get(ix).itemModificator)) {
                            SourceEvent.PART -> {
                                FactoryPart.setEditingTask(id)
                                AddData.doAction(context, 40, 8)
                            }

                            SourceEvent.PATTERN -> {
                                FactoryPattern.setEditingTask(id)
                                AddData.doAction(context, 19, 6)
                            }

                            SourceEvent.NOTE -> {
                                FactoryNote.setEditingTask(id)
                                AddData.doAction(context, 43, 9)
                            }
                        }
                    }
                })
                llInfo.addView(views[i])
                i++
            }

            // The card-level click is set only for two or more events. It clears any pending
            // action, stores this card's settings in AddData.cardEvents and then starts the list
            // action.
            if (events.size > 1) {
                cvEvent.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        AddData.clearAction()
                        AddData.cardEvents = cardInstance
                        AddData.doAction(context, 15, 0)
                    }
                })
            }
        } else {
            // With no events the rows are hidden and the tvVoid placeholder is shown in their
            // place.
            llInfo.setVisibility(View.GONE)
            tvVoid.setVisibility(View.VISIBLE)
        }
    }
}
