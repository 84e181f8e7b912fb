/*
 * Robolectric tests of the add-waypoint screen, which each test opens fresh through Main's add
 * button. Each test drives one tab by clicking views: the current position, a map pick,
 * degree-minute-second entry or UTM entry. It reads the resulting dialogs and toasts through
 * shadows and checks the WAYPOINTS table in the app database directly. The shared helpers are
 * idle, which drains the main looper; name, which answers the naming dialog; and assertSaved and
 * assertRefused, which pin the single saved row and the duplicate-name rule. Setup runs AsyncTask
 * work inline and grants fine location, and each test closes the DatabaseHolder database
 * afterwards.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.SearchView;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.AddWaypointHost;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.OfflineVectorMapCreateWaypoint;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.Activities.SearchableActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddWaypointTest {

    /**
     * Kept so a test can pause and resume the host, as the format loop does, and not just read the
     * activity.
     */
    private ActivityController<AddWaypointHost> controller;
    private AddWaypointHost host;

    @Before
    public void openFromMain() {
        // AsyncTask work then runs at once on the calling thread, so its results are in place when
        // a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before open so both activities see the permission from their first lifecycle
        // calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
    }

    // Main's add-waypoint button opens the host on its first tab.
    private void open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_add_waypoint).performClick();
        // The host is built from the intent Main actually started, so it gets the same extras Main
        // sets.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(AddWaypointHost.class, intent).setup();
        host = controller.get();
        // Drains work that setup posted before any test looks at the views.
        idle();
    }

    @After
    public void closeDatabase() {
        DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    private static void idle() {
        // Runs only tasks already due; delayed work needs idleFor, as pick and the marker step
        // use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tab(int position) {
        ((ViewGroup) host.findViewById(R.id.tabs)).getChildAt(position).performClick();
        // Drains the looper so the pager has switched before page looks for the visible child;
        // positions 1, 2 and 3 are the map, degree and UTM tabs in these tests.
        idle();
        return page();
    }

    // The page on screen.
    private View page() {
        // Returns the first visible child, or null when none is visible.
        ViewGroup pager = host.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE)
                return pager.getChildAt(i);
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        // Throws NullPointerException when no dialog has been shown, which fails the calling test.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void name(String name) {
        // The tests show the saved name with parentheses turned into underscores, so "Home
        // (front)" is stored as "Home _front_".
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.waypoint_name)).setText(name);
        naming.findViewById(R.id.save_waypoint_name_button).performClick();
        idle();
    }

    /**
     * Lets tests insert rows before the app has made the table, and IF NOT EXISTS avoids an error
     * when it already exists; the VALUES lists below follow this column order.
     */
    private static final String WAYPOINTS = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)";

    private static SQLiteDatabase db() {
        return DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
    }

    // The one row saved, with the toast that told of it.
    private void assertSaved(String name, double latitude, double longitude, double altitude) {
        // Exactly one row is expected, because each test starts from an empty table.
        Cursor row = db().rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, Address FROM WAYPOINTS", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(name, row.getString(0));
        assertEquals(latitude, row.getDouble(1), 1e-6);
        assertEquals(longitude, row.getDouble(2), 1e-6);
        // Compared with no tolerance: the tests expect -9999 for position, map and degree saves,
        // and -1000 for UTM saves.
        assertEquals(altitude, row.getDouble(3), 0);
        assertEquals("noaddress", row.getString(4));
        row.close();
        assertEquals(host.getString(R.string.location_saved), ShadowToast.getTextOfLatestToast());
    }

    // The same name a second time.
    private void assertRefused(String name) {
        name(name);
        // The naming dialog reports the clash, and the table still holds the first row alone.
        assertEquals(host.getString(R.string.name_exists), dialogText(R.id.msg));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "WAYPOINTS"));
    }

    @Test
    public void theCurrentPositionInEachFormatIsSaved() {
        View page = page();
        page.findViewById(R.id.save_button).performClick();
        // Before any fix is fed, save only asks the user to wait.
        assertEquals(host.getString(R.string.wait_for_satellites), dialogText(R.id.msg));

        // Pairs each coordinate_pref value with the expected start of the report; 0.12 degrees is
        // 7.2 minutes, and 0.2 minutes is 12 seconds, hence "-0:7:12".
        String[][] shown = {{"deg", "Latitude 51.5\u00B0\nLongitude -0.12\u00B0"}, {"degmin", "Latitude 51:30\nLongitude -0:7.2"},
                {"degminsec", "Latitude 51:30:0\nLongitude -0:7:12"}, {"utm", "UTM\n30 N 699889"},
                {"mgrs", "MGRS\n30UXC 99890 09362"}, {"osgr", "OSGS\n179571, 530591\nTQ 30591 79571"}};
        for (String[] format : shown) {
            PreferenceManager.getDefaultSharedPreferences(host).edit().putString("coordinate_pref", format[0]).commit();
            // The pause and resume between formats are what the loop relies on to show the newly
            // committed preference.
            controller.pause().resume();
            GpsStatsTest.feed(host, GpsStatsTest.fix(51.5, -0.12));
            // The actual report text is the failure message, so a mismatch shows what was drawn.
            assertTrue(text(page, R.id.coord_report), text(page, R.id.coord_report).startsWith(format[1]));
        }
        assertEquals("+/- 5.0 m\n(WGS84)", text(page, R.id.accuracy_report));

        page.findViewById(R.id.save_button).performClick();
        name("Home (front)");
        // The saved position is the last fix fed, 51.5, -0.12.
        assertSaved("Home _front_", 51.5, -0.12, -9999);
        page.findViewById(R.id.save_button).performClick();
        assertRefused("Home (front)");
    }

    // The map the tab draws on.
    private GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    // The create button drops a marker at the map centre once its animation has run.
    private static void pick(View page) {
        page.findViewById(R.id.button).performClick();
        // Three seconds of looper time let the delayed marker drop finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void aPointPickedOnTheMapIsSaved() {
        // With no active network the map tab warns that the map needs the internet, yet the test
        // still gets a map to pick on.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View page = tab(1);
        assertEquals(host.getString(R.string.map_requires_internet), dialogText(R.id.msg));
        GoogleMap map = map();
        // Centring the camera here makes the pick, and so the saved row, land on 46.5, 7.5.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 7.5), 12));

        pick(page);
        page.findViewById(R.id.save_button).performClick();
        name("Peak (north)");
        assertSaved("Peak _north_", 46.5, 7.5, -9999);
        // Saving removes the picked marker from the map.
        assertTrue(map.markers.isEmpty());
        pick(page);
        page.findViewById(R.id.save_button).performClick();
        assertRefused("Peak (north)");

        // Back with the pick unsaved asks first; leaving the tab discards the pick.
        back(host);
        // Pressing back with an unsaved pick asks to press save, and the host stays open.
        assertEquals(host.getString(R.string.push_save_button), dialogText(R.id.msg));
        assertFalse(host.isFinishing());
        // Closing the question keeps the pick, so its marker is still on the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals(1, map.markers.size());
        tab(2);
        // Switching to another tab discards the pick; after that, back finishes the host.
        assertTrue(map.markers.isEmpty());
        back(host);
        assertTrue(host.isFinishing());
    }

    @Test
    @Config(shadows = SearchablesFromManifest.class)
    public void theMapTabTools() {
        View page = tab(1);
        GoogleMap map = map();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 7.5), 12));

        // A tile map from the layers popup, with its credits; the choice is kept.
        page.findViewById(R.id.map_layers_button_create_location).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.openstreetmap, 0);
        assertEquals(1, map.tileOverlays.size());
        // The tile overlay replaces the base map, whose type is then 0, and the choice is stored
        // as map_type 6 (1 is only the default used when nothing is stored).
        assertEquals(0, map.mapType);
        assertEquals("\u00A9 OpenStreetMap contributors", text(page, R.id.credits));
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(host).getInt("map_type", 1));

        // The drafting tool measures from the fix to the map centre.
        GpsStatsTest.feed(host, GpsStatsTest.fix(46.5, 7.4));
        page.findViewById(R.id.tripod_button).performClick();
        // The fix is at 46.5, 7.4 and the centre at 46.5, 7.5; 0.1 degrees of longitude times
        // 111.195 km times cos 46.5 degrees gives about 7.65 km.
        assertEquals("7.65 km", text(page, R.id.drafting_report));

        // Saved waypoints shown, then hidden.
        db().execSQL(WAYPOINTS);
        // The row must exist before the button is pressed, so the waypoints shown include it.
        db().execSQL("INSERT INTO WAYPOINTS VALUES ('Hut', 46.51, 7.51, -9999, 0, 'noaddress')");
        page.findViewById(R.id.show_hide_markers_button).performClick();
        // One second of looper time lets the markers load; afterwards the progress bar is gone
        // from the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Marker hut = map.markers.get(map.markers.size() - 1);
        assertEquals("Hut", hut.getTitle());
        assertNull(page.findViewById(R.id.progress_bar));
        page.findViewById(R.id.show_hide_markers_button).performClick();
        // A second press hides the markers that were shown, without removing them.
        assertFalse(hut.visible);

        // A recorded track drawn from the trails dialog.
        db().execSQL("CREATE TABLE AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER)");
        db().execSQL("INSERT INTO AllRecordings VALUES ('Ridge', 'T1', 0, 100, 60000)");
        db().execSQL("CREATE TABLE T1 (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER)");
        db().execSQL("INSERT INTO T1 VALUES ('Ridge', 'T1', 46.49, 7.49, 0, 1000, 0), ('Ridge', 'T1', 46.5, 7.5, 0, 2000, 100)");
        page.findViewById(R.id.add_trails_button).performClick();
        idle();
        ListView trails = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Choosing the first recording draws its points as one polyline, in the rows' order.
        trails.performItemClick(trails.getAdapter().getView(0, null, trails), 0, 0);
        idle();
        Polyline trail = map.polylines.get(map.polylines.size() - 1);
        assertEquals(2, trail.points.size());
        assertEquals(46.49, trail.points.get(0).latitude, 0);
        assertEquals(7.5, trail.points.get(1).longitude, 0);

        // The search box opens the search dialog, which sends its query to SearchableActivity.
        page.findViewById(R.id.search_holder).performClick();
        idle();
        Dialog search = ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(host.getResources().getIdentifier("search_view", "id", "android"))).setQuery("Zermatt", true);
        Intent query = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, query.getAction());
        assertEquals(SearchableActivity.class.getName(), query.getComponent().getClassName());
        assertEquals("Zermatt", query.getStringExtra(SearchManager.QUERY));
    }

    private static void dms(View page, String... values) {
        // Filled in this order: latitude degrees, minutes and seconds, then longitude degrees,
        // minutes and seconds.
        int[] fields = {R.id.lat_deg_value, R.id.lat_min_value, R.id.lat_sec_value, R.id.lon_deg_value, R.id.lon_min_value, R.id.lon_sec_value};
        for (int i = 0; i < fields.length; i++)
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        page.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void degreesMinutesSecondsAreSaved() {
        View page = tab(2);
        dms(page, "51", "30", "26", "-0", "7", "39");
        name("Tower");
        // 51 + 30/60 + 26/3600 = 51.507222; the sign of "-0" applies to the whole value, so -(7/60
        // + 39/3600) = -0.1275.
        assertSaved("Tower", 51.507222, -0.1275, -9999);
        // The fields are cleared after a save.
        assertEquals("", text(page, R.id.lat_deg_value));
        dms(page, "51", "30", "26", "-0", "7", "39");
        assertRefused("Tower");
    }

    @Test
    public void degreesMinutesSecondsOutOfRangeAreRefused() {
        View page = tab(2);
        // In order: empty latitude, 91 degrees, 61 minutes, -1 seconds, 181 degrees longitude, 61
        // longitude minutes, 61 longitude seconds, the non-number "7e", 90 degrees 30 minutes past
        // the pole, and -180 degrees plus 1 second.
        String[][] refused = {{"", "", "", "7", "", ""}, {"91", "", "", "7", "", ""}, {"45", "61", "", "7", "", ""},
                {"45", "", "-1", "7", "", ""}, {"45", "", "", "181", "", ""}, {"45", "", "", "7", "61", ""},
                {"45", "", "", "7", "", "61"}, {"45", "", "", "7e", "", ""}, {"90", "30", "", "7", "", ""},
                {"45", "", "", "-180", "", "1"}};
        // Counting the shown dialogs proves that each input opens a new dialog, rather than the
        // test reading a stale one.
        int shown = ShadowDialog.getShownDialogs().size();
        for (String[] input : refused) {
            dms(page, input);
            assertEquals(++shown, ShadowDialog.getShownDialogs().size());
            assertEquals(String.join(" ", input), host.getString(R.string.invalid_coordinates), dialogText(R.id.title));
        }
        // Minutes and seconds may be left out.
        dms(page, "-90", "", "", "180", "", "");
        name("Pole");
        assertSaved("Pole", -90, 180, -9999);
    }

    private static void utm(View page, String zone, String easting, String northing) {
        ((EditText) page.findViewById(R.id.utm_zone_value)).setText(zone);
        ((EditText) page.findViewById(R.id.utm_easting_value)).setText(easting);
        ((EditText) page.findViewById(R.id.utm_northing_value)).setText(northing);
        page.findViewById(R.id.save_utm_coordinates).performClick();
    }

    @Test
    public void aUtmReferenceIsSaved() {
        View page = tab(3);
        utm(page, "32T", "500000", "5150000");
        name("Pass");
        // Zone 32's central meridian is 32 × 6 − 183 = 9 degrees, and an easting of 500000 lies on
        // it, so the longitude is exactly 9.0.
        assertSaved("Pass", 46.503570, 9.0, -1000);
        utm(page, "32T", "500000", "5150000");
        assertRefused("Pass");
    }

    @Test
    public void utmInputRules() {
        View page = tab(3);
        // In order: no band letter, the band before the number, empty easting, empty northing,
        // letter O in the easting, and zone 99; UTM errors come as a toast, not a dialog.
        String[][] refused = {{"32", "500000", "5150000"}, {"T32", "500000", "5150000"}, {"32T", "", "5150000"},
                {"32T", "500000", ""}, {"32T", "5OOOOO", "5150000"}, {"99T", "500000", "5150000"}};
        for (String[] input : refused) {
            // Reset so a toast left from the previous input cannot satisfy the check.
            ShadowToast.reset();
            utm(page, input[0], input[1], input[2]);
            assertEquals(String.join(" ", input), host.getString(R.string.invalid_coordinates), ShadowToast.getTextOfLatestToast());
        }
        // Bands C to M, in either case, lie south of the equator.
        utm(page, "33h", "500000", "6000000");
        name("Cape");
        // Zone 33's central meridian is 15 degrees, and a lowercase band h is taken as south, so
        // northing 6000000 gives a negative latitude.
        assertSaved("Cape", -36.144718, 15.0, -1000);
    }

    @Test
    public void anOfflineMapChosenOnTheMapTabOpensForAPick() throws Exception {
        // Mounted storage lets the app list the map file written into the first Maps folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMaps.write(new File(host.getExternalFilesDirs("Maps")[0], "england.map"), 51.4, -0.2, 51.6, 0.0);
        View page = tab(1);
        GoogleMap map = map();
        page.findViewById(R.id.map_layers_button_create_location).performClick();
        Menu layers = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        layers.performIdentifierAction(R.id.openstreetmap, 0);
        layers.performIdentifierAction(R.id.offline_maps, 0);
        // The online map stays as it was under the chooser.
        assertEquals(1, map.tileOverlays.size());

        ListView maps = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        maps.performItemClick(maps.getAdapter().getView(0, null, maps), 0, 0);
        Activity screen = TracksTest.follow(host, OfflineVectorMapCreateWaypoint.class);
        assertFalse(screen.isFinishing());
        // The map is passed as its path under the Maps folder, with a leading slash.
        assertEquals("/england.map", screen.getIntent().getStringExtra("mapName"));
    }

    @Test
    public void theSeventhWaypointAsksToUpgradeUntilBought() throws Exception {
        // Six rows already exist, so the next save on any tab reaches the waypoint limit.
        db().execSQL(WAYPOINTS);
        for (int i = 0; i < 6; i++)
            db().execSQL("INSERT INTO WAYPOINTS VALUES (?, 1, 1, -9999, 0, 'noaddress')", new Object[]{"wp" + i});
        // Save buttons by tab index; the UTM tab shows the purchase dialog even with its fields
        // empty.
        int[] save = {R.id.save_button, R.id.save_button, R.id.save_button, R.id.save_utm_coordinates};
        GpsStatsTest.feed(host, GpsStatsTest.fix(51.5, -0.12));
        Intent purchase = null;
        for (int t = 0; t < 4; t++) {
            tab(t).findViewById(save[t]).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button).performClick();
            purchase = shadowOf(host).getNextStartedActivity();
            assertEquals(PurchaseApp.class.getName(), purchase.getComponent().getClassName());
        }

        // The store is built from the last purchase intent, given a purchased, unacknowledged
        // purchase, and then taken down.
        ActivityController<PurchaseApp> store = Robolectric.buildActivity(PurchaseApp.class, purchase).setup();
        idle();
        BillingClient.deliverPurchase(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":false}", ""));
        store.pause().stop().destroy();

        // A buyer passes on every tab.
        open();
        GpsStatsTest.feed(host, GpsStatsTest.fix(51.5, -0.12));
        for (int t = 0; t < 4; t++) {
            View page = tab(t);
            // The UTM tab now checks its input, so it needs a valid reference.
            if (t == 3)
                utm(page, "32T", "500000", "5150000");
            else
                page.findViewById(save[t]).performClick();
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button));
        }
        // Only the latest naming dialog, from the UTM tab, is answered, so exactly one row is
        // added to the six.
        name("Seventh");
        assertEquals(7, DatabaseUtils.queryNumEntries(db(), "WAYPOINTS"));
    }
}
