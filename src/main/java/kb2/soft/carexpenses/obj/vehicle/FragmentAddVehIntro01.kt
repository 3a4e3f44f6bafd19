/*
 * Intro page offering to restore data instead of entering a vehicle: tapping the import text
 * closes the current activity and opens ActivityBackup.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.settings.ActivityBackup

class FragmentAddVehIntro01 : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_add_veh_intro_01, container, false)

        view.findViewById<View>(R.id.tvIntroImport).setOnClickListener {
            requireActivity().finish()
            startActivity(Intent(activity, ActivityBackup::class.java))
        }

        return view
    }
}
