/*
 * Binds a list of ItemPart objects to item_part cards in a RecyclerView. onCreateViewHolder
 * inflates the card and the nested ViewHolder caches its child views; onBindViewHolder fills them
 * from the part at the given position with name, comment, expense count, a category avatar on a
 * square background, a wear progress bar and an image marker. The lastPosition field carries over
 * from one bind to the next to choose whether a card slides in from below or above, and
 * onViewDetachedFromWindow clears that animation.
 */
package kb2.soft.carexpenses.binder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemPart;

public class RecyclerViewAdapterParts extends RecyclerView.Adapter<RecyclerViewAdapterParts.ViewHolder> implements SimpleAdapter.ViewBinder {

    /**
     * Position of the most recently animated card; compared with each new position to choose the
     * slide direction, and updated only when animations are enabled.
     */
    private int lastPosition = 0;
    private Context context;
    /**
     * Kept by reference, so item count and binding follow the caller's current list.
     */
    private List<ItemPart> PARTS;

    public RecyclerViewAdapterParts (Context context, List<ItemPart> parts) {
        this.context = context;
        this.PARTS = parts;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_part, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewAdapterParts.ViewHolder holder) {
        // Clears the entry animation so a recycled card does not keep playing it.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewAdapterParts.ViewHolder holder, int position) {

        ItemPart PART = PARTS.get(position);

        final int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top margin only on the first card: with a margin of 8 px, position 0 gets (8, 8, 8, 0)
        // and later positions (8, 0, 8, 0).
        cardParams.setMargins(valueInPixels, position == 0 ? valueInPixels : 0, valueInPixels, 0);
        holder.cvPart.setLayoutParams(cardParams);

        holder.tvPartName.setText(PART.NAME);

        holder.tvPartComment.setText(PART.COMMENT);

        if (PART.COUNT_EXP > 0) {
            holder.tvPartCount.setVisibility(View.VISIBLE);
            // The count is padded with a space on each side, so 12 becomes " 12 "; zero or
            // negative hides the view.
            holder.tvPartCount.setText(" " + String.valueOf(PART.COUNT_EXP) + " ");
        } else {
            holder.tvPartCount.setVisibility(View.GONE);
        }

        int resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());
        // The avatar index is added to the resource id of ic_cat_00, so index 0 shows ic_cat_00
        // and index n shows the drawable whose id is n higher.
        holder.ivPartAvatar.setImageResource(PART.AVATAR + resId);

        // Every part uses the same selection color for its square background, unlike notes and
        // patterns, which take a per-item color.
        int color_part = AppConst.color_selection;
        Drawable dr = context.getResources().getDrawable(R.drawable.square_layout);
        if (dr != null) {
            dr.setColorFilter(color_part, PorterDuff.Mode.SRC_ATOP);
            holder.rlPartAvatar.setBackground(dr);
        }

        // The wear bar appears only for a reusable part (REUSABLE exactly 1) with a positive
        // recycle mileage; any other combination hides it.
        if (PART.REUSABLE == 1 && PART.RECYCLE_MILEAGE > 0) {
            holder.pbProgress.setVisibility(View.VISIBLE);
            // Values above 100 are clamped, so a DEPRECIATION of 130 shows as 100.
            holder.pbProgress.setProgress(PART.DEPRECIATION <= 100 ? PART.DEPRECIATION : 100);
            // From 90 upward the bar takes the error color, so 89 keeps the selection color and 95
            // turns to the error color.
            if (PART.DEPRECIATION >= 90 ) {
                holder.pbProgress.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.color_error), PorterDuff.Mode.SRC_IN );
            } else {
                holder.pbProgress.getProgressDrawable().setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_IN);
            }
        } else {
            holder.pbProgress.setVisibility(View.GONE);
        }

        if (PART.IMAGES.size() > 0) {
            // One image shows ic_image, two or more ic_images, none hides the marker; the icon is
            // multiplied with the hint color.
            holder.ivPartImageExist.setImageResource(PART.IMAGES.size() == 1 ? R.drawable.ic_image : R.drawable.ic_images);
            holder.ivPartImageExist.setVisibility(View.VISIBLE);
            holder.ivPartImageExist.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.ivPartImageExist.setVisibility(View.GONE);
        }

        if (AppSett.animation_enabled) {
            // Binding a position at or after the last animated one slides up from the bottom; an
            // earlier position slides down from the top.
            Animation animation = (position >= lastPosition) ? AnimationUtils.loadAnimation(context, R.anim.up_from_bottom) : AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public boolean setViewValue(View view, Object o, String s) {
        // Returning false leaves binding to a SimpleAdapter's default handling when this binder is
        // used there.
        return false;
    }

    @Override
    public int getItemCount() {
        return PARTS.size();
    }

    /**
     * Holds the views of one item_part card, found once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CardView cvPart;

        public final TextView tvPartName;
        public final TextView tvPartCost;
        public final TextView tvPartComment;
        public final TextView tvPartCount;

        public final ImageView ivPartAvatar;
        public final ImageView ivPartImageExist;
        public final FrameLayout rlPartAvatar;

        public final ProgressBar pbProgress;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvPart = (CardView) view.findViewById(R.id.cvPart);

            tvPartName = (TextView) view.findViewById(R.id.tvPartName);
            tvPartCost = (TextView) view.findViewById(R.id.tvPartCost);
            tvPartComment = (TextView) view.findViewById(R.id.tvPartComment);
            tvPartCount = (TextView) view.findViewById(R.id.tvPartCount);

            ivPartAvatar = (ImageView) view.findViewById(R.id.ivPartAvatar);
            ivPartImageExist = (ImageView) view.findViewById(R.id.ivPartImageExist);
            rlPartAvatar = (FrameLayout) view.findViewById(R.id.rlPartAvatar);

            pbProgress = (ProgressBar) view.findViewById(R.id.pbProgress);

        }
    }
}
