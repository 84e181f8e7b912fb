/*
 * Tests start-up routing and two screens reached from Main. The launcher opens Main whether
 * location is granted or refused. Main shows position, sunrise and sunset for a simulated GPS fix
 * in the London time zone. Legal, started from Main, returns result code 3 on back. Tests that
 * change the default time zone get it restored afterwards.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.Legal;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.PermissionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit makes a new instance for each test, so this holds the zone from before that test
     * changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void launcherOpensMainWhenLocationIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertEquals(Main.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // With permission already held, the launcher hands straight over to Main and finishes.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherAsksAndStillOpensMainWhenRefused() {
        // No permission is granted here, so the launcher has to ask for it.
        Activity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Answers the launcher's own request with a refusal. Main must still open.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Main.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainShowsSunriseAndSunsetForTheFix() {
        // Times are shown in the default zone, so it is fixed to London to make the expected
        // strings stable.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(1718971200000L); // 21 June 2024, 12:00 UTC
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Runs the location update that the simulated fix posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("51.5, -0.12", text(main, R.id.main_position));
        // London on midsummer day: sunrise 04:43, sunset 21:21 summer time.
        assertEquals("04:43:00", text(main, R.id.main_sunrise));
        assertEquals("21:21:00", text(main, R.id.main_sunset));
    }

    @Test
    public void legalOpensForAResultAndReturnsThree() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_legal).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Legal.class.getName(), started.getComponent().getClassName());

        ActivityController<Legal> legal = Robolectric.buildActivity(Legal.class, started).setup();
        // Leaving Legal with back is what sets result code 3.
        legal.get().onBackPressed();
        assertEquals(3, shadowOf(legal.get()).getResultCode());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
