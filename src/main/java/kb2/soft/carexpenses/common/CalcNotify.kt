/*
 * Reconciles stored reminders (ItemNotify) with the events computed in AddData.calcEvent, and
 * collects the popup reminders that should be shown. create must run first, because it sets the
 * context and lists. calc then loads every stored notify and deletes orphaned or expired ones. It
 * matches the rest to each event, and for each enabled reminder kind (popup type 0, push 1,
 * calendar 2) it either updates the matches or creates new notifies. It finally deletes any notify
 * not flagged actual. preparePopup runs separately: it queries unshown popup notifies due before
 * tomorrow and keeps one per event source and parent.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import java.util.Calendar
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.notify.FactoryNotify
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.tool.UtilCalendar

class CalcNotify {
	private lateinit var context: Context

	private lateinit var notifies: ArrayList<ItemNotify>
	/**
	 * Filled only by preparePopup, and read by callers after that call.
	 */
	lateinit var notifiesPopup: ArrayList<ItemNotify>

	/**
	 * Must be called before calc or preparePopup, since both read the lateinit fields.
	 */
	fun create(ctx: Context) {
		context = ctx
		notifies = ArrayList()
		notifiesPopup = ArrayList()
	}

	fun calc() {
		// Rebuilt on every call, so notifies from an earlier run never carry over.
		notifies = ArrayList()
		for (item in FactoryNotify.getAll(context)) {
			// Only notifies that still have a parent and do not need deletion take part in
			// matching; the rest are removed from storage here.
			if (item.hasParent() && !item.checkNeedDelete()) {
				notifies.add(item)
			} else {
				item.delete()
			}
		}

		for (i in AddData.calcEvent.events.indices) {
			val listPop = ArrayList<ItemNotify>()
			val listPush = ArrayList<ItemNotify>()
			val listCal = ArrayList<ItemNotify>()
			for (j in notifies.indices) {
				// A notify belongs to an event only if both its eventSrc value equals the event's
				// itemModificator and its idParent matches.
				if (notifies[j].eventSrc.value == AddData.calcEvent.events[i].itemModificator) {
					if (notifies[j].idParent == AddData.calcEvent.events[i].idParent) {
						// A match is flagged actual only when the setting for its kind is enabled,
						// so with a kind switched off its notifies stay unflagged and are deleted
						// by the final sweep.
						if (notifies[j].notifyType == 0 && AppSett.reminderPopup.enabled) {
							listPop.add(notifies[j])
							notifies[j].actual = true
						}
						if (notifies[j].notifyType == 1 && AppSett.reminderPush.enabled) {
							listPush.add(notifies[j])
							notifies[j].actual = true
						}
						if (notifies[j].notifyType == 2 && AppSett.reminderCalendar.enabled) {
							listCal.add(notifies[j])
							notifies[j].actual = true
						}
					}
				}
			}
			// An event with no matching notify of an enabled kind gets fresh ones created instead
			// of updated.
			if (AppSett.reminderPopup.enabled) {
				if (listPop.size > 0) {
					updatePopupForEvent(AddData.calcEvent.events[i], listPop)
				} else {
					createPopupForEvent(AddData.calcEvent.events[i])
				}
			}
			if (AppSett.reminderPush.enabled) {
				if (listPush.size > 0) {
					updatePushForEvent(AddData.calcEvent.events[i], listPush)
				} else {
					createPushForEvent(AddData.calcEvent.events[i])
				}
			}
			if (AppSett.reminderCalendar.enabled) {
				if (listCal.size > 0) {
					updateCalForEvent(AddData.calcEvent.events[i], listCal)
				} else {
					createCalForEvent(AddData.calcEvent.events[i])
				}
			}
		}

		// Deletes notifies that matched no event or whose kind is disabled.
		for (item in notifies.filter { !it.actual }) {
			item.delete()
		}
	}

	/**
	 * The same item object is reused for every add, so a non-missed event can gain up to three
	 * rows with notifyWhen 1, 2 and 3; a missed event gets a single notifyWhen 0 row.
	 */
	private fun createPopupForEvent(evt: ItemEvent) {
		val item = ItemNotify(context, evt)
		if (evt.isMissed) {
			item.notifyMissed = 1
			val cal = Calendar.getInstance()
			cal[Calendar.HOUR_OF_DAY] = 16
			cal[Calendar.MINUTE] = 48
			cal[Calendar.SECOND] = 0
			cal[Calendar.MILLISECOND] = 0
			item.notifyType = 0
			item.notifyWhen = 0
			item.doTime()
			item.add()
		} else {
			item.notifyMissed = 0
			var calNow = Calendar.getInstance()
			calNow[Calendar.HOUR] = 0
			calNow[Calendar.MINUTE] = 0
			calNow[Calendar.SECOND] = 0
			calNow[Calendar.MILLISECOND] = 0
			val dateNow = UtilCalendar.getDate(calNow)
			// Example: if diff is 10 with the day and week settings on, rows with notifyWhen 1 and
			// 2 are added, and month is skipped because 10 < 31.
			val diff = UtilCalendar.calculateDayDiff(dateNow, item.date)

			if (AppSett.reminderPopup.day && diff >= 1) {
				item.notifyType = 0
				item.notifyWhen = 1
				item.doTime()
				item.add()
			}
			if (AppSett.reminderPopup.week && diff >= 7) {
				item.notifyType = 0
				item.notifyWhen = 2
				item.doTime()
				item.add()
			}
			if (AppSett.reminderPopup.month && diff >= 31) {
				item.notifyType = 0
				item.notifyWhen = 3
				item.doTime()
				item.add()
			}
		}
	}

	/**
	 * A notify is deleted when move ends up true. For a missed event, day/week/month notifies are
	 * deleted at once. notifyWhen 0 notifies are repointed to the event's next date and mileage.
	 */
	private fun updatePopupForEvent(evt: ItemEvent, listNotify: ArrayList<ItemNotify>) {
		for (i in listNotify.indices) {
			var move = evt.isMissed &&
					listNotify[i].notifyWhen != 0
			if (!move) {
				if (listNotify[i].notifyWhen == 0) {
					listNotify[i].date = evt.periodFutureDate
					listNotify[i].mileage = evt.periodFutureMileage
					listNotify[i].notifyShown = 0
					if (evt.isMissed) {
						listNotify[i].notifyMissed = 1
					} else {
						listNotify[i].notifyMissed = 0
					}
					listNotify[i].doTime()
					listNotify[i].update()
					// After repointing, a notifyWhen 0 notify whose new date lies after now is
					// deleted.
					move = listNotify[i].date > UtilCalendar.getDate(Calendar.getInstance())
				}
				// Only in memory; it is persisted only if one of the threshold updates below runs.
				listNotify[i].notifyMissed = 0
				val calNow = Calendar.getInstance()
				calNow[Calendar.HOUR] = 0
				calNow[Calendar.MINUTE] = 0
				calNow[Calendar.SECOND] = 0
				calNow[Calendar.MILLISECOND] = 0
				val dateNow = UtilCalendar.getDate(calNow)
				val diff = UtilCalendar.calculateDayDiff(dateNow, listNotify[i].date)
				// A timed notify is refreshed only when at least 1, 7 or 31 days remain for day,
				// week or month; otherwise its stored row is left as is.
				if (listNotify[i].notifyWhen == 1 && diff >= 1) {
					listNotify[i].doTime()
					listNotify[i].update()
				}
				if (listNotify[i].notifyWhen == 2 && diff >= 7) {
					listNotify[i].doTime()
					listNotify[i].update()
				}
				if (listNotify[i].notifyWhen == 3 && diff >= 31) {
					listNotify[i].doTime()
					listNotify[i].update()
				}
			}
			if (move) {
				listNotify[i].delete()
			}
		}
	}

	/**
	 * No push notifies are created for a missed event; otherwise the same day/week/month
	 * thresholds as popups decide how many rows are added.
	 */
	private fun createPushForEvent(evt: ItemEvent) {
		val item = ItemNotify(context, evt)
		if (!evt.isMissed) {
			item.notifyMissed = 0
			val cal = Calendar.getInstance()
			cal[Calendar.HOUR_OF_DAY] = AppSett.reminderPush.hour
			cal[Calendar.MINUTE] = AppSett.reminderPush.minute
			cal[Calendar.SECOND] = 0
			cal[Calendar.MILLISECOND] = 0
			val dateNow = UtilCalendar.getDate(cal)
			val diff = UtilCalendar.calculateDayDiff(dateNow, item.date)
			if (AppSett.reminderPush.day && diff >= 1) {
				item.notifyType = 1
				item.notifyWhen = 1
				item.doTime()
				item.add()
			}
			if (AppSett.reminderPush.week && diff >= 7) {
				item.notifyType = 1
				item.notifyWhen = 2
				item.doTime()
				item.add()
			}
			if (AppSett.reminderPush.month && diff >= 31) {
				item.notifyType = 1
				item.notifyWhen = 3
				item.doTime()
				item.add()
			}
		}
	}

	private fun updatePushForEvent(evt: ItemEvent, listNotify: ArrayList<ItemNotify>) {
		for (i in listNotify.indices) {
			// Only notifies whose date differs from the event's next date are touched. Their date
			// is moved to the event's next date.
			if (listNotify[i].date != evt.periodFutureDate) {
				// For a missed event, day/week/month push notifies are deleted rather than moved.
				if (evt.isMissed && listNotify[i].notifyWhen != 0) {
					listNotify[i].delete()
				} else {
					listNotify[i].date = evt.periodFutureDate
					val calNow = Calendar.getInstance()
					calNow[Calendar.HOUR] = 0
					calNow[Calendar.MINUTE] = 0
					calNow[Calendar.SECOND] = 0
					calNow[Calendar.MILLISECOND] = 0
					val dateNow = UtilCalendar.getDate(calNow)
					val diff = UtilCalendar.calculateDayDiff(dateNow, listNotify[i].date)
					// The new date is saved only when a threshold matches, because update is
					// called only inside these branches.
					if (listNotify[i].notifyWhen == 1 && diff >= 1) {
						listNotify[i].mileage = evt.periodFutureMileage
						listNotify[i].doTime()
						listNotify[i].update()
					}
					if (listNotify[i].notifyWhen == 2 && diff >= 7) {
						listNotify[i].mileage = evt.periodFutureMileage
						listNotify[i].doTime()
						listNotify[i].update()
					}
					if (listNotify[i].notifyWhen == 3 && diff >= 31) {
						listNotify[i].mileage = evt.periodFutureMileage
						listNotify[i].doTime()
						listNotify[i].update()
					}
				}
			}
		}
	}

	/**
	 * Exactly one calendar notify per event, with notifyWhen 0, created whether or not the event
	 * is missed.
	 */
	private fun createCalForEvent(evt: ItemEvent) {
		val item = ItemNotify(context, evt)
		item.notifyMissed = 0
		item.notifyType = 2
		item.notifyWhen = 0
		item.add()
	}

	/**
	 * Refreshes only mileage on calendar notifies whose date differs from the event's next date;
	 * the date itself is not reassigned here.
	 */
	private fun updateCalForEvent(evt: ItemEvent, listNotify: ArrayList<ItemNotify>) {
		for (i in listNotify.indices) {
			if (listNotify[i].date != evt.periodFutureDate) {
				if (evt.isMissed && listNotify[i].notifyWhen != 0) {
					listNotify[i].delete()
				} else {
					listNotify[i].mileage = evt.periodFutureMileage
					listNotify[i].update()
				}
			}
		}
	}

	fun preparePopup() {
		val calNotify = Calendar.getInstance()
		calNotify[Calendar.HOUR_OF_DAY] = 0
		calNotify[Calendar.MINUTE] = 0
		calNotify[Calendar.SECOND] = 0
		calNotify[Calendar.MILLISECOND] = 0
		// The cutoff is midnight at the start of tomorrow, so any popup timed today or earlier
		// qualifies.
		calNotify.add(Calendar.DATE, 1)

		// Binds to the query placeholders in order: type 0 (popup), the cutoff, and not yet shown.
		val filter = arrayOf("0", calNotify.timeInMillis.toString(), "0")
		notifiesPopup = ArrayList()
		val notifyAll = FactoryNotify.getFilteredSorted(context, "datetime", "notify_type=? AND datetime<? AND notify_shown=? ", filter)
		var flagExist: Boolean
		for (itemNew in notifyAll) {
			flagExist = false
			// Results are sorted by datetime, so the notify kept for each event source and parent
			// pair is its earliest one.
			for (item in notifiesPopup) {
				if (item.eventSrc == itemNew.eventSrc && item.idParent == itemNew.idParent) {
					flagExist = true
				}
			}
			if (!flagExist && itemNew.hasParent()) {
				notifiesPopup.add(itemNew)
			}
		}
	}
}
