/*
 * Declares what a list row reads from an item: title and subtitles, avatar as a string, resource
 * or drawable with its size and layout, colours, progress, child count and sub-items.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public interface ItemListInterface {

	String getTitle();

	String getSubTitle();

	String getAvatarString();

	int getImageCount();

	int getColor();

	int getColorCode();

	int getId();

	int getChildCount();

	String getChildCountText(Context context);

	String [] getSubTitles(Context context);

	boolean[] getSubTitleHighLight();

	int getAvatarResId();

	int getItemModificator();

	Drawable getAvatarDrawable(Context context);

	String getAvatarResBase();

	int getAvatarSizeInPx(Context context);

	int getAvatarLayoutResId();

	int getProgress();

	/**
	 * A raw ArrayList, so elements come out as Object and callers must cast them.
	 */
	ArrayList getSubItems();

	int getPeriodWhen();
}
