/*
 * Shows the app's settings screen, reading each current value from the preferences object returned
 * by MyApplication.getInstance().getPreferences() and writing back whatever the user picks.
 * onCreate applies the stored theme, inflates the layout, binds views through ButterKnife and then
 * fills labels and wires click listeners in bindSettingsValues. Every settings row sends its click
 * to the single onClick method, which switches on the view id and opens a list dialog, a time
 * picker or the theme dialog fragment, or flips a switch. Each choice is saved at once and the
 * matching label is updated in place, so the screen and the stored values stay in step without
 * reloading the activity.
 */
package com.galranor.sclima;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Service.MyService;
import com.galranor.sclima.dialog.ThemeDialogFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Implements View.OnClickListener itself so one listener object, this activity, serves all ten
 * rows wired in bindSettingsValues.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * The annotated fields are null until ButterKnife.bind runs in onCreate; they cannot be
     * private because SettingsActivity_ViewBinding assigns them directly.
     */
    @BindView(R.id.text_temperature)
    TextView mTextTemperature;

    @BindView(R.id.text_velocidadviento)
    TextView mTextVelocidadViento;

    @BindView(R.id.text_formatofecha)
    TextView mTextFormatofecha;

    @BindView(R.id.text_formatohora)
    TextView mTextFormatohora;
    
    /**
     * Shows the update interval as hour:minute followed by the hours label.
     */
    @BindView(R.id.text_interupdates)
    TextView mTextInterupdates;

    @BindView(R.id.text_notifycolor)
    TextView mTextNotifycolor;

    @BindView(R.id.text_servidor)
    TextView mTextServidor;

    /**
     * The two switches are flipped from onClick when their whole row is tapped, and their state is
     * then written to preferences.
     */
    @BindView(R.id.switch_notification)
    SwitchCompat mSwitchNotification;

    @BindView(R.id.switch_animation)
    SwitchCompat mSwitchAnimation;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.adview)
    AdView mAdview;

    /**
     * Maps a stored theme number to a style: 1 to 10 select AppTheme through AppTheme10, and any
     * other value, such as 0 or 11, falls back to AppTheme. setTheme only affects views inflated
     * afterwards, so this must run before setContentView.
     */
    private void applyThemeStyle(int theme_value) {
        switch (theme_value) {
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
            default:
                setTheme(R.style.AppTheme);
                break;
        }
    }

    /**
     * Requests an ad with a default AdRequest; the null check skips loading when the view field
     * was not bound.
     */
    private void loadAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (mAdview != null)
            mAdview.loadAd(adRequest);
    }

    /**
     * Needs the bound view fields, so it can only run after ButterKnife.bind; it both fills the
     * labels and attaches this activity as click listener.
     */
    private void bindSettingsValues() {
        // Each stored unit or format is used directly as an index into its string array, so the
        // saved value must lie within the array: a temperature unit of 1 shows the array's second
        // entry, and a value past the end throws ArrayIndexOutOfBoundsException.
        mTextTemperature.setText(getResources().getStringArray(R.array.temperaturas)[MyApplication.getInstance().getPreferences().getTemperatureUnit()]);
        mTextVelocidadViento.setText(getResources().getStringArray(R.array.velocidadviento)[MyApplication.getInstance().getPreferences().getWindSpeedUnit()]);
        mTextFormatofecha.setText(getResources().getStringArray(R.array.fechaformato)[MyApplication.getInstance().getPreferences().getDateFormat()]);
        mTextFormatohora.setText(getResources().getStringArray(R.array.horaformato)[MyApplication.getInstance().getPreferences().getTimeFormat()]);

        // Minutes are not zero-padded: a stored interval of 1 hour 5 minutes is shown as "1:5"
        // plus the hours label.
        mTextInterupdates.setText(String.format(Locale.getDefault(), "%d:%d %s",
                MyApplication.getInstance().getPreferences().getAlarmHour(), MyApplication.getInstance().getPreferences().getAlarmMinute(), getResources().getString(R.string.horas)));
        // Notify color 0 shows the light label; any other stored value shows the dark label,
        // matching the two-item list offered in onClick.
        mTextNotifycolor.setText(MyApplication.getInstance().getPreferences().getNotifyColor() == 0 ? getResources().getString(R.string.claro)
                : getResources().getString(R.string.oscuro));
        // Server 0 shows the first array entry and any other value shows the second, so only the
        // first two entries of the servers array can appear here.
        mTextServidor.setText(MyApplication.getInstance().getPreferences().getServer()==0?getResources().getStringArray(R.array.servidores)[0]
        :getResources().getStringArray(R.array.servidores)[1]);

        // setChecked here only mirrors stored state; nothing is saved until a row is tapped.
        mSwitchNotification.setChecked(MyApplication.getInstance().getPreferences().isNotificationEnabled());
        mSwitchAnimation.setChecked(MyApplication.getInstance().getPreferences().isAnimationEnabled());
        
        // These rows are looked up by hand rather than through ButterKnife; every id must exist in
        // activity_settings, otherwise findViewById returns null and the setOnClickListener call
        // below throws.
        LinearLayout btnTemperature = findViewById(R.id.btnTemperature);
        LinearLayout btnWindSpeed = findViewById(R.id.btnWindSpeed);
        LinearLayout btnDateFormat = findViewById(R.id.btnDateFormat);
        LinearLayout btnTimeFormat = findViewById(R.id.btnTimeFormat);
        LinearLayout btnInterUpdates = findViewById(R.id.btnInterUpdates);
        LinearLayout btnColorNotify = findViewById(R.id.btnColorNotify);
        LinearLayout btnServidor = findViewById(R.id.btnServidor);
        LinearLayout btnSettingTheme = findViewById(R.id.btnTheme);
        LinearLayout layoutSwitchNotification = findViewById(R.id.frameLayoutSwitch);
        LinearLayout layoutSwitchAnimation = findViewById(R.id.layoutAnimation);
        
        btnTemperature.setOnClickListener(this);
        btnWindSpeed.setOnClickListener(this);
        btnDateFormat.setOnClickListener(this);
        btnTimeFormat.setOnClickListener(this);
        
        btnInterUpdates.setOnClickListener(this);
        btnColorNotify.setOnClickListener(this);
        btnServidor.setOnClickListener(this);
        btnSettingTheme.setOnClickListener(this);

        layoutSwitchNotification.setOnClickListener(this);
        layoutSwitchAnimation.setOnClickListener(this);
    }

    /**
     * Reads the saved theme number and hands it to applyThemeStyle; onCreate calls it before
     * inflating any views.
     */
    private void applySavedTheme() {
        applyThemeStyle(MyApplication.getInstance().getPreferences().getTheme());
    }

    /**
     * Only writes the theme preference and does not call setTheme, so the current screen keeps its
     * theme until applySavedTheme runs again in a later onCreate.
     */
    public void saveThemeIndex(int position_theme) {
        MyApplication.getInstance().getPreferences().setTheme(position_theme);
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP instead of calling super; if MainActivity
     * is already in the task, the activities above it, this one included, are finished and it
     * comes back to the front.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent=new Intent(this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        // A single builder is made per click with the device-default light theme and is used by
        // the list-dialog branches below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        switch (v.getId()) {
            case R.id.btnTemperature:
                // Opens a single-choice list preselected on the stored unit; picking an entry
                // updates the label, saves the index and closes the dialog in one step, so no OK
                // button is needed.
                builder.setTitle(getResources().getString(R.string.temperatura))
                        .setSingleChoiceItems(R.array.temperaturas, MyApplication.getInstance().getPreferences().getTemperatureUnit(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The array is looked up again here so the label text
                                        // comes from the same resource the dialog showed, keeping
                                        // index and text aligned.
                                        String[] temps = getResources().getStringArray(R.array.temperaturas);
                                        mTextTemperature.setText(temps[which]);
                                        MyApplication.getInstance().getPreferences().setTemperatureUnit(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            // The handler is empty because AlertDialog buttons dismiss the dialog
                            // themselves; Cancel therefore closes it without saving anything.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            // Wind speed, date format and time format follow the same pattern as temperature, each
            // with its own string array and preference.
            case R.id.btnWindSpeed:
                builder.setTitle(getResources().getString(R.string.windspeed))
                        .setSingleChoiceItems(R.array.velocidadviento, MyApplication.getInstance().getPreferences().getWindSpeedUnit(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] units = getResources().getStringArray(R.array.velocidadviento);
                                        mTextVelocidadViento.setText(units[which]);
                                        MyApplication.getInstance().getPreferences().setWindSpeedUnit(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            case R.id.btnDateFormat:
                builder.setTitle(getResources().getString(R.string.formatofecha))
                        .setSingleChoiceItems(R.array.fechaformato, MyApplication.getInstance().getPreferences().getDateFormat(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] formats = getResources().getStringArray(R.array.fechaformato);
                                        mTextFormatofecha.setText(formats[which]);
                                        MyApplication.getInstance().getPreferences().setDateFormat(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            case R.id.btnTimeFormat:
                builder.setTitle(getResources().getString(R.string.formatohora))
                        .setSingleChoiceItems(R.array.horaformato, MyApplication.getInstance().getPreferences().getTimeFormat(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] formats = getResources().getStringArray(R.array.horaformato);
                                        mTextFormatohora.setText(formats[which]);
                                        MyApplication.getInstance().getPreferences().setTimeFormat(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            // The row tap drives the switch: when it is on, it is turned off and MyService is
            // stopped; when off, an explicit broadcast with action "sclima.intent.action.CREATE"
            // goes to MyBroadcastReceiver and the switch is then turned on.
            case R.id.frameLayoutSwitch:
                if (mSwitchNotification.isChecked()) {
                    mSwitchNotification.setChecked(false);
                    Intent binderIntent = new Intent(this, MyService.class);
                    stopService(binderIntent);
                } else {
                    Intent broadcastIntent = new Intent(this, MyBroadcastReceiver.class);
                    broadcastIntent.setAction("sclima.intent.action.CREATE");
                    sendBroadcast(broadcastIntent);

                    mSwitchNotification.setChecked(true);
                }
                // Saving after the branch means the stored flag always equals the switch's new
                // state, whichever way it flipped.
                MyApplication.getInstance().getPreferences().setNotificationEnabled(mSwitchNotification.isChecked());
                break;
            // Only flips the switch and stores the new value; no service or broadcast is involved.
            case R.id.layoutAnimation:
                if (mSwitchAnimation.isChecked()) {
                    mSwitchAnimation.setChecked(false);
                } else {
                    mSwitchAnimation.setChecked(true);
                }
                MyApplication.getInstance().getPreferences().setAnimationEnabled(mSwitchAnimation.isChecked());
                break;

            case R.id.btnInterUpdates:
                // The picker opens in 24-hour mode, the final argument true, preset to the stored
                // hour and minute; the chosen values are saved as given except for 0:00.
                TimePickerDialog timedialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // A zero interval is not allowed; fall back to one hour
                        if (hour==0 && minute==0) {
                            // For example, picking 0:00 shows "1:0" with the hours label, saves 1
                            // hour 0 minutes and shows a long toast.
                            mTextInterupdates.setText(String.format(Locale.getDefault(), "%d:%d %s", 1, 0, getResources().getString(R.string.horas)));
                            MyApplication.getInstance().getPreferences().setAlarmTime(1, 0);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.can_not_zero), Toast.LENGTH_LONG).show();
                        }else {
                            mTextInterupdates.setText(String.format(Locale.getDefault(), "%d:%d %s", hour, minute, getResources().getString(R.string.horas)));
                            MyApplication.getInstance().getPreferences().setAlarmTime(hour, minute);
                        }
                    }
                }, MyApplication.getInstance().getPreferences().getAlarmHour(), MyApplication.getInstance().getPreferences().getAlarmMinute(), true);
                timedialog.setTitle(getResources().getString(R.string.select_update_interval));
                timedialog.show();
                break;

            case R.id.btnColorNotify:
                // Built from the same two strings used in bindSettingsValues, so index 0 is light
                // and 1 is dark both here and in the stored value; final so the inner listener can
                // read it.
                final String[] option_colors = {getResources().getString(R.string.claro), getResources().getString(R.string.oscuro)};
                builder.setTitle(getResources().getString(R.string.notify_color))
                        .setSingleChoiceItems(option_colors, MyApplication.getInstance().getPreferences().getNotifyColor(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mTextNotifycolor.setText(option_colors[which]);
                                        MyApplication.getInstance().getPreferences().setNotifyColor(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            case R.id.btnTheme:
                // The theme choice is handled by ThemeDialogFragment, shown under the
                // "fragment_color_chooser" tag in the support fragment manager.
                FragmentManager fm = getSupportFragmentManager();
                ThemeDialogFragment dialogFragment=new ThemeDialogFragment();
                dialogFragment.show(fm, "fragment_color_chooser");
                break;
            case R.id.btnServidor:
                // Final so the listener below can index it; the stored server value preselects the
                // entry and the label is set from this same array.
                final String[] servidores = getResources().getStringArray(R.array.servidores);
                builder.setTitle(getResources().getString(R.string.weather_server))
                        .setSingleChoiceItems(servidores, MyApplication.getInstance().getPreferences().getServer(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mTextServidor.setText(servidores[which]);
                                        MyApplication.getInstance().getPreferences().setServer(which);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the theme must be set before setContentView, binding must come
        // before the toolbar and label code that read bound fields, and getSupportActionBar is
        // only usable after setSupportActionBar.
        super.onCreate(savedInstanceState);
        applySavedTheme();

        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.configuracion));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindSettingsValues();
        loadAdBanner();
    }

}
