/*
 * Builds and restores the list of cards shown on one screen place, where each card carries a kind,
 * a type and a shared period setting. initDefaultValue reads the stored string for the place,
 * keyed by position for the two stat places. It either rebuilds a fixed default list or parses the
 * stored string. Home places use the bracketed record format that serializedValue writes. Stat
 * places use a two-group format. The setters for all cards keep the shared param and date range in
 * step across every card.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.Context
import android.preference.PreferenceManager
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.cardview.CardTypeExp
import kb2.soft.carexpenses.cardview.CardTypeFuel
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.tool.toIntOrDefault

/**
 * Fields are set in init rather than passed to the base class, so place and position must be set
 * before initDefaultValue reads them.
 */
class ItemSettCards(context: Context, place: Place, position: Int) : ItemSett(context) {
    /**
     * Reassigned with a new list whenever defaults are rebuilt or stat-place data is parsed, so
     * outside references to the old list go stale.
     */
    var cards: ArrayList<ItemSettCard>
    /**
     * Shared period value that is copied onto each card by the setters and by parsing.
     */
    var param: Int = 0
    var startDate: Int = 0
    var finalDate: Int = 0

    init {
        this.place = place
        this.position = position
        objectType = 14
        type = SettType.CARDS
        value = ""
        cards = ArrayList()
    }

    /**
     * The field is stored first and then pushed to every current card, so cards added later do not
     * take it up automatically.
     */
    fun setParamForAllCards(value: Int) {
        param = value
        cards.forEach { card -> card.param = param }
    }

    fun setStartDateForAllCards(value: Int) {
        startDate = value
        cards.forEach { card -> card.startDate = startDate }
    }

    fun setFinalDateForAllCards(value: Int) {
        finalDate = value
        cards.forEach { card -> card.finalDate = finalDate }
    }

    /**
     * With force false, a non-empty stored value wins. Any of the four known places rebuilds its
     * defaults only when forced or when nothing is stored. For C_SUB_HOME_FUEL, position 0 gets
     * the home fuel set and any other position gets the stat fuel set for that position.
     */
    fun initDefaultValue(force: Boolean) {
        val settInitValue = getPreferenceValue(context)
        if (force || settInitValue!!.isEmpty()) {
            cards = arrayListOf()

            if (place == Place.C_SUB_HOME_EXP) {
                doDefaultHomeExpCard()
            }
            if (place == Place.C_SUB_HOME_FUEL) {
                if (position == 0) {
                    doDefaultHomeFuelCard()
                } else {
                    doDefaultStatFuelCard()
                }
            }
            if (place == Place.T_MENU_STAT_EXP) {
                doDefaultStatExpCard()
            }
            if (place == Place.T_MENU_STAT_FUEL) {
                doDefaultStatFuelCard()
            }
        } else {
            parsePreferenceValue(settInitValue)
        }
    }

    /**
     * Three expense cards, each given the period found at DEFAULT_PERIOD[position], with start and
     * final dates cleared.
     */
    private fun doDefaultStatExpCard() {
        param = StageType.DEFAULT_PERIOD[position].value
        arrayOf(CardTypeExp.COMMON_STATS, CardTypeExp.COSTS_CHART, CardTypeExp.COSTS).forEach { ct ->
            val card = ItemSettCard()
            card.kind = CardKind.EXP
            card.type = ct.value
            card.param = StageType.DEFAULT_PERIOD[position].value
            card.startDate = 0
            card.finalDate = 0
            cards.add(card)
        }
    }

    /**
     * Position picks the row: 0 gives the five chart and bubble cards, and 1 gives the nine text
     * cards.
     */
    private fun doDefaultStatFuelCard() {
        param = StageType.DEFAULT_PERIOD[position].value

        val types = arrayOf(
            arrayOf(CardTypeFuel.CONSUMPTION_BUBBLES, CardTypeFuel.TRIP_COST_BUBBLES, CardTypeFuel.REST_BARS, CardTypeFuel.LAST_RECORD_TEXT, CardTypeFuel.CONSUMPTION_CHART),
            arrayOf(CardTypeFuel.COUNT_TEXT, CardTypeFuel.CONSUMPTION_TEXT, CardTypeFuel.TRIP_COST_TEXT, CardTypeFuel.MILEAGE_TEXT, CardTypeFuel.VOLUME_TEXT, CardTypeFuel.COST_TEXT, CardTypeFuel.MILEAGE_DAY_TEXT, CardTypeFuel.VOLUME_DAY_TEXT, CardTypeFuel.VOLUME_PRICE_TEXT)
        )[position]
        types.forEach { ct ->
            val card = ItemSettCard()
            card.kind = CardKind.FUEL
            card.type = ct.value
            card.param = StageType.DEFAULT_PERIOD[position].value
            card.startDate = 0
            card.finalDate = 0
            cards.add(card)
        }
    }

    /**
     * The parallel arrays are read by the same index i in 0..4. For example, i = 1 gives an EXP
     * card of type COSTS with param THIS_MONTH.
     */
    private fun doDefaultHomeExpCard() {
        val kinds = arrayOf(CardKind.EXP, CardKind.EXP, CardKind.FUEL, CardKind.FUEL, CardKind.FUEL)
        val types = arrayOf(CardTypeExp.COSTS_CHART.value, CardTypeExp.COSTS.value, CardTypeFuel.REST_BARS.value, CardTypeFuel.CONSUMPTION_LAST.value, CardTypeFuel.LAST_RECORD_TEXT.value)
        val params = arrayOf(StageType.ALL.value, StageType.THIS_MONTH.value, 0, 0, 0)
        (0..4).forEach { i ->
            val card = ItemSettCard()
            card.kind = kinds[i]
            card.type = types[i]
            card.param = params[i]
            cards.add(card)
        }
    }

    private fun doDefaultHomeFuelCard() {
        val kinds = arrayOf(CardKind.FUEL, CardKind.FUEL, CardKind.FUEL, CardKind.FUEL, CardKind.FUEL)
        val types = arrayOf(CardTypeFuel.CONSUMPTION_BUBBLES, CardTypeFuel.TRIP_COST_BUBBLES, CardTypeFuel.REST_BARS, CardTypeFuel.LAST_RECORD_TEXT, CardTypeFuel.CONSUMPTION_CHART)
        (0..4).forEach { i ->
            val card = ItemSettCard()
            card.kind = kinds[i]
            card.type = types[i].value
            card.param = 0
            cards.add(card)
        }
    }

    /**
     * For stat places, "[2,0,0];[a-3,a-5]" sets param to 2 and both dates to 0. It then adds two
     * cards of kind a, with types 3 and 5, each taking that param and those dates.
     */
    private fun parsePreferenceValue(valueFromSett: String) {
        if (place == Place.C_SUB_HOME_EXP || place == Place.C_SUB_HOME_FUEL) {
            parseSerializedValue(valueFromSett)
        }
        if (place == Place.T_MENU_STAT_EXP || place == Place.T_MENU_STAT_FUEL) {
            // Format: [param,startDate,finalDate];[kind-type,kind-type,...]
            val grCards = valueFromSett.split(";").toTypedArray()
            param = 0
            startDate = 0
            finalDate = 0
            if (grCards.isNotEmpty()) {
                // Brackets are stripped before splitting, so "[2,10,20]" yields three fields. Any
                // fields that are missing leave their value at 0.
                val poCard = grCards[0].replace("[", "").replace("]", "").split(",").toTypedArray()
                if (poCard.isNotEmpty()) param = poCard[0].toInt()
                if (poCard.size > 1) startDate = poCard[1].toInt()
                if (poCard.size > 2) finalDate = poCard[2].toInt()
            }
            if (grCards.size > 1) {
                val cards = grCards[1].replace("[", "").replace("]", "").split(",").toTypedArray()
                this.cards = arrayListOf()
                cards.filter { it.isNotEmpty() }.forEach { item ->
                    val values = item.replace("[", "").replace("]", "").split("-").toTypedArray()
                    val card = ItemSettCard()
                    card.kind = CardKind.FUEL.forValue(values[0])
                    card.type = values[1].toInt()
                    card.param = param
                    card.startDate = startDate
                    card.finalDate = finalDate
                    // A card equal to one already in the list is not added again.
                    if (!this.cards.contains(card)) this.cards.add(card)
                }
            }
        }
    }

    /**
     * Stat places append "_" plus position to the key, so each position keeps its own stored list.
     * An unknown place returns "".
     */
    private fun getPreferenceValue(context: Context): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        var value: String? = ""
        if (place == Place.C_SUB_HOME_EXP) value = sp.getString(context.getString(R.string.sett_home_exp_card), "")
        if (place == Place.C_SUB_HOME_FUEL) value = sp.getString(context.getString(R.string.sett_home_fuel_card), "")
        if (place == Place.T_MENU_STAT_EXP) value = sp.getString(context.getString(R.string.sett_stat_exp_card) + "_" + position, "")
        if (place == Place.T_MENU_STAT_FUEL) value = sp.getString(context.getString(R.string.sett_stat_fuel_card) + "_" + position, "")
        return value
    }

    fun isVoid(): Boolean {
        return cards.size == 0
    }

    override fun initFieldFull() {}
    override fun checkCount() {}
    /**
     * Records are bracketed groups separated by ";", with fields kind, type, param, startDate and
     * finalDate. Fields that are missing keep the card's own defaults.
     */
    override fun parseSerializedValue(value: String) {
        if (value.isNotEmpty()) {
            val grCards = value.split(";").filter { it.isNotEmpty() }.toTypedArray()
            grCards.forEach { grCard ->
                val fields = grCard.replace("[", "").replace("]", "").split(",").toTypedArray()
                val card = ItemSettCard()
                if (fields.isNotEmpty()) card.kind = CardKind.FUEL.forValue(fields[0])
                if (fields.size > 1) card.type = fields[1].toIntOrDefault()
                if (fields.size > 2) card.param = fields[2].toIntOrDefault()
                if (fields.size > 3) card.startDate = fields[3].toIntOrDefault()
                if (fields.size > 4) card.finalDate = fields[4].toIntOrDefault()
                if (!cards.contains(card)) {
                    // An EVENT card is left out of the list but still sets the shared param and
                    // dates. Each new card overwrites these, so the last one read wins.
                    if (card.kind != CardKind.EVENT) cards.add(card)
                    param = card.param
                    startDate = card.startDate
                    finalDate = card.finalDate
                }
            }
        }
    }

    override val serializedValue: String get() {
        var value = ""
        // Each card gives "[kind,type,param,startDate,finalDate];", which is the record form
        // parseSerializedValue reads back.
        cards.forEach { card -> value += "[" + card.kind.value + "," + card.type + "," + card.param + "," + card.startDate + "," + card.finalDate + "];" }
        return value
    }

    override fun getExportHeader(): String {
        return "page_cards info"
    }
}
