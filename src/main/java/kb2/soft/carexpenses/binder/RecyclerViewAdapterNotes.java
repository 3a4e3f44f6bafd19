/*
 * Binds a list of ItemNote objects to item_note cards in a RecyclerView. onCreateViewHolder
 * inflates the card and the nested ViewHolder looks up its child views once. onBindViewHolder then
 * fills them from the note at the given position: margins, texts, alert icon, tinted avatar
 * background and an image marker. The lastPosition field carries over from one bind to the next to
 * pick the entry animation's direction, and onViewDetachedFromWindow stops that animation when a
 * card leaves the window.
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
import kb2.soft.carexpenses.obj.ItemNote;

public class RecyclerViewAdapterNotes extends RecyclerView.Adapter<RecyclerViewAdapterNotes.ViewHolder> implements SimpleAdapter.ViewBinder {

    /**
     * Position of the most recently animated card; starting at 0 makes the first bind count as
     * moving forward. It changes only while animations are enabled.
     */
    private int lastPosition = 0;
    private Context context;
    /**
     * Stored as passed in, not copied, so item count and binding read the caller's list as it is
     * at that moment.
     */
    private List<ItemNote> NOTES;

    public RecyclerViewAdapterNotes (Context context, List<ItemNote> notes) {
        this.context = context;
        this.NOTES = notes;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_note, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewAdapterNotes.ViewHolder holder) {
        // Stops a running entry animation so a recycled view does not carry it into its next bind.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewAdapterNotes.ViewHolder holder, int position) {

        ItemNote NOTE = NOTES.get(position);

        final int valueInPixels = (int) context.getResources().getDimension(R.dimen.dimen_card_margin);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first card gets a top margin and no card gets a bottom margin; with a margin of
        // 8 px, position 0 gets (8, 8, 8, 0) and position 3 gets (8, 0, 8, 0).
        cardParams.setMargins(valueInPixels, position == 0 ? valueInPixels : 0, valueInPixels, 0);
        holder.cvNote.setLayoutParams(cardParams);

        holder.tvNoteNote.setText(NOTE.NOTE);
        // Empty text hides the view entirely; calling length() means a null NOTE or COMMENT would
        // throw.
        holder.tvNoteNote.setVisibility(NOTE.NOTE.length() > 0 ? View.VISIBLE : View.GONE);
        holder.tvNoteComment.setText(NOTE.COMMENT);
        holder.tvNoteComment.setVisibility(NOTE.COMMENT.length() > 0 ?  View.VISIBLE : View.GONE);

        if (NOTE.EVENT_SHOW > 0) {
            holder.ivNoteAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alert));
        } else {
            holder.ivNoteAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_note_no_alert));
        }

        Drawable dr = context.getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // COLOR indexes AppConst.color_list, so a value outside the array throws; SRC_ATOP
            // tints the round shape with that color.
            dr.setColorFilter(AppConst.color_list[NOTE.COLOR], PorterDuff.Mode.SRC_ATOP);
            holder.rlNoteAvatar.setBackground(dr);
        }

        if (NOTE.IMAGES.size() > 0) {
            // One image shows ic_image, two or more show ic_images, and an empty list hides the
            // marker.
            holder.ivNoteImageExist.setImageResource(NOTE.IMAGES.size() == 1 ? R.drawable.ic_image : R.drawable.ic_images);
            holder.ivNoteImageExist.setVisibility(View.VISIBLE);
            holder.ivNoteImageExist.setColorFilter(AppConst.color_text_hint, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.ivNoteImageExist.setVisibility(View.GONE);
        }

        if (AppSett.animation_enabled) {
            // After animating position 5, binding 6 slides up from the bottom and binding 4 slides
            // down from the top.
            Animation animation = (position >= lastPosition) ? AnimationUtils.loadAnimation(context, R.anim.up_from_bottom) : AnimationUtils.loadAnimation(context, R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public boolean setViewValue(View view, Object o, String s) {
        // Returning false tells a SimpleAdapter that uses this binder to fall back to its own
        // binding.
        return false;
    }

    @Override
    public int getItemCount() {
        return NOTES.size();
    }

    /**
     * Caches the child views of one item_note card so each bind reuses them instead of searching
     * the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CardView cvNote;

        public final TextView tvNoteNote;
        public final TextView tvNoteComment;

        public final ImageView ivNoteAvatar;
        public final ImageView ivNoteImageExist;
        public final FrameLayout rlNoteAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            cvNote = (CardView) view.findViewById(R.id.cvNote);

            tvNoteNote = (TextView) view.findViewById(R.id.tvNoteNote);
            tvNoteComment = (TextView) view.findViewById(R.id.tvNoteComment);

            ivNoteAvatar = (ImageView) view.findViewById(R.id.ivNoteAvatar);
            ivNoteImageExist = (ImageView) view.findViewById(R.id.ivNoteImageExist);
            rlNoteAvatar = (FrameLayout) view.findViewById(R.id.rlNoteAvatar);

        }
    }
}
