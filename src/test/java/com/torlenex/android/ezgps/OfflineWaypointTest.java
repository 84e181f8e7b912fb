/*
 * Robolectric tests for the screen that saves the map centre as a waypoint. writeMap writes a tiny
 * mapsforge file, and controller reaches the screen the way a user does, by handing picked-map
 * extras to AddWaypointHost and launching the intent it starts. saveAs drives the naming dialog.
 * waypoints gives the WAYPOINTS table on the shared database, so tests can seed rows before the
 * screen reads them; closeDatabase closes that database after every test. The tests check the
 * stored row, refusal of a taken name, the purchase prompt once six waypoints exist, and a trail's
 * bubble after a recreate.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.AddWaypointHost;
import com.torlenex.android.ezgps.Activities.OfflineVectorMapCreateWaypoint;
import com.torlenex.android.ezgps.Activities.PurchaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineWaypointTest {

    @After
    public void closeDatabase() {
        // Runs after every test, so the connection opened through DatabaseHolder does not stay
        // open into the next test.
        DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    // A mapsforge map (version 3) of 46.0-46.1 N, 7.2-7.3 E: one zoom interval, every tile empty.
    static void writeMap(File file) throws IOException {
        int zoom = 8;
        // Counts the zoom-8 tiles covering the box as columns times rows; Y grows southward, so
        // 46.0 gives the larger tile Y.
        long tiles = (MercatorProjection.longitudeToTileX(7.3, (byte) zoom) - MercatorProjection.longitudeToTileX(7.2, (byte) zoom) + 1)
                * (MercatorProjection.latitudeToTileY(46.0, (byte) zoom) - MercatorProjection.latitudeToTileY(46.1, (byte) zoom) + 1);
        // Counts the header bytes that follow the header-size int: version 4, file size 8, date 8,
        // box 16, tile size 2, projection 9, flags 1, tag counts 4 and one 19-byte zoom interval,
        // 72 in total.
        int headerSize = 72;
        // The 20-byte magic string plus the 4-byte header size come first, so the one sub-file
        // starts at byte 96.
        long start = 24 + headerSize;
        // Each index entry is 5 bytes; a box of 2 tiles would give 10 index bytes and a file of
        // 106 bytes.
        long indexSize = 5 * tiles;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("mapsforge binary OSM");
        out.writeInt(headerSize);
        out.writeInt(3);
        // The file-size field must equal the total bytes written, which end where the tile index
        // ends.
        out.writeLong(start + indexSize);
        // Fills the map date field, in milliseconds.
        out.writeLong(1500000000000L);
        // Bounding box in microdegrees: minimum latitude, minimum longitude, maximum latitude,
        // maximum longitude.
        out.writeInt(46000000); out.writeInt(7200000); out.writeInt(46100000); out.writeInt(7300000);
        out.writeShort(256);
        // Length-prefixed projection name; "Mercator" is 8 characters.
        out.writeByte(8); out.writeBytes("Mercator");
        out.writeByte(0); // no optional fields
        out.writeShort(0); out.writeShort(0); // no POI or way tags
        // One zoom interval: base zoom 8, minimum zoom 0, maximum zoom 21.
        out.writeByte(1); out.writeByte(zoom); out.writeByte(0); out.writeByte(21);
        out.writeLong(start); out.writeLong(indexSize);
        for (int i = 0; i < tiles; i++) { // each tile starts where the index ends, so all are empty
            // A zero high byte followed by the int gives a 5-byte offset equal to the index size,
            // relative to the sub-file start.
            out.writeByte(0); out.writeInt((int) indexSize);
        }
        // The bytes are built in memory first, then written in one go; try-with-resources closes
        // the stream.
        try (FileOutputStream f = new FileOutputStream(file)) {
            bytes.writeTo(f);
        }
    }

    // Opened by AddWaypointHost when a map is picked in MapSelectDialog on its map tab.
    static OfflineVectorMapCreateWaypoint open() throws IOException {
        return controller().get();
    }

    static ActivityController<OfflineVectorMapCreateWaypoint> controller() throws IOException {
        // Writes the map into the app's external Maps folder, under the name the extras below
        // refer to.
        writeMap(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Maps"), "alps.map"));
        Intent picked = new Intent(); // MapSelectDialog's extras
        picked.putExtra("mapName", "/alps.map");
        picked.putExtra("myLatitude", -999.0);
        picked.putExtra("myLongitude", -999.0);
        picked.putExtra("from_mapman", true);
        // setup runs the host through create, start and resume before it gets the extras.
        AddWaypointHost host = Robolectric.buildActivity(AddWaypointHost.class).setup().get();
        host.handleIntent(picked);
        // Robolectric records the intent the host starts instead of launching it, so the test can
        // check its target and build the screen from it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(OfflineVectorMapCreateWaypoint.class.getName(), intent.getComponent().getClassName());
        ActivityController<OfflineVectorMapCreateWaypoint> controller = Robolectric.buildActivity(OfflineVectorMapCreateWaypoint.class, intent).setup();
        // Fails early if the screen finished itself during setup.
        assertFalse(controller.get().isFinishing());
        return controller;
    }

    static Dialog saveAs(OfflineVectorMapCreateWaypoint screen, String name) {
        screen.findViewById(R.id.save_map_center_button).performClick();
        // The save button is expected to show the naming dialog, which is then the latest dialog.
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.waypoint_name)).setText(name);
        naming.findViewById(R.id.save_waypoint_name_button).performClick();
        // Runs work posted to the main looper, so the save has finished before the caller reads
        // the table.
        shadowOf(Looper.getMainLooper()).idle();
        return naming;
    }

    static SQLiteDatabase waypoints() {
        SQLiteDatabase db = DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
        // The column order matters, because the tests insert rows positionally.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        return db;
    }

    @Test
    public void theMapCentreIsSavedAsANamedWaypoint() throws IOException {
        OfflineVectorMapCreateWaypoint screen = open();
        saveAs(screen, "Camp (upper)");

        Cursor row = waypoints().rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, Address FROM WAYPOINTS", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Camp _upper_", row.getString(0));
        // The map opens on its centre.
        assertEquals(46.05, row.getDouble(1), 1e-6);
        assertEquals(7.25, row.getDouble(2), 1e-6);
        // An altitude of -9999 and the address "noaddress" are the values expected when the map
        // centre is saved.
        assertEquals(-9999, row.getDouble(3), 0);
        assertEquals("noaddress", row.getString(4));
        row.close();
    }

    @Test
    public void aNameInUseIsRefused() throws IOException {
        waypoints().execSQL("INSERT INTO WAYPOINTS VALUES ('Camp', 1, 1, -9999, 0, 'noaddress')");
        OfflineVectorMapCreateWaypoint screen = open();
        Dialog naming = saveAs(screen, "Camp");

        // A refused name leaves the naming dialog open.
        assertTrue(naming.isShowing());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        assertEquals(screen.getString(R.string.name_exists), msg.getText().toString());
        // Only the seeded row exists, so nothing was written.
        assertEquals(1, DatabaseUtils.queryNumEntries(waypoints(), "WAYPOINTS"));
    }

    @Test
    public void theSeventhWaypointLeadsToPurchaseApp() throws IOException {
        for (int i = 0; i < 6; i++)
            waypoints().execSQL("INSERT INTO WAYPOINTS VALUES (?, 1, 1, -9999, 0, 'noaddress')", new Object[]{"wp" + i});
        OfflineVectorMapCreateWaypoint screen = open();
        screen.findViewById(R.id.save_map_center_button).performClick();

        // With six stored, the save button is expected to show a dialog with a purchase button
        // instead of the naming dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button).performClick();
        assertEquals(PurchaseApp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTrailKeptOverARestartShowsItsBubbleOnATap() throws IOException {
        // Runs AsyncTask background work at once on the calling thread, so the trail loads during
        // the idles below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SQLiteDatabase db = waypoints();
        // A recording named Ridge whose points are kept in table T1.
        db.execSQL("CREATE TABLE AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER)");
        db.execSQL("INSERT INTO AllRecordings VALUES ('Ridge', 'T1', 0, 100, 60000)");
        db.execSQL("CREATE TABLE T1 (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER)");
        // Both points lie inside the 46.0-46.1 N, 7.2-7.3 E map box.
        db.execSQL("INSERT INTO T1 VALUES ('Ridge', 'T1', 46.04, 7.24, 0, 1000, 0), ('Ridge', 'T1', 46.06, 7.26, 0, 2000, 0)");
        ActivityController<OfflineVectorMapCreateWaypoint> controller = controller();
        controller.get().showHideTrails(null); // the Tracks button
        shadowOf(Looper.getMainLooper()).idle();
        ListView trails = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // getView builds the first row so there is a view to pass to the click.
        trails.performItemClick(trails.getAdapter().getView(0, null, trails), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate(); // the screen turned: it loads the trail itself
        shadowOf(Looper.getMainLooper()).idle();
        // recreate makes a new activity instance, so the screen is fetched again.
        OfflineVectorMapCreateWaypoint screen = controller.get();
        Point start = new Point();
        // Passing false asks for pixel coordinates from the view's top-left corner, not relative
        // to its centre.
        screen.vtmMap.viewport().toScreenPoint(new GeoPoint(46.04, 7.24), false, start);
        // Taps 5 pixels above the trail's first point; the down at 0 ms and the up at 50 ms make a
        // short tap.
        screen.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) start.x, (float) start.y - 5, 0));
        screen.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, (float) start.x, (float) start.y - 5, 0));
        // Advances the clock one second, so delayed tap handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        int bubbles = 0;
        for (Layer layer : screen.vtmMap.layers())
            if (layer instanceof OfflineVectorMapCreateWaypoint.WaypointMarkerItem) bubbles++;
        assertEquals(1, bubbles);
    }
}
