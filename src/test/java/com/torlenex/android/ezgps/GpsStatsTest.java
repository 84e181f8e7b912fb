/*
 * Tests the GPS statistics screen, opened from Main before every test, by feeding it fixes and
 * satellite status through the shadow LocationManager. The static helpers fix, feed and
 * feedSatellites are also used by CompassTest. Each test then reads the formatted readings back
 * from the views, after switching the coordinate format or unit system through menu clicks where
 * needed, and checks the intents the sharing menu starts.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.GPSStats;
import com.torlenex.android.ezgps.Activities.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsStatsTest {

    private GPSStats stats;

    /**
     * Grants location first, then opens GPSStats from Main's intent so that any data Main passes
     * along is present.
     */
    @Before
    public void openFromMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_gps_stats).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        stats = Robolectric.buildActivity(GPSStats.class, intent).setup().get();
    }

    /**
     * Every fix has 100 m altitude, 5 m accuracy, 10 m/s speed and a 90 degree bearing, and the
     * tests' expected texts are derived from these values.
     */
    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(100);
        fix.setAccuracy(5);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setTime(1718971200000L);
        return fix;
    }

    /**
     * Idling the main looper runs the listener callbacks that simulateLocation posts, so the views
     * are updated before the caller asserts.
     */
    static void feed(Context context, Location fix) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void feedSatellites(Context context) {
        // The eighth argument is usedInFix: both GPS satellites are used and the GLONASS one is
        // not, which gives "2 / 3".
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20, 10, 200, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 10, 5, 300, true, true, false, false, 0, false, 0)
                .build();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFixAboveSeaLevelAndTheSatellites() {
        feed(stats, fix(51.5, -0.12));
        feedSatellites(stats);
        // Latitude and longitude are shown unsigned with a hemisphere letter, so -0.12 becomes
        // 0.12° W.
        assertEquals("51.5\u00B0 N", text(R.id.lat_val));
        assertEquals("0.12\u00B0 W", text(R.id.lon_val));
        // GPS altitude 100 m less the EGM96 geoid height of 45.7 m at London.
        assertEquals("54.3 m", text(R.id.alt_val));
        assertEquals("+/- 5.0 m", text(R.id.h_accuracy_val));
        // 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("36.0 km/h", text(R.id.speed_val));
        assertEquals("90.0\u00B0", text(R.id.heading_val));
        assertEquals("2 / 3", text(R.id.sat_used_val));
    }

    @Test
    public void mainHandsItsFixAndSatellitesOn() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        feed(main, fix(51.5, -0.12));
        feedSatellites(main);
        main.findViewById(R.id.main_gps_stats).performClick();
        // The stats screen is built from Main's intent without a fix of its own, so its readings
        // can only come from what Main hands on.
        stats = Robolectric.buildActivity(GPSStats.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("51.5\u00B0 N", text(R.id.lat_val));
        assertEquals("36.0 km/h", text(R.id.speed_val));
        assertEquals("2 / 3", text(R.id.sat_used_val));
        // The altitude handed on is above sea level, as the screen's own fix shows it.
        String handedOn = text(R.id.alt_val);
        feed(stats, fix(51.5, -0.12));
        // Feeding the same fix to the screen must give the same text, so the altitude handed on is
        // already reduced to sea level.
        assertEquals(text(R.id.alt_val), handedOn);
    }

    @Test
    public void eachCoordinateFormatOfTheMenu() {
        feed(stats, fix(51.5, -0.12));
        shadowOf(stats).clickMenuItem(R.id.degmin);
        assertEquals("51:30", text(R.id.lat_val));
        // Minutes are decimal here: 0.12 × 60 = 7.2, and the sign is kept as a leading minus.
        assertEquals("-0:7.2", text(R.id.lon_val));
        shadowOf(stats).clickMenuItem(R.id.degminsec);
        assertEquals("51:30:0", text(R.id.lat_val));
        // 7.2 minutes split into 7 minutes and 0.2 × 60 = 12 seconds.
        assertEquals("-0:7:12", text(R.id.lon_val));
        shadowOf(stats).clickMenuItem(R.id.utm);
        // UTM needs one line, so the latitude row is hidden and the whole UTM string appears in
        // the longitude view.
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.latitude_holder).getVisibility());
        // Longitude -0.12 lies in zone 30 (6° W to 0°), and the check passes the actual text as
        // its failure message.
        assertTrue(text(R.id.lon_val), text(R.id.lon_val).startsWith("30 N 699"));
    }

    @Test
    public void speedAndDistancesInEachUnitSystem() {
        feed(stats, fix(51.5, -0.12));
        shadowOf(stats).clickMenuItem(R.id.us);
        assertEquals("22.4 mi/h", text(R.id.speed_val));
        // The sea-level altitude of 54.3 m is 178.1 ft and the 5 m accuracy is 16.4 ft, both shown
        // as whole feet.
        assertEquals("178 ft", text(R.id.alt_val));
        assertEquals("+/- 16 ft", text(R.id.h_accuracy_val));
        shadowOf(stats).clickMenuItem(R.id.nautic);
        assertEquals("19.4 knots", text(R.id.speed_val));
        // The nautical system changes speed to knots but leaves altitude in metres.
        assertEquals("54.3 m", text(R.id.alt_val));
    }

    @Test
    public void pullToRefreshClearsTheReadings() {
        feed(stats, fix(51.5, -0.12));
        View refresh = stats.findViewById(R.id.swiperefresh);
        long now = SystemClock.uptimeMillis();
        // A downward drag of 390 pixels in four events triggers the swipe refresh, which clears
        // the readings and shows the progress indicator again.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals("", text(R.id.lat_val));
        assertEquals("", text(R.id.speed_val));
        assertEquals(View.VISIBLE, stats.findViewById(R.id.lat_progress).getVisibility());
    }

    @Test
    public void sharesThePositionByMailOrTextMessage() {
        shadowOf(stats).clickMenuItem(R.id.email_location);
        // Before any fix, sharing only shows the waiting toast and starts no activity.
        assertEquals(stats.getString(R.string.waiting_for_gps), ShadowToast.getTextOfLatestToast());

        feed(stats, fix(51.5, -0.12));
        shadowOf(stats).clickMenuItem(R.id.email_location);
        Intent mail = shadowOf(stats).getNextStartedActivity();
        // Mail is sent with ACTION_SENDTO to a bare "mailto:", and the body ends with "latitude,
        // longitude" in plain decimal degrees.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("51.5, -0.12"));

        shadowOf(stats).clickMenuItem(R.id.text_message_location);
        Intent sms = shadowOf(stats).getNextStartedActivity();
        // A text message uses ACTION_VIEW on "sms:" and puts the same text in the "sms_body"
        // extra.
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("51.5, -0.12"));
    }
}
