/*
 * Shows a popup that builds a new dashboard card or edits an existing one in
 * AddData.SETTED_CARD.CARDS through three linked spinners (kind, type, param) and an optional
 * start/final date range. newInstance packs the arguments, and onCreateView unpacks them, picks
 * the card, wires the listeners, applies the placement overrides and fills the spinners in order
 * kind, type, param. Choosing a kind rebuilds the type list, choosing a type rebuilds the param
 * list, and choosing a param shows or hides the date range. Save or delete updates the shared card
 * list, reports to the listener and closes the dialog, so setCardChangeDialogListener must be
 * called before either button is pressed.
 */
package kb2.soft.carexpenses.dialog;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupCardAdd extends DialogFragment implements View.OnClickListener {
    /**
     * Either a fresh ItemCard or the very object stored in the shared list at selected_card; in
     * edit mode every spinner and date change writes straight into the list element, so editing
     * needs no separate commit.
     */
    private ItemCard CARD;
    /**
     * Placement mode read in onCreateView: 0 lets the user pick the kind, while 1, 2 and 3 hide
     * the kind spinner and force the kind and sometimes the param.
     */
    private int setted_card_place;
    /**
     * When false, the param spinner and its label stay hidden whatever the kind.
     */
    private boolean setted_show_param_value;
    private String[] array_kind, array_kind_0_type, array_kind_0_param_tank,
            array_kind_1_type, array_kind_1_param_period,
            array_kind_2_type, array_kind_2_param;
    private String title_kind_0_param_tank,
            title_kind_1_param_period,
            title_kind_2_param_period;
    private Spinner spCardKind, spCardType, spCardParam;
    private TextView tvCardKind, tvCardParam;
    private Button btnCardPeriodRangeStart, btnCardPeriodRangeFinal;
    private LinearLayout llCardPeriodRange;
    /**
     * Index of the edited card in AddData.SETTED_CARD.CARDS; it is also the index removed on
     * delete and the position passed to the listener.
     */
    private int selected_card;
    /**
     * True means a new card is being added: the card is appended on save and the delete button is
     * hidden.
     */
    private boolean add_no_edit;
    private CardChangeDialogListener mListener;
    private DialogFragment DialogDatePickerStart, DialogDatePickerFinal;

    /**
     * Stores the four values under keys 0 to 3; onCreateView reads them back by the same keys and
     * casts them to Integer and Boolean, so the keys and their order must stay matched.
     */
    public static DialogPopupCardAdd newInstance(int selected, boolean add_no_edit, int setted_card_place, boolean setted_show_param_value) {
        DialogPopupCardAdd partFragment = new DialogPopupCardAdd();
        Bundle bundle = new Bundle();
        bundle.putSerializable("MOVE_IN_CARD_KEY_0", selected);
        bundle.putSerializable("MOVE_IN_CARD_KEY_1", add_no_edit);
        bundle.putSerializable("MOVE_IN_CARD_KEY_2", setted_card_place);
        bundle.putSerializable("MOVE_IN_CARD_KEY_3", setted_show_param_value);
        partFragment.setArguments(bundle);
        return partFragment;
    }

    public void setCardChangeDialogListener(CardChangeDialogListener listener) {
        mListener = listener;
    }

    /**
     * Turns the picked day, month and year into a Calendar, stores it on the card in BK's date
     * encoding and shows it on the start button in the app's date format.
     */
    private DatePickerDialog.OnDateSetListener myCallBackStart = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
            CARD.start_date = BK.getDate(DATE_CALENDAR);
            btnCardPeriodRangeStart.setText(BK.DateFormat(CARD.start_date, AppSett.date_format, AppSett.date_separator));
        }
    };

    /**
     * Same as the start callback but for the end of the range and its button.
     */
    private DatePickerDialog.OnDateSetListener myCallBackFinal = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
            CARD.final_date = BK.getDate(DATE_CALENDAR);
            btnCardPeriodRangeFinal.setText(BK.DateFormat(CARD.final_date, AppSett.date_format, AppSett.date_separator));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before any content is inflated, since a window rejects
        // feature requests once content exists.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        selected_card = (Integer) getArguments().getSerializable("MOVE_IN_CARD_KEY_0");
        add_no_edit = (Boolean) getArguments().getSerializable("MOVE_IN_CARD_KEY_1");
        setted_card_place = (Integer) getArguments().getSerializable("MOVE_IN_CARD_KEY_2");
        setted_show_param_value = (Boolean) getArguments().getSerializable("MOVE_IN_CARD_KEY_3");
        View v = inflater.inflate(R.layout.popup_card_add, null);
        // In edit mode the card is taken by reference from the list, so selected_card must be a
        // valid index here.
        if (add_no_edit) {
            CARD = new ItemCard();
        } else {
            CARD = AddData.SETTED_CARD.CARDS.get(selected_card);
        }

        array_kind = getResources().getStringArray(
                R.array.stat_home_card_kind);

        // Type titles for each of the three kinds are computed once; the spinner helpers below
        // choose among them by CARD.kind.
        array_kind_0_type = CARD.getTypeTitles(getContext(), 0, true);
        title_kind_0_param_tank = getResources().getString(R.string.tank);
        array_kind_0_param_tank = getResources().getStringArray(
                R.array.stat_home_card_kind_0_param);

        array_kind_1_type = CARD.getTypeTitles(getContext(), 1, true);
        title_kind_1_param_period = getResources().getString(R.string.report_period);
        array_kind_1_param_period = getResources().getStringArray(
                R.array.stat_exp_stage_titles_array);

        array_kind_2_type = CARD.getTypeTitles(getContext(), 2, true);
        title_kind_2_param_period = getResources().getString(R.string.filter);
        array_kind_2_param = getResources().getStringArray(
                R.array.stat_event_period_titles_array);

        spCardKind = (Spinner) v.findViewById(R.id.spCardKind);
        spCardType = (Spinner) v.findViewById(R.id.spCardType);
        spCardParam = (Spinner) v.findViewById(R.id.spCardParam);
        tvCardKind = (TextView) v.findViewById(R.id.tvCardKind);
        tvCardParam = (TextView) v.findViewById(R.id.tvCardParam);

        llCardPeriodRange = (LinearLayout) v.findViewById(R.id.llCardPeriodRange);
        btnCardPeriodRangeStart = (Button) v.findViewById(R.id.btnCardPeriodRangeStart);
        btnCardPeriodRangeFinal = (Button) v.findViewById(R.id.btnCardPeriodRangeFinal);
        // Each picker opens at the date the card currently holds, converted back from BK's
        // encoding.
        btnCardPeriodRangeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDatePickerStart = DatePickerFragment.newInstance(
                        BK.getDate(CARD.start_date), myCallBackStart);
                DialogDatePickerStart.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        btnCardPeriodRangeFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDatePickerFinal = DatePickerFragment.newInstance(
                        BK.getDate(CARD.final_date), myCallBackFinal);
                DialogDatePickerFinal.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // A new kind is written to the card first, because initSpinnerType reads CARD.kind to pick
        // the list and to clamp the type index.
        spCardKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CARD.kind = position;
                initSpinnerType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spCardType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CARD.type = position;
                initSpinnerParam();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spCardParam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The param position is stored before the check below, so the range check sees the
                // new value.
                CARD.param = position;

                // kind 1 with param 6 uses an explicit start/final date range
                if (CARD.kind == 1 && CARD.param == 6) {
                    llCardPeriodRange.setVisibility(View.VISIBLE);
                    // Zero means no date was ever set; both ends then default to today so the
                    // buttons never show an empty date.
                    if (CARD.start_date == 0) {
                        CARD.start_date = BK.getDate(Calendar.getInstance());
                    }
                    if (CARD.final_date == 0) {
                        CARD.final_date = BK.getDate(Calendar.getInstance());
                    }
                    btnCardPeriodRangeStart.setText(BK.DateFormat(CARD.start_date, AppSett.date_format, AppSett.date_separator));
                    btnCardPeriodRangeFinal.setText(BK.DateFormat(CARD.final_date, AppSett.date_format, AppSett.date_separator));
                } else {
                    llCardPeriodRange.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sets visibility from the card's values as they stand before the placement overrides
        // below; the later spinner setup calls it again with the final values.
        initParamVisibility();

        // Example: mode 2 forces kind 1 and copies the param and both range dates from AddData, so
        // the dialog opens on that report period; mode 3 forces kind 0 with AddData's param, and
        // unlisted modes leave the card's kind unchanged.
        switch (setted_card_place) {
            case 0:
                spCardKind.setVisibility(View.VISIBLE);
                tvCardKind.setVisibility(View.VISIBLE);
                break;
            case 1:
                spCardKind.setVisibility(View.GONE);
                tvCardKind.setVisibility(View.GONE);
                CARD.kind = 0;
                break;
            case 2:
                spCardKind.setVisibility(View.GONE);
                tvCardKind.setVisibility(View.GONE);
                CARD.kind = 1;
                CARD.param = AddData.setted_card_param;
                CARD.start_date = AddData.setted_card_start_date;
                CARD.final_date = AddData.setted_card_final_date;
                break;
            case 3:
                spCardKind.setVisibility(View.GONE);
                tvCardKind.setVisibility(View.GONE);
                CARD.kind = 0;
                CARD.param = AddData.setted_card_param;
                break;
            default:
                break;
        }
        // Runs in dependency order, since each list depends on the kind and each helper clamps its
        // index before calling setSelection.
        initSpinnerKind();
        initSpinnerType();
        initSpinnerParam();

        v.findViewById(R.id.btnCardSave).setOnClickListener(this);
        v.findViewById(R.id.btnCardDelete).setVisibility(add_no_edit ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.btnCardDelete).setOnClickListener(this);
        return v;
    }

    private void initParamVisibility() {
        // The param spinner shows only if params are enabled and the card is kind 1, kind 0 on a
        // vehicle with at least one tank, or kind 2 with any type but 3; for example kind 0 with
        // TANK_COUNT 0 hides it.
        spCardParam.setVisibility((setted_show_param_value
                && (CARD.kind == 1
                || (CARD.kind == 0 && AddData.CURRENT_VEH.TANK_COUNT > 0)
                || (CARD.kind == 2 && CARD.type != 3)
        )) ? View.VISIBLE : View.GONE);
        // The exact inverse of the condition above, so the label is visible exactly when the
        // spinner is.
        tvCardParam.setVisibility((!setted_show_param_value
                || !(CARD.kind == 1
                || (CARD.kind == 0 && AddData.CURRENT_VEH.TANK_COUNT > 0)
                || (CARD.kind == 2 && CARD.type != 3)
        )) ? View.GONE : View.VISIBLE);

    }

    private void initSpinnerKind() {
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind);
        spCardKind.setAdapter(ar_adapter);
        spCardKind.setSelection(CARD.kind);
    }

    /**
     * When the stored type index is past the end of the new kind's list, both type and param drop
     * to 0, because the old param belongs to a type that no longer exists; for example type 4
     * moved to a kind with three types becomes type 0 with param 0.
     */
    private void initSpinnerType() {
        initParamVisibility();
        CustomSpinnerAdapter ar_adapter;
        // Any kind other than 0 or 1 falls back to the kind-2 type list.
        switch (CARD.kind) {
            case 0:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_0_type);
                if (CARD.type >= array_kind_0_type.length) {
                    CARD.type = 0;
                    CARD.param = 0;
                }
                break;
            case 1:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_1_type);
                if (CARD.type >= array_kind_1_type.length) {
                    CARD.type = 0;
                    CARD.param = 0;
                }
                break;
            default:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_2_type);
                if (CARD.type >= array_kind_2_type.length) {
                    CARD.type = 0;
                    CARD.param = 0;
                }
                break;
        }
        spCardType.setAdapter(ar_adapter);
        spCardType.setSelection(CARD.type);
    }

    /**
     * Chooses the param list and its label by kind and resets an out-of-range param to 0 before it
     * is selected.
     */
    private void initSpinnerParam() {
        initParamVisibility();
        CustomSpinnerAdapter ar_adapter;
        switch (CARD.kind) {
            case 0:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_0_param_tank);
                tvCardParam.setText(title_kind_0_param_tank);
                if (CARD.param >= array_kind_0_param_tank.length) {
                    CARD.param = 0;
                }
                break;
            case 1:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_1_param_period);
                tvCardParam.setText(title_kind_1_param_period);
                if (CARD.param >= array_kind_1_param_period.length) {
                    CARD.param = 0;
                }
                break;
            default:
                ar_adapter = new CustomSpinnerAdapter(getActivity(), array_kind_2_param);
                tvCardParam.setText(title_kind_2_param_period);
                if (CARD.param >= array_kind_2_param.length) {
                    CARD.param = 0;
                }
                break;
        }
        spCardParam.setAdapter(ar_adapter);
        spCardParam.setSelection(CARD.param);
    }

    @Override
    public void onClick(View v) {
        boolean deleted = false;
        int itemId = v.getId();
        // Saving an edited card changes nothing in the list because its fields were already
        // changed in place; only a new card is appended.
        if (itemId == R.id.btnCardSave) {
            if (add_no_edit) {
                if (CARD != null) {
                    AddData.SETTED_CARD.CARDS.add(CARD);
                }
            }
        } else if (itemId == R.id.btnCardDelete) {
            if (AddData.SETTED_CARD.CARDS != null && AddData.SETTED_CARD.CARDS.size() >= selected_card) {
                AddData.SETTED_CARD.CARDS.remove(selected_card);
            }
            // The flag is set even when the guard above skipped the removal, so the listener is
            // always told of a delete after this button.
            deleted = true;
        }
        // The saved flag is always true, and the card and index go back so the caller can refresh
        // its view of the list.
        mListener.onFinishDialog(true, CARD, deleted, selected_card);
        dismiss();
    }

    /**
     * Callback to the host after save or delete, with the card, whether it was deleted and its
     * list position.
     */
    public interface CardChangeDialogListener {
        void onFinishDialog(boolean saved, ItemCard card, boolean deleted, int position);
    }
}
