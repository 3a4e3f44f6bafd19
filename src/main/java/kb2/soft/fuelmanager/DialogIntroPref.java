/*
 * Preference that opens a dialog and adds no behaviour of its own.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogIntroPref extends DialogPreference {

    public DialogIntroPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
