package kb2.soft.carexpenses.tool

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

object UtilCalendar {

  private const val MILLIS_IN_DAY = 1000L * 60 * 60 * 24

  /**
   * Returns flat pairs of yyyyMMdd values in the form from, to, from, to. With sortUp the pairs
   * run forward from start_date; otherwise they run backward from end_date.
   */
  fun getDateForDatesAndStepCode(start_date: Int, end_date: Int, stepCode: Int, sortUp: Boolean): ArrayList<Int> {
    val result = ArrayList<Int>()

    // Step codes 0 to 4 stand for year, quarter, month, week and day. These day counts only
    // estimate the calendar steps that doStep takes.
    val divisor: Long = when (stepCode) {
      0 -> (MILLIS_IN_DAY * 365)
      1 -> (MILLIS_IN_DAY * 91)
      2 -> (MILLIS_IN_DAY * 30)
      3 -> (MILLIS_IN_DAY * 7)
      4 -> MILLIS_IN_DAY
      else -> 1
    }

    // The span is divided by an approximate step length as a float, so a partial step still gets
    // its own interval. For example, 45 days with step code 2 gives a count of 1.5, which produces
    // 2 intervals.
    val count = ((getDate(end_date).timeInMillis - getDate(start_date).timeInMillis) / divisor.toFloat())
    val date_start = getDate(start_date)
    val date_end = getDate(end_date)
    if (sortUp) {
      var date_for_calc: Long = date_start.timeInMillis
      var i = 0
      while (i < count && date_for_calc < date_end.timeInMillis) {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = date_for_calc
        val date_from = getDate(cal1)

        date_for_calc = doStep(date_for_calc, stepCode, false)

        //calculate next date for limits
        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = date_for_calc

        var date_to = getDate(cal2)
        // The last interval is clipped so it never runs past end_date.
        if (date_to > end_date) date_to = end_date
        result.add(date_from)
        result.add(date_to)
        i++
      }
    } else {
      //start from date_end and remove step while not less then date_start
      //always add 1 step
      var date_for_calc: Long = date_end.timeInMillis
      var i = 0
      while (i < count && date_for_calc > date_start.timeInMillis) {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = date_for_calc
        val date_to = getDate(cal1)

        date_for_calc = doStep(date_for_calc, stepCode, true)

        //calculate next date for limits
        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = date_for_calc

        var date_from = getDate(cal2)
        // The last interval is clipped so it never starts before start_date.
        if (date_from < start_date) date_from = start_date
        result.add(date_from)
        result.add(date_to)
        i++
      }
    }

    return result
  }

  private fun doStep(dateInMillis: Long, stepCode: Int, decrementSorting: Boolean): Long {
    var date_for_calc = dateInMillis

    val cal2 = Calendar.getInstance()
    cal2.timeInMillis = dateInMillis

    val increment = if (decrementSorting) -1 else 1

    when (stepCode) {
      0 -> cal2.add(Calendar.YEAR, 1 * increment)
      1 -> cal2.add(Calendar.MONTH, 3 * increment)
      2 -> cal2.add(Calendar.MONTH, 1 * increment)
      3 -> cal2.add(Calendar.DAY_OF_MONTH, 7 * increment)
      4 -> cal2.add(Calendar.DAY_OF_MONTH, 1 * increment)
    }

    date_for_calc = cal2.timeInMillis
    return date_for_calc
  }

  fun calculateLastDayDiff(date_start: Calendar): Int {
    return calculateDayDiff(date_start, Calendar.getInstance())

  }

  /**
   * calc number of whole days between two dates
   *
   * @param startDate - calendar object with date of start period
   * @param endDate   - calendar object with date of end period
   * @return number of days between startDate and endDate
   */
  fun calculateDayDiff(startDate: Calendar, endDate: Calendar): Int {
    // Both arguments are changed in place, so callers keep the truncated time and the UTC zone.
    startDate.set(Calendar.HOUR_OF_DAY, 0) // set to 0 hours of day
    startDate.set(Calendar.MINUTE, 0) // 0 * 60 = 0 minutes
    startDate.set(Calendar.SECOND, 0)
    startDate.set(Calendar.MILLISECOND, 0)
    startDate.timeZone = TimeZone.getTimeZone("UTC") // set to TimeZone without Daylight saving time

    endDate.set(Calendar.HOUR_OF_DAY, 0) // set to 0 hours of day
    endDate.set(Calendar.MINUTE, 0) // 0 * 60 = 0 minutes
    endDate.set(Calendar.SECOND, 0)
    endDate.set(Calendar.MILLISECOND, 0)
    endDate.timeZone = TimeZone.getTimeZone("UTC") // set to TimeZone without Daylight saving time

    return calculateDayDiff(startDate.timeInMillis, endDate.timeInMillis)
  }

  fun calculateDayDiff(start: Int, end: Int): Int {
    val date = getDate(end)
    return calculateDayDiff(getDate(start), date)
  }

  private fun calculateDayDiff(start: Long, end: Long): Int {
    // Integer division drops a partial day. The result is negative when end is before start.
    return ((end - start) / MILLIS_IN_DAY).toInt()
  }

  /**
   * calc number of months for period betwen two dates (include month of start and month of finish in result)
   *
   * @param start_date - calendar object with date of start period
   * @param end_date   - calendar object with date of end period
   * @return number of months in period betwen two dates (include month of start and month of finish in result)
   */
  fun calculateMonthDiff(start_date: Calendar, end_date: Calendar): Int {
    val yearDiff = end_date.get(Calendar.YEAR) - start_date.get(Calendar.YEAR)
    val monthDiff = end_date.get(Calendar.MONTH) - start_date.get(Calendar.MONTH)
    // Both ends are counted. The same month gives 1, and January to March of one year gives 3.
    return yearDiff * 12 + monthDiff + 1
  }

  fun calculateYearDiff(start_date: Calendar, end_date: Calendar): Int {
    val yearDiff = end_date.get(Calendar.YEAR) - start_date.get(Calendar.YEAR)
    // The same year gives 1.
    return yearDiff + 1
  }


  /**
   * @param date - date in format yyyyMMdd
   * @return Calendar object
   */
  fun getDate(date: Int): Calendar {
    val cal = Calendar.getInstance()
    // Values not above this bound skip parsing, and the result is the current moment.
    if (date > 19500000) {
      val day = date.toString().substring(6, 8).toIntOrDefault()
      val month = date.toString().substring(4, 6).toIntOrDefault() - 1
      val year = date.toString().substring(0, 4).toIntOrDefault()
      cal.set(year, month, day)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
    }

    return cal
  }

  fun setDate(day: Int, month: Int, year: Int): Calendar {
    val cal = Calendar.getInstance()
    cal.set(year, month, day)
    return cal
  }


  /**
   * @return returns date(Int) in format yyyyMMdd , based on date(Calendar)
   */
  fun getDate(date: Calendar?): Int {
    if (date == null) return 0
    val day = date.get(Calendar.DAY_OF_MONTH)
    // Calendar months are 0-based, so 1 is added before packing the value as yyyyMMdd.
    val month = date.get(Calendar.MONTH) + 1
    val year = date.get(Calendar.YEAR)
    return year * 10000 + month * 100 + day
  }

  // make copy of date
  fun duplicateCalendar(input: Calendar): Calendar {
    // Only year, month and day are copied. The time of day and the zone come from the current
    // moment.
    val result = Calendar.getInstance()
    result.set(Calendar.YEAR, input.get(Calendar.YEAR))
    result.set(Calendar.MONTH, input.get(Calendar.MONTH))
    result.set(Calendar.DAY_OF_MONTH, input.get(Calendar.DAY_OF_MONTH))
    return result
  }
}
