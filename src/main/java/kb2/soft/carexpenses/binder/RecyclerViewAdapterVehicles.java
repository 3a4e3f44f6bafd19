/*
 * Binds a list of vehicle records to card rows in a RecyclerView. onCreateViewHolder inflates the
 * card layout, and ViewHolder looks up the child views once. onBindViewHolder then fills those
 * views from the vehicle at that position, formatting numbers and dates with the AppSett settings.
 * lastPosition keeps the previously animated position between bind calls so the next entry
 * animation can pick its slide direction.
 */
package kb2.soft.carexpenses.binder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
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
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

public class RecyclerViewAdapterVehicles extends RecyclerView.Adapter<RecyclerViewAdapterVehicles.ViewHolder> implements SimpleAdapter.ViewBinder {
    private Context context;
    /**
     * The same list object the caller passed in, not a copy. It is read by position in
     * onBindViewHolder and sized by getItemCount.
     */
    private List<ItemVeh> VEHICLES;
    /**
     * Position of the last card that was animated. It is updated only while animation is enabled,
     * so it keeps its value while animation is off.
     */
    private int lastPosition = 0;

    public RecyclerViewAdapterVehicles(Context context, List<ItemVeh> VEHICLES) {
        this.context = context;
        this.VEHICLES = VEHICLES;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops any entry animation still running, so a view that scrolls away and is later
        // rebound does not carry it.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemVeh VEHICLE = VEHICLES.get(position);
        // getDimension returns pixels as a float, and the cast truncates, so 16.5 px becomes 16.
        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every card gets left and right margins, but only position 0 gets a top margin, and no
        // card gets a bottom margin.
        cardParams.setMargins(valueInPixels, position == 0 ? valueInPixels : 0, valueInPixels, 0);
        holder.cvVehicle.setLayoutParams(cardParams);

        holder.tvVehicleName.setText(VEHICLE.NAME);

        // Each optional view below is set VISIBLE or GONE in both branches, because a recycled
        // holder still shows what the previous vehicle left in it. With 3 expenses and 4 refuels
        // the badge reads " 7 ", with a space on each side.
        if (VEHICLE.COUNT_EXP + VEHICLE.COUNT_FUEL > 0) {
            holder.tvVehicleCount.setVisibility(View.VISIBLE);
            holder.tvVehicleCount.setText(" " + String.valueOf(VEHICLE.COUNT_EXP + VEHICLE.COUNT_FUEL) + " ");
        } else {
            holder.tvVehicleCount.setVisibility(View.GONE);
        }

        // The totals row shows when either total is positive, and then both values are written, so
        // 1200 mileage with 0 days still shows "0 days". Mileage is formatted without decimals,
        // and the day count picks the plural form and fills in the number.
        if (VEHICLE.INFO_TOTAL_MILEAGE > 0 || VEHICLE.INFO_TOTAL_DATE > 0) {
            holder.llVehicleTotal.setVisibility(View.VISIBLE);

            holder.tvVehicleTotalMileage.setText(UtilString.FloatFormatString(VEHICLE.INFO_TOTAL_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
            holder.tvVehicleTotalDate.setText(context.getResources().getQuantityString(R.plurals.plural_days, VEHICLE.INFO_TOTAL_DATE, VEHICLE.INFO_TOTAL_DATE));
        } else {
            holder.llVehicleTotal.setVisibility(View.GONE);
        }

        // Only the first date is tested; the last date is formatted as it is.
        if (VEHICLE.INFO_FIRST_DATE > 0) {
            holder.tvVehicleDate.setVisibility(View.VISIBLE);
            holder.tvVehicleDate.setText(UtilString.DateFormat(VEHICLE.INFO_FIRST_DATE, AppSett.date_format, AppSett.date_separator) + " - " + UtilString.DateFormat(VEHICLE.INFO_LAST_DATE, AppSett.date_format, AppSett.date_separator));
        } else {
            holder.tvVehicleDate.setVisibility(View.GONE);
        }

        // Only the last mileage is tested; the first mileage is formatted as it is.
        if (VEHICLE.INFO_LAST_MILEAGE > 0) {
            holder.tvVehicleMileage.setVisibility(View.VISIBLE);
            holder.tvVehicleMileage.setText(UtilString.FloatFormatString(VEHICLE.INFO_FIRST_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " - " + UtilString.FloatFormatString(VEHICLE.INFO_LAST_MILEAGE, 0, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_mileage);
        } else {
            holder.tvVehicleMileage.setVisibility(View.GONE);
        }

        // A stored image is cropped to the round avatar size in pixels and set as the frame's
        // background, and the icon view is hidden.
        if (VEHICLE.IMAGE.EXIST) {
            int pxSize = context.getResources().getDimensionPixelSize(R.dimen.round_image_layout_size);
            Bitmap round_image = UtilImage.getCroppedBitmap(VEHICLE.IMAGE.BMP, pxSize);
            Drawable div = new BitmapDrawable(context.getResources(), round_image);
            holder.rlVehicleAvatar.setBackground(div);
            holder.ivVehicleAvatar.setVisibility(View.GONE);
        } else {
            // The icon id is the id found for ic_veh_00 plus BODY, so BODY acts as an offset from
            // that drawable. The round background is tinted with the selection colour using
            // SRC_ATOP.
            final int resId = context.getResources().getIdentifier("ic_veh_00", "drawable", context.getPackageName());
            holder.ivVehicleAvatar.setImageResource(VEHICLE.BODY + resId);
            holder.ivVehicleAvatar.setVisibility(View.VISIBLE);
            Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
            if (dr != null) {
                dr.setColorFilter(AppConst.color_selection, PorterDuff.Mode.SRC_ATOP);
                holder.rlVehicleAvatar.setBackground(dr);
            }
        }

        if (AppSett.animation_enabled) {
            Animation animation;
            // A position at or after the last animated one slides up from the bottom; an earlier
            // one slides down from the top. After 4, binding 5 goes up; after 8, binding 3 goes
            // down.
            if (position >= lastPosition)
                animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            else
                animation = AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // Returning false tells a SimpleAdapter to apply its default binding. onBindViewHolder
        // does not use this method.
        return false;
    }

    @Override
    public int getItemCount() {
        return VEHICLES.size();
    }

    /**
     * Child views are found once when the holder is built, so binding does no lookups. Each cast
     * must match the view type in the inflated layout, or construction throws ClassCastException.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView cvVehicle;
        public final TextView tvVehicleName;
        public final TextView tvVehicleDate;
        public final TextView tvVehicleMileage;
        public final TextView tvVehicleTotalDate;
        public final TextView tvVehicleTotalMileage;
        public final TextView tvVehicleCount;
        public final ImageView ivVehicleAvatar;
        public final LinearLayout llVehicleTotal;
        public final FrameLayout rlVehicleAvatar;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            cvVehicle = (CardView) view.findViewById(R.id.cvVehicle);
            tvVehicleName = (TextView) view.findViewById(R.id.tvVehicleName);
            tvVehicleDate = (TextView) view.findViewById(R.id.tvVehicleDate);
            tvVehicleMileage = (TextView) view.findViewById(R.id.tvVehicleMileage);
            tvVehicleTotalDate = (TextView) view.findViewById(R.id.tvVehicleTotalDate);
            tvVehicleTotalMileage = (TextView) view.findViewById(R.id.tvVehicleTotalMileage);
            tvVehicleCount = (TextView) view.findViewById(R.id.tvVehicleCount);
            ivVehicleAvatar = (ImageView) view.findViewById(R.id.ivVehicleAvatar);
            llVehicleTotal = (LinearLayout) view.findViewById(R.id.llVehicleTotal);
            rlVehicleAvatar = (FrameLayout) view.findViewById(R.id.rlVehicleAvatar);

        }

    }
}
