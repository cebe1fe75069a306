/*
 * Wraps one private SharedPreferences file for app settings, reading each value with a fixed
 * default and writing through a single Editor created in the constructor. Setters write their key
 * with apply(), which updates the in-memory values at once and writes to disk in the background,
 * so a getter called right after a setter already sees the new value. Most settings are small
 * integer codes whose meaning lies with the code that reads them.
 */
package com.galranor.sclima.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final String TAG = AppPreferences.class.getSimpleName();

    private final SharedPreferences prefs;
    /**
     * One Editor is shared by every setter; edits staged on it by one call are written by the next
     * apply() or commit(), whichever method makes it.
     */
    private final SharedPreferences.Editor editor;

    /**
     * Default public class constructor.
     *
     * @param c Context.
     */
    public AppPreferences(Context c) {

        prefs = c.getSharedPreferences("preference_master", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public int getTheme() {
        return prefs.getInt("theme", 0);
    }

    public void setTheme(int value) {
        editor.putInt("theme", value).apply();
    }

    /**
     * Both fields are staged first and applied together, so once apply() runs a reader never sees
     * the new hour paired with the old minute.
     */
    public void setAlarmTime(int hour, int minute) {
        editor.putInt("key_hour", hour);
        editor.putInt("key_minute", minute);
        editor.apply();
    }

    public void setCurrentId(long value) {
        editor.putLong("id_currently", value).apply();
    }

    public void setFirstLaunch(boolean value) {
        editor.putBoolean("key_first", value).apply();
    }

    public void setTemperatureUnit(int value) {
        editor.putInt("key_temperature", value).apply();
    }

    public void setNotificationEnabled(boolean value) {
        editor.putBoolean("key_notification", value).apply();
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false)
        // is stored.
        return prefs.getBoolean("key_first", true);
    }

    public int getTemperatureUnit() {
        return prefs.getInt("key_temperature", 0);
    }

    public void setWindSpeedUnit(int value) {
        editor.putInt("key_windspeed", value).apply();
    }

    public void setAnimationEnabled(boolean value) {
        editor.putBoolean("key_animation", value).apply();
    }

    public int getWindSpeedUnit() {
        return prefs.getInt("key_windspeed", 0);
    }

    public void setDateFormat(int value) {
        editor.putInt("key_dateformat", value).apply();
    }

    public void setSwipeDismissEnabled(boolean value) {
        editor.putBoolean("swipe_dismiss", value).apply();
    }

    public int getDateFormat() {
        return prefs.getInt("key_dateformat", 0);
    }

    public void setTimeFormat(int value) {
        editor.putInt("key_timeformat", value).apply();
    }

    public int getTimeFormat() {
        return prefs.getInt("key_timeformat", 0);
    }

    public void setNotifyColor(int value) {
        editor.putInt("key_notifycolor", value).apply();
    }

    public int getNotifyColor() {
        return prefs.getInt("key_notifycolor", 0);
    }

    public void setServer(int value) {
        editor.putInt("key_server", value).apply();
    }

    public int getServer() {
        return prefs.getInt("key_server", 0);
    }

    public int getProvider() {
        return prefs.getInt("key_provider", 0);
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean("key_notification", false);
    }

    public boolean isAnimationEnabled() {
        return prefs.getBoolean("key_animation", false);
    }

    public boolean isSwipeDismissEnabled() {
        return prefs.getBoolean("swipe_dismiss", true);
    }

    public int getAlarmHour() {
        // With nothing stored the alarm reads as 1:00, from this default of 1 and the minute
        // default of 0.
        return prefs.getInt("key_hour", 1);
    }

    public int getAlarmMinute() {
        return prefs.getInt("key_minute", 0);
    }

    public void setThemeChanged(boolean value) {
        editor.putBoolean("key_theme_changed", value).apply();
    }

    public int getLocationMode() {
        // Default 0 asks the network provider; 1 asks GPS.
        return prefs.getInt("key_location_mode", 0);
    }

    public long getCurrentId() {
        // -1 is returned while no id has been stored.
        return prefs.getLong("id_currently", -1);
    }

    public void resetPreferences() {
        // Runs once: clear() wipes every key including "clean", commit() writes that
        // synchronously, then "clean" is stored as false so later calls skip the wipe.
        if (prefs.getBoolean("clean", true)) {
            editor.clear();
            editor.commit();
            editor.putBoolean("clean", false).apply();
        }
    }
}
