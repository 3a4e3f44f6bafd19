/*
 * Holds reminder flags, a calendar id and a time of day, and converts them to and from one
 * semicolon-separated settings string. parseSettString reads fields by position in the same order
 * getSettString writes them. When proCheck was set at construction, it then clears all four flags
 * unless AppConfig.pro is true.
 */
package kb2.soft.carexpenses.obj

import kb2.soft.carexpenses.AppConfig

class ItemReminder {
    var enabled: Boolean = false
    var day: Boolean = false
    var week: Boolean = false
    var month: Boolean = false

    var proCheck: Boolean = false
    var idCalendar = 0
    var hour: Int = 9
    var minute: Int = 0

    @JvmOverloads
    constructor(proCheck: Boolean = false) {
        this.proCheck = proCheck
    }

    /**
     * Field order is enabled, day, week, month, idCalendar, hour, minute. Fields beyond the
     * array's end keep their current values, and a non-numeric id, hour or minute makes
     * Integer.parseInt throw NumberFormatException. Example: "1;0;1;0;3;9;30;" sets enabled and
     * week, idCalendar 3, hour 9, minute 30.
     */
    fun parseSettString(line: String) {
        if (line.isNotEmpty()) {
            val array = line.split(";").toTypedArray()
            if (array.isNotEmpty()) {
                if (array.isNotEmpty()) {
                    enabled = array[0].equals("1", true)
                }
                if (array.size > 1) {
                    day = array[1].equals("1", true)
                }
                if (array.size > 2) {
                    week = array[2].equals("1", true)
                }
                if (array.size > 3) {
                    month = array[3].equals("1", true)
                }
                if (array.size > 4) {
                    idCalendar = Integer.parseInt(array[4])
                }
                if (array.size > 5) {
                    hour = Integer.parseInt(array[5])
                }
                if (array.size > 6) {
                    minute = Integer.parseInt(array[6])
                }
            }
        }
        // Runs even when the line is empty, so the pro check still applies to default or earlier
        // values.
        if (proCheck) {
            checkEnabled()
        }
    }

    private fun checkEnabled() {
        if (!AppConfig.pro) {
            enabled = false
            day = false
            week = false
            month = false
        }
    }

    fun getSettString(): String {
        // Ends with a trailing ";". On parsing, this yields an empty eighth element that is never
        // read.
        return (if (enabled) "1" else "0") + ";" +
                (if (day) "1" else "0") + ";" +
                (if (week) "1" else "0") + ";" +
                (if (month) "1" else "0") + ";" +
                idCalendar + ";" +
                hour + ";" + minute + ";"
    }
}
