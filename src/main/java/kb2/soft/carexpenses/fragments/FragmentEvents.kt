/*
 * Shows a list of events in one of two modes. In card mode the list comes ready-made from
 * AddData.calcEvent. Otherwise events are queried through FactoryEvent by vehicle range, kept or
 * dropped by the category filter, and sorted. A broadcast receiver that exists only between
 * onResume and onPause refreshes the list when the event broadcast arrives. Tapping an event opens
 * the editor for its source (note, part or pattern), and newInstance must set the mode fields
 * before the fragment is shown.
 */
package kb2.soft.carexpenses.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import java.util.Collections
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.event.FactoryEvent
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern

class FragmentEvents : FragmentItems() {
    override fun getFragmentTitle(): String =
        requireContext().resources.getText(R.string.events) as String
    override fun getFragmentName(): String = "FragmentEvents"
    override fun getDialogSort(): DialogSort {
            val ss = arrayOf("", "", "")
            ss[0] = resources.getString(R.string.mileage) + " + " + resources.getString(R.string.date)
            ss[1] = resources.getString(R.string.date)
            ss[2] = resources.getString(R.string.mileage)
            val dialog = DialogSort.newInstance(place, ss)
            dialog.setTargetFragment(this, 0)
            return dialog
        }
    /**
     * withCard, cardParam and cardDayCount are set only by newInstance; withCard picks the data
     * source in doItems.
     */
    private var withCard = false
    private var cardParam = 0
    private var cardDayCount = 0
    private var br: BroadcastReceiver? = null
    /**
     * Keeps register and unregister paired, so onPause never unregisters a receiver that was not
     * registered and onResume never registers it twice.
     */
    private var brRegistered = false

    override fun onPause() {
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!brRegistered) {
            // A new receiver is built on each resume; every broadcast with the action below calls
            // refresh(true).
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh(true)
                }
            }
            val intentFilter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_event")
            requireActivity().registerReceiver(br, intentFilter, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    override fun onListItemClick() {
        val item_id = item.id
        // itemModificator holds the event's source; each branch marks the item id as the editing
        // task in the matching factory before AddData.doAction is called.
        val event = SourceEvent.PATTERN.forValue(item.itemModificator)
        when (event) {
            SourceEvent.NOTE -> {
                FactoryNote.setEditingTask(item_id)
                AddData.doAction(requireActivity(), 43, 9)
            }

            SourceEvent.PART -> {
                FactoryPart.setEditingTask(item_id)
                AddData.doAction(requireActivity(), 40, 8)
            }

            SourceEvent.PATTERN -> {
                FactoryPattern.setEditingTask(item_id)
                AddData.doAction(requireActivity(), 19, 6)
            }
        }
    }

    override fun needEventsFAB(): Boolean {
        return true
    }

    override fun needSingleFAB(): Boolean {
        return false
    }

    override fun updateAtVehicleChanged(): Boolean {
        return false
    }

    override fun existEditItem(): Boolean {
        return false
    }

    override fun existDeleteItem(position: Int): Boolean {
        return false
    }

    override fun needUpdate(): Boolean {
        // A pending event recalculation forces a reload even when the base class sees no other
        // reason to update.
        return AddData.needRecalcEvent || super.needUpdate()
    }

    override fun doItems() {
        if (withCard) {
            // Card mode takes events straight from the calculator, with no filtering or sorting
            // here.
            items.addAll(AddData.calcEvent.getEvents(cardParam, cardDayCount, false))
        } else {
            var l: List<ItemEvent>
            val strings = filter.getFilterVehicles()
            val select = " e._id"
            var where =
                "( e.vehicle >= ? AND e.vehicle <= ? ) OR ( e.vehicle >= ? AND e.vehicle <= ? )"
            l = FactoryEvent.getFilteredSorted(requireActivity(), select, where, strings)
            l.forEach {
                // Parent info and fields are loaded first because the checks below read idParent,
                // pattern and itemModificator.
                it.updateParentInfo()
                it.loadFields()
                var add = false
                // A pattern event is kept when its pattern's category passes the filter; the
                // double-bang calls expect pattern and category to be loaded whenever idParent is
                // above zero.
                if (it.idParent > 0 && filter.checkFilterIncludesValue(it.pattern!!.category!!.id)
                    && it.itemModificator == SourceEvent.PATTERN.value
                ) {
                    add = true
                }
                if (!add) {
                    // Notes and parts have no category, so they are kept under filter value 0; for
                    // example, a NOTE event is listed only if 0 is in the filter.
                    if (filter.checkFilterIncludesValue(0) && it.itemModificator == SourceEvent.NOTE.value) {
                        add = true
                    } else if (filter.checkFilterIncludesValue(0) && it.itemModificator == SourceEvent.PART.value) {
                        add = true
                    }
                }
                if (add) {
                    items.add(it)
                }
            }
            // sortFilter 1 sorts by date and 2 by mileage; any other value, such as 0, keeps the
            // order returned by getFilteredSorted.
            when (filter.sortFilter) {
                2 -> {
                    Collections.sort(items as MutableList<ItemEvent>, ItemEvent.mileageComparator)
                    Collections.sort(items as MutableList<ItemEvent>, ItemEvent.mileageComparator)
                }

                1 -> {
                    Collections.sort(items as MutableList<ItemEvent>, ItemEvent.dateComparator)
                    Collections.sort(items as MutableList<ItemEvent>, ItemEvent.dateComparator)
                }
            }
        }
    }

    companion object {
        fun newInstance(b: Bundle): FragmentItems {
            val fragment = FragmentEvents()
            // Keys missing from the bundle give 0 or false, and cardParam is read only when
            // withCard is true.
            fragment.place = Place.NONE.forValue(b.getInt("place"))
            fragment.withCard = b.getBoolean("withCard")
            if (fragment.withCard) {
                fragment.cardParam = b.getInt("cardParam")
            }
            fragment.cardDayCount = b.getInt("cardDayCount")
            when (fragment.place) {
                Place.F_SUB_EVENTS_AT_HOME -> {}
                Place.F_MENU_EVENTS -> {}
                else -> {}
            }
            return fragment
        }
    }
}
