/*
 * Runs as a long-lived foreground service that shows a custom weather notification. While the
 * service lives, it keeps a repeating alarm that broadcasts the update action to
 * MyBroadcastReceiver. onCreate registers the alarm from the user's hour and minute preferences.
 * onStartCommand builds the notification from the extras of each start intent and places it in the
 * foreground, and onDestroy removes both. The alarm PendingIntent is kept in a field, so the same
 * object that onCreate registered is the one that gets cancelled.
 */
package com.galranor.sclima.Service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.LaunchActivity;
import com.galranor.sclima.MyBroadcastReceiver;
import com.galranor.sclima.R;

import java.util.Calendar;

public class MyService extends Service {
    private static  final String TAG = MyService.class.getSimpleName();
    /**
     * Request code of the alarm broadcast, used once in onCreate when building the pendingIntent
     * field that alarmManagerDestroy later cancels.
     */
    private static final int REQUEST_CODE_PENDING = 1;
    /**
     * Notification id shared by startForeground and the cancel in onDestroy, so every new start
     * replaces the same notification and destruction removes it.
     */
    private static final int ID_FOREGROUND = 123;

    /**
     * Broadcast aimed at MyBroadcastReceiver, built in onCreate and reused by alarmManagerDestroy;
     * it is null until onCreate has run.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    /**
     * Cancels every alarm registered with pendingIntent; depends on onCreate having already set
     * both fields.
     */
    private void alarmManagerDestroy(){
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Calendar corrienteCalendar = Calendar.getInstance(); // current date and time
        Intent intent = new Intent(getApplicationContext(), MyBroadcastReceiver.class);
        intent.setAction("sclima.intent.action.UPDATE");
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE_PENDING, intent, 0);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // update interval from the user's hour and minute preferences, in seconds
        int intervalSeconds = (MyApplication.getInstance().getPreferences().getAlarmHour()*3600);
        intervalSeconds += (MyApplication.getInstance().getPreferences().getAlarmMinute() * 60);
        // Converts seconds to the milliseconds AlarmManager expects; for example, 1 hour and 30
        // minutes gives 3600 + 1800 = 5400 s, which is 5,400,000 ms.
        long interval = intervalSeconds * 1000;
        // The first trigger is the current time, then roughly every interval after it; inexact
        // repeating lets the system shift deliveries, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, corrienteCalendar.getTimeInMillis(), interval, pendingIntent);
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under ID_FOREGROUND before the alarm is cancelled, so
        // neither outlives the service.
        notificationManager.cancel(ID_FOREGROUND);

        alarmManagerDestroy();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent; in that case no
        // notification is rebuilt and startForeground is skipped.
        if(intent!=null) {
            startForeground(ID_FOREGROUND, getNotification(intent));
        }
        // Asks the system to recreate the service after it is killed, which runs onCreate again
        // and re-registers the alarm.
        return START_STICKY;
    }

    /**
     *  OBTIENE LA NOTIFICACION EN FORMATO BONITO, CON IMAGEN DE FONDO
     */
    private Notification getNotification(Intent intent) {
        // Defaults for each shown field; a missing extra falls back to a resource text, the icon
        // name na, or an empty temperature.
        String mLocalization = "";
        String mSumary = "";
        String mIcon = "na";
        String mTemperatura = "";
        if (intent != null) {
            mLocalization = (intent.getStringExtra("localization") == null)? getResources().getString(R.string.cargando) : intent.getStringExtra("localization");
            mSumary = (intent.getStringExtra("sumary") == null)?getResources().getString(R.string.espere) : intent.getStringExtra("sumary");
            mIcon = (intent.getStringExtra("icon") == null)?"na":intent.getStringExtra("icon");
            mTemperatura = (intent.getStringExtra("temperature") == null)?"":intent.getStringExtra("temperature");
        }
        // Tap action that opens LaunchActivity; this local shadows the alarm field, which stays
        // untouched, and FLAG_UPDATE_CURRENT keeps one such intent while refreshing its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, LaunchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        //icon weather
        int icon = getResources().getIdentifier(WeatherFormatter.getStatusIcon(mIcon), "mipmap", getPackageName());
        //RemoteView
        RemoteViews notificationView = new RemoteViews(getPackageName(),
                R.layout.notification
        );
        // A missing notify_color extra reads as 0 and selects the light background with black text
        // and a black icon tint; any other value selects the dark background with white.
        if(intent.getIntExtra("notify_color", 0) == 0) {
            //colors dark
            notificationView.setInt(R.id.content,"setBackgroundResource", R.drawable.bg_notify_light);
            notificationView.setInt(R.id.localization,"setTextColor", getResources().getColor(R.color.md_black_1000));
            notificationView.setInt(R.id.sumary,"setTextColor", getResources().getColor(R.color.md_black_1000));
            notificationView.setInt(R.id.temperature,"setTextColor", getResources().getColor(R.color.md_black_1000));
            notificationView.setInt(R.id.mImagen,"setColorFilter", Color.BLACK);

        } else {
            //colors light
            notificationView.setInt(R.id.content, "setBackgroundResource", R.drawable.bg_notify_dark);
            notificationView.setInt(R.id.localization, "setTextColor", getResources().getColor(R.color.md_white_1000));
            notificationView.setInt(R.id.sumary, "setTextColor", getResources().getColor(R.color.md_white_1000));
            notificationView.setInt(R.id.temperature, "setTextColor", getResources().getColor(R.color.md_white_1000));
            notificationView.setInt(R.id.mImagen, "setColorFilter", Color.WHITE);
        }

        // Texts are set after the colours; the same RemoteViews carries both the colour actions
        // and the text actions.
        notificationView.setTextViewText(R.id.localization, mLocalization);
        notificationView.setTextViewText(R.id.sumary, mSumary);
        notificationView.setTextViewText(R.id.temperature, mTemperatura);
        notificationView.setImageViewResource(R.id.mImagen,icon);

        //notification information
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setContent(notificationView);

        return builder.build();
    }
}
