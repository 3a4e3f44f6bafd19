/*
 * Draws home-screen widgets from values saved per widget in the "widget_pref" preferences, and
 * makes a tap on each widget open ActivityMain with that widget's id. onUpdate redraws every id it
 * is given through updateWidget. onDeleted removes each deleted id's saved keys, and the enable
 * and disable callbacks only log. updateWidget is static and reads the same per-id keys that
 * onDeleted clears.
 */
package kb2.soft.fuelmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class WidgetAdd extends AppWidgetProvider {
	final static String LOG_TAG = "myLogs";
		
	
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(LOG_TAG, "onEnabled");
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(LOG_TAG, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// обновляем каждый виджет
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(LOG_TAG,"onDeleted " + Arrays.toString(appWidgetIds));
		SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
		for (int widgetID : appWidgetIds) {
			// Each key is the field name plus the widget id, so removing them never touches the
			// settings of other widgets.
			editor.remove("widget_id_" + widgetID);
			editor.remove("widget_main_icon_" + widgetID);
			editor.remove("widget_top_icon_" + widgetID);
			editor.remove("widget_vehicle_" + widgetID);
			editor.remove("widget_odometer_" + widgetID);
			editor.remove("widget_counter_" + widgetID);
			editor.remove("widget_volume_" + widgetID);
			editor.remove("widget_cost_" + widgetID);
			editor.remove("widget_note_" + widgetID);
			editor.remove("widget_full_" + widgetID);
			editor.remove("widget_mark_" + widgetID);
		}
	    // commit writes the removals synchronously before the callback returns.
	    editor.commit();
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(LOG_TAG, "onDisabled");
	}

	static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
		Log.d(LOG_TAG, "updateWidget");
		
		final SharedPreferences sp = ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		// If this widget has no saved icon, the selected vehicle's avatar index is used.
		int widget_main_icon = sp.getInt("widget_main_icon_" + widgetID, AppSett.selected_vehicle_avatar);
		int widget_top_icon = sp.getInt("widget_top_icon_" + widgetID, AppSett.selected_vehicle_avatar);
		
		RemoteViews widgetView = new RemoteViews(ctx.getPackageName(), R.layout.widget);
		// The image is the resource id of background_01 plus the stored offset; for example,
		// offset 2 gives the id two above background_01's.
		widgetView.setImageViewResource(R.id.ivMain, ctx.getResources().getIdentifier("background_" + "01", "drawable", ctx.getPackageName()) + widget_main_icon);
		widgetView.setImageViewResource(R.id.ivOver, ctx.getResources().getIdentifier("over_" + "01", "drawable", ctx.getPackageName()) + widget_top_icon);
		
		Intent configIntent = new Intent(ctx, ActivityMain.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetID);
		configIntent.putExtra("int_widget", true);
		configIntent.putExtra("int_widget_id", widgetID);
		
		// Using widgetID as the request code keeps a separate PendingIntent for each widget, and
		// FLAG_CANCEL_CURRENT replaces an older one so its extras match this widget.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, widgetID,configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.llTap, pIntent);
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	

}
