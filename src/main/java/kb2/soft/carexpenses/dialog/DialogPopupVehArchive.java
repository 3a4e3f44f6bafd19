/*
 * Lets the user choose a date range and a grouping step for one vehicle, then merges that
 * vehicle's expenses within each step-sized period in the background. Arguments from newInstance
 * seed the vehicle and range, the two date buttons and the spinner edit them, and the OK button
 * calls Consolidate to start ConsolidateTask. The task reads the expenses sorted by date and
 * mileage and keeps those with a single pattern entry. It walks the periods one by one, folding
 * each expense into an earlier one of the same period with the same pattern ID, name and note,
 * then deletes the folded rows, saves the enlarged ones, reports the counts and closes the dialog.
 */
package kb2.soft.carexpenses.dialog;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupVehArchive extends DialogFragment
    implements View.OnClickListener {

    private DialogFragment DialogDatePickerStart, DialogDatePickerFinal;
    private Button btnArchivePeriodRangeStart, btnArchivePeriodRangeFinal;

    /**
     * Boxes the three ints as Serializable Integers under fixed keys; onCreateView casts them
     * back, so every key must be present. A zero start or end means "use the default".
     */
    public static DialogPopupVehArchive newInstance(int vehicle, int start, int end) {
        DialogPopupVehArchive partFragment = new DialogPopupVehArchive();
        Bundle args = new Bundle();
        args.putSerializable("MOVE_IN_ARCHIVE_KEY_0", vehicle);
        args.putSerializable("MOVE_IN_ARCHIVE_KEY_1", start);
        args.putSerializable("MOVE_IN_ARCHIVE_KEY_2", end);
        partFragment.setArguments(args);
        return partFragment;
    }

    /**
     * Dates are held as the ints BK.getDate produces and are ordered by plain int comparison in
     * checkConditions and the period loop.
     */
    int start_date = 0;
    int final_date = 0;

    /**
     * Written on the background thread and read in onPostExecute to build the "before -> after"
     * toast.
     */
    int count_total = 0;
    int count_consolidated = 0;

    /**
     * Overwritten by the argument in onCreateView; the initializer only supplies a value before
     * that runs.
     */
    int selected_vehicle = AddData.CURRENT_VEH.ID;
    /**
     * Spinner position, used directly as the case number of both step switches (0 quarter, 1
     * month, 2 week, 3 day); it starts at month.
     */
    int selected_step = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Done here because the window accepts feature requests only before the dialog's content
        // view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        selected_vehicle = (Integer)getArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_0");
        start_date = (Integer)getArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_1");
        final_date = (Integer)getArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_2");

        // Default range when none is passed: exactly one year back from now up to today.
        if (start_date == 0) {
            Calendar start_date_c = Calendar.getInstance();
            start_date_c.add(Calendar.YEAR, -1);
            this.start_date = BK.getDate(start_date_c);
        }
        if (final_date == 0) {
            Calendar final_date_c = Calendar.getInstance();
            this.final_date = BK.getDate(final_date_c);
        }

        // Created but never run, so Consolidate can call getStatus on it before the first real
        // run; it reports PENDING rather than RUNNING.
        consolidateTask = new ConsolidateTask();
        dialogWait = new ProgressDialog(getContext());
        dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogWait.setMessage(getResources().getString(R.string.wait));
        dialogWait.setIndeterminate(true);
        dialogWait.setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.popup_veh_archive, null);

        Spinner spArchivePeriod = ((Spinner) v.findViewById(R.id.spArchivePeriod));
        btnArchivePeriodRangeStart = ((Button) v.findViewById(R.id.btnArchivePeriodRangeStart));
        btnArchivePeriodRangeFinal = ((Button) v.findViewById(R.id.btnArchivePeriodRangeFinal));
        btnArchivePeriodRangeStart.setText(BK.DateFormat(start_date, AppSett.date_format, AppSett.date_separator));
        btnArchivePeriodRangeFinal.setText(BK.DateFormat(final_date, AppSett.date_format, AppSett.date_separator));

        btnArchivePeriodRangeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap opens a new picker seeded with the current start date; the chosen date
                // comes back through myCallBackStart.
                DialogDatePickerStart = DatePickerFragment.newInstance(BK.getDate(start_date), myCallBackStart);
                DialogDatePickerStart.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        btnArchivePeriodRangeFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDatePickerFinal = DatePickerFragment.newInstance(BK.getDate(final_date), myCallBackFinal);
                DialogDatePickerFinal.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        spArchivePeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the step in sync with the spinner; the background task reads it when it
                // runs.
                selected_step = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.report_step));
        spArchivePeriod.setAdapter(ar_adapter);
        // Applying the initial step here also makes the spinner show month as preselected.
        spArchivePeriod.setSelection(selected_step);

        v.findViewById(R.id.btnArchiveOk).setOnClickListener(this);
        v.findViewById(R.id.btnArchiveCancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnArchiveOk:
                Consolidate();
                break;
            case R.id.btnArchiveCancel:
                this.dismiss();
                break;
        }
    }

    /**
     * Rebuilds the start date from the picker's fields and refreshes the button text so the label
     * and the stored int stay equal.
     */
    private DatePickerDialog.OnDateSetListener myCallBackStart = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
            start_date = BK.getDate(DATE_CALENDAR);
            btnArchivePeriodRangeStart.setText(BK.DateFormat(start_date, AppSett.date_format, AppSett.date_separator));
        }
    };

    private DatePickerDialog.OnDateSetListener myCallBackFinal = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_CALENDAR = BK.setDate(dayOfMonth, monthOfYear, year);
            final_date = BK.getDate(DATE_CALENDAR);
            btnArchivePeriodRangeFinal.setText(BK.DateFormat(final_date, AppSett.date_format, AppSett.date_separator));
        }
    };

    private ConsolidateTask consolidateTask;
    private ProgressDialog dialogWait;

    /**
     * Requires the end to be strictly after the start; an equal start and end is rejected too.
     */
    private boolean checkConditions(){
        return final_date > start_date;
    }

    private void Consolidate() {
        if (checkConditions()) {
            // A new task object is needed for each run because an AsyncTask can execute only once;
            // taps while one runs are ignored.
            if (consolidateTask.getStatus() != AsyncTask.Status.RUNNING) {
                consolidateTask = new ConsolidateTask();
                consolidateTask.execute();
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.data_check), Toast.LENGTH_LONG).show();
        }
    }

    private class ConsolidateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialogWait != null) dialogWait.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String SortOptionExp = "date,mileage";
            String FieldOptionExp = "vehicle=? ";
            String[] ConditionOptionExp = {String.valueOf(selected_vehicle)};
            ArrayList<ItemExp> EXPS = new ArrayList<>();
            // The "?" in the filter is bound to the vehicle ID, and the sort puts rows in date
            // order, which the period loop relies on.
            Cursor cursor = AddData.db.getExpFilteredSorted(SortOptionExp, FieldOptionExp, ConditionOptionExp);
            if (cursor != null) {
                // Counts every expense of the vehicle, including those skipped below, so the
                // toast's first number is the full total.
                count_total = cursor.getCount();
                if (count_total > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < count_total; i++) {
                        ItemExp EXP = new ItemExp();
                        EXP.read(cursor);
                        // Only single-pattern expenses are kept because merging reads and sums
                        // only the first pattern entry.
                        if (EXP.EXPPAT_LIST.size() == 1) EXPS.add(EXP);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // Two separate Calendar objects are built from the same start so the period's start
            // and end can move independently.
            Calendar action_date_calendar = BK.getDate(start_date);
            Calendar next_action_date_calendar = BK.getDate(start_date);

            switch (selected_step) {
                case 0: {//Quarter
                    // Quarters are aligned to January of the start's year, so a start in May gives
                    // a first period from January 1 to April 1 of that year, followed by April to
                    // July.
                    action_date_calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    action_date_calendar.set(Calendar.DAY_OF_MONTH, 1);
                    next_action_date_calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    next_action_date_calendar.set(Calendar.DAY_OF_MONTH, 1);
                    next_action_date_calendar.add(Calendar.MONTH, 3);
                }
                break;
                case 1: {//Month
                    action_date_calendar.set(Calendar.DAY_OF_MONTH, 1);
                    next_action_date_calendar.set(Calendar.DAY_OF_MONTH, 1);
                    next_action_date_calendar.add(Calendar.MONTH, 1);
                }
                break;
                case 2: {//Week
                    // Day-of-week 1 is Calendar.SUNDAY, so the week period begins on the Sunday of
                    // the start's calendar week and lasts seven days.
                    action_date_calendar.set(Calendar.DAY_OF_WEEK, 1);
                    next_action_date_calendar.set(Calendar.DAY_OF_WEEK, 1);
                    next_action_date_calendar.add(Calendar.DAY_OF_MONTH, 7);
                }
                break;
                case 3: {//Day
                    // For days the start is left unchanged and the period ends one day later.
                    next_action_date_calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            int action_date = BK.getDate(action_date_calendar);
            int next_action_date = BK.getDate(next_action_date_calendar);

            Log.i("ARCHIVE", "action_date = " + Integer.toString(action_date) + " - " + Integer.toString(next_action_date));

            // EXPS is date-sorted, so each period's scan resumes from the last index that matched
            // earlier instead of from zero; earlier rows fail the date test anyway.
            int last_exp_i = 0;
            // Every period whose start is before final_date is processed in full, including its
            // part after final_date.
            boolean earlier = action_date < final_date;
            while (earlier) {
                ArrayList<ItemExp> EXP_PERIOD = new ArrayList<>();
                for (int ii = last_exp_i; ii < EXPS.size(); ii++) {
                    // Half-open range: an expense dated exactly on next_action_date belongs to the
                    // next period.
                    if ((EXPS.get(ii).DATE >= action_date) && (EXPS.get(ii).DATE < next_action_date)) {
                        last_exp_i = ii;

                        // merge into an earlier expense of the same period with the same pattern, name and note
                        boolean need_consolidate;
                        int parent_i = 0;
                        if (EXP_PERIOD.size() == 0) {
                            need_consolidate = false;
                        } else {
                            need_consolidate = false;
                            // At most one entry in EXP_PERIOD can match, because a matching
                            // expense is merged rather than added, so parent_i points at that
                            // single earlier entry.
                            for (int j = 0; j < EXP_PERIOD.size(); j++) {
                                if (EXP_PERIOD.get(j).EXPPAT_LIST.get(0).PAT.ID == EXPS.get(ii).EXPPAT_LIST.get(0).PAT.ID) {
                                    if (EXP_PERIOD.get(j).NAME.equals(EXPS.get(ii).NAME)) {
                                        if (EXP_PERIOD.get(j).NOTE.equals(EXPS.get(ii).NOTE)) {
                                            need_consolidate = true;
                                            parent_i = j;
                                        }
                                    }
                                }
                            }
                        }
                        if (need_consolidate) {
                            // Costs add into the earlier expense; for example, two same-named
                            // expenses with the same pattern and note in one month with part costs
                            // 30 and 20 leave one expense at 50 and mark the second for removal.
                            EXP_PERIOD.get(parent_i).EXPPAT_LIST.get(0).COSTPART += EXPS.get(ii).EXPPAT_LIST.get(0).COSTPART;
                            EXP_PERIOD.get(parent_i).EXPPAT_LIST.get(0).COSTWORK += EXPS.get(ii).EXPPAT_LIST.get(0).COSTWORK;
                            EXP_PERIOD.get(parent_i).need_update = true;
                            EXPS.get(ii).need_remove = true;
                        } else {
                            // First occurrence of a pattern, name and note in this period; later
                            // matches in the same period merge into it.
                            EXP_PERIOD.add(EXPS.get(ii));
                        }
                    }
                }

                // Both bounds move by the same step, so each period is contiguous with the
                // previous one.
                switch (selected_step) {
                    case 0: {//Quarter
                        action_date_calendar.add(Calendar.MONTH, 3);
                        next_action_date_calendar.add(Calendar.MONTH, 3);
                    }
                    break;
                    case 1: {//Month
                        action_date_calendar.add(Calendar.MONTH, 1);
                        next_action_date_calendar.add(Calendar.MONTH, 1);
                    }
                    break;
                    case 2: {//Week
                        action_date_calendar.add(Calendar.DAY_OF_MONTH, 7);
                        next_action_date_calendar.add(Calendar.DAY_OF_MONTH, 7);
                    }
                    break;
                    case 3: {//Day
                        action_date_calendar.add(Calendar.DAY_OF_MONTH, 1);
                        next_action_date_calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }

                action_date = BK.getDate(action_date_calendar);
                next_action_date = BK.getDate(next_action_date_calendar);

                Log.i("ARCHIVE", "action_date = " + Integer.toString(action_date) + " - " + Integer.toString(next_action_date));

                earlier = action_date < final_date;
            }

            // Database changes are applied only after every period is processed, so indexes into
            // EXPS stay valid during the scan; each removal counts as one consolidated expense.
            for (ItemExp EXP : EXPS) {
                if (EXP.need_remove) {
                    count_consolidated++;
                    EXP.delete();
                }
                if (EXP.need_update) EXP.update();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Setting dialogWait to null prevents a second dismiss of the same progress dialog.
            if (dialogWait != null) {
                dialogWait.dismiss();
                dialogWait = null;
            }
            // The fragment may have been detached while the task ran, and the toast needs a
            // context.
            if (getContext() == null) return;
            // For example, 5 expenses with one merged show "5 -> 4".
            String message = Integer.toString(count_total) + " -> " + Integer.toString(count_total - count_consolidated);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            // AddData.Do is called only when at least one expense was removed.
            if (count_consolidated > 0) {
                AddData.Do(getContext(), 0, 16);
            }
            DialogPopupVehArchive.this.dismiss();
        }
    }
}
