// Runs sClima as a user would, with Robolectric as its host:
//   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// AppTest starts the stand-in weather server and points both providers at it. This does only the
// device's part (location permission, a fix, the geocoder's address for it), launches LaunchActivity
// as the launcher does, follows the app to MainActivity and prints what the main screen shows; it
// also draws the screen to target/sclima-main.png where Robolectric's native graphics can.
package com.galranor.sclima;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.sclima.Fragments.CurrentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Native graphics mode makes View.draw put real pixels into the bitmap further down. Where the
 * native libraries cannot load, the catch at the end reports it and the test still passes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // The device: location permission granted, a GPS fix in Madrid, and the geocoder's address for it.
        Context app = RuntimeEnvironment.getApplication();
        // Granting the permission before launch means LaunchActivity makes no permission request.
        // LaunchActivityTest shows that without it a request is queued as a started activity,
        // which would be caught here instead of MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A last known fix lets the app fetch at once instead of waiting for a location update.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 40.4168, -3.7038));
        // FakeGeocoder answers the app's reverse lookup with this address. AppTest.resetState
        // emptied the list before the test, so it is the only one.
        FakeGeocoder.addresses.add(FakeGeocoder.address("Spain", "Madrid", 40.4168, -3.7038));

        // The launcher starts the app; the app fetches the weather and starts its main screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LaunchActivity.class.getName());
        // setup() takes the activity through create, start and resume.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // A one-element array, because the lambda below may only capture effectively final locals
        // and still has to hand the intent back.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is saved as soon as it
        // appears. settle gives up after about 20 seconds without failing, which leaves next[0]
        // null for the assert below.
        settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertNotNull("LaunchActivity started no activity", next[0]);
        // requestCount is the server's own tally since it started, not a count for this launch
        // alone.
        System.out.println("LaunchActivity started " + next[0].getComponent().getClassName()
                + " after " + SERVER.requestCount() + " requests to the weather server");

        // Robolectric does not start the next activity by itself, so MainActivity is built by hand
        // from the intent LaunchActivity sent, extras and all.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible().get();
        System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.appbar)).getTitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        // Only CurrentFragment's views are printed; the other tabs' fragments are skipped.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CurrentFragment) {
                System.out.println("Current tab:");
                printTexts(fragment.getView());
            }
        }

        // The decor view is the whole window, toolbar and tabs included, so the image shows the
        // full screen.
        View screen = main.getWindow().getDecorView();
        try {
            // A view that was never laid out has width or height 0, and createBitmap then throws,
            // landing in the catch below.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which is the project root under
            // Maven. try-with-resources closes the file even if compress throws.
            try (FileOutputStream out = new FileOutputStream("target/sclima-main.png")) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen (" + screen.getWidth() + "x" + screen.getHeight() + ") drawn to target/sclima-main.png");
        } catch (Exception | LinkageError e) {
            System.out.println("No PNG: Robolectric's native graphics can't draw on this machine (" + e + ")");
        }
    }

    /**
     * Walks the tree depth first and prints each TextView, subclasses included, that is shown with
     * all its ancestors and has non-empty text. A TextView is not a ViewGroup, so no view is
     * printed twice.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            // Views without an id get no prefix. One with R.id.text_temperature prints as "
            // text_temperature: " followed by its text.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
