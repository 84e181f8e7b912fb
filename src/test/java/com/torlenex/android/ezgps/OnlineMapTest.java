/*
 * Drives the online map activity end to end under Robolectric: each test reaches it either through
 * Main's map button or with a hand-built intent like those other screens send, then acts on views,
 * menus, dialogs, sensors and location fixes and reads the results back from the GoogleMap the
 * activity's map fragment hands out. Its helpers share one pattern: start or click something, then
 * idle the main looper so that posted work, map callbacks and timers run before anything is
 * asserted. Tests also share state outside the activity, namely the database from DatabaseHolder,
 * RecordingService.currentTable, the default shared preferences and the static PickedFiles type
 * table. The setUp and tearDown methods reset the first two, and later tests rely on the
 * preferences that earlier steps in the same test write.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sun.net.httpserver.HttpServer;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.MapManagerHost;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The online map's jobs, driven through Activities.Map with the Google Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMapTest {

    /**
     * Application context shared by every test, used for system services, string resources,
     * preferences and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The map and Main need fine location granted before they ask for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // AsyncTask work then runs at once on the calling thread, so anything loaded in the
        // background is already finished when the click or idle that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeDatabase() {
        // Tests that fake a running recording set this table name, so it is put back before the
        // next test starts.
        RecordingService.currentTable = "no_table";
        // Closes the connection DatabaseHolder hands out, so rows and tables seeded by one test do
        // not stay open on it after that test ends.
        DatabaseHolder.getDatabase(app).close();
    }

    /** Main's Map button, after Main has had fix (none when null). */
    private static ActivityController<Map> openFromMain(Location fix) {
        // setup() takes Main through create, start and resume, so its views and location listener
        // exist before a fix is fed.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (fix != null) {
            GpsStatsTest.feed(main, fix);
        }
        // The click only records the started intent; open() builds the Map activity from it.
        main.findViewById(R.id.main_map).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static ActivityController<Map> open(Intent intent) {
        // Fails early if the button started some other screen.
        assertEquals(Map.class.getName(), intent.getComponent().getClassName());
        ActivityController<Map> map = Robolectric.buildActivity(Map.class, intent).setup();
        // Runs work the activity posted during setup, such as map-ready callbacks and first camera
        // moves, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** The stand-in map the activity draws on. */
    private static GoogleMap googleMap(Map activity) {
        // A one-element array is the holder, because the lambda cannot assign a local variable; it
        // stays null if the callback never fires.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback through the main looper, so the idle is what fills
        // map[0].
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    private static void assertCamera(GoogleMap map, double latitude, double longitude, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        // Saved cameras are floats.
        assertEquals(latitude, camera.target.latitude, 1e-5);
        assertEquals(longitude, camera.target.longitude, 1e-5);
        // Zoom levels are compared exactly, as every expected zoom here is a whole number.
        assertEquals(zoom, camera.zoom, 0);
    }

    /** The map asks for a fix every two seconds. */
    private static void feed(Map activity, Location fix) {
        // Idling first lets the map's two-second fix interval elapse; the fix is then stamped with
        // the current elapsed-realtime clock before it is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        GpsStatsTest.feed(activity, fix);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the name is absent.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(Map activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyPosition() throws Exception {
        // Without a network the map says so; without fix or saved camera it shows the last known place.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be restored halfway through, once the offline warning has
        // been checked.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.2, 16.37));
        Map map = openFromMain(null).get();
        assertEquals(app.getString(R.string.enable_internet),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.gps_service_is_off)).getText().toString());
        // The last known GPS location is the only position source here, at zoom 5.
        assertCamera(googleMap(map), 48.2, 16.37, 5);
        shadowOf(cm).setActiveNetworkInfo(network);

        // With Main's fix: the fix at zoom 17, with the compass strip and the scale bar.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(rotation);
        ActivityController<Map> controller = openFromMain(fix(51.5, -0.12));
        map = controller.get();
        GoogleMap google = googleMap(map);
        assertCamera(google, 51.5, -0.12, 17);
        assertEquals("50 m", field(map.findViewById(R.id.scale_bar), "metricLabel"));
        // Rotation-vector values x, y, z, w, then accuracy: z = -sin 45° and w = cos 45° form a
        // quarter turn about the vertical axis, which the compass strip must read as heading 90,
        // east.
        float[] east = {0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5), 0};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        assertEquals(90, ((LinearCompassView) map.findViewById(R.id.compass)).heading, 0.5);

        // Each fix moves the location marker.
        feed(map, fix(51.5, -0.12));
        // The first marker on the map is the location marker, added by the first fix.
        Marker me = google.markers.get(0);
        assertEquals(app.getString(R.string.my_location), me.title);
        Location moving = fix(51.501, -0.12);
        moving.setBearing(90);
        moving.setSpeed(2);
        feed(map, moving);
        // It glides there and turns to the bearing.
        assertEquals(51.501, me.position.latitude, 1e-9);
        assertEquals(90, me.rotation, 0);

        // Follow me: the camera comes to the fix and follows it until the map is touched.
        google.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51, 0)));
        map.findViewById(R.id.follow_me).performClick();
        // The click alone brings the camera back from (51, 0) to the last fix, keeping zoom 17.
        assertCamera(google, 51.501, -0.12, 17);
        feed(map, fix(51.502, -0.12));
        assertCamera(google, 51.502, -0.12, 17);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN on the touch-catching view counts as touching the map; the next fix at
        // 51.503 then leaves the camera where it was, at 51.502.
        map.findViewById(R.id.dummy_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        feed(map, fix(51.503, -0.12));
        assertCamera(google, 51.502, -0.12, 17);

        // Heading up turns the map to the bearing of each fix; north up turns it back.
        shadowOf(map).clickMenuItem(R.id.heading_up);
        Location heading = fix(51.503, -0.12);
        heading.setBearing(45);
        feed(map, heading);
        assertEquals(45, google.getCameraPosition().bearing, 0);
        shadowOf(map).clickMenuItem(R.id.north_up);
        assertEquals(0, google.getCameraPosition().bearing, 0);

        // The camera is kept on pause, and the next map opens there rather than at the fix.
        google.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4, -3.7), 12));
        assertEquals("2 km", field(map.findViewById(R.id.scale_bar), "metricLabel"));
        // Pausing writes the camera to preferences; the next map is then given a fix at 51.5,
        // -0.12 and still opens at 40.4, -3.7, zoom 12.
        controller.pause();
        assertCamera(googleMap(openFromMain(fix(51.5, -0.12)).get()), 40.4, -3.7, 12);
    }

    /** Checks the map after a base map choice: Google type, tile overlay with tile (1, 3) at zoom 2, credits. */
    private static void assertBaseMap(Map map, GoogleMap google, int type, int googleType, String tile, String credits) {
        // A map_type of 4, hybrid, is what the test expects when nothing has been stored yet.
        assertEquals(type, PreferenceManager.getDefaultSharedPreferences(map).getInt("map_type", 4));
        assertEquals(googleType, google.mapType);
        assertEquals(credits, text(map, R.id.credits));
        if (tile == null) {
            assertTrue(google.tileOverlays.isEmpty());
            return;
        }
        assertEquals(1, google.tileOverlays.size());
        TileOverlay overlay = google.tileOverlays.get(0);
        // The overlay must sit below the map's own drawing, at z-index -1.
        assertEquals(-1, overlay.zIndex, 0);
        // Tile x = 1, y = 3, zoom 2. The expected URLs show the order each server takes: the x/y
        // servers read 2/1/3, and the others read zoom/row/column, 2/3/1.
        String url = ((UrlTileProvider) overlay.tileProvider).getTileUrl(1, 3, 2).toString();
        assertTrue(url, url.startsWith(tile));
    }

    @Test
    public void choosesTheBaseMap() {
        String osm = "\u00A9 OpenStreetMap contributors";
        // Each row holds: menu item id, the map_type it stores, the Google map type it sets, a
        // tile URL prefix or null when there is no overlay, and the credits line.
        Object[][] choices = {
                {R.id.satellite_view, 2, 2, null, ""},
                {R.id.terrain_view, 3, 3, null, ""},
                {R.id.street_map, 1, 1, null, ""},
                {R.id.hybrid_view, 4, 4, null, ""},
                {R.id.worldtopomap, 5, 0, "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/2/3/1.png", osm + " | ESRI"},
                {R.id.openstreetmap, 6, 0, "http://c.tile.openstreetmap.org/2/1/3.png", osm},
                {R.id.hikebikemap, 7, 0, "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/2/1/3.png", "\u00A9 OSM contributors | cyclosm"},
                {R.id.world_atlas, 8, 0, "https://maps.wikimedia.org/osm-intl/2/1/3.png", osm},
                {R.id.opentopomap, 9, 0, "https://a.tile.opentopomap.org/2/1/3.png", "\u00A9 OSM contributors | OpenTopoMap (CC-BY-SA)"},
                {R.id.canada_toporama, 10, 0, "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=-90", "\u00A9 Government of Canada | Toporama"},
                {R.id.usgs, 11, 0, "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/2/3/1", "\u00A9 US Government, National Map | ESRI"},
                {R.id.noaa, 12, 2, "https://gis.charttools.noaa.gov/arcgis/rest/services/MCS/ENCOnline/MapServer/exts/MaritimeChartService/MapServer/export?dpi=96&transparent=true&format=png24&layers=show%3A0%2C1%2C2%2C3%2C4%2C5%2C6%2C7&bbox=-10018754", "\u00A9 US Government, NOAA | ESRI"},
                {R.id.national_geographic, 13, 0, "https://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/2/3/1", "\u00A9 National Geographic | ESRI"},
        };
        Map map = openFromMain(null).get();
        GoogleMap google = googleMap(map);
        // Hybrid until the user chooses.
        assertBaseMap(map, google, 4, 4, null, "");
        map.findViewById(R.id.map_layers_button).performClick();
        PopupMenu layers = ShadowPopupMenu.getLatestPopupMenu();
        for (Object[] choice : choices) {
            int id = (Integer) choice[0];
            // First through the layers popup, by calling its item-click listener with that item.
            shadowOf(layers).getOnMenuItemClickListener().onMenuItemClick(layers.getMenu().findItem(id));
            assertBaseMap(map, google, (Integer) choice[1], (Integer) choice[2], (String) choice[3], (String) choice[4]);
            // Going to street map in between means the second check below only passes if the
            // options-menu item sets the choice up again on its own.
            shadowOf(map).clickMenuItem(R.id.street_map);
            shadowOf(map).clickMenuItem(id);
            assertBaseMap(map, google, (Integer) choice[1], (Integer) choice[2], (String) choice[3], (String) choice[4]);
        }
        // NOAA charts lie over satellite pictures; Toporama moves to Canada.
        shadowOf(map).clickMenuItem(R.id.noaa);
        // The chart row sets Google type 2 (satellite) beneath the overlay, which is drawn at
        // transparency 0.35.
        assertEquals(0.35, google.tileOverlays.get(0).transparency, 1e-6);
        shadowOf(map).clickMenuItem(R.id.canada_toporama);
        assertCamera(google, 51.179513, -97.993014, 4);

        // The next map opens with the last choice.
        map = openFromMain(null).get();
        // map_type 10 was stored by the last click above, so a fresh map comes back with the
        // Toporama overlay and credits.
        assertBaseMap(map, googleMap(map), 10, 0, "http://wms.ess-ws.nrcan.gc.ca/", "\u00A9 Government of Canada | Toporama");
    }

    private static String at(long time) {
        // Expected times are built with the device-default formatter, the same one the screen
        // uses, so the checks hold under any locale or time zone.
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    @Test
    public void showsARecordedTrack() {
        long start = 1718960000000L;
        // Seeds a three-point track of 1500 m over 1800000 ms; its rows are latitude, longitude,
        // altitude, time and running distance.
        TracksTest.seed("Morning walk", "Morning_walk", start, 1500, 1800000,
                new Object[]{51.5, -0.12, 10, start, 0},
                new Object[]{51.505, -0.12, 12, start + 600000, 556},
                new Object[]{51.51, -0.11, 11, start + 1800000, 1500});
        // As TrackList's "map track" sends it.
        Intent intent = new Intent(app, Map.class);
        intent.putExtra("tableName", "Morning_walk");
        intent.putExtra("trackName", "Morning walk");
        intent.putExtra("trackDuration", 1800000L);
        intent.putExtra("trackDate", start);
        intent.putExtra("trackDistance", 1500.0);
        intent.putExtra("mapTrack", true);
        intent.putExtra("myLatitude", -999.0);
        intent.putExtra("myLongitude", -999.0);
        Map map = open(intent).get();
        GoogleMap google = googleMap(map);

        // Header worked example: 1500 m shows as 1.5 km and 1800000 ms as 00:30:00, after the
        // short start date.
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(start));
        assertEquals(date + " | 1.5 km | 00:30:00", text(map, R.id.header));
        assertEquals("Morning walk", map.getSupportActionBar().getTitle());
        // A red line on a wider black one.
        assertEquals(2, google.polylines.size());
        Polyline outline = google.polylines.get(0);
        Polyline line = google.polylines.get(1);
        assertEquals(Color.BLACK, outline.color);
        assertEquals(Color.RED, line.color);
        // The black line is the outline, so it has to be wider than the red line drawn over it.
        assertTrue(outline.width > line.width);
        assertEquals(3, line.points.size());
        assertEquals(51.51, line.points.get(2).latitude, 0);
        // The camera opens on the first point at zoom 15.
        assertCamera(google, 51.5, -0.12, 15);
        // Start and finish markers with their time and coordinates, shown in the info window.
        Marker finish = google.markers.get(1);
        assertEquals("Morning walk", finish.title);
        assertEquals(51.51, finish.position.latitude, 0);
        // Showing the info window fills the custom layout with the marker's snippet, split into
        // its two text views.
        finish.showInfoWindow();
        assertEquals("Finish\n" + at(start + 1800000), text(map, R.id.snippet));
        assertEquals("Latitude: 51.51\u00B0\nLongitude: -0.11\u00B0", text(map, R.id.snippet2));
        assertEquals("Start\n" + at(start) + "Rr_17xY_Latitude: 51.5\u00B0\nLongitude: -0.12\u00B0", google.markers.get(0).snippet);

        // While this track records, each fix extends it and the header follows the table.
        RecordingService.currentTable = "Morning_walk";
        // Listing RecordingService among running services, with currentTable naming this track,
        // makes the map treat the track as live.
        ActivityManager.RunningServiceInfo recording = new ActivityManager.RunningServiceInfo();
        recording.service = new ComponentName(app, RecordingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(recording));
        // This new row adds 51.52, -0.11 at 2400000 ms after the start with a distance of 2613 m.
        // The header should then read 2.61 km and 00:40:00, and the next fix should add a fourth
        // point to both lines.
        DatabaseHolder.getDatabase(app).execSQL("INSERT INTO Morning_walk VALUES ('Morning walk', 'Morning_walk', 51.52, -0.11, 11, ?, 2613)", new Object[]{start + 2400000});
        feed(map, fix(51.52, -0.11));
        assertEquals(4, line.points.size());
        assertEquals(4, outline.points.size());
        assertEquals(date + " | 2.61 km | 00:40:00", text(map, R.id.header));
    }

    @Test
    public void showsOneWaypointAndAllSavedOnes() {
        long created = 1718960000000L;
        // As OfflineVectorMap's "online maps" sends a waypoint.
        Intent intent = new Intent(app, Map.class);
        intent.putExtra("waypointName", "Spring");
        intent.putExtra("waypointLat", 46.5);
        intent.putExtra("waypointLon", 7.5);
        intent.putExtra("waypointDate", created);
        Map map = open(intent).get();
        GoogleMap google = googleMap(map);
        // A single waypoint opens at zoom 16 on its own position.
        assertCamera(google, 46.5, 7.5, 16);
        assertEquals("Created: " + at(created), text(map, R.id.header));
        Marker spring = google.markers.get(0);
        assertEquals("Spring", spring.title);
        assertEquals("Created: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(created))
                + "Rr_17xY_Latitude: 46.5\u00B0\nLongitude: 7.5\u00B0", spring.snippet);

        SQLiteDatabase db = DatabaseHolder.getDatabase(app);
        // The table is created here in case the test starts on an empty database; the three rows
        // get latitudes 46, 47 and 48, all at longitude 7.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        for (int i = 0; i < 3; i++)
            db.execSQL("INSERT INTO WAYPOINTS VALUES (?, ?, 7, -9999, ?, 'noaddress')", new Object[]{"wp" + i, 46 + i, created});
        // The waypoints come in batches under a progress box, which Back puts away.
        View button = map.findViewById(R.id.show_hide_markers_button);
        button.performClick();
        // The progress box shows the total count of saved waypoints before any marker is added.
        assertEquals("3", text(map, R.id.total_waypoints));
        // Back goes to the activity's key handler directly: it must close the progress box without
        // finishing the map.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(map.findViewById(R.id.total_waypoints));
        assertFalse(map.isFinishing());
        // Ten milliseconds of looper time lets the batched additions finish: one waypoint marker
        // plus three saved ones makes four, the last being wp2 at latitude 48.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(4, google.markers.size());
        assertEquals("wp2", google.markers.get(3).title);
        assertEquals(48, google.markers.get(3).position.latitude, 0);
        // The same button hides and shows them.
        button.performClick();
        // Hiding applies only to the saved waypoints; the opened waypoint keeps its marker
        // visible.
        assertFalse(google.markers.get(3).visible);
        assertTrue(spring.visible);
        button.performClick();
        assertTrue(google.markers.get(3).visible);
        // Showing again reuses the existing markers rather than adding duplicates.
        assertEquals(4, google.markers.size());

        // Leaving while the waypoints are still being added stops them.
        ActivityController<Map> left = open(intent);
        left.get().findViewById(R.id.show_hide_markers_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tearing down mid-load and then running the remaining posted work must not throw; this
        // part of the test has no other assertion.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** A tap on a polyline, which the map hands on only when the line takes taps. */
    private static void tap(GoogleMap google, Polyline line) {
        // A line not marked clickable fails here, as the real map would never deliver its tap.
        assertTrue(line.clickable);
        // The listener the activity registered is called directly with the line.
        google.onPolylineClickListener.onPolylineClick(line);
    }

    /** Picks row of the trails dialog the Tracks button opens. */
    private static void pickTrail(Map map, int row) {
        map.findViewById(R.id.trails_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // The adapter's own view for the row is passed, so the click goes through the list's
        // item-click listener as a real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlaysRecordedTrailsAndRemovesThem() {
        // Ridge starts at 2000 and Lake at 1000, so Ridge is newer and comes first in the list.
        TracksTest.seed("Ridge", "Ridge", 2000, 1200, 600000, new Object[]{46.0, 7.0, 0, 2000, 0}, new Object[]{46.01, 7.0, 0, 602000, 1200});
        TracksTest.seed("Lake", "Lake", 1000, 800, 300000, new Object[]{45.0, 6.0, 0, 1000, 0}, new Object[]{45.0, 6.01, 0, 301000, 800});
        Map map = openFromMain(null).get();
        GoogleMap google = googleMap(map);

        // Newest first: a coloured line on a wider black one, start and finish markers.
        pickTrail(map, 0);
        // Picking a trail closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, google.polylines.size());
        assertEquals(Color.BLACK, google.polylines.get(0).color);
        assertTrue(google.polylines.get(0).width > google.polylines.get(1).width);
        assertEquals(46.01, google.polylines.get(1).points.get(1).latitude, 0);
        assertEquals("Ridge", google.markers.get(1).title);
        assertTrue(google.markers.get(1).snippet.startsWith("Finish\n" + at(602000) + "Rr_17xY_Latitude: 46.01"));
        // The camera opens on Ridge's first point, 46, 7, at zoom 13.
        assertCamera(google, 46, 7, 13);
        pickTrail(map, 1);
        // Each trail adds an outline, a coloured line and two markers, so two trails give four
        // lines and four markers.
        assertEquals(4, google.polylines.size());
        assertEquals(4, google.markers.size());

        // A tap on a trail asks before it goes, with its markers.
        Polyline ridge = google.polylines.get(1);
        tap(google, ridge);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_polyline_removal), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel leaves everything in place.
        assertEquals(4, google.polylines.size());
        tap(google, ridge);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the line together with its outline and both of Ridge's markers,
        // leaving only Lake's.
        assertEquals(2, google.polylines.size());
        assertEquals(2, google.markers.size());
        assertEquals("Lake", google.markers.get(0).title);

        // "Remove trails" takes all the others away.
        map.findViewById(R.id.trails_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_trails_button).performClick();
        assertTrue(google.polylines.isEmpty());
        assertTrue(google.markers.isEmpty());
    }

    /** The documents a file picker hands back: content URIs without a file name, of a type. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static and shared across tests: each add() records the MIME type that getType later
         * reports for that URI.
         */
        static final java.util.Map<Uri, String> types = new HashMap<>();

        static Uri add(int id, String type, File file) {
            Uri uri = Uri.parse("content://picked.files/document/" + id);
            types.put(uri, type);
            // The shadow content resolver opens the registered file whenever the activity reads
            // the URI.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // A missing file ends the test, rather than handing the activity a failed
                    // stream.
                    throw new AssertionError(e);
                }
            });
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor, so no display name or size can be looked up for these URIs.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the file through the menu, its notice and the file picker. */
    private static void importFile(Map map, Uri picked) {
        shadowOf(map).clickMenuItem(R.id.kml_gpx);
        // The menu item first shows a notice; its first button is what launches the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picked URI comes back as if the user had chosen it, and the idle lets the import
        // finish and draw.
        shadowOf(map).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importsKmlAndKmzFiles() throws Exception {
        // Registers the provider under the authority that add() builds its URIs with, so getType
        // is answered from the static table.
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        File folder = Files.createTempDirectory("picked").toFile();
        File kml = new File(folder, "trip.kml");
        // One point, one LineString nested two folders deep, one gx:Track and one gx:MultiTrack of
        // two tracks. Each line or track should become one red two-point line, giving four lines.
        Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>Hut</name><Point><coordinates>7.0,46.0,2000</coordinates></Point></Placemark>"
                + "<Folder><Folder><Placemark><name>Path</name><LineString><coordinates>7.0,46.0 7.1,46.1</coordinates></LineString></Placemark></Folder></Folder>"
                + "<Placemark><name>Walk</name><gx:Track><gx:coord>7.2 46.2 0</gx:coord><gx:coord>7.3 46.3 0</gx:coord></gx:Track></Placemark>"
                + "<Placemark><name>Days</name><gx:MultiTrack><gx:Track><gx:coord>8 47 0</gx:coord><gx:coord>8.1 47.1 0</gx:coord></gx:Track>"
                + "<gx:Track><gx:coord>9 48 0</gx:coord><gx:coord>9.1 48.1 0</gx:coord></gx:Track></gx:MultiTrack></Placemark>"
                + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
        File kmz = new File(folder, "ridge.kmz");
        // The KMZ is a zip whose single entry holds the KML; try-with-resources closes the archive
        // so its entries are fully written before import.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<kml><Document><Placemark><name>Ridge</name><LineString><coordinates>6,45 6.1,45.1 6.2,45.1</coordinates>"
                    + "</LineString></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
        }
        Map map = openFromMain(null).get();
        GoogleMap google = googleMap(map);

        // Lines, tracks and each track of a multitrack: red lines with a pin at each end; points: a pin.
        importFile(map, PickedFiles.add(1, "application/vnd.google-earth.kml+xml", kml));
        assertEquals(4, google.polylines.size());
        java.util.Map<String, Integer> pins = new HashMap<>();
        for (Marker marker : google.markers) {
            pins.merge(marker.title, 1, Integer::sum);
            // Every marker's snippet starts with its source type, then coordinates.
            assertTrue(marker.snippet, marker.snippet.startsWith("KML file" + "Rr_17xY_Latitude: "));
        }
        assertEquals(1, (int) pins.get("Hut"));
        assertEquals(2, (int) pins.get("Path"));
        assertEquals(2, (int) pins.get("Walk"));
        assertEquals(4, (int) pins.get("Days"));
        for (Polyline line : google.polylines) {
            assertEquals(Color.RED, line.color);
            assertEquals(2, line.points.size());
        }

        // A KMZ is unpacked and its KML drawn.
        importFile(map, PickedFiles.add(2, "application/vnd.google-earth.kmz", kmz));
        // The KMZ's three coordinates add a fifth line with three points.
        assertEquals(5, google.polylines.size());
        Polyline ridge = google.polylines.get(4);
        assertEquals(3, ridge.points.size());
        assertTrue(google.markers.get(google.markers.size() - 1).snippet.startsWith("KMZ file"));
        // Its line, as any drawn one, goes on a tap.
        tap(google, ridge);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, google.polylines.size());

        // Another type of file is refused.
        importFile(map, PickedFiles.add(3, "text/plain", kml));
        assertEquals(app.getString(R.string.not_kml_kmz_gpx_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused file leaves the drawn lines as they were.
        assertEquals(4, google.polylines.size());
    }

    @Test
    public void showsWeatherRadarAndClouds() throws Exception {
        // Port 0 makes the system pick a free local port; the preference below is built from the
        // port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps.json", exchange -> {
            // Two radar times in seconds; the map should make one radar overlay per entry and
            // label each frame with time × 1000 as milliseconds.
            byte[] body = "[1600000000,1600000600]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("radar_maps_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps.json").commit();
            // As OfflineVectorMap's weather button sends it.
            Intent intent = new Intent(app, Map.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_weather", true);
            intent.putExtras(bundle);
            Map map = open(intent).get();
            GoogleMap google = googleMap(map);
            assertEquals(View.VISIBLE, map.findViewById(R.id.weather_report_container).getVisibility());

            // Infrared clouds at the newest radar time under one radar layer a timestamp.
            assertEquals(3, google.tileOverlays.size());
            String clouds = ((UrlTileProvider) google.tileOverlays.get(0).tileProvider).getTileUrl(1, 1, 2).toString();
            assertTrue(clouds, clouds.startsWith("https://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/sat_meteo_imagery_time/MapServer/export?bbox="));
            assertTrue(clouds, clouds.endsWith("&layers=show:11,23&time=2020-09-13T12%3A36%3A40Z&f=image"));
            assertEquals(0.55, google.tileOverlays.get(0).transparency, 1e-6);
            TileOverlay first = google.tileOverlays.get(1);
            TileOverlay second = google.tileOverlays.get(2);
            // The second radar layer carries the newer time, 1600000600, in its tile path.
            assertEquals("https://tilecache.rainviewer.com/v2/radar/1600000600/256/2/1/3/4/1_0.png",
                    ((UrlTileProvider) second.tileProvider).getTileUrl(1, 3, 2).toString());

            // The radar frames take turns, each with its time.
            String label = app.getString(R.string.radar_weather_time) + "\n";
            // After 400 ms the first frame is showing; 300 ms later the second has taken its
            // place, and the time label changes with it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(first.visible);
            assertFalse(second.visible);
            assertEquals(label + at(1600000000000L), text(map, R.id.weather_time));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(first.visible);
            assertTrue(second.visible);
            assertEquals(label + at(1600000600000L), text(map, R.id.weather_time));

            // Visible clouds (the latest), infrared again, and the slider.
            map.findViewById(R.id.cloud_icon).performClick();
            TileOverlay visible = google.tileOverlays.get(google.tileOverlays.size() - 1);
            assertTrue(((UrlTileProvider) visible.tileProvider).getTileUrl(1, 1, 2).toString().endsWith("&layers=show:3,19&f=image"));
            // Switching cloud type replaces the cloud overlay rather than adding a layer, so the
            // count stays at three.
            assertEquals(3, google.tileOverlays.size());
            map.findViewById(R.id.infra_red_icon).performClick();
            TileOverlay infrared = google.tileOverlays.get(google.tileOverlays.size() - 1);
            assertTrue(((UrlTileProvider) infrared.tileProvider).getTileUrl(1, 1, 2).toString().contains("&layers=show:11,23&time="));
            ((SeekBar) map.findViewById(R.id.seekbar)).setProgress(80);
            // Slider worked example: progress 80 gives transparency 1 − 80/100 = 0.2.
            assertEquals(0.2, infrared.transparency, 1e-6);

            // Closing takes every weather layer away.
            map.findViewById(R.id.close_weather).performClick();
            assertTrue(google.tileOverlays.isEmpty());
            assertEquals(View.INVISIBLE, map.findViewById(R.id.weather_report_container).getVisibility());
            // The weather button's tag records that the layers are now hidden.
            assertEquals("hiding", map.findViewById(R.id.weather_button).getTag());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void measuresDistanceAndBearingToTheMapCentre() {
        Map map = openFromMain(null).get();
        map.findViewById(R.id.measure_button).performClick();
        // With no fix, measuring cannot start and a toast says so.
        assertEquals(app.getString(R.string.waiting_for_gps), ShadowToast.getTextOfLatestToast());

        map = openFromMain(fix(51.5, -0.12)).get();
        GoogleMap google = googleMap(map);
        map.findViewById(R.id.measure_button).performClick();
        Polyline line = google.polylines.get(0);
        assertEquals(Color.RED, line.color);
        assertEquals(View.VISIBLE, map.findViewById(R.id.reticule).getVisibility());
        // The line runs from the fix to the camera centre, which starts on the fix, hence 0.0 km.
        assertEquals("0.0 km", text(map, R.id.drafting_report));
        // About a kilometre east, in kilometres and then in miles.
        google.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51.5, -0.1056)));
        // Moving 0.0144° of longitude at latitude 51.5 is about 0.0144 × 111.3 km × cos 51.5° ≈
        // 1.0 km, due east, so bearing 90.
        assertEquals("1.0 km\n90.0\u00B0", text(map, R.id.drafting_report));
        assertEquals(-0.1056, line.points.get(1).longitude, 0);
        shadowOf(map).clickMenuItem(R.id.us);
        google.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51.491, -0.12)));
        // In US units, 0.009° of latitude south is about 1.0 km ≈ 0.62 mi, due south, so bearing
        // 180.
        assertEquals("0.62 mi\n180.0\u00B0", text(map, R.id.drafting_report));

        map.findViewById(R.id.measure_button).performClick();
        // A second press hides both the line and the report.
        assertFalse(line.visible);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.drafting_report).getVisibility());
    }

    @Test
    public void switchesToAnOfflineMapOrItsDownload() throws Exception {
        // The map list is read from external storage, so it must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File maps = app.getExternalFilesDir("Maps");
        // A one-byte file is enough for the map to appear in the list of offline maps.
        Files.write(new File(maps, "alabama.map").toPath(), new byte[]{1});
        // From the layers button: the map manager's download tab, the camera kept.
        Map map = openFromMain(fix(51.5, -0.12)).get();
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4, -3.7), 12));
        map.findViewById(R.id.map_layers_button).performClick();
        PopupMenu layers = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(layers).getOnMenuItemClickListener().onMenuItemClick(layers.getMenu().findItem(R.id.vector_maps));
        ShadowDialog.getLatestDialog().findViewById(R.id.download_button).performClick();
        Intent download = shadowOf(map).getNextStartedActivity();
        assertEquals(MapManagerHost.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("show_download_frag", false));
        // Before leaving, the camera is saved to preferences so the next screen can open at the
        // same place.
        assertEquals(40.4, PreferenceManager.getDefaultSharedPreferences(app).getFloat("latitude_onpause", 0), 1e-5);
        assertTrue(map.isFinishing());

        // From the menu: a map of the list opens offline, where the map button will go from now on.
        map = openFromMain(fix(51.5, -0.12)).get();
        shadowOf(map).clickMenuItem(R.id.vector_maps);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent offline = shadowOf(map).getNextStartedActivity();
        assertEquals(OfflineVectorMap.class.getName(), offline.getComponent().getClassName());
        // The map name is passed relative to the Maps folder, with a leading slash.
        assertEquals("/alabama.map", offline.getStringExtra("mapName"));
        assertEquals(51.5, offline.getDoubleExtra("myLatitude", 0), 0);
        // map_category 2 is stored so that the map button opens the offline map from now on.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("map_category", 1));
        assertTrue(map.isFinishing());
    }
}
