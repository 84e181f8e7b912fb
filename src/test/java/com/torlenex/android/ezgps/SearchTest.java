/*
 * Tests the search screen, opened by an ACTION_SEARCH intent carrying the query. Answers come from
 * the PlacesGeocoder shadow, or, when it reports no geocoder, from a local HTTP server named in
 * the "geocode_url" preference. The list shows a heading and then one row per place. Tapping a row
 * writes a WAYPOINTS row and finishes the screen; with six waypoints already stored it writes none
 * and offers an upgrade instead. The shadow's static places and present flag are shared by all
 * tests, so they are reset before each test.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.Activities.SearchableActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class SearchTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTask work runs at once on the calling thread, so results exist by the time search
        // idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These fields are static, so places added by one test would otherwise answer the next
        // test's queries.
        PlacesGeocoder.places.clear();
        PlacesGeocoder.present = true;
    }

    @After
    public void closeDatabase() {
        // Closes the database handle that DatabaseHolder hands to both the screen and the tests.
        DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    static SearchableActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        // Delivers the results the screen posts to the main thread before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    private static ListView list(SearchableActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        // Gives the list a size with a 480 by 800 layout pass, so its rows can be built and
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static int waypoints() {
        Cursor cursor = DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).rawQuery("SELECT * FROM WAYPOINTS", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aFoundPlaceIsSavedAsAWaypoint() {
        PlacesGeocoder.places.add(place("Trafalgar Square, London", 51.508, -0.128));
        PlacesGeocoder.places.add(place("Trafalgar, Spain", 36.18, -6.03));
        SearchableActivity activity = search("trafalgar square");

        ListView list = list(activity);
        // A heading, then one row a place.
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the first place, just after the heading at position 0.
        assertEquals("Trafalgar Square, London", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rowlayout)).getText().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Cursor row = DatabaseHolder.getDatabase(activity).rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE FROM WAYPOINTS", null);
        assertTrue(row.moveToFirst());
        // The comma in the address line is stored as an underscore: "Trafalgar Square, London"
        // becomes "Trafalgar Square_ London".
        assertEquals("Trafalgar Square_ London", row.getString(0));
        assertEquals(51.508, row.getDouble(1), 1e-6);
        assertEquals(-0.128, row.getDouble(2), 1e-6);
        // A place found by search has no altitude and is stored as -9999, the same value the
        // upgrade test writes for its rows.
        assertEquals(-9999, row.getDouble(3), 0);
        row.close();
        // The screen closes itself once the waypoint is saved.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAGeocoderTheWebServiceAnswers() throws Exception {
        PlacesGeocoder.present = false;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geocode", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only a query containing address=nowhere gets an empty result list; any other query
            // gets the single Barcelona result.
            String body = query.contains("address=nowhere")
                    ? "{\"results\":[]}"
                    : "{\"results\":[{\"formatted_address\":\"Plaça de Catalunya, Barcelona\",\"geometry\":{\"location\":{\"lat\":41.387,\"lng\":2.17}}}]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // commit writes synchronously, so the search below reads this URL. The query is
            // appended after "address=".
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("geocode_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode?address=").commit();
            SearchableActivity found = search("plaça de catalunya");
            ListView list = list(found);
            assertEquals("Plaça de Catalunya, Barcelona", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rowlayout)).getText().toString());

            search("nowhere");
            // An empty result list ends in the invalid-address toast rather than a list.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void theSeventhWaypointAsksToUpgrade() {
        SQLiteDatabase db = DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
        // Creates the table only if it is missing, with the columns the inserts below fill.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        for (int i = 0; i < 6; i++)
            db.execSQL("INSERT INTO WAYPOINTS VALUES (?, 1, 1, -9999, 0, 'noaddress')", new Object[]{"wp" + i});
        PlacesGeocoder.places.add(place("Trafalgar Square, London", 51.508, -0.128));
        SearchableActivity activity = search("trafalgar square");
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Six waypoints are the limit: the seventh tap saves nothing.
        assertEquals(6, waypoints());

        // The upgrade prompt is the latest dialog, and its purchase button must open the purchase
        // screen.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.purchase_button).performClick();
        assertEquals(PurchaseApp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
