/*
 * Home-screen widget provider for setting the actual mileage, working like WidgetAddRefill.
 * updateWidget draws the stored main and top icon offsets from widget_pref over the shared
 * widget_add layout and makes a tap open ActivityMain with the widget id and type 1. The config
 * activity calls updateWidget once after saving, and onUpdate redraws every id the system passes.
 * onDeleted removes the six keys that activity writes.
 */
package kb2.soft.carexpenses.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import kb2.soft.carexpenses.ActivityMain
import kb2.soft.carexpenses.R

class WidgetSetActualMileage : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (widgetID in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetID)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Удаляем Preferences
        val sPref = context.getSharedPreferences(WidgetField.WIDGET_PREF, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        for (widgetID in appWidgetIds) {
            ed.remove(WidgetField.WIDGET_ID + widgetID)
            ed.remove(WidgetField.WIDGET_TYPE + widgetID)
            ed.remove(WidgetField.WIDGET_MAIN_ICON + widgetID)
            ed.remove(WidgetField.WIDGET_TOP_ICON + widgetID)
            ed.remove(WidgetField.WIDGET_VEHICLE + widgetID)
            ed.remove(WidgetField.WIDGET_SAVE_AS_WAYPOINT + widgetID)
        }
        // The removals for all deleted ids are batched into this one apply, which updates memory
        // at once and writes to disk asynchronously.
        ed.apply()
    }

    companion object {

        fun updateWidget(ctx: Context, appWidgetManager: AppWidgetManager, widgetID: Int) {
            val sPref = ctx.getSharedPreferences(WidgetField.WIDGET_PREF, Context.MODE_PRIVATE)
            // The config activity stores both icons before its first call here; the 0 defaults
            // show background_01 and over_01 for an id without stored keys.
            val mainIcon = sPref.getInt(WidgetField.WIDGET_MAIN_ICON + widgetID, 0)
            val topIcon = sPref.getInt(WidgetField.WIDGET_TOP_ICON + widgetID, 0)

            // Настраиваем внешний вид виджета
            val widgetView = RemoteViews(ctx.packageName, R.layout.widget_add)

            //init background image
            val mainImgId = ctx.resources.getIdentifier("background_01", "drawable", ctx.packageName)
            widgetView.setImageViewResource(R.id.ivMain, mainImgId + mainIcon)

            //init foreground image
            val overImgId = ctx.resources.getIdentifier("over_01", "drawable", ctx.packageName)
            // Like the main image, the top image id is over_01 plus the stored offset, relying on
            // consecutive ids for that set.
            widgetView.setImageViewResource(R.id.ivOver, overImgId + topIcon)

            //Open App for setting actual mileage
            val intent = Intent(ctx, ActivityMain::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
            intent.putExtra(WidgetField.WIDGET_EXIST, true)
            intent.putExtra(WidgetField.WIDGET_ID, widgetID)
            intent.putExtra(WidgetField.WIDGET_TYPE, 1)
            // The widget id as request code keeps each widget's PendingIntent and extras apart,
            // since only the extras differ between widgets and extras do not make intents
            // distinct.
            val pIntent = PendingIntent.getActivity(ctx, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            //set click listener
            widgetView.setOnClickPendingIntent(R.id.llTap, pIntent)

            // Обновляем виджет
            appWidgetManager.updateAppWidget(widgetID, widgetView)
        }
    }

}
