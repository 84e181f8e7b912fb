/*
 * Lists offline map files found in the app's external "Maps" directories and deletes one the user
 * confirms. loadMaps matches each file name against MapFileTable's resource-id-to-file-name table
 * and builds MapInfo rows with size and storage label, and refreshAdapter puts them into a new
 * MapListAdapter. Deleting is refused while the download or copy service runs; a successful delete
 * removes the row, clears the saved mapName preference when it matches, and re-checks which of the
 * list and the empty message to show. While resumed, a local broadcast receiver rebuilds the list
 * whenever a "trailblazer_file_copied" broadcast arrives.
 */
package com.torlenex.android.ezgps.satellite;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.MapManager;
import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.MapFileTable;
import com.torlenex.android.ezgps.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeleteMapFragment extends Fragment {

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so copy broadcasts
     * are only handled while the fragment is resumed.
     */
    private MapCopyReceiver receiver;
    private ViewGroup rootView;
    private SharedPreferences preferences;

    /**
     * Decides from MapManager.hasOfflineMaps rather than from the adapter's row count.
     */
    private void updateListVisibility() {

        if (!MapManager.hasOfflineMaps(getContext())) {

            rootView.findViewById(R.id.list).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.no_maps_message).setVisibility(View.VISIBLE);

        } else {

            rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_maps_message).setVisibility(View.GONE);
        }
    }


    public static DeleteMapFragment newInstance() {

        return new DeleteMapFragment();
    }

    /**
     * Rescans storage and replaces the adapter each time, so the list reflects the files on disk
     * at this moment.
     */
    private void refreshAdapter() {

        ListView listView = rootView.findViewById(R.id.list);
        ArrayList<MapInfo> maps = loadMaps();
        listView.setAdapter(new MapListAdapter(this, maps));
    }

    /**
     * Returns an empty list when external storage is not mounted, and files whose names are not in
     * MapFileTable are not listed.
     */
    public ArrayList<MapInfo> loadMaps() {

        ArrayList<MapInfo> maps = new ArrayList<>();

        //find the Map file name and store
        String storageState = Environment.getExternalStorageState();

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            String storageLabel;
            // One directory per storage volume, primary first; an entry is null when its volume is
            // unavailable. The first directory is labelled internal memory and every later one,
            // including after a null, SD card: for [primary, null, card] the card's maps get the
            // SD card label.
            File[] mapDirs = ContextCompat.getExternalFilesDirs(getContext(), "Maps");
            storageLabel = getString(R.string.internal_memory);
            //this for loop will be used only if external storage exists
            for (File folder : mapDirs) {

                if (folder == null) {

                    storageLabel = getString(R.string.sd_card);

                    continue;
                }

                //list file names in directory and store names in a string array
                String[] files = folder.list();

                if (files != null && files.length > 0) {

                    ArrayList<Integer> mapFound = new ArrayList<>();

                    int mapCount = 0;
                    HashMap<Integer, String> mapFiles = MapFileTable.getMapFileNames();
                    for (int i = 0; i < files.length; i++) {

                        String entryName = files[i];
                        // When several ids share this file name, the first match in HashMap
                        // iteration order wins.
                        Integer mapResource = findMapId(mapFiles, entryName);

                        if (mapResource != null) {

                            mapCount++;
                            mapFound.add(mapResource);
                        }
                    }

                    if (mapCount > 0) {

                        for (Integer mapResource : mapFound) {

                            String mapName = getString(mapResource);
                            String path = folder.getAbsolutePath() + File.separator + mapFiles.get(mapResource);

                            double fileSize;
                            File mapFile = new File(path);
                            if (mapFile.exists()) {

                                long size = mapFile.length();
                                // Size in MiB to two decimals: 1,500,000 bytes times 100 divided
                                // by 1,048,576 is 143.05, rounded to 143, divided by 100 gives
                                // 1.43.
                                fileSize = (int) Math.round(size * 100 / (1024d * 1024d)) / 100d;

                            }else {

                                // A file that disappears between listing and measuring is still
                                // listed, with size 0.
                                fileSize = 0;
                            }

                            maps.add(new MapInfo(mapName, fileSize, storageLabel, path));
                        }
                    }
                }

                // Every directory after the first is labelled as SD card.
                storageLabel = getString(R.string.sd_card);
            }
        }

        return maps;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here because rootView has been set by onCreateView by this point.
        refreshAdapter();

        ListView listView = rootView.findViewById(R.id.list);
        // Translucent white dividers one density-independent pixel high.
        listView.setDivider(new ColorDrawable(0x99ffffff));
        int dp = GeoUnits.dpToPixels(1.0F, getContext());
        listView.setDividerHeight(dp);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                MapListAdapter adapter = (MapListAdapter) adapterView.getAdapter();
                MapInfo mapInfo = adapter.getItem(pos);
                showDeleteDialog(adapter, mapInfo);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        receiver = new MapCopyReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_delete_map, container, false);

        return rootView;
    }

    @Override
    public void onPause() {

        // Unregistered before super.onPause so no broadcast reaches the fragment once it is
        // paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateListVisibility();

        // reset the service's last entry name when no download is running
        final boolean isServiceRunning = Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext());
        if (!isServiceRunning) {

            DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
        }

        // The filter matches the action the receiver checks again in onReceive.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("trailblazer_file_copied"));
    }

    //method to get map resource based on its name
    public Integer findMapId(HashMap<Integer, String> mapFiles, String name) {

        // Linear scan with exact, case-sensitive comparison of file names; null when no entry
        // matches.
        Integer mapResourceId = null;
        for (Map.Entry<Integer, String> entry : mapFiles.entrySet()) {

            if (name.equals(entry.getValue())) {
                mapResourceId = entry.getKey();
                break;
            }
        }
        return mapResourceId;
    }

    private void showDeleteDialog(final MapListAdapter adapter, final MapInfo mapInfo) {

        // maps cannot be deleted while one is being downloaded or copied
        final boolean isServiceRunning = Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext()) || Main.isServiceRunning(FileCopyingService.class, getContext());
        // The user only gets a close button; nothing is deleted.
        if(isServiceRunning) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mapInfo.name);
            builder.setMessage(R.string.unable_to_delete_while_downloading);
            builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.show();
            // Styling is best-effort: the first decor child is recoloured and the width set to 90%
            // of the screen (1080 px gives 972 px); any exception leaves the dialog shown
            // unstyled.
            try {

                ViewGroup layout = (ViewGroup) dialog.getWindow().getDecorView();
                layout.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = (int) (metrics.widthPixels * 0.9);
                dialog.getWindow().setAttributes(params);

            } catch (Exception e) {

            }

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(mapInfo.name);
        builder.setMessage(R.string.confirm_delete_title);
        builder.setPositiveButton(R.string.delete_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                File file = new File(mapInfo.path);
                // If the file is already gone or cannot be deleted, nothing happens: no toast, and
                // the row stays listed.
                if (file.exists() && file.delete()) {

                    Main.showToast(getContext(), R.string.map_deleted, Gravity.CENTER, 0, 0);

                    // The compared suffix starts with the separator itself, e.g. a path ending in
                    // /Maps/x.map gives /x.map, so only a stored mapName in that form is cleared.
                    if (mapInfo.path.substring(mapInfo.path.lastIndexOf(File.separator)).equals(preferences.getString("mapName", ""))) {

                        // commit writes synchronously, so the cleared name is stored before the
                        // list is updated.
                        preferences.edit().putString("mapName", "").commit();
                    }
                    // Removes the row in place instead of rescanning storage; updateListVisibility
                    // then shows the empty message once hasOfflineMaps reports no maps.
                    adapter.remove(mapInfo);
                    adapter.notifyDataSetChanged();
                    updateListVisibility();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        // Same best-effort recolouring and 90% width as the blocked-delete dialog above.
        AlertDialog dialog = builder.show();
        try {

            ViewGroup layout = (ViewGroup) dialog.getWindow().getDecorView();
            layout.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.9);
            dialog.getWindow().setAttributes(params);

        } catch (Exception e) {

        }
    }

    /**
     * One listed map file: display name from its string resource, size in MiB to two decimals, the
     * storage label and the absolute path used for deletion.
     */
    static class MapInfo {

        public String name;
        public double sizeMb;
        public String path;
        public String storageLabel;

        public MapInfo(String mapName, double sizeMb, String storageLabel, String path) {

            this.name = mapName;
            this.sizeMb = sizeMb;
            this.path = path;
            this.storageLabel = storageLabel;
        }
    }

    /**
     * Holds the fragment weakly and drops the broadcast when the fragment is gone or has no
     * context, so a late broadcast cannot touch a detached fragment's views.
     */
    private static class MapCopyReceiver extends BroadcastReceiver {

        private WeakReference<DeleteMapFragment> fragRef;

        public MapCopyReceiver(DeleteMapFragment fragment) {

            this.fragRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            DeleteMapFragment fragment = fragRef.get();
            if (fragment == null) return;

            Context fragContext = fragment.getContext();

            if (fragContext == null) return;

            String action = intent.getAction();
            // Re-checks the action so only copy-finished broadcasts trigger a rescan.
            if (!action.equals("trailblazer_file_copied")) return;

            fragment.refreshAdapter();
            fragment.updateListVisibility();
        }
    }

    /**
     * Renders each MapInfo as a name row and a size row, reusing recycled rows through a
     * RowViewHolder stored in the row's tag.
     */
    static class MapListAdapter extends ArrayAdapter<MapInfo> {

        private Context context;

        public MapListAdapter(DeleteMapFragment fragment, ArrayList<MapInfo> items) {

            // The layout and text id passed to super are not used for display, because getView
            // inflates and fills rows itself.
            super(fragment.getContext(), R.layout.delete_map_row_source, R.id.map_name, items);
            this.context = fragment.getContext();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder rowViewHolder;
            View rowView;

            if (convertView == null) {

                rowViewHolder = new RowViewHolder();
                // Inflated without a parent, so the row uses the layout's own sizing rather than
                // the ListView's layout params.
                rowView = LayoutInflater.from(context).inflate(R.layout.delete_map_row_source, null);
                TextView mapName = rowView.findViewById(R.id.map_name);
                TextView mapSize = rowView.findViewById(R.id.map_size);
                rowViewHolder.nameView = mapName;
                rowViewHolder.sizeView = mapSize;
                rowView.setTag(rowViewHolder);

            } else {

                rowView = convertView;
                rowViewHolder = (RowViewHolder) rowView.getTag();
            }

            MapInfo mapInfo = getItem(position);
            rowViewHolder.nameView.setText(mapInfo.name);
            // Shown as the size, three spaces and the storage label in parentheses, e.g. 1.43 MB
            // (SD card label).
            rowViewHolder.sizeView.setText(mapInfo.sizeMb + " MB" + "   " + '(' + mapInfo.storageLabel + ')');

            return rowView;
        }
    }

    /**
     * Caches the two text views of a row so recycled rows skip findViewById.
     */
    public static class RowViewHolder {

        public TextView nameView;
        public TextView sizeView;
    }
}
