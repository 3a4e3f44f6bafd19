/*
 * Backs a spinner. getView draws the closed selection with one of four layouts, picked by whether
 * a caption is shown and whether the light variant was requested. getDropDownView draws each list
 * row, optionally with an icon on a tinted round background. Which features apply is fixed at
 * construction, where each constructor sets a different mix of titles, caption, light, gravity,
 * icon offset and colors. Both view methods inflate a new view on every call rather than reusing
 * convertView.
 */
package kb2.soft.carexpenses.custom

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst

class CustomSpinnerAdapter : BaseAdapter {
    private var inflater: LayoutInflater
    private lateinit var titles: List<String>
    /**
     * Only the icon constructors assign this, and they also set withIcon; getDropDownView reads it
     * only when withIcon is true.
     */
    private lateinit var avatars: IntArray
    private var caption: String? = null
    private var withCaption: Boolean
    private var withIcon = false
    private var withText = true
    /**
     * This offset is added to each avatars entry to form the image resource id shown in the
     * drop-down row.
     */
    private var id: Int = 0
    private var light = false
    /**
     * This is either an index into AppConst.colorList or, when constColor is true, the tint color
     * itself.
     */
    private var colorIndex = 0
    private var colors: IntArray? = null
    private var constColor = false
    private var gravity = Gravity.LEFT
    /**
     * Only the constructors that enable the icon set this, so the non-null assertion in
     * getDropDownView holds whenever that branch is reached.
     */
    private var context: Context? = null

    constructor(context: Context, titles: List<String>) : super() {
        this.titles = titles
        withCaption = false
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, gravity: Int) : super() {
        this.titles = titles
        withCaption = false
        this.gravity = gravity
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, caption: String?) : super() {
        this.titles = titles
        this.caption = caption
        withCaption = true
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, caption: String?, light: Boolean) : super() {
        this.titles = titles
        this.light = light
        this.caption = caption
        withCaption = true
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, light: Boolean) : super() {
        this.titles = titles
        this.light = light
        withCaption = false
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, avatars: IntArray, id: Int, colorIndex: Int, constColor: Boolean) : super() {
        this.titles = titles
        this.avatars = avatars
        withCaption = false
        this.context = context
        withIcon = true
        this.id = id
        this.colorIndex = colorIndex
        this.constColor = constColor
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, titles: List<String>, avatars: IntArray, colors: IntArray) : super() {
        this.titles = titles
        this.avatars = avatars
        this.colors = colors
        withCaption = false
        this.context = context
        withIcon = true
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, avatars: IntArray, colors: IntArray) : super() {
        // One empty title is created per avatar, so getCount matches the number of avatars.
        this.titles = List(avatars.size) { "" }
        this.avatars = avatars
        this.colors = colors
        withCaption = false
        withText = false
        this.context = context
        withIcon = true
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // For example, withCaption true and light false selects ab_main_view, while withCaption
        // false and light true selects ab_main_view_single_highlight.
        val layout_id = if (withCaption)
            if (light) R.layout.ab_main_view_highlight else R.layout.ab_main_view
        else
            if (light) R.layout.ab_main_view_single_highlight else R.layout.ab_main_view_single

        val view = inflater.inflate(layout_id, null)

        var index = position
        // Positions past the end of titles fall back to the first title instead of throwing; for
        // example, position 5 with 3 titles shows titles[0].
        if (index >= titles.size) {
            index = 0
        }

        val subtitle = view.findViewById<TextView>(R.id.ab_basemaps_subtitle)
        // The horizontal gravity from construction, LEFT by default, is combined with vertical
        // centering.
        subtitle.gravity = gravity or Gravity.CENTER_VERTICAL
        subtitle.text = titles[index]

        if (withCaption) {
            val title = view.findViewById<TextView>(R.id.ab_basemaps_title)
            title.gravity = gravity or Gravity.CENTER_VERTICAL

            title.text = caption
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layout_id = if (withIcon)
            R.layout.ab_dropdown_view_with_icon
        else
            R.layout.ab_dropdown_view
        val view = inflater.inflate(layout_id, null)
        val title = view.findViewById<TextView>(R.id.ab_basemaps_dropdown_title)
        // There is no bound check here, so position must be a valid index into titles, and into
        // avatars when icons are shown.
        title.text = titles[position]

        if (withIcon) {
            val icon = view.findViewById<ImageView>(R.id.ab_basemaps_dropdown_icon)
            // The resource id is the sum id + avatars[position]. Constructors that take a colors
            // array leave id at 0, so their avatars entries must already be full resource ids.
            icon.setImageResource(id + avatars[position])

            val back_drawable = view.findViewById<FrameLayout>(R.id.ab_basemaps_dropdown_back)
            @Suppress("DEPRECATION")
            val drawable = context!!.resources.getDrawable(R.drawable.round_layout)
            drawable?.let {
                var color = colorIndex
                if (colors != null) {
                    color = colors!![position]
                }
                // A colors array wins per position. Otherwise constColor makes colorIndex itself
                // the color, and otherwise colorIndex indexes AppConst.colorList; for example,
                // colorIndex 2 gives AppConst.colorList[2].
                color = if (constColor || colors != null)
                    color
                else
                    AppConst.colorList[colorIndex]

                it.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                back_drawable.background = it
            }
        }
        return view
    }

    /**
     * The count follows titles, which the avatar-only constructor sizes to match the avatar array.
     */
    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}
