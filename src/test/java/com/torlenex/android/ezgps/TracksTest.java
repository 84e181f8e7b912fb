/*
 * Drives the track list as a user would, from Main's "My tracks" button through the record button,
 * the naming dialog, the recording service, the list rows, sorting, renaming, deleting and opening
 * a track on a map. Each test checks both the screen and the SQLite tables behind it: one
 * AllRecordings row per track plus a points table named after it. Time on the main looper only
 * moves when a test idles it, so delayed work such as the list's refresh and the service's
 * watchdog runs at known moments. The database handle is closed after each test.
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
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.Activities.TrackList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * Built once per test; reopen clicks on it again to get a fresh list.
     */
    private Main main;
    /**
     * Replaced by every reopen, so helpers always act on the latest list screen.
     */
    private TrackList list;

    @Before
    public void openFromMain() {
        // Granted before any screen is built, so every test runs with fine location permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(Main.class).setup().get();
        reopen();
    }

    @After
    public void closeDatabase() {
        // The same handle serves seed, query and the app, and is closed here after each test.
        DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    // Back to Main and "My tracks" again: the list is read anew.
    private void reopen() {
        // The click only queues an intent; follow builds the screen it names.
        main.findViewById(R.id.main_tracks).performClick();
        list = (TrackList) follow(main, TrackList.class);
    }

    // The screen an activity asked for, built from its intent.
    static Activity follow(Activity from, Class<? extends Activity> expected) {
        // Pops the next queued start; a start for another class fails the equality check below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs work the new screen posted while starting, such as loading its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void tapFab() {
        list.findViewById(R.id.fab).performClick();
        // One second lets delayed work after the tap run before the caller reads the dialog it
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Taps the record button, names the track and saves; returns the service start it asked for.
    private Intent record(String name) {
        tapFab();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edit_txt)).setText(name);
        naming.findViewById(R.id.save_button).performClick();
        // Null when the save was refused and no service was asked for; some tests assert exactly
        // that.
        return shadowOf(list).getNextStartedService();
    }

    // The system runs the service TrackList asked for and lists it as running.
    private ServiceController<RecordingService> run(Intent start) {
        // Creates the service from the list's intent and delivers it one start command with flags
        // 0 and start id 1.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(list, RecordingService.class);
        // Replaces the running-service list, so code that asks the activity manager whether
        // RecordingService runs gets a yes from here on.
        shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return service;
    }

    private void feed(double latitude) {
        // Each fix has the given latitude and a fixed longitude of −0.12, so steps of 0.001 move
        // about 111 m north.
        GpsStatsTest.feed(list, GpsStatsTest.fix(latitude, -0.12));
    }

    // A track recorded earlier: its row in AllRecordings and its table, as the recording service
    // fills it, with points {latitude, longitude, altitude, time, distance}.
    static void seed(String name, String table, long date, double distance, long duration, Object[]... points) {
        SQLiteDatabase db = DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
        // Created only when missing, as the app may have made the table already.
        db.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER)");
        db.execSQL("INSERT INTO AllRecordings VALUES (?,?,?,?,?)", new Object[]{name, table, date, distance, duration});
        // The table name is put straight into the SQL, so seeded names must be plain words.
        db.execSQL("CREATE TABLE " + table + " (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER)");
        for (Object[] point : points)
            db.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?)", new Object[]{name, table, point[0], point[1], point[2], point[3], point[4]});
    }

    private void seed(String name, String table, long date, double distance, long duration) {
        // A single point dated at the track's start and carrying its whole distance, altitude 50.
        seed(name, table, date, distance, duration, new Object[]{51.5, -0.12, 50, date, distance});
    }

    private String query(String sql, String... args) {
        // Try-with-resources closes the cursor even when a read throws.
        try (Cursor c = DatabaseHolder.getDatabase(list).rawQuery(sql, args)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                sb.append(";");
            }
            return sb.toString();
        }
    }

    private boolean tableExists(String table) {
        // Looks the name up in sqlite_master; any row at all means the table exists.
        return !query("SELECT name FROM sqlite_master WHERE name = ?", table).isEmpty();
    }

    // The list's rows exist once it is laid out.
    private ListView rows() {
        // Only rows the ListView has laid out are its children, so posted work runs first.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.recycler_view);
    }

    private String rowText(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows().getChildCount(); i++)
            sb.append(rowText(i, R.id.track_name)).append(";");
        return sb.toString();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.msg)).getText().toString();
    }

    private int fabIcon() {
        // The drawable resource the FAB was last given, which tells recording from idle.
        return shadowOf(((ImageView) list.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    private Dialog tapRow(int row) {
        rows().getChildAt(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startRecordingANamedTrack() {
        // Parentheses become underscores in both names; the table name also loses its spaces.
        Intent start = record("Morning walk (1)");
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        assertEquals("Morningwalk_1_", start.getStringExtra("tableName"));
        assertEquals("Morning walk _1_", start.getStringExtra("trailName"));
        assertTrue(tableExists("Morningwalk_1_"));
        // The row is written when recording starts, with distance and duration still 0.
        assertEquals("Morning walk _1_|Morningwalk_1_|0|0;", query("SELECT Name, TableName, Distance, Duration FROM AllRecordings"));
        assertEquals(R.drawable.stop_record_button, fabIcon());
        assertEquals(list.getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());

        // Another name that comes to the same table name is refused.
        assertNull(record("Morningwalk(1)"));
        assertEquals(list.getString(R.string.route_name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused name left no second row.
        assertEquals("Morning walk _1_;", query("SELECT Name FROM AllRecordings"));

        RecordingService service = run(start).get();
        // The service goes to the foreground with notification id 9 on channel ez_rec_id; tapping
        // the notification opens Main.
        assertEquals(9, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ez_rec_id", notification.getChannelId());
        assertEquals(list.getString(R.string.recording_track), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void batterySaverAndTheFreeLimitComeBeforeTheName() {
        // With battery saver on, the tap shows a warning instead of the naming dialog; its first
        // button opens the system settings.
        shadowOf((PowerManager) list.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        tapFab();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.turn_off_power_saver), message(warning));
        warning.findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());

        shadowOf((PowerManager) list.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
        // Six tracks are accepted; the seventh tap shows the upgrade dialog, whose first button
        // opens PurchaseApp, and no seventh row is added.
        for (int i = 1; i <= 6; i++)
            assertEquals("t" + i, record("t" + i).getStringExtra("tableName"));
        tapFab();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.upgrade_msg), message(upgrade));
        upgrade.findViewById(R.id.button1).performClick();
        assertEquals(PurchaseApp.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(6, Integer.parseInt(query("SELECT COUNT(*) FROM AllRecordings").replace(";", "")));
    }

    @Test
    public void nameToTableNameRules() {
        // A name starting with a digit gets a leading underscore.
        assertEquals("_5krun", record("5k run").getStringExtra("tableName"));
        // The accented letter and the hyphen each become an underscore.
        assertEquals("Caf__walk", record("Café-walk").getStringExtra("tableName"));
        Intent quoted = record("Bob's \"big\" hike, (2)");
        // Apostrophes, double quotes and commas are dropped from both names; the table name also
        // drops spaces.
        assertEquals("Bobs big hike _2_", quoted.getStringExtra("trailName"));
        assertEquals("Bobsbighike_2_", quoted.getStringExtra("tableName"));
        Intent blank = record("   ");
        // A name of only spaces falls back to fixed names for trail and table.
        assertEquals("no_trail", blank.getStringExtra("trailName"));
        assertEquals("no_table", blank.getStringExtra("tableName"));
        // SQLite's table names ignore case, so "bobsbighike_2_" is the same table and is refused.
        assertNull(record("bobs big hike (2)"));
        assertEquals(list.getString(R.string.route_name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A word SQL reserves names a table all the same, and its fixes are recorded there.
        run(record("Group"));
        feed(51.500);
        feed(51.501);
        // The table name is quoted here because Group is reserved in SQL; only the second fix is
        // stored, since the first marks the start.
        assertEquals("Group|Group|51.501;", query("SELECT Name, TableName, Latitude FROM \"Group\""));
    }

    @Test
    public void recordEachFixInTheBackground() {
        RecordingService service = run(record("Walk")).get();
        feed(51.500);
        feed(51.501);
        feed(51.502);
        // The first fix only marks the start; GPS altitude 100 m less the EGM96 geoid height of
        // 46.2 m there; the running distance with each row.
        String[] points = query("SELECT Name, TableName, Latitude, Altitude, PointDistance FROM Walk").split(";");
        // Three fixes give two rows.
        assertEquals(2, points.length);
        String[] second = points[1].split("\\|");
        assertEquals("Walk|Walk|51.502", second[0] + "|" + second[1] + "|" + second[2]);
        assertEquals(53.79, Double.parseDouble(second[3]), 0.01);
        // The distance runs from the first fix: two steps of 0.001° of latitude, about 111 m each.
        assertEquals(222.5, Double.parseDouble(second[4]), 0.1);
        // The same running distance is kept in the default preferences as totalDistance.
        assertEquals(222.5, PreferenceManager.getDefaultSharedPreferences(list).getFloat("totalDistance", 0), 0.1);

        // Thirty seconds past the last fix and past the first back-off of 90 s of uptime, the
        // watchdog drops the updates, then asks for them again three polls later.
        LocationManager lm = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        // Subtracting the fake uptime already spent makes the looper run until uptime reaches
        // exactly 91.5 s, whatever earlier steps advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(91_500 - SystemClock.elapsedRealtime()));
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds and the service listens to GPS again.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
    }

    @Test
    public void stopRecording() {
        ServiceController<RecordingService> service = run(record("Walk"));
        feed(51.500);
        feed(51.501);
        feed(51.502);
        tapFab();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The FAB of a recording track asks for confirmation first; the first button confirms.
        assertEquals(list.getString(R.string.confirm_stop), ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] times = query("SELECT MIN(TIMESTAMP), MAX(TIMESTAMP) FROM Walk").replace(";", "").split("\\|");
        long first = Long.parseLong(times[0]), last = Long.parseLong(times[1]);
        String[] row = query("SELECT Date, Distance, Duration FROM AllRecordings").replace(";", "").split("\\|");
        // The track's date becomes the time of its first point.
        assertEquals(first, Long.parseLong(row[0]));
        assertEquals(222.5, Double.parseDouble(row[1]), 0.1);
        // The duration is the span from the first to the last point time.
        assertEquals(last - first, Long.parseLong(row[2]));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.record_button, fabIcon());

        service.destroy();
        // Destroying the service resets currentTable to no_table and removes it from all location
        // providers.
        assertEquals("no_table", RecordingService.currentTable);
        LocationManager lm = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(service.get()));
    }

    @Test
    public void listTracksLiveAndInEachUnit() {
        // 12345 m shows as 12.35 km; 3 723 000 ms is 3723 s, shown as 01:02:03.
        seed("Hill", "Hill", 1_600_000_000_000L, 12345, 3_723_000);
        reopen();
        run(record("Walk"));
        // The track being recorded is newest, so it comes first under the default newest-first
        // order.
        assertEquals("Walk;Hill;", names());
        assertEquals("Time: 01:02:03", rowText(1, R.id.track_time));
        assertEquals("Distance: 12.35 km", rowText(1, R.id.track_distance));

        // The row being recorded is read again from its points every 5 s; before the first
        // point it keeps its start date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Before any point exists the row keeps the date set at the start, not a time of 0.
        assertFalse(rowText(0, R.id.track_date).contains("1970"));
        feed(51.500);
        feed(51.501);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two fixes 0.001° apart give about 111 m, shown as 0.11 km.
        assertEquals("Distance: 0.11 km", rowText(0, R.id.track_distance));

        list.findViewById(R.id.menu_dots).performClick();
        PopupMenu units = ShadowPopupMenu.getLatestPopupMenu();
        units.getMenu().performIdentifierAction(R.id.us, 0);
        // 12345 m / 1609.344 = 7.67 miles.
        assertEquals("Distance: 7.67 miles", rowText(1, R.id.track_distance));
        units.getMenu().performIdentifierAction(R.id.nautic, 0);
        // 12345 m / 1852 = 6.666 nautical miles, shown with the unit M.
        assertEquals("Distance: 6.666 M", rowText(1, R.id.track_distance));
        units.getMenu().performIdentifierAction(R.id.si, 0);
        assertEquals("Distance: 12.35 km", rowText(1, R.id.track_distance));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void sortByDateDistanceAndNameBothWaysAndRemembered() {
        seed("alpha", "alpha", 1_000, 300, 0);
        seed("Bravo", "Bravo", 3_000, 100, 0);
        seed("charlie", "charlie", 2_000, 200, 0);
        reopen();
        // The default order is newest first: Bravo 3000, charlie 2000, alpha 1000.
        assertEquals("Bravo;charlie;alpha;", names());
        list.findViewById(R.id.sort_by_date).performClick();
        // Sorting by date flips the default, giving oldest first.
        assertEquals("alpha;charlie;Bravo;", names());
        list.findViewById(R.id.sort_by_distance).performClick();
        // The first tap on distance orders longest first (300, 200, 100); the second reverses it.
        assertEquals("alpha;charlie;Bravo;", names());
        list.findViewById(R.id.sort_by_distance).performClick();
        assertEquals("Bravo;charlie;alpha;", names());
        list.findViewById(R.id.sort_by_name).performClick();
        // Names sort ignoring case, so Bravo falls between alpha and charlie; the first tap gives
        // Z to A.
        assertEquals("charlie;Bravo;alpha;", names());
        list.findViewById(R.id.sort_by_name).performClick();
        assertEquals("alpha;Bravo;charlie;", names());
        reopen();
        // The last chosen order is still used after the list is read anew.
        assertEquals("alpha;Bravo;charlie;", names());
    }

    @Test
    public void renameATrack() {
        seed("Hill", "Hill", 1_000, 300, 0);
        reopen();
        tapRow(0).findViewById(R.id.edit_name).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edit_txt)).setText("Big hill");
        naming.findViewById(R.id.save_button).performClick();
        // The new name gives the table Bighill; the old table is gone and its points carry the new
        // name.
        assertEquals("Big hill|Bighill;", query("SELECT Name, TableName FROM AllRecordings"));
        assertFalse(tableExists("Hill"));
        assertEquals("Big hill;", query("SELECT Name FROM Bighill"));
        assertEquals("Big hill;", names());

        // Not while it records.
        run(record("Walk"));
        // Reopened so the list sees the service as running; Walk is newest and comes first.
        reopen();
        tapRow(0).findViewById(R.id.edit_name).performClick();
        assertEquals(list.getString(R.string.cannot_edit_recording), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void deleteATrackBySwipeAndFromItsDialog() {
        seed("alpha", "alpha", 1_000, 300, 0);
        seed("Bravo", "Bravo", 2_000, 100, 0);
        reopen();
        ListView rows = rows();
        // Bravo, dated 2000, is newer than alpha and so is the top row.
        View row = rows.getChildAt(0);
        int y = row.getTop() + row.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // A drag from near the right edge to 10 px over 150 ms counts as a swipe and asks to
        // confirm the delete.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10, y, 0));
        // Confirming removes the row, its AllRecordings entry and its points table.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("alpha;", names());
        assertEquals("alpha;", query("SELECT Name FROM AllRecordings"));
        assertFalse(tableExists("Bravo"));

        // The same delete is reached from the row's dialog.
        tapRow(0).findViewById(R.id.delete_track).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("", names());
        assertEquals("", query("SELECT Name FROM AllRecordings"));
        assertFalse(tableExists("alpha"));
    }

    @Test
    public void showATrackOnTheMap() {
        seed("Hill", "Hill", 1_000, 300, 60_000);
        reopen();
        tapRow(0).findViewById(R.id.map_track).performClick();
        Intent online = shadowOf(list).getNextStartedActivity();
        assertEquals(Map.class.getName(), online.getComponent().getClassName());
        // The online map gets the track's table, name, date, duration and distance as extras.
        assertTrue(online.getBooleanExtra("mapTrack", false));
        assertEquals("Hill", online.getStringExtra("tableName"));
        assertEquals("Hill", online.getStringExtra("trackName"));
        assertEquals(1_000, online.getLongExtra("trackDate", 0));
        assertEquals(60_000, online.getLongExtra("trackDuration", 0));
        assertEquals(300, online.getDoubleExtra("trackDistance", 0), 0);

        // With map category 2 and a map file chosen, the offline vector map opens instead, with
        // that file and the track's table.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putInt("map_category", 2).putString("mapName", "/alps.map").commit();
        tapRow(0).findViewById(R.id.map_track).performClick();
        Intent offline = shadowOf(list).getNextStartedActivity();
        assertEquals(OfflineVectorMap.class.getName(), offline.getComponent().getClassName());
        assertEquals("/alps.map", offline.getStringExtra("mapName"));
        assertEquals("Hill", offline.getStringExtra("tableName"));
    }
}
