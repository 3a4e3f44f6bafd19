/*
 * Collects due events for the current vehicle from three sources (patterns, notes and reusable
 * parts) into one list and projects each one's next due mileage and date. It also works out a
 * missed flag, a progress percentage and a sort level, using expense and fuel statistics read from
 * AddData. The intended order is: create builds the list, calc fills history and projections, then
 * sort and calcCounts. After that, getEvents picks events for a display card and reFill replaces
 * the stored events with the list. The count fields are only ever increased: countDisabled in
 * create, the rest in calcCounts.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import android.util.Log

import java.util.Calendar
import java.util.Collections

import kotlin.math.abs

import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.event.FactoryEvent
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar

class CalcEvent {

    /**
     * Replaced as a whole by create and by the filtering pass in calc, so outside references to
     * the old list do not see later changes.
     */
    var events = ArrayList<ItemEvent>()
    /**
     * countActive and countTotal are assigned only by calcCounts, and only when the list is
     * non-empty; the period counters are incremented there.
     */
    var countTotal = 0
    var countActive = 0
    var countMissed = 0
    var countWeek = 0
    var countMonth = 0
    var countQuarter = 0
    var countYear = 0
    var countDisabled = 0

    /**
     * Each query matches rows of the current vehicle or of vehicle 0, so records stored with
     * vehicle 0 appear for every vehicle. Returns this so calls can be chained.
     */
    fun create(context: Context): CalcEvent {
        var localPrediction: ItemEvent
        events = ArrayList()
        // The third argument "0" makes period_type>0, so patterns without a period type are not
        // even loaded.
        var where = " (p.vehicle=? OR p.vehicle=? ) AND p.period_type>?"
        var args = arrayOf(FactoryVehicle.getCurrentVeh(context).id.toString(), "0", "0")
        var sort = " p._id"
        val patterns = FactoryPattern.getFilteredSorted(context, sort, where, args)
        for (pattern in patterns) {
            localPrediction = ItemEvent(context)
            localPrediction.itemModificator = SourceEvent.PATTERN.value
            localPrediction.pattern = pattern
            localPrediction.idParent = pattern.id
            localPrediction.loadFields()
            // Only patterns with eventShow 1 and a non-zero periodType become events; the rest
            // only raise countDisabled.
            if (localPrediction.pattern!!.eventShow == 1 && localPrediction.periodType != 0)
                events.add(localPrediction)
            else
                countDisabled++
        }
        where = "(vehicle=? OR vehicle=? ) AND period_type>? "
        args = arrayOf(FactoryVehicle.getCurrentVeh(context).id.toString(), "0", "0")
        sort = "_id"
        val notes = FactoryNote.getFilteredSorted(context, sort, where, args)
        for (note in notes) {
            localPrediction = ItemEvent(context)
            localPrediction.itemModificator = SourceEvent.NOTE.value
            localPrediction.itemNote = note
            localPrediction.idParent = note.id
            localPrediction.loadFields()
            if (localPrediction.itemNote!!.eventShow == 1 && localPrediction.periodType != 0)
                events.add(localPrediction)
            else
                countDisabled++
        }
        where = "(vehicle=? OR vehicle=? ) AND reusable=? "
        // Parts use reusable=1 in place of a period_type filter.
        args = arrayOf(FactoryVehicle.getCurrentVeh(context).id.toString(), "0", "1")
        sort = "_id"
        val parts = FactoryPart.getFilteredSorted(context, sort, where, args)
        for (part in parts) {
            localPrediction = ItemEvent(context)
            localPrediction.itemModificator = SourceEvent.PART.value
            localPrediction.part = part
            localPrediction.idParent = part.id
            localPrediction.loadFields()
            // Parts are kept only if installedStatus is 3 or showAtEventsAlways is 1; rejected
            // parts do not raise countDisabled, unlike patterns and notes.
            if (part.installedStatus == 3 || part.showAtEventsAlways == 1)
                events.add(localPrediction)
        }
        // At this point expExist is whatever loadFields left, because calc has not yet looked up
        // expenses.
        cleanEvents()
        return this
    }

    // Drops one-time events that are already before the first record or already done
    private fun cleanEvents() {
        var needRemove: Boolean
        var i = 0
        while (i < events.size) {
            needRemove = false
            // The mileage rule applies to types 3 and 4 with a one-time mileage. Example: a
            // one-time mileage of 5000 with a first recorded mileage of 12000 and no repeat period
            // is dropped. A pattern event with no repeat period that already has an expense is
            // dropped too.
            if (events[i]!!.periodMileageOnce > 0 && (events[i]!!.periodType == 4 || events[i]!!.periodType == 3)) {
                if (events[i]!!.periodMileageOnce < AddData.calcExp.allFirstMileage &&
                    events[i]!!.periodMileage == 0 &&
                    events[i]!!.periodMonth == 0f
                )
                    needRemove = true
                if (events[i]!!.periodMileage == 0 &&
                    events[i]!!.periodMonth == 0f &&
                    events[i]!!.expExist &&
                    events[i]!!.itemModificator == SourceEvent.PATTERN.value
                )
                    needRemove = true
            }
            // The date rule mirrors the mileage rule for types 3 and 5, but a one-time date before
            // the first record date is dropped even when a repeat period exists.
            if (events[i]!!.periodDateOnce > 0 && (events[i]!!.periodType == 5 || events[i]!!.periodType == 3)) {
                if (events[i]!!.periodDateOnce < AddData.calcExp.allFirstDate)
                    needRemove = true
                if (events[i]!!.periodMileage == 0 &&
                    events[i]!!.periodMonth == 0f &&
                    events[i]!!.itemModificator == SourceEvent.PATTERN.value &&
                    events[i]!!.expExist
                )
                    needRemove = true
            }
            // Stepping i back after removeAt keeps the element that shifted into slot i from being
            // skipped.
            if (needRemove) {
                events.removeAt(i)
                i--
            }
            i++
        }
    }

    /**
     * Works in three passes: history per source, removal of finished one-time events, then
     * projection. context may be null only if no pattern events are present, because of context!!.
     */
    fun calc(context: Context?) {
        Log.i("Service", "Event recalc calculation 0")
        for (i in events.indices) {
            val pred = events[i]

            if (pred.itemModificator == SourceEvent.PATTERN.value) {
                // Selects this vehicle's expenses linked to the pattern, ordered by date and then
                // mileage.
                val args =
                    arrayOf(FactoryVehicle.getCurrentVeh(context!!).id.toString(), pred.idParent.toString())
                val filteredExp = FactoryExpense.getFiltered(
                    context,
                    " e.date, e.mileage",
                    " e.vehicle =? AND ep.id_pattern =? ",
                    args,
                    true
                )

                pred.childCount = filteredExp.size
                pred.expExist = !filteredExp.isEmpty()

                for (exp in filteredExp) {

                    // With the setting on, an expense with no mileage borrows its predicated
                    // mileage; this writes into the loaded expense object.
                    if (AppSett.expToPredicateMileage && exp.mileage == 0 && exp.predicatedMileage > 0)
                        exp.mileage = exp.predicatedMileage

                    // Keeps the highest and lowest mileage and date, treating 0 as unset for the
                    // first values. Example: mileages 30000, 25000 and 40000 give first 25000 and
                    // last 40000.
                    if (pred.periodLastMileage < exp.mileage)
                        pred.periodLastMileage = exp.mileage
                    if (pred.periodFirstMileage > exp.mileage || pred.periodFirstMileage == 0)
                        pred.periodFirstMileage = exp.mileage
                    if (pred.periodLastDate < exp.date)
                        pred.periodLastDate = exp.date
                    if (pred.periodFirstDate > exp.date || pred.periodFirstDate == 0)
                        pred.periodFirstDate = exp.date
                }
                // A pattern flagged as done at purchase, with no expenses, is treated as done at
                // the vehicle's first record: its first and last date and mileage all come from
                // the first overall record.
                if (!pred.expExist && pred.pattern!!.periodDoneAtPurchase == 1) {
                    pred.expExist = true
                    pred.periodLastDate = UtilCalendar.getDate(AddData.calcExp.allFirstDateCalendar)
                    pred.periodFirstDate = UtilCalendar.getDate(AddData.calcExp.allFirstDateCalendar)
                    pred.periodLastMileage = AddData.calcExp.allFirstMileage
                    pred.periodFirstMileage = AddData.calcExp.allFirstMileage
                }
            } else if (pred.itemModificator == SourceEvent.NOTE.value) {
                // A note's own mileage and date act as the last completion, and it always counts
                // as having history.
                pred.periodLastMileage = pred.itemNote!!.mileage
                pred.periodLastDate = pred.itemNote!!.date
                pred.expExist = true
            } else if (pred.itemModificator == SourceEvent.PART.value) {
                // Parts take childCount from the part and always count as having history, so their
                // projection uses the history branches below.
                pred.childCount = pred.part!!.childCount
                pred.expExist = true
            }
            pred.isMissed = false
            // One-time pattern events (types 4 and 5) that already have an expense are flagged
            // here. Type 3 is left to cleanEvents, which drops it only when it has no repeat
            // period.
            if (pred.expExist &&
                pred.itemModificator == SourceEvent.PATTERN.value && (
                pred.periodType == 4 ||
                pred.periodType == 5
                )
            ) {
                pred.needRemove = true
            }
        }

        // The list is rebuilt from unflagged events rather than removed from in place.
        val events2 = ArrayList<ItemEvent>()
        Log.i("Service", "Event recalc calculation 1")
        //remove once due flag
        for (i in events.indices) {
            if (!events[i]!!.needRemove) events2.add(events[i])
        }
        events = events2


        Log.i("Service", "Event recalc calculation 2")
        // Runs again because expExist is now set from real expenses, which can make more one-time
        // events removable.
        cleanEvents()

        // Fill future mileage / date
        Log.i("Service", "Event recalc calculation 3")
        for (i in events.indices) {
            val pred = events[i]

            //mileage
            if (pred!!.periodType == 4 || pred!!.periodMileageOnce > 0 && pred!!.periodType == 3) {
                pred!!.periodFutureMileage = pred!!.periodMileageOnce
            }
            // Repeating mileage. Without history: the one-time mileage if set, else periodMileage
            // if the first recorded mileage is below it, else the first mileage. Example: period
            // 10000 with first mileage 3000 gives 10000; with first mileage 50000 it gives 50000.
            // For type 3 this overrides the value set just above.
            if (pred!!.periodType == 1 || pred!!.periodMileage > 0 && pred!!.periodType == 3) {
                if (!pred!!.expExist) {
                    if (pred!!.periodMileageOnce > 0) {
                        pred!!.periodFutureMileage = pred!!.periodMileageOnce
                    } else if (AddData.calcExp.allFirstMileage < pred!!.periodMileage)
                        pred!!.periodFutureMileage = pred!!.periodMileage
                    else
                        pred!!.periodFutureMileage = AddData.calcExp.allFirstMileage
                } else if (pred!!.periodMileageOnce > 0 && pred!!.periodMileageOnce > AddData.calcExp.allLastMileage) {
                    pred!!.periodFutureMileage = pred!!.periodMileageOnce
                } else if(pred!!.periodFromFirst != 0 && pred!!.childCount != 0) {
                    pred!!.periodFutureMileage =
                        pred!!.periodFirstMileage + pred!!.periodMileage * pred!!.childCount
                }
                else {
                    // Otherwise the next target is the last completion plus the period, e.g. 42000
                    // + 10000 = 52000.
                    pred!!.periodFutureMileage = pred!!.periodLastMileage + pred!!.periodMileage
                }
            }
            //date
            if (pred!!.periodType == 5 || pred!!.periodDateOnce > 0 && pred!!.periodType == 3) {
                pred!!.periodFutureDate = pred!!.periodDateOnce
            }
            // Repeating months follow the same layout as mileage: no history, counting from the
            // first completion, or counting from the last.
            if (pred!!.periodType == 2 || pred!!.periodMonth > 0 && pred!!.periodType == 3) {
                if (!pred!!.expExist) {
                    if (pred!!.periodDateOnce > 0) {
                        pred!!.periodFutureDate = pred!!.periodDateOnce
                    } else {
                        // mileageRadius is the distance covered in the period at the average daily
                        // rate, e.g. 40 per day * 30 * 6 months = 7200.
                        val mileageRadius = (AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage * 30 * pred!!.periodMonth).toInt()
                        // If the vehicle started below that distance, or no average exists, the
                        // event is due one period after the first record; otherwise it is due at
                        // the first record date.
                        if (AddData.calcExp.allFirstMileage < mileageRadius || AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage == 0f) {
                            val cal = UtilCalendar.getDate(AddData.calcExp.allFirstDate)
                            cal.add(Calendar.MONTH, pred!!.periodMonth.toInt())
                            // The fractional month becomes days at 28 per month: 1.5 months adds 1
                            // month plus 42 - 28 = 14 days.
                            cal.add(Calendar.DAY_OF_MONTH, (pred!!.periodMonth * 28 - pred!!.periodMonth.toInt() * 28).toInt())
                            pred!!.periodFutureDate = UtilCalendar.getDate(cal)
                        } else
                            pred!!.periodFutureDate = AddData.calcExp.allFirstDate
                    }
                } else {
                    // Counting from the first completion: the first date plus childCount periods.
                    // The fractional days are multiplied by childCount as well, e.g. 6 months with
                    // 2 expenses adds 12 months.
                    if (pred!!.periodFromFirst != 0 && pred!!.childCount != 0) {
                        val cal = UtilCalendar.getDate(pred!!.periodFirstDate)
                        cal.add(Calendar.MONTH, pred!!.childCount * pred!!.periodMonth.toInt())
                        cal.add(Calendar.DAY_OF_MONTH,
                            pred!!.childCount * (pred!!.periodMonth * 28 - pred!!.periodMonth.toInt() * 28).toInt())
                        pred!!.periodFutureDate = UtilCalendar.getDate(cal)
                    } else {
                        val cal = UtilCalendar.getDate(pred!!.periodLastDate)
                        cal.add(Calendar.MONTH, pred!!.periodMonth.toInt())
                        cal.add(Calendar.DAY_OF_MONTH,
                            (pred!!.periodMonth * 28 - pred!!.periodMonth.toInt() * 28).toInt())
                        pred!!.periodFutureDate = UtilCalendar.getDate(cal)
                    }
                }
            }

            //miss flag
            val now = UtilCalendar.getDate(Calendar.getInstance())
            // Targets below 1 count as unset. An event is missed when its mileage is behind the
            // latest recorded mileage or its date is before today.
            if (pred!!.periodFutureMileage >= 1 && pred!!.periodFutureMileage < AddData.calcExp.allLastMileage) pred!!.isMissed = true
            if (pred!!.periodFutureDate >= 1 && pred!!.periodFutureDate < now) pred!!.isMissed = true
            // This reads diffDate, diffDateNeg and diffMileage as they stand before this loop
            // reassigns them further down. neg is true when the two date differences are within 7
            // of each other, or when the remaining mileage is under 7 days at the average rate.
            val neg =
                (pred!!.diffDate != 0 && pred!!.diffDateNeg != 0 && abs(pred!!.diffDate - pred!!.diffDateNeg) < 7 || pred!!.diffMileage != 0 && abs(
                    if (AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage == 0f) 0f else pred!!.diffMileage / AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage
                ) < 7)
            //DateDiff
            var radius = 1f
            // radius is a daily mileage: the last rate when neg, otherwise the average, falling
            // back to 1 when the chosen rate is 0.
            if (neg) { //flag == SHORT PERIOD
                if (AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayLast != 0f) radius = AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayLast
            } else {
                if (AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage != 0f) radius = AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage
            }

            var diffBetween: Int
            // The span runs from the last completion (or the first record) to the target. Progress
            // is the elapsed share, using integer division: span 180 with 45 days left gives 75.
            if (pred!!.periodFutureDate > 0) {
                diffBetween = UtilCalendar.calculateDayDiff(if (pred!!.periodLastDate > 0) pred!!.periodLastDate else AddData.calcExp.allFirstDate, pred!!.periodFutureDate)
                pred!!.diffDate = UtilCalendar.calculateDayDiff(now, pred!!.periodFutureDate)
                pred!!.diffDateNeg = UtilCalendar.calculateDayDiff(pred!!.periodFutureDate, now)
                if (diffBetween > 0) {
                    pred!!.progress = ((diffBetween - pred!!.diffDate) * 100 / diffBetween).toFloat()
                } else {
                    pred!!.progress = 0f
                }
                // Scaling days by the daily mileage makes sortLevel comparable with diffMileage
                // below.
                pred!!.sortLevel = (radius * pred!!.diffDate).toInt()
                // When only a date target exists and both rates are known, a mileage target is
                // estimated from the latest mileage plus dif times the chosen rate, and kept no
                // lower than the first mileage. Example: dif 20 at 50 per day adds 1000.
                if(AppSett.eventPredictionField &&
                    pred!!.periodFutureMileage == 0 &&
                    AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayLast != 0f &&
                    AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage != 0f) {
                    var dif = pred!!.diffDate - pred!!.diffDateNeg
                    var add = 0f
                    if (neg)
                        add = AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayLast
                    else
                        add = AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage

                    pred!!.periodFutureMileage = (AddData.calcExp.allLastMileage + dif * add).toInt()
                    if (pred!!.periodFutureMileage < AddData.calcExp.allFirstMileage)
                        pred!!.periodFutureMileage = AddData.calcExp.allFirstMileage
                }
            }

            //MileageDiff
            if (pred!!.periodFutureMileage > 0) {
                // Example: last completion at 40000, target at 50000 and latest record at 46000
                // give a span of 10000, diffMileage 4000 and 60 percent.
                var diffBetweenMileage = pred!!.periodFutureMileage - pred!!.periodLastMileage
                pred!!.diffMileage = pred!!.periodFutureMileage - AddData.calcExp.allLastMileage

                var diffBetweenMileagePerc = 0
                if (diffBetweenMileage > 0) {
                    diffBetweenMileagePerc = (diffBetweenMileage - pred!!.diffMileage) * 100 / diffBetweenMileage
                }


                // sortLevel keeps the smaller of the day-based and mileage-based values, with 0
                // treated as unset.
                if (pred!!.diffMileage < pred!!.sortLevel || pred!!.sortLevel == 0) pred!!.sortLevel = pred!!.diffMileage


                // When only a mileage target exists, a date is estimated as the latest record date
                // plus diffMileage / radius days. The date differences here are measured from that
                // latest record date rather than from today.
                if(AppSett.eventPredictionField &&
                    pred!!.periodFutureDate == 0 &&
                    AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayLast != 0f &&
                    AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage != 0f) {
                    val future = (pred!!.diffMileage / radius).toInt()
                    val cal = UtilCalendar.getDate(AddData.calcExp.allLastDate)
                    cal.add(Calendar.DAY_OF_MONTH, future)
                    pred!!.periodFutureDate = UtilCalendar.getDate(cal)

                    diffBetween = UtilCalendar.calculateDayDiff(if (pred!!.periodLastDate > 0) pred!!.periodLastDate else AddData.calcExp.allFirstDate, pred!!.periodFutureDate)
                    pred!!.diffDate = UtilCalendar.calculateDayDiff(AddData.calcExp.allLastDate, pred!!.periodFutureDate)
                    pred!!.diffDateNeg = UtilCalendar.calculateDayDiff(pred!!.periodFutureDate, AddData.calcExp.allLastDate)
                    if (diffBetween > 0) {
                        pred!!.progress = ((diffBetween - pred!!.diffDate) * 100 / diffBetween).toFloat()
                    } else {
                        pred!!.progress = 0f
                    }
                }


                // The mileage percentage replaces date progress when it is larger, provided there
                // is no history or the last completion mileage is positive.
                if(diffBetweenMileagePerc > pred!!.progress &&
                    (!pred!!.expExist ||
                    (pred!!.expExist && pred!!.periodLastMileage > 0 && pred!!.expExist))) {
                    pred!!.progress = diffBetweenMileagePerc.toFloat()
                }
            }
        }
    }

    /**
     * Ordering matters to getEvents: card 1 picks the first non-missed event in list order.
     */
    fun sort() {
        Collections.sort(events, ItemEvent.originalComparator)
    }

    /**
     * Every stored event is deleted first, then each event in the current list is added, so the
     * store ends up mirroring events.
     */
    fun reFill(context: Context?) {
        Log.i("Service", "Event refill with deleting all")
        FactoryEvent.delEventAll(context)

        for (event in events)
            event.add()

        Log.i("Service", "Event refill finished")
    }

    /**
     * periodRange 5 means missed; 1 to 4 mean within a year, a quarter, a month and a week.
     * Mileage limits are days times the average daily mileage, e.g. 30 days at 50 per day allows
     * 1500.
     */
    fun calcCounts() {
        //count events per period range
        if (events.size > 0) {
            for (i in events.indices) {
                val event = events[i]
                if (event!!.isMissed) {
                    event.periodRange = 5; countMissed++
                }
                if (!event.isMissed && (
                            event.periodFutureMileage > 0 && event.diffMileage <= (365 * AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage).toInt() ||
                            event.periodFutureDate > 0 && event.diffDate <= 365
                            )) {
                    // The narrower checks below overwrite periodRange, so an event 20 days out
                    // ends at 3 and raises countYear, countQuarter and countMonth once each.
                    event.periodRange = 1; countYear++
                }
                if (!event.isMissed && (
                            event.periodFutureMileage > 0 && event.diffMileage <= (90 * AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage).toInt() ||
                                    event.periodFutureDate > 0 && event.diffDate <= 90
                            )) {
                    // If a narrower window matches while periodRange is still 0, the wider
                    // counters are raised here so they stay cumulative.
                    if (event.periodRange == 0) countYear++
                    event.periodRange = 2
                    countQuarter++
                }
                if (!event.isMissed && (
                            event.periodFutureMileage > 0 && event.diffMileage <= (30 * AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage).toInt() ||
                                    event.periodFutureDate > 0 && event.diffDate <= 30
                            )) {
                    if (event.periodRange == 0) {
                        countQuarter++; countYear++
                    }
                    event.periodRange = 3
                    countMonth++
                }
                if (!event.isMissed && (
                            event.periodFutureMileage > 0 && event.diffMileage <= (7 * AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePerDayAverage).toInt() ||
                            event.periodFutureDate > 0 && event.diffDate <= 7
                            )) {
                    if (event.periodRange == 0) {
                        countMonth++; countQuarter++; countYear++
                    }
                    event.periodRange = 4
                    countWeek++
                }
            }
            // Counts are taken only for a non-empty list; with no events, countActive and
            // countTotal keep their earlier values.
            countActive = events.size
            countTotal = countActive + countDisabled
        }
    }

    /**
     * Selects events for one display card and overwrites each event's id with its list index. Card
     * 0 gives missed events; card 1 gives only the first non-missed event; cards 2 to 5 give week,
     * month, quarter and year; card 6 gives target dates from today through dayCount days ahead.
     */
    fun getEvents(card_param: Int, dayCount: Int, uniq: Boolean): ArrayList<ItemEvent> {

        var reDate: Boolean
        val match: ArrayList<ItemEvent> = ArrayList()
        var loadedToday = false

        val nowDate = Calendar.getInstance()
        val targetDate = Calendar.getInstance()
        targetDate.add(Calendar.DAY_OF_MONTH, dayCount)
        val dateFrom = UtilCalendar.getDate(nowDate)
        val dateTo = UtilCalendar.getDate(targetDate)

        for (i in events.indices) {
            reDate = false
            val event = events[i]
            event.id = i
            when (card_param) {
                0 -> if (event.periodRange == 5) reDate = true
                1 -> if (!loadedToday) {
                    if (event.periodRange != 5) {
                        reDate = true
                        loadedToday = true
                    }
                }
                2 -> if (event.periodRange == 4) reDate = true
                3 -> {
                    if (event.periodRange == 3) reDate = true
                    // With uniq false, each card also includes the narrower ranges; with uniq
                    // true, only its own range.
                    if (!uniq && event.periodRange == 4) reDate = true
                }
                4 -> {
                    if (event.periodRange == 2) reDate = true
                    if (!uniq && event.periodRange == 3) reDate = true
                    if (!uniq && event.periodRange == 4) reDate = true
                }
                5 -> {
                    if (event.periodRange == 1) reDate = true
                    if (!uniq && event.periodRange == 2) reDate = true
                    if (!uniq && event.periodRange == 3) reDate = true
                    if (!uniq && event.periodRange == 4) reDate = true
                }
                // Both ends are inclusive; events without a date target (0) are excluded whenever
                // today's date value is positive.
                6 -> if (dateFrom <= event.periodFutureDate &&
                    event.periodFutureDate <= dateTo
                )
                    reDate = true
            }
            if (reDate) match.add(events[i])
        }
        return match
    }
}
