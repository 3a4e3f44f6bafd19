/*
 * Binds a list of ItemExp expenses to cards in a RecyclerView, one inflated item_sub_expense
 * layout per row. onCreateViewHolder inflates a card and its ViewHolder caches the child views.
 * onBindViewHolder then fills them from the expense at that position: the first pattern supplies
 * the name, avatar and tint, further patterns and the parts become small rows of inflated icons,
 * and text fields hide when empty or zero. Formatting reads the global AppSett settings and
 * AddData.CURRENT_VEH on every bind. lastPosition carries over between binds so the entry
 * animation can follow the scroll direction.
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.tool.UtilString;

public class RecyclerViewAdapterExpenses extends RecyclerView.Adapter<RecyclerViewAdapterExpenses.ViewHolder> implements SimpleAdapter.ViewBinder {
    private Context context;
    /**
     * Backing list, kept as passed in with no copy; getItemCount and onBindViewHolder read it
     * directly, so RecyclerView sees changes to it only after the adapter is notified.
     */
    private List<ItemExp> EXPS;
    /**
     * Position of the last animated bind, compared with the next one to pick the slide direction;
     * it changes only while animations are enabled.
     */
    private int lastPosition=0;

    public RecyclerViewAdapterExpenses(Context context, List<ItemExp> values) {
        this.context = context;
        this.EXPS = values;
    }

    /**
     * Looks up every child view once at creation, so rebinding a recycled card needs no
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        private final CardView cvExpense;

        final TextView tvPatName;
        final TextView tvExpDate;
        final TextView tvExpMileage;
        final TextView tvExpCostTotal;
        final TextView tvExpName;
        final ImageView ivExpenseAvatar;
        final ImageView ivExpImageExist;
        final FrameLayout rlExpenseAvatar;
        final LinearLayout llPatterns;
        final LinearLayout llParts;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvExpense = (CardView) view.findViewById(R.id.cvExpense);

            tvPatName = (TextView) view.findViewById(R.id.tvPatName);
            tvExpDate = (TextView) view.findViewById(R.id.tvExpDate);
            tvExpMileage = (TextView) view.findViewById(R.id.tvExpMileage);
            tvExpCostTotal = (TextView) view.findViewById(R.id.tvExpCostTotal);
            tvExpName = (TextView) view.findViewById(R.id.tvExpName);
            ivExpenseAvatar = (ImageView) view.findViewById(R.id.ivExpenseAvatar);
            ivExpImageExist = (ImageView) view.findViewById(R.id.ivExpImageExist);
            rlExpenseAvatar = (FrameLayout) view.findViewById(R.id.rlExpenseAvatar);
            llPatterns = (LinearLayout) view.findViewById(R.id.llPatterns);
            llParts = (LinearLayout) view.findViewById(R.id.llParts);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_expense, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops any slide-in animation still running, so a card leaving the window does not carry
        // it into its next bind.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ItemExp EXP = EXPS.get(position);

        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left and right margins always apply, the top margin only on the first card and the
        // bottom margin never, so only the top edge of the list gets a gap; with an 8px margin,
        // position 0 gets (8,8,8,0) and position 5 gets (8,0,8,0).
        cardParams.setMargins(valueInPixels,position==0?valueInPixels:0,valueInPixels,0);
        holder.cvExpense.setLayoutParams(cardParams);
        // Entry 0 of EXPPAT_LIST is the main pattern for the name, avatar and colour; an expense
        // with an empty list makes get(0) throw here.
        holder.tvPatName.setText(EXP.EXPPAT_LIST.get(0).PAT.NAME);
        holder.tvPatName.setVisibility(EXP.EXPPAT_LIST.get(0).PAT.NAME.length()>0?View.VISIBLE : View.GONE);

        holder.tvExpDate.setText(UtilString.DateFormat(EXP.DATE_CALENDAR,AppSett.date_format,AppSett.date_separator));

        holder.tvExpMileage.setText(UtilString.FloatFormatString(EXP.MILEAGE,0,AppSett.digit_separator,AppSett.digit_thou)+" "+ AppSett.unit_mileage);
        holder.tvExpMileage.setVisibility(EXP.MILEAGE>0?View.VISIBLE : View.GONE);

        // The currency symbol comes before the amount when the current vehicle's ORDER_CURRENCY is
        // 0 and after it otherwise; the amount shown is TOTAL_COST multiplied by
        // AppSett.profit_is_positive.
        if(AddData.CURRENT_VEH.ORDER_CURRENCY==0)
            holder.tvExpCostTotal.setText(AppSett.unit_currency + " " + UtilString.FloatFormatString(AppSett.profit_is_positive*EXP.TOTAL_COST,AppSett.money_round,AppSett.digit_separator,AppSett.digit_thou));
        else
            holder.tvExpCostTotal.setText(UtilString.FloatFormatString(AppSett.profit_is_positive*EXP.TOTAL_COST,AppSett.money_round,AppSett.digit_separator,AppSett.digit_thou) + " " + AppSett.unit_currency);

        // Hidden only when the cost is exactly zero, so negative totals still show.
        holder.tvExpCostTotal.setVisibility(EXP.TOTAL_COST!=0?View.VISIBLE : View.GONE);

        holder.tvExpName.setText(EXP.NAME);
        holder.tvExpName.setVisibility(EXP.NAME.length()>0?View.VISIBLE : View.GONE);

        // avatar ids are offsets from the first category drawable
        int resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());

        // For plain expenses the pattern AVATAR is an offset from ic_cat_00. When the expense or
        // its pattern involves fuel, an AVATAR above 200 is used directly as a drawable resource
        // id, and any other value falls back to ic_cat_37.
        if(EXP.IS_FUEL==0&&EXP.EXPPAT_LIST.get(0).PAT.FUEL_INCLUDES==0)
            holder.ivExpenseAvatar.setImageResource(EXP.EXPPAT_LIST.get(0).PAT.AVATAR+resId);
        else{
            if(EXP.EXPPAT_LIST.get(0).PAT.AVATAR>200){
                Drawable dr_fuel = null;
                dr_fuel = context.getResources().getDrawable(EXP.EXPPAT_LIST.get(0).PAT.AVATAR);
                if(dr_fuel!=null)
                    holder.ivExpenseAvatar.setImageDrawable(dr_fuel);
            }
            else
                holder.ivExpenseAvatar.setImageResource(R.drawable.ic_cat_37);
        }

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if(dr!=null){
            // Tints the round background with the main pattern's category colour, with CAT.COLOR
            // used as an index into AppConst.color_list.
            dr.setColorFilter(AppConst.color_list[EXP.EXPPAT_LIST.get(0).PAT.CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlExpenseAvatar.setBackground(dr);
        }

        // A recycled holder still holds icons from its previous expense, so both icon rows are
        // cleared before they are refilled; otherwise icons would pile up.
        holder.llPatterns.removeAllViews();
        int max_count = 4;
        // Secondary patterns start at index 1 because index 0 already fills the main avatar. At
        // most three slots show (i from 1 to 3), and when there are more than four patterns the
        // third slot shows ic_cat_more_hor instead; six patterns give icons for 1 and 2 plus the
        // more icon, and patterns 4 and 5 get no icon.
        if(EXP.EXPPAT_LIST.size()>1){
            View[] pat_view = new View[EXP.EXPPAT_LIST.size()];
            ImageView pat_avatar;
            RelativeLayout pat_layout;
            for (int i = 1; i < EXP.EXPPAT_LIST.size(); i++) {
                if(i<max_count) {
                    pat_view[i] = LayoutInflater.from(context).inflate(R.layout.sub_pat, null);
                    pat_view[i].setTag(pat_view[i].getId(), i);
                    pat_avatar = (ImageView)pat_view[i].findViewById(R.id.ivPatAvatar);
                    pat_layout = (RelativeLayout)pat_view[i].findViewById(R.id.llPatAvatar);

                    int color = EXP.EXPPAT_LIST.get(i).PAT.CAT.COLOR;
                    dr = context.getResources().getDrawable(R.drawable.round_layout);
                    if(dr!=null){
                        dr.setColorFilter(AppConst.color_list[color], PorterDuff.Mode.SRC_ATOP);
                        pat_layout.setBackground(dr);
                        // The alpha is applied to the background after it is set, so it dims the
                        // tinted drawable now attached to the layout.
                        pat_layout.getBackground().setAlpha(AppConst.color_alpha_exp_pat_part);
                    }
                    int AVATAR = EXP.EXPPAT_LIST.get(i).PAT.AVATAR;
                    if(i==max_count-1&&EXP.EXPPAT_LIST.size()>max_count)
                        pat_avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cat_more_hor));
                    else
                        pat_avatar.setImageResource(resId+AVATAR);
                    pat_avatar.setAlpha(AppConst.color_alpha_exp_pat_part);
                    holder.llPatterns.addView(pat_view[i]);
                }
            }
        }

        holder.llParts.removeAllViews();
        // Parts fill up to three slots from index 0, on square backgrounds in the selection
        // colour. With more than three parts the third slot becomes the more icon, so five parts
        // show parts 0 and 1 plus the more icon; an empty part list leaves the row empty.
        max_count = 3;
        View[] pat_view = new View[EXP.EXPPART_LIST.size()];
        ImageView pat_avatar;
        RelativeLayout pat_layout;
        for (int i = 0; i < EXP.EXPPART_LIST.size(); i++) {
            if(i<max_count) {
                pat_view[i] = LayoutInflater.from(context).inflate(R.layout.sub_pat, null);
                pat_view[i].setTag(pat_view[i].getId(),i);
                pat_avatar = (ImageView)pat_view[i].findViewById(R.id.ivPatAvatar);
                pat_layout = (RelativeLayout)pat_view[i].findViewById(R.id.llPatAvatar);

                dr = context.getResources().getDrawable(R.drawable.square_layout);
                if(dr!=null){
                    dr.setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_ATOP);
                    pat_layout.setBackground(dr);
                    pat_layout.getBackground().setAlpha(AppConst.color_alpha_exp_pat_part);
                }
                int AVATAR = EXP.EXPPART_LIST.get(i).PART.AVATAR;
                if(i==max_count-1&&EXP.EXPPART_LIST.size()>max_count)
                    pat_avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cat_more_hor));
                else
                    pat_avatar.setImageResource(resId+AVATAR);
                pat_avatar.setAlpha(AppConst.color_alpha_exp_pat_part);
                holder.llParts.addView(pat_view[i]);
            }
        }

        // One image shows ic_image and two or more show ic_images; the icon is tinted by
        // multiplying it with the hint text colour.
        if(EXP.IMAGES.size()>0) {
            holder.ivExpImageExist.setImageResource(EXP.IMAGES.size() == 1 ? R.drawable.ic_image : R.drawable.ic_images);
            holder.ivExpImageExist.setVisibility(View.VISIBLE);
            holder.ivExpImageExist.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        }
        else
            holder.ivExpImageExist.setVisibility(View.GONE);

        Animation animation;
        // The direction follows scrolling: a position at or after lastPosition slides up from the
        // bottom and an earlier one slides down from the top, so after binding 7, position 8
        // slides up and position 6 slides down.
        if(AppSett.animation_enabled) {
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
    public void onViewRecycled(ViewHolder holder) {
        // Removes any long-click listener from the card, so a reused holder keeps no handler from
        // its old expense.
        holder.cvExpense.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return EXPS.size();
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        return false;
    }
}
