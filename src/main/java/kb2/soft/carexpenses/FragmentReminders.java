/*
 * Shows the reminder settings screen: three switches turn popup, push and calendar reminders on or
 * off, and each switch governs a day, week and month checkbox. Values are read from and written
 * straight into the static AppSett.ReminderPopup, ReminderPush and ReminderCalendar objects, so a
 * change takes effect as soon as a control moves. onCreateView wires the listeners first, then
 * copies the stored values into the controls, and only then sets manual so that the shared
 * checkbox listener starts writing back. Any real change sets need_approve, and onPause then
 * raises flags in AddData and calls AddData.Result().
 */
package kb2.soft.carexpenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;

@SuppressWarnings("deprecation")
public class FragmentReminders extends Fragment {
    /**
     * Each switch enables its group of three checkboxes, and turning a switch off also unchecks
     * its group.
     */
    private Switch swReminderPopup;
    private Switch swReminderPush;
    private Switch swReminderCalendar;
    private CheckBox chbReminderPopupDay;
    private CheckBox chbReminderPopupWeek;
    private CheckBox chbReminderPopupMonth;
    private CheckBox chbReminderPushDay;
    private CheckBox chbReminderPushWeek;
    private CheckBox chbReminderPushMonth;
    private CheckBox chbReminderCalendarDay;
    private CheckBox chbReminderCalendarWeek;
    private CheckBox chbReminderCalendarMonth;
    /**
     * Analytics tracker taken from the application object, used only to report attempts to enable
     * a feature that needs Pro.
     */
    private Tracker mTracker;

    /**
     * False while onCreateView fills the controls from stored values, and the shared checkbox
     * listener ignores events until it becomes true. Without it, checking the popup day box first
     * would make the listener read the still-unchecked week and month boxes and write false over
     * their stored values.
     */
    private boolean manual = false;
    /**
     * Set whenever a stored reminder flag actually changes, so onPause reports only real edits;
     * setting a control to the value it already holds leaves this false.
     */
    private boolean need_approve = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled: it closes the host activity and reports the event as
        // consumed, while any other item returns false.
        int id = item.getItemId();
        boolean res = false;
        if (id == android.R.id.home) {
            getActivity().finish();
            res = true;
        }
        return res;
    }

    // Инициализация фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reminders, container, false);
        // инициализация Google Tracker
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        // The cast requires the application class to be ApplicationAnalytics, or a
        // ClassCastException is thrown here.
        mTracker = application.getDefaultTracker();
        // инициализация полей
        swReminderPopup = (Switch) rootView.findViewById(R.id.swReminderPopup);
        swReminderPush = (Switch) rootView.findViewById(R.id.swReminderPush);
        swReminderCalendar = (Switch) rootView.findViewById(R.id.swReminderCalendar);
        chbReminderPopupDay = (CheckBox) rootView.findViewById(R.id.chbReminderPopupDay);
        chbReminderPopupWeek = (CheckBox) rootView.findViewById(R.id.chbReminderPopupWeek);
        chbReminderPopupMonth = (CheckBox) rootView.findViewById(R.id.chbReminderPopupMonth);
        chbReminderPushDay = (CheckBox) rootView.findViewById(R.id.chbReminderPushDay);
        chbReminderPushWeek = (CheckBox) rootView.findViewById(R.id.chbReminderPushWeek);
        chbReminderPushMonth = (CheckBox) rootView.findViewById(R.id.chbReminderPushMonth);
        chbReminderCalendarDay = (CheckBox) rootView.findViewById(R.id.chbReminderCalendarDay);
        chbReminderCalendarWeek = (CheckBox) rootView.findViewById(R.id.chbReminderCalendarWeek);
        chbReminderCalendarMonth = (CheckBox) rootView.findViewById(R.id.chbReminderCalendarMonth);
        // обработчик переключателей для Попап
        swReminderPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean b = isChecked;
                // Turning on a feature marked pro_check in a non-Pro build is refused: the attempt
                // is sent to analytics, the Pro screen opens and the switch is flipped back off.
                // That setChecked(false) call fires this same listener again with false, so the
                // rest of the body runs twice with b false and ends in the same state.
                if (b && AppSett.ReminderPopup.pro_check && !AppConfig.pro) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("GoPro").setAction("Enable Popup").setValue(25).build());
                    Intent resultIntent = new Intent(getActivity(), ActivityPro.class);
                    startActivity(resultIntent);
                    b = false;
                    swReminderPopup.setChecked(false);
                }
                // The stored flag is updated before the boxes are unchecked below, so when
                // unchecking fires the shared listener it sees enabled as false and clears day,
                // week and month in AppSett too.
                if (AppSett.ReminderPopup.enabled != b) {
                    AppSett.ReminderPopup.enabled = b;
                    need_approve = true;
                }
                chbReminderPopupDay.setEnabled(b);
                chbReminderPopupWeek.setEnabled(b);
                chbReminderPopupMonth.setEnabled(b);
                // A group turned off always loses its three ticks, so turning it back on starts
                // with no box selected.
                if (!b) {
                    chbReminderPopupDay.setChecked(false);
                    chbReminderPopupWeek.setChecked(false);
                    chbReminderPopupMonth.setChecked(false);
                }
            }
        });
        // обработчик переключателей для Push
        swReminderPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean b = isChecked;
                // Same Pro gate, write-back and box handling as the popup switch, applied to push
                // reminders.
                if (b && AppSett.ReminderPush.pro_check && !AppConfig.pro) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("GoPro").setAction("Enable Push").setValue(25).build());
                    Intent resultIntent = new Intent(getActivity(), ActivityPro.class);
                    startActivity(resultIntent);
                    b = false;
                    swReminderPush.setChecked(false);
                }
                if (AppSett.ReminderPush.enabled != b) {
                    AppSett.ReminderPush.enabled = b;
                    need_approve = true;
                }
                chbReminderPushDay.setEnabled(b);
                chbReminderPushWeek.setEnabled(b);
                chbReminderPushMonth.setEnabled(b);
                if (!b) {
                    chbReminderPushDay.setChecked(false);
                    chbReminderPushWeek.setChecked(false);
                    chbReminderPushMonth.setChecked(false);
                }
            }
        });
        // обработчик переключателей для Календаря
        swReminderCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean b = isChecked;
                // Same Pro gate, write-back and box handling as the popup switch, applied to
                // calendar reminders.
                if (b && AppSett.ReminderCalendar.pro_check && !AppConfig.pro) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("GoPro").setAction("Enable Calendar").setValue(25).build());
                    Intent resultIntent = new Intent(getActivity(), ActivityPro.class);
                    startActivity(resultIntent);
                    b = false;
                    swReminderCalendar.setChecked(false);
                }
                if (AppSett.ReminderCalendar.enabled != b) {
                    AppSett.ReminderCalendar.enabled = b;
                    need_approve = true;
                }
                chbReminderCalendarDay.setEnabled(b);
                chbReminderCalendarWeek.setEnabled(b);
                chbReminderCalendarMonth.setEnabled(b);
                if (!b) {
                    chbReminderCalendarDay.setChecked(false);
                    chbReminderCalendarWeek.setChecked(false);
                    chbReminderCalendarMonth.setChecked(false);
                }
            }
        });
        // One listener serves all nine checkboxes: on any change it recomputes every stored day,
        // week and month flag as group enabled AND box checked, and writes only those that differ.
        // For example, with push enabled and the push week box just checked, ReminderPush.week
        // goes from false to true and need_approve is set, while the other eight flags compare
        // equal and stay untouched.
        CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (manual) {
                    if (AppSett.ReminderPopup.day != (AppSett.ReminderPopup.enabled && chbReminderPopupDay.isChecked())) {
                        AppSett.ReminderPopup.day = AppSett.ReminderPopup.enabled && chbReminderPopupDay.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderPopup.week != (AppSett.ReminderPopup.enabled && chbReminderPopupWeek.isChecked())) {
                        AppSett.ReminderPopup.week = AppSett.ReminderPopup.enabled && chbReminderPopupWeek.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderPopup.month != (AppSett.ReminderPopup.enabled && chbReminderPopupMonth.isChecked())) {
                        AppSett.ReminderPopup.month = AppSett.ReminderPopup.enabled && chbReminderPopupMonth.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderPush.day != (AppSett.ReminderPush.enabled && chbReminderPushDay.isChecked())) {
                        AppSett.ReminderPush.day = AppSett.ReminderPush.enabled && chbReminderPushDay.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderPush.week != (AppSett.ReminderPush.enabled && chbReminderPushWeek.isChecked())) {
                        AppSett.ReminderPush.week = AppSett.ReminderPush.enabled && chbReminderPushWeek.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderPush.month != (AppSett.ReminderPush.enabled && chbReminderPushMonth.isChecked())) {
                        AppSett.ReminderPush.month = AppSett.ReminderPush.enabled && chbReminderPushMonth.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderCalendar.day != (AppSett.ReminderCalendar.enabled && chbReminderCalendarDay.isChecked())) {
                        AppSett.ReminderCalendar.day = AppSett.ReminderCalendar.enabled && chbReminderCalendarDay.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderCalendar.week != (AppSett.ReminderCalendar.enabled && chbReminderCalendarWeek.isChecked())) {
                        AppSett.ReminderCalendar.week = AppSett.ReminderCalendar.enabled && chbReminderCalendarWeek.isChecked();
                        need_approve = true;
                    }
                    if (AppSett.ReminderCalendar.month != (AppSett.ReminderCalendar.enabled && chbReminderCalendarMonth.isChecked())) {
                        AppSett.ReminderCalendar.month = AppSett.ReminderCalendar.enabled && chbReminderCalendarMonth.isChecked();
                        need_approve = true;
                    }
                }
            }
        };
        // обработчики чекбоксов
        chbReminderPopupDay.setOnCheckedChangeListener(onCheck);
        chbReminderPopupWeek.setOnCheckedChangeListener(onCheck);
        chbReminderPopupMonth.setOnCheckedChangeListener(onCheck);
        chbReminderPushDay.setOnCheckedChangeListener(onCheck);
        chbReminderPushWeek.setOnCheckedChangeListener(onCheck);
        chbReminderPushMonth.setOnCheckedChangeListener(onCheck);
        chbReminderCalendarDay.setOnCheckedChangeListener(onCheck);
        chbReminderCalendarWeek.setOnCheckedChangeListener(onCheck);
        chbReminderCalendarMonth.setOnCheckedChangeListener(onCheck);
        // задание значений полей
        swReminderPopup.setChecked(AppSett.ReminderPopup.enabled);
        swReminderPush.setChecked(AppSett.ReminderPush.enabled);
        swReminderCalendar.setChecked(AppSett.ReminderCalendar.enabled);
        chbReminderPopupDay.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPopupWeek.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPopupMonth.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPushDay.setEnabled(AppSett.ReminderPush.enabled);
        chbReminderPushWeek.setEnabled(AppSett.ReminderPush.enabled);
        chbReminderPushMonth.setEnabled(AppSett.ReminderPush.enabled);
        chbReminderCalendarDay.setEnabled(AppSett.ReminderCalendar.enabled);
        chbReminderCalendarWeek.setEnabled(AppSett.ReminderCalendar.enabled);
        chbReminderCalendarMonth.setEnabled(AppSett.ReminderCalendar.enabled);
        // A box shows checked only when its group is enabled and the stored flag is true, so a
        // disabled group always shows empty boxes; the events these calls fire are ignored because
        // manual is still false.
        chbReminderPopupDay.setChecked(chbReminderPopupDay.isEnabled() && AppSett.ReminderPopup.day);
        chbReminderPopupWeek.setChecked(chbReminderPopupWeek.isEnabled() && AppSett.ReminderPopup.week);
        chbReminderPopupMonth.setChecked(chbReminderPopupMonth.isEnabled() && AppSett.ReminderPopup.month);
        chbReminderPushDay.setChecked(chbReminderPushDay.isEnabled() && AppSett.ReminderPush.day);
        chbReminderPushWeek.setChecked(chbReminderPushWeek.isEnabled() && AppSett.ReminderPush.week);
        chbReminderPushMonth.setChecked(chbReminderPushMonth.isEnabled() && AppSett.ReminderPush.month);
        chbReminderCalendarDay.setChecked(chbReminderCalendarDay.isEnabled() && AppSett.ReminderCalendar.day);
        chbReminderCalendarWeek.setChecked(chbReminderCalendarWeek.isEnabled() && AppSett.ReminderCalendar.week);
        chbReminderCalendarMonth.setChecked(chbReminderCalendarMonth.isEnabled() && AppSett.ReminderCalendar.month);
        // обработчик выполнен, далее все действия будут расцениваться как отпавзленные пользователем
        manual = true;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause once any flag changed while this fragment instance lived, marking
        // notifications for recalculation and the result as successful before calling
        // AddData.Result().
        if (need_approve) {
            AddData.NEED_RECALC_NOTIFY = true;
            AddData.RESULT_SUCCESS = true;
            AddData.Result();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
