/*
 * Builds a dialog that lists offline map files found in the app's external Maps directories and
 * turns a chosen file into a map intent. The constructor stores an optional waypoint and track,
 * takes the context as the LocationReceiver, shows a no-maps message when MapManager reports none,
 * wires the download button and fills the list through showMapList. listMapFiles scans each
 * storage directory, keeps only file names that MapFileTable maps to a string resource id, and
 * wraps them as MapInfo rows for MapRowAdapter. On a click the dialog writes the selection to
 * shared preferences and hands the intent to the receiver, which decides what starts.
 */
package com.torlenex.android.ezgps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.LocationList;
import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.MapManager;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.Activities.TrackList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapSelectDialog extends Dialog {

    /**
     * Optional; when set, its name, coordinates and timestamp go into the map intent.
     */
    private LocationList.Waypoint waypoint;
    /**
     * Optional; when set, its table name, name, duration, date and distance go into the intent
     * along with mapTrack set to true.
     */
    private TrackList.Track track;
    private LocationReceiver listener;

    public MapSelectDialog (final Context context, int theme, LocationList.Waypoint waypoint, TrackList.Track track) {
        super(context, theme);
        this.waypoint = waypoint;
        this.track = track;
        // The context must implement LocationReceiver or this cast throws ClassCastException; it
        // supplies currentLatLng, refresh and handleIntent.
        listener = (LocationReceiver) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vector_map_dialog);



        if (!MapManager.hasOfflineMaps(context)) {
            findViewById(R.id.no_maps_message).setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's space in the layout while the message shows; the list is
            // still filled below, and with no maps it has no rows.
            findViewById(R.id.list).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the dialog stays open and an alert explains why; online, it closes
                // first and then refresh runs in the receiver.
                boolean isNetworkConnected = Main.isNetworkConnected(context);

                if (!isNetworkConnected) {
                    showInternetRequiredDialog(context);
                } else {
                    dismiss();
                    listener.refresh();
                }
            }
        });


        // Adapt the dialog to the correct size.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        int deviceScreenWidth = dm.widthPixels;
        int deviceScreenHeight = dm.heightPixels;

        WindowManager.LayoutParams layoutParams =
                this.getWindow().getAttributes();
        // 80% of the height and 90% of the width, truncated to int; a 1080 by 1920 screen gives
        // 972 by 1536 pixels.
        layoutParams.height = (int) (deviceScreenHeight * .8);
        layoutParams.width = (int) (deviceScreenWidth * .90);


        showMapList(context);
    }

    @Override
    public void setTitle(int resId) {
        TextView title = findViewById(R.id.title);
        title.setText(resId);
    }

    // List the map files available.
    public ArrayList<MapManager.MapInfo> listMapFiles(Context context) {

        ArrayList<MapManager.MapInfo> maps = new ArrayList<>();

        String storageState = Environment.getExternalStorageState();

        // Without mounted external storage the method returns an empty list, so the dialog shows
        // no rows.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            return maps;
        }

        // Using getExternalFilesDirs enables listing the files on removable storage such as SDcard.
        File[] dirList = ContextCompat.getExternalFilesDirs(context, "Maps");
        // The first directory returned is labeled internal memory; the label switches to SD card
        // at the end of each pass, so every later directory gets the SD card label, even when the
        // first entry was null.
        String sourceName = context.getString(R.string.internal_memory);

        for (File dir : dirList) {

            // getExternalFilesDirs can return null entries for storage that is unavailable; those
            // are skipped.
            if (dir != null) {
                String[] files = dir.list();

                if (files != null && files.length > 0) {
                    ArrayList<Integer> mapIds = new ArrayList<>();

                    HashMap<Integer, String> mapNameIds = MapFileTable.getMapFileNames();

                    int mapCount = 0;
                    for (int i = 0; i < files.length; i++) {
                        // Only names listed in MapFileTable count, and other files in the folder
                        // are ignored; the id found is a string resource id, resolved to the
                        // display name below.
                        Integer mapId = findMapNameId(mapNameIds, files[i]);

                        if (mapId != null) {
                            mapCount++;
                            mapIds.add(mapId);
                        }
                    }

                    if (mapCount > 0) {

                        for (int id : mapIds) {
                            String name = context.getString(id);
                            // The path is rebuilt from the table's file name, which equals the
                            // listed name because findMapNameId matched on it.
                            String path = dir.getAbsolutePath() + File.separator
                                    + mapNameIds.get(id);
                            File mapFile = new File(path);
                            long sizeInBytes = 0;

                            if (mapFile.exists()) {
                                sizeInBytes = mapFile.length();
                            }

                            // Bytes to MiB rounded to two decimals: 1,600,000 bytes is 1.5259 MiB,
                            // times 100 rounds to 153, so mb is 1.53; a missing file leaves the
                            // size at 0.
                            double mb1000 = Math.round((sizeInBytes / 1048576.0) * 100);
                            double mb = mb1000 / 100;

                            MapManager.MapInfo info = new MapManager.MapInfo(name, path, mb, sourceName);
                            maps.add(info);
                        }
                    }
                }
            }

            sourceName = context.getString(R.string.sd_card);
        }

        return maps;
    }

    // Display the list.
    public void showMapList(final Context context) {
        ListView listView = findViewById(R.id.list);
        ArrayList<MapManager.MapInfo> maps = listMapFiles(context);

        MapRowAdapter adapter = new MapRowAdapter(context, maps);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int which, long id) {
                MapManager.MapInfo info = (MapManager.MapInfo) av.getItemAtPosition(which);
                String fullPath = info.path;
                // lastIndexOf keeps the leading separator: for a path ending in /x.map, mapName is
                // /x.map and fileName is x.map; the separator-prefixed form goes into the bundle
                // and preferences.
                final String mapName = fullPath.substring(fullPath.lastIndexOf(File.separator));
                String fileName = mapName.substring(1);

                // Don't open a map file that is still being downloaded.
                boolean isServiceRunning = Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, context);
                // Opening is refused only when the download service is running and its
                // lastEntryName equals this file name; any other file opens even during a
                // download.
                if (isServiceRunning
                        && DownloadingAndUnzippingServiceII.lastEntryName.equals(fileName)) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context, R.style.AppTheme_EZBlueAlertDialog);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setMessage(R.string.wait_for_download_to_finish);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                } else {
                    MapSelectDialog.this.dismiss();
                    Intent intent = new Intent(context, OfflineVectorMap.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mapName", mapName);

                    // The position comes from the receiver, and index 0 and 1 are stored as
                    // latitude and longitude.
                    double[] currentLastKnownLatLng = listener.currentLatLng();
                    bundle.putDouble("myLatitude", currentLastKnownLatLng[0]);
                    bundle.putDouble("myLongitude", currentLastKnownLatLng[1]);

                    // from_mapman is set only when neither waypoint nor track was given; both may
                    // be set at once, and then both groups of extras are written.
                    if (waypoint == null && track == null) {
                        bundle.putBoolean("from_mapman", true);
                    }

                    if (waypoint != null) {
                        bundle.putString("waypointName", waypoint.name);
                        bundle.putDouble("waypointLat", waypoint.latitude);
                        bundle.putDouble("waypointLon", waypoint.longitude);
                        bundle.putLong("waypointDate", waypoint.timestamp);
                    }

                    if (track != null) {
                        bundle.putString("tableName", track.tableName);
                        bundle.putString("trackName", track.name);
                        bundle.putLong("trackDuration", track.duration);
                        bundle.putLong("trackDate", track.date);
                        bundle.putDouble("trackDistance", track.distance);
                        bundle.putBoolean("mapTrack", true);
                    }
                    // Each value is written with its own synchronous commit, so all three are
                    // stored before the intent is handed off.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    sp.edit().putString("mapName", mapName).commit();
                    sp.edit().putInt("map_category", 2).commit();
                    sp.edit().putString("map_path", fullPath).commit();
                    intent.putExtras(bundle);

                    // The receiver chooses what starts from this intent; AddWaypointHost, for one,
                    // copies the extras into an intent for another activity.
                    listener.handleIntent(intent);
                }
            }
        });
    }

    // DialogBox for requiring an internet connection to download.
    public void showInternetRequiredDialog(Context context) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.internet_required);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(R.string.internet_connection_required);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();
            }
        });

        // show() runs before the styling, so the alert is already visible if anything below
        // throws; any exception there is caught and ignored.
        AlertDialog alert = builder.show();
        // Color the dialog background and widen it to 90% of the screen.
        try {
            View decorView = alert.getWindow().getDecorView();
            View contentView = ((ViewGroup) decorView).getChildAt(0);
            contentView.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context,
                    R.color.primary)));

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            int deviceScreenWidth = dm.widthPixels;
            WindowManager.LayoutParams layoutParams =
                    alert.getWindow().getAttributes();
            layoutParams.width = (int) (deviceScreenWidth * .90);
            alert.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {

        }
    }

    // Returns the string resource id whose map file name matches, or null.
    public Integer findMapNameId(HashMap<Integer, String> hashmap, String mapName) {

        // Linear search over the table's values; if several ids share a file name, the one HashMap
        // iteration reaches first is returned.
        for (Map.Entry<Integer, String> entry : hashmap.entrySet()) {
            if (mapName.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null; //not found
    }

    // Adapter for the rows of the map list.
    private static class MapRowAdapter extends ArrayAdapter<MapManager.MapInfo> {

        Context context;
        ArrayList<MapManager.MapInfo> maps;

        MapRowAdapter(Context context, ArrayList<MapManager.MapInfo> objects) {
            super(context, R.layout.map_manager_row_source, R.id.rowlayout, objects);
            this.context = context;
            this.maps = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView = convertView;

            MapManager.MapRowHolder holder;

            // A row view is inflated only when none is recycled; its two TextViews are cached in a
            // MapRowHolder tag so reused rows skip findViewById.
            if (convertView == null) {
                holder = new MapManager.MapRowHolder();
                LayoutInflater li = LayoutInflater.from(context);
                myView = li.inflate(R.layout.map_manager_row_source, null);

                TextView mapName = myView.findViewById(R.id.rowlayout);
                TextView mapSize = myView.findViewById(R.id.file_size);

                holder.nameView = mapName;
                holder.sizeView = mapSize;

                myView.setTag(holder);
            } else {
                holder = (MapManager.MapRowHolder) myView.getTag();
            }

            MapManager.MapInfo mapInfo = maps.get(position);
            holder.nameView.setText(mapInfo.name);
            // Row text is the size in MB followed by the storage label in parentheses, for example
            // 1.53 MB and then the label.
            holder.sizeView.setText(mapInfo.sizeMb + " MB   (" + mapInfo.storageLabel + ")");
            return myView;
        }
    }
}
