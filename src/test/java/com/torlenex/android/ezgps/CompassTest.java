/*
 * Drives the compass screen under Robolectric and checks the heading it shows for each sensor
 * source and each switch position. Each test first adds its sensors to the shadow sensor manager
 * and then opens the screen with openFromMain. Sensor readings are pushed with
 * sendSensorEventToListeners, and GPS fixes go through GpsStatsTest.feed. The tests then read the
 * heading, the declination and the dialogs, toasts and started intents back from the views and
 * shadows.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.Compass;
import com.torlenex.android.ezgps.Activities.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /**
     * Shadow of the application's SensorManager, set in grant before every test; each test adds
     * its sensors here so that they exist when the Compass is created.
     */
    private ShadowSensorManager sensors;

    /**
     * Grants fine location before each test so that the activities opened afterwards can listen
     * for location updates.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Builds Main through setup, clicks its compass tile, and starts Compass with the intent Main
     * issued, so any extras Main adds reach the compass as they would on a device.
     */
    private Compass openFromMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_compass).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Compass.class, intent).setup().get();
    }

    private static String text(Compass compass, int id) {
        return ((TextView) compass.findViewById(id)).getText().toString();
    }

    /**
     * Strips the degree sign and parses the rest, so "105°" gives 105; a decimal such as "105.0°"
     * would throw NumberFormatException.
     */
    private static int degrees(String shown) {
        return Integer.parseInt(shown.replace("\u00b0", ""));
    }

    @Test
    public void rotationSensorHeadingIsTurnedToTrueNorthByTheDeclination() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        Compass compass = openFromMain();
        // The rotation vector holds x, y, z as sin(θ/2) times the axis, then cos(θ/2); z = -sin
        // 45° and w = cos 45° is a 90 degree turn about the vertical axis, shown as 90°.
        float[] east = {0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5), 0};

        // Without a fix there is no declination: the magnetic heading is shown.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        assertEquals("90\u00b0", text(compass, R.id.degrees_report));

        // Seattle, where magnetic north lies about 15 degrees east of true north.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        // Feeding a fix gives the compass a position, from which it derives the declination it
        // shows in mag_deviation_report.
        GpsStatsTest.feed(compass, fix);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        double declination = Double.parseDouble(text(compass, R.id.mag_deviation_report).replace("\u00b0", ""));
        assertEquals(15, declination, 1.5);
        // The true heading is the magnetic 90 plus the shown declination, for example 90 + 15.3
        // rounds to 105.
        assertEquals(Math.round(90 + declination), degrees(text(compass, R.id.degrees_report)));

        // New York, about 12.5 degrees west: magnetic 5 degrees is true 352-353, not negative.
        Compass newYork = openFromMain();
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        GpsStatsTest.feed(newYork, fix);
        // Half-angle 2.5 degrees makes a 5 degree magnetic heading, chosen so that the westward
        // declination pushes the true heading below zero.
        float[] five = {0, 0, (float) -Math.sin(Math.toRadians(2.5)), (float) Math.cos(Math.toRadians(2.5)), 0};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, five).build());
        declination = Double.parseDouble(text(newYork, R.id.mag_deviation_report).replace("\u00b0", ""));
        assertEquals(-12.5, declination, 1.5);
        // Adding 360 checks the wrap: 5 + (-12.5) = -7.5 must appear as 352.5, which Math.round
        // makes 353, never a negative number.
        assertEquals(Math.round(365 + declination), degrees(text(newYork, R.id.degrees_report)));

        // The heading switch shows the magnetic heading again.
        ((CompoundButton) compass.findViewById(R.id.switch_heading_type)).setChecked(false);
        // The event reaches every registered listener, including the New York screen, but only the
        // Seattle compass with its switch turned off is read.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        assertEquals("90\u00b0", text(compass, R.id.degrees_report));
    }

    @Test
    public void accelerometerAndMagnetometerGiveTheHeading() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        Compass compass = openFromMain();
        // Lying flat with magnetic north to the right: the top of the phone points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        // Gravity lies along +z (flat, face up) and the horizontal field along +x with a downward
        // z part, so magnetic north points to the phone's right and its top faces 270°.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build());
        assertEquals("270\u00b0", text(compass, R.id.degrees_report));
    }

    @Test
    public void gpsSwitchTakesTheBearingOfTravel() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Compass compass = openFromMain();
        ((CompoundButton) compass.findViewById(R.id.switch_compass_type)).setChecked(false);
        // Turning the switch to GPS opens a dialog whose msg view holds the GPS compass
        // directions.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(compass.getString(R.string.gps_compass_directions), ((TextView) info.findViewById(R.id.msg)).getText().toString());

        Location moving = new Location(LocationManager.GPS_PROVIDER);
        moving.setLatitude(47.6);
        moving.setLongitude(-122.3);
        moving.setBearing(45);
        GpsStatsTest.feed(compass, moving);
        // In GPS mode the shown heading is the bearing of the fix, 45, and not a sensor reading.
        assertEquals("45\u00b0", text(compass, R.id.degrees_report));
    }

    @Test
    public void calibrationHintCanBeHiddenForGood() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Compass compass = openFromMain();
        // Opening the compass shows the calibration hint first, so it is the latest dialog here.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        ((CheckBox) hint.findViewById(R.id.checkbox_hide_forever)).setChecked(true);
        // Ticking the box writes true to "hints_pref" at once, with no need to close the dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(compass).getBoolean("hints_pref", false));
    }

    @Test
    public void helpAndInfoToasts() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Compass compass = openFromMain();
        // The help button opens a dialog, while the two taps below only raise toasts.
        compass.findViewById(R.id.help_button).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(compass.getString(R.string.compass_help), ((TextView) help.findViewById(R.id.msg)).getText().toString());

        compass.findViewById(R.id.heading_type_left).performClick();
        assertEquals(compass.getString(R.string.show_magnetic_heading), ShadowToast.getTextOfLatestToast());
        compass.findViewById(R.id.mag_deviation_holder).performClick();
        assertEquals(compass.getString(R.string.magnetic_declination_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOffInGpsModeOffersTheLocationSettings() {
        // commit is used rather than apply so that the "GPS" mode is stored before the Compass
        // reads its preferences during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("compass_control_pref", "GPS").commit();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, a compass in GPS mode offers a dialog leading to the location
        // settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Compass compass = openFromMain();
        Dialog gpsOff = null;
        // Several dialogs may be open at once, so the loop keeps the last one that contains the
        // turn_gps_on button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.turn_gps_on) != null)
                gpsOff = dialog;
        }
        gpsOff.findViewById(R.id.turn_gps_on).performClick();
        // The click should start the system location source settings screen from the compass.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(compass).getNextStartedActivity().getAction());
    }
}
