/*
 * Lists the cards of the shared AddData.SETTED_CARD page in a drag-reorderable list, where each
 * drag is mirrored into the CARDS list. Adding or editing a card goes through DialogCardAdd, whose
 * callback records any deletion and triggers refresh. The whole page can be copied to and pasted
 * from AddData.BUFFER_CARD. refresh rebuilds the adapter from CARDS on every call, using list
 * indices as row ids, and shows a one-time undo snackbar after a deletion. Leaving by back or the
 * home arrow goes through saveChanges, which reports success through AddData.Result().
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DialogCardAdd;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.obj.ItemCardsPage;

public class ActivityCards extends AppCompatActivity {
	
	private Tracker mTracker;
	private DragListView mDragListView;
	private TextView tvError;
	/**
	 * Undo state for the last deleted card: the card, whether a deletion is pending, and the index
	 * it had. The dialog callback fills these in. refresh shows the undo snackbar while
	 * card_deleted is true and then clears it. The snackbar's cancel action reinserts CARD_DELETED
	 * at card_deleted_position.
	 */
	private ItemCard CARD_DELETED;
	private boolean card_deleted;
	private int card_deleted_position = 0;
	
	private DialogCardAdd.CardChangeDialogListener myCallBack = new DialogCardAdd.CardChangeDialogListener() {
		@Override
		public void onFinishDialog(boolean need_update, ItemCard CARD, boolean deleted, int deleted_position) {
			// The deletion details are stored even when need_update is false; the snackbar then
			// waits for the next refresh, such as the one in onResume.
			CARD_DELETED = CARD;
			card_deleted = deleted;
			card_deleted_position = deleted_position;
			if (need_update) refresh();
		}
	};

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(AppConst.theme_id[AppSett.theme]);						
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_toolbar_draglistview);

		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();

		mTracker = application.getDefaultTracker();
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);            
	        if (getSupportActionBar() != null) {
	            getSupportActionBar().setHomeButtonEnabled(true);
	            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
	            getSupportActionBar().setTitle(R.string.tune);
	        }
        }

        tvError = (TextView)findViewById(R.id.tvError);
        
        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		mDragListView.setDragListListener(new DragListView.DragListListener() {
			@Override
			public void onItemDragStarted(int position) {
			}
			
			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
				if (fromPosition != toPosition) {							
					// Mirrors the move the drag list already made on screen into the shared CARDS
					// list: remove, then insert at the final index. Example: dragging A,B,C from 0
					// to 2 gives B,C after the removal and B,C,A after the insert, matching the
					// rows.
					ItemCard CARD = AddData.SETTED_CARD.CARDS.get(fromPosition);
					AddData.SETTED_CARD.CARDS.remove(fromPosition);						
					AddData.SETTED_CARD.CARDS.add(toPosition, CARD);
				}					
			}
		});
        
	}
	
	private void saveChanges () {
		// Reorders, additions, deletions and pastes have already been written into
		// AddData.SETTED_CARD, so saving here only sets the success flag and calls
		// AddData.Result() before closing.
		AddData.RESULT_SUCCESS = true;
		Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
		AddData.Result();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_card_menu, menu);
		// Copy appears only when the buffer feature is on; paste also needs a page already copied.
		menu.findItem(R.id.activity_card_copy).setVisible(AddData.buffer_card_enabled);
		menu.findItem(R.id.activity_card_paste).setVisible(AddData.buffer_card_enabled && AddData.buffer_card_exist);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		saveChanges();				
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			saveChanges();			
			finish();
			return true;
		} else if (item.getItemId() == R.id.activity_card_add) {
			// Opens the same dialog as a row tap, but passes index 0 and true where the edit path
			// passes the row position and false.
			DialogCardAdd dlgPopupCardAdd = DialogCardAdd.newInstance(0, true, AddData.setted_card_place, AddData.setted_show_param_value);
			dlgPopupCardAdd.setCardChangeDialogListener(myCallBack);
			dlgPopupCardAdd.show(getSupportFragmentManager(), "dlgPopupCardAdd");
			return true;
		} else if (item.getItemId() == R.id.activity_card_copy) {
			try {
				// Keeps the clone() of the whole page in BUFFER_CARD; the flag set below lets
				// onCreateOptionsMenu offer paste the next time the menu is built.
				AddData.BUFFER_CARD = (ItemCardsPage) AddData.SETTED_CARD.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			AddData.buffer_card_exist = true;
			Toast.makeText(this, getResources().getText(R.string.copied), Toast.LENGTH_LONG).show();
			return true;
		} else if (item.getItemId() == R.id.activity_card_paste) {
			try {
				// SETTED_CARD takes a clone of the buffer, leaving BUFFER_CARD itself in place for
				// later pastes; refresh then redraws the list from the new CARDS.
				AddData.SETTED_CARD = (ItemCardsPage) AddData.BUFFER_CARD.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			int period = AddData.SETTED_CARD.get_period();
			AddData.SETTED_CARD.set_period(period);
			Toast.makeText(this, getResources().getText(R.string.pasted), Toast.LENGTH_LONG).show();
			refresh();
			return true;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		mTracker.setScreenName("ActivityCards");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// refresh runs on every resume, so the list and any pending undo snackbar follow changes
		// made to AddData while this screen was away.
		refresh();
		super.onResume();
	}
	
	private void refresh () {
		// An empty page hides the list and shows the help text in tvError instead.
		if (AddData.SETTED_CARD.CARDS.size() == 0 ){
			tvError.setText(R.string.cards_not_exist_faq);
			tvError.setVisibility(View.VISIBLE);
			mDragListView.setVisibility(View.GONE);
		} else {
			tvError.setVisibility(View.GONE);
			mDragListView.setVisibility(View.VISIBLE);
	        // Rebuilt from scratch on each call. Each row pairs the card's current index, used as
	        // its stable id, with its caption, so after a refresh row i is card i.
	        ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
	        for (int i = 0; i < AddData.SETTED_CARD.CARDS.size(); i++)
	        	mItemArray.add(new Pair<> (Long.valueOf(i), AddData.SETTED_CARD.CARDS.get(i).getCaption(this, true, true, true)));

	        mDragListView.setLayoutManager(new LinearLayoutManager(this));
	        // Dragging starts from the ivCardReorder handle in each row rather than from a long
	        // press, as set by the false argument.
	        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.item_drag_home, R.id.ivCardReorder, false) {
	        };
	        mDragListView.setAdapter(listAdapter, true);
	        mDragListView.setCanDragHorizontally(false);
	        mDragListView.setCustomDragItem(new MyDragItem(this));				        
		}	        
		// Shown once per deletion, because card_deleted is cleared at the end of this method
		// whether or not the snackbar appears.
		if (card_deleted) {
			Snackbar snackbar = Snackbar.make(mDragListView, R.string.card_is_deleted, Snackbar.LENGTH_LONG)
		        		.setAction(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cleared before refresh so the nested refresh does not show the
                                // deletion snackbar again. Example: deleting B at index 1 from
                                // A,B,C leaves A,C; undo inserts B at 1, giving A,B,C.
                                card_deleted = false;
		        		        AddData.SETTED_CARD.CARDS.add(card_deleted_position, CARD_DELETED);
								refresh();
		        		        Snackbar snackbar = Snackbar.make(mDragListView, R.string.card_is_restored, Snackbar.LENGTH_SHORT);
								View snackBarView = snackbar.getView();
								snackBarView.setBackgroundColor(AppConst.color_card);
								TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setTextColor(AppConst.color_text_large);
		        		        snackbar.show();
                            }
                        });				        
			View snackBarView = snackbar.getView();
			// Colours the snackbar and its text from AppConst, the same styling as the restored
			// message above.
			snackBarView.setBackgroundColor(AppConst.color_card);
			TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
			textView.setTextColor(AppConst.color_text_large);
			snackbar.show();
		}
		card_deleted = false;		
	}

	private static class MyDragItem extends DragItem {

		MyDragItem(Context context) {
			// The floating drag view uses the row layout; onBindDragView copies the pressed row's
			// text into it and gives it the card background colour.
			super(context, R.layout.item_drag_home);
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
			((TextView) dragView.findViewById(R.id.text)).setText(text);
			dragView.setBackgroundColor(AppConst.color_card);
		}
	}

	public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

		private int mLayoutId;
		private int mGrabHandleId;

		public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
			super(dragOnLongPress);
			mLayoutId = layoutId;
			mGrabHandleId = grabHandleId;
			// Row ids come from getItemId, which returns the index stored as pair.first when
			// refresh built the list; they stay unique through drags until the next refresh
			// renumbers them.
			setHasStableIds(true);
			setItemList(list);
		}

		@Override
		public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
			return new ItemAdapter.ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			String text = mItemList.get(position).second;
			holder.mText.setText(text);
			// Stores the adapter position under the view's own id. onItemClicked uses the current
			// adapter position as the card index, which is valid because the rows mirror CARDS order.
			holder.itemView.setTag(holder.itemView.getId(), position);
		}


		@Override
		public long getItemId(int position) {
			return mItemList.get(position).first;
		}

		public class ViewHolder extends DragItemAdapter.ViewHolder {
			public TextView mText;

	        public ViewHolder(final View itemView) {
				// Passes the grab-handle id so the library ties dragging to that view inside the
				// row.
				super(itemView, mGrabHandleId);
				mText = (TextView) itemView.findViewById(R.id.text);
	        }

			@Override
			public void onItemClicked(View view) {
				// Edits the card at the row's current adapter position, which equals its index in
				// CARDS because each drag moves both in step.
				DialogCardAdd dlgPopupCardAdd = DialogCardAdd.newInstance(getAdapterPosition(), false, AddData.setted_card_place, AddData.setted_show_param_value);
				dlgPopupCardAdd.setCardChangeDialogListener(myCallBack);
				dlgPopupCardAdd.show(getSupportFragmentManager(), "dlgPopupCardAdd");
			}

			@Override
			public boolean onItemLongClicked(View view) {
				// Returning true consumes the long press, so it starts nothing else.
				return true;
			}
		}
	}

}
