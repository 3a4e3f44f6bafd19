/*
 * Shows a popup that lists pending notifications under titled sections: missed ones first, then
 * those due today, in a day, a week and a month. newInstance hands in the list, and onCreateView
 * inflates the layout and calls updateView. updateView fills llInfo by calling updateViewForWhen
 * once per group in a fixed order, with viewIndex and eventViews as the shared cursor and storage
 * for the added views. Tapping a row opens the editor for its note, part or pattern. OK sets
 * notifyShown on every item, calls update on each and dismisses.
 */
package kb2.soft.carexpenses.dialog

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class DialogNotify : DialogFragment(), View.OnClickListener {

    /**
     * Next free slot in eventViews, advanced once for each title or row added.
     */
    private var viewIndex: Int = 0
    /**
     * Holds the inflated title and row views and is sized in updateView.
     */
    private lateinit var eventViews: Array<View?>

    /**
     * Set through newInstance before the view is created; when the system recreates the dialog it
     * stays empty, so the dialog lists nothing and OK only dismisses.
     */
    var notifies: ArrayList<ItemNotify> = ArrayList()

    /**
     * Receives the title and row views, and is hidden when there are no notifications.
     */
    lateinit var llInfo: LinearLayout

    companion object {
        /**
         * Stores the given list by reference, so the flags set on OK change the same ItemNotify
         * objects the caller holds.
         */
        fun newInstance(notifies: ArrayList<ItemNotify>): DialogNotify {
            val frag = DialogNotify()
            frag.notifies = notifies
            return frag
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The title feature has to be dropped before the window gets content, so this runs before
        // the layout is inflated and returned.
        val v = dialog!!.window!!
        v.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.popup_notify, null)
        view.findViewById<View>(R.id.btnOk).setOnClickListener(this)

        llInfo = view.findViewById(R.id.llInfo)

        updateView()
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnOk -> {
                // With an empty list the loop is skipped and the dialog just closes.
                if (notifies.size > 0) {
                    for (i in notifies.indices) {
                        notifies[i].notifyShown = 1
                        notifies[i].update()
                    }
                }
                dismiss()
            }
        }
    }

    fun updateView() {
        if (notifies.size > 0) {
            llInfo.visibility = View.VISIBLE
            llInfo.removeAllViews()
            llInfo.visibility = View.VISIBLE

            llInfo.removeAllViews()
            // Two slots per notification plus two: each notification matches at most one of the
            // five groups below, and a group adds one title before its first row.
            eventViews = arrayOfNulls(notifies.size * 2 + 2)
            // The call order fixes the on-screen order: the missed group (-1) first, then
            // notifyWhen 0 to 3.
            updateViewForWhen(-1)
            updateViewForWhen(0)
            updateViewForWhen(1)
            updateViewForWhen(2)
            updateViewForWhen(3)
            // With more than one notification, tapping the container clears the pending AddData
            // action and cardEvents, then runs action 15 with argument 0.
            if (notifies.size > 1) {
                llInfo.setOnClickListener {
                    AddData.clearAction()
                    AddData.cardEvents = null
                    AddData.doAction(requireActivity(), 15, 0)
                }
            }

        } else {
            llInfo.visibility = View.GONE
        }
    }

    /**
     * Appends one section for whenType: a title separator before the first matching notification,
     * then one row per match in list order; nothing is added when no item matches.
     */
    private fun updateViewForWhen(whenType: Int) {
        var titleAdded = false
        for (i in notifies.indices) {
            val item = notifies[i]
            // && binds before ||, so an item matches when its notifyWhen equals whenType and it is
            // not missed, or when the group is -1 and it is missed; e.g. notifyWhen 2 with
            // notifyMissed 1 shows only under -1, never under 2.
            if (item.notifyWhen == whenType && item.notifyMissed == 0 || -1 == whenType && item.notifyMissed == 1) {
                var text: String? = ""
                if (!titleAdded) {
                    // add title
                    eventViews[viewIndex] = LayoutInflater.from(activity).inflate(R.layout.item_title_separator, null)
                    val titleRoot: View = eventViews[viewIndex]!!
                    val tvTitle = titleRoot.findViewById<TextView>(R.id.tvTitle)
                    // The title comes from the first matching item: missed items get the missed
                    // label, otherwise the period suffix follows notifyWhen, and a not-missed item
                    // with notifyWhen -1 gets an empty title.
                    text = if (item.notifyMissed == 0) {
                        when (item.notifyWhen) {
                            0 -> resources.getString(R.string.notification_title) + " (" + resources.getString(R.string.today) + ")"
                            1 -> resources.getString(R.string.notification_title) + " (" + resources.getString(R.string.day) + ")"
                            2 -> resources.getString(R.string.notification_title) + " (" + resources.getString(R.string.week) + ")"
                            3 -> resources.getString(R.string.notification_title) + " (" + resources.getString(R.string.month) + ")"
                            else -> ""
                        }
                    } else {
                        resources.getString(R.string.event_param_missed) + " !!!"
                    }
                    tvTitle.text = text
                    llInfo.addView(eventViews[viewIndex])
                    viewIndex++
                    titleAdded = true
                }

                eventViews[viewIndex] = LayoutInflater.from(activity).inflate(R.layout.item_event_popup, null)
                // Stores the notification's index under the view's id as key, so the click handler
                // below can find the item again.
                eventViews[viewIndex]!!.setTag(eventViews[viewIndex]!!.id, i)
                val ivAvatar = eventViews[viewIndex]!!.findViewById<ImageView>(R.id.ivAvatar)
                val rlAvatar = eventViews[viewIndex]!!.findViewById<FrameLayout>(R.id.rlAvatar)
                val layout: Drawable?
                val color: Int
                // The avatar background comes from the source object: NOTE and pattern map
                // colorCode through AppConst.colorList, while PART uses its color directly; any
                // source other than NOTE or PART is read as a pattern.
                when (item.eventSrc) {
                    SourceEvent.NOTE -> {
                        val note = item.itemNote
                        layout = resources.getDrawable(note!!.avatarLayoutResId)
                        color = AppConst.colorList[note.colorCode]
                    }
                    SourceEvent.PART -> {
                        val part = item.part
                        layout = resources.getDrawable(part!!.avatarLayoutResId)
                        color = part.color
                    }
                    else -> {
                        val pattern = item.pattern
                        layout = resources.getDrawable(pattern!!.avatarLayoutResId)
                        color = AppConst.colorList[pattern.colorCode]
                    }
                }
                if (layout != null) {
                    // SRC_ATOP tints only the drawable's visible pixels with color before it
                    // becomes the background.
                    layout.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    rlAvatar.background = layout
                }

                // The icon resource id is the id of ic_cat_000 plus item.avatar, e.g. avatar 3
                // gives the id three past it.
                ivAvatar.setImageResource(requireActivity().resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName) + item.avatar)
                val tvNote = eventViews[viewIndex]!!.findViewById<TextView>(R.id.tvNote)
                var noteStr = item.note
                // For a notification of another vehicle, the note is prefixed with that vehicle's
                // title, e.g. "Van: Oil change"; an empty title leaves the note unchanged.
                if (item.idVehicle != FactoryVehicle.getCurrentVeh(requireActivity()).id) {
                    val vehicles = FactoryVehicle.getVehicles(requireActivity())
                    for (v in vehicles) {
                        if (v.id == item.idVehicle) {
                            if (v.title.isNotEmpty()) {
                                noteStr = v.title + ": " + noteStr
                            }
                        }
                    }
                }
                tvNote.text = noteStr

                val tvDate = eventViews[viewIndex]!!.findViewById<TextView>(R.id.tvDate)
                val tvDistance = eventViews[viewIndex]!!.findViewById<TextView>(R.id.tvMileage)
                // Date and mileage lines are shown only for positive values; zero or less hides
                // them.
                if (item.date > 0) {
                    tvDate.visibility = View.VISIBLE
                    tvDate.text = UtilString.formatDate(UtilCalendar.getDate(item.date), AppSett.dateFormat, AppSett.dateSeparator)
                } else
                    tvDate.visibility = View.GONE
                if (item.mileage > 0) {
                    tvDistance.visibility = View.VISIBLE
                    tvDistance.text = UtilFormat.getWithMileageUnit(item.mileage)
                } else
                    tvDistance.visibility = View.GONE
                eventViews[viewIndex]!!.setOnClickListener {
                    val idx = it.getTag(it.id) as Int
                    // The index is checked against the current list size first, and a source other
                    // than NOTE, PART or PATTERN does nothing. Each branch sets idParent as the
                    // editing task of its factory, then runs that source's action.
                    if (idx < notifies.size) {
                        when (notifies[idx].eventSrc) {
                            SourceEvent.NOTE -> {
                                FactoryNote.setEditingTask(notifies[idx].idParent)
                                AddData.doAction(requireActivity(), 43, 9)
                            }
                            SourceEvent.PART -> {
                                FactoryPart.setEditingTask(notifies[idx].idParent)
                                AddData.doAction(requireActivity(), 40, 8)
                            }
                            SourceEvent.PATTERN -> {
                                FactoryPattern.setEditingTask(notifies[idx].idParent)
                                AddData.doAction(requireActivity(), 19, 6)
                            }
                        }
                    }
                }
                // The row is added after its section title, then the cursor moves to the next
                // slot.
                llInfo.addView(eventViews[viewIndex])
                viewIndex++
            }
        }
    }

}
