/*
 * Home-screen widget provider that draws each widget instance from values stored per widget id in
 * the "widget_pref" preferences. A tap on a widget opens ActivityMain with that widget's id.
 * onUpdate redraws every id it is given through updateWidget. onDeleted removes all keys stored
 * for the deleted ids in one batch.
 */
package kb2.soft.carexpenses;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetAdd extends AppWidgetProvider {
	static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
		SharedPreferences sp = ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		// Both icon values are offsets that default to 0 when no value was saved for this widget
		// id.
		final int widgetMainIcon = sp.getInt("widget_main_icon_" + widgetID, 0);
		final int widgetTopIcon = sp.getInt("widget_top_icon_" + widgetID, 0);
		RemoteViews widgetView = new RemoteViews(ctx.getPackageName(), R.layout.widget);
		// The drawable is picked by adding the offset to the resource id of background_01, so the
		// variants must have consecutive ids; offset 0 gives background_01 itself and offset 2
		// gives the id two above it.
		widgetView.setImageViewResource(R.id.ivMain, ctx.getResources().getIdentifier("background_01", "drawable", ctx.getPackageName()) + widgetMainIcon);
		widgetView.setImageViewResource(R.id.ivOver, ctx.getResources().getIdentifier("over_01", "drawable", ctx.getPackageName()) + widgetTopIcon);
		Intent configIntent = new Intent(ctx, ActivityMain.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		configIntent.putExtra("int_widget", true);
		configIntent.putExtra("int_widget_id", widgetID);

		// Using the widget id as request code keeps a separate PendingIntent per widget, since
		// intents that differ only in extras would otherwise match. FLAG_CANCEL_CURRENT replaces
		// an older one so the new extras take effect.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, widgetID, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.llTap, pIntent);
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (int widgetID : appWidgetIds) {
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
		// apply commits all removals together and writes them to disk in the background.
		editor.apply();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

}
