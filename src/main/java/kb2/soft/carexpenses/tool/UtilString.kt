/*
 * Provides string helpers for a tab-separated text format and for display. Values are parsed into
 * numbers or strings with fallbacks, line breaks are hidden as three spaces and restored, and
 * columns are padded to the width of their header. Numbers are formatted with thousands grouping,
 * dates in one of four orders, and URIs by undoing a fixed set of percent escapes. Rows built with
 * getField and getFieldLast are split back into cells by splitLine.
 */
package kb2.soft.carexpenses.tool

import android.net.Uri
import java.util.Calendar
import kb2.soft.carexpenses.common.AppSett

object UtilString {

    const val nl = "\r\n"
    /**
     * showNewLine turns every run of three spaces into nl, including spaces that were in the text
     * from the start.
     */
    private const val nlHidden = "   "

    fun hideNewLine(input: String): String
    {
        // CRLF is replaced first so that the pair becomes one placeholder, not two. For example
        // "a\r\nb" becomes "a   b", and a lone "\r" or "\n" also comes back as CRLF.
        return input.replace(nl, nlHidden).replace("\r", nlHidden).replace("\n", nlHidden)
    }

    fun showNewLine(input: String): String
    {
        return input.replace(nlHidden, nl)
    }

    fun splitLine(line: String): Array<String>
    {
        return (line.split("\t")).toTypedArray()
    }

    fun cutCharAtEnd(line: String, c: Char): String
    {
        if (line.isNotEmpty())
        {
            var len = 1
            // The scan stops at index 1, so the first character always stays: "x00" with '0' gives
            // "x", and "000" gives "0".
            for (st in line.length - 1 downTo 1)
            {
                if (line[st] != c)
                {
                    len = st + 1
                    break
                }
            }
            return line.substring(0, len)
        }
        else
            return ""
    }

    // An unparsable non-empty line yields 0, not def_value
    fun parseInt(line: String, def_value: Int = 0): Int
    {
        if (line.isNotEmpty())
        {
            // This trims every character up to the space code, including tabs and control
            // characters. Whitespace-only input therefore becomes "" and fails to parse, giving 0.
            val s = line.trim { it <= ' ' }
            try
            {
                return Integer.parseInt(s)
            }
            catch(e: NumberFormatException) { return 0 }
        }
        else
            return def_value
    }

    fun parseFloat(line: String, def_value: Float = 0f): Float
    {
        if (line.isNotEmpty())
        {
            val s = line.trim { it <= ' ' }
            try
            {
                // toFloat accepts only "." as the decimal point, so "1,5" yields 0f unless it
                // first goes through replaceSeparator.
                return s.toFloat()
            }
            catch(e: NumberFormatException) { return 0f }
        }
        else
            return def_value
    }

    fun parseStringHidingNewLine(line: String): String
    {
        return parseString(line, "", true)
    }

    fun parseStringHidingNewLine(line: String, def_value: String): String
    {
        return parseString(line, def_value, true)
    }

    fun parseString(inputLine: String, def_value: String = "", hideNewLine: Boolean = false): String
    {
        if (inputLine.isNotEmpty())
        {
            val line = if (hideNewLine) hideNewLine(inputLine) else inputLine

            // Only empty input gets def_value; "  " trims to "" and is returned as "".
            return line.trim { it <= ' ' }
        }
        else
            return def_value
    }

    fun checkDigit(input: String): Boolean
    {
        // Returns true if any ASCII digit appears anywhere, so "a1" is true.
        return (input.contains("0") || input.contains("1") || input.contains("2") || input.contains("3") || input.contains("4") || input.contains("5") || input.contains("6") || input.contains("7") || input.contains("8") || input.contains("9"))
    }

    fun formatFloatToString(input: Float, zeros: Int, separator: String, thou: String): String
    {
        // String.format uses the default locale and may emit a comma decimal; it is turned into
        // "." so the split below works. With zeros 0 there is no point, and small stays "".
        var result = String.format("%." + zeros + "f", input).replace(",", ".")

        var small = ""
        if (result.contains("."))
        {
            small = result.substring(result.indexOf(".") + 1)
            result = result.substring(0, result.indexOf("."))
        }

        when
        {
            // The length includes any minus sign, and at most two separators are inserted. With
            // thou " ", "1234567" becomes "1 234 567", but "-100" has length 4 and is grouped.
            result.length < 4 -> {}
            // For lengths 4 to 6, "12345" becomes "12" + thou + "345".
            result.length < 7 -> result = result.substring(0, result.length - 3) + thou + result.substring(result.length - 3)
            else -> result = result.substring(0, result.length - 6) + thou + result.substring(result.length - 6, result.length - 3) + thou + result.substring(result.length - 3)
        }

        if (zeros == 0)
            // Strips the separator after a leading minus: -100 is grouped as "-" + thou + "100",
            // which becomes "-100".
            return result.replace("-" + thou, "-")
        else
            return result.replace("-" + thou, "-") + separator + small
    }


    fun correctLengthBefore(inp: String, requiredLength: Int, ch: String): String
    {
        // "NaN" counts as empty, so it is fully padded: ("NaN", 2, "0") gives "00". Longer input
        // is never cut, and a multi-character ch can overshoot requiredLength.
        var s = cleanString(if (inp != "NaN") inp else "")
        while (s.length < requiredLength)
            s = ch + s
        return s
    }

    fun correctLengthAfter(inp: String, requiredLength: Int, ch: String): String
    {
        var s = cleanString(if (inp != "NaN") inp else "")
        while (s.length < requiredLength)
            s += ch
        return s
    }

    /**
     * Flattens CRLF, LF and tab to spaces so that a padded value cannot split a tab-separated row.
     */
    private fun cleanString(inputStr: String): String
    {
        return inputStr.replace("\r\n", " ").replace("\n", " ").replace("\t", " ")
    }

    fun cleanDigit(inputStr: String): String
    {
        return inputStr.replace(".", AppSett.digitSeparator)
    }


    fun replaceSeparator(line: String, separator: String, defaultValue: String = "0"): String
    {
        if (line.isNotEmpty())
        {
            // Commas always become "." first, then the given separator too; "1,5" gives "1.5".
            var s = line.replace(",", ".")
            if (!separator.equals(".", true))
                s = s.replace(separator, ".")
            return s
        }
        else
            return defaultValue
    }

    fun parseLineIntValues(line: String): IntArray
    {
        // Spaces are removed, and the line splits on commas if it has any, otherwise on
        // semicolons: "1, 2,3" gives [1, 2, 3]. An empty or non-numeric piece makes
        // Integer.parseInt throw NumberFormatException.
        val ss = if (line.contains(",")) line.replace(" ", "").split(",").toTypedArray() else line.replace(" ", "").split(";").toTypedArray()

        val la = IntArray(ss.size)
        for (i in ss.indices) la[i] = Integer.parseInt(ss[i])

        return la
    }

    fun parseLineFloatValues(line: String, separator: String): FloatArray
    {
        val ss = (line.replace(" ", "").split(";")).toTypedArray()
        val fa = FloatArray(ss.size)
        for (i in ss.indices)
        {
            val ts = ss[i].trim { it <= ' ' }
            // An empty piece becomes "0" through replaceSeparator's default. So "1,5;;2" with
            // separator "." gives [1.5, 0.0, 2.0].
            val nts = replaceSeparator(ts, separator)
            val ns = nts.toFloat()
            fa[i] = ns
        }
        return fa
    }


    fun getField(header: String, value: Float, first: Boolean): String
    { return getField(header, cleanDigit(value.toString()), first) }

    fun getFieldLast(header: String, value: Float, first: Boolean): String
    { return getFieldLast(header, cleanDigit(value.toString()), first) }

    fun getField(header: String, value: Long, first: Boolean): String
    { return getField(header, value.toString(), first) }

    fun getFieldLast(header: String, value: Long, first: Boolean): String
    { return getFieldLast(header, value.toString(), first) }

    fun getField(header: String, value: Int, first: Boolean): String
    { return getField(header, value.toString(), first) }

    fun getField(header: String, value: Boolean, first: Boolean): String
    { return getField(header, if (value) "true" else "false", first) }

    fun getFieldLast(header: String, value: Int, first: Boolean): String
    { return getFieldLast(header, value.toString(), first) }

    fun getField(header: String, value: String, first: Boolean): String
    { return correctLengthAfter(if (first) header else value.replace(nl, " ").replace("\r", " ").replace("\n", " "), header.length, " ") + "\t" }

    fun getFieldLast(header: String, value: String, first: Boolean): String
    { return correctLengthAfter(if (first) header else value, header.length, " ") }


    fun formatDate(millis: Long, format: Int, separator: String): String
    {
        // Calendar.getInstance uses the device's default time zone to split millis into fields.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        return formatDate(calendar, format, separator)
    }

    fun formatDate(date: Int, format: Int, separator: String): String
    {
        val calendar = UtilCalendar.getDate(date)
        return formatDate(calendar, format, separator)
    }

    fun formatDate(ddmmyyyy: Calendar?, format: Int, separator: String): String
    {
        return if (ddmmyyyy != null)
            // Calendar.MONTH is zero-based, hence the +1. A null calendar gives "------".
            formatDate(ddmmyyyy.get(Calendar.DAY_OF_MONTH).toString(), (ddmmyyyy.get(Calendar.MONTH) + 1).toString(), ddmmyyyy.get(Calendar.YEAR).toString(), format, separator)
        else
            "------"
    }

    fun formatDate(dd: String, mm: String, yyyy: String, format: Int, separator: String): String
    {
        // Format 1 is month-day-year, 2 is year-day-month, 3 is year-month-day, and any other
        // value is day-month-year. Day and month are zero-padded to two digits, so dd "5" and mm
        // "3" with format 3 and separator "." give yyyy + ".03.05".
        return when(format)
        {
            1    -> correctLengthBefore(mm, 2, "0") + separator + correctLengthBefore(dd, 2, "0") + separator + yyyy

            2    -> yyyy + separator + correctLengthBefore(dd, 2, "0") + separator + correctLengthBefore(mm, 2, "0")

            3    -> yyyy + separator + correctLengthBefore(mm, 2, "0") + separator + correctLengthBefore(dd, 2, "0")

            else -> correctLengthBefore(dd, 2, "0") + separator + correctLengthBefore(mm, 2, "0") + separator + yyyy
        }
    }

    fun formatUri(uri: Uri): String
    {
        // Only the listed escapes are decoded. All of them except %2c match upper-case hex only,
        // and any other escape stays encoded.
        return uri.toString().trim().replace("%20", " ").replace("%26", "&").replace("%2c", ",", true).replace("%28", "(").replace("%29", ")").replace("%21", "!").replace("%3D", "=").replace("%3C", "<").replace("%3E", ">").replace("%23", "#").replace("%24", "$").replace("%27", "'").replace("%2A", "*").replace("%2D", "-").replace("%2E", ".").replace("%2F", "/").replace("%3A", ":").replace("%3B", ";").replace("%3F", "?").replace("%40", "@").replace("%5B", "[").replace("%5C", "\\").replace("%5D", "]").replace("%5F", "_").replace("%60", "`").replace("%7B", "{").replace("%7C", "|").replace("%7D", "}")
    }

}
