package kb2.soft.carexpenses.tool

/**
 * Lenient conversions of stored and imported text (preferences, cursor and CSV fields). Surrounding
 * blanks are ignored; text that does not parse gives the default instead of an exception.
 */
fun String?.toIntOrDefault(default: Int = 0): Int {
    return this?.trim()?.toIntOrNull() ?: default
}

fun String?.toLongOrDefault(default: Long = 0L): Long {
    return this?.trim()?.toLongOrNull() ?: default
}

/**
 * Booleans are written as 1 or 0 by the exports; "true"/"false" in any case are read as well.
 */
fun String?.toBooleanOrDefault(default: Boolean = false): Boolean {
    return when (this?.trim()?.lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> default
    }
}

/**
 * Rounds half up to the nearest Int, e.g. 2.5 gives 3 and -2.5 gives -2. NaN gives 0 and values
 * beyond the Int range give Int.MIN_VALUE or Int.MAX_VALUE (Math.round), so a division by zero in
 * a statistic never throws here.
 */
fun roundAndConvertToInt(value: Float): Int {
    return Math.round(value)
}

// Same JVM signature as the function above, hence its own JVM name.
@JvmName("roundAndConvertToIntExt")
fun Float.roundAndConvertToInt(): Int {
    return roundAndConvertToInt(this)
}
