/*
 * Binds a list of ItemFuelType entries to item_fueltype cards in a RecyclerView, in the same way
 * as the expense list. The ViewHolder caches the child views at creation. onBindViewHolder sets
 * the name and the PARSE text and tints a round avatar by tank number. When
 * AppSett.animation_enabled is set, it also slides the card in, with the direction chosen by
 * comparing the position with lastPosition.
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
import kb2.soft.carexpenses.obj.ItemFuelType;

public class RecyclerViewAdapterFuelTypes extends RecyclerView.Adapter<RecyclerViewAdapterFuelTypes.ViewHolder> implements SimpleAdapter.ViewBinder {
    private Context context;
    private List<ItemFuelType> FUELTYPES;
    /**
     * Last animated position, kept between binds so the next bind can compare against it.
     */
    private int lastPosition=0;

    public RecyclerViewAdapterFuelTypes(Context context, List<ItemFuelType> values) {
        this.context = context;
        this.FUELTYPES = values;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final CardView cvFuelType;
        public final TextView tvFuelTypeName;
        public final TextView tvFuelTypeParse;
        public final FrameLayout rlFuelTypeAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            cvFuelType = (CardView) view.findViewById(R.id.cvFuelType);
            tvFuelTypeName = (TextView) view.findViewById(R.id.tvFuelTypeName);
            tvFuelTypeParse = (TextView) view.findViewById(R.id.tvFuelTypeParse);
            rlFuelTypeAvatar = (FrameLayout) view.findViewById(R.id.rlFuelTypeAvatar);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fueltype, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Clears any running entry animation so it does not follow the view into its next use.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ItemFuelType FUELTYPE = FUELTYPES.get(position);

        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only position 0 gets a top margin, so cards stack without gaps and only the top of the
        // list is spaced; bottom margins are always 0.
        cardParams.setMargins(valueInPixels,position==0?valueInPixels:0,valueInPixels,0);
        holder.cvFuelType.setLayoutParams(cardParams);

        holder.tvFuelTypeName.setText(FUELTYPE.NAME);
        holder.tvFuelTypeParse.setText(FUELTYPE.PARSE);
        // PARSE is hidden when it is an empty string, while the name always shows.
        holder.tvFuelTypeParse.setVisibility(FUELTYPE.PARSE.length()>0?View.VISIBLE : View.GONE);

        int color;
        // Only TANK_NUMB equal to 1 gets color_fuel_0; every other value, 0 or 2 for instance,
        // gets color_fuel_1.
        if(FUELTYPE.TANK_NUMB==1)
            color = AppConst.color_fuel_0;
        else
            color = AppConst.color_fuel_1;

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if(dr!=null){
            dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            holder.rlFuelTypeAvatar.setBackground(dr);
        }

        Animation animation;
        if(AppSett.animation_enabled) {
            // Binding at or after the last animated position slides up, and an earlier one slides
            // down; after binding 4, position 3 slides down from the top.
            if (position >= lastPosition) {
                animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            } else {
                animation = AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            }
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public int getItemCount() {
        return FUELTYPES.size();
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        return false;
    }
}
