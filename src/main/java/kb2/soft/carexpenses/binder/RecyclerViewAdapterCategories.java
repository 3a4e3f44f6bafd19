/*
 * Binds a list of ItemCat objects to category cards in a RecyclerView. onCreateViewHolder inflates
 * item_category, and the ViewHolder looks up its child views once so later binds reuse them.
 * onBindViewHolder then fills in the name, the comment, a one-letter avatar on a round background
 * tinted from AppConst.color_list, and margins that depend on the position. When
 * AppSett.animation_enabled is set, each bind starts an entry animation whose direction comes from
 * lastPosition, the only state shared between binds; detaching a view clears that animation.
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
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemCat;

public class RecyclerViewAdapterCategories extends RecyclerView.Adapter<RecyclerViewAdapterCategories.ViewHolder>
        implements SimpleAdapter.ViewBinder {

    private Context context;
    /**
     * Kept by reference, not copied; getItemCount and onBindViewHolder read it directly on every
     * call.
     */
    private List<ItemCat> CATS;
    /**
     * Position of the last animated bind, used to pick the animation direction; it starts at 0 and
     * changes only while animations are enabled.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterCategories(Context mContext, List<ItemCat> CATS) {
        this.context = mContext;
        this.CATS = CATS;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerViewAdapterCategories.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        // Stops an unfinished entry animation so the view does not carry it into its next bind
        // after being recycled.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterCategories.ViewHolder holder, int position) {

        ItemCat CAT = CATS.get(position);

        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are set again on every bind because holders are recycled: only position 0 gets a
        // top margin, so a holder that last showed the first card loses that margin when it is
        // rebound to, say, position 7.
        cardParams.setMargins(valueInPixels, (position == 0) ? valueInPixels : 0, valueInPixels, 0);
        holder.cvCategory.setLayoutParams(cardParams);

        holder.tvCategoryName.setText(CAT.NAME);
        holder.tvCategoryComment.setText(CAT.COMMENT);

        // An empty name shows "?"; any other name shows its first character, e.g. "Fuel" gives
        // "F".
        holder.tvCategoryAvatar.setText((CAT.NAME.length() > 0) ? CAT.NAME.substring(0, 1) : "?");

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // CAT.COLOR must be a valid index into AppConst.color_list; SRC_ATOP paints the color
            // only where the round shape already draws.
            dr.setColorFilter(AppConst.color_list[CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlCategoryAvatar.setBackground(dr);
        }

        if (AppSett.animation_enabled) {
            // Binding at or past the last animated position, as when scrolling down (e.g. 5 after
            // 4), slides up from the bottom; a lower position (e.g. 3 after 10) slides down from
            // the top.
            Animation animation = (position >= lastPosition) ?
                    AnimationUtils.loadAnimation(context, R.anim.up_from_bottom) :
                    AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public int getItemCount() {
        return CATS.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CardView cvCategory;
        public final TextView tvCategoryName;
        public final TextView tvCategoryComment;
        public final TextView tvCategoryAvatar;
        public final FrameLayout rlCategoryAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvCategory = (CardView) view.findViewById(R.id.cvCategory);
            tvCategoryName = (TextView) view.findViewById(R.id.tvCategoryName);
            tvCategoryComment = (TextView) view.findViewById(R.id.tvCategoryComment);
            tvCategoryAvatar = (TextView) view.findViewById(R.id.tvCategoryAvatar);
            rlCategoryAvatar = (FrameLayout) view.findViewById(R.id.rlCategoryAvatar);

        }

    }

    @Override
    public boolean setViewValue(View view, Object obj, String value) {
        return false;
    }

}
