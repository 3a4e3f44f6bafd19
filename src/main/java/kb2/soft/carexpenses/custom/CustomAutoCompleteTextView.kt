package kb2.soft.carexpenses.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/**
 * Autocomplete field fed by a SimpleAdapter whose rows are maps with the text under "txt". A
 * plain AutoCompleteTextView would put the map's toString() ("{txt=...}") into the field when a
 * suggestion is picked; this one puts the suggestion text.
 */
class CustomAutoCompleteTextView : AutoCompleteTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun convertSelectionToString(selectedItem: Any?): CharSequence {
        if (selectedItem is Map<*, *>) {
            return selectedItem[KEY_TEXT]?.toString() ?: ""
        }
        return super.convertSelectionToString(selectedItem)
    }

    companion object {
        private const val KEY_TEXT = "txt"
    }
}
