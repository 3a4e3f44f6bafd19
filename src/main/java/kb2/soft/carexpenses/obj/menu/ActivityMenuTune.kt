/*
 * Provides a screen where the user reorders, hides, shows, renames, nests and deletes menu entries
 * and picks the default one, all stored through FactoryMenu and ItemMenu. prepareItems loads the
 * enabled entries under selectedParentId into menuList, and refresh encodes each row as a string
 * for ItemAdapter inside the DragListView. Row clicks come back through the ViewHolder to
 * onClickItem and onLongClickItem, which open DialogList or DialogEditText. The dialogs answer
 * through onActionChosen and onTextEntered, which change an ItemMenu, call update() and refresh.
 * Both handlers use selectedPositionList, the last row long-pressed, and going back at top level
 * saves the order and closes.
 */
package kb2.soft.carexpenses.obj.menu

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.MenuContext
import kb2.soft.carexpenses.dialog.DialogEditText
import kb2.soft.carexpenses.dialog.DialogList
import kb2.soft.carexpenses.dialog.InterfaceDialogContextMenu

/**
 * Implements InterfaceDialogContextMenu so the list and text dialogs it opens deliver their
 * answers back to this activity.
 */
class ActivityMenuTune : ActivityBase(), InterfaceDialogContextMenu {

    /**
     * Set in onCreate and dereferenced with !! in onResume, which relies on onCreate always
     * running first.
     */
    private var mTracker: Tracker? = null

    /**
     * Rows now on screen; a row's index here is also its adapter id. prepareItems replaces the
     * whole list, so any index kept across a refresh may point at a different entry.
     */
    var menuList: MutableList<ItemMenu> = ArrayList()

    private lateinit var listAdapter: ItemAdapter
    private lateinit var mDragListView: DragListView

    /**
     * 0 means the top level; holds a section's id while that section is open, and backPressed
     * resets it to 0.
     */
    private var selectedParentId: Int = 0
    /**
     * Index into menuList of the last long-pressed row. The dialog callbacks read it, so menuList
     * must not change between the long press and the dialog's answer.
     */
    private var selectedPositionList: Int = 0

    private lateinit var dialogEditText: DialogEditText
    private lateinit var dialogList: DialogList

    /**
     * Sets up the toolbar and drag listener and loads the rows; the adapter is first attached by
     * refresh in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_toolbar_draglistview)
        mTracker = (application as ApplicationAnalytics).getDefaultTracker()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            supportActionBar?.setTitle(R.string.settings_menu)
        }
        findViewById<TextView>(R.id.tvError).visibility = View.GONE

        mDragListView = findViewById(R.id.drag_list_view)

        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true)
        mDragListView.setDragListListener(object : DragListView.DragListListener {
            override fun onItemDragStarted(position: Int) {}
            // Repeats the library's move in menuList and stores every row's new position. For
            // example, dragging from 0 to 2 turns [A,B,C] into [B,C,A] with positions 0,1,2, which
            // keeps menuList in step with the adapter's own list.
            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                if (fromPosition != toPosition) {
                    val item = menuList[fromPosition]
                    menuList.removeAt(fromPosition)
                    menuList.add(toPosition, item)
                    for (i in menuList.indices) {
                        menuList[i].position = i
                        menuList[i].update()
                    }
                }
            }
            override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {}
        })

        prepareItems()
    }

    /**
     * Keeps only enabled entries whose idParent equals selectedParentId, in the order getMenus
     * returns them, so the top level shows idParent 0 entries (sections included).
     */
    private fun prepareItems() {
        // Reloaded, so that sections just added or deleted show as they are stored.
        FactoryMenu.requeryMenuList(this)
        menuList = ArrayList()
        for (i in FactoryMenu.getMenus(this)) {
            if (i.isEnabled) {
                if (selectedParentId == i.idParent) menuList.add(i)
            }
        }
    }

    /**
     * A type 3 row (a section) is opened by making it the parent filter; type 4 rows only trigger
     * a refresh and other types do nothing.
     */
    private fun onClickItem(position: Int) {
        if (menuList[position].type == 3) {
            selectedParentId = menuList[position].id
        }
        if ((menuList[position].type == 3) ||
            (menuList[position].type == 4)) refresh()
    }

    /**
     * Builds the options for the row: exactly one of hide or show. Set default is offered to
     * non-sections that are not already base or that have sub-pages. Level up goes to non-sections
     * inside a section, level down to top-level non-sections. Delete is offered only for sections,
     * and rename always.
     */
    private fun onLongClickItem(position: Int) {
        selectedPositionList = position
        val list = ArrayList<Pair<Int, String>>()
        if (menuList[selectedPositionList].isVisible) {
            list.add(Pair(MenuContext.CONTEXT_MENU_HIDE.value, resources.getString(R.string.hide)))
        }
        if (!menuList[selectedPositionList].isVisible) {
            list.add(Pair(MenuContext.CONTEXT_MENU_SHOW.value, resources.getString(R.string.show)))
        }
        if (
            (menuList[selectedPositionList].type != 3)
            &&
            (!menuList[selectedPositionList].isBase || menuList[selectedPositionList].haveSubPages())
        ) {
            list.add(Pair(MenuContext.CONTEXT_MENU_SET_DEFAULT.value, resources.getString(R.string.do_default)))
        }
        if ((menuList[selectedPositionList].type != 3) &&
             (menuList[selectedPositionList].idParent != 0)) {
            list.add(Pair(MenuContext.CONTEXT_MENU_MOVE_UP.value, resources.getString(R.string.level_up)))
        }
        if ((menuList[selectedPositionList].type != 3) &&
            (menuList[selectedPositionList].idParent == 0)) {
            list.add(Pair(MenuContext.CONTEXT_MENU_MOVE_DOWN_TO.value, resources.getString(R.string.level_down)))
        }
        if (menuList[selectedPositionList].type == 3) {
            list.add(Pair(MenuContext.CONTEXT_MENU_DELETE.value, resources.getString(R.string.delete)))
        }
        list.add(Pair(MenuContext.CONTEXT_MENU_RENAME.value, resources.getString(R.string.rename)))

        // The chosen option's MenuContext value comes back as value in onActionChosen under the
        // CONTEXT_MENU_LIST action.
        dialogList = DialogList.newInstance(
            this,
            MenuContext.CONTEXT_MENU_LIST,
            list
        )
        dialogList.show(supportFragmentManager, "dialogList")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_tune_menu, menu)
        return true
    }

    /**
     * Two-stage dispatch. CONTEXT_MENU_LIST carries the option picked from the long-press menu,
     * and some options open a second dialog. Its answer returns under that option's own action,
     * with value being the index chosen in the second list.
     */
    override fun onActionChosen(action: MenuContext, value: Int) {
        when (action) {
            MenuContext.CONTEXT_MENU_LIST -> {
                // Turns the stored int back into its MenuContext constant.
                when (MenuContext.NONE.forValue(value)) {
                    MenuContext.CONTEXT_MENU_DELETE -> {
                        // The section's entries are on no list on screen, so all rows are searched.
                        for (i in FactoryMenu.getMenus(this)) {
                            if (i.idParent == menuList[selectedPositionList].id) {
                                // Children are moved to the top level before their section is
                                // deleted; otherwise their idParent would match no shown parent
                                // and prepareItems would never list them.
                                i.idParent = 0
                                i.update()
                            }
                        }
                        menuList[selectedPositionList].delete()
                        refresh()
                    }
                    MenuContext.CONTEXT_MENU_RENAME -> {
                        // Opens the editor with the current title; the new text arrives in
                        // onTextEntered with CONTEXT_MENU_RENAME.
                        dialogEditText = DialogEditText.newInstance(
                            this,
                            MenuContext.NONE.forValue(value),
                            menuList[selectedPositionList].title
                        )
                        dialogEditText.show(supportFragmentManager, "dialogEditText")
                    }
                    MenuContext.CONTEXT_MENU_MOVE_UP -> {
                        // With idParent 0 the entry belongs to the top level, so after refresh it
                        // no longer shows inside the open section.
                        menuList[selectedPositionList].idParent = 0
                        menuList[selectedPositionList].update()
                        refresh()
                    }
                    MenuContext.CONTEXT_MENU_MOVE_DOWN_TO -> {
                        // Each pair holds a section's index in menuList and its title. This option
                        // exists only at the top level, where the sections are in menuList. The
                        // chosen index comes back as value below.
                        val list = ArrayList<Pair<Int, String>>()
                        for (i in menuList.indices) {
                            if (menuList[i].type == 3) {
                                list.add(Pair(i, menuList[i].title))
                            }
                        }
                        dialogList = DialogList.newInstance(
                            this,
                            MenuContext.NONE.forValue(value),
                            list
                        )
                        dialogList.show(supportFragmentManager, "dialogList")
                    }
                    MenuContext.CONTEXT_MENU_HIDE -> {
                        menuList[selectedPositionList].isVisible = false
                        menuList[selectedPositionList].update()
                        refresh()
                    }
                    MenuContext.CONTEXT_MENU_SHOW -> {
                        menuList[selectedPositionList].isVisible = true
                        menuList[selectedPositionList].update()
                        refresh()
                    }
                    MenuContext.CONTEXT_MENU_SET_DEFAULT -> {
                        // An entry with sub-pages needs a second choice of which sub-page to use;
                        // that answer is handled under the CONTEXT_MENU_SET_DEFAULT action.
                        if (menuList[selectedPositionList].haveSubPages()) {
                            val list = menuList[selectedPositionList].getSubPagesTitles(this)
                            dialogList = DialogList.newInstance(
                                this,
                                MenuContext.NONE.forValue(value),
                                list
                            )
                            dialogList.show(supportFragmentManager, "dialogList")
                        } else {
                            // Clears isBase on every stored entry, not just the shown rows, so
                            // after this step only the chosen entry carries it.
                            for (i in FactoryMenu.getMenus(this)) {
                                if (i.isBase) {
                                    i.isBase = false
                                    i.update()
                                }
                            }
                            menuList[selectedPositionList].isBase = true
                            menuList[selectedPositionList].update()
                            refresh()
                        }
                    }
                    else -> {}
                }
            }
            MenuContext.CONTEXT_MENU_MOVE_DOWN_TO -> {
                // value is the menuList index of the section paired with its title in the
                // move-down list, so menuList must be the same list that built that dialog.
                menuList[selectedPositionList].idParent = menuList[value].id
                menuList[selectedPositionList].update()
                refresh()
            }
            MenuContext.CONTEXT_MENU_SET_DEFAULT -> {
                for (i in FactoryMenu.getMenus(this)) {
                    if (i.isBase) {
                        i.isBase = false
                        i.update()
                    }
                }
                menuList[selectedPositionList].isBase = true
                // Stores the chosen sub-page index plus one, e.g. the first sub-page (index 0) is
                // stored as 1.
                menuList[selectedPositionList].needCheck = value + 1
                menuList[selectedPositionList].update()
                refresh()
            }
            MenuContext.CONTEXT_MENU_ADD -> TODO()
            MenuContext.CONTEXT_MENU_EDIT -> TODO()
            MenuContext.CONTEXT_MENU_DELETE -> TODO()
            MenuContext.CONTEXT_MENU_DUPLICATE -> TODO()
            MenuContext.CONTEXT_MENU_RENAME -> TODO()
            MenuContext.CONTEXT_MENU_MOVE_UP -> TODO()
            MenuContext.CONTEXT_MENU_HIDE -> TODO()
            MenuContext.CONTEXT_MENU_SHOW -> TODO()
            MenuContext.CONTEXT_MENU_SET_ICON -> TODO()
            MenuContext.NONE -> TODO()
        }
    }

    /**
     * Applies text from the editor: a rename of the long-pressed row, or a new section.
     */
    override fun onTextEntered(action: MenuContext, text: String) {
        // An empty text is the dialog's cancel.
        if (text.isEmpty()) return
        if (action == MenuContext.CONTEXT_MENU_RENAME) {
            menuList[selectedPositionList].title = text
            menuList[selectedPositionList].update()
            refresh()
        } else if (action == MenuContext.CONTEXT_MENU_ADD) {
            // The new section gets type 3, no place, the next position after the current rows and
            // a fixed icon name. Once add() stores it, refresh rebuilds menuList from the store
            // anyway.
            val menu = ItemMenu.build(
                this, text, 3, Place.NONE,
                menuList.size, "ic_menu_data")
            menu.add()
            menuList.add(menu)
            refresh()
        }
    }

    /**
     * Writes each row's list index as its position. It sets the AddData flags so the drawer is
     * rebuilt with its default selection, then closes. It runs only from the top level, so only
     * top-level rows are renumbered here.
     */
    private fun saveChanges() {
        AddData.resultSuccessful = true
        for (i in menuList.indices) {
            menuList[i].position = i
            menuList[i].update()
        }
        Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        AddData.needUpdDrawer = true
        AddData.needDrawerSelectDefault = true
        finish()
    }

    /**
     * Both back paths share backPressed; onKeyUp returns true so the key is consumed.
     */
    override fun onBackPressed() {
        backPressed()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
    /**
     * Inside a section, back returns to the top level without saving; at the top level it saves
     * and closes.
     */
    private fun backPressed() {
        if (selectedParentId == 0) saveChanges()
        else {
            selectedParentId = 0
            refresh()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backPressed()
                return true
            }
            // On confirmation, deletes every stored menu entry, reloads the list from FactoryMenu
            // and redraws.
            R.id.activity_tune_menu_default -> {
                val tune = this
                AlertDialog.Builder(this)
                    .setMessage(resources.getString(R.string.restore_defaults) + "?")
                    .setPositiveButton(R.string.yes) { _, _ ->
                        FactoryMenu.deleteMenuAll(tune.baseContext)
                        FactoryMenu.requeryMenuList(tune.baseContext)
                        refresh()
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                    }
                    .create()
                    .show()
            }
            // Opens the editor prefilled with the word for section; the text arrives in
            // onTextEntered with CONTEXT_MENU_ADD.
            R.id.activity_tune_menu_section_add -> {
                dialogEditText = DialogEditText.newInstance(
                    this,
                    MenuContext.CONTEXT_MENU_ADD,
                    resources.getString(R.string.section)
                )
                dialogEditText.show(supportFragmentManager, "dialogEditText")
            }
            else -> return false
        }
        return true
    }

    /**
     * Sends a screen view to the tracker, then rebuilds the list so it is current on first display
     * and on every return.
     */
    override fun onResume() {
        mTracker!!.setScreenName("ActivityMenuTune")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())

        refresh()
        super.onResume()
    }

    /**
     * Reloads the rows and rebuilds the layout manager, adapter and drag item from scratch each
     * time; an empty list hides the view and stops there.
     */
    private fun refresh() {
        prepareItems()
        if (menuList.size == 0) {
            mDragListView.visibility = View.GONE
            return
        }
        mDragListView.visibility = View.VISIBLE

        // Each row is encoded as "title;subtitle;visible;section;base;"
        val mItemArray = ArrayList<Pair<Long, String>>()
        for (i in menuList.indices) {
            // A title may itself hold ';', which the binder handles by counting fields from the
            // end.
            var s = menuList[i].title
                s += ";"
                // The subtitle is the word for section on sections and empty on others, which the
                // binder hides.
                s += if (menuList[i].type == 3) resources.getString(R.string.section)
                     else ""
                s += ";"
                s += menuList[i].isVisible
                s += ";"
                // The section flag drives the ivNext arrow in the row.
                s += (menuList[i].type == 3)
                s += ";"
                s += menuList[i].isBase
                s += ";"
            // The id is the row's index, which is also what getUniqueItemId returns.
            mItemArray.add(Pair(i.toLong(), s))
        }

        mDragListView.setLayoutManager(LinearLayoutManager(this))
        // Dragging starts from the ivReorder handle rather than a long press, which leaves the
        // long click free for the options dialog.
        listAdapter = ItemAdapter(mItemArray, R.layout.item_drag_menu, R.id.ivReorder, false)
        listAdapter.notifyDataSetChanged()
        mDragListView.setAdapter(listAdapter, true)
        mDragListView.setCanDragHorizontally(false)
        mDragListView.setCustomDragItem(MyDragItem(this))
    }

    /**
     * Adapter over the encoded row strings, with each row's index as its stable id.
     */
    inner class ItemAdapter(list: ArrayList<Pair<Long, String>>, private val mLayoutId: Int, private val mGrabHandleId: Int, private var dragOnLongPress: Boolean) : DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder>() {

        init {
            setHasStableIds(true)
            itemList = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
            return ViewHolder(view, dragOnLongPress)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val text = mItemList[position].second
            val parts = text!!.split(";")
            // Splits off the last five fields and rejoins the rest as the title. For example,
            // "A;B;Section;true;true;false;" splits into 7 parts; the last five are
            // "Section","true","true","false","", and the first two rejoin as "A;B". So ss[1] is
            // the subtitle, ss[2] visible, ss[3] section and ss[4] base.
            val ss = listOf(parts.dropLast(5).joinToString(";")) + parts.takeLast(5)
            holder.tvTitle.text = ss[0]
            holder.tvSubtitle.text = ss[1]
            holder.tvSubtitle.visibility = if (ss[1].trim().isNotEmpty()) View.VISIBLE else View.GONE
            // The flags were written as Kotlin booleans, so their text is "true" or "false".
            val visVisible = ss[2].contains("true")
            val visNext = ss[3].contains("true")
            val visChecked = ss[4].contains("true")
            holder.ivVisibility.visibility = if (visVisible) View.VISIBLE else View.GONE
            holder.ivInvisibility.visibility = if (!visVisible) View.VISIBLE else View.GONE
            holder.ivNext.visibility = if (visNext) View.VISIBLE else View.GONE
            holder.ivFavorite.visibility = if (visChecked) View.VISIBLE else View.GONE
            // The bind-time position is stored under the view's own id.
            holder.iView.setTag(holder.iView.id , position)
        }

        /**
         * Ids are the indices given in refresh; each is used once, and after a drag an id moves
         * with its row.
         */
        override fun getUniqueItemId(position: Int): Long {
            return mItemList[position].first!!
        }

        /**
         * Caches the row's views and passes clicks to the activity by adapterPosition. That
         * position matches menuList because the drag listener applies each move there too.
         */
        inner class ViewHolder(var iView: View, dragOnLongPress: Boolean) : DragItemAdapter.ViewHolder(iView, mGrabHandleId, dragOnLongPress) {
            var tvTitle: TextView = iView.findViewById(R.id.tvTitle)
            var tvSubtitle: TextView = iView.findViewById(R.id.tvSubtitle)
            var ivVisibility: ImageView = iView.findViewById(R.id.ivVisibility)
            var ivInvisibility: ImageView = iView.findViewById(R.id.ivInvisibility)
            var ivFavorite: ImageView = iView.findViewById(R.id.ivFavorite)
            var ivNext: ImageView = iView.findViewById(R.id.ivNext)

            override fun onItemClicked(view: View) {
                this@ActivityMenuTune.onClickItem(adapterPosition)
            }

            override fun onItemLongClicked(view: View): Boolean {
                this@ActivityMenuTune.onLongClickItem(adapterPosition)
                return true
            }
        }
    }

    /**
     * Floating view shown while dragging: copies the texts and icon visibility from the pressed
     * row and paints it with the card colour.
     */
    private class MyDragItem(context: Context) : DragItem(context, R.layout.item_drag_menu) {

        public override fun onBindDragView(clickedView: View, dragView: View) {
            val text = (clickedView.findViewById<View>(R.id.tvTitle) as TextView).text
            val subtext = (clickedView.findViewById<View>(R.id.tvSubtitle) as TextView).text
            (dragView.findViewById<View>(R.id.tvTitle) as TextView).text = text
            (dragView.findViewById<View>(R.id.tvSubtitle) as TextView).text = subtext
            dragView.findViewById<View>(R.id.tvSubtitle).visibility = clickedView.findViewById<View>(R.id.tvSubtitle).visibility
            dragView.findViewById<View>(R.id.ivVisibility).visibility = clickedView.findViewById<View>(R.id.ivVisibility).visibility
            dragView.findViewById<View>(R.id.ivInvisibility).visibility = clickedView.findViewById<View>(R.id.ivInvisibility).visibility
            dragView.findViewById<View>(R.id.ivFavorite).visibility = clickedView.findViewById<View>(R.id.ivFavorite).visibility
            dragView.findViewById<View>(R.id.ivNext).visibility = clickedView.findViewById<View>(R.id.ivNext).visibility
            dragView.setBackgroundColor(AppConst.colorCard)
        }
    }
}
