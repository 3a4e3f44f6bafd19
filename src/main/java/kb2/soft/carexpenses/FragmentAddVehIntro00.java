/*
 * Shows a fixed intro page: it only inflates its layout and adds no listeners or state.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentAddVehIntro00 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_veh_intro_00, container,
				false);
	}

}
