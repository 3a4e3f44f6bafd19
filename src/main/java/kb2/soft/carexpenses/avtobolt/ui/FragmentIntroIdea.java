/*
 * Shows a static introduction page: onCreateView only inflates its layout and returns it, with no
 * listeners, state or data access.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kb2.soft.carexpenses.R;

public class FragmentIntroIdea extends Fragment {

    // Constructor
    public FragmentIntroIdea() {

    }

    // Create
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bolt_fragment_intro_idea, container, false);
        return rootView;
    }

}
