/*
 * Estimates the odometer reading on a date between two known readings by linear interpolation over
 * the day count.
 */
package kb2.soft.carexpenses.tool

internal object UtilExp {
    fun getMiddleMileage(
        first_mileage: Int,
        first_date: Int,
        last_mileage: Int,
        last_date: Int,
        middle_date: Int
    ): Int {
        var middle_mileage = 0f
        // Readings must rise and the middle date must lie within the range, else 0 is returned.
        // Example: 1000 and 2000 ten days apart, with the middle four days in, gives 1000 +
        // 1000*4/10 = 1400. Equal end dates divide by 1.
        if (first_mileage < last_mileage && first_date <= middle_date && middle_date <= last_date) {
            val allDays: Int = UtilCalendar.calculateDayDiff(first_date, last_date)
            val middle_days: Int = UtilCalendar.calculateDayDiff(first_date, middle_date)
            middle_mileage =
                first_mileage + ((last_mileage - first_mileage) * middle_days).toFloat() / (if (allDays > 0) allDays else 1)
        }
        return roundAndConvertToInt(middle_mileage)
    }
}
