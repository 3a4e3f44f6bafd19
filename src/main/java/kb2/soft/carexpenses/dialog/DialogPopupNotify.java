/*
 * Pops up the first notification of a list with its title, note, mileage, date and a tinted
 * category icon, plus a clickable count of any further notifications. Tapping the card or the
 * details button opens the linked pattern or note through AddData.Do. OK marks the notification as
 * shown and saves it, and the count opens another view through AddData.Do. Only the first element
 * of the list passed to newInstance is shown or changed.
 */
package kb2.soft.carexpenses.dialog;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemNotify;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupNotify extends DialogFragment implements View.OnClickListener {

    TextView tvDate, tvTitle, tvNote, tvMileage, tvAdditionally;
    FrameLayout flAvatar;
    LinearLayout llNotify;
    ImageView ivAvatar;
    ArrayList<ItemNotify> NOTIFIES;

    /**
     * The list is kept by reference in a field, not in the arguments. It must hold at least one
     * item, since every path reads element 0.
     */
    public static DialogPopupNotify newInstance(ArrayList<ItemNotify> NOTIFICATIONS) {
        DialogPopupNotify pf = new DialogPopupNotify();
        pf.NOTIFIES = NOTIFICATIONS;
        return pf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.popup_notify, null);
        v.findViewById(R.id.btnDetails).setOnClickListener(this);
        v.findViewById(R.id.btnOk).setOnClickListener(this);
        tvTitle = v.findViewById(R.id.tvTitle);
        tvNote = v.findViewById(R.id.tvNote);
        tvMileage = v.findViewById(R.id.tvMileage);
        tvDate = v.findViewById(R.id.tvDate);
        tvAdditionally = v.findViewById(R.id.tvAdditionally);
        flAvatar = v.findViewById(R.id.flAvatar);
        llNotify = v.findViewById(R.id.llNotify);
        ivAvatar = v.findViewById(R.id.ivAvatar);
        llNotify.setOnClickListener(this);

        String when = "";
        // NOTIFY_WHEN values 0 to 3 pick the label. Any other value leaves when empty, so the
        // title ends in " ()".
        switch (NOTIFIES.get(0).NOTIFY_WHEN) {
            case 0:
                when = getResources().getString(R.string.today);
                break;
            case 1:
                when = "+ " + getResources().getString(R.string.day);
                break;
            case 2:
                when = getResources().getString(R.string.week);
                break;
            case 3:
                when = getResources().getString(R.string.month);
                break;
        }
        tvTitle.setText(getResources().getString(R.string.notification_title) + " (" + when + ")");
        tvNote.setText(NOTIFIES.get(0).NOTE);
        tvMileage.setText(Integer.toString(NOTIFIES.get(0).MILEAGE) + " " + AppSett.unit_mileage);
        tvDate.setText(BK.DateFormat(NOTIFIES.get(0).DATE, AppSett.date_format, AppSett.date_separator));

        if (NOTIFIES.size() > 1) {
            tvAdditionally.setVisibility(View.VISIBLE);
            // Example: three notifications give "+ 2 (" followed by the events string and ")".
            tvAdditionally.setText("+ " + Integer.toString(NOTIFIES.size() - 1) + " (" + getResources().getString(R.string.events) + ")");
            tvAdditionally.setOnClickListener(this);
        } else
            tvAdditionally.setVisibility(View.GONE);

        // The icon id is that of ic_cat_00 plus AVATAR, so this depends on the category icons
        // having consecutive drawable ids in order.
        int resId = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
        ivAvatar.setImageDrawable(getResources().getDrawable(NOTIFIES.get(0).AVATAR + resId));
        Drawable dr = getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) {
            // SRC_ATOP tints the round background with the colour at index COLOR of color_list.
            dr.setColorFilter(AppConst.color_list[NOTIFIES.get(0).COLOR], PorterDuff.Mode.SRC_ATOP);
            flAvatar.setBackground(dr);
        }
        return v;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDetails:
            case R.id.llNotify:
                dismiss();
                Cursor cursor;
                // EVENT_SRC 0 loads the pattern row by ID_PATTERN, and any other value loads the
                // note row by ID_NOTE. In both cases the row is handed to Do through AddData.c,
                // and the cursor is closed once Do returns.
                if (NOTIFIES.get(0).EVENT_SRC == 0) {
                    cursor = AddData.db.getPat(NOTIFIES.get(0).ID_PATTERN);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        AddData.RESULT_LIST_FROM_FIRST = false;
                        AddData.c = cursor;
                        AddData.Do(getActivity(), 19, 6);
                        cursor.close();
                    }
                } else {
                    cursor = AddData.db.getNote(NOTIFIES.get(0).ID_NOTE);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        AddData.RESULT_LIST_FROM_FIRST = false;
                        AddData.c = cursor;
                        AddData.Do(getActivity(), 43, 9);
                        cursor.close();
                    }
                }
                dismiss();
                break;
            case R.id.btnOk:
                // Marks only the first notification as shown and persists it; the others in the
                // list are left as they were.
                NOTIFIES.get(0).NOTIFY_SHOWN = 1;
                NOTIFIES.get(0).update();
                dismiss();
                break;
            case R.id.tvAdditionally:
                // Resets AddData's action state and cardEvents before calling Do.
                AddData.CClearAction();
                AddData.cardEvents = null;
                AddData.Do(getContext(), 15, 0);
                dismiss();
                break;
        }
    }
}
