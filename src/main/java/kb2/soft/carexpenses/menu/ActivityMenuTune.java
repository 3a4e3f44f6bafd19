/*
 * Lets the user reorder, hide, group into sections, rename and pick the default among menu entries
 * in a drag-sortable list. Each refresh builds a new dbMenu, keeps the enabled items at the level
 * named by selected_parent_id, encodes each as a semicolon string for ItemAdapter, and replaces
 * the adapter. A long press opens a DialogList whose choice returns through onActionChoosen. Text
 * dialogs return through onTextEntered. Both act on the row stored in selected_position_list and
 * persist through the item's update(), add() or delete(). Back first leaves a section, then
 * renumbers positions, raises the AddData flags and finishes.
 */
package kb2.soft.carexpenses.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import kb2.soft.carexpenses.ActivityBase;
import kb2.soft.carexpenses.ApplicationAnalytics;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.database.DB;
import kb2.soft.carexpenses.database.dbMenu;
import kb2.soft.carexpenses.dialog.DialogEditText;
import kb2.soft.carexpenses.dialog.DialogList;
import kb2.soft.carexpenses.fragments.DialogInterface;

public class ActivityMenuTune extends ActivityBase implements DialogInterface {
    /**
     * Every menu row from the latest dbMenu, across all levels; the BASE reset and the section
     * delete loop over this rather than over ITEMS.
     */
    dbMenu MENU;
    /**
     * Only the rows shown at the current level, in display order. These are the same objects held
     * by MENU.ITEMS, so a change through either list reaches both. List positions in the adapter
     * and the dialogs are indexes into this list.
     */
    ArrayList<ItemMenu> ITEMS;
    /**
     * Index in ITEMS of the row that was long-pressed; every dialog callback reads it, so it must
     * stay valid until the dialog answers.
     */
    private int selected_position_list = 0;
    /**
     * 0 means the top level; any other value is the ID of the section whose children are being
     * shown.
     */
    private int selected_parent_id = 0;
    private DragListView mDragListView;
    private ItemAdapter listAdapter;
    protected DialogEditText dialogEditText;
    protected DialogList dialogList;
    private Tracker mTracker;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
                getSupportActionBar().setTitle(R.string.settings_menu);
            }
        }

        // The error view in this shared layout is not used here, so it is hidden at once.
        TextView tvError = (TextView) findViewById(R.id.tvError);
        tvError.setVisibility(View.GONE);

        mDragListView = findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Only the drop matters here; nothing is done when a drag starts.
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop on the same slot is skipped, so no rows are rewritten.
                if (fromPosition != toPosition) {
                    ItemMenu ITEM = ITEMS.get(fromPosition);
                    ITEMS.remove(fromPosition);
                    ITEMS.add(toPosition, ITEM);
                    // Every row at this level is renumbered and saved at once. For example,
                    // dragging A from 0 to 2 in [A,B,C] gives [B,C,A] with POSITION values B=0,
                    // C=1, A=2.
                    for (int i=0; i<ITEMS.size(); i++) {
                        ITEMS.get(i).POSITION = i;
                        ITEMS.get(i).update();
                    }
                }
            }
        });

        // This only loads data; the list is first drawn by refresh() in onResume.
        prepareItems();
    }

    /**
     * Rebuilds MENU and ITEMS from scratch on each call, so changes already saved through update()
     * show up and earlier ITEMS indexes become stale.
     */
    private void prepareItems() {
        MENU = new dbMenu(this);
        ITEMS = new ArrayList<>();
        // Rows must be both enabled and direct children of selected_parent_id; at the top level
        // that means rows with ID_PARENT 0.
        for (ItemMenu itemMenu : MENU.ITEMS) {
            if (itemMenu.isEnabled() && selected_parent_id == itemMenu.ID_PARENT) ITEMS.add(itemMenu);
        }
    }

    /**
     * Tapping a section (TYPE 3) opens it. Tapping any other row just redraws the list.
     */
    private void onClickItem(int position) {
        if (ITEMS.get(position).TYPE == 3)
            selected_parent_id = ITEMS.get(position).ID;
        refresh();
    }

    /**
     * Builds the option list for the pressed row. The Integer keys are the codes handled by the
     * switch in onActionChoosen. For example, a visible, non-default, non-section row at the top
     * level gets hide (9), default (12), level down (8) and rename (6).
     */
    private void onLongClickItem(int position) {
        selected_position_list = position;
        ArrayList<Pair<Integer, String>> mItemArray = new ArrayList<>();
        if (ITEMS.get(selected_position_list).VISIBLE == 1)
            mItemArray.add(new Pair<>(9, getResources().getString(R.string.hide)));
        if (ITEMS.get(selected_position_list).VISIBLE == 0)
            mItemArray.add(new Pair<>(10, getResources().getString(R.string.show)));
        // Sections can never become the default. A row that is already the default is offered this
        // again only when it has subpages, so a different subpage can be chosen.
        if (ITEMS.get(selected_position_list).TYPE != 3 && (ITEMS.get(selected_position_list).BASE == 0 || ITEMS.get(selected_position_list).haveSubpages()))
            mItemArray.add(new Pair<>(12, getResources().getString(R.string.do_default)));
        // Rows inside a section can move up; top-level rows can move down into a section. Neither
        // is offered for sections, so sections never nest.
        if (ITEMS.get(selected_position_list).TYPE != 3 && ITEMS.get(selected_position_list).ID_PARENT != 0)
            mItemArray.add(new Pair<>(7, getResources().getString(R.string.level_up)));
        if (ITEMS.get(selected_position_list).TYPE != 3 && ITEMS.get(selected_position_list).ID_PARENT == 0)
            mItemArray.add(new Pair<>(8, getResources().getString(R.string.level_down)));
        if (ITEMS.get(selected_position_list).TYPE == 3)
            mItemArray.add(new Pair<>(4, getResources().getString(R.string.delete)));
        // Rename is offered for every row, so the list is never empty.
        mItemArray.add(new Pair<>(6, getResources().getString(R.string.rename)));
        // Function code 1 sends the choice back to the first branch of onActionChoosen.
        dialogList = DialogList.newInstance(this, 1, mItemArray);
        dialogList.show(getSupportFragmentManager(), "dialogList");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tune_menu, menu);
        return true;
    }

    @Override
    public void onActionChoosen(int action, int position) {
        // Function 1 is the long-press option list, 8 is the section picker and 12 is the subpage
        // picker; each is opened below with its own code as the function.
        if (action == 1) {
            switch (position) {
                case 4:
                    // Children of the section are moved to the top level before the section row is
                    // deleted, so none are left pointing at a parent that is gone.
                    for (ItemMenu itemMenu : MENU.ITEMS) {
                        if (itemMenu.ID_PARENT == ITEMS.get(selected_position_list).ID) {
                            itemMenu.ID_PARENT = 0;
                            itemMenu.update();
                        }
                    }
                    ITEMS.get(selected_position_list).delete();
                    refresh();
                    break;
                case 6:
                    // The dialog is opened with function 6 and prefilled with the current title;
                    // the result is handled by onTextEntered.
                    dialogEditText = DialogEditText.newInstance(this, position, ITEMS.get(selected_position_list).TITLE);
                    dialogEditText.show(getSupportFragmentManager(), "dialogEditText");
                    break;
                case 7:
                    ITEMS.get(selected_position_list).ID_PARENT = 0;
                    ITEMS.get(selected_position_list).update();
                    refresh();
                    break;
                case 8:
                    // The keys are indexes into ITEMS, not IDs; the action 8 branch turns the
                    // chosen index back into a section ID. Since this option is only offered at
                    // the top level, ITEMS holds the sections at that moment.
                    ArrayList<Pair<Integer, String>> mItemArray = new ArrayList<>();
                    for (int i = 0; i < ITEMS.size(); i++) {
                        if (ITEMS.get(i).TYPE == 3) mItemArray.add(new Pair<>(i, ITEMS.get(i).TITLE));
                    }
                    dialogList = DialogList.newInstance(this, position, mItemArray);
                    dialogList.show(getSupportFragmentManager(), "dialogList");
                    break;
                case 9:
                    ITEMS.get(selected_position_list).VISIBLE = 0;
                    ITEMS.get(selected_position_list).update();
                    refresh();
                    break;
                case 10:
                    ITEMS.get(selected_position_list).VISIBLE = 1;
                    ITEMS.get(selected_position_list).update();
                    refresh();
                    break;
                case 12:
                    // A row with subpages asks which subpage to open by default; the answer
                    // arrives as action 12.
                    if (ITEMS.get(selected_position_list).haveSubpages()) {
                        dialogList = DialogList.newInstance(this, position, ITEMS.get(selected_position_list).getSubpagesTitles(this));
                        dialogList.show(getSupportFragmentManager(), "dialogList");
                    } else {
                        // Clearing BASE on every row first keeps at most one default across all
                        // levels. The selected row is one of these objects, so it is set after the
                        // loop, not before.
                        for (ItemMenu itemMenu : MENU.ITEMS) {
                            if (itemMenu.BASE == 1) itemMenu.BASE = 0;
                            itemMenu.update();
                        }
                        ITEMS.get(selected_position_list).BASE = 1;
                        ITEMS.get(selected_position_list).update();
                        refresh();
                    }
            }
        } else if (action == 8) {
            // position is the ITEMS index key from the section picker; the pressed row becomes a
            // child of that section and leaves the top-level list on refresh.
            ITEMS.get(selected_position_list).ID_PARENT = ITEMS.get(position).ID;
            ITEMS.get(selected_position_list).update();
            refresh();
        } else if (action == 12) {
            // Same single-default reset as option 12, but it also records which subpage was
            // chosen.
            for (ItemMenu itemMenu : MENU.ITEMS) {
                if (itemMenu.BASE == 1) itemMenu.BASE = 0;
                itemMenu.update();
            }
            ITEMS.get(selected_position_list).BASE = 1;
            // The subpage index is stored offset by one, so the first subpage (position 0) is
            // saved as NEED_CHECK 1.
            ITEMS.get(selected_position_list).NEED_CHECK = position +1;
            ITEMS.get(selected_position_list).update();
            refresh();
        }
    }

    @Override
    public void onTextEntered(int action, String text) {
        // A null text is ignored, and nothing is changed.
        if (text != null) {
            if (action == 6) {
                ITEMS.get(selected_position_list).TITLE = text;
                ITEMS.get(selected_position_list).update();
                refresh();
            } else if (action == 2) {
                // Action 2 comes from the add-section dialog in onOptionsItemSelected. The new row
                // is saved with add() and then appears through refresh(), which reloads ITEMS
                // anyway.
                ItemMenu ITEM = ItemMenu.Build(text, 3, 0, ITEMS.size(), "ic_menu_data");
                ITEM.add();
                ITEMS.add(ITEM);
                refresh();
            }
        }
    }

    /**
     * Renumbers and saves the rows shown now, raises the AddData flags read elsewhere to rebuild
     * the drawer and select its default, and closes the screen. It is only reached from the top
     * level, so these are the top-level rows.
     */
    private void saveChanges() {
        AddData.RESULT_SUCCESS = true;
        for (int i=0; i<ITEMS.size(); i++) {
            ITEMS.get(i).POSITION = i;
            ITEMS.get(i).update();
        }
        Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
        AddData.NEED_UPD_DRAWER = true;
        AddData.NEED_DRAWER_SELECT_DEFAULT = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // The back key goes through the same section-aware logic as onBackPressed and is reported
        // as handled. Other keys fall through to the superclass.
        boolean isWigdetEtKey = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed();
            isWigdetEtKey = true;
        } else isWigdetEtKey = super.onKeyUp(keyCode, event);
        return isWigdetEtKey;
    }

    /**
     * Inside a section, back returns to the top level. At the top level, it saves and finishes.
     */
    private void backPressed() {
        if (selected_parent_id == 0) saveChanges();
        else {
            selected_parent_id = 0;
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItem = true;
        if (item.getItemId() == android.R.id.home) {
            backPressed();
        } else if (item.getItemId() == R.id.activity_tune_menu_section_add) {
            // Function 2 routes the entered name to the section-creation branch of onTextEntered,
            // with the word for section as the prefilled text.
            dialogEditText = DialogEditText.newInstance(this, 2, getResources().getString(R.string.section));
            dialogEditText.show(getSupportFragmentManager(), "dialogEditText");
        } else if (item.getItemId() == R.id.activity_tune_menu_default) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getResources().getString(R.string.restore_defaults) + "?");
            alertDialogBuilder.setPositiveButton(R.string.yes, (arg0, arg1) -> {
                // On confirm, every menu row is removed and the defaults are written again through
                // firstInit, then the list is rebuilt. Cancel does nothing.
                MENU.delAll();
                dbMenu.firstInit(ActivityMenuTune.this, DB.mDB);
                refresh();
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, (arg0, arg1) -> {

            });
            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        } else menuItem = false;
        return menuItem;
    }

    @Override
    public void onResume() {
        // A screen-view hit is sent each time the screen resumes, and the list is redrawn so
        // changes made elsewhere appear.
        mTracker.setScreenName("ActivityMenuTune");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        refresh();
        super.onResume();
    }

    /**
     * With no rows at this level the list is hidden. Otherwise, a new adapter, layout manager and
     * drag item are built on every call, so drag state and scroll position are not kept across
     * refreshes.
     */
    private void refresh() {
        prepareItems();
        if (ITEMS.size() == 0) {
            mDragListView.setVisibility(View.GONE);
        } else {
            mDragListView.setVisibility(View.VISIBLE);
            ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
            for (int i = 0; i < ITEMS.size(); i++) {
                // Each row is packed as "title;subtitle;visible;isSection;isBase;". The subtitle
                // is the section label for sections and empty for other rows. onBindViewHolder
                // reads the five fields back from the end.
                String values = ITEMS.get(i).TITLE + ";" +
                        (ITEMS.get(i).TYPE == 3 ? getResources().getString(R.string.section) : "") + ";" +
                        String.valueOf(ITEMS.get(i).isVisible()) + ";" +
                        String.valueOf(ITEMS.get(i).TYPE == 3) + ";" +
                        String.valueOf(ITEMS.get(i).isBase()) + ";";
                // The ITEMS index is used as the stable ID, which keeps IDs unique within one
                // adapter.
                mItemArray.add(new Pair<>((long) i, values));
            }
            mDragListView.setLayoutManager(new LinearLayoutManager(this));
            listAdapter = new ItemAdapter(mItemArray, R.layout.item_drag_menu, R.id.ivReorder, false) {
            };
            listAdapter.notifyDataSetChanged();
            mDragListView.setAdapter(listAdapter, true);
            mDragListView.setCanDragHorizontally(false);
            mDragListView.setCustomDragItem(new MyDragItem(this));
        }
    }

    /**
     * Adapter over the encoded rows. With dragOnLongPress false, dragging starts from the grab
     * handle, which leaves long press free for the options dialog.
     */
    class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {
        private int mLayoutId;
        private int mGrabHandleId;

        ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super(dragOnLongPress);
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            // The drag library needs stable IDs; getItemId supplies them from each pair's first
            // value.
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
            String s = mItemList.get(position).second;
            int end = s.length();
            // Scans back over five semicolons from the end, so a title that itself holds ';' stays
            // whole. For "Fuel;;true;false;true;" the scan stops at index 4, the separator after
            // the title.
            for (int k = 0; k < 5; k++) end = s.lastIndexOf(';', end - 1);
            // The leading ';' adds an empty first slot that is overwritten by the title. For the
            // example, the split gives ["", "", "true", "false", "true"]. The empty subtitle is
            // kept because split drops only trailing empty strings.
            String[] values = (";" + s.substring(end + 1)).split(";");
            values[0] = s.substring(0, end);

            holder.tvTitle.setText(values[0]);
            holder.tvSubtitle.setText(values[1]);
            holder.tvSubtitle.setVisibility(values[1].trim().length()>0 ? View.VISIBLE : View.GONE);

            // Flags are stored as the text of Boolean.toString, so they are read back by matching
            // "true".
            boolean VISIBLE = values[2].contains("true");
            boolean PARENT = values[3].contains("true");
            boolean FAVORITE = values[4].contains("true");
            holder.ivVisibility.setVisibility(VISIBLE ? View.VISIBLE : View.GONE);
            holder.ivInvisibility.setVisibility(!VISIBLE ? View.VISIBLE : View.GONE);
            holder.ivNext.setVisibility(PARENT ? View.VISIBLE : View.GONE);
            holder.ivFavorite.setVisibility(FAVORITE ? View.VISIBLE : View.GONE);

            // Stores the adapter position under the view's own ID.
            holder.itemView.setTag(holder.itemView.getId(), position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the ITEMS index stored by refresh() as the row's stable ID.
            return mItemList.get(position).first;
        }

        /**
         * Holds the row views. The grab handle ID passed to the superclass is the view that starts
         * a drag.
         */
        class ViewHolder extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder>.ViewHolder {
            TextView tvTitle;
            TextView tvSubtitle;
            ImageView ivVisibility;
            ImageView ivInvisibility;
            ImageView ivFavorite;
            ImageView ivNext;

            ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
                ivVisibility = itemView.findViewById(R.id.ivVisibility);
                ivInvisibility = itemView.findViewById(R.id.ivInvisibility);
                ivFavorite = itemView.findViewById(R.id.ivFavorite);
                ivNext = itemView.findViewById(R.id.ivNext);
            }

            @Override
            public void onItemClicked(View view) {
                // The adapter position equals the ITEMS index because both come from the same
                // ordered list.
                int i = getAdapterPosition();
                onClickItem(i);
            }

            @Override
            public boolean onItemLongClicked(View view) {
                int i = getAdapterPosition();
                onLongClickItem(i);
                // Returning true consumes the long press.
                return true;
            }
        }
    }

    /**
     * Builds the floating copy shown while a row is dragged, using the same row layout.
     */
    private static class MyDragItem extends DragItem {
        MyDragItem(Context context) {
            super(context, R.layout.item_drag_menu);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence title = ((TextView) clickedView.findViewById(R.id.tvTitle)).getText();
            CharSequence subtitle = ((TextView) clickedView.findViewById(R.id.tvSubtitle)).getText();
            ((TextView) dragView.findViewById(R.id.tvTitle)).setText(title);
            ((TextView) dragView.findViewById(R.id.tvSubtitle)).setText(subtitle);

            // Visibility is copied as well as text, so the dragged copy shows the same subtitle
            // and icons as the pressed row.
            dragView.findViewById(R.id.tvSubtitle).setVisibility(clickedView.findViewById(R.id.tvSubtitle).getVisibility());
            dragView.findViewById(R.id.ivVisibility).setVisibility(clickedView.findViewById(R.id.ivVisibility).getVisibility());
            dragView.findViewById(R.id.ivInvisibility).setVisibility(clickedView.findViewById(R.id.ivInvisibility).getVisibility());
            dragView.findViewById(R.id.ivFavorite).setVisibility(clickedView.findViewById(R.id.ivFavorite).getVisibility());
            dragView.findViewById(R.id.ivNext).setVisibility(clickedView.findViewById(R.id.ivNext).getVisibility());

            // A card color is set because the drag view gets no background from the row being
            // copied.
            dragView.setBackgroundColor(AppConst.color_card);
        }
    }
}
