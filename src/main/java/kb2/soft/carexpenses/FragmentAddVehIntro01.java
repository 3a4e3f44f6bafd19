/*
 * Shows an intro page with import text; tapping that text ends the current activity and opens the
 * settings screen.
 */
package kb2.soft.carexpenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kb2.soft.carexpenses.settings.ActivitySettings;

public class FragmentAddVehIntro01 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_veh_intro_01,
				container, false);
		view.findViewById(R.id.tvIntroImport).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// finish() only schedules the activity's end, so getActivity() can still
						// be used right after it to build the Intent and start ActivitySettings.
						getActivity().finish();
						Intent intent = new Intent(getActivity(),
								ActivitySettings.class);
						startActivity(intent);
					}
				});
		return view;
	}

}
