/*
 * Binds a list of ItemListInterface entries into RecyclerView rows inflated from item_light. Each
 * row can show a title, a subtitle, up to eight extra subtitle lines, a count badge, an avatar,
 * image and period icons, a progress bar and a strip of sub-item avatars. onCreateViewHolder
 * inflates the layout, and ViewHolder looks up every child view once. onBindViewHolder then sets
 * text, visibility, colours and layout params from the item at that position, and forwards clicks
 * and long clicks to the SelectListener. When AppSett.animationEnabled is set, lastPosition
 * carries over between binds to choose a slide direction, and onViewDetachedFromWindow stops
 * animations on rows that leave the window.
 */
package kb2.soft.carexpenses.binder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.interfaces.SelectListener

class RecyclerViewAdapterItems(private val context: Context, private var items: List<ItemListInterface>, private val selectListener: SelectListener) : RecyclerView.Adapter<RecyclerViewAdapterItems.ViewHolder>(), SimpleAdapter.ViewBinder {
    /**
     * Position of the most recently bound row, updated only while animations are enabled. It
     * starts at 0, so the first binds compare against the top of the list.
     */
    private var lastPosition = 0

    /**
     * Replaces the list that getItemCount and onBindViewHolder read from.
     */
    fun setItems(items: List<ItemListInterface>) {
        this.items = items
    }

    /**
     * Looks up every child view once per inflated row, so later binds only assign values to cached
     * references.
     */
    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val tvTitle: TextView = mView.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = mView.findViewById(R.id.tvSubtitle)
        private val tvSubtitle0: TextView = mView.findViewById(R.id.tvSubtitle0)
        private val tvSubtitle1: TextView = mView.findViewById(R.id.tvSubtitle1)
        private val tvSubtitle2: TextView = mView.findViewById(R.id.tvSubtitle2)
        private val tvSubtitle3: TextView = mView.findViewById(R.id.tvSubtitle3)
        private val tvSubtitle4: TextView = mView.findViewById(R.id.tvSubtitle4)
        private val tvSubtitle5: TextView = mView.findViewById(R.id.tvSubtitle5)
        private val tvSubtitle6: TextView = mView.findViewById(R.id.tvSubtitle6)
        private val tvSubtitle7: TextView = mView.findViewById(R.id.tvSubtitle7)
        /**
         * Ordered so that index i of an item's getSubTitles list always lands in tvSubtitle{i};
         * only these eight slots exist.
         */
        val subtitles: Array<TextView> = arrayOf(tvSubtitle0, tvSubtitle1, tvSubtitle2, tvSubtitle3, tvSubtitle4, tvSubtitle5, tvSubtitle6, tvSubtitle7)
        val tvAvatar: TextView = mView.findViewById(R.id.tvAvatar)
        val tvAvatarSmall: TextView = mView.findViewById(R.id.tvAvatarSmall)
        val tvAvatarCount: TextView = mView.findViewById(R.id.tvAvatarCount)
        val llSubItems: LinearLayout = mView.findViewById(R.id.llSubItems)
        val rlAvatar: FrameLayout = mView.findViewById(R.id.rlAvatar)
        val ivAvatar: ImageView = mView.findViewById(R.id.ivAvatar)
        val tvImageCount: ImageView = mView.findViewById(R.id.tvImageCount)
        val ivPeriodType: ImageView = mView.findViewById(R.id.ivPeriodType)
        val llProgress: LinearLayout = mView.findViewById(R.id.llProgress)
        val llFull: LinearLayout = mView.findViewById(R.id.llFull)
        val llVoid: LinearLayout = mView.findViewById(R.id.llVoid)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_light, parent, false)
        return ViewHolder(view)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // Stops any slide or progress animation started in onBindViewHolder before the row is
        // detached and possibly reused.
        holder.itemView.clearAnimation()
        super.onViewDetachedFromWindow(holder)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listeners are replaced on every bind and capture the position value passed to this
        // bind.
        holder.mView.setOnClickListener { selectListener.selectItem(position) }
        holder.mView.setOnLongClickListener {
            selectListener.selectLongItem(position)
            true
        }
        val ili = items[position]
        holder.tvTitle.text = ili.title
        // An empty subtitle hides its view rather than leaving a blank line.
        if (ili.subTitle.isNotEmpty()) {
            holder.tvSubtitle.text = ili.subTitle
            holder.tvSubtitle.visibility = View.VISIBLE
        } else {
            holder.tvSubtitle.visibility = View.GONE
        }
        val subTitles = ili.getSubTitles(context)
        val subTitleHighLight = ili.subTitleHighLight
        if (subTitles != null) {
            // Slot i is shown only if the list has more than i entries and entry i is not empty.
            // For example, three entries with the second empty show slots 0 and 2 and hide slot 1
            // and slots 3 to 7.
            for (i in 0..7) {
                if (subTitles.size > i && subTitles[i]!!.isNotEmpty()) {
                    holder.subtitles[i].visibility = View.VISIBLE
                    holder.subtitles[i].text = subTitles[i]
                    // The highlight array may be shorter than the subtitle list, and missing
                    // entries count as not highlighted. Highlighted text is padded with a space on
                    // each side so the error-coloured background extends past the letters.
                    if (subTitleHighLight != null && subTitleHighLight.size > i && subTitleHighLight[i]) {
                        holder.subtitles[i].setBackgroundColor(context.resources.getColor(R.color.color_error))
                        holder.subtitles[i].setTextColor(AppConst.colorTextHighlight)
                        holder.subtitles[i].text = " " + subTitles[i] + " "
                    } else {
                        holder.subtitles[i].setBackgroundColor(context.resources.getColor(R.color.color_transparent))
                        holder.subtitles[i].setTextColor(AppConst.colorTextMedium)
                        holder.subtitles[i].text = subTitles[i]
                    }
                } else {
                    holder.subtitles[i].visibility = View.GONE
                }
            }
        } else {
            for (t in holder.subtitles) {
                t.visibility = View.GONE
            }
        }
        // Badge text from getChildCountText takes priority. Otherwise a positive childCount is
        // shown padded, for example 4 becomes " 4 ", and zero or less hides the badge.
        if (ili.getChildCountText(context) != null) {
            holder.tvAvatarCount.text = ili.getChildCountText(context)
            holder.tvAvatarCount.visibility = View.VISIBLE
        } else if (ili.childCount > 0) {
            holder.tvAvatarCount.text = " " + ili.childCount + " "
            holder.tvAvatarCount.visibility = View.VISIBLE
        } else {
            holder.tvAvatarCount.visibility = View.GONE
        }
        // Both avatar text views hide when there is no avatar string. Otherwise both receive the
        // text, and only their visibility decides which one appears.
        if (ili.avatarString == null || ili.avatarString!!.isEmpty()) {
            holder.tvAvatar.visibility = View.GONE
            holder.tvAvatarSmall.visibility = View.GONE
        } else {
            holder.tvAvatar.text = ili.avatarString
            holder.tvAvatarSmall.text = ili.avatarString
            // longer avatar texts use the smaller text view
            if (ili.avatarString!!.length > 3) {
                holder.tvAvatar.visibility = View.GONE
                holder.tvAvatarSmall.visibility = View.VISIBLE
            } else {
                holder.tvAvatar.visibility = View.VISIBLE
                holder.tvAvatarSmall.visibility = View.GONE
            }
        }

        // The avatar frame is resized to a square of the item's pixel size on every bind.
        val avatarSizeInPx = ili.getAvatarSizeInPx(context)
        val params = FrameLayout.LayoutParams(avatarSizeInPx, avatarSizeInPx)
        holder.rlAvatar.layoutParams = params
        // A drawable supplied by the item wins outright and hides the icon. Otherwise an icon is
        // chosen from resource ids, and the frame background is tinted afterwards.
        if (ili.getAvatarDrawable(context) != null) {
            holder.rlAvatar.background = ili.getAvatarDrawable(context)
            holder.rlAvatar.visibility = View.VISIBLE
            holder.ivAvatar.visibility = View.GONE
        } else {
            // -1 marks "no icon resource".
            if (ili.avatarResId != -1) {
                if (ili.avatarResBase != null) {
                    // Looks up the drawable named avatarResBase in this package, then loads the
                    // drawable whose id is avatarResId past that id. It is tinted white with
                    // SRC_ATOP so the icon reads as a solid white shape on the coloured frame.
                    val base = context.resources.getIdentifier(ili.avatarResBase, "drawable", context.packageName)
                    val drawable = context.resources.getDrawable(base + ili.avatarResId)
                    if (drawable != null) {
                        drawable.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                        holder.ivAvatar.setImageDrawable(drawable)
                        holder.ivAvatar.visibility = View.VISIBLE
                    }
                } else {
                    holder.ivAvatar.setImageDrawable(context.resources.getDrawable(ili.avatarResId))
                }
                holder.ivAvatar.visibility = View.VISIBLE
            } else {
                holder.ivAvatar.visibility = View.GONE
            }
            // colorCode is an index into AppConst.colorList and is used to tint the item's avatar
            // layout drawable for the frame background.
            if (ili.colorCode != -1) {
                val drawable = context.resources.getDrawable(ili.avatarLayoutResId)
                if (drawable != null) {
                    drawable.setColorFilter(AppConst.colorList[ili.colorCode], PorterDuff.Mode.SRC_ATOP)
                    holder.rlAvatar.background = drawable
                    holder.rlAvatar.visibility = View.VISIBLE
                }
            }
            // color holds a colour value and is applied after colorCode, so when both are set,
            // this tint replaces the colorCode background.
            if (ili.color != -1) {
                val drawable = context.resources.getDrawable(ili.avatarLayoutResId)
                if (drawable != null) {
                    drawable.setColorFilter(ili.color, PorterDuff.Mode.SRC_ATOP)
                    holder.rlAvatar.background = drawable
                    holder.rlAvatar.visibility = View.VISIBLE
                }
            }
        }
        // A single image shows ic_image, and two or more show ic_images. Both are multiplied with
        // the hint colour.
        if (ili.imageCount > 0) {
            holder.tvImageCount.setImageResource(if (ili.imageCount == 1) R.drawable.ic_image else R.drawable.ic_images)
            holder.tvImageCount.visibility = View.VISIBLE
            holder.tvImageCount.setColorFilter(AppConst.colorTextHint, PorterDuff.Mode.MULTIPLY)
        } else {
            holder.tvImageCount.visibility = View.GONE
        }
        val periodWhen = ili.periodWhen
        // A value of zero or less hides the icon. Values 1, 2 and 3 pick spread, after and before,
        // and any other positive value keeps ic_type_once.
        if (periodWhen < 0 || periodWhen == 0) {
            holder.ivPeriodType.visibility = View.GONE
        } else {
            var drawableId = R.drawable.ic_type_once
            when (periodWhen) {
                1 -> drawableId = R.drawable.ic_type_spread
                2 -> drawableId = R.drawable.ic_type_after
                3 -> drawableId = R.drawable.ic_type_before
            }
            holder.ivPeriodType.setImageDrawable(context.resources.getDrawable(drawableId))
            holder.ivPeriodType.setColorFilter(AppConst.colorTextHint, PorterDuff.Mode.MULTIPLY)
            holder.ivPeriodType.visibility = View.VISIBLE
        }
        // A negative progress hides the bar. The full and void parts split the row by weight,
        // progress against 100 minus progress, so 30 gives 30:70. Above 100 the void weight is
        // clamped to 0, so the bar is full, and from 90 upward the fill turns the error colour.
        if (ili.progress >= 0) {
            holder.llProgress.visibility = View.VISIBLE
            val x0 = ili.progress
            var lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            lp.weight = x0
            holder.llFull.layoutParams = lp
            val x1 = 100 - x0
            lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            lp.weight = (if (x1 in 0f..100f) x1 else 0).toFloat()
            holder.llVoid.layoutParams = lp
            if (ili.progress >= 90) {
                holder.llFull.background.setColorFilter(context.resources.getColor(R.color.color_error), PorterDuff.Mode.SRC_IN)
            } else {
                holder.llFull.background.setColorFilter(AppConst.colorSelection, PorterDuff.Mode.SRC_IN)
            }
        } else {
            holder.llProgress.visibility = View.GONE
        }
        // Cleared on every bind because a recycled row still holds the previous item's sub-item
        // views.
        holder.llSubItems.removeAllViews()
        val subItems = ili.subItems
        if (subItems != null) {
            if (subItems.isNotEmpty()) {
                holder.llSubItems.visibility = View.VISIBLE
                val v = arrayOfNulls<View>(subItems.size)
                var i = 0
                for (ili1 in subItems) {
                    // Each sub-item gets a freshly inflated item_subitem view with no parent,
                    // tagged with its index i under the view's own id as key.
                    v[i] = LayoutInflater.from(context).inflate(R.layout.item_subitem, null)
                    v[i]!!.setTag(v[i]!!.id, i)
                    val ivPatAvatar : ImageView = v[i]!!.findViewById(R.id.ivPatAvatar)
                    val llPatAvatar : ConstraintLayout = v[i]!!.findViewById(R.id.llPatAvatar)
                    val tvPatCount : TextView = v[i]!!.findViewById(R.id.tvPatCount)
                    if (ili1.avatarResId != -1) {
                        if (ili1.avatarResBase != null) {
                            val base = context.resources.getIdentifier(ili1.avatarResBase, "drawable", context.packageName)
                            ivPatAvatar.setImageResource(base + ili1.avatarResId)
                        } else {
                            ivPatAvatar.setImageDrawable(context.resources.getDrawable(ili1.avatarResId))
                        }
                        // The sub-item count badge is only updated when the sub-item has an icon.
                        // Its text comes from getChildCountText if present, otherwise from a
                        // positive childCount, and otherwise the badge is hidden.
                        if (ili1.getChildCountText(context) != null) {
                            tvPatCount.text = ili1.getChildCountText(context)
                            tvPatCount.visibility = View.VISIBLE
                        } else if (ili1.childCount > 0) {
                            tvPatCount.text = " " + (ili1.childCount + 1) + " "
                            tvPatCount.visibility = View.VISIBLE
                        } else {
                            tvPatCount.visibility = View.GONE
                        }
                        ivPatAvatar.visibility = View.VISIBLE
                    } else {
                        ivPatAvatar.visibility = View.GONE
                    }
                    // Tinted like the row avatar, but both the background and the icon also get
                    // AppConst.colorAlphaExpPatPart as alpha. As in the row, a color value set
                    // after colorCode overrides it.
                    if (ili1.colorCode != -1) {
                        val drawable = context.resources.getDrawable(ili1.avatarLayoutResId)
                        if (drawable != null) {
                            drawable.setColorFilter(AppConst.colorList[ili1.colorCode], PorterDuff.Mode.SRC_ATOP)
                            llPatAvatar.background = drawable
                            llPatAvatar.background.alpha = AppConst.colorAlphaExpPatPart
                            ivPatAvatar.setAlpha(AppConst.colorAlphaExpPatPart)
                        }
                    }
                    if (ili1.color != -1) {
                        val drawable = context.resources.getDrawable(ili1.avatarLayoutResId)
                        if (drawable != null) {
                            drawable.setColorFilter(ili1.color, PorterDuff.Mode.SRC_ATOP)
                            llPatAvatar.background = drawable
                            llPatAvatar.background.alpha = AppConst.colorAlphaExpPatPart
                            ivPatAvatar.setAlpha(AppConst.colorAlphaExpPatPart)
                        }
                    }
                    holder.llSubItems.addView(v[i])

                    i++
                }
            } else {
                holder.llSubItems.visibility = View.GONE
            }
        }
        // Rows at or after the previously bound position slide up from the bottom, and rows before
        // it come down from the top. This matches the scroll direction, since scrolling down binds
        // rising positions.
        if (AppSett.animationEnabled) {
            val animation: Animation
            if (position.compareTo(lastPosition) >= 0) {
                animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom)
            } else {
                animation = AnimationUtils.loadAnimation(context, R.anim.down_from_top)
            }
            holder.itemView.startAnimation(animation)
            lastPosition = position
            // The progress fill also runs rise_to_right, but only when the bar is shown.
            if (ili.progress >= 0) {
                val animation2 = AnimationUtils.loadAnimation(context, R.anim.rise_to_right)
                holder.llFull.startAnimation(animation2)
            }
        }
    }

    /**
     * Reflects the list last given to the constructor or setItems.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returning false tells SimpleAdapter that no custom binding was done, so it applies its
     * default binding for every view.
     */
    override fun setViewValue(view: View, data: Any, textRepresentation: String): Boolean {
        return false
    }
}
