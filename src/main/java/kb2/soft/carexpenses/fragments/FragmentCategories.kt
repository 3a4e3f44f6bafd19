package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory

class FragmentCategories : FragmentItems() {

    private val fragmentName = "FragmentCategories"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.categories) as String
    }

    /**
     * Categories are always listed by name, so there is no sort dialog.
     */
    override fun getDialogSort(): DialogSort? {
        return null
    }

    override fun doItems() {
        items = FactoryCategory.getAll(requireContext()).toMutableList()
    }

    // doAction takes an action code and the categories place code (5)
    override fun onAddSingleClick() {
        FactoryCategory.setAddingTask()
        AddData.doAction(requireActivity(), 36, 5)
    }

    override fun onListItemClick() {
        FactoryCategory.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 37, 5)
    }

    override fun onListItemClickDelete() {
        FactoryCategory.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 38, 5)
    }

    /**
     * The fuel category and categories still used by patterns cannot be deleted.
     */
    override fun existDeleteItem(position: Int): Boolean {
        return (items[position] as ItemCategory).checkDelete() == 0
    }
}
