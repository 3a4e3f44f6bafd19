/*
 * Home-screen widget provider for adding a refill. updateWidget reads a widget's main and top icon
 * offsets from the widget_pref shared preferences, draws them into RemoteViews and makes a tap
 * open ActivityMain with the widget id and type 0. onUpdate runs it for each id the system passes.
 * onDeleted removes the id-suffixed keys of deleted widgets in one editor that is applied once.
 * updateWidget sits in the companion object so that code outside the provider can redraw a single
 * widget.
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

class WidgetAddRefill : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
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
        // Keys for every deleted id are removed in the same editor, so the single apply below
        // covers them all.
        for (widgetID in appWidgetIds) {
            ed.remove(WidgetField.WIDGET_ID + widgetID)
            ed.remove(WidgetField.WIDGET_TYPE + widgetID)
            ed.remove(WidgetField.WIDGET_MAIN_ICON + widgetID)
            ed.remove(WidgetField.WIDGET_TOP_ICON + widgetID)
            ed.remove(WidgetField.WIDGET_VEHICLE + widgetID)
            ed.remove(WidgetField.WIDGET_ODOMETER + widgetID)
            ed.remove(WidgetField.WIDGET_COUNTER + widgetID)
            ed.remove(WidgetField.WIDGET_VOLUME + widgetID)
            ed.remove(WidgetField.WIDGET_COST + widgetID)
            ed.remove(WidgetField.WIDGET_NOTE + widgetID)
            ed.remove(WidgetField.WIDGET_FULL + widgetID)
            ed.remove(WidgetField.WIDGET_MARK + widgetID)
            ed.remove(WidgetField.WIDGET_FUEL_TYPE + widgetID)
            ed.remove(WidgetField.WIDGET_MONEY_TYPE + widgetID)
        }
        ed.apply()
    }

    companion object {

        fun updateWidget(ctx: Context, appWidgetManager: AppWidgetManager, widgetID: Int) {
            val sPref = ctx.getSharedPreferences(WidgetField.WIDGET_PREF, Context.MODE_PRIVATE)
            // A widget with no stored keys gets offset 0, so it shows background_01 and over_01.
            val mainIcon = sPref.getInt(WidgetField.WIDGET_MAIN_ICON + widgetID, 0)
            val topIcon = sPref.getInt(WidgetField.WIDGET_TOP_ICON + widgetID, 0)

            // Настраиваем внешний вид виджета
            val widgetView = RemoteViews(ctx.packageName, R.layout.widget_add)

            //init background image
            val mainImgId = ctx.resources.getIdentifier("background_01", "drawable", ctx.packageName)
            // The offset is added to the resource id of the first background, so this expects the
            // backgrounds to have consecutive ids.
            widgetView.setImageViewResource(R.id.ivMain, mainImgId + mainIcon)

            //init foreground image
            val overImgId = ctx.resources.getIdentifier("over_01", "drawable", ctx.packageName)
            widgetView.setImageViewResource(R.id.ivOver, overImgId + topIcon)

            //Open App for creating new refill
            val intent = Intent(ctx, ActivityMain::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID)
            intent.putExtra(WidgetField.WIDGET_EXIST, true)
            intent.putExtra(WidgetField.WIDGET_ID, widgetID)
            // Type 0 here versus 1 in WidgetSetActualMileage distinguishes the two widget kinds in
            // the launched intent.
            intent.putExtra(WidgetField.WIDGET_TYPE, 0)
            // Using the widget id as request code keeps one PendingIntent per widget. Intents that
            // differ only in extras count as equal, so with a shared code FLAG_UPDATE_CURRENT
            // would give every widget the extras of the last one updated.
            val pIntent = PendingIntent.getActivity(ctx, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            //set click listener
            widgetView.setOnClickPendingIntent(R.id.llTap, pIntent)

            // Обновляем виджет
            appWidgetManager.updateAppWidget(widgetID, widgetView)
        }
    }

}
