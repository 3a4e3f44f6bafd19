/*
 * The first page of the add-vehicle wizard. The button moves the pager on to the next page, and
 * the import text closes the wizard and opens settings.
 */
package kb2.soft.fuelmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentAddVehIntro0 extends SherlockFragment implements View.OnClickListener {

	Button btnAddVehIntro0;
	TextView tvIntroImport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_veh_intro_0,
				container, false);
				
		btnAddVehIntro0 = (Button) rootView.findViewById(R.id.btnAddVehIntro0);
		btnAddVehIntro0.setOnClickListener(this);
		tvIntroImport = (TextView) rootView.findViewById(R.id.tvIntroImport);
		tvIntroImport.setOnClickListener(this);
					
		return rootView;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Stores the page number in the static field of ActivityAddVehIntro before moving the
		// indicator, so the activity's stored page matches the page shown.
		case R.id.btnAddVehIntro0:
			ActivityAddVehIntro.selected_add_veh_intro = 1;
			ActivityAddVehIntro.mIndicator.setCurrentItem(ActivityAddVehIntro.selected_add_veh_intro);
			break;
		case R.id.tvIntroImport:
			// Finishes the host activity before starting settings, so going back does not return
			// to this wizard.
			getActivity().finish();
			Intent i = new Intent(ActivityMain.getAppContext(), ActivitySettings.class);
			startActivity(i);
			break;
		}
		
		
	}
	
	
}
