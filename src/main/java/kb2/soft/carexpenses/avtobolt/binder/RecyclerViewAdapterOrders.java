/*
 * Binds a list of orders to cards in a RecyclerView. Each card shows title, date, category and
 * text, an optional strip of image thumbnails and an optional events row with comment and offer
 * counters. onCreateViewHolder inflates a card once and ViewHolder caches its child views.
 * onBindViewHolder then fills a recycled holder for a position, setting every visibility in both
 * branches so that no state is left over from the order it showed before.
 */
package kb2.soft.carexpenses.avtobolt.binder;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.content.ItemOrder;

public class RecyclerViewAdapterOrders extends RecyclerView.Adapter<RecyclerViewAdapterOrders.ViewHolder> implements SimpleAdapter.ViewBinder {

    private Context context;
    /**
     * Keeps the caller's list rather than a copy; getItemCount and onBindViewHolder read it
     * directly, so the caller must notify the adapter after changing it.
     */
    private List<ItemOrder> ORDERS;

    public RecyclerViewAdapterOrders(Context context, List<ItemOrder> ORDERS) {
        this.context = context;
        this.ORDERS = ORDERS;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bolt_item_order, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops any running animation on a card leaving the screen so that a recycled card does
        // not carry it over.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getDimension returns pixels, so the cast truncates; for example 8.75 px becomes 8.
        int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins apply to every card but a top margin only to the first, so position 0 gets
        // (m, m, m, 0) and position 3 gets (m, 0, m, 0), which leaves a gap above the list only.
        cardParams.setMargins(valueInPixels, (position == 0) ? valueInPixels : 0, valueInPixels, 0);
        holder.cvOrder.setLayoutParams(cardParams);
        ItemOrder ORDER = ORDERS.get(position);
        holder.tvTitle.setText(ORDER.TITLE);
        holder.tvDate.setText(ORDER.DATE_LABEL);
        holder.tvCategory.setText(ORDER.CATEGORY_LABEL);
        holder.tvText.setText(ORDER.TEXT);
        if (ORDER.IMAGES.size() > 0) {
            holder.llImages.setVisibility(View.VISIBLE);
            // Clearing is needed because a recycled holder still holds the thumbnails of its
            // previous order, and new ones would be appended after them.
            holder.llImages.removeAllViews();
            View[] image_layouts = new View[ORDER.IMAGES.size()];
            ImageView img;
            for (int i = 0; i < ORDER.IMAGES.size(); i++) {
                // One sub-layout is inflated per image and added in list order, so thumbnail i
                // shows IMAGES.get(i).
                image_layouts[i] = LayoutInflater.from(context).inflate(R.layout.bolt_item_subimage, null);
                image_layouts[i].setTag(image_layouts[i].getId(), i);
                img = (ImageView) image_layouts[i].findViewById(R.id.ivImage);
                img.setImageBitmap(ORDER.IMAGES.get(i).BMP);
                holder.llImages.addView(image_layouts[i]);
            }
        } else {
            holder.llImages.setVisibility(View.GONE);
        }
        // The events row depends only on EVENTS being non-empty, while the numbers shown come from
        // COUNT_COMMENT and COUNT_OFFER.
        if (ORDER.EVENTS.size() > 0) {
            holder.llEvents.setVisibility(View.VISIBLE);

            holder.tvOffer.setText(Integer.toString(ORDER.COUNT_OFFER));


            // With comments, exactly one of ivComment and ivCommentAdd shows, chosen by
            // COMMENT_UNREAD; a count of 0 hides the counter and both icons.
            if (ORDER.COUNT_COMMENT > 0) {
                holder.tvComment.setVisibility(View.VISIBLE);
                holder.tvComment.setText(Integer.toString(ORDER.COUNT_COMMENT));
                if (ORDER.COMMENT_UNREAD) {
                    holder.ivCommentAdd.setVisibility(View.VISIBLE);
                    holder.ivComment.setVisibility(View.GONE);
                } else {
                    holder.ivCommentAdd.setVisibility(View.GONE);
                    holder.ivComment.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tvComment.setVisibility(View.GONE);
                holder.ivComment.setVisibility(View.GONE);
                holder.ivCommentAdd.setVisibility(View.GONE);
            }

            // Offers follow the same pattern, with the ok and cancel markers toggled
            // independently, so both, one or neither can show; a count of 0 hides all five offer
            // views.
            if (ORDER.COUNT_OFFER > 0) {
                holder.tvOffer.setVisibility(View.VISIBLE);
                holder.tvOffer.setText(Integer.toString(ORDER.COUNT_OFFER));
                if (ORDER.OFFER_UNREAD) {
                    holder.ivOfferAdd.setVisibility(View.VISIBLE);
                    holder.ivOffer.setVisibility(View.GONE);
                } else {
                    holder.ivOfferAdd.setVisibility(View.GONE);
                    holder.ivOffer.setVisibility(View.VISIBLE);
                }
                if (ORDER.OFFER_OK) {
                    holder.ivOfferOk.setVisibility(View.VISIBLE);
                } else {
                    holder.ivOfferOk.setVisibility(View.GONE);
                }
                if (ORDER.OFFER_CANCEL) {
                    holder.ivOfferCancel.setVisibility(View.VISIBLE);
                } else {
                    holder.ivOfferCancel.setVisibility(View.GONE);
                }
            } else {
                holder.tvOffer.setVisibility(View.GONE);
                holder.ivOffer.setVisibility(View.GONE);
                holder.ivOfferAdd.setVisibility(View.GONE);
                holder.ivOfferOk.setVisibility(View.GONE);
                holder.ivOfferCancel.setVisibility(View.GONE);
            }

        } else {
            holder.llEvents.setVisibility(View.GONE);
        }

    }

    /**
     * Returning false tells any SimpleAdapter using this binder to fall back to its default
     * binding for every view.
     */
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        return false;
    }

    @Override
    public int getItemCount() {
        return ORDERS.size();
    }

    /**
     * Holds references to every child view of one card, looked up once at inflation, so that
     * binding a position does no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView cvOrder;
        public final TextView tvTitle, tvDate, tvCategory, tvText;
        public final ImageView ivCommentAdd, ivComment, ivOfferAdd, ivOffer, ivOfferOk, ivOfferCancel;
        public final TextView tvComment, tvOffer;
        public final LinearLayout llImages, llEvents;

        public ViewHolder(View view) {
            super(view);
            cvOrder = (CardView) view.findViewById(R.id.cvOrder);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvCategory = (TextView) view.findViewById(R.id.tvCategory);
            tvText = (TextView) view.findViewById(R.id.tvText);
            tvComment = (TextView) view.findViewById(R.id.tvComment);
            tvOffer = (TextView) view.findViewById(R.id.tvOffer);
            ivComment = (ImageView) view.findViewById(R.id.ivComment);
            ivCommentAdd = (ImageView) view.findViewById(R.id.ivCommentAdd);
            ivOffer = (ImageView) view.findViewById(R.id.ivOffer);
            ivOfferAdd = (ImageView) view.findViewById(R.id.ivOfferAdd);
            ivOfferOk = (ImageView) view.findViewById(R.id.ivOfferOk);
            ivOfferCancel = (ImageView) view.findViewById(R.id.ivOfferCancel);
            llImages = (LinearLayout) view.findViewById(R.id.llImages);
            llEvents = (LinearLayout) view.findViewById(R.id.llEvents);
        }
    }
}
