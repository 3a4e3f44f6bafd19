/*
 * Lists patterns, either for all categories that pass the filter or only for the current category,
 * ordered by name or by category and then name. Each loaded pattern gets updateCatInfo before it
 * is added, and every doItems call rebuilds the list from empty. Click handlers store the task and
 * the pattern id in FactoryPattern before calling AddData.doAction.
 */
package kb2.soft.carexpenses.fragments

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern

class FragmentPatterns : FragmentItems() {

    private val fragmentName = "FragmentPatterns"
    override fun getFragmentName(): String {
        return fragmentName
    }

    override fun getFragmentTitle(): String {
        return resources.getText(R.string.patterns) as String
    }

    override fun getDialogSort(): DialogSort {

        val listSort = arrayOf(
            resources.getString(R.string.dialog_sort_name),
            resources.getString(R.string.dialog_sort_category)
        )

        val dialogSort = DialogSort.newInstance(place, listSort)
        dialogSort.setTargetFragment(this, 0)
        return dialogSort
    }

    override fun doItems() {
        // The ordering text is passed to the query. A sortFilter of 0 gives " p.name". Any other
        // value, such as 1, gives " p.id_category, p.name", which groups patterns by category and
        // orders them by name within each.
        val sort_pattern = if(filter.sortFilter == 0) " p.name" else  " p.id_category, p.name"
        // Because the list starts empty, a place not handled below, or a filter that lets no
        // category through, shows no patterns.
        items = ArrayList()
        when (place) {
            Place.F_MENU_PATTERNS -> {
                if (filter.anyCategoryExist()) {
                    val patterns = FactoryPattern.getItemFiltered(requireActivity(), sort_pattern,
                             filter.getCategoriesCondition(), filter.categoriesAndVehiclesParams)
                    for(pattern in patterns) {
                        pattern.updateCatInfo()
                        items.add(pattern)
                    }
                }
            }
            Place.F_SUB_PATTERNS_AT_CATEGORY -> {
                // The current category's id is the single value bound to the "?" placeholder in
                // the condition below.
                val params = arrayOf(
                    FactoryCategory.getItem(requireContext()).id.toString() )
                val patterns = FactoryPattern.getFilteredSorted(requireActivity(), sort_pattern,
                    "id_category =? ", params)
                for(pattern in patterns) {
                    pattern.updateCatInfo()
                    items.add(pattern)
                }
            }
            else -> {}
        }
    }

    // doAction takes an action code and the patterns place code (6)
    override fun onAddSingleClick() {

        FactoryPattern.setAddingTask()
        AddData.doAction(requireActivity(), 16, 6)
    }

    override fun onListItemClick() {
        FactoryPattern.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 19, 6)
    }

    override fun onListItemClickCopy() {

        FactoryPattern.setDuplicatingTask(item.id)
        AddData.doAction(requireActivity(), 50, 6)
    }

    override fun onListItemClickDelete() {

        // The pattern id is stored before onItemDelete and the delete action run.
        FactoryPattern.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 20, 6)
    }

    override fun existDeleteItem(position: Int): Boolean {
        // A pattern may be deleted only when checkDelete returns 0.
        return (items[position] as ItemPattern).checkDelete() == 0
    }

    override fun existCopyItem(): Boolean {
        return true
    }
}
