/*
 * Lists parts, either all of them or only the used ones depending on place, filtered by the
 * vehicle condition and parameters taken from the filter, then sorts them in memory by balance or
 * depreciation. needUpdate and onUpdated combine the base class update state with the filter's own
 * flag, so a filter change also triggers a reload and the flag is reset after each update. Click
 * handlers store the task and the part id in FactoryPart before calling AddData.doAction.
 */
package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart

class FragmentParts : FragmentItems() {

    private val fragmentName = "FragmentParts"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.parts) as String
    }

    override fun getDialogSort(): DialogSort {
        // Labels prefixed with "- " sit at the indices that doItems sorts in descending order: 1
        // sorts by countTotal and 4 sorts by depreciation.
        val listSort = arrayOf(
            resources.getString(R.string.dialog_sort_name),
            "- " + resources.getString(R.string.balance),
            resources.getString(R.string.balance),
            resources.getString(R.string.part_depreciation),
            "- " + resources.getString(R.string.part_depreciation)
        )
        val dialogSort = DialogSort.newInstance(place, listSort)
        dialogSort.setTargetFragment(this, 0)
        return dialogSort
    }

    override fun updateCountAtTitle(): Boolean {
        return false
    }

    override fun needUpdate(): Boolean {
        return super.needUpdate() || filter.needUpdated()
    }

    override fun onUpdated() {
        super.onUpdated()
        // Runs after the base update, so the filter's update state is reset together with the
        // fragment's own.
        filter.setJustUpdated()
    }

    override fun doItems() {
        when (place) {
            Place.F_MENU_PARTS_ALL -> {
                // Both queries order by name. For any other place, items is not reassigned, and
                // the sort below still runs on the old list.
                items = FactoryPart.getFilteredSorted(
                    requireActivity(), "name",
                    filter.vehicleCondition, filter.vehiclesParams
                )
                    .toMutableList()
            }

            Place.F_MENU_PARTS_USED -> {
                val vehicleCondition = filter.vehicleCondition
                // vehiclesParams must hold at least four entries, or the indexing below throws.
                val vehiclesParams = filter.vehiclesParams
                // only the first four vehicle parameters are passed to the count view
                val params = arrayOf(vehiclesParams[0], vehiclesParams[1], vehiclesParams[2], vehiclesParams[3])
                items = FactoryPart.getCountView(
                    requireActivity(), "name",
                    vehicleCondition, params
                )
                    .toMutableList()
            }
            else -> {}
        }
        // Sorting is skipped for lists of zero or one part. Example: countTotal values 5, 2, 9
        // become 9, 5, 2 with sortFilter 1 and 2, 5, 9 with sortFilter 2. A sortFilter of 0 keeps
        // the name order from the query.
        when (filter.sortFilter) {
            1 -> if ((items as MutableList<ItemPart>).size > 1) (items as MutableList<ItemPart>).sortByDescending { it.countTotal }
            2 -> if ((items as MutableList<ItemPart>).size > 1) (items as MutableList<ItemPart>).sortBy { it.countTotal }
            3 -> if ((items as MutableList<ItemPart>).size > 1) (items as MutableList<ItemPart>).sortBy { it.depreciation }
            4 -> if ((items as MutableList<ItemPart>).size > 1) (items as MutableList<ItemPart>).sortByDescending { it.depreciation }
        }
    }

    // doAction takes an action code and the parts place code (8)
    override fun onAddSingleClick() {

            FactoryPart.setAddingTask()
            AddData.doAction(requireActivity(), 39, 8)
    }

    override fun onListItemClick() {

        FactoryPart.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 40, 8)
    }

    override fun onListItemClickCopy() {

        FactoryPart.setDuplicatingTask(item.id)
        AddData.doAction(requireActivity(), 51, 8)
    }

    override fun onListItemClickDelete() {

        // The part id is set as the editing task before onItemDelete and the delete action run.
        FactoryPart.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 41, 8)
    }

    override fun existDeleteItem(position: Int): Boolean {

        // A part may be deleted only when checkDelete returns 0.
        return (items[position] as ItemPart).checkDelete() == 0
    }

    override fun existCopyItem(): Boolean {
        return true
    }
}
