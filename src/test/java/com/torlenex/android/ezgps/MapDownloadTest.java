/*
 * Drives the map download service against a local HttpServer: a catalog listing England only, and
 * a stored zip of a small map served with HEAD and ranged GET. The first GET can be made to break
 * half way, to test resuming. Each test picks a region in an expandable list and pulls the started
 * service intent out of Robolectric with serve(). It then advances the main looper and checks the
 * files, dialog, notification and preferences. AsyncTasks run inline on the calling thread unless
 * a test swaps the executor. The breakNext and ignoreRange flags steer how the next GET is
 * answered. The ranges list records every Range header the handler receives.
 */
package com.torlenex.android.ezgps;

import static com.torlenex.android.ezgps.MapManagerTest.bytes;
import static com.torlenex.android.ezgps.MapManagerTest.dialog;
import static com.torlenex.android.ezgps.MapManagerTest.host;
import static com.torlenex.android.ezgps.MapManagerTest.idle;
import static com.torlenex.android.ezgps.MapManagerTest.label;
import static com.torlenex.android.ezgps.MapManagerTest.list;
import static com.torlenex.android.ezgps.MapManagerTest.mapsDir;
import static com.torlenex.android.ezgps.MapManagerTest.press;
import static com.torlenex.android.ezgps.MapManagerTest.room;
import static com.torlenex.android.ezgps.MapManagerTest.rows;
import static com.torlenex.android.ezgps.MapManagerTest.tab;
import static com.torlenex.android.ezgps.MapManagerTest.tap;
import static com.torlenex.android.ezgps.MapManagerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.MapDownloader;
import com.torlenex.android.ezgps.Activities.MapManager;
import com.torlenex.android.ezgps.Activities.MapManagerHost;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The download service runs against a local map server: a catalog, and a zip of a small map that
 * answers HEAD with its length and a ranged GET with 206, the first GET breaking half way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecondVolume.class)
public class MapDownloadTest {

    private final Application app = MapManagerTest.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * headMap gives the keys sorting strictly before the name, so its size is the name's index in
     * the sorted country list. That index is used as the child position when picking the region.
     */
    private final int england = new RegionCatalog().getEuropeanCountries().headMap("England").size();
    /**
     * The catalog served below lists only England, so picking Scotland exercises the not-available
     * path.
     */
    private final int scotland = new RegionCatalog().getEuropeanCountries().headMap("Scotland").size();
    /**
     * The handler runs on the server's own thread, so the list is synchronized and the flags are
     * volatile for the test thread to see its writes.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean breakNext = true, ignoreRange = false;
    private HttpServer server;
    private byte[] map, zip;

    @Before
    public void startServer() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes each AsyncTask run on the thread that executes it, so a download's work finishes
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapManagerTest.network(true);
        map = Files.readAllBytes(TestMaps.write(File.createTempFile("england", ".map"), 51.4, -0.2, 51.6, 0.0).toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory; the bytes are read only after the
        // try block for that reason.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Stored with its size in the entry header, as a zip tool writes a file.
            ZipEntry entry = new ZipEntry("england.map");
            CRC32 crc = new CRC32();
            crc.update(map);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream rejects it.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(map.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(map);
        }
        zip = bytes.toByteArray();
        // Size is the real zip length as text, so the size the catalog reports matches what the
        // server sends.
        byte[] catalog = ("{\"Country\":{\"Europe\":[{\"State\":\"England\",\"Size\":\"" + zip.length + "\",\"URL\":\"N/A\"}]}}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the server URL is
        // stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/m2019/mic.sau", exchange -> send(exchange, catalog, 0, 200));
        server.createContext("/maps/Anatomic_Systems/maps_december_2019/england.zip", exchange -> {
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                // A length of -1 sends headers with no body, so the client learns the zip's size
                // only from the Content-Length set by hand.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // The start offset is the number between "bytes=" and '-'. For example,
            // "bytes=500-1001" gives 500, and the reply names bytes 500 to the last index out of
            // the whole length.
            int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            if (breakNext) {
                // The connection drops half way through the body.
                breakNext = false;
                // A length of 0 makes the server stream the body chunked. Throwing before the
                // final chunk leaves the client with a truncated body instead of a clean end.
                exchange.sendResponseHeaders(206, 0);
                // Half of what remains is written. From offset 0 on a 1000-byte zip that is 500
                // bytes, which is what the partial file must then hold.
                exchange.getResponseBody().write(zip, from, (zip.length - from) / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            // With ignoreRange set, the whole zip goes out with 200 from offset 0, so a client
            // that appended it to its partial file would end up with a corrupt zip.
            send(exchange, zip, ignoreRange ? 0 : from, ignoreRange ? 200 : 206);
        });
        server.start();
        prefs.edit().putString("map_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/").commit();
    }

    private static void send(HttpExchange exchange, byte[] body, int from, int code) throws IOException {
        // The fixed length is the size of the suffix from the offset, so the client can tell the
        // body ended normally.
        exchange.sendResponseHeaders(code, body.length - from);
        exchange.getResponseBody().write(body, from, body.length - from);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The static field outlives each test in the same JVM, so it is put back to a known value
        // before the next test.
        DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
        DatabaseHolder.getDatabase(app).close();
    }

    // Taps a region of a group in the download list.
    private static void pick(ExpandableListView regions, int group, int child) {
        regions.expandGroup(group);
        // The group and child are turned into a flat list position, because performItemClick takes
        // that position rather than the pair.
        int position = regions.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        regions.performItemClick(null, position, child);
        idle();
    }

    // Runs the download service with the intent the screen started, up to the break.
    private ServiceController<DownloadingAndUnzippingServiceII> serve() {
        // Fails if the screen did not start the download service as its next service. The service
        // then gets one start command with that intent, and the looper runs until the response
        // breaks.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadingAndUnzippingServiceII.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadingAndUnzippingServiceII> service = Robolectric.buildService(DownloadingAndUnzippingServiceII.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static Notification notification() {
        // Reads the notification the service posted under id 7909.
        return shadowOf((NotificationManager) MapManagerTest.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7909);
    }

    // A region picked in the list (with its catalog size), on the volume chosen and after the
    // free-space check, is fetched by the service, resumed after a break, unzipped into Maps, reported
    // to the dialog and the notification, and then listed.
    @Test
    public void aRegionIsDownloaded() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File card = mapsDir(1).getParentFile();
        // The card is first given too little room, so picking the card must show the
        // insufficient-memory message. The room is then raised and the pick repeated.
        room(card, 1000);
        MapManagerHost host = host(new Intent(app, MapManagerHost.class).putExtra("show_download_frag", true)).get();
        ExpandableListView regions = host.findViewById(R.id.lvExp);
        assertEquals("England 492.38 mb", text(regions.getExpandableListAdapter().getChildView(6, england, false, null, regions)));

        pick(regions, 6, england);
        ListView volumes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(text(volumes.getAdapter().getView(1, null, volumes)).endsWith(label(R.string.sd_card)));
        volumes.performItemClick(null, 1, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(label(R.string.insufficient_sd_card_memory)));

        room(card, 1000000);
        pick(regions, 6, england);
        volumes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        volumes.performItemClick(null, 1, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        serve();
        File partial = new File(card, "Maps/England.zip");
        // After the broken response the partial file holds exactly the half the server wrote, as
        // bytes appended from offset 0.
        assertEquals(zip.length / 2, partial.length());

        // Advancing the main looper three seconds lets the delayed work after the break run. Only
        // then are the resumed request and the unzip done.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The first request starts at byte 0 and the retry starts at half the zip length, right
        // where the partial file ends.
        assertEquals(List.of("bytes=0-" + zip.length, "bytes=" + zip.length / 2 + "-" + zip.length), ranges);
        assertArrayEquals(map, Files.readAllBytes(new File(mapsDir(1), "england.map").toPath()));
        assertFalse(partial.exists());
        assertFalse(progress.isShowing());
        assertEquals(label(R.string.unzipping), ((TextView) progress.findViewById(R.id.download_unzip)).getText().toString());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.download_progress_bar)).getProgress());
        assertEquals(label(R.string.unzipping), shadowOf(notification()).getContentTitle().toString());
        assertEquals("100%", shadowOf(notification()).getContentText().toString());

        tab(host, R.id.view_map);
        // The unzipped map is listed under the card's label with its size shown to one decimal
        // place.
        assertEquals(List.of("England 0.0 MB   (" + label(R.string.sd_card) + ")"), rows(list(host, R.id.list_vector_maps)));
    }

    // A download cancelled from the dialog (also while its retry waits to run) or from the
    // notification leaves no partial file; a region the catalog lacks is reported as not available.
    @Test
    public void aDownloadIsCancelledOrNotAvailable() throws Exception {
        // No card is added here, so each pick starts the service straight away without a volume
        // dialog.
        room(app.getExternalFilesDir(null), 1000000);
        MapManagerHost host = host(new Intent(app, MapManagerHost.class).putExtra("show_download_frag", true)).get();
        ExpandableListView regions = host.findViewById(R.id.lvExp);
        File partial = new File(app.getExternalFilesDir(null), "Maps/England.zip");

        pick(regions, 6, england);
        ServiceController<DownloadingAndUnzippingServiceII> service = serve();
        assertTrue(partial.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_download).performClick();
        assertEquals(DownloadingAndUnzippingServiceII.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller runs the service's teardown, after which the partial file must
        // be gone.
        service.destroy();
        assertFalse(partial.exists());

        breakNext = true;
        pick(regions, 6, england);
        service = serve();
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are now queued instead of run, so the retry started while the looper advances is
        // still waiting when the cancel comes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_download).performClick();
        service.destroy();
        // The queued tasks run after the service is destroyed, and must still leave no partial
        // file behind.
        waiting.forEach(Runnable::run);
        idle();
        assertFalse(partial.exists());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        breakNext = true;
        pick(regions, 6, england);
        service = serve();
        assertTrue(partial.exists());
        // The notification's first action is fired as the user would fire it, and the service must
        // stop itself.
        notification().actions[0].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(partial.exists());

        pick(regions, 6, scotland);
        serve();
        // England is the only region in the catalog, so the service reports Scotland as not
        // available and stops.
        dialog(R.string.map_not_available);
        assertEquals(DownloadingAndUnzippingServiceII.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // A zip left by an earlier run is replaced, not added to, as is the partial file when the
    // server answers a retry with the whole file; a damaged zip is reported and leaves no map.
    @Test
    public void aStaleOrResentZipGivesTheWholeMapAndADamagedOneNone() throws Exception {
        room(app.getExternalFilesDir(null), 1000000);
        MapManagerHost host = host(new Intent(app, MapManagerHost.class).putExtra("show_download_frag", true)).get();
        ExpandableListView regions = host.findViewById(R.id.lvExp);
        File mapFile = new File(mapsDir(0), "england.map");

        breakNext = false;
        // A 100-byte England.zip left in the Maps folder must be replaced, not appended to, or the
        // unzipped map would not match.
        bytes(new File(mapsDir(0), "England.zip"), 100);
        pick(regions, 6, england);
        serve();
        assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));

        mapFile.delete();
        // The first GET breaks and the retry returns the whole file with 200, so the partial file
        // has to be restarted rather than extended.
        breakNext = ignoreRange = true;
        pick(regions, 6, england);
        serve();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));
        // Two downloads succeeded so far, so the stored count is 2.
        assertEquals(2, prefs.getInt("map_count", 0));

        mapFile.delete();
        // The 41 bytes are the 30-byte fixed local header plus the 11 characters of england.map.
        // Flipping one bit of the data makes it disagree with the CRC recorded for the entry.
        zip[41 + map.length / 2] ^= 1;      // a byte of the map, after its 41-byte entry header
        pick(regions, 6, england);
        ServiceController<DownloadingAndUnzippingServiceII> service = serve();
        dialog(R.string.map_not_available);
        service.destroy();
        assertFalse(mapFile.exists());
        // The damaged download adds no map, so the count stays at 2.
        assertEquals(2, prefs.getInt("map_count", 0));
    }

    // The older screens list, open and delete offline maps, open an online map type, and
    // download a region through the same service.
    @Test
    public void theOlderScreensDoTheSameJobs() throws Exception {
        File mapFile = TestMaps.write(new File(mapsDir(0), "england.map"), 51.4, -0.2, 51.6, 0.0);
        prefs.edit().putString("mapName", "/england.map").commit();
        room(app.getExternalFilesDir(null), 1000000);
        MapManager manager = Robolectric.buildActivity(MapManager.class, new Intent().putExtra("myLatitude", 51.5)).setup().get();
        tap(list(manager, R.id.list_online_maps), label(R.string.google_terrain_map));
        // Tapping the terrain entry stores map_type 3 and opens Map.
        assertEquals(3, prefs.getInt("map_type", 0));
        assertEquals(Map.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());

        ListView offline = list(manager, R.id.list_vector_maps);
        assertEquals(List.of("England 0.0 MB   (" + label(R.string.internal_memory) + ")"), rows(offline));
        tap(offline, "England");
        // Item 0 of the map's dialog opens the offline map with its file name and the latitude
        // MapManager was started with.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(OfflineVectorMap.class.getName(), open.getComponent().getClassName());
        assertEquals("/england.map", open.getStringExtra("mapName"));
        assertEquals(51.5, open.getDoubleExtra("myLatitude", 0), 0);

        tap(offline, "England");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(dialog(R.string.confirm_delete_title), AlertDialog.BUTTON_POSITIVE);
        assertFalse(mapFile.exists());
        // Deleting the selected map clears the stored map name to an empty string and shows the
        // no-maps message.
        assertEquals("", prefs.getString("mapName", null));
        assertEquals(View.VISIBLE, manager.findViewById(R.id.no_maps_message).getVisibility());

        button(manager.getWindow().getDecorView(), label(R.string.map_manager_download)).performClick();
        Intent download = shadowOf(manager).getNextStartedActivity();
        assertEquals(MapDownloader.class.getName(), download.getComponent().getClassName());
        // A card that is not mounted is not offered: the map goes straight to the only volume.
        ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_UNMOUNTED);
        MapDownloader downloader = Robolectric.buildActivity(MapDownloader.class, download).setup().get();
        pick(downloader.findViewById(R.id.lvExp), 6, england);
        Dialog progress = ShadowDialog.getLatestDialog();
        serve();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertArrayEquals(map, Files.readAllBytes(mapFile.toPath()));
        assertFalse(progress.isShowing());
    }

    /**
     * Depth-first search for a Button whose text equals the given label exactly; returns null if
     * no view in the tree matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        // The instanceof test in the loop condition skips the loop for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
