/*
 * Holds the app's shared state in static fields and coordinates adding, editing and deleting users
 * and orders against the local database and screens. Do stores an action code and an update code,
 * then either opens the screen that collects input or calls Result at once. Result acts only while
 * RESULT_SUCCESS is true. It saves or deletes according to the stored action and turns the update
 * code into flag fields. It then starts download tasks, sends broadcasts and rebuilds the cached
 * lists from db. init or Do must have set ctx, and db must be assigned, before Result or the
 * network helpers run.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.AB_API;
import kb2.soft.carexpenses.avtobolt.rest.getOrderPrototypeTask;
import kb2.soft.carexpenses.avtobolt.rest.getUserEventsTask;
import kb2.soft.carexpenses.avtobolt.rest.getUserPrototypeTask;
import kb2.soft.carexpenses.avtobolt.ui.ActivityEnter;
import kb2.soft.carexpenses.avtobolt.ui.ActivityIntro;
import kb2.soft.carexpenses.avtobolt.ui.ActivityOrder;
import kb2.soft.carexpenses.avtobolt.ui.ActivityUser;

import org.json.JSONException;
import org.json.JSONObject;

public class AddData {

    /**
     * Action codes passed to Do; the one saved in action later decides what Result writes to db
     * and which toast it shows.
     */
    public final static int NEED_NO = 0;
    public final static int NEED_ORDER_ADD = 1;
    public final static int NEED_ORDER_DELETE = 2;
    public final static int NEED_USER_ADD_ORDER_ADD = 3;
    public final static int NEED_USER_ADD = 4;
    public final static int NEED_USER_EDIT = 5;
    /**
     * Update codes passed to Do; Result maps each to a set of reload and request flags, and UPD_NO
     * sets none.
     */
    public final static int UPD_NO = 0;
    public final static int UPD_FIRST_LAUNCH = 1;
    public final static int UPD_FIRST_LAUNCH_WITHOUT_INTERNET = 2;
    public final static int UPD_ORDER = 3;
    public final static int UPD_USER = 4;
    public final static int UPD_ORDER_AND_USER = 5;
    public final static int UPD_ORDER_PROTOTYPE = 6;
    public final static int UPD_USER_PROTOTYPE = 7;


    /**
     * Action strings for the broadcasts Result sends so listeners can refresh after a reload or
     * before a prototype update.
     */
    public final static String BROADCAST_NEED_UPDATE_USER_EVENTS = "BROADCAST_NEED_UPDATE_USER_EVENTS";
    public final static String BROADCAST_NEED_UPDATE_USER_PROTOTYPE = "BROADCAST_NEED_UPDATE_USER_PROTOTYPE";
    public final static String BROADCAST_NEED_UPDATE_ORDER_PROTOTYPE = "BROADCAST_NEED_UPDATE_ORDER_PROTOTYPE";
    public final static String BROADCAST_ACTION_USER_ADDED = "BROADCAST_ACTION_USER_ADDED";
    public final static String BROADCAST_ACTION_ORDER_ADDED = "BROADCAST_ACTION_ORDER_ADDED";

    public static final int PICK_IMAGE_REQUEST = 1;
    public static final int NEW_IMAGE_REQUEST = 2;

    /**
     * Pending work flags that can build up across calls. A NEED_UPDATE flag leads to a broadcast
     * and a NEED_REQUEST flag to a download task; each is cleared just before it is acted on, so
     * one Result call handles it once.
     */
    public static boolean NEED_UPDATE_USER_EVENTS = false;
    public static boolean NEED_UPDATE_USER_PROTOTYPE = false;
    public static boolean NEED_UPDATE_ORDER_PROTOTYPE = false;
    public static boolean NEED_REQUEST_USER_EVENTS = false;
    public static boolean NEED_REQUEST_USER_PROTOTYPE = false;
    public static boolean NEED_REQUEST_ORDER_PROTOTYPE = false;
    /**
     * Reload flags telling Result which cached list to rebuild from db; each is reset when its
     * list is rebuilt.
     */
    public static boolean RESULT_UPD_CATEGORIES = false;
    public static boolean RESULT_UPD_CONNECTS = false;
    public static boolean RESULT_UPD_REGIONS = false;
    public static boolean RESULT_UPD_CITIES = false;
    public static boolean RESULT_UPD_ORDERS = false;
    public static boolean RESULT_UPD_EVENTS = false;
    public static boolean RESULT_UPD_USER = false;
    /**
     * Gate for all of Result. Do sets it only for NEED_NO and NEED_ORDER_DELETE, and nothing here
     * resets it, so once true it stays true for later calls.
     */
    public static boolean RESULT_SUCCESS = false;
    /**
     * True until Result reads at least one user row. While true, order reloading, event requests
     * and the events broadcast are held back and their flags stay set.
     */
    public static boolean USER_NO = true;
    public static boolean NEED_EXIT = false;
    /**
     * Theme colours resolved once by init for use by other code.
     */
    public static int color_accent;
    public static int color_card;
    public static int color_text_large;

    public static DB db;
    public static Tracker mTracker;

    /**
     * Codes from the latest Do call, read by Result when it runs.
     */
    private static int action,update;
    /**
     * Context from the latest init or Do; Result uses it for toasts, broadcasts and tasks, and the
     * network checks use it for system services.
     */
    private static Context ctx;
    private static boolean isErrorAnswer;

    /**
     * Cached lists stay null until Result first rebuilds them; the title getters fall back to a
     * placeholder in that case.
     */
    public static ArrayList<ItemOrder> ORDERS;
    public static ArrayList<ItemEvent> EVENTS;
    public static ArrayList<ItemField> CATEGORIES;
    public static ArrayList<ItemField> REGIONS;
    public static ArrayList<ItemField> CITIES;
    public static ArrayList<ItemField> CONNECTS;
    public static ItemOrder ORDER;
    public static ItemUser USER;

    // Bitmap functions

    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Uses the smaller ratio so both sides fit within maxImageSize while keeping the aspect:
        // 400x200 with a limit of 100 gives min(0.25, 0.5) = 0.25 and a 100x50 bitmap. A 50x50
        // image gets a ratio of 2 and is enlarged to 100x100.
        float ratio = Math.min((float) maxImageSize / realImage.getWidth(), (float) maxImageSize / realImage.getHeight());
        int width = Math.round((float) ratio * realImage.getWidth());
        int height = Math.round((float) ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }

    /**
     * Stores the context and resets USER and ORDER to empty items before reading three colours
     * from the context's theme.
     */
    public static void init(Context context){

        ctx = context;

        USER = new ItemUser();
        ORDER = new ItemOrder();

        // One TypedValue is reused; each resolveAttribute call overwrites its data, so each value
        // is copied out before the next lookup.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        color_accent = typedValue.data;

        context.getTheme().resolveAttribute(R.attr.color_card, typedValue, true);
        color_card = typedValue.data;

        context.getTheme().resolveAttribute(R.attr.color_text_large, typedValue, true);
        color_text_large = typedValue.data;

    }

    /**
     * Starts a flow. The screen cases only open an Activity and save nothing; the save is left to
     * a later Result call.
     */
    public static void Do(Context ctx_in,int action_code, int update_code) {

        action = action_code;
        update = update_code;
        ctx = ctx_in;

        switch (action_code) {
            // The user add cases replace USER with an empty item marked as an add. The edit case
            // keeps the current USER so the screen edits its stored values.
            case NEED_USER_ADD_ORDER_ADD:
                USER = new ItemUser();
                USER.ADD_NO_EDIT = true;
                Intent intent_enter = new Intent(ctx, ActivityEnter.class);
                ctx.startActivity(intent_enter);
                break;
            case NEED_USER_ADD:
                USER = new ItemUser();
                USER.ADD_NO_EDIT = true;
                Intent intent_user = new Intent(ctx, ActivityIntro.class);
                ctx.startActivity(intent_user);
                break;
            case NEED_USER_EDIT:
                USER.ADD_NO_EDIT = false;
                Intent intent_user_edit = new Intent(ctx, ActivityUser.class);
                ctx.startActivity(intent_user_edit);
                break;
            // A fresh ORDER is created, copyFinalFields is called on it and it is marked as an add
            // before the order screen opens.
            case NEED_ORDER_ADD:
                ORDER = new ItemOrder();
                ORDER.copyFinalFields();
                ORDER.ADD_NO_EDIT = true;
                Intent intent = new Intent(ctx, ActivityOrder.class);
                ctx.startActivity(intent);
                break;
            // These two codes need no input screen, so success is set and Result runs right away.
            case NEED_NO:
                RESULT_SUCCESS = true;
                Result();
                break;
            case NEED_ORDER_DELETE:
                RESULT_SUCCESS = true;
                Result();
                break;
        }
    }

    /**
     * Runs in fixed steps: the action, then the update flags, then downloads and broadcasts, then
     * the list reloads. The user reload sits before the event and order steps so that USER_NO is
     * current when they check it.
     */
    public static void Result() {

        if(RESULT_SUCCESS) {

            /*
             * Actions
             */
            switch (action) {
                // Both user add paths insert USER and set RESULT_UPD_USER so the saved row is read
                // back into USER further down.
                case NEED_USER_ADD_ORDER_ADD:
                    USER.add();
                    Toast.makeText(ctx, ctx.getResources().getText(R.string.registered), Toast.LENGTH_LONG).show();
                    Toast.makeText(ctx, ctx.getResources().getText(R.string.order_sended), Toast.LENGTH_LONG).show();
                    RESULT_UPD_USER = true;
                    break;
                case NEED_USER_ADD:
                    USER.add();
                    Toast.makeText(ctx, ctx.getResources().getText(R.string.registered), Toast.LENGTH_LONG).show();
                    RESULT_UPD_USER = true;
                    break;
                case NEED_USER_EDIT:
                    USER.update();
                    Toast.makeText(ctx, ctx.getResources().getText(R.string.settings_updated), Toast.LENGTH_LONG).show();
                    break;
                // The order add path writes nothing to db here; it only shows the toast.
                case NEED_ORDER_ADD:
                    Toast.makeText(ctx, ctx.getResources().getText(R.string.order_sended), Toast.LENGTH_LONG).show();
                    break;
                // Deletes whatever ORDER currently holds, which is the item last set by Do or by
                // other code.
                case NEED_ORDER_DELETE:
                    ORDER.delete();
                    break;
            }

            /*
             * Updates
             */
            switch (update) {
                // First launch marks every list for reload and schedules every prototype request,
                // event request and broadcast.
                case UPD_FIRST_LAUNCH:
                    RESULT_UPD_CATEGORIES = true;
                    RESULT_UPD_CITIES = true;
                    RESULT_UPD_REGIONS = true;
                    RESULT_UPD_CONNECTS = true;
                    RESULT_UPD_USER = true;
                    RESULT_UPD_ORDERS = true;
                    RESULT_UPD_EVENTS = true;
                    NEED_UPDATE_USER_EVENTS = true;
                    NEED_UPDATE_USER_PROTOTYPE = true;
                    NEED_UPDATE_ORDER_PROTOTYPE = true;
                    NEED_REQUEST_USER_EVENTS = true;
                    NEED_REQUEST_USER_PROTOTYPE = true;
                    NEED_REQUEST_ORDER_PROTOTYPE = true;
                    break;
                // Without internet only the reload flags are set, so the lists come from the local
                // db and no download task starts.
                case UPD_FIRST_LAUNCH_WITHOUT_INTERNET:
                    RESULT_UPD_CATEGORIES = true;
                    RESULT_UPD_CITIES = true;
                    RESULT_UPD_REGIONS = true;
                    RESULT_UPD_CONNECTS = true;
                    RESULT_UPD_USER = true;
                    RESULT_UPD_ORDERS = true;
                    RESULT_UPD_EVENTS = true;
                    break;
                case UPD_ORDER_AND_USER:
                    RESULT_UPD_USER = true;
                    RESULT_UPD_ORDERS = true;
                    RESULT_UPD_EVENTS = true;
                    break;
                case UPD_ORDER:
                    RESULT_UPD_ORDERS = true;
                    RESULT_UPD_EVENTS = true;
                    break;
                case UPD_USER:
                    RESULT_UPD_USER = true;
                    break;
                case UPD_ORDER_PROTOTYPE:
                    NEED_UPDATE_ORDER_PROTOTYPE = true;
                    break;
                case UPD_USER_PROTOTYPE:
                    NEED_UPDATE_USER_PROTOTYPE = true;
                    break;
            }

            /*
             * Requests
             */
            if(NEED_REQUEST_USER_PROTOTYPE) {
                NEED_REQUEST_USER_PROTOTYPE = false;
                new getUserPrototypeTask(ctx).execute();
            }
            if(NEED_REQUEST_ORDER_PROTOTYPE) {
                NEED_REQUEST_ORDER_PROTOTYPE = false;
                new getOrderPrototypeTask(ctx).execute();
            }

            /*
             * Checks
             */
            if(NEED_UPDATE_USER_PROTOTYPE){
                NEED_UPDATE_USER_PROTOTYPE = false;
                ctx.sendBroadcast(new Intent(BROADCAST_NEED_UPDATE_USER_PROTOTYPE));
            }
            // An order prototype update sends its broadcast and then marks every field list, the
            // orders and the user for reload. For example, UPD_ORDER_PROTOTYPE ends with
            // categories, regions, cities, connects, orders and user all re-read, but not events.
            if(NEED_UPDATE_ORDER_PROTOTYPE){
                NEED_UPDATE_ORDER_PROTOTYPE = false;
                RESULT_UPD_CATEGORIES = true;
                RESULT_UPD_REGIONS = true;
                RESULT_UPD_CITIES = true;
                RESULT_UPD_CONNECTS = true;
                RESULT_UPD_ORDERS = true;
                RESULT_UPD_USER = true;
                ctx.sendBroadcast(new Intent(BROADCAST_NEED_UPDATE_ORDER_PROTOTYPE));
            }
            // Each list is rebuilt as a new object. The cursor is moved to the first row and
            // stepped count times, one item per row. An empty table or a null cursor leaves an
            // empty list rather than null.
            if(RESULT_UPD_CATEGORIES){
                RESULT_UPD_CATEGORIES = false;
                CATEGORIES = new ArrayList<ItemField>();
                ItemField FIELD;
                db.open();
                Cursor cursor = db.getFieldAll("category_table");
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        FIELD = new ItemField("category_table");
                        FIELD.read(cursor);
                        CATEGORIES.add(FIELD);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
            if(RESULT_UPD_REGIONS){
                RESULT_UPD_REGIONS = false;
                REGIONS = new ArrayList<ItemField>();
                ItemField FIELD;
                db.open();
                Cursor cursor = db.getFieldAll("region_table");
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        FIELD = new ItemField("region_table");
                        FIELD.read(cursor);
                        REGIONS.add(FIELD);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
            if(RESULT_UPD_CITIES){
                RESULT_UPD_CITIES = false;
                CITIES = new ArrayList<ItemField>();
                ItemField FIELD;
                db.open();
                Cursor cursor = db.getFieldAll("city_table");
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        FIELD = new ItemField("city_table");
                        FIELD.read(cursor);
                        CITIES.add(FIELD);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
            if(RESULT_UPD_CONNECTS){
                RESULT_UPD_CONNECTS = false;
                CONNECTS = new ArrayList<ItemField>();
                ItemField FIELD;
                db.open();
                Cursor cursor = db.getFieldAll("connect_table");
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        FIELD = new ItemField("connect_table");
                        FIELD.read(cursor);
                        CONNECTS.add(FIELD);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
            if(RESULT_UPD_EVENTS){
                RESULT_UPD_EVENTS = false;
                EVENTS = new ArrayList<ItemEvent>();
                ItemEvent EVENT;
                db.open();
                Cursor cursor = db.getEventAll();
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        EVENT = new ItemEvent();
                        EVENT.read(cursor);
                        EVENTS.add(EVENT);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
            // An empty user table sets USER_NO and leaves USER as it was. A null cursor leaves
            // USER_NO unchanged. The broadcast is sent in every case.
            if(RESULT_UPD_USER) {
                RESULT_UPD_USER = false;
                db.open();
                Cursor cursor = db.getUserAll();
                if (cursor != null) {
                    int count = cursor.getCount();
                    if(count == 0){
                        USER_NO = true;
                    } else {
                        USER_NO = false;
                        cursor.moveToFirst();
                        USER = new ItemUser();
                        USER.read(cursor);
                    }
                    cursor.close();
                }
                db.close();

                ctx.sendBroadcast(new Intent(BROADCAST_ACTION_USER_ADDED));
            }
            // Starts two event downloads, one with the argument "0" and one with "1".
            if (NEED_REQUEST_USER_EVENTS && !USER_NO) {
                NEED_REQUEST_USER_EVENTS = false;
                new getUserEventsTask(ctx,"0").execute();
                new getUserEventsTask(ctx,"1").execute();
            }
            if (NEED_UPDATE_USER_EVENTS && !USER_NO) {
                NEED_UPDATE_USER_EVENTS = false;
                ctx.sendBroadcast(new Intent(BROADCAST_NEED_UPDATE_USER_EVENTS));
            }
            // Without a user this flag stays set, so orders load on the first later Result call
            // that finds a user row.
            if(RESULT_UPD_ORDERS && !USER_NO) {
                RESULT_UPD_ORDERS = false;
                ORDERS = new ArrayList<ItemOrder>();
                ItemOrder ORD;
                db.open();
                Cursor cursor = db.getOrderAll();
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        ORD = new ItemOrder();
                        ORD.read(cursor);
                        ORDERS.add(ORD);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();

                // Sent only after the orders list has been rebuilt.
                ctx.sendBroadcast(new Intent(BROADCAST_ACTION_ORDER_ADDED));
            }
        }
    }

    /**
     * Returns one label per cached category, in list order. While the list is still null, it
     * returns a single placeholder string. A loaded but empty list gives an empty array.
     */
    public static String[] getTitlesCategories(Context ctx){
        String[] titles_category;
        if(CATEGORIES != null) {
            titles_category = new String[CATEGORIES.size()];
            for (int i = 0; i < CATEGORIES.size(); i++) {
                titles_category[i] = CATEGORIES.get(i).LABEL;
            }
        } else {
            titles_category = new String[1];
            titles_category[0] = ctx.getResources().getString(R.string.category);
        }
        return titles_category;
    }

    /**
     * Same pattern as the category titles, for the connects list.
     */
    public static String[] getTitlesConnects(Context ctx){
        String[] titles_category;
        if(CONNECTS != null) {
            titles_category = new String[CONNECTS.size()];
            for (int i = 0; i < CONNECTS.size(); i++) {
                titles_category[i] = CONNECTS.get(i).LABEL;
            }
        } else {
            titles_category = new String[1];
            titles_category[0] = ctx.getResources().getString(R.string.connect);
        }
        return titles_category;
    }

    /**
     * Same pattern, for the regions list, with a region placeholder.
     */
    public static String[] getTitlesRegions(Context ctx){
        String[] titles_category;
        if(REGIONS != null) {
            titles_category = new String[REGIONS.size()];
            for (int i = 0; i < REGIONS.size(); i++) {
                titles_category[i] = REGIONS.get(i).LABEL;
            }
        } else {
            titles_category = new String[1];
            titles_category[0] = ctx.getResources().getString(R.string.region);
        }
        return titles_category;
    }

    /**
     * Same pattern, for the cities list, with a city placeholder.
     */
    public static String[] getTitlesCities(Context ctx){
        String[] titles_category;
        if(CITIES != null) {
            titles_category = new String[CITIES.size()];
            for (int i = 0; i < CITIES.size(); i++) {
                titles_category[i] = CITIES.get(i).LABEL;
            }
        } else {
            titles_category = new String[1];
            titles_category[0] = ctx.getResources().getString(R.string.city);
        }
        return titles_category;
    }

    /**
     * Sets isErrorAnswer from the integer err field, where any value above zero counts as an
     * error. If err is missing or not numeric, the JSONException is printed and isErrorAnswer
     * keeps its previous value.
     */
    public static void parseErrors(JSONObject dataJsonObj) {
        try {
            int errorCode = dataJsonObj.getInt("err");
            if(errorCode > 0){
                isErrorAnswer = true;
                String errorMessage = dataJsonObj.getString("message");
                ArrayList<String> errors = new ArrayList<String>();
            } else {
                isErrorAnswer = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Network status
     */

    public static boolean isOnline() {
        // A network that is still connecting also counts as online. No active network returns
        // false.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Only a Wi-Fi or WiMAX connection counts as fast, so a mobile connection alone returns false.
     * A type with no NetworkInfo on the device counts as not connected.
     */
    public static boolean isFastConnection(){
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mLTE = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        boolean isOnWifi = false, is3G = false, isLTE = false;
        if (mWifi != null) {
            isOnWifi = mWifi.isConnected();
        }
        if (m3G != null) {
            is3G = m3G.isConnected();
        }
        if (mLTE != null) {
            isLTE = mLTE.isConnected();
        }
        if (isOnWifi||isLTE) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the big image size on a fast connection and the small one otherwise.
     */
    public static int getTargetImageSize(){
        if(isFastConnection()){
            return AB_API.IMAGE_SIZE_BIG;
        } else {
            return AB_API.IMAGE_SIZE_SMALL;
        }
    }


    public static int getDBImageSize(){
        return AB_API.IMAGE_SIZE_DB;
    }

    /**
     * True when any of the four field lists is empty. All four must already have been loaded by
     * Result, because a null list cannot be sized.
     */
    public static boolean isMissedPrototype(){
        if(CATEGORIES.size() == 0 || REGIONS.size() == 0 || CITIES.size() == 0 || CONNECTS.size() == 0){
            return true;
        } else {
            return false;
        }
    }
}
