/*
 * Shows one current-weather row: the cursor given to newInstance is read column by column into
 * bound text views, a wind arrow animation and a main icon. onCreateView binds the views. onStart
 * fills them and builds a receiver, onResume registers that receiver for local "currently"
 * broadcasts, and onPause unregisters it. Each broadcast closes the cursor, queries the estado-1
 * row again and refills the views, so the lifecycle methods and the receiver share the cursor
 * field. Preferences from MyApplication choose the date, temperature, wind speed and time formats,
 * and whether the icon is animated.
 */
package com.galranor.sclima.Fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.R;
import com.galranor.sclima.database.WeatherDbHelper;

import java.util.Locale;

public class CurrentFragment extends Fragment {
    private Unbinder unbinder;
    /**
     * Set by newInstance and replaced by the receiver. Every read in updateViews uses the cursor's
     * present position, so it must already sit on a row when updateViews runs.
     */
    private Cursor cursor;
    /**
     * Null until the first onStart, and rebuilt on every onStart.
     */
    private BroadcastReceiver receiver;

    @BindView(R.id.text_fecha)
    TextView mTextFecha;
    @BindView(R.id.text_location)
    TextView mTextLocation;
    @BindView(R.id.text_temperature)
    TextView mTextTemperature;
    @BindView(R.id.text_sumary)
    TextView mTextSumary;
    @BindView(R.id.text_apparent_temperature)
    TextView mTextApparentTemperature;
    @BindView(R.id.text_windspeed)
    TextView mTextWindspeed;
    @BindView(R.id.text_humidity)
    TextView mTextHumidity;
    @BindView(R.id.text_pressure)
    TextView mTextPressure;
    @BindView(R.id.text_precip_intensity)
    TextView mTextPrecipintensity;
    @BindView(R.id.text_precip_probability)
    TextView mTextPrecipprobability;
    @BindView(R.id.text_last_update)
    TextView mTextLastupdate;
    @BindView(R.id.text_weather_data)
    TextView mTextWeatherdata;
    @BindView(R.id.text_precip_type)
    TextView mTextPrecipType;
    @BindView(R.id.text_sunrise)
    TextView mTextSunrise;
    @BindView(R.id.text_sunset)
    TextView mTextSunset;
    @BindView(R.id.text_cloudiness)
    TextView mTextCloudiness;
    @BindView(R.id.image_main)
    ImageView mImageMain;
    @BindView(R.id.image_navigation)
    ImageView mImageNavigation;

    /**
     * The cursor is kept only in a field, not in the fragment's arguments. setRetainInstance in
     * onCreate keeps the instance, and with it the cursor, when the activity is recreated.
     */
    public static CurrentFragment newInstance(Cursor cursor) {
        final CurrentFragment mCurrentFragment = new CurrentFragment();
        mCurrentFragment.setCursor(cursor);
        return mCurrentFragment;
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching on a String throws NullPointerException if the action is null. The
                // filter registered in onResume admits only "currently".
                switch (intent.getAction()) {
                    case "currently":
                        // Closes the cursor and replaces the field with a new query for the row
                        // whose estado is 1. Any later updateViews reads this cursor.
                        cursor.close();
                        cursor = WeatherDbHelper.getInstance(context)
                                .queryCurrentlyByEstado(1);
                        // Puts the new cursor on its first row before updateViews reads columns
                        // from it.
                        cursor.moveToFirst();
                        updateViews();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Reads each column from the cursor's current row and writes it, formatted, to a view. It must
     * run after onCreateView binds the views and before onDestroyView nulls them.
     */
    private void updateViews() {
        // Fecha
        mTextFecha.setText(WeatherFormatter.formatCurrentDate(MyApplication.getInstance()
                .getPreferences().getDateFormat()));
        // Locacion
        mTextLocation.setText(cursor.getString(cursor.getColumnIndex("localization")));
        // Temperatura
        mTextTemperature.setText(WeatherFormatter.formatTemperature(cursor.getDouble(cursor
                        .getColumnIndex("temperature")),
                MyApplication.getInstance().getPreferences().getTemperatureUnit()));
        // Direccion del viento
        ObjectAnimator animation = ObjectAnimator.ofFloat(mImageNavigation, "rotation",
                cursor.getFloat(cursor.getColumnIndex("windbearing")) - 180);
        // Turns the arrow to the wind bearing minus 180 over ten seconds; for example, a bearing
        // of 90 gives a rotation of -90 degrees. With a single target value the animation starts
        // from the arrow's present rotation, and the overshoot interpolator swings past the target
        // before it settles.
        animation.setDuration(10000);
        animation.setInterpolator(new OvershootInterpolator());
        animation.start();
        // Resumen
        mTextSumary.setText(cursor.getString(cursor.getColumnIndex("sumary")));

        // The feels-like temperature uses the same unit preference as the main temperature.
        mTextApparentTemperature.setText(WeatherFormatter.formatTemperature(cursor.getDouble(cursor
                        .getColumnIndex("apparentTemperature")),
                MyApplication.getInstance().getPreferences().getTemperatureUnit()));

        // Wind speed is read as a string and passed with the unit chosen in preferences.
        mTextWindspeed.setText(WeatherFormatter.formatWindSpeed(
                cursor.getString(cursor.getColumnIndex("windspeed")),
                MyApplication.getInstance().getPreferences().getWindSpeedUnit()));

        mTextHumidity
                .setText(WeatherFormatter.formatHumidity(cursor.getString(cursor
                        .getColumnIndex("humidity"))));

        mTextPressure
                .setText(WeatherFormatter.formatPressure(cursor.getString(cursor
                        .getColumnIndex("pressure"))));

        mTextPrecipintensity
                .setText(WeatherFormatter.formatHumidity(cursor.getString(cursor
                        .getColumnIndex("precipintensity"))));

        mTextPrecipprobability
                .setText(WeatherFormatter.formatHumidity(cursor.getString(cursor
                        .getColumnIndex("precipprobability"))));

        // The time column is read as a long and shown as the date and time of the last update.
        mTextLastupdate.setText(WeatherFormatter.formatDateTime((cursor.getLong(cursor
                .getColumnIndex("time")))));

        mTextWeatherdata.setText(cursor.getString(cursor.getColumnIndex("weatherdata")));

        // The string resource lenguaje is passed with the precipitation type, so the text follows
        // the language of the loaded resources.
        mTextPrecipType
                .setText(WeatherFormatter.translateCondition(cursor.getString(cursor
                                .getColumnIndex("preciptype")),
                        getResources().getString(R.string.lenguaje)));

        // Sunrise and sunset are read as longs and formatted with the user's time format
        // preference.
        mTextSunrise.setText(WeatherFormatter.formatTime(cursor.getLong(cursor
                .getColumnIndex("sunrise")), MyApplication.getInstance().getPreferences().getTimeFormat()));

        mTextSunset.setText(WeatherFormatter.formatTime(cursor.getLong(cursor
                .getColumnIndex("sunset")), MyApplication.getInstance().getPreferences().getTimeFormat()));

        // Appends a percent sign to the raw cloudiness text; for example, "40" becomes "40%".
        mTextCloudiness
                .setText(String.format(Locale.getDefault(), "%s%s", cursor.getString(cursor
                        .getColumnIndex("cloudiness")), "%"));
        int id;
        // The animation preference chooses which drawable name the icon column maps to: an
        // animated icon or a static vector.
        if (MyApplication.getInstance().getPreferences().isAnimationEnabled()) {
            String icon = WeatherFormatter.getAnimatedIcon(cursor.getString(cursor
                    .getColumnIndex("icon")));
            // Looks up the name among this app's drawables. getIdentifier returns 0 when no
            // drawable has that name.
            id = getResources().getIdentifier(icon, "drawable", getActivity()
                    .getApplicationContext().getPackageName());
        } else {
            String icon = WeatherFormatter.getWeatherIconVector(cursor.getString(cursor
                    .getColumnIndex("icon")));
            id = getResources().getIdentifier(icon, "drawable", getActivity()
                    .getApplicationContext().getPackageName());
        }

        mImageMain.setImageResource(id);
        final Drawable icon = mImageMain.getDrawable();
        // Only drawables that implement Animatable are started; a static vector is shown without
        // this call.
        if (icon instanceof Animatable) ((Animatable) icon).start();


    }

    /**
     * Called only from newInstance, before the fragment is attached.
     */
    private void setCursor(Cursor cursorUpdate) {
        cursor = cursorUpdate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its cursor and receiver fields, when the activity is
        // recreated, so the cursor from newInstance is not lost.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_current, container, false);
        // Keep the Unbinder so onDestroyView can release these views. Binding must happen before updateViews
        // touches any view field.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    // Fills the views and prepares the receiver
    @Override
    public void onStart() {
        super.onStart();
        // Views are filled from the cursor passed to newInstance. The receiver is created
        // afterwards, and it must exist before onResume registers it.
        updateViews();
        createReceiver();
    }

    // Releases the bound views
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets each bound view field to null. The next onCreateView binds a fresh set before
        // onStart calls updateViews.
        unbinder.unbind();
    }

    // Starts listening for "currently" updates
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("currently");
        // Local broadcasts stay inside this app's process. This pairs with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    // Stops listening for updates
    @Override
    public void onPause() {
        super.onPause();
        // Skips unregistering when no receiver has been created.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

}//CurrentFragment
