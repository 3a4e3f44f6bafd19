/*
 * Binds a list of ItemEvent objects to cards in a RecyclerView, each event with an optional target
 * date and target mileage. onBindViewHolder shows a block only when its value is positive,
 * prefixes a target with "≈ " when no matching period is set, and highlights a target that lies
 * below the latest date or mileage held in AddData.calcExp. It also caps and tints a progress bar,
 * picks an avatar icon by its offset from ic_cat_00, and tints the avatar's round background from
 * AppConst.color_list. lastPosition holds the only state shared between binds and sets the
 * direction of the entry animation.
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
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemEvent;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class RecyclerViewAdapterEvents extends RecyclerView.Adapter<RecyclerViewAdapterEvents.ViewHolder>
        implements SimpleAdapter.ViewBinder {

    private Context context;
    /**
     * Kept by reference, not copied; it is read on every bind and by getItemCount.
     */
    private List<ItemEvent> EVENTS;
    /**
     * Position of the last animated bind; it changes only while AppSett.animation_enabled is set.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterEvents(Context mContext, List<ItemEvent> EVENTS) {
        this.context = mContext;
        this.EVENTS = EVENTS;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerViewAdapterEvents.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_event, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        // Clears a running entry animation so a recycled view does not start its next bind
        // mid-animation.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterEvents.ViewHolder holder, int position) {

        ItemEvent EVENT = EVENTS.get(position);

        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Reset on each bind because holders are recycled: only position 0 gets a top margin, and
        // a holder moving from position 0 to any other position loses it.
        cardParams.setMargins(valueInPixels, (position == 0) ? valueInPixels : 0, valueInPixels, 0);
        holder.cvEvent.setLayoutParams(cardParams);

        holder.tvEventNote.setText(EVENT.NOTE);
        // An empty note hides its view with GONE so the card takes up no space for it; this is set
        // on every bind because the holder may have shown a note before.
        holder.tvEventNote.setVisibility((EVENT.NOTE.length() > 0) ? View.VISIBLE : View.GONE);

        // A count of zero or less hides the view; a positive count is padded with spaces, e.g. 3
        // becomes " 3 ".
        if (EVENT.COUNT_EXP > 0) {
            holder.tvEventCount.setVisibility(View.VISIBLE);
            holder.tvEventCount.setText(" " + String.valueOf(EVENT.COUNT_EXP) + " ");
        } else {
            holder.tvEventCount.setVisibility(View.GONE);
        }

        // A PERIOD_FUTURE_DATE of zero or less means there is no date target, so both date views
        // are hidden.
        if (EVENT.PERIOD_FUTURE_DATE > 0) {
            holder.tvEventDate.setVisibility(View.VISIBLE);
            // The "≈ " prefix appears only when neither PERIOD_MONTH nor PERIOD_DATE_ONCE is
            // positive.
            holder.tvEventDate.setText((((EVENT.PERIOD_MONTH <= 0) && (EVENT.PERIOD_DATE_ONCE <= 0)) ? "≈ " : "") +
                    UtilString.DateFormat(UtilCalendar.getDate(EVENT.PERIOD_FUTURE_DATE), AppSett.date_format, AppSett.date_separator));
            // Uses DIFF_DATE when it is positive, otherwise the negation of DIFF_DATE_NEG,
            // otherwise 0. Only the absolute value reaches the text: DIFF_DATE 0 with
            // DIFF_DATE_NEG 12 gives -12, which is shown as the plural form for 12 days.
            int diff_day_visible = 0;
            if (EVENT.DIFF_DATE > 0) {
                diff_day_visible = EVENT.DIFF_DATE;
            } else if (EVENT.DIFF_DATE_NEG > 0) {
                diff_day_visible = -EVENT.DIFF_DATE_NEG;
            }
            holder.tvEventDateDiff.setVisibility(View.VISIBLE);
            holder.tvEventDateDiff.setText((((EVENT.PERIOD_MONTH <= 0) && (EVENT.PERIOD_DATE_ONCE <= 0)) ? "≈ " : "") +
                    context.getResources().getQuantityString(R.plurals.plural_days, Math.abs(diff_day_visible), Math.abs(diff_day_visible)));
            // AddData.calcExp must be set before binding. A target date earlier than its
            // ALL_LAST_DATE gets the error background and highlight text; otherwise both colors
            // are reset, which recycled holders need.
            if (EVENT.PERIOD_FUTURE_DATE < AddData.calcExp.ALL_LAST_DATE) {
                holder.tvEventDateDiff.setBackgroundColor(context.getResources().getColor(R.color.color_error));
                holder.tvEventDateDiff.setTextColor(AppConst.color_text_highlight);
            } else {
                holder.tvEventDateDiff.setBackgroundColor(context.getResources().getColor(R.color.color_transparent));
                holder.tvEventDateDiff.setTextColor(AppConst.color_text_medium);
            }
        } else {
            holder.tvEventDate.setVisibility(View.GONE);
            holder.tvEventDateDiff.setVisibility(View.GONE);
        }

        if (EVENT.PERIOD_FUTURE_MILEAGE > 0) {
            holder.tvEventMileage.setVisibility(View.VISIBLE);
            // The "≈ " prefix follows the same rule as the date, but checks PERIOD_MILEAGE and
            // PERIOD_MILEAGE_ONCE.
            holder.tvEventMileage.setText((((EVENT.PERIOD_MILEAGE <= 0) && (EVENT.PERIOD_MILEAGE_ONCE <= 0)) ? "≈ " : "") +
                    UtilString.FloatFormatString(EVENT.PERIOD_FUTURE_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
            holder.tvEventMileageDiff.setVisibility(View.VISIBLE);
            // DIFF_MILEAGE is formatted as it stands, so unlike the day count its sign is kept.
            holder.tvEventMileageDiff.setText((((EVENT.PERIOD_MILEAGE <= 0) && (EVENT.PERIOD_MILEAGE_ONCE <= 0)) ? "≈ " : "") +
                    UtilString.FloatFormatString(EVENT.DIFF_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
            // A target mileage below AddData.calcExp.ALL_LAST_MILEAGE is highlighted; otherwise
            // the colors are reset for recycled holders.
            if (EVENT.PERIOD_FUTURE_MILEAGE < AddData.calcExp.ALL_LAST_MILEAGE) {
                holder.tvEventMileageDiff.setBackgroundColor(context.getResources().getColor(R.color.color_error));
                holder.tvEventMileageDiff.setTextColor(AppConst.color_text_highlight);
            } else {
                holder.tvEventMileageDiff.setBackgroundColor(context.getResources().getColor(R.color.color_transparent));
                holder.tvEventMileageDiff.setTextColor(AppConst.color_text_medium);
            }
        } else {
            holder.tvEventMileage.setVisibility(View.GONE);
            holder.tvEventMileageDiff.setVisibility(View.GONE);
        }


        // Progress is capped at 100, e.g. a PROGRESS of 130 fills the bar completely.
        holder.pbProgress.setProgress((EVENT.PROGRESS <= 100) ? EVENT.PROGRESS : 100);

        // At 90 or more the bar takes the error color. Both branches set the filter, so a recycled
        // bar never keeps the previous event's tint.
        if (EVENT.PROGRESS >= 90) {
            holder.pbProgress.getProgressDrawable()
                    .setColorFilter(context.getResources().getColor(R.color.color_error), PorterDuff.Mode.SRC_IN);
        } else {
            holder.pbProgress.getProgressDrawable()
                    .setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_IN);
        }

        // avatar drawables are numbered consecutively after ic_cat_00
        int resId = context.getResources().getIdentifier("ic_cat_00", "drawable", context.getPackageName());
        // The id is looked up by name on every bind, and AVATAR is used as an offset, e.g. 3
        // selects the id three above ic_cat_00. AVATAR must therefore stay within the range of
        // numbered drawables.
        holder.ivEventAvatar.setImageResource(EVENT.AVATAR + resId);
        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // EVENT.COLOR must be a valid index into AppConst.color_list; SRC_ATOP tints only the
            // drawn round shape.
            dr.setColorFilter(AppConst.color_list[EVENT.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlEventAvatar.setBackground(dr);
        }

        if (AppSett.animation_enabled) {
            // A position at or past lastPosition (e.g. 5 after 4) slides up from the bottom; a
            // lower one (e.g. 3 after 10) slides down from the top.
            Animation animation = (position >= lastPosition) ?
                    AnimationUtils.loadAnimation(context, R.anim.up_from_bottom) :
                    AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public int getItemCount() {
        return EVENTS.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CardView cvEvent;
        public final TextView tvEventCount;
        public final TextView tvEventNote;
        public final TextView tvEventDate;
        public final TextView tvEventMileage;
        public final TextView tvEventDateDiff;
        public final TextView tvEventMileageDiff;
        public final ImageView ivEventAvatar;
        public final FrameLayout rlEventAvatar;
        public final ProgressBar pbProgress;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvEvent = (CardView) view.findViewById(R.id.cvEvent);
            tvEventCount = (TextView) view.findViewById(R.id.tvEventCount);
            tvEventNote = (TextView) view.findViewById(R.id.tvEventNote);
            tvEventDate = (TextView) view.findViewById(R.id.tvEventDate);
            tvEventMileage = (TextView) view.findViewById(R.id.tvEventMileage);
            tvEventDateDiff = (TextView) view.findViewById(R.id.tvEventDateDiff);
            tvEventMileageDiff = (TextView) view.findViewById(R.id.tvEventMileageDiff);
            ivEventAvatar = (ImageView) view.findViewById(R.id.ivEventAvatar);
            rlEventAvatar = (FrameLayout) view.findViewById(R.id.rlEventAvatar);
            pbProgress = (ProgressBar) view.findViewById(R.id.pbProgress);

        }

    }

    @Override
    public boolean setViewValue(View view, Object obj, String value) {
        return false;
    }

}
