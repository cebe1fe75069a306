/*
 * Fills every home-screen widget instance from one database row. onUpdate opens a single cursor
 * from WeatherDbHelper and, for each widget id, builds a fresh RemoteViews from the widget layout,
 * sets icon, summary, location, temperature and last-update text, and attaches a reload button.
 * The cursor is closed only after all widgets are pushed to AppWidgetManager.
 */
package com.galranor.sclima;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.database.WeatherDbHelper;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // One cursor serves all widgets in this update, so every instance shows the same row.
        Cursor cursor = WeatherDbHelper.getInstance(context).queryCurrentlyByEstado(1);

        for (int appWidgetId : appWidgetIds) {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // When the query returns no rows, the bare layout is still pushed, without data or
            // reload handler.
            if (cursor.moveToFirst()) {
                int options = MyApplication.getInstance().getPreferences().getTemperatureUnit();

                // WeatherFormatter turns the stored icon code into a drawable name, and
                // getIdentifier resolves that name to a resource id, returning 0 when no drawable
                // matches.
                views.setImageViewResource(R.id.mIcon, context.getResources().getIdentifier
                        (WeatherFormatter.getWeatherIconVector
                                (cursor.getString(cursor.getColumnIndex("icon"))), "drawable", context.getPackageName()));
                views.setTextViewText(R.id.txtSumary, cursor.getString(cursor.getColumnIndex("sumary")));
                views.setTextViewText(R.id.txtLocation, cursor.getString(cursor.getColumnIndex("localization")));
                views.setTextViewText(R.id.txtTemperature, WeatherFormatter.formatTemperature(
                        cursor.getDouble(cursor.getColumnIndex("temperature")), options));
                views.setTextViewText(R.id.txtLastupdate, context.getResources().getString(R.string.ultima_actualizacion) + " " +
                        WeatherFormatter.formatDateTime(cursor.getLong(cursor.getColumnIndex("time"))));

                // Tapping reload re-sends the update broadcast for all widgets
                Intent intent = new Intent(context, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one
                // PendingIntent whose extras are replaced by the latest id array.
                PendingIntent pendingIntent = PendingIntent.getBroadcast
                        (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.btnReload, pendingIntent);

            }
            // Runs for every id whether or not data was found.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        cursor.close();
    }

}
