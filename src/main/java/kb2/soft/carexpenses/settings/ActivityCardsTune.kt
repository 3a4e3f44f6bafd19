/*
 * Screen for tuning the shared card list held in AddData.itemSettCards. The user can reorder cards
 * by dragging, add or edit them through DialogCardAdd, restore defaults, and copy or paste a card
 * set. Every edit changes that shared list in place, and saveChanges persists it when the user
 * leaves by back or home. refresh rebuilds the DragListView from the list, and the dialog's
 * callback passes deletion info that the next refresh turns into an undo snackbar.
 * AddData.itemSettCards must be set before this screen opens, because every access uses !!.
 */
package kb2.soft.carexpenses.settings

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.dialog.DialogCardAdd
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

class ActivityCardsTune : ActivityBase() {
	private var mDragListView: DragListView? = null
	private var tvError: TextView? = null
	/**
	 * These three fields hold the last result from the dialog callback. Only refresh reads them,
	 * and it clears cardDeleted1 so the undo snackbar appears once.
	 */
	private var cardDeleted: ItemSettCard? = null
	private var cardDeleted1 = false
	private var cardDeletedPosition: Int = 0
	private lateinit var mTracker: Tracker

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.fragment_toolbar_draglistview)
		mTracker = (application as ApplicationAnalytics).defaultTracker

		val toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
		if (toolbar != null) {
			setSupportActionBar(toolbar)
			if (supportActionBar != null) {
				supportActionBar?.setHomeButtonEnabled(true)
				supportActionBar?.setDisplayHomeAsUpEnabled(true)
				supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
				supportActionBar?.setTitle(R.string.tune)
			}
		}
		tvError = findViewById(R.id.tvError)
		mDragListView = findViewById<View>(R.id.drag_list_view) as DragListView
		mDragListView!!.recyclerView.isVerticalScrollBarEnabled = true
		mDragListView!!.setDragListListener(object : DragListView.DragListListener {
			override fun onItemDragStarted(position: Int) {}
			override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {}
			// Keeps the model order in step with the view. Moving A from 0 to 2 in [A,B,C] removes
			// it, giving [B,C], then inserts it at 2, giving [B,C,A]. A drop at the same position
			// changes nothing.
			override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
				if (fromPosition != toPosition) {
					val item = AddData.itemSettCards!!.cards[fromPosition]
					AddData.itemSettCards!!.cards.removeAt(fromPosition)
					AddData.itemSettCards!!.cards.add(toPosition, item)
				}
			}
		})
	}

	/**
	 * Marks the settings object and its place entry in needUpdateItems so that code reading those
	 * flags reloads the cards, then closes the screen.
	 */
	private fun saveChanges() {
		AddData.itemSettCards!!.update()
		AddData.itemSettCards!!.setNeedUpdated()
		AddData.needUpdateItems[AddData.itemSettCards!!.place.value] = true
		Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
		finish()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.activity_card_menu, menu)
		menu.findItem(R.id.activity_card_copy).isVisible = AddData.buffer_card_enabled
		menu.findItem(R.id.activity_card_paste).isVisible =
			AddData.buffer_card_enabled && AddData.buffer_card_exist
		return true
	}

	/**
	 * Saves before the default back handling runs.
	 */
	override fun onBackPressed() {
		saveChanges()
		super.onBackPressed()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				saveChanges()
				finish()
				return true
			}
			R.id.activity_card_add -> {
				// Position 0 with true opens the add form. Editing uses the same dialog with the
				// clicked position and false.
				var dialogPopupCardAdd = DialogCardAdd.newInstance(0, true)
				dialogPopupCardAdd.setCardChangeDialogListener(myCallBack)
				dialogPopupCardAdd.show(supportFragmentManager, "dlgPopupCardAdd")
				return true
			}
			R.id.activity_card_default -> {
				val tune = this
				// Asks for confirmation first. On yes, initDefaultValue(true) resets the shared
				// list and refresh redraws it.
				AlertDialog.Builder(this@ActivityCardsTune)
					.setMessage(resources.getString(R.string.restore_defaults) + "?")
					.setPositiveButton(R.string.yes) { _, _ ->
						AddData.itemSettCards!!.initDefaultValue(true)
						tune.refresh()
					}
					.setNegativeButton(R.string.cancel) { _, _ -> }
					.create()
					.show()
				return true
			}
			R.id.activity_card_copy -> {
				// Copy stores only the place and position keys, not the cards. Paste looks the
				// cards up again by those keys and the current vehicle.
				AddData.itemSettCardsClonePlace = AddData.itemSettCards!!.place
				AddData.itemSettCardsClonePosition = AddData.itemSettCards!!.position
				AddData.buffer_card_exist = true
				Toast.makeText(this, resources.getText(R.string.copied), Toast.LENGTH_LONG).show()
				return true
			}
			R.id.activity_card_paste -> {
				val settCardsForPlace: ItemSettCards = FactorySett.getSettCardsForPlace(this, AddData.itemSettCardsClonePlace, AddData.itemSettCardsClonePosition, FactoryVehicle.getCurrentVeh(this).id)
				// Replaces the whole list reference. The change shows after refresh and is kept
				// only when saveChanges runs.
				AddData.itemSettCards!!.cards = settCardsForPlace.cards
				Toast.makeText(this, resources.getText(R.string.pasted), Toast.LENGTH_LONG).show()
				refresh()
				return true
			}
			else -> return false
		}
	}

	override fun onResume() {
		// Sends a screen view hit on every resume, then refresh rebuilds the list so it reflects
		// any change made meanwhile.
		mTracker.setScreenName("ActivityCardsTune")
		mTracker.send(HitBuilders.ScreenViewBuilder().build())

		refresh()
		super.onResume()
	}

	private fun refresh() {
		// An empty list shows the help text and hides the drag list.
		if (AddData.itemSettCards!!.cards.size == 0) {
			tvError!!.setText(R.string.cards_not_exist_faq)
			tvError!!.visibility = View.VISIBLE
			mDragListView!!.visibility = View.GONE
		} else {
			tvError!!.visibility = View.GONE
			mDragListView!!.visibility = View.VISIBLE

			val mItemArray = ArrayList<Pair<Long, String>>()
			// Each id is the card's index at build time. The ids stay with their items during a
			// drag, and the next refresh numbers them again from the current order.
			val i = AddData.itemSettCards!!.cards.size
			for (j in 0 until i) {
				// The caption must not be null, or the !! throws.
				val item = Pair((j + 0).toLong(), AddData.itemSettCards!!.cards[j].getCaption(this, true, true, true)!!)
				mItemArray.add(item)
			}
			// Every refresh creates a new layout manager, adapter and drag item.
			mDragListView!!.setLayoutManager(LinearLayoutManager(this))
			val listAdapter = ItemAdapter(mItemArray, R.layout.item_drag_home, R.id.ivCardReorder, false)
			mDragListView!!.setAdapter(listAdapter, true)
			mDragListView!!.setCanDragHorizontally(false)
			mDragListView!!.setCustomDragItem(MyDragItem(this))
		}
		// Offers undo for a deletion that the dialog reported. Undo puts the card back at
		// cardDeletedPosition, which must still lie between 0 and the list size.
		if (cardDeleted1 == true) {
			val tune = this
			val snackbar = Snackbar
				.make(mDragListView!!, R.string.card_is_deleted, Snackbar.LENGTH_LONG)
				.setAction(R.string.cancel) {
					// Undo: put the deleted card back at its former position
					cardDeleted1 = false
					AddData.itemSettCards!!.cards.add(cardDeletedPosition, cardDeleted!!)
					tune.refresh()
					val snackbarUndo = Snackbar.make(mDragListView!!, R.string.card_is_restored, Snackbar.LENGTH_SHORT)
					snackbarUndo.view.setBackgroundColor(AppConst.colorCard)
					val tv = snackbarUndo.view.findViewById<TextView>(R.id.snackbar_text)
					tv.setTextColor(AppConst.colorTextLarge)
					snackbarUndo.show()
				}
			snackbar.view.setBackgroundColor(AppConst.colorCard)
			val tv = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
			tv.setTextColor(AppConst.colorTextLarge)
			snackbar.show()
		}
		// Cleared in both branches, so a report is shown at most once.
		cardDeleted1 = false
	}

	/**
	 * Builds the floating view shown while dragging. It copies the caption of the pressed row and
	 * paints the card background colour.
	 */
	private class MyDragItem internal constructor(context: Context) : DragItem(context, R.layout.item_drag_home) {

		override fun onBindDragView(clickedView: View, dragView: View) {
			val text = (clickedView.findViewById<View?>(R.id.text) as TextView).text
			(dragView.findViewById<View?>(R.id.text) as TextView).text = text
			dragView.setBackgroundColor(AppConst.colorCard)
		}
	}

	/**
	 * Holds (id, caption) pairs. mGrabHandleId names the reorder handle view. With dragOnLongPress
	 * false, a drag starts from that handle and not from a long press.
	 */
	inner class ItemAdapter(list: ArrayList<Pair<Long, String>>, private val mLayoutId: Int, private val mGrabHandleId: Int, dragOnLongPress: Boolean) : DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder>() {
		private var dragOnLongPress: Boolean = dragOnLongPress

		inner class ViewHolder internal constructor(private var iView: View, dragOnLongPress: Boolean) : DragItemAdapter.ViewHolder(iView, mGrabHandleId, dragOnLongPress) {
			var mText: TextView = iView.findViewById(R.id.text)

			/**
			 * Opens the edit form for the current adapter position. That position matches the
			 * model index because a drag end moves the model item too.
			 */
			override fun onItemClicked(view: View) {
				val pos = adapterPosition
				var dialogPopupCardAdd = DialogCardAdd.newInstance(pos, false)
				dialogPopupCardAdd.setCardChangeDialogListener(myCallBack)
				dialogPopupCardAdd.show(supportFragmentManager, "dlgPopupCardAdd")
			}

			/**
			 * Consumes the long press so that it triggers nothing further.
			 */
			override fun onItemLongClicked(view: View): Boolean {
				return true
			}
		}

		init {
			// Stable ids make the adapter use getUniqueItemId, which returns the index id from
			// refresh.
			setHasStableIds(true)
			itemList = list
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val inflater: LayoutInflater = LayoutInflater.from(parent.context)
			val view: View = inflater.inflate(mLayoutId, parent, false)
			return ViewHolder(view, dragOnLongPress)
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			super.onBindViewHolder(holder, position)
			val text = mItemList[position].second
			holder.mText.text = text
			// The bound position is stored as a tag. A click uses the current adapter position,
			// which follows drags.
			holder.itemView.setTag(holder.itemView.id, position)
		}

		override fun getUniqueItemId(position: Int): Long {
			return mItemList.get(position).first!!
		}
	}

	/**
	 * Records the deletion fields on every result, deleted or not, but rebuilds only when
	 * needUpdate is true. Otherwise a pending undo snackbar waits for the next refresh, such as
	 * the one in onResume.
	 */
	private val myCallBack = object : DialogCardAdd.CardChangeDialogListener {
		override fun onFinishDialog(needUpdate: Boolean, card: ItemSettCard?, deleted: Boolean, deletedPosition: Int) {
			cardDeleted = card
			cardDeleted1 = deleted
			cardDeletedPosition = deletedPosition
			if (needUpdate) {
				refresh()
			}
		}
	}
}
