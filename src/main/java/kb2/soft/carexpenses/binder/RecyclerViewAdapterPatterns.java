/*
 * Binds a list of ItemPat objects to item_pattern cards in a RecyclerView. onCreateViewHolder
 * inflates the card and the nested ViewHolder caches its child views; onBindViewHolder fills them
 * from the pattern at the given position. Each optional line (expense count, mileage period, month
 * period, one-time mileage, one-time date) is shown only when its value is set and hidden
 * otherwise, so a recycled card never keeps a stale line. The avatar background takes its color
 * from the pattern's category, an icon marks the expense timing type, and lastPosition carries
 * over between binds to choose the entry animation's direction.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.tool.UtilString;

public class RecyclerViewAdapterPatterns extends RecyclerView.Adapter<RecyclerViewAdapterPatterns.ViewHolder> implements SimpleAdapter.ViewBinder {

    /**
     * Position of the most recently animated card; starts at 0 and changes only while animations
     * are enabled.
     */
    private int lastPosition = 0;
    private Context context;
    /**
     * Held by reference, so binding and item count read the caller's list as it is when they run.
     */
    private List<ItemPat> PATTERNS;

    public RecyclerViewAdapterPatterns (Context context, List<ItemPat> pats) {
        this.context = context;
        this.PATTERNS = pats;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pattern, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewAdapterPatterns.ViewHolder holder) {
        // Clears the entry animation so a recycled card does not keep playing it.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewAdapterPatterns.ViewHolder holder, int position) {

        ItemPat PATTERN = PATTERNS.get(position);

        final int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top margin only on the first card: with 8 px, position 0 gets (8, 8, 8, 0) and others
        // (8, 0, 8, 0).
        cardParams.setMargins(valueInPixels, position == 0 ? valueInPixels : 0, valueInPixels, 0);
        holder.cvPattern.setLayoutParams(cardParams);

        holder.tvPatternName.setText(PATTERN.NAME);

        if (PATTERN.COUNT_EXP > 0) {
            holder.tvPatternCount.setVisibility(View.VISIBLE);
            // The count is padded with spaces, so 3 shows as " 3 ".
            holder.tvPatternCount.setText(" " + String.valueOf(PATTERN.COUNT_EXP) + " ");
        } else {
            holder.tvPatternCount.setVisibility(View.GONE);
        }

        if (PATTERN.PERIOD_MILEAGE > 0) {
            holder.tvPatternPeriodMileage.setVisibility(View.VISIBLE);
            // Built from the pat_every string, the number and the user's mileage unit, e.g. 10000
            // becomes that word, then 10000, then the unit.
            holder.tvPatternPeriodMileage.setText(context.getResources().getString(R.string.pat_every) + " " + String.valueOf(PATTERN.PERIOD_MILEAGE) + " " + AppSett.unit_mileage);
        } else {
            holder.tvPatternPeriodMileage.setVisibility(View.GONE);
        }

        if (PATTERN.PERIOD_MONTH > 0) {
            holder.tvPatternPeriodMonth.setVisibility(View.VISIBLE);
            // The month count is passed twice: once to choose the plural form and once as the
            // format argument inserted into it.
            holder.tvPatternPeriodMonth.setText(context.getResources().getString(R.string.pat_every) + " " + context.getResources().getQuantityString(R.plurals.pat_period_month, PATTERN.PERIOD_MONTH, PATTERN.PERIOD_MONTH));
        } else {
            holder.tvPatternPeriodMonth.setVisibility(View.GONE);
        }

        if (PATTERN.PERIOD_MILEAGE_ONCE > 0) {
            holder.tvPatternPeriodMileageOnce.setVisibility(View.VISIBLE);
            // One-time mileage uses the same number-plus-unit form as the repeating mileage
            // period, prefixed with its own label.
            holder.tvPatternPeriodMileageOnce.setText(context.getResources().getString(R.string.pat_add_period_once_mileage) + " " + String.valueOf(PATTERN.PERIOD_MILEAGE_ONCE) + " " + AppSett.unit_mileage);
        } else {
            holder.tvPatternPeriodMileageOnce.setVisibility(View.GONE);
        }

        // Controlled by a flag rather than a value check, since a date has no zero; the date is
        // formatted with the user's date format and separator.
        if (PATTERN.PERIOD_DATE_ONCE_EXIST) {
            holder.tvPatternPeriodDateOnce.setVisibility(View.VISIBLE);
            holder.tvPatternPeriodDateOnce.setText(context.getResources().getString(R.string.pat_add_period_once_date) + " " + UtilString.DateFormat(PATTERN.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        } else {
            holder.tvPatternPeriodDateOnce.setVisibility(View.GONE);
        }

        int resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());
        // The avatar index is added to the id of ic_cat_00, so index n shows the drawable whose id
        // is n higher; resId is reused below for the type icon.
        holder.ivPatternAvatar.setImageResource(PATTERN.AVATAR + resId);

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // The color comes from the pattern's category, so CAT must be set and its COLOR must
            // be a valid index into AppConst.color_list.
            dr.setColorFilter(AppConst.color_list[PATTERN.CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlPatternAvatar.setBackground(dr);
        }

        if (AppSett.animation_enabled) {
            // Forward binds (position at or after the last animated one) use up_from_bottom; after
            // position 5, binding 4 uses down_from_top.
            Animation animation = AnimationUtils.loadAnimation(context, position >= lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

        // Maps the timing type to its icon: 0 once, 1 spread over a range, 2 after, 4 before.
        switch (PATTERN.EXPENSE_WHEN) {
            case 0: //once
                resId = R.drawable.ic_type_once;
                break;
            case 1: //range
                resId = R.drawable.ic_type_spread;
                break;
            case 2: //after
                resId = R.drawable.ic_type_after;
                break;
            case 4: //before
                resId = R.drawable.ic_type_before;
                break;
            default:
                break;
        }
        holder.ivPatPeriodType.setImageDrawable(context.getResources().getDrawable(resId));
        holder.ivPatPeriodType.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        // Type 0 still gets its icon set, but the view is hidden, so only the timing types other
        // than once are marked on the card.
        if (PATTERN.EXPENSE_WHEN != 0) {
            holder.ivPatPeriodType.setVisibility(View.VISIBLE);
        } else {
            holder.ivPatPeriodType.setVisibility(View.GONE);
        }

        if (PATTERN.IMAGES.size() > 0) {
            // One image shows ic_image, two or more ic_images, none hides the marker.
            holder.ivPatImageExist.setImageResource(PATTERN.IMAGES.size() == 1 ? R.drawable.ic_image : R.drawable.ic_images);
            holder.ivPatImageExist.setVisibility(View.VISIBLE);
            holder.ivPatImageExist.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.ivPatImageExist.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean setViewValue(View view, Object o, String s) {
        // Returning false lets a SimpleAdapter using this binder apply its own default binding.
        return false;
    }

    @Override
    public int getItemCount() {
        return PATTERNS.size();
    }

    /**
     * Holds the views of one item_pattern card, found once when the holder is created so each bind
     * reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CardView cvPattern;
        public final TextView tvPatternName;
        public final TextView tvPatternPeriodMileage;
        public final TextView tvPatternPeriodMonth;
        public final TextView tvPatternPeriodMileageOnce;
        public final TextView tvPatternPeriodDateOnce;
        public final TextView tvPatternCount;
        public final ImageView ivPatternAvatar;
        public final ImageView ivPatPeriodType;
        public final ImageView ivPatImageExist;
        public final FrameLayout rlPatternAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvPattern = (CardView) view.findViewById(R.id.cvPattern);

            tvPatternName = (TextView) view.findViewById(R.id.tvPatternName);
            tvPatternPeriodMileage = (TextView) view.findViewById(R.id.tvPatternPeriodMileage);
            tvPatternPeriodMonth = (TextView) view.findViewById(R.id.tvPatternPeriodMonth);
            tvPatternPeriodMileageOnce = (TextView) view.findViewById(R.id.tvPatternPeriodMileageOnce);
            tvPatternPeriodDateOnce = (TextView) view.findViewById(R.id.tvPatternPeriodDateOnce);
            tvPatternCount = (TextView) view.findViewById(R.id.tvPatternCount);

            ivPatternAvatar = (ImageView) view.findViewById(R.id.ivPatternAvatar);
            ivPatPeriodType = (ImageView) view.findViewById(R.id.ivPatPeriodType);
            ivPatImageExist = (ImageView) view.findViewById(R.id.ivPatImageExist);
            rlPatternAvatar = (FrameLayout) view.findViewById(R.id.rlPatternAvatar);

        }
    }
}
