/*
 * Serves as the base of the edit fragments: it supplies the shared edit menu and routes its
 * actions to the InterfaceItemEdit it is given, which is usually the hosting ActivityTab.
 * getInstance maps a Place to a concrete subclass and stores the interface and the place on it.
 * onCreateOptionsMenu hides delete and copy for items that are not yet saved. Save goes through
 * wantSave, which subclasses may override, and delete first asks itemCheckDelete, so that only a
 * result of 0 leads to the confirmation dialog.
 */
package kb2.soft.carexpenses.fragments_tab

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.Fragment

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.obj.category.FragmentCategory
import kb2.soft.carexpenses.obj.expense.FragmentExpense0
import kb2.soft.carexpenses.obj.expense.FragmentExpense1
import kb2.soft.carexpenses.obj.fueltype.FragmentFuelType
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.moneytype.FragmentMoneyType
import kb2.soft.carexpenses.obj.note.FragmentNote
import kb2.soft.carexpenses.obj.part.FragmentPart
import kb2.soft.carexpenses.obj.pattern.FragmentPattern
import kb2.soft.carexpenses.obj.refill.FragmentRefill

abstract class FragmentSingle : Fragment() {
    /**
     * Set by getInstance. When it is null, delete and copy are hidden and wantSave does nothing.
     */
    var interfaceItemEdit: InterfaceItemEdit? = null
    var place = Place.NONE
    var manual = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_menu, menu)
        // Delete is shown only when editing an existing item.
        menu.findItem(R.id.edit_menu_delete).isVisible =
            interfaceItemEdit != null && !interfaceItemEdit!!.itemIsAddNoEdit()
        // Copy needs a duplicatable item that already exists.
        menu.findItem(R.id.edit_menu_copy).isVisible =
            interfaceItemEdit != null && interfaceItemEdit!!.itemIsDuplicatable()
                    && !interfaceItemEdit!!.itemIsAddNoEdit()
        super.onCreateOptionsMenu(menu, inflater)
    }

    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_menu_save -> {
                wantSave()
                return true
            }
            R.id.edit_menu_delete -> {
                // The codes follow itemCheckDelete: 0 allows deletion after confirmation, 1 to 5
                // each show what still uses the item, and any other value does nothing.
                val dl = interfaceItemEdit!!.itemCheckDelete()
                when (dl) {
                    0 -> {
                        val ab = AlertDialog.Builder(activity)
                        ab.setMessage(R.string.delete_confirm)
                        ab.setPositiveButton(R.string.yes) { dialogInterface, i ->
                            Toast.makeText(
                                activity,
                                requireActivity().resources.getText(R.string.deleted),
                                Toast.LENGTH_LONG
                            ).show()
                            // The item is deleted only on Yes and the activity then closes; Cancel
                            // leaves everything unchanged.
                            interfaceItemEdit!!.delete()
                            requireActivity().finish()
                        }
                        ab.setNegativeButton(R.string.cancel) { dialog, which -> }
                        ab.create().show()
                    }
                    1 -> Toast.makeText(
                        activity,
                        requireActivity().getText(R.string.cat_not_delete_pat),
                        Toast.LENGTH_LONG
                    ).show()
                    2 -> Toast.makeText(
                        activity,
                        requireActivity().getText(R.string.pat_not_delete_exp),
                        Toast.LENGTH_LONG
                    ).show()
                    3 -> Toast.makeText(
                        activity,
                        requireActivity().getText(R.string.cat_not_delete_fuel),
                        Toast.LENGTH_LONG
                    ).show()
                    4 -> Toast.makeText(
                        activity,
                        requireActivity().getText(R.string.pat_not_delete_fuel),
                        Toast.LENGTH_LONG
                    ).show()
                    5 -> Toast.makeText(
                        activity,
                        requireActivity().getText(R.string.fueltype_not_delete_refills),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return true
            }
            R.id.edit_menu_copy -> {
                // The current editor is finished before duplicate is called, and ActivityTab's
                // duplicate is empty, so subclasses supply the copy.
                requireActivity().finish()
                interfaceItemEdit!!.duplicate()
                return true
            }
            // The Up arrow closes without checking for unsaved changes.
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
            else -> return false
        }
    }

    open fun wantSave() {
        interfaceItemEdit?.save()
    }

    companion object {
        fun getInstance(place: Place, interfaceItemEdit: InterfaceItemEdit?): FragmentSingle {
            // Places without a case fall back to FragmentFuelType, so Place.NONE, for example,
            // yields a fuel type editor.
            val res: FragmentSingle = when (place) {
                Place.F_EDIT_REFILL     -> FragmentRefill()
                Place.F_EDIT_EXPENSE_0  -> FragmentExpense0()
                Place.F_EDIT_EXPENSE_1  -> FragmentExpense1()
                Place.F_EDIT_PATTERN    -> FragmentPattern()
                Place.F_EDIT_CATEGORY   -> FragmentCategory()
                Place.F_EDIT_FUEL_TYPE  -> FragmentFuelType()
                Place.F_EDIT_PART       -> FragmentPart()
                Place.F_EDIT_MONEY_TYPE -> FragmentMoneyType()
                Place.F_EDIT_NOTE       -> FragmentNote()
                else                    -> FragmentFuelType()
            }
            res.interfaceItemEdit = interfaceItemEdit
            res.place = place
            return res
        }
    }
}
