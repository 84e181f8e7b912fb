/*
 * Follows Main's Waypoints button through to LocationList and then to a map screen. It seeds two
 * waypoint rows and checks they are listed by name and formatted time. A tap on one must send that
 * waypoint and the last fix fed to Main to the map. The same tap opens Map by default, and
 * OfflineVectorMap with its file name once a map category and map name are stored in preferences.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.torlenex.android.ezgps.Activities.LocationList;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** Main's Waypoints button: the saved waypoints listed, a tap shows one on the chosen map. */
@RunWith(RobolectricTestRunner.class)
public class LocationListTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        // Closes the database DatabaseHolder handed out, once each test has finished with it.
        DatabaseHolder.getDatabase(app).close();
    }

    @Test
    public void savedWaypointsAreListedAndOpenOnTheMap() {
        SQLiteDatabase db = DatabaseHolder.getDatabase(app);
        // The column order here fixes the meaning of the positional VALUES in the inserts below:
        // name, latitude, longitude, altitude, time in epoch milliseconds, address.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        db.execSQL("INSERT INTO WAYPOINTS VALUES (?,?,?,?,?,'noaddress')", new Object[]{"Cabin", 46.5, 7.9, 1200, 1700000000000L});
        db.execSQL("INSERT INTO WAYPOINTS VALUES (?,?,?,?,?,'noaddress')", new Object[]{"Lake", 46.7, 7.6, 560, 1710000000000L});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.6);
        fix.setLongitude(7.7);
        // The fix 46.6, 7.7 fed to Main is what later arrives in the map intent as myLatitude and
        // myLongitude.
        GpsStatsTest.feed(main, fix);

        main.findViewById(R.id.main_waypoints).performClick();
        // LocationList is built from the very intent Main's button started, so any extras Main
        // adds reach it.
        LocationList list = Robolectric.buildActivity(LocationList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DateFormat format = DateFormat.getDateTimeInstance();
        // Rows read "name date" in insertion order, with the date formatted by the default
        // locale's date-time format, so the expected strings use the same DateFormat.
        assertEquals(List.of("Cabin " + format.format(new Date(1700000000000L)), "Lake " + format.format(new Date(1710000000000L))),
                MapManagerTest.rows(MapManagerTest.list(list, R.id.list_view)));

        MapManagerTest.tap(MapManagerTest.list(list, R.id.list_view), "Lake");
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals("Lake", map.getStringExtra("waypointName"));
        assertEquals(46.7, map.getDoubleExtra("waypointLat", 0), 1e-9);
        assertEquals(7.6, map.getDoubleExtra("waypointLon", 0), 1e-9);
        assertEquals(1710000000000L, map.getLongExtra("waypointDate", 0));
        assertEquals(46.6, map.getDoubleExtra("myLatitude", 0), 1e-9);
        assertEquals(7.7, map.getDoubleExtra("myLongitude", 0), 1e-9);

        // With a category of 2 and a stored map name, tapping a waypoint opens the offline map
        // with that file instead of Map.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map_category", 2).putString("mapName", "/alps.map").commit();
        MapManagerTest.tap(MapManagerTest.list(list, R.id.list_view), "Cabin");
        Intent offline = shadowOf(list).getNextStartedActivity();
        assertEquals(OfflineVectorMap.class.getName(), offline.getComponent().getClassName());
        assertEquals("/alps.map", offline.getStringExtra("mapName"));
        assertEquals("Cabin", offline.getStringExtra("waypointName"));
    }
}
