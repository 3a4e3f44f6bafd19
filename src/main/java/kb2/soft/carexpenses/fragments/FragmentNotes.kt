/*
 * Lists the notes held by FactoryNote, sorting them by date when the filter asks for it, and sends
 * add, edit, copy and delete clicks to AddData. Each click handler first stores the task and the
 * chosen note's id in FactoryNote, then calls AddData.doAction, so the factory state is set before
 * the action runs.
 */
package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.note.ItemNote

class FragmentNotes : FragmentItems() {

    private val fragmentName = "FragmentNotes"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.notes) as String
    }

    override fun getDialogSort(): DialogSort {
        val listSort = arrayOf(
            resources.getString(R.string.dialog_sort_name),
            resources.getString(R.string.dialog_sort_date),
            resources.getString(R.string.dialog_sort_date_reverse)
        )
        val dialogSort = DialogSort.newInstance(place, listSort)
        dialogSort.setTargetFragment(this, 0)
        return dialogSort
    }

    override fun doItems() {
        // Reloads every note into a fresh mutable list. A sortFilter of 0, or any value other than
        // 1 and 2, keeps the order getAll returned.
        items = FactoryNote.getAll(requireContext()).toMutableList()
        when (filter.sortFilter) {
            1 -> (items as MutableList<ItemNote>).sortWith(ItemNote.dateComparator)
            2 -> (items as MutableList<ItemNote>).sortWith(ItemNote.dateInverseComparator)
        }
    }

    // doAction takes an action code and the notes place code (9)
    override fun onAddSingleClick() {
        FactoryNote.setAddingTask()
        AddData.doAction(requireActivity(), 42, 9)
    }

    override fun onListItemClick() {
        FactoryNote.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 43, 9)
    }

    override fun onListItemClickCopy() {
        FactoryNote.setDuplicatingTask(item.id)
        AddData.doAction(requireActivity(), 52, 9)
    }

    override fun onListItemClickDelete() {
        // The note id is stored before onItemDelete and the delete action run, so both act on the
        // selected note.
        FactoryNote.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 44, 9)
    }

    override fun existDeleteItem(position: Int): Boolean {
        // A note may be deleted only when checkDelete returns 0; any other result gives false.
        return (items[position] as ItemNote).checkDelete() == 0
    }

    override fun existCopyItem(): Boolean {
        return true
    }
}
