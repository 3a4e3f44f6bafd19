package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType

class FragmentMoneyTypes : FragmentItems() {

    private val fragmentName = "FragmentMoneyTypes"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.money_types) as String
    }

    override fun getDialogSort(): DialogSort? {
        return null
    }

    /**
     * Only the stored money types are listed; the default currency from the settings is not a row
     * and cannot be edited here.
     */
    override fun doItems() {
        items = FactoryMoneyType.getAll(requireContext(), false).toMutableList()
    }

    // doAction takes an action code and the money types place code (13)
    override fun onAddSingleClick() {
        FactoryMoneyType.setAddingTask()
        AddData.doAction(requireActivity(), 32, 13)
    }

    override fun onListItemClick() {
        FactoryMoneyType.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 34, 13)
    }

    override fun onListItemClickCopy() {
        FactoryMoneyType.setDuplicatingTask(item.id)
        AddData.doAction(requireActivity(), 54, 13)
    }

    override fun onListItemClickDelete() {
        FactoryMoneyType.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 35, 13)
    }

    override fun existDeleteItem(position: Int): Boolean {
        return (items[position] as ItemMoneyType).checkDelete() == 0
    }

    override fun existCopyItem(): Boolean {
        return true
    }
}
