/*
 * Turns numbers and dates into display strings driven by AppSett. The settings cover rounding per
 * kind of value (digit, money or mileage), decimal and thousands separators, date format, and unit
 * and currency labels. Unit helpers append the label after a space, and the Int overloads convert
 * to Float and reuse the Float versions.
 */
package kb2.soft.carexpenses.tool

import java.util.Calendar
import kb2.soft.carexpenses.common.AppSett

internal object UtilFormat {
    fun getWithMileageUnit(value: Float): String {
        return getAsMileage(value) + " " + AppSett.unitMileage
    }

    fun getWithMileageUnit(value: Int): String {
        return getWithMileageUnit(value.toFloat())
    }

    fun getWithConsumptionUnit(value: Float): String {
        return getAsDigit(value) + " " + AppSett.unitConsumption
    }

    fun getWithTripCostUnit(value: Float): String {
        return getAsDigit(value) + " " + AppSett.unitTripCost
    }

    fun getWithVolumeUnit(value: Float): String {
        return getAsDigit(value) + " " + AppSett.unitVolume
    }

    fun getWithPriceUnit(value: Float): String {
        return getAsMoney(value) + " " + AppSett.unitPrice
    }

    fun getAsDate(value: Calendar): String {
        return UtilString.formatDate(value, AppSett.dateFormat, AppSett.dateSeparator)
    }

    fun getAsDate(value: Int): String {
        return UtilString.formatDate(value, AppSett.dateFormat, AppSett.dateSeparator)
    }

    fun getAsDigit(value: Float): String {
        return UtilString.formatFloatToString(
            value,
            AppSett.digitRound,
            AppSett.digitSeparator,
            AppSett.digitThou
        )
    }

    fun getAsMoney(value: Float): String {
        return UtilString.formatFloatToString(
            value,
            AppSett.moneyRound,
            AppSett.digitSeparator,
            AppSett.digitThou
        )
    }

    fun getAsMoneyDefNotZero(value: Float): String {
        // Only exactly 0f gives an empty string; a value such as 0.001f is still formatted and may
        // show as zero after rounding.
        return if (value == 0f) {
            ""
        } else {
            getAsMoneyDef(value)
        }
    }

    fun getAsDigitDefNotZero(value: Float): String {
        return if (value == 0f) {
            ""
        } else {
            getAsDigitDef(value)
        }
    }

    /**
     * The Def variants keep the rounding setting but always use "." as the decimal separator and
     * no thousands separator, whatever the user chose.
     */
    fun getAsMoneyDef(value: Float): String {
        return UtilString.formatFloatToString(value, AppSett.moneyRound, ".", "")
    }

    fun getAsDigitDef(value: Float): String {
        return UtilString.formatFloatToString(value, AppSett.digitRound, ".", "")
    }

    fun getAsMileage(value: Float): String {
        return UtilString.formatFloatToString(
            value,
            AppSett.mileageRound,
            AppSett.digitSeparator,
            AppSett.digitThou
        )
    }

    fun getAsMileage(value: Int): String {
        // Int to Float is exact only up to 16,777,216; larger readings may be off by a few units.
        return getAsMileage(value.toFloat())
    }

    fun getWithCurrency(cost: String): String {
        // A unitCurrencyOrder of 0 puts the currency first and any other value puts it last, so
        // "$" with "12.50" gives "$ 12.50" or "12.50 $".
        val money: String = if (AppSett.unitCurrencyOrder == 0) {
            AppSett.unitCurrency + " " + cost
        } else {
            cost + " " + AppSett.unitCurrency
        }
        return money
    }

    fun getWithCurrency(cost: Float): String {
        val money: String = if (AppSett.unitCurrencyOrder == 0) {
            AppSett.unitCurrency + " " + getAsMoney(cost)
        } else {
            getAsMoney(cost) + " " + AppSett.unitCurrency
        }
        return money
    }

    fun getWithCurrencyNotZero(cost: Float): String {
        return if (cost == 0f) {
            ""
        } else {
            getWithCurrency(cost)
        }
    }
}
