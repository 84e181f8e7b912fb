/*
 * Activity that lists offline map files installed in the app's external "Maps" folder, keeping
 * only names found in MapFileTable. onResume rebuilds the list and switches between the list and
 * the empty message. Each row opens MapItemClickListener, which with MapOptionsListener and
 * DeleteMapListener shares this activity's prefs, latitude and longitude. Deletes call
 * refreshMapList and updateListVisibility back here. The static hasMaps, getExternalDirs and
 * openMapDownloader take any Context and are also used from other screens.
 */
package com.torlenex.android.ezgps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.Map;
import com.torlenex.android.ezgps.Activities.MapDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MapManager extends AppCompatActivity {


    /**
     * Default shared preferences, set in onCreate. The listeners write "mapName" and
     * "map_category" through it, and fetch it again if it is still null.
     */
    SharedPreferences prefs;
    /**
     * Stays -999 when the starting intent has no "myLatitude"/"myLongitude" extra. The values are
     * forwarded unchanged when a map is opened.
     */
    double latitude = -999, longitude = -999;


    /**
     * Shows the list when a file named in MapFileTable exists in a "Maps" folder on any external
     * storage, otherwise the empty-state message. Call after the list changes, e.g. after a delete.
     */
    final void updateListVisibility(){
        // INVISIBLE keeps the list's layout space, while GONE takes the message out of the layout
        // entirely.
        if (!hasMaps(this)) {

            ListView listViewVectorMaps = findViewById(R.id.list_vector_maps);
            listViewVectorMaps.setVisibility(View.INVISIBLE);
            View noMapsMessage = findViewById(R.id.no_maps_message);
            noMapsMessage.setVisibility(View.VISIBLE);

        } else {

            ListView listViewVectorMaps = findViewById(R.id.list_vector_maps);
            listViewVectorMaps.setVisibility(View.VISIBLE);
            View noMapsMessage = findViewById(R.id.no_maps_message);
            noMapsMessage.setVisibility(View.GONE);

        }

    }

    /**
     * Rescans storage and gives the click listener and the adapter the same new list, so row
     * positions and list indexes stay aligned.
     */
    final void refreshMapList(){
        ArrayList<MapFile> maps = listMaps();
        ListView listViewVectorMaps = findViewById(R.id.list_vector_maps);
        listViewVectorMaps.setOnItemClickListener(new MapItemClickListener(this, maps));
        listViewVectorMaps.setAdapter(new MapListAdapter(this, maps));
    }


    /**
     * Takes a View so it can act as a click handler. openMapDownloader checks the network before
     * starting anything.
     */
    public void downloadMap(View v){
        openMapDownloader(this);
    }


    /**
     * Lists only files in the app's primary "Maps" folder whose names are in MapFileTable. Unknown
     * files are skipped. Returns an empty list when storage is not mounted or the folder is empty.
     */
    public ArrayList<MapFile> listMaps() {
        ArrayList<MapFile> maplist = new ArrayList<>();
        // When storage is not mounted, this skips everything and returns the empty list.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File externalDir = getExternalFilesDir("Maps");
            // list() returns null if the folder cannot be read, and that case is handled like an
            // empty folder.
            String[] installedVectorMaps = externalDir.list();
            if (installedVectorMaps == null || installedVectorMaps.length <= 0) {
                return maplist;
            }

            int count = 0;
            ArrayList<Integer> fileIds = new ArrayList<>();

            HashMap<Integer, String> vectorMapsHashMap = MapFileTable.getMapFileNames();

            // cross reference installed vector maps with internally stored maps list.
            for (int i = 0; i < installedVectorMaps.length; i++) {
                // Each file name is looked up among the table's values. Unknown names give null
                // and are dropped, so fileIds keeps only known maps, in directory listing order.
                Integer id = findIdByFileName(vectorMapsHashMap, installedVectorMaps[i]);
                if (id != null) {
                    count++;
                    fileIds.add(id);
                }
            }
            if (count <= 0) {
                return maplist;
            }

            for (Integer map_num : fileIds) {
                double fileSizeInBytes;
                double DEC_PLACES = 100;
                // Table keys are used as string resource ids, so getString gives the map's display
                // name.
                String mapName = getString(map_num);
                String mapFileName = vectorMapsHashMap.get(map_num);
                String fullPath = externalDir.getAbsolutePath() + File.separator + mapFileName;
                File fileInfo = new File(fullPath);
                // A file that vanished since the listing counts as 0 MB rather than being dropped.
                if (fileInfo.exists()){
                    fileSizeInBytes = fileInfo.length();
                } else {
                    fileSizeInBytes = 0;
                }
                // Rounds the size to two decimals. For example, 5,500,000 bytes times 100 is
                // 550,000,000; divided by 1,048,576 that is about 524.52, which rounds to 525, and
                // dividing by 100 gives 5.25 MB.
                double fileSizeInMegabytes = (fileSizeInBytes*DEC_PLACES) / (1024*1024);
                fileSizeInMegabytes = (int)Math.round(fileSizeInMegabytes)/DEC_PLACES;
                maplist.add(new MapFile(mapName, fullPath, fileSizeInMegabytes));

            }
        }
        return maplist;
    }

    /**
     * Only forwards to super, so request code 4 from openMapDownloader gets no handling of its
     * own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the no-title feature has to happen before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_manager_layout);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("myLatitude", -999);
        longitude = intent.getDoubleExtra("myLongitude", -999);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so maps downloaded or deleted on other screens show up when
        // returning here.
        refreshMapList();
        updateListVisibility();
    }


    public void showOnlineMap(View v){
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Category 1 is stored before Map starts; MapOptionsListener stores 2 when an offline map
        // is opened.
        prefs.edit().putInt("map_category", 1).commit();
        Intent onlineMapIntent = new Intent(this, Map.class);
        startActivity(onlineMapIntent);
    }


    /**
     * True if any external files directory has a "Maps" subfolder holding a file named in
     * MapFileTable. Null entries, which are unavailable volumes, are skipped.
     */
    public static boolean hasMaps(Context ctx) {
        // Unmounted storage gives false without looking at any directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File[] storages = getExternalDirs(ctx);
            ArrayList<String> mapNames = new ArrayList<>();

            if(storages != null){
                for(int i = 0; i < storages.length; i++){
                    if(storages[i] == null) continue;
                    File dir = new File(storages[i].getPath() + "/Maps");
                    if (dir.exists()) {
                        // Names from every volume are merged, and retainAll then keeps only names
                        // that appear among the table's values.
                        mapNames.addAll(Arrays.asList(dir.list()));
                    }
                }
            }
            mapNames.retainAll(MapFileTable.getMapFileNames().values());

            // Since listed names are never null, the copy and the check below amount to whether
            // mapNames has any entry.
            String[] maplist = new String[mapNames.size()];

            for (int i = 0; i < mapNames.size(); i ++) {
                if (i < mapNames.size()) {
                    maplist[i] = mapNames.get(i);
                }
            }

            if (maplist.length > 0 && maplist[0] != null) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    @SuppressLint("NewApi")
    public static File[] getExternalDirs(Context context){
        File[] dirs;
        try {
            dirs = ContextCompat.getExternalFilesDirs(context, null);
        } catch (NoSuchMethodError e){
            // fall back to the primary external storage directory
            dirs = new File[]{Environment.getExternalStorageDirectory()};
        }
        return dirs;
    }


    /**
     * Linear search returning the first key whose value equals valueName, or null. If values
     * repeat, HashMap iteration order decides which key is returned. valueName must be non-null.
     */
    public Integer findIdByFileName(HashMap<Integer, String> hm, String valueName) {
        for (HashMap.Entry<Integer, String> mapElement : hm.entrySet()) {
            String value = mapElement.getValue();
            if (valueName.equals(value))
                return mapElement.getKey();
        }
        return null;
    }


    /**
     * With no network connection, shows an OK dialog styled like the others and returns. Otherwise
     * starts MapDownloader: for a result with request code 4 when ctx is a MapManager, with a
     * plain start if that throws, and a plain start for any other Context.
     */
    public static void openMapDownloader(final Context ctx) {
        if (!Main.isNetworkConnected(ctx)) {

            AlertDialog.Builder noInternet_builder = new AlertDialog.Builder(ctx);
            noInternet_builder.setMessage(R.string.internet_connection_required);
            noInternet_builder.setTitle(R.string.app_name);

            noInternet_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog noInternetDialog = noInternet_builder.show();
            try {
                ((ViewGroup) noInternetDialog.getWindow().getDecorView()).getChildAt(0)
                        .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(ctx, R.color.primary)));
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                int width = (int) (metrics.widthPixels * 0.90);
                WindowManager.LayoutParams params = noInternetDialog.getWindow().getAttributes();
                params.width = width;
                noInternetDialog.getWindow().setAttributes(params);
            } catch (Exception e){    /*  Nothing happens  */   }
            return;
        }

        boolean isMapManager = ctx instanceof MapManager;
        Intent downloaderIntent = new Intent(ctx, MapDownloader.class);

        if(isMapManager){
            try {
                ((MapManager)ctx).startActivityForResult(downloaderIntent, 4);
            } catch (Exception e){
                ctx.startActivity(downloaderIntent);
            }
        } else {
            ctx.startActivity(downloaderIntent);
        }
    }


    /**
     * One row's data: the display name from the string resource, the absolute path used to view or
     * delete the map, and the size in megabytes rounded to two decimals.
     */
    public static class MapFile {
        public String name;
        public String path;
        public double sizeMb;

        public MapFile(String name, String path, double sizeMb) {
            this.name = name;
            this.path = path;
            this.sizeMb = sizeMb;
        }
    }

    /**
     * Adapter over the same list given to MapItemClickListener. Each row shows a name and a size.
     */
    private static class MapListAdapter extends ArrayAdapter<MapFile> {

        MapManager activity;
        ArrayList<MapFile> maps;
        MapListAdapter(MapManager context, ArrayList<MapFile> maps) {
            super(context, R.layout.map_manager_row_source, R.id.rowlayout, maps);
            activity = context;
            this.maps = maps;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            MapManager.RowHolder holder;
            // A row is inflated only when no reusable view is passed in. The holder stored as its
            // tag avoids findViewById calls when the view is reused.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                rowView = inflater.inflate(R.layout.map_manager_row_source, null);

                // Configure view holder
                final TextView nameView = rowView.findViewById(R.id.rowlayout);
                final TextView sizeView = rowView.findViewById(R.id.file_size);
                holder = new MapManager.RowHolder();

                holder.nameView = nameView;
                holder.sizeView = sizeView;
                rowView.setTag(holder);
            } else {
                holder = (MapManager.RowHolder) rowView.getTag();
            }

            //  Fill in the text view
            holder.nameView.setText(maps.get(position).name);
            // sizeMb uses Java's default double text, for example "5.25 MB", or "0.0 MB" for a
            // file that was missing.
            holder.sizeView.setText(maps.get(position).sizeMb + " MB");

            return rowView;
        }

    }

    /**
     * Holds a row's two TextViews and is stored as that row view's tag.
     */
    public static class RowHolder {
        public TextView nameView;
        public TextView sizeView;
    }
}
