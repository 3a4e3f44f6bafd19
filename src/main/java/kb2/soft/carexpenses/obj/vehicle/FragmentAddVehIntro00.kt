/*
 * Intro page that lets the user pick the app language before adding a vehicle. The button shows
 * the current language code, and tapping it opens a DialogList of language names. The chosen index
 * comes back through onActionChosen, which saves it, sets the relaunch flag, resets the database
 * helper and closes the activity.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import java.util.Locale

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.MenuContext
import kb2.soft.carexpenses.database.DB
import kb2.soft.carexpenses.dialog.DialogList
import kb2.soft.carexpenses.dialog.InterfaceDialogContextMenu

class FragmentAddVehIntro00 : Fragment(), InterfaceDialogContextMenu {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_add_veh_intro_00, container, false)

        val btnLanguage: Button = view.findViewById(R.id.btnLanguage)
        val langArray: Array<String> = resources.getStringArray(R.array.sett_language_array)
        val langCodeArray: Array<String> = resources.getStringArray(R.array.sett_language_code_array_value)
        // Entry 0 stands for the default setting, so its code is swapped for the device's language
        // and the button shows a real code.
        langCodeArray[0] = Locale.getDefault().language // Set system lang as default
        // AppSett.languageInt is used as an index into both arrays, so their orders must line up.
        btnLanguage.text = langCodeArray[AppSett.languageInt]
        btnLanguage.setOnClickListener { DialogList.newInstance(this, langArray).show(requireFragmentManager(), "dialogList") }

        return view
    }

    /**
     * value is the index picked in the dialog; picking the current language does nothing.
     */
    override fun onActionChosen(action: MenuContext, value: Int) {
        if (AppSett.languageInt == value) return
        AppSett.languageInt = value
        AppSett.writePreferenceFlags(requireActivity())
        AddData.needRelaunch = true
        val db: DB? = AddData.getDb(activity)
        // The !! throws if AddData.getDb returns null.
        db!!.onReset()
        requireActivity().finish()
    }
    override fun onTextEntered(action: MenuContext, text: String) {}
}
