/*
 * Robolectric tests that drive the map manager host as a user would, then check what it shows,
 * what it stores in the default preferences and what it starts. Static helpers fake the
 * environment: network state, running services, free space per volume and files in each volume's
 * Maps folder. They also build the host, switch bottom-bar tabs, read list rows as text and tap
 * rows or dialog buttons. Each action is followed by idling the main looper, so posted work has
 * run before the assertions. The move tests finish by running the started copying service by hand
 * through copy, and the @After method resets a static entry name and closes the shared database.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.MapManagerHost;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.satellite.DeleteMapFragment;
import com.torlenex.android.ezgps.satellite.DownloadMapFragment;
import com.torlenex.android.ezgps.satellite.ManageMapStorageFragment;
import com.torlenex.android.ezgps.satellite.OfflineMapManagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SecondVolume is installed as a shadow for every test here; the storage tests add the second
 * volume themselves with ShadowEnvironment.addExternalDir.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecondVolume.class)
public class MapManagerTest {

    /**
     * JUnit builds a new instance per test, so these fields come fresh from the current test's
     * application; prefs is the default preferences file the code under test reads and writes, and
     * the assertions inspect it by key.
     */
    private final Application app = app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Static so the static helpers below can reach the application without a test instance.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void mountStorage() {
        // External storage counts as mounted in every test, the state in which the Maps folders
        // are listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their background part is done when execute
        // returns and idle() only has to drain the main looper for their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts online; those that need a lost connection call network(false)
        // themselves.
        network(true);
    }

    @After
    public void closeDatabase() {
        // lastEntryName is static and outlives a test; downloadedMapsAreListedAndOpen sets it to
        // "england.map", and resetting it to a name no test map uses keeps that value from
        // reaching the next test.
        DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
        // Closes the database the holder hands out, so no open handle is carried into the next
        // test's environment.
        DatabaseHolder.getDatabase(app).close();
    }

    static void idle() {
        // Runs every task posted to the main looper that is due, so clicks, broadcasts and dialog
        // callbacks take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs a connected Wi-Fi NetworkInfo as the active network; false leaves no
        // active network at all, which the host treats as offline, as the
        // internet_connection_required dialog in theHubSwitchesTabs shows.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // The services Main.isServiceRunning finds.
    static void running(Class<?>... services) {
        // Each call replaces the whole list, so running() with no arguments means no service runs.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    static File mapsDir(int volume) {
        // Index 0 is the primary volume; index 1 exists only after
        // ShadowEnvironment.addExternalDir has added a second one, as in the storage tests, and is
        // out of range otherwise.
        return app().getExternalFilesDirs("Maps")[volume];
    }

    static File bytes(File file, int length) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the size matters for these files; for example 3 * 512 * 1024 = 1572864 zero
            // bytes list as "1.5 MB".
            out.write(new byte[length]);
        }
        return file;
    }

    // Free space of the volume whose files folder is root, in 4096-byte blocks.
    static void room(File root, int blocks) {
        // Total, free and available counts are all set to blocks; 2 blocks are 8192 bytes, too few
        // for the 12288-byte map in aMapMovesToTheOtherVolume, while 100 blocks (409600 bytes) are
        // enough.
        ShadowStatFs.registerStats(root, blocks, blocks, blocks);
    }

    static ActivityController<MapManagerHost> host(Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so views can be clicked; the idle lets fragment transactions posted during
        // creation finish before shown() looks.
        ActivityController<MapManagerHost> controller = Robolectric.buildActivity(MapManagerHost.class, intent).setup().visible();
        idle();
        return controller;
    }

    static void tab(Activity host, int id) {
        BottomNavigationView bar = host.findViewById(R.id.bottom_navigation_bar);
        // Selects the item by clicking the bar child whose text equals the item's title, so the
        // bar's own click handling runs, including the network check on the download tab.
        CharSequence title = bar.getMenu().findItem(id).getTitle();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().equals(title))
                bar.getChildAt(i).performClick();
        }
        idle();
    }

    static Fragment shown(MapManagerHost host) {
        // The fragment now in the holder, or null when none has been added.
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Gives the list a measured size and a 480 by 800 pixel layout pass, as a shown list would
        // have, before its rows are read or clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View view) {
        // Flattens a view to text: a TextView gives its text, a ViewGroup its descendants' texts
        // depth first joined by single spaces, and any other view gives "". A row with the texts
        // "England" and "0.0 MB   (Internal storage)" becomes "England 0.0 MB   (Internal
        // storage)".
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(text.length() > 0 ? " " : "").append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView with a null convert view builds a fresh view for each row, independent of which
        // rows are on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list)));
        // Sorted, so the expected lists in the tests do not depend on the adapter's order.
        Collections.sort(rows);
        return rows;
    }

    static void tap(ListView list, String start) {
        // Taps the first row whose text starts with the prefix and passes its position as the row
        // id too; when no row matches, the AssertionError below fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).startsWith(start)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(start + " not listed");
    }

    static AlertDialog dialog(int message) {
        // The latest AlertDialog must be showing and carry exactly the given string resource as
        // its message; it is returned so a test can press one of its buttons.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        // button is one of the AlertDialog.BUTTON_ constants; the idle runs whatever the button's
        // handler posts.
        dialog.getButton(button).performClick();
        idle();
    }

    static String label(int id) {
        return app().getString(id);
    }

    // Main's button opens the hub; the bar switches the tabs, the download tab asks for a
    // network first (also when the hub is opened for it), the storage tab is there only with a
    // second volume, and a new intent picks the tab and the position the view tab hands on.
    @Test
    public void theHubSwitchesTabs() {
        // Main is built with fine location already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_map_manager).performClick();
        // The host is built from the very intent Main's button started, not from a new one.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MapManagerHost.class.getName(), opened.getComponent().getClassName());
        ActivityController<MapManagerHost> controller = host(opened);
        MapManagerHost host = controller.get();
        Menu bar = ((BottomNavigationView) host.findViewById(R.id.bottom_navigation_bar)).getMenu();
        // With only the primary volume the bar carries no storage item.
        assertNull(bar.findItem(R.id.sd_card));
        assertEquals(OfflineMapManagerFragment.class, shown(host).getClass());
        assertEquals(label(R.string.map_manager_view), host.getTitle());
        assertTrue(bar.findItem(R.id.view_map).isChecked());

        // Offline, the download tab is refused: the dialog shows, the view tab stays in the holder
        // and its item stays checked.
        network(false);
        tab(host, R.id.download_map);
        dialog(R.string.internet_connection_required);
        assertEquals(OfflineMapManagerFragment.class, shown(host).getClass());
        assertTrue(bar.findItem(R.id.view_map).isChecked());
        network(true);
        tab(host, R.id.download_map);
        assertEquals(DownloadMapFragment.class, shown(host).getClass());
        tab(host, R.id.delete_map);
        assertEquals(DeleteMapFragment.class, shown(host).getClass());

        // newIntent delivers the intent to the same running host, which picks the download tab and
        // sets the title and checked item to match.
        controller.newIntent(new Intent(app, MapManagerHost.class).putExtra("show_download_frag", true));
        idle();
        assertEquals(DownloadMapFragment.class, shown(host).getClass());
        assertEquals(label(R.string.map_manager_download), host.getTitle());
        assertTrue(bar.findItem(R.id.download_map).isChecked());
        // An intent with only a position keeps the tab and hands the latitude to the shown
        // fragment's arguments.
        controller.newIntent(new Intent(app, MapManagerHost.class).putExtra("myLatitude", 51.5).putExtra("myLongitude", -0.1));
        idle();
        assertEquals(51.5, shown(host).getArguments().getDouble("myLatitude"), 0);

        network(false);
        // A new host opened straight for the download tab while offline shows the same dialog and
        // falls back to the view tab.
        host = host(new Intent(app, MapManagerHost.class).putExtra("show_download_frag", true)).get();
        dialog(R.string.internet_connection_required);
        assertEquals(OfflineMapManagerFragment.class, shown(host).getClass());
        network(true);
        tab(host, R.id.download_map);
        assertEquals(DownloadMapFragment.class, shown(host).getClass());

        // The second volume added here stays for the rest of this test, so only the host built
        // after it shows the storage tab.
        ShadowEnvironment.addExternalDir("sdcard");
        host = host(new Intent(app, MapManagerHost.class)).get();
        tab(host, R.id.sd_card);
        assertEquals(ManageMapStorageFragment.class, shown(host).getClass());
        assertEquals(label(R.string.map_manager_storage), host.getTitle());
    }

    // A row of the online list stores its map type (not the row's number) and opens Map.
    @Test
    public void anOnlineMapTypeOpensTheMap() {
        // Only the latitude is passed; it is the value checked on Map's intent below.
        MapManagerHost host = host(new Intent(app, MapManagerHost.class).putExtra("myLatitude", 51.5)).get();
        ListView online = list(host, R.id.list_online_maps);
        // 13 online map types are listed.
        assertEquals(13, online.getAdapter().getCount());
        tap(online, label(R.string.google_terrain_map));
        // 3 belongs to the terrain row; map_category 1 goes with the online map, as 2 goes with an
        // offline vector map in the next test.
        assertEquals(3, prefs.getInt("map_type", 0));
        assertEquals(1, prefs.getInt("map_category", 0));
        Intent map = shadowOf(host).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(51.5, map.getDoubleExtra("myLatitude", 0), 0);
    }

    // The view tab lists the known maps with size and storage, refuses the one being
    // unzipped, opens the others, and lists again when a map is copied in.
    @Test
    public void downloadedMapsAreListedAndOpen() throws Exception {
        // The four numbers are the map's bounds, minimum latitude and longitude then maximum.
        File england = TestMaps.write(new File(mapsDir(0), "england.map"), 51.4, -0.2, 51.6, 0.0);
        bytes(new File(mapsDir(0), "wales.map"), 3 * 512 * 1024);
        // A file without the .map ending is not listed, as the two-row assertion below shows.
        bytes(new File(mapsDir(0), "notes.txt"), 10);
        MapManagerHost host = host(new Intent(app, MapManagerHost.class)).get();
        ListView maps = list(host, R.id.list_vector_maps);
        // England's small file rounds to "0.0 MB"; each row gives the name taken from the file
        // name, the size in MB and the volume in parentheses.
        assertEquals(List.of("England 0.0 MB   (Internal storage)", "Wales 1.5 MB   (Internal storage)"), rows(maps));

        // With the downloading service listed as running and its last entry being this map's file,
        // a tap shows the wait dialog and starts no activity.
        running(DownloadingAndUnzippingServiceII.class);
        DownloadingAndUnzippingServiceII.lastEntryName = "england.map";
        tap(maps, "England");
        dialog(R.string.wait_for_download_to_finish);
        assertNull(shadowOf(host).getNextStartedActivity());

        // With no service running the same tap opens the map, storing the name with a leading
        // slash, the absolute path and category 2.
        running();
        tap(maps, "England");
        assertEquals("/england.map", prefs.getString("mapName", ""));
        assertEquals(england.getAbsolutePath(), prefs.getString("map_path", ""));
        assertEquals(2, prefs.getInt("map_category", 0));
        // The offline map reached from the host must not be closing itself.
        assertFalse(TracksTest.follow(host, OfflineVectorMap.class).isFinishing());

        bytes(new File(mapsDir(0), "scotland.map"), 10);
        // The host lists again on this local broadcast, so the file written after the list was
        // built shows as a third row.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("trailblazer_file_copied"));
        idle();
        assertEquals(3, rows(list(host, R.id.list_vector_maps)).size());
    }

    // A map copied in while the view or the delete tab lists none replaces the no-maps message.
    @Test
    public void aCopiedMapShowsOnAnEmptyList() throws Exception {
        // No map exists when the host is built, so the view tab starts with the no-maps message.
        MapManagerHost host = host(new Intent(app, MapManagerHost.class)).get();
        File map = bytes(new File(mapsDir(0), "england.map"), 10);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("trailblazer_file_copied"));
        idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.list_vector_maps).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.no_maps_message).getVisibility());

        // The file is removed before switching tabs so the delete tab also starts empty, then
        // written again before the broadcast.
        assertTrue(map.delete());
        tab(host, R.id.delete_map);
        bytes(map, 10);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("trailblazer_file_copied"));
        idle();
        // The delete tab's list has the id list rather than list_vector_maps.
        assertEquals(View.VISIBLE, host.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.no_maps_message).getVisibility());
    }

    // A map is not deleted while a copy runs; otherwise it is, after a confirmation, and
    // the current map setting is cleared with it.
    @Test
    public void aMapIsDeleted() throws Exception {
        File england = TestMaps.write(new File(mapsDir(0), "england.map"), 51.4, -0.2, 51.6, 0.0);
        // The map about to be deleted is made the current one, so deleting it has to clear
        // mapName.
        prefs.edit().putString("mapName", "/england.map").commit();
        MapManagerHost host = host(new Intent(app, MapManagerHost.class)).get();
        tab(host, R.id.delete_map);
        ListView maps = list(host, R.id.list);
        assertEquals(List.of("England 0.0 MB   (Internal storage)"), rows(maps));

        // A running copying service blocks deletion, and the file stays.
        running(FileCopyingService.class);
        tap(maps, "England");
        dialog(R.string.unable_to_delete_while_downloading);
        assertTrue(england.exists());

        running();
        tap(maps, "England");
        // The confirmation carries confirm_delete_title as its message; the positive button
        // deletes.
        press(dialog(R.string.confirm_delete_title), AlertDialog.BUTTON_POSITIVE);
        assertFalse(england.exists());
        // The setting is cleared to an empty string, not removed, so the null default is not
        // returned.
        assertEquals("", prefs.getString("mapName", null));
        assertEquals(label(R.string.map_deleted), ShadowToast.getTextOfLatestToast());
        // The emptied list gives way to the no-maps message.
        assertEquals(View.VISIBLE, host.findViewById(R.id.no_maps_message).getVisibility());
    }

    // The storage tab moves a map to the other volume through the copying service; a
    // volume without room for it is refused, and the current map's path follows the move.
    @Test
    public void aMapMovesToTheOtherVolume() throws Exception {
        // Adds the second volume before the host is built, so the storage tab exists.
        ShadowEnvironment.addExternalDir("sdcard");
        // Three 4096-byte blocks, 12288 bytes.
        File source = bytes(new File(mapsDir(0), "england.map"), 3 * 4096);
        File moved = new File(mapsDir(1), "england.map");
        // map_path points at the source, so the test can see whether the move rewrites it.
        prefs.edit().putInt("map_category", 2).putString("map_path", source.getAbsolutePath()).commit();
        MapManagerHost host = host(new Intent(app, MapManagerHost.class)).get();
        tab(host, R.id.sd_card);
        ListView maps = list(host, R.id.list);

        // 2 free blocks (8192 bytes) on the second volume cannot hold the 12288-byte map, so the
        // service refuses: nothing moves, map_path keeps the source, and a notification reports
        // insufficient memory.
        room(mapsDir(1).getParentFile(), 2);
        move(host, maps);
        assertTrue(source.exists());
        assertFalse(moved.exists());
        assertEquals(source.getAbsolutePath(), prefs.getString("map_path", ""));
        Notification refused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1738);
        assertEquals(label(R.string.insufficient_memory), shadowOf(refused).getContentText());

        // 100 blocks (409600 bytes) are enough, so the same move goes through.
        room(mapsDir(1).getParentFile(), 100);
        move(host, maps);
        assertFalse(source.exists());
        assertEquals(3 * 4096, moved.length());
        assertEquals(moved.getAbsolutePath(), prefs.getString("map_path", ""));
        // 12288 / 1048576 is about 0.0117, listed as "0.01 MB", and the row now names the SD card.
        assertEquals(List.of("England 0.01 MB   (SD card)"), rows(list(host, R.id.list)));
    }

    // The copying service makes the Maps folder it moves a map into; a copy that fails leaves the
    // map and the current map setting where they were.
    @Test
    public void theCopyingServiceMakesTheMapsFolder() throws Exception {
        // One 4096-byte block; the target lies outside both volumes' files folders and is given
        // room for 100 blocks.
        File source = bytes(new File(mapsDir(0), "england.map"), 4096);
        File target = new File(app.getFilesDir(), "elsewhere");
        File moved = new File(target, "Maps/england.map");
        room(target, 100);
        prefs.edit().putInt("map_category", 2).putString("map_path", source.getAbsolutePath()).commit();
        // paths holds the map first and the target folder second; the service moves the map into a
        // Maps folder under that folder.
        Intent paths = new Intent(app, FileCopyingService.class).putExtra("paths", new String[]{source.getPath(), target.getPath()});

        // A directory already standing at the map's target name makes the copy fail, and the
        // failed copy leaves the source file and map_path untouched.
        assertTrue(moved.mkdirs());
        copy(paths);
        assertTrue(source.exists());
        assertEquals(source.getAbsolutePath(), prefs.getString("map_path", ""));

        // Removing that directory and its Maps parent means the service has to create the Maps
        // folder itself before the copy succeeds.
        assertTrue(moved.delete() && moved.getParentFile().delete());
        copy(paths);
        assertFalse(source.exists());
        assertEquals(4096, moved.length());
        assertEquals(moved.getAbsolutePath(), prefs.getString("map_path", ""));
    }

    /**
     * Runs one move through the storage tab: tap the row, check that the question asks to move to
     * the SD card, confirm, check that the copying service was started, then run it.
     */
    private static void move(Activity host, ListView maps) {
        tap(maps, "England");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label(R.string.move_map_to) + " " + label(R.string.sd_card) + "?", shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(FileCopyingService.class.getName(), started.getComponent().getClassName());
        copy(started);
    }

    private static void copy(Intent started) {
        // Robolectric only records a started service, so the copy runs here by hand: onCreate,
        // then onStartCommand with flags 0 and start id 1.
        ServiceController<FileCopyingService> service = Robolectric.buildService(FileCopyingService.class, started).create().startCommand(0, 1);
        idle();
        // The service must stop itself once the copy ends, whether it moved the map or refused.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying it ends its lifecycle before the next move builds a new instance.
        service.destroy();
    }
}
