/*
 * Drives SettingsActivity under Robolectric as a user would: it clicks rows, picks items in the
 * dialogs they open, sets the update-interval time picker, toggles switches and picks a theme
 * card. Each test then checks both the AppPreferences held by the MyApplication singleton and the
 * labels on screen. Because preferences live in that shared singleton, a SettingsActivity,
 * MainActivity or PlacesActivity set up later in the same test reads what the first screen stored.
 * Work that clicks post to the main looper, such as fragment transactions, is run by idling the
 * looper before asserting. Navigation is checked through the intents Robolectric records, since no
 * real screen change happens.
 */
package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.sclima.Helpers.AppPreferences;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    /**
     * Goes through the application singleton rather than an activity, so it sees whatever any
     * screen instance stored.
     */
    static AppPreferences prefs() {
        return MyApplication.getInstance().getPreferences();
    }

    /**
     * The cast means id must name a TextView; the text is turned into a String so assertEquals can
     * compare it with string literals.
     */
    static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row, then the list item at position in the dialog it opens, as a user does. */
    static void choose(SettingsActivity activity, int row, int position) {
        activity.findViewById(row).performClick();
        // Assumes the click showed an AlertDialog at once; getLatestDialog returns the newest
        // dialog Robolectric has seen, so a row that opens nothing would hand back an older dialog
        // here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Robolectric does no layout pass, so the list has no child views until populateItems
        // builds them, and getChildAt(position) would otherwise give null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Runs anything the item click posted to the main looper before the check that the dialog
        // has closed.
        shadowOf(Looper.getMainLooper()).idle();
        // A closed dialog shows that the click was taken as a choice and not just as a highlight.
        assertFalse(dialog.isShowing());
    }

    /**
     * Positions are zero-based and the stored value is that same index: for example, position 1 on
     * temperature stores 1 and turns the default Fahrenheit into Celsius, and position 3 on date
     * format shows as Short.
     */
    @Test
    public void eachChoiceIsStoredShownAndShownAgainOnTheNextVisit() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // This relies on the test starting with default preferences, in which temperature reads
        // Fahrenheit.
        assertEquals("Fahrenheit", text(activity, R.id.text_temperature));
        choose(activity, R.id.btnTemperature, 1);
        choose(activity, R.id.btnWindSpeed, 1);
        choose(activity, R.id.btnDateFormat, 3);
        choose(activity, R.id.btnTimeFormat, 1);
        choose(activity, R.id.btnColorNotify, 1);
        choose(activity, R.id.btnServidor, 1);
        assertEquals(1, prefs().getTemperatureUnit());
        assertEquals(1, prefs().getWindSpeedUnit());
        assertEquals(3, prefs().getDateFormat());
        assertEquals(1, prefs().getTimeFormat());
        assertEquals(1, prefs().getNotifyColor());
        assertEquals(1, prefs().getServer());
        // The second screen is a new instance built after the choices, so its labels prove they
        // are read from stored preferences when the screen is created, not only updated in the
        // first screen's views.
        for (SettingsActivity screen : new SettingsActivity[] {activity, Robolectric.setupActivity(SettingsActivity.class)}) {
            assertEquals("Celsius", text(screen, R.id.text_temperature));
            assertEquals("km/h", text(screen, R.id.text_velocidadviento));
            assertEquals("Short", text(screen, R.id.text_formatofecha));
            assertEquals("12 h", text(screen, R.id.text_formatohora));
            assertEquals(screen.getString(R.string.oscuro), text(screen, R.id.text_notifycolor));
            assertEquals("OpenWeatherMap", text(screen, R.id.text_servidor));
        }
    }

    @Test
    public void updateIntervalRefusesZeroAndStoresAnyOther() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String hours = activity.getString(R.string.horas);
        activity.findViewById(R.id.btnInterUpdates).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0:00 is refused by storing and showing 1 hour 0 minutes instead, together with the
        // can_not_zero toast.
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, prefs().getAlarmHour());
        assertEquals(0, prefs().getAlarmMinute());
        // Minutes are not zero-padded: hour 1 and minute 0 show as 1:0 followed by the horas
        // string, and 2 and 30 show as 2:30.
        assertEquals("1:0 " + hours, text(activity, R.id.text_interupdates));
        assertEquals(activity.getString(R.string.can_not_zero), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnInterUpdates).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(2, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, prefs().getAlarmHour());
        assertEquals(30, prefs().getAlarmMinute());
        assertEquals("2:30 " + hours, text(activity, R.id.text_interupdates));
    }

    @Test
    public void switchesStoreTheirStateAndNotificationsStartAndStop() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SwitchCompat notifications = activity.findViewById(R.id.switch_notification);
        // The switch is flipped by clicking its surrounding frame, and that one click changes the
        // SwitchCompat, the stored flag and the broadcast together.
        activity.findViewById(R.id.frameLayoutSwitch).performClick();
        assertTrue(notifications.isChecked());
        assertTrue(prefs().isNotificationEnabled());
        // Takes the first broadcast the application recorded, so nothing may broadcast before this
        // point. It is sent explicitly to MyBroadcastReceiver with the CREATE action.
        Intent create = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("sclima.intent.action.CREATE", create.getAction());
        assertEquals(MyBroadcastReceiver.class.getName(), create.getComponent().getClassName());

        activity.findViewById(R.id.frameLayoutSwitch).performClick();
        assertFalse(notifications.isChecked());
        assertFalse(prefs().isNotificationEnabled());
        // Turning notifications off stops MyService directly through stopService rather than with
        // a second broadcast.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());

        // The animation row has no switch checked here: each click only flips the stored flag, on
        // and then off.
        activity.findViewById(R.id.layoutAnimation).performClick();
        assertTrue(prefs().isAnimationEnabled());
        activity.findViewById(R.id.layoutAnimation).performClick();
        assertFalse(prefs().isAnimationEnabled());
    }

    /**
     * The chooser is a DialogFragment added asynchronously, so the looper is idled before it is
     * looked up by its tag; a null fragment here means the click did not commit it.
     */
    static Dialog openThemeDialog(SettingsActivity activity) {
        activity.findViewById(R.id.btnTheme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_color_chooser")).getDialog();
    }

    /**
     * Works only where the view's background is a ColorDrawable; any other drawable type makes the
     * cast throw.
     */
    static int colour(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void themeCardThenAcceptRecreatesTheScreenInThatThemeAndTheOtherScreensFollow() {
        // The controller keeps track of the current instance, so after a recreate controller.get()
        // returns a new object while first still points to the old one.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = controller.get();
        Dialog dialog = openThemeDialog(first);
        // Tapping a card stores its theme at once, 3 here, even though buttonDisagree then closes
        // the dialog; cancelling only skips recreating the screen, as assertSame shows.
        dialog.findViewById(R.id.card_view3).performClick();
        dialog.findViewById(R.id.buttonDisagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getTheme());
        assertFalse(dialog.isShowing());
        assertSame(first, controller.get());

        dialog = openThemeDialog(first);
        dialog.findViewById(R.id.card_view7).performClick();
        assertEquals(7, prefs().getTheme());
        // Agree recreates the screen: controller.get() is a new instance whose toolbar shows
        // md_brown_500, the colour that theme 7 gives.
        dialog.findViewById(R.id.buttonAgree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int brown = first.getResources().getColor(R.color.md_brown_500);
        assertNotSame(first, controller.get());
        assertEquals(brown, colour(controller.get(), R.id.toolbar));

        storePlace("Spain, Madrid", 70, 1, 1);
        // Screens created afterwards read the stored theme as well: MainActivity's appbar and
        // PlacesActivity's toolbar get the same brown.
        assertEquals(brown, colour(Robolectric.setupActivity(MainActivity.class), R.id.appbar));
        assertEquals(brown, colour(Robolectric.setupActivity(PlacesActivity.class), R.id.toolbar));
    }

    @Test
    public void backAndTheUpArrowOpenTheMainScreen() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Back does not just finish the screen: it starts MainActivity explicitly, which shows up
        // as the next started activity.
        activity.onBackPressed();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Up hands the manifest's parent to the system (navigateUpTo), which Robolectric does not carry out.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
