/*
 * Stores the running Application in a static field during onCreate, so getInstance returns null
 * before then, and creates the shared AppPreferences lazily on its first request.
 */
package com.galranor.sclima.Helpers;

import android.app.Application;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication instance;

    private AppPreferences preferences;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public AppPreferences getPreferences() {
        if (preferences == null) {
            preferences = new AppPreferences(this);
        }
        return preferences;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
