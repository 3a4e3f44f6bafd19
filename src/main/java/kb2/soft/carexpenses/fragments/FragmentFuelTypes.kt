/*
 * Lists the stored fuel types and turns each list action into a task on FactoryFuelType followed
 * by a call to AddData.doAction. FragmentItems drives it: doItems fills items, the click handlers
 * act on the item the base class last set, and the two exist checks tell it which row actions to
 * offer.
 */
package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType

class FragmentFuelTypes : FragmentItems() {

    private val fragmentName = "FragmentFuelTypes"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.fuel_types) as String
    }

    override fun getDialogSort(): DialogSort? {
        return null
    }

    /**
     * items is replaced as a whole on each call, so every load rebuilds the list from
     * FactoryFuelType.
     */
    override fun doItems() {
        items = FactoryFuelType.getFuelTypes(requireContext()).toMutableList()
        // The refill count of each fuel type decides whether it may be deleted.
        for (fuelType in items) {
            (fuelType as ItemFuelType).checkCount()
        }
    }

    // doAction takes an action code and the fuel types place code (12)
    override fun onAddSingleClick() {
        FactoryFuelType.setAddingTask()
        AddData.doAction(requireActivity(), 28, 12)
    }

    override fun onListItemClick() {
        FactoryFuelType.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 30, 12)
    }

    override fun onListItemClickCopy() {
        FactoryFuelType.setDuplicatingTask(item.id)
        AddData.doAction(requireActivity(), 53, 12)
    }

    /**
     * The editing task naming this row's id is set first, then onItemDelete runs, and only after
     * that is AddData told.
     */
    override fun onListItemClickDelete() {
        FactoryFuelType.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 31, 12)
    }

    /**
     * A row may be deleted only when checkDelete returns 0; any other value blocks it.
     */
    override fun existDeleteItem(position: Int): Boolean {
        return (items[position] as ItemFuelType).checkDelete() == 0
    }

    /**
     * Copy is offered for every fuel type, with no per-row check.
     */
    override fun existCopyItem(): Boolean {
        return true
    }
}
