/*
 * Robolectric tests for the offline vector map activity, opened the ways the app opens it. These
 * are Main's Map button, with or without a location, and intents built as the map manager, the
 * track list and the waypoint dialog send them. Setup writes one test map to the primary Maps
 * folder and makes it the current offline map. Helpers open the activity, drain the main looper,
 * draw a frame through the vtm map's private prepareFrame and tap geo points after converting them
 * to screen points. They also search the map's layers by class, which is how most assertions read
 * the result. Tracks and waypoints go straight into the app database, and the static hillshade
 * tile URL is pointed at a mock server in one test and put back after each.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.MapManager;
import com.torlenex.android.ezgps.Activities.MapManagerHost;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.Activities.ShowCorruptedMapMessageActivity;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
import com.torlenex.android.ezgps.hillshade.HillshadeTileSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileSource;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OfflineVectorMapTest {

    private Application app;
    private File mapsDir;
    /**
     * Captured when the test instance is built, before any test changes the static URL, so
     * closeDatabase can restore it.
     */
    private final String appHillshadeUrl = HillshadeTileSource.tileUrl;

    @Before
    public void installAMap() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted, so Main and the map are built with the permission already in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // AsyncTasks run on the calling thread, so their results only need the main looper
        // drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The primary volume's Maps folder, the one the map manager also lists.
        mapsDir = app.getExternalFilesDirs("Maps")[0];
        // An opened map with no saved view centres on the midpoint of these bounds, here 51.5,
        // -0.1.
        TestMaps.write(new File(mapsDir, "england.map"), 51.4, -0.2, 51.6, 0.0);
        // Category 2 with a map name makes Main's Map button open this offline map; the name is
        // kept relative to the Maps folder, with a leading slash.
        prefs().edit().putInt("map_category", 2).putString("mapName", "/england.map").commit();
    }

    @After
    public void closeDatabase() {
        // Restores the static URL so later tests do not use the address of the server closed at
        // the end of the hillshade test.
        HillshadeTileSource.tileUrl = appHillshadeUrl;
        // Closes the database the holder hands out, so no open handle crosses into the next test.
        DatabaseHolder.getDatabase(app).close();
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    // ---- routes and driving helpers ------------------------------------------------------

    /** Main's Map button, with Main holding the given fix (or none). */
    private Intent fromMain(Location fix) {
        // A fresh Main for each call; a given location is fed to Main before the button is
        // clicked, and the intent the button starts is returned unopened.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (fix != null) GpsStatsTest.feed(main, fix);
        main.findViewById(R.id.main_map).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OfflineVectorMap.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ActivityController<OfflineVectorMap> open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle runs the work they
        // post.
        ActivityController<OfflineVectorMap> controller = Robolectric.buildActivity(OfflineVectorMap.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude, float bearing) {
        Location fix = GpsStatsTest.fix(latitude, longitude);
        // Only the heading-up test relies on the bearing, where 90 is a course due east.
        fix.setBearing(bearing);
        return fix;
    }

    /** Draws one frame as the map's renderer would, after any running animation has ended. */
    private static void frame(OfflineVectorMap map) throws Exception {
        // A second of looper time lets posted animation steps run; vtm's animations read
        // MapRenderer.frametime, so moving it far ahead puts every one past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapRenderer.frametime = Long.MAX_VALUE / 2;
        // prepareFrame is private in vtm's Map, so it is reached by reflection; it applies the
        // current position to the layers as a real frame would, which is what starts the hillshade
        // tile requests, and the idle then runs what it posted.
        Method prepareFrame = org.oscim.map.Map.class.getDeclaredMethod("prepareFrame");
        prepareFrame.setAccessible(true);
        prepareFrame.invoke(map.vtmMap);
        idle();
    }

    /** A finger tap on the map at the given point. */
    private static void tap(OfflineVectorMap map, GeoPoint at) {
        Point screen = new Point();
        // relativeToCenter false gives view coordinates, the ones a touch event carries.
        map.vtmMap.viewport().toScreenPoint(at, false, screen);
        // A lone ACTION_UP is handed to the map as a TAP gesture, skipping gesture detection, so
        // the layers under the point decide what the tap does.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) screen.x, (float) screen.y, 0);
        map.vtmMap.handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(up));
        idle();
    }

    private static <T> List<T> layers(OfflineVectorMap map, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isInstance also accepts subclasses, and the list keeps the map's layer order, which the
        // tests rely on when they take get(0) or get(1).
        for (Layer layer : map.vtmMap.layers())
            if (type.isInstance(layer)) found.add(type.cast(layer));
        return found;
    }

    /** The marker layers of exactly this class that hold an item at the point. */
    private static List<ItemizedLayer> markersAt(OfflineVectorMap map, Class<? extends ItemizedLayer> type, GeoPoint point) {
        List<ItemizedLayer> found = new ArrayList<>();
        // The exact class comparison keeps subclasses out, so MapItemRenderer track markers and
        // plain ItemizedLayer waypoint markers are counted apart; points closer than 1e-7 in
        // GeoPoint.distance count as the same spot.
        for (ItemizedLayer layer : layers(map, ItemizedLayer.class))
            if (layer.getClass() == type)
                for (MarkerInterface item : layer.getItemList())
                    if (item.getPoint().distance(point) < 1e-7) found.add(layer);
        return found;
    }

    private static MarkerItem bubble(OfflineVectorMap map) {
        List<OfflineVectorMap.TrackMarkerLayer> bubbles = layers(map, OfflineVectorMap.TrackMarkerLayer.class);
        // Exactly one bubble layer must be open, and its first item is the bubble itself.
        assertEquals(1, bubbles.size());
        return (MarkerItem) bubbles.get(0).getItemList().get(0);
    }

    private static void assertCentre(OfflineVectorMap map, double latitude, double longitude, double zoom) {
        MapPosition position = map.vtmMap.getMapPosition();
        // Positions must match to 1e-6 degrees, and the zoom level to 1e-6.
        assertEquals(latitude, position.getLatitude(), 1e-6);
        assertEquals(longitude, position.getLongitude(), 1e-6);
        assertEquals(zoom, position.getZoom(), 1e-6);
    }

    private static void moveTo(OfflineVectorMap map, double latitude, double longitude, double zoom) {
        // vtm takes a scale rather than a zoom level, so zoom 12 becomes 2^12 = 4096.
        map.vtmMap.setMapPosition(latitude, longitude, Math.pow(2, zoom));
    }

    /** The view showing this text, as a user finds a button. */
    private static View withText(View root, int text) {
        // Searches depth first from the root for the first TextView whose text equals the string
        // resource, and returns null when none does.
        String wanted = root.getContext().getString(text);
        if (root instanceof TextView && wanted.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(Activity activity, int text) {
        // A missing text makes withText return null, so the call fails at once with a
        // NullPointerException.
        withText(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static void clickRow(ListView list, int position) {
        // The row's position doubles as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void waitForTheTheme(OfflineVectorMap map) throws InterruptedException {
        View scrim = map.findViewById(R.id.loading_scrim);
        // The scrim goes away only after work done off the main thread, so the loop sleeps 50 ms
        // and drains the looper up to 200 times, about 10 seconds, before demanding that the scrim
        // is gone.
        for (int i = 0; i < 200 && scrim.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.GONE, scrim.getVisibility());
    }

    private static int background(OfflineVectorMap map) {
        // The first vector tile layer's theme background, which tells the themes apart.
        return layers(map, VectorTileLayer.class).get(0).getTheme().getMapBackground();
    }

    private void insertTrack(String table, GeoPoint... points) {
        Object[][] rows = new Object[points.length][];
        // Each row holds latitude, longitude, a zero, a time 300000 ms (five minutes) after the
        // previous row, and a value growing by 40; three points give 0, 40 and 80 at 0, 5 and 10
        // minutes.
        for (int i = 0; i < points.length; i++)
            rows[i] = new Object[]{points[i].getLatitude(), points[i].getLongitude(), 0, 1718971200000L + i * 300000L, i * 40};
        // The table name doubles as the track name, and 80 and 600000 match the last row's value
        // and time offset; the track intent below passes the same distance and duration.
        TracksTest.seed(table, table, 1718971200000L, 80, 600000, rows);
    }

    private void insertWaypoint(String name, double latitude, double longitude) {
        SQLiteDatabase db = DatabaseHolder.getDatabase(app);
        // The table may already exist when a second waypoint is added, hence IF NOT EXISTS; the
        // INSERT fills the columns in the order created here.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        db.execSQL("INSERT INTO WAYPOINTS VALUES (?, ?, ?, -9999, 1718971200000, 'noaddress')", new Object[]{name, latitude, longitude});
    }

    // ---- Open an offline map ----------------------------------------------------------

    @Test
    public void opensTheChosenMapOverTheBaseMapsWithHillshadeRasterAndItsStartPosition() throws Exception {
        File raster = new File(app.getExternalFilesDir("raster_basemap"), "opentopobase.mpg");
        // A minimal SQLite tile store, with a metadata table naming the png format and an empty
        // tiles table, so the raster base map can be opened but has no tiles to show.
        SQLiteDatabase mbtiles = SQLiteDatabase.openOrCreateDatabase(raster, null);
        mbtiles.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        mbtiles.execSQL("INSERT INTO metadata VALUES ('format', 'png')");
        mbtiles.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        mbtiles.close();

        try (MockWebServer server = new MockWebServer()) {
            ((QueueDispatcher) server.getDispatcher()).setFailFast(true); // each tile: 404
            // The hillshade source now fetches from the mock server under /hillshade.
            HillshadeTileSource.tileUrl = server.url("/hillshade").toString();
            ActivityController<OfflineVectorMap> controller = open(fromMain(null));
            OfflineVectorMap map = controller.get();

            // The chosen map with the world base maps under it; no fix and nothing saved: the
            // map's centre at zoom 5.
            MultiMapFileTileSource source = (MultiMapFileTileSource) layers(map, VectorTileLayer.class).get(0).getTileSource();
            // A minimum longitude of -180 shows the world base maps joined to the chosen map in
            // one multi-file source.
            assertEquals(-180, source.getBoundingBox().getMinLongitude(), 1e-6);
            assertCentre(map, 51.5, -0.1, 5);

            // Hillshade from the tile server above zoom 6.5, the raster base map below it.
            moveTo(map, 51.45, -0.15, 12);
            // Zoom 12 is above the switch level, so a frame there must request hillshade tiles at
            // zoom 12.
            frame(map);
            RecordedRequest request;
            // Reads requests until one for zoom 12 arrives; takeRequest returns null after 10
            // seconds without one, which the next assertion turns into a failure.
            do request = server.takeRequest(10, TimeUnit.SECONDS);
            while (request != null && !request.getPath().startsWith("/hillshade/12/"));
            assertTrue(request != null);
            // Only one bitmap layer: hillshade and the raster base map replace each other rather
            // than stack.
            assertEquals(1, layers(map, BitmapTileLayer.class).size());
            BitmapTileLayer hillshade = layers(map, BitmapTileLayer.class).get(0);
            assertTrue(hillshade.getTileSource() instanceof HillshadeTileSource);
            // Zoom 4 is below the switch level, so after a frame the single bitmap layer holds the
            // MBTiles source.
            moveTo(map, 51.45, -0.15, 4);
            frame(map);
            assertEquals(1, layers(map, BitmapTileLayer.class).size());
            assertTrue(layers(map, BitmapTileLayer.class).get(0).getTileSource() instanceof MBTilesBitmapTileSource);

            // A rotation keeps the view.
            moveTo(map, 51.45, -0.15, 13);
            // recreate() builds a new activity as a configuration change would, and the view set
            // just before must survive it.
            map = controller.recreate().get();
            idle();
            assertCentre(map, 51.45, -0.15, 13);

            // Leaving saves the view; the same map opens there again, even with a fix.
            controller.pause().stop().destroy();
            // A full teardown saved the view; the location Main now hands over lies elsewhere and
            // is ignored in favour of the saved view.
            map = open(fromMain(fix(51.55, -0.05, 0))).get();
            assertCentre(map, 51.45, -0.15, 13);

            // Picked in the map manager's list after the online map: its view, as it lies on the map.
            prefs().edit().putString("map_onpause", "google").putFloat("zoom_onpause", 9)
                    .putFloat("latitude_onpause", 51.4375f).putFloat("longitude_onpause", -0.0625f).commit();
            // The preferences hold the view left on the online map, zoom 9 at 51.4375, -0.0625;
            // from_mapman marks the intent as coming from the map manager's list.
            Intent fromList = new Intent(app, OfflineVectorMap.class).putExtra("mapName", "/england.map")
                    .putExtra("myLatitude", -999d).putExtra("myLongitude", -999d).putExtra("from_mapman", true);
            // The map opens on that saved view, which lies inside England's bounds.
            assertCentre(open(fromList).get(), 51.4375, -0.0625, 9);
        }
    }

    @Test
    public void aBrokenMapFileCanBeDeletedAndWithoutAnyMapADownloadIsOffered() throws Exception {
        File broken = new File(mapsDir, "wales.map");
        // A file with the .map ending whose bytes are not a map.
        Files.write(broken.toPath(), "not a map".getBytes(StandardCharsets.US_ASCII));
        prefs().edit().putString("mapName", "/wales.map").commit();

        // "No" keeps the file and closes the message.
        OfflineVectorMap map = open(fromMain(null)).get();
        // The map hands over to the corrupted-map message instead of showing the broken file.
        Activity message = TracksTest.follow(map, ShowCorruptedMapMessageActivity.class);
        assertEquals("[ wales.map ]", ((TextView) message.findViewById(R.id.map_name_display)).getText().toString());
        click(message, R.string.no);
        // "No" closes the message and keeps the file.
        assertTrue(message.isFinishing());
        assertTrue(broken.exists());
        assertEquals(1, prefs().getInt("map_category", 0)); // Main's Map button now opens the online map

        // "Yes" deletes it, forgets it and opens the download tab.
        prefs().edit().putInt("map_category", 2).commit();
        // The category is set back to offline first, so Main's button opens the broken map again.
        message = TracksTest.follow(open(fromMain(null)).get(), ShowCorruptedMapMessageActivity.class);
        click(message, R.string.yes);
        assertFalse(broken.exists());
        // "Yes" deletes the file and clears mapName to an empty string.
        assertEquals("", prefs().getString("mapName", null));
        Intent download = shadowOf(message).getNextStartedActivity();
        assertEquals(MapManagerHost.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("show_download_frag", false));
        assertTrue(message.isFinishing());

        // No map chosen: with maps installed the map list opens; with none, "download one?".
        prefs().edit().putInt("map_category", 2).commit();
        // With mapName now empty but england.map still installed, opening the offline map offers
        // the installed maps.
        open(fromMain(null));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MapSelectDialog);
        // With the last map deleted there is nothing to choose, so a message offers a download
        // instead.
        assertTrue(new File(mapsDir, "england.map").delete());
        map = open(fromMain(null)).get();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_offline_maps), ((TextView) ask.findViewById(R.id.msg)).getText().toString());
        // button1 accepts: the map manager opens on its download tab and the map closes.
        ask.findViewById(R.id.button1).performClick();
        download = shadowOf(map).getNextStartedActivity();
        assertEquals(MapManagerHost.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("show_download_frag", false));
        assertTrue(map.isFinishing());
    }

    // ---- Render theme -----------------------------------------------------------------

    @Test
    public void theChosenRenderThemeIsAppliedAndRemembered() throws Exception {
        ActivityController<OfflineVectorMap> controller = open(fromMain(null));
        OfflineVectorMap map = controller.get();
        // The theme loads in the background, so the assertions wait for the scrim to go.
        waitForTheTheme(map);
        int hiking = 0xfff2efe6; // hiking_style.xml's background, the theme at first
        assertEquals(hiking, background(map));

        // Night: a dark theme and no hillshade, still so when the map is opened again.
        shadowOf(map).clickMenuItem(R.id.night_style);
        waitForTheTheme(map);
        // Night mode switches to the NEWTRON theme and disables the hillshade layer, the first
        // bitmap layer.
        assertEquals(VtmThemes.NEWTRON, map.renderTheme);
        int night = background(map);
        assertNotEquals(hiking, night);
        assertFalse(layers(map, BitmapTileLayer.class).get(0).isEnabled());
        // Destroying and reopening shows the night theme and the disabled hillshade again, so both
        // are kept across openings.
        controller.pause().stop().destroy();
        map = open(fromMain(null)).get();
        waitForTheTheme(map);
        assertEquals(night, background(map));
        assertFalse(layers(map, BitmapTileLayer.class).get(0).isEnabled());

        // The driving day style uses the DEFAULT theme and turns hillshade back on.
        shadowOf(map).clickMenuItem(R.id.day_style_driving);
        waitForTheTheme(map);
        assertEquals(VtmThemes.DEFAULT, map.renderTheme);
        assertNotEquals(night, background(map));
        assertTrue(layers(map, BitmapTileLayer.class).get(0).isEnabled());
        shadowOf(map).clickMenuItem(R.id.day_style_hiking);
        waitForTheTheme(map);
        assertEquals(hiking, background(map));
        // The hiking style is stored as vector_style 0.
        assertEquals(0, prefs().getInt("vector_style", -1));
    }

    // ---- A recorded track ---------------------------------------------------------------

    @Test
    public void aRecordedTrackShowsWithStartAndFinishMarkersThatOpenBubbles() throws Exception {
        // Three points 0.0003 degrees apart in both latitude and longitude.
        GeoPoint start = new GeoPoint(51.5000, -0.1200), middle = new GeoPoint(51.5003, -0.1197),
                finish = new GeoPoint(51.5006, -0.1194);
        insertTrack("Evening_walk", start, middle, finish);
        // As TrackList's "map track" sends it with map_category 2.
        Intent intent = new Intent(app, OfflineVectorMap.class)
                .putExtra("mapName", "/england.map").putExtra("tableName", "Evening_walk")
                .putExtra("trackName", "Evening walk").putExtra("trackDuration", 600000L)
                .putExtra("trackDate", 1718971200000L).putExtra("trackDistance", 80d)
                .putExtra("mapTrack", true).putExtra("myLatitude", -999d).putExtra("myLongitude", -999d);
        OfflineVectorMap map = open(intent).get();
        frame(map);

        // The activity title is the trackName extra, not the table name.
        assertEquals("Evening walk", map.getTitle().toString());
        // The header joins the date, the distance 80 shown as 0.08 km and the duration 600000 ms
        // shown as 00:10:00, with vertical bars.
        assertEquals("6/21/24 | 0.08 km | 00:10:00", ((TextView) map.findViewById(R.id.header)).getText().toString());
        List<AddTrailDialog.TrailPath> paths = layers(map, AddTrailDialog.TrailPath.class);
        assertEquals(2, paths.size()); // the line and its glow
        // The second of the two paths holds all three recorded points.
        assertEquals(3, paths.get(1).getPoints().size());
        // The map opens centred on the track's start at zoom 16.
        assertCentre(map, 51.5, -0.12, 16);

        // The start carries exactly one track marker, which a tap opens into a bubble at that
        // point.
        assertEquals(1, markersAt(map, MapItemRenderer.class, start).size());
        tap(map, start);
        assertEquals(start, bubble(map).getPoint());
        tap(map, start); // on the bubble: it closes
        assertTrue(layers(map, OfflineVectorMap.TrackMarkerLayer.class).isEmpty());

        // The finish carries its own marker and bubble.
        assertEquals(1, markersAt(map, MapItemRenderer.class, finish).size());
        tap(map, finish);
        assertEquals(finish, bubble(map).getPoint());
    }

    // ---- Waypoints ----------------------------------------------------------------------

    @Test
    public void oneWaypointAndAllWaypointsShowBubblesInTheChosenFormat() throws Exception {
        GeoPoint bigBen = new GeoPoint(51.5007, -0.1246), abbey = new GeoPoint(51.4994, -0.1273);
        insertWaypoint("Big Ben", bigBen.getLatitude(), bigBen.getLongitude());
        insertWaypoint("Abbey", abbey.getLatitude(), abbey.getLongitude());
        // Coordinates in bubbles follow coordinate_pref, here MGRS.
        prefs().edit().putString("coordinate_pref", "mgrs").commit();
        // As MapSelectDialog sends a waypoint to the offline map.
        Intent intent = new Intent(app, OfflineVectorMap.class).putExtra("mapName", "/england.map")
                .putExtra("myLatitude", -999d).putExtra("myLongitude", -999d)
                .putExtra("waypointName", "Big Ben").putExtra("waypointLat", bigBen.getLatitude())
                .putExtra("waypointLon", bigBen.getLongitude()).putExtra("waypointDate", 1718971200000L);
        ActivityController<OfflineVectorMap> controller = open(intent);
        OfflineVectorMap map = controller.get();

        // The map opens on the waypoint at zoom 14, with a single marker on it.
        assertCentre(map, bigBen.getLatitude(), bigBen.getLongitude(), 14);
        assertEquals(1, markersAt(map, ItemizedLayer.class, bigBen).size());
        tap(map, bigBen);
        assertTrue(bubble(map).getTitle().startsWith("Big Ben\n"));
        // The snippet names the format and gives the coordinate in it on the next line.
        assertEquals("MGRS\n30UXC 99568 09428", bubble(map).getSnippet());

        // All waypoints, in the OS grid chosen meanwhile in the settings.
        prefs().edit().putString("coordinate_pref", "osgr").commit();
        // Pausing and resuming makes the activity read the format changed meanwhile.
        controller.pause().resume();
        View button = map.findViewById(R.id.show_hide_markers_button);
        button.performClick();
        idle();
        // The tag marks that all waypoints are shown.
        assertEquals("showing", button.getTag());
        assertEquals(1, markersAt(map, ItemizedLayer.class, abbey).size());
        assertEquals(2, markersAt(map, ItemizedLayer.class, bigBen).size()); // and the one shown first
        tap(map, abbey);
        assertTrue(bubble(map).getTitle().startsWith("Abbey\n"));
        // In the OS grid format the snippet carries two coordinate lines under its heading.
        assertEquals("OSGS\n179491, 530086\nTQ 30086 79491", bubble(map).getSnippet());

        // A second click hides the waypoints again and closes the open bubble with them.
        button.performClick();
        idle();
        assertTrue(markersAt(map, ItemizedLayer.class, abbey).isEmpty());
        assertTrue(layers(map, OfflineVectorMap.TrackMarkerLayer.class).isEmpty());
    }

    // ---- My position, compass and orientation --------------------------------------------

    @Test
    public void myPositionCentreOnMeHeadingUpAndTheCompassFollowTheFixAndSensors() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is available, so the compass reads it rather than the
        // accelerometer and magnetometer of the next test.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // The sampling preference is in milliseconds.
        prefs().edit().putString("gps_sampling_frequency_pref", "5000").commit();
        GeoPoint here = new GeoPoint(51.5, -0.12);
        OfflineVectorMap map = open(fromMain(fix(51.5, -0.12, 0))).get();

        // Fixes come at the interval set in the preferences.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        boolean atFiveSeconds = false;
        // Any GPS request at 5000 ms passes, whatever other requests were made.
        for (android.location.LocationRequest request : shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER))
            atFiveSeconds |= request.getIntervalMillis() == 5000;
        assertTrue(atFiveSeconds);

        // The map opens on my position, marked; a tap on the mark shows a bubble.
        assertCentre(map, 51.5, -0.12, 12);
        // With a location and no saved view the map opens on it at zoom 12, marked once.
        assertEquals(1, markersAt(map, ItemizedLayer.class, here).size());
        tap(map, here);
        assertEquals(here, bubble(map).getPoint());

        // Centre on me.
        moveTo(map, 51.45, -0.15, 12);
        // The map was moved away first, so centring has a change to undo.
        click(map, R.string.center);
        frame(map);
        assertCentre(map, 51.5, -0.12, 12);

        // The compass strip shows the magnetic heading until a fix with an altitude gives the
        // declination.
        float[] east = {0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5), 0};
        // The values are x, y, z, cos(θ/2) and an accuracy value, a quarter turn about the
        // vertical axis, which the compass reads as 90 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        LinearCompassView compass = map.findViewById(R.id.compass);
        assertEquals(90, compass.heading, 0.01);

        // Heading up: the mark moves, the map follows and turns to the course, so does the needle.
        shadowOf(map).clickMenuItem(R.id.heading_up);
        // In heading-up mode a new location both moves the mark and turns the map to its course.
        GeoPoint next = new GeoPoint(51.501, -0.12);
        GpsStatsTest.feed(map, fix(51.501, -0.12, 90));
        frame(map);
        assertEquals(1, markersAt(map, ItemizedLayer.class, next).size());
        assertCentre(map, 51.501, -0.12, 12);
        // A course of 90 degrees gives a map bearing of -90, and the needle turns with it.
        assertEquals(-90, map.vtmMap.getMapPosition().getBearing(), 0.01);
        assertEquals(-90, map.findViewById(R.id.compass_needle).getRotation(), 0.01);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        // The sensor input is the same as at the start, so the only change is the declination
        // taken from the location.
        assertEquals(91, compass.heading, 0.01); // about 1 degree east at London
    }

    @Test
    public void withoutARotationSensorTheCompassReadsTheAccelerometerAndMagnetometer() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only these two sensors are added, so the compass has no rotation vector to use.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(field);
        OfflineVectorMap map = open(fromMain(null)).get();
        // Lying flat with its top to the east: north is along -x.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        // 9.81 along z alone is gravity for a device lying face up; the field's -40 on z is its
        // downward part, leaving -20 along x as the horizontal pull towards north.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[]{-20, 0, -40}).build());
        assertEquals(90, ((LinearCompassView) map.findViewById(R.id.compass)).heading, 0.01);
    }

    // ---- Recorded trails over the map ------------------------------------------------

    private static List<PathLayer> trails(OfflineVectorMap map) {
        // TrailPath layers are left out, so only trails overlaid from the tracks dialog are
        // counted.
        List<PathLayer> trails = new ArrayList<>();
        for (PathLayer path : layers(map, PathLayer.class))
            if (!(path instanceof AddTrailDialog.TrailPath)) trails.add(path);
        return trails;
    }

    @Test
    public void trailsAreOverlaidKeptThroughARotationAndRemoved() throws Exception {
        GeoPoint start = new GeoPoint(51.5000, -0.1200), finish = new GeoPoint(51.5006, -0.1194),
                bigBen = new GeoPoint(51.5007, -0.1246);
        insertTrack("Morning_run", start, finish);
        insertWaypoint("Big Ben", bigBen.getLatitude(), bigBen.getLongitude());
        ActivityController<OfflineVectorMap> controller = open(fromMain(null));
        OfflineVectorMap map = controller.get();

        // The tracks button opens a dialog of recorded tracks, and row 0 is the only one here.
        click(map, R.string.tracks);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickRow((ListView) dialog.findViewById(R.id.list_view), 0);
        // Choosing a track closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(2, trails(map).size()); // the line and its glow
        // The second layer holds both recorded points, and start and finish each get one marker.
        assertEquals(2, trails(map).get(1).getPoints().size());
        assertEquals(1, markersAt(map, MapItemRenderer.class, start).size());
        assertEquals(1, markersAt(map, MapItemRenderer.class, finish).size());

        // A rotation keeps the trail; the waypoints still come from the app's database.
        map = controller.recreate().get();
        // After recreation the trail is restored, and waypoints shown afterwards still come from
        // the database.
        idle();
        assertEquals(2, trails(map).size());
        assertEquals(1, markersAt(map, MapItemRenderer.class, start).size());
        map.findViewById(R.id.show_hide_markers_button).performClick();
        idle();
        assertEquals(1, markersAt(map, ItemizedLayer.class, bigBen).size());

        click(map, R.string.tracks);
        // The dialog's remove button clears all overlaid trails and their markers.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_trails_button).performClick();
        idle();
        assertTrue(trails(map).isEmpty());
        assertTrue(markersAt(map, MapItemRenderer.class, start).isEmpty());
        // A later recreation does not bring the removed trail back.
        map = controller.recreate().get();
        idle();
        assertTrue(trails(map).isEmpty());
    }

    // ---- KML and KMZ ---------------------------------------------------------------------

    /** The type of the documents a file picker hands back. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A path ending in .kmz reports the KMZ type and any other path the KML type; the
         * remaining operations do nothing and return null or 0.
         */
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".kmz") ? "application/vnd.google-earth.kmz" : "application/vnd.google-earth.kml+xml";
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void kmlAndKmzFilesAreImported() throws Exception {
        // One placemark is a point and the other a three-point line inside a Folder; KML writes
        // longitude first, then latitude and altitude.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Bridge</name><Point><coordinates>-0.1200,51.5010,0</coordinates></Point></Placemark>"
                + "<Folder><Placemark><name>Walk</name><LineString><coordinates>-0.1210,51.5000,0 -0.1190,51.5005,0 -0.1180,51.5012,0</coordinates></LineString></Placemark></Folder>"
                + "</Document></kml>";
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        // The KMZ is a zip whose single entry, doc.kml, holds the same KML.
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
        }
        // Registers the provider under the authority of the URIs below, so their type lookups
        // reach it.
        Robolectric.buildContentProvider(PickedFiles.class).create("com.torlenex.android.ezgps.picked");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Each read of these URIs gets a new stream over the file's bytes, so both can be opened
        // whenever the activity asks.
        resolver.registerInputStreamSupplier(Uri.parse("content://com.torlenex.android.ezgps.picked/walk.kml"),
                () -> new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
        resolver.registerInputStreamSupplier(Uri.parse("content://com.torlenex.android.ezgps.picked/walk.kmz"),
                () -> new ByteArrayInputStream(kmz.toByteArray()));
        OfflineVectorMap map = open(fromMain(null)).get();

        for (String file : new String[]{"walk.kml", "walk.kmz"}) {
            // The import menu opens a dialog whose button1 starts a document picker, and the
            // picked URI comes back as its result.
            shadowOf(map).clickMenuItem(R.id.kml_gpx);
            ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
            Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            Uri picked = Uri.parse("content://com.torlenex.android.ezgps.picked/" + file);
            shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            idle();
        }

        // Each import: the line with its ends marked, and the point marked.
        GeoPoint bridge = new GeoPoint(51.5010, -0.1200), lineStart = new GeoPoint(51.5000, -0.1210);
        // The two imports give one path each, and the first holds the line's three points.
        assertEquals(2, layers(map, PathLayer.class).size());
        assertEquals(3, layers(map, PathLayer.class).get(0).getPoints().size());
        // Both imports mark the line's start and the point, so each spot carries two markers of
        // its class.
        assertEquals(2, markersAt(map, MapItemRenderer.class, lineStart).size());
        assertEquals(2, markersAt(map, ItemizedLayer.class, bridge).size());
        // Zoom 16 centred on the point, so the tap lands on its marker.
        moveTo(map, bridge.getLatitude(), bridge.getLongitude(), 16);
        tap(map, bridge);
        // The bubble gives the placemark's name above the from_kmz_file text.
        assertEquals("Bridge\n" + app.getString(R.string.from_kmz_file), bubble(map).getTitle());
    }

    // ---- Distance and bearing to the map centre --------------------------------------------

    @Test
    public void theMeasuringToolReportsDistanceAndBearingToTheMapCentreAndStaysOn() throws Exception {
        ActivityController<OfflineVectorMap> controller = open(fromMain(fix(51.5, -0.12, 0)));
        OfflineVectorMap map = controller.get();
        TextView report = map.findViewById(R.id.distance_report);

        // The measure button shows the reticule and reports from my position to the map centre,
        // which starts on me, hence 0.0 km; it stores tool_set 1.
        click(map, R.string.measure);
        assertEquals(View.VISIBLE, map.findViewById(R.id.reticule).getVisibility());
        assertTrue(report.getText().toString().startsWith("0.0 km\n"));
        assertEquals(1, prefs().getInt("tool_set", 0));

        // The map dragged 1 km north of me.
        moveTo(map, 51.509, -0.12, 12);
        // 0.009 degrees of latitude is about 0.009 * 111.2 = 1.0 km due north, hence "1.0 km" and
        // 0°; a touch down and move at one spot make the report read the new centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertEquals("1.0 km\n0\u00B0", report.getText().toString());
        List<PathLayer> line = layers(map, PathLayer.class);
        // One line from me to the centre, whose second point is the centre.
        assertEquals(1, line.size());
        assertEquals(0, new GeoPoint(51.509, -0.12).distance(line.get(0).getPoints().get(1)), 1e-6);

        // Still on after a rotation; one tap turns it off.
        map = controller.recreate().get();
        // tool_set keeps the tool on through recreation.
        idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.reticule).getVisibility());
        click(map, R.string.measure);
        // Turned off, the reticule is made invisible rather than gone, and tool_set returns to 0.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.reticule).getVisibility());
        assertEquals(0, prefs().getInt("tool_set", 1));
    }

    // ---- Leaving for the online map or the weather; another offline map -------------------

    @Test
    public void leavesForTheOnlineMapOrTheWeatherAndSwitchesMaps() throws Exception {
        // A waypoint intent as the waypoint dialog builds it, so the online map can be checked for
        // the same waypoint.
        Intent waypoint = new Intent(app, OfflineVectorMap.class).putExtra("mapName", "/england.map")
                .putExtra("myLatitude", -999d).putExtra("myLongitude", -999d)
                .putExtra("waypointName", "Big Ben").putExtra("waypointLat", 51.5007)
                .putExtra("waypointLon", -0.1246).putExtra("waypointDate", 1718971200000L);
        OfflineVectorMap map = open(waypoint).get();
        // Leaving for the online map passes the waypoint on, sets category 1 and closes this map.
        shadowOf(map).clickMenuItem(R.id.online_maps);
        Intent online = shadowOf(map).getNextStartedActivity();
        assertEquals(Map.class.getName(), online.getComponent().getClassName());
        assertEquals("Big Ben", online.getStringExtra("waypointName"));
        assertEquals(-0.1246, online.getDoubleExtra("waypointLon", 0), 0);
        assertEquals(1, prefs().getInt("map_category", 0));
        assertTrue(map.isFinishing());

        // The weather is on the online map; offline a message says so.
        prefs().edit().putInt("map_category", 2).commit();
        // The category was set back to offline, so Main's button opens the offline map again.
        map = open(fromMain(null)).get();
        // Online, the weather button opens the online map with show_weather and closes this one.
        click(map, R.string.weather);
        Intent weather = shadowOf(map).getNextStartedActivity();
        assertEquals(Map.class.getName(), weather.getComponent().getClassName());
        assertTrue(weather.getBooleanExtra("show_weather", false));
        assertTrue(map.isFinishing());
        map = open(fromMain(null)).get();
        // With no active network the button only shows internet_required, and the map stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(map, R.string.weather);
        assertEquals(app.getString(R.string.internet_required),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(map.isFinishing());

        // Another offline map, from the list of those installed.
        TestMaps.write(new File(mapsDir, "wales.map"), 51.3, -4.8, 53.4, -2.6);
        // Wales is written while this map is open, its bounds centring on 52.35, -3.7; the
        // country_state menu then lists the installed maps in a dialog.
        shadowOf(map).clickMenuItem(R.id.country_state);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        int wales = 0;
        while (!app.getString(R.string.Wales).equals(((MapManager.MapInfo) list.getAdapter().getItem(wales)).name)) wales++;
        // The row is found by its MapInfo name rather than a fixed position, so the test does not
        // depend on the list's order.
        clickRow(list, wales);
        Intent other = shadowOf(map).getNextStartedActivity();
        // Picking Wales starts an offline map intent for it, marked as from the map manager,
        // stores it as current and closes this map.
        assertEquals("/wales.map", other.getStringExtra("mapName"));
        assertTrue(other.getBooleanExtra("from_mapman", false));
        assertEquals("/wales.map", prefs().getString("mapName", null));
        assertTrue(map.isFinishing());
        // (51.3 + 53.4) / 2 = 52.35 and (-4.8 + -2.6) / 2 = -3.7, so Wales opens at its centre, at
        // zoom 5.
        assertCentre(open(other).get(), 52.35, -3.7, 5);
    }
}
