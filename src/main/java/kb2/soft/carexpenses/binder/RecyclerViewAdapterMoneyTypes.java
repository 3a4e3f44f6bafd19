/*
 * Binds a list of ItemMoneyType entries to item_moneytype cards in a RecyclerView, in the same way
 * as the other list adapters. The ViewHolder caches the child views. onBindViewHolder shows the
 * name and unit, builds a conversion line from the type's values and the app currency, and tints
 * the avatar with a fixed colour. lastPosition is shared between binds to choose the slide-in
 * direction while AppSett.animation_enabled is on.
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
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemMoneyType;

public class RecyclerViewAdapterMoneyTypes extends RecyclerView.Adapter<RecyclerViewAdapterMoneyTypes.ViewHolder> implements SimpleAdapter.ViewBinder {
    private Context context;
    private List<ItemMoneyType> MONEYTYPES;
    /**
     * Last animated position, compared with each new bind to pick the animation direction.
     */
    private int lastPosition=0;

    public RecyclerViewAdapterMoneyTypes(Context context, List<ItemMoneyType> values) {
        this.context = context;
        this.MONEYTYPES = values;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final CardView cvMoneyType;
        public final TextView tvMoneyTypeName;
        public final TextView tvMoneyTypeUnit;
        public final TextView tvMoneyTypeEqual;
        public final FrameLayout rlMoneyTypeAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            cvMoneyType = (CardView) view.findViewById(R.id.cvMoneyType);
            tvMoneyTypeName = (TextView) view.findViewById(R.id.tvMoneyTypeName);
            tvMoneyTypeUnit = (TextView) view.findViewById(R.id.tvMoneyTypeUnit);
            tvMoneyTypeEqual = (TextView) view.findViewById(R.id.tvMoneyTypeEqual);
            rlMoneyTypeAvatar = (FrameLayout) view.findViewById(R.id.rlMoneyTypeAvatar);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moneytype, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Clears any unfinished entry animation when the card leaves the window.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ItemMoneyType MONEYTYPE = MONEYTYPES.get(position);

        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin on the first card only; side margins on every card.
        cardParams.setMargins(valueInPixels,position==0?valueInPixels:0,valueInPixels,0);
        holder.cvMoneyType.setLayoutParams(cardParams);

        holder.tvMoneyTypeName.setText(MONEYTYPE.NAME);
        holder.tvMoneyTypeUnit.setText(MONEYTYPE.UNIT);

        // currency unit goes before the value when ORDER_CURRENCY is 0, after it otherwise
        String s = "";
        // The left side states EQUAL in the money type's own UNIT. The right side states
        // EQUAL_ORIG in the app currency, placed by the current vehicle's ORDER_CURRENCY rather
        // than the type's. Type order 0 with vehicle order 1 yields "UNIT EQUAL = EQUAL_ORIG
        // unit_currency".
        if(MONEYTYPE.ORDER_CURRENCY==0)
            s += MONEYTYPE.UNIT+ " ";
        // String.valueOf gives plain text without the AppSett digit separators that the expense
        // list applies to its amounts.
        s+= String.valueOf(MONEYTYPE.EQUAL);
        if(MONEYTYPE.ORDER_CURRENCY!=0)
            s += " "+ MONEYTYPE.UNIT;
        s+=" = ";
        if(AddData.CURRENT_VEH.ORDER_CURRENCY==0)
            s+= AppSett.unit_currency + " ";
        s+= String.valueOf(MONEYTYPE.EQUAL_ORIG);
        if(AddData.CURRENT_VEH.ORDER_CURRENCY!=0)
            s += " "+ AppSett.unit_currency;
        holder.tvMoneyTypeEqual.setText(s);

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if(dr!=null){
            // Every money type gets the same selection-coloured avatar, unlike fuel types, which
            // are tinted by tank.
            dr.setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_ATOP);
            holder.rlMoneyTypeAvatar.setBackground(dr);
        }

        Animation animation;
        if(AppSett.animation_enabled) {
            // Slides up when the position is at or after the last animated one and down otherwise;
            // after binding 2, binding 5 slides up.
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
        return MONEYTYPES.size();
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        return false;
    }
}
