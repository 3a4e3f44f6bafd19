/*
 * Describes what a list row exposes for display: a title, subtitles with optional highlight flags,
 * avatar resources and drawable, progress, child count, image count, color and nested sub-items.
 * Methods that take an Android Context resolve their values at call time instead of holding them
 * as fields.
 */
package kb2.soft.carexpenses.interfaces

import android.content.Context
import android.graphics.drawable.Drawable

interface ItemListInterface {
    var id: Int
    var title: String
    var subTitle: String
    val subTitleHighLight: BooleanArray?
    fun getSubTitles(context: Context): Array<String>?
    val avatarResBase: String?

    @Suppress("unused")
    var avatarResId: Int

    fun getAvatarSizeInPx(context: Context): Int
    fun getAvatarDrawable(context: Context): Drawable?
    var progress: Float
    var childCount: Int
    fun getChildCountText(context: Context): String?
    val avatarLayoutResId: Int

    @Suppress("unused")
    val colorCode: Int
    var color: Int
    val imageCount: Int
    val itemModificator: Int
    val avatarString: String?
    val periodWhen: Int
    /**
     * The list may be null, so callers must check it.
     */
    val subItems: List<ItemListInterface>?
}
