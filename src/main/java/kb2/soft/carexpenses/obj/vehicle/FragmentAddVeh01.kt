/*
 * Edits the fuel-tank settings of the vehicle that FactoryVehicle.getItem returns: each tank's
 * volume and reserve, the number of tanks and which tank is main. Four text watchers and two
 * spinners write user input into that shared vehicle, calling setChangedWithCalc only when the new
 * value differs from the stored one. updateView goes the other way: it copies the vehicle's values
 * back into the fields and unit labels, and shows the second-tank controls only for bi-fuel
 * vehicles. It runs after each spinner choice, in onResume and in onVehicleChanged, so the views
 * must already be bound by onCreateView.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.fuel.TankCountType
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.tool.UtilString

class FragmentAddVeh01 : FragmentSingleVehicle() {
private lateinit var tvTankVolume0Unit: TextView
private lateinit var tvTankVolume1Unit: TextView
private lateinit var tvTankVolumeRest0Unit: TextView
private lateinit var tvTankVolumeRest1Unit: TextView
private lateinit var tvTankMain: TextView
private lateinit var etTankVolume0: EditText
private lateinit var etTankVolume1: EditText
private lateinit var etTankVolumeRest0: EditText
private lateinit var etTankVolumeRest1: EditText
private lateinit var cvTank1: CardView
private lateinit var spTankMain: Spinner
/**
 * Assigned in onCreateView, so updateView and the listeners read it only after that point; reading
 * it earlier throws UninitializedPropertyAccessException.
 */
lateinit var vehicle: ItemVehicle

override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view: View = inflater.inflate(R.layout.fragment_add_veh_01, container, false)

    vehicle = FactoryVehicle.getItem(requireActivity())

    cvTank1 = view.findViewById(R.id.cvTank1)
    etTankVolume0 = view.findViewById(R.id.etTankVolume0)
    etTankVolume1 = view.findViewById(R.id.etTankVolume1)
    etTankVolumeRest0 = view.findViewById(R.id.etTankVolumeRest0)
    etTankVolumeRest1 = view.findViewById(R.id.etTankVolumeRest1)
    tvTankVolume0Unit = view.findViewById(R.id.tvTankVolume0Unit)
    tvTankVolume1Unit = view.findViewById(R.id.tvTankVolume1Unit)
    tvTankVolumeRest0Unit = view.findViewById(R.id.tvTankVolumeRest0Unit)
    tvTankVolumeRest1Unit = view.findViewById(R.id.tvTankVolumeRest1Unit)
    tvTankMain = view.findViewById(R.id.tvTankMain)

    // updateView's setText also fires these watchers; the equality check then stops a refill with
    // the stored value from marking the vehicle changed again.
    etTankVolume0.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The second argument, 50.0f here and 5.0f for the reserve fields, is the default
            // handed to UtilString.parseFloat.
            val value: Float = UtilString.parseFloat(s.toString(), 50.0f)
            if (vehicle.tank0Volume == value) return
            vehicle.setChangedWithCalc()
            vehicle.tank0Volume = value
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(arg0: Editable) {}
    })

    etTankVolume1.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val value: Float = UtilString.parseFloat(s.toString(), 50.0f)
            if (vehicle.tank1Volume == value) return
            vehicle.setChangedWithCalc()
            vehicle.tank1Volume = value
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(arg0: Editable) {}
    })

    etTankVolumeRest0.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val value: Float = UtilString.parseFloat(s.toString(), 5.0f)
            if (vehicle.tank0VolumeRest == value) return
            vehicle.setChangedWithCalc()
            vehicle.tank0VolumeRest = value
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(arg0: Editable) {}
    })

    etTankVolumeRest1.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val value: Float = UtilString.parseFloat(s.toString(), 5.0f)
            if (vehicle.tank1VolumeRest == value) return
            vehicle.setChangedWithCalc()
            vehicle.tank1VolumeRest = value
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(arg0: Editable) {}
    })

    val spTankCountItems = resources.getStringArray(R.array.veh_tank_count_array).toList()
    val spTankCountAdapter = CustomSpinnerAdapter(requireActivity(), spTankCountItems)
    val spTankCount: Spinner = view.findViewById(R.id.spTankCount)
    spTankCount.adapter = spTankCountAdapter
    spTankCount.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selectedItemPosition: Int, selectedId: Long) {
            // The spinner position is turned into a TankCountType, so the entries of
            // veh_tank_count_array must be in the same order as the enum's values.
            val tankCount: TankCountType = TankCountType.ONE.forValue(selectedItemPosition)
            // The listener also fires for the initial setSelection, so an unchanged value still
            // refreshes the view instead of returning silently.
            if (vehicle.tankCount == tankCount) {updateView()
                return
            }
            vehicle.setChangedWithCalc()
            vehicle.tankCount = tankCount
            updateView()
            updateView()
        }
        override fun onNothingSelected(arg0: AdapterView<*>?) {}
    }
    // Selects the stored count by its enum value used as a position; for example, a value of 1
    // selects the second entry of the array.
    spTankCount.setSelection(vehicle.tankCount.value)

    val spTankMainItems = resources.getStringArray(R.array.veh_tank_main_array).toList()
    val spTankMainAdapter = CustomSpinnerAdapter(requireActivity(), spTankMainItems)
    spTankMain = view.findViewById(R.id.spTankMain)
    spTankMain.adapter = spTankMainAdapter
    spTankMain.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selectedItemPosition: Int, selectedId: Long) {
            // tankMain is stored as the raw spinner position, so the value and the index in
            // veh_tank_main_array mean the same thing.
            if (vehicle.tankMain == selectedItemPosition) {updateView()
                return
            }
            vehicle.setChangedWithCalc()
            vehicle.tankMain = selectedItemPosition
            updateView()
            updateView()
        }

        override fun onNothingSelected(arg0: AdapterView<*>?) {}
    }
    spTankMain.setSelection(vehicle.tankMain)

    // Set only after every view and listener is in place, so the flag means the page is ready for
    // updateView.
    inited = true
    return view
}

override fun onResume() {
    super.onResume()
    updateView()
}

private fun updateView() {
    // For a vehicle that is not bi-fuel, the second tank's card, the main-tank spinner and its
    // label are removed from the layout, with GONE rather than hidden.
    cvTank1.visibility = if (vehicle.isBiFuel) View.VISIBLE else View.GONE
    spTankMain.visibility = if (vehicle.isBiFuel) View.VISIBLE else View.GONE
    tvTankMain.visibility = if (vehicle.isBiFuel) View.VISIBLE else View.GONE

    // Rewrites all four fields from the vehicle, which overwrites any text the user typed that has
    // not been stored.
    etTankVolume0.setText(vehicle.tank0Volume.toString())
    etTankVolume1.setText(vehicle.tank1Volume.toString())
    etTankVolumeRest0.setText(vehicle.tank0VolumeRest.toString())
    etTankVolumeRest1.setText(vehicle.tank1VolumeRest.toString())
    // volume_array_value is indexed by volumeUnit.value, and the same unit text is put on every
    // volume and reserve label.
    val volumeArray: Array<String> = resources.getStringArray(R.array.volume_array_value)
    tvTankVolume0Unit.text = (volumeArray[vehicle.volumeUnit.value])
    tvTankVolumeRest0Unit.text = (volumeArray[vehicle.volumeUnit.value])
    tvTankVolume1Unit.text = (volumeArray[vehicle.volumeUnit.value])
    tvTankVolumeRest1Unit.text = (volumeArray[vehicle.volumeUnit.value])
}

/**
 * The id is not used; any change notice leads to a full refresh from the vehicle.
 */
override fun onVehicleChanged(id: Int) {
    updateView()
}
}
