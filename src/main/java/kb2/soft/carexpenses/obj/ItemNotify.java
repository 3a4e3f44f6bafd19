/*
 * Stores one reminder that belongs to a parent, either a pattern (EVENT_SRC 0) or a note
 * (EVENT_SRC 1), and mirrors it to the device according to NOTIFY_TYPE. Type 1 schedules an alarm
 * that broadcasts a prebuilt notification to NotificationPublisher. Type 2 writes an all-day event
 * into the device calendar. Type 0 only touches the database here. Fields come from an ItemEvent,
 * from a cursor row through read, or from a tab-separated import line through parse. For push
 * reminders doTime must run before add or update, because createPush schedules at DATETIME.
 * NOTIFY_ID is shared state: it is the request code for the push alarm and the event row id for
 * the calendar.
 */
package kb2.soft.carexpenses.obj;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;

import java.util.Calendar;

import kb2.soft.carexpenses.ActivityMain;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.NotificationPublisher;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemNotify {
    /**
     * Database row id of this reminder, set only by read, getLastId and FoundExist; update and
     * delete address the row by it, and add never sets it.
     */
    private long ID = 0;
	public String NOTE = "";
	public int AVATAR = 0;
	public int COLOR = 0;

	/**
	 * 0 selects a pattern parent and 1 a note parent in loadFields; hasParent treats any non-zero
	 * value as a note.
	 */
	public int EVENT_SRC = 0;
	public int ID_VEHICLE = 0;
	public int ID_PATTERN = 0;
	public int ID_NOTE = 0;
	public int MILEAGE = 0;
	/**
	 * Epoch milliseconds at which the push alarm fires, computed by doTime from DATE and
	 * NOTIFY_WHEN.
	 */
	public long DATETIME = 0;
    public int DATE = 0;
	/**
	 * 0 popup, 1 push, 2 calendar, matching the settings groups checked in checkNeedDelete.
	 */
	public int NOTIFY_TYPE = 0;
	/**
	 * 0 now, 1 a day before, 2 a week before, 3 a month before, as doTime computes them.
	 */
	public int NOTIFY_WHEN = 0;
    public int NOTIFY_SHOWN = 0;
	/**
	 * For push it is both the PendingIntent request code and the notification id extra; for
	 * calendar it is the Events row id that createCalendar gets back from the insert.
	 */
	public int NOTIFY_ID = 0;
	public int NOTIFY_MISSED = 0;

    /**
     * parse puts the imported vehicle name and parent ids in these fields, so ID_PATTERN and
     * ID_NOTE keep their local values.
     */
    public int IMPORT_ID = 0;
    public String IMPORT_VEHICLE_NAME = "";
    public int IMPORT_ID_VEHICLE = 0;
    public boolean IMPORT_VEHICLE_FOUND = false;
    public int IMPORT_ID_PATTERN = 0;
    public int IMPORT_ID_NOTE = 0;

    public ItemPat PAT = new ItemPat();
    public ItemNote NOT = new ItemNote();

    public ItemNotify() {}
    /**
     * Takes the predicted next mileage and date of the event; NOTIFY_TYPE and NOTIFY_WHEN stay 0,
     * so the caller sets them before doTime and add.
     */
    public ItemNotify(ItemEvent EVENT){
        NOTE = EVENT.NOTE;
        AVATAR = EVENT.AVATAR;
        COLOR = EVENT.COLOR;

        EVENT_SRC = EVENT.EVENT_SRC;
        ID_VEHICLE = EVENT.ID_VEHICLE;
        ID_PATTERN = EVENT.ID_PATTERN;
        ID_NOTE = EVENT.ID_NOTE;
        MILEAGE = EVENT.PERIOD_FUTURE_MILEAGE;
        DATE = EVENT.PERIOD_FUTURE_DATE;
    }

    /**
     * Reads the row the cursor is already positioned on, using a fixed column order; columns 2 and
     * 3 are COLOR then AVATAR, the same order addNotify receives them. A null or empty cursor
     * leaves every field unchanged.
     */
    public void read(final Cursor c){
        if(c != null && c.getCount() > 0){
            ID = c.getInt(0);
            NOTE = c.getString(1);
            COLOR = c.getInt(2);
            AVATAR = c.getInt(3);

            EVENT_SRC = c.getInt(4);
            ID_VEHICLE = c.getInt(5);
            ID_PATTERN = c.getInt(6);
            ID_NOTE = c.getInt(7);
            MILEAGE = c.getInt(8);
            DATE = c.getInt(9);
            DATETIME = c.getLong(10);
            NOTIFY_TYPE = c.getInt(11);
            NOTIFY_WHEN = c.getInt(12);
            NOTIFY_SHOWN = c.getInt(13);
            NOTIFY_ID = c.getInt(14);
            NOTIFY_MISSED = c.getInt(15);
        }
    }

    /**
     * Unlike updateNoteInfo, PAT is not reset first, so a missing pattern row leaves any
     * previously loaded pattern in place.
     */
    public void updatePatInfo(){
        if(ID_PATTERN > 0) {
            Cursor c = AddData.db.getPat(ID_PATTERN);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) PAT.read(c);
                c.close();
            }
        }
    }

    public void updateNoteInfo(){
        // The note is reset first, so a missing or zero note id leaves default values for
        // loadFields to copy.
        NOT = new ItemNote();
        if(ID_NOTE > 0) {
            Cursor c = AddData.db.getNote(ID_NOTE);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) NOT.read(c);
                c.close();
            }
        }
    }

    /**
     * Copies display fields from the parent loaded by updatePatInfo or updateNoteInfo, so one of
     * those must run first; any EVENT_SRC other than 0 or 1 leaves the fields as they were.
     */
    public void loadFields(){
        if(EVENT_SRC==0){
            //PAT
            NOTE = PAT.NAME;
            AVATAR = PAT.AVATAR;
            COLOR = PAT.CAT.COLOR;
            ID_VEHICLE = PAT.ID_VEHICLE;
        } else if(EVENT_SRC==1){
            //NOTE
            NOTE = NOT.NOTE;
            AVATAR = 0;
            COLOR = NOT.COLOR;
            ID_VEHICLE = NOT.ID_VEHICLE;
        }
    }

    /**
     * Matches on source, parent ids, vehicle and type only, so a second reminder with another DATE
     * or NOTIFY_WHEN for the same parent and type counts as existing. A null cursor counts as not
     * found.
     */
    private boolean checkExist(){
        String Sort = "_id";
        String Condition = "event_src =? AND id_pattern =? AND id_note =? AND vehicle =? AND notify_type =? ";
        String[] ConditionOption = { String.valueOf(EVENT_SRC), String.valueOf(ID_PATTERN), String.valueOf(ID_NOTE), String.valueOf(ID_VEHICLE), String.valueOf(NOTIFY_TYPE)};

        Cursor c = AddData.db.getNotifyFiltered(Sort, Condition, ConditionOption);
        boolean found;
        if(c != null){
            found = c.getCount() > 0;
            c.close();
        } else {
            found = false;
        }
        return found;
    }

    /**
     * The calendar event is created before addNotify so that the event id placed in NOTIFY_ID by
     * createCalendar is what gets stored. With a null ctx only the database row is written. When a
     * match exists, update rewrites the row whose id is ID.
     */
    public void add(Context ctx){
        if(!checkExist()){
            if(ctx != null && NOTIFY_TYPE == 1) createPush(ctx);
            if(ctx != null && NOTIFY_TYPE == 2 && permissionCalendarGranted(ctx)) createCalendar(ctx);
            AddData.db.addNotify(NOTE, COLOR, AVATAR, EVENT_SRC, ID_VEHICLE, ID_PATTERN, ID_NOTE, MILEAGE, DATE, DATETIME, NOTIFY_TYPE, NOTIFY_WHEN, NOTIFY_SHOWN, NOTIFY_ID, NOTIFY_MISSED);
        } else {
            update(ctx);
        }
    }
    /**
     * For push, the earlier alarm broadcast is cancelled and a new one scheduled under the same
     * NOTIFY_ID; a calendar event is edited in place.
     */
    public void update(Context ctx){
        if(ctx != null && NOTIFY_TYPE == 1) {
            deletePush(ctx);
            createPush(ctx);
        }
        if(ctx != null && NOTIFY_TYPE == 2 && permissionCalendarGranted(ctx)) updateCalendar(ctx);
        AddData.db.updateNotify(ID, NOTE, COLOR, AVATAR, EVENT_SRC, ID_VEHICLE, ID_PATTERN, ID_NOTE, MILEAGE, DATE, DATETIME, NOTIFY_TYPE, NOTIFY_WHEN, NOTIFY_SHOWN, NOTIFY_ID, NOTIFY_MISSED);
    }

    /**
     * Since && binds tighter than ||, this is true when both calendar permissions are granted, or
     * on any API below 23, where there are no runtime permissions.
     */
    private boolean permissionCalendarGranted(Context ctx){
        return (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                || (Build.VERSION.SDK_INT < 23);
    }

    /**
     * Unlike add and update, ctx is not null-checked here, so types 1 and 2 need a real Context.
     */
    public void delete(Context ctx){
        if(NOTIFY_TYPE == 1) deletePush(ctx);
        if(NOTIFY_TYPE == 2 && permissionCalendarGranted(ctx)) deleteCalendar(ctx);
        AddData.db.delNotify(ID);
    }

    /**
     * Opens and closes the database itself and parses column 0 of the result into ID.
     */
    public void getLastId(){
        AddData.openDB();
        Cursor c = AddData.db.getNotifyLastId();
        if(c != null){
            c.moveToFirst();
            ID = Integer.valueOf(c.getString(0));
            c.close();
        }
        AddData.closeDB();
    }

    /**
     * Scans every stored reminder in _id order and takes the first one with the same source,
     * vehicle and parent ids; NOTIFY_TYPE is not compared. Returns 0 and leaves ID unchanged when
     * nothing matches. The loop runs once per row, c.getCount() times.
     */
    public long FoundExist(){
        long found = 0;
        AddData.openDB();
        Cursor c = AddData.db.getNotifySorted("_id");
        if(c != null){
            c.moveToFirst();
            ItemNotify NOTIFY_OTHER;
            for(int j = 1; j < c.getCount() + 1; j++){
                NOTIFY_OTHER = new ItemNotify();
                NOTIFY_OTHER.read(c);
                if(NOTIFY_OTHER.EVENT_SRC == EVENT_SRC &&
                        NOTIFY_OTHER.ID_VEHICLE == ID_VEHICLE &&
                        NOTIFY_OTHER.ID_PATTERN == ID_PATTERN &&
                        NOTIFY_OTHER.ID_NOTE == ID_NOTE){
                    found = NOTIFY_OTHER.ID;
                    ID = NOTIFY_OTHER.ID;
                    break;
                }
                c.moveToNext();
            }
            c.close();
        }
        AddData.closeDB();
        return found;
    }

    /**
     * Rebuilds an intent with the same target class and request code as createPush. Intent
     * matching ignores extras, so this resolves to the scheduled PendingIntent, and cancelling it
     * stops the alarm's broadcast from being sent.
     */
    private void deletePush(Context ctx){
        Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", NOTIFY_ID);
        notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION", "");

        int requestID = NOTIFY_ID;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }

    private void createPush(Context ctx){
        // With MILEAGE 150000 and DATE 0 the text is "150000 " plus the unit and a space; with
        // MILEAGE 0 only the formatted date remains.
        String message =
                (MILEAGE > 0 ? Integer.toString(MILEAGE) + " " + AppSett.unit_mileage + " " : "") +
                (DATE > 0 ? UtilString.DateFormat(DATE, AppSett.date_format, AppSett.date_separator) : "");

        Notification.Builder builder = new Notification.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_cat_00);
        builder.setAutoCancel(true);
        builder.setTicker(NOTE);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(NOTE);
        builder.setDefaults(android.app.Notification.DEFAULT_ALL);

        Intent intent = new Intent(ctx, ActivityMain.class);
        // Tapping the notification opens ActivityMain.
        PendingIntent activity = PendingIntent.getActivity(ctx, 0, intent, 0);
        builder.setContentIntent(activity);

        Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", NOTIFY_ID);
        notificationIntent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION", builder.build());

        int requestID = NOTIFY_ID;
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the alarm
        // carries the newly built notification rather than stale extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long futureInMillis = DATETIME;

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the broadcast is delivered the next time it is awake at
        // or after DATETIME.
        alarmManager.set(AlarmManager.RTC, futureInMillis, pendingIntent);
    }

    private void deleteCalendar(Context ctx){
        // Any failure of the delete is swallowed, and delete still removes the database row.
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, NOTIFY_ID);
        try {
            ContentResolver contentResolver = ctx.getContentResolver();
            contentResolver.delete(deleteUri, null, null);
        } catch (Exception e) {}
    }
    private void updateCalendar(Context ctx){
        ContentResolver contentResolver = ctx.getContentResolver();
        ContentValues calEvent = new ContentValues();
        calEvent.put(CalendarContract.Events.CALENDAR_ID, AppSett.ReminderCalendar.id_calendar);
        // For NOTE "Oil" and MILEAGE 150000 the title is "Oil - 150000 " plus the unit and a
        // trailing space; with MILEAGE 0 it is "Oil - ".
        String message = NOTE + " - " +
                (MILEAGE > 0 ? Integer.toString(MILEAGE) + " " + AppSett.unit_mileage + " " : "");
        calEvent.put(CalendarContract.Events.TITLE, message);
        // In a zone at UTC+3 without DST, local midnight is 21:00 UTC the day before; adding
        // ZONE_OFFSET 10,800,000 ms and DST_OFFSET 0 moves it to 00:00 UTC on the date.
        Calendar cal = UtilCalendar.getDate(DATE);
        // All-day events are kept in UTC: the date's local midnight is moved to UTC midnight.
        calEvent.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        // The end is the next midnight, so the event spans exactly one day.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        calEvent.put(CalendarContract.Events.DTEND, cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        // The calendar provider expects all-day events to use the UTC time zone with
        // midnight-aligned start and end.
        calEvent.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        calEvent.put(CalendarContract.Events.ALL_DAY, 1);

        // Targets the event id saved in NOTIFY_ID; a failed update is swallowed and the database
        // row is still rewritten.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, NOTIFY_ID);
        try {
            contentResolver.update(updateUri, calEvent, null, null);
        } catch (Exception e) {}
    }

    private void createCalendar(Context ctx){
        ContentResolver contentResolver = ctx.getContentResolver();
        ContentValues calEvent = new ContentValues();
        calEvent.clear();
        calEvent.put(CalendarContract.Events.CALENDAR_ID, AppSett.ReminderCalendar.id_calendar);
        // Same title as updateCalendar except that no space follows the unit.
        String message = NOTE + " - " + (MILEAGE > 0 ? Integer.toString(MILEAGE) + " " + AppSett.unit_mileage : "");
        calEvent.put(CalendarContract.Events.TITLE, message);
        Calendar cal = UtilCalendar.getDate(DATE);
        // All-day events are kept in UTC: the date's local midnight is moved to UTC midnight.
        calEvent.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        calEvent.put(CalendarContract.Events.DTEND, cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        calEvent.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        calEvent.put(CalendarContract.Events.ALL_DAY, 1);
        try {
            // Only WRITE_CALENDAR is rechecked; if it is missing nothing is inserted and NOTIFY_ID
            // keeps its old value.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, calEvent);
                if (uri != null) {
                    // The inserted event's id becomes NOTIFY_ID so that later updateCalendar and
                    // deleteCalendar calls can address it.
                    NOTIFY_ID = Integer.parseInt(uri.getLastPathSegment());
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Starts from DATE at the configured push hour and minute, with seconds and milliseconds
     * cleared. Case 0 ignores DATE and uses the current time. A NOTIFY_WHEN value outside 0 to 3
     * leaves DATETIME unchanged.
     */
    public void doTime(){
        Calendar today = UtilCalendar.getDate(DATE);
        today.set(Calendar.HOUR_OF_DAY, AppSett.ReminderPush.hour);
        today.set(Calendar.MINUTE, AppSett.ReminderPush.minute);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        switch (NOTIFY_WHEN) {
            case 0:
                DATETIME = Calendar.getInstance().getTimeInMillis();    //Now
                break;
            // Through the fall-through, month runs -1 month, +7, -6, -1 days, a net of exactly one
            // month earlier; week runs -6 and -1, seven days; tomorrow runs -1 day. A DATE on the
            // 15th therefore fires on the 15th of the previous month.
            case 3:
                today.add(Calendar.MONTH, -1);    //across month
                today.add(Calendar.DATE, 7);
                // falls through
            case 2:
                today.add(Calendar.DATE, -6);    //across week
                // falls through
            case 1:
                today.add(Calendar.DATE, -1);    //Tomorrow
                DATETIME = today.getTimeInMillis();
                break;
        }
    }

    /**
     * Returns true when the settings for this reminder's type are off or its lead time is
     * disabled. Calendar reminders check only the enabled flag. NOTIFY_WHEN 0 and types outside 0
     * to 2 never ask for deletion by lead time.
     */
    public boolean checkNeedDelete(){
        boolean need_delete = false;
        //popup settings
        if(NOTIFY_TYPE == 0){
            if(!AppSett.ReminderPopup.enabled) need_delete = true;
            if(NOTIFY_WHEN == 1 && !AppSett.ReminderPopup.day) need_delete = true;
            if(NOTIFY_WHEN == 2 && !AppSett.ReminderPopup.week) need_delete = true;
            if(NOTIFY_WHEN == 3 && !AppSett.ReminderPopup.month) need_delete = true;
        }
        //push settings
        if(NOTIFY_TYPE == 1){
            if(!AppSett.ReminderPush.enabled) need_delete = true;
            if(NOTIFY_WHEN == 1 && !AppSett.ReminderPush.day) need_delete = true;
            if(NOTIFY_WHEN == 2 && !AppSett.ReminderPush.week) need_delete = true;
            if(NOTIFY_WHEN == 3 && !AppSett.ReminderPush.month) need_delete = true;
        }
        //calendar settings
        if(NOTIFY_TYPE == 2){
            if(!AppSett.ReminderCalendar.enabled) need_delete = true;
        }
        return need_delete;
    }

    /**
     * Builds one export line ending in CRLF: the header line is prepended only when want_header is
     * set, the vehicle column is added only when for_all is false, and want_header is passed to
     * every UtilString field call.
     */
    public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header){
        return new StringBuilder(
                (want_header ? "### calendar info" + (for_all ? "" : " (" + vehicle_name + ")" ) + "\r\n" : "") +
                        (!for_all ? UtilString.getField("vehicle", vehicle_name, want_header) : "") +
                        UtilString.getField("event_src", EVENT_SRC, want_header) +
                        UtilString.getField("id_pattern", ID_PATTERN, want_header) +
                        UtilString.getField("id_note", ID_NOTE, want_header) +
                        UtilString.getFieldLast("notify_id", NOTIFY_ID, want_header) + "\r\n"
        );
    }

    /**
     * Pairs tab-separated header names with values by position, case-insensitively, and skips
     * headers that have no value. parseInt failures on bad numbers propagate. It returns false
     * only when a line splits to no fields, as a line of only tabs does, since an empty string
     * still yields one field.
     */
    public boolean parse(String veh_header, String input, String separator){
        String[] header = veh_header.split("\t");
        String[] values = input.split("\t");
        boolean result;
        String val, head;
        if(header.length > 0 && values.length > 0) {
            for(int i = 0; i < header.length; i++){
                if (i <= (values.length - 1)){
                    val = values[i].trim();
                    head = header[i].trim();

                    // An empty vehicle cell is stored as "0".
                    if(head.equalsIgnoreCase("vehicle"))                   IMPORT_VEHICLE_NAME = val.length() > 0 ? val : "0";
                    if(head.equalsIgnoreCase("event_src"))                 EVENT_SRC = Integer.parseInt(val);
                    if(head.equalsIgnoreCase("id_pattern"))                IMPORT_ID_PATTERN = Integer.parseInt(val);
                    else if(head.equalsIgnoreCase("id_note"))              IMPORT_ID_NOTE = Integer.parseInt(val);
                    else if(head.equalsIgnoreCase("notify_id"))            NOTIFY_ID = Integer.parseInt(val);

	            }
            }
            result = true;
        } else{
            result = false;
        }
        return result;
    }

    /**
     * A reminder with no vehicle or a blank NOTE fails at once. Otherwise the parent pattern or
     * note is looked up by EVENT_SRC, and a null or empty cursor means no parent.
     */
    public boolean hasParent(){
        boolean parentFound = false;
        if(ID_VEHICLE == 0 || NOTE.trim().length()==0) return parentFound;
        Cursor c = null;
        if(EVENT_SRC==0){
            //PATTERN
            c = AddData.db.getPat(ID_PATTERN);
        } else {
            //NOTE
            c = AddData.db.getNote(ID_NOTE);
        }
        if(c != null){
            if(c.getCount()>0) parentFound = true;
            c.close();
        }
        return parentFound;
    }

}
