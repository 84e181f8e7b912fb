/*
 * Tests the satellite screens reached from the GPS stats screen, which each test opens with fine
 * location granted. The sky-plot test follows the positions button and feeds a fix and satellite
 * status through GpsStatsTest's helpers. It then checks the count and time texts, the compass
 * heading under two display rotations, and where the dial draws each satellite. The remaining
 * tests check that the shrunk dial bitmap survives a pause on a small screen, and that the
 * signal-to-noise graph counts one status event once after an extra pause and resume.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.GPSStats;
import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.Activities.SatellitePositionsHost;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
import com.torlenex.android.ezgps.CustomViews.Satellites24;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SatelliteScreensTest {

    private GPSStats stats;

    @Before
    public void openStats() {
        // Granted before the stats screen is built, since setup runs its whole start-up at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        stats = Robolectric.buildActivity(GPSStats.class).setup().get();
    }

    @Test
    public void skyPlotDrawsEachSatelliteByAzimuthAndElevation() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The rotation sensor is added before the host screen starts, so the compass has a sensor
        // to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensors.addSensor(rotation);

        stats.findViewById(R.id.fab_positions).performClick();
        Intent intent = shadowOf(stats).getNextStartedActivity();
        SatellitePositionsHost host = Robolectric.buildActivity(SatellitePositionsHost.class, intent).setup().visible().get();
        GpsStatsTest.feed(host, GpsStatsTest.fix(51.5, -0.12));
        GpsStatsTest.feedSatellites(host);

        TextView count = host.findViewById(R.id.satellite_count);
        // Only the end is checked, two of the three fed satellites, so the label in front of it
        // may change.
        assertTrue(count.getText().toString(), count.getText().toString().endsWith("2/3"));
        TextView time = host.findViewById(R.id.utc_time);
        // Only the clock part is checked, so the date format around it may change.
        assertTrue(time.getText().toString(), time.getText().toString().contains("12:00:00"));

        // Facing east: the compass strip reads 90 degrees.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[]{0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5), 0}).build());
        LinearCompassView strip = host.findViewById(R.id.linear_compass);
        // The compass strip's heading field is read directly, within 0.01 degree.
        assertEquals(90, strip.heading, 0.01);
        // The same device turned to landscape faces south from the screen's view.
        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[]{0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5), 0}).build());
        // The same reading, 90 degrees, plus the quarter turn of ROTATION_90 gives 180.
        assertEquals(180, strip.heading, 0.01);
        // Back to portrait, so the sky-plot drawing below is measured without the rotated display.
        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);

        // The satellite at azimuth 90 and elevation 45 lies right of the dial's centre, halfway
        // to the rim; the one at azimuth 200 lies below it, slightly to the left.
        Satellites24 plot = host.findViewById(R.id.surfaceView);
        final List<float[]> dots = new ArrayList<>();
        // Records instead of painting: only filled circles are kept, so the dial's outlined rings
        // are left out and each satellite dot is one entry. The bitmap is square, plot width by
        // plot width.
        Canvas recorder = new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getWidth(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL)
                    dots.add(new float[]{cx, cy});
            }
        };
        plot.draw(recorder);
        // Three dots, one for each fed satellite.
        assertEquals(3, dots.size());
        // The centre comes from graphSize, the dial's own size, not the view's.
        float centre = plot.graphSize / 2f;
        // Azimuth 90 points right. Its y lies within 5 px of the centre line because east has no
        // north-south part.
        assertTrue(dots.get(0)[0] > centre && Math.abs(dots.get(0)[1] - centre) < 5);
        // Azimuth 200 is 20 degrees past south, toward west, so the dot is below the centre and a
        // little left of it.
        assertTrue(dots.get(1)[1] > centre && dots.get(1)[0] < centre);
    }

    @Test
    @Config(qualifiers = "w320dp-h420dp")
    public void theDialKeepsItsShrunkSizeOverAPause() {
        org.robolectric.android.controller.ActivityController<SatellitePositionsHost> controller =
                Robolectric.buildActivity(SatellitePositionsHost.class).setup().visible();
        // Lets posted layout work size the dial before its width is read.
        shadowOf(Looper.getMainLooper()).idle();
        Satellites24 plot = controller.get().findViewById(R.id.surfaceView);
        int shrunk = plot.dialBitmap.getWidth();
        controller.pause().resume();
        assertEquals(shrunk, plot.dialBitmap.getWidth());
    }

    @Test
    @Config(shadows = LocationManagerAtTarget30.class)
    public void signalToNoiseGraphListsTheSatellites() {
        stats.findViewById(R.id.fab_graph).performClick();
        Intent intent = shadowOf(stats).getNextStartedActivity();
        // The extra pause and resume make the screen register for status twice. A single event
        // must still be counted once.
        SatelliteGraph graph = Robolectric.buildActivity(SatelliteGraph.class, intent).setup().pause().resume().get();
        GpsStatsTest.feedSatellites(graph);
        shadowOf(Looper.getMainLooper()).idle();
        // One status event is counted once, however often the screen was resumed.
        assertEquals(1, graph.statusCounter);
        assertEquals(3, graph.satellites.size());
        // The first satellite in the list has SNR 40 and the third has 10.
        assertEquals(40, graph.satellites.get(0).getSnr(), 0.01);
        assertEquals(10, graph.satellites.get(2).getSnr(), 0.01);
    }
}
