/*
 * Shows a two-level list of regions grouped by continent or country, and starts a background
 * service that downloads and unzips the map the user taps. onCreate parses a map-size catalog and
 * builds the list data in loadRegionData. It then wires a child-click handler that checks the
 * network, mounted storage, running services and free space before starting the service with the
 * tapped region's identifiers and a target directory. Group and child positions become identifiers
 * through countryCodes and regionMaps, whose sorted keys give the same order as the displayed
 * child names. Download and unzip progress arrives as local broadcasts, handled only between
 * onResume and onPause, and drives a progress dialog built anew for each click.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.MapSizeCalculator;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.RegionCatalog;
import com.torlenex.android.ezgps.RegionCatalog2;
import com.torlenex.android.ezgps.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDownloader extends AppCompatActivity {

    /**
     * Always the activity itself; used as the context when naming the service class in the start
     * intents.
     */
    private Context hostContext;
    private RegionListAdapter adapter;
    private ExpandableListView listView;
    private List<String> groupNames;
    /**
     * Keyed by the localized group title, not by position, so the adapter and click handler look
     * up children through groupNames first; two groups with equal titles would share one entry.
     */
    private HashMap<String, List<String>> childNamesByGroup;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    /**
     * In each region map the keys are region identifiers, sent to the service as tappedItem and
     * matched against "State" in the size catalog, and the values are string resource ids for
     * display names; TreeMap keeps the keys sorted, which fixes the child order.
     */
    private TreeMap<String,Integer> usStates;
    private TreeMap<String,Integer> europeStates;
    private TreeMap<String,Integer> canadaProvinces;
    private TreeMap<String,Integer> australiaStates;
    private TreeMap<String,Integer> africaCountries;
    private TreeMap<String,Integer> centralAmericaCountries;
    private TreeMap<String,Integer> asiaCountries;
    private TreeMap<String,Integer> southAmericaCountries;
    private TreeMap<String,Integer> caribbeanCountries;
    private TreeMap<String,Integer> russiaRegions;
    /**
     * Group position (0 to 9, the order loadRegionData adds titles) to the region map of that
     * group; getStateName relies on this index matching groupNames.
     */
    private HashMap<Integer,TreeMap<String,Integer>> regionMaps;
    /**
     * Read by group position; the entry is used as the key under "Country" in the size catalog and
     * sent to the service as tappedCategory.
     */
    private ArrayList<String> countryCodes;
    private TextView downloadReport;
    private BroadcastReceiver progressReceiver;
    private SharedPreferences preferences;
    /**
     * Parsed once in onCreate and read both by getMapFileSize and by the adapter through its
     * activity reference while rows are drawn.
     */
    private JSONObject mapSizeJson;
    /**
     * Overwritten by every progress broadcast; downloadedBytes is also reset to 0 on each new
     * click.
     */
    private long downloadedBytes = 0;
    private long totalBytes = 0;
    /**
     * Set on each click and read again in the storage-choice listener after the user picks a
     * volume, so a second click before choosing replaces them.
     */
    private String tappedItem = "";
    private String tappedCategory = "";
    /**
     * Position of the most recently expanded group, or -1 when none is tracked; the back key uses
     * it to collapse that group.
     */
    private int expandedGroup = -1;
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.maps_downloader_layout);

        hostContext = this;

        listView = findViewById(R.id.lvExp);
        // Must be parsed before the adapter is set, because getChildView reads mapSizeJson as soon
        // as rows are drawn.
        mapSizeJson = new RegionCatalog2().parseCatalog();
        // Creates groupNames and childNamesByGroup; the adapter keeps these same objects, so
        // anything later done to them also changes what the list shows.
        loadRegionData();
        adapter = new RegionListAdapter(this, groupNames, childNamesByGroup);
        listView.setAdapter(adapter);

        // For tracking expanded group
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedGroup = groupPosition;
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing any group clears the tracked position, even if another group is still
                // open, so the next back press then goes to the default handling.
                expandedGroup = -1;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {

                // Both conditions are checked separately below, so when both fail two dialogs
                // appear, one after the other; either way nothing is downloaded.
                if (!isNetworkAvailable() || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    if (!isNetworkAvailable()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(R.string.internet_connection_required);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        // The dialog is shown before the styling, so any failure inside the try
                        // block still leaves a plain working dialog. The width is 90% of the
                        // screen, e.g. 1080 px gives 972 px.
                        Dialog dialog = builder.show();
                        try {
                            ViewGroup group = (ViewGroup) dialog.getWindow().getDecorView();
                            View view2 = group.getChildAt(0);
                            view2.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapDownloader.this, R.color.primary)));

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int deviceWidth = metrics.widthPixels;
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = (int) (deviceWidth * 0.9);
                            dialog.getWindow().setAttributes(lp);
                        }catch (Exception e) {}



                    }
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(R.string.sd_card_required);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        Dialog dialog = builder.show();
                        try {
                            ViewGroup group = (ViewGroup) dialog.getWindow().getDecorView();
                            View view2 = group.getChildAt(0);
                            view2.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapDownloader.this, R.color.primary)));

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int deviceWidth = metrics.widthPixels;
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = (int) (deviceWidth * 0.9);
                            dialog.getWindow().setAttributes(lp);
                        }catch (Exception e) {}

                    }
                    return false;
                }


                // If either the download-and-unzip service or the file-copying service is reported
                // as running, a new download is refused with a dialog and the click is reported as
                // handled.
                boolean unzipOrDownloadInProgress = Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, MapDownloader.this) ||
                        Main.isServiceRunning(FileCopyingService.class, MapDownloader.this);
                if (unzipOrDownloadInProgress) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setMessage(getString(R.string.wait_for_download_to_finish));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });
                    Dialog dialog = builder.show();
                    try {
                        ViewGroup group = (ViewGroup) dialog.getWindow().getDecorView();
                        View view2 = group.getChildAt(0);
                        view2.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapDownloader.this, R.color.primary)));

                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int deviceWidth = metrics.widthPixels;
                        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                        lp.width = (int) (deviceWidth * 0.9);
                        dialog.getWindow().setAttributes(lp);

                    }catch (Exception e) {}

                    return true;


                }



                // Get names of state and its country
                String stateName = childNamesByGroup.get(groupNames.
                        get(groupPosition)).get(childPosition);

                // Notify user what has been tapped
                CharSequence itemName =   stateName + ", " +  groupNames.get(groupPosition);

                Toast.makeText(getApplicationContext(), itemName, Toast.LENGTH_SHORT).show();

                // begin download
                tappedCategory = countryCodes.get(groupPosition);
                // The getStateName() method resides in this activity
                tappedItem = getStateName(groupPosition, childPosition);
                downloadedBytes = 0;


                // Check to make sure there's enough memory for download and unzipping (5 mb buffer)
                String downloadDirectory = getExternalFilesDir(null).getAbsolutePath();
                long availableMemory = StorageUtils.getAvailableBytes(downloadDirectory);
                MapSizeCalculator mapSize = new MapSizeCalculator();
                // Map size plus a 5,000,000-byte buffer plus any extra megabytes for this region;
                // e.g. a 23,456,789-byte map with 10 extra MB needs 23,456,789 + 5,000,000 +
                // 10,000,000 = 38,456,789 bytes. A region missing from the catalog counts as 0
                // here, so only the buffer is required.
                long sizeNeeded = getMapFileSize(mapSizeJson,tappedCategory,tappedItem) + ((5000000L + (mapSize.getExtraSpaceMb(tappedItem) * 1000000)));

                if (availableMemory < sizeNeeded) {
                    showInsufficientMemoryDialog(availableMemory, sizeNeeded);
                    return false;
                }
                // A new dialog is built for each click; the receiver and the cancel button reach
                // it through the progressDialog and progressBar fields, so they always act on the
                // latest one.
                progressDialog = new Dialog(MapDownloader.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.download_progress_dialog);
                progressBar =
                        progressDialog.findViewById(R.id.download_progress_bar);
                // Back dismisses the dialog without stopping the service; only the cancel button
                // below stops it.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                downloadReport =
                        progressDialog.findViewById(R.id.download_report);

                Button cancelButton = progressDialog.findViewById(R.id.cancel_download);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The service is named by its class-name string, the same way the start
                        // intents name it.
                        Intent intent = new Intent();
                        intent.setClassName(getApplicationContext(),
                                "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
                        stopService(intent);

                        // The in-progress flag is cleared right after the stop request so later
                        // readers of the preference see no running download.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("download_in_progress", false);
                        editor.commit(); // block until preference is committed


                        progressBar.setProgress(0);
                        progressDialog.dismiss();
                    }
                });

                // determine if phone has internal and/or external file base directories and show dialog for user's choice
                File[] fileDirectories = ContextCompat.getExternalFilesDirs(MapDownloader.this, null);
                // A volume that is not available is listed as null; only the others are offered.
                if (fileDirectories != null) {
                    List<File> available = new ArrayList<>(Arrays.asList(fileDirectories));
                    available.removeAll(Collections.singleton(null));
                    fileDirectories = available.toArray(new File[0]);
                }



                // With no usable volume the user sees the insufficient-memory message; the
                // progress dialog is never shown and no service starts.
                if (fileDirectories == null || fileDirectories.length == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.insufficient_memory);
                    builder.setPositiveButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });
                    builder.show();

                } else if (fileDirectories.length == 1) {
                    // With a single volume the target is downloadDirectory, the same directory
                    // whose free space was checked above.
                    progressDialog.show();

                    Intent intent = new Intent();
                    Bundle args = new Bundle();
                    args.putString("tappedItem", tappedItem);
                    args.putString("tappedCategory", tappedCategory);
                    args.putString("downloadDirectory", downloadDirectory);
                    intent.putExtras(args);
                    intent.setClassName(hostContext,
                            "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");

                    // From API 26 on, a background app may not start a plain service, so it is
                    // started as a foreground service, which the system then expects to call
                    // startForeground soon.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    startService(intent);
                    else MapDownloader.this.startForegroundService(intent);


                } else if (fileDirectories.length > 1) {
                    // The paths are copied so the chooser adapter can show them and the click
                    // listener can find the chosen one by its index.
                    int count = 0;
                    String[] storagePaths= new String[fileDirectories.length];
                    for (File f : fileDirectories) {
                        storagePaths[count] = f.getAbsolutePath();
                        count++;
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                    // which is the row index in storagePaths; the adapter labels row 0 as internal
                    // memory and the rest as SD card.
                    builder.setAdapter(new StoragePathAdapter(MapDownloader.this, storagePaths), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            progressDialog.show();

                            Intent intent = new Intent();
                            Bundle args = new Bundle();
                            args.putString("tappedItem", tappedItem);
                            args.putString("tappedCategory", tappedCategory);
                            args.putString("downloadDirectory", storagePaths[which]);
                            intent.putExtras(args);
                            intent.setClassName(hostContext,
                                    "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                startService(intent);
                            else MapDownloader.this.startForegroundService(intent);
                        }
                    });
                    builder.show();


                }// end fileDirectories.length > 1

                // Returns false after starting the download as well as in the earlier failure
                // branches; only the busy-service branch returns true.
                return false;
            }
        });//end of listview click listener

        // Created here but registered only in onResume and removed in onPause, so broadcasts sent
        // while the activity is paused are never seen.
        progressReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.torlenex.android.ezgps.progressinfo")) {
                    // Updates are ignored while no progress dialog is showing, e.g. before the
                    // first click or after cancel.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        Bundle bundle = intent.getExtras();
                        // Any missing extra falls back to 0 or false, so a broadcast may carry
                        // only the fields for its phase.
                        totalBytes = bundle.getLong("total_bytes", 0);

                        downloadedBytes = bundle.getLong("bytes_downloaded", 0);
                        boolean mapNotAvailable = bundle.getBoolean("mapNotAvailable", false);
                        int unzipProgress = bundle.getInt("unzipProgress", 0);
                        boolean unzipComplete = bundle.getBoolean("unzipComplete", false);
                        boolean downloadComplete = bundle.getBoolean("downloadComplete", false);

                        if (totalBytes > 0) {

                            // Rounds the percentage up; e.g. 1,234,567 of 10,000,000 bytes is
                            // 12.34567, shown as 13.
                            int progressFraction = (int) Math.ceil(((double) downloadedBytes / (double) totalBytes) * 100);

                            progressBar.setProgress(progressFraction);


                            // Megabytes here are 1,000,000 bytes, kept to two decimals: 1,234,567
                            // gives round(123.4567) = 123, then 1.23; the report reads "1.23/10.0
                            // mb" and "13%".
                            double downloadmb = Math.round(100 * (((double) downloadedBytes) / 1000000));
                            downloadmb = downloadmb / 100;


                            double totalmb = Math.round(100 * (((double) totalBytes) / 1000000));
                            totalmb = totalmb / 100;

                            downloadReport.setText(downloadmb + "/" + totalmb + " mb\n" + progressFraction + "%");
                        }
                        // The same bar is reused for the unzip phase, so it is reset to 0 and the
                        // label changed when the download finishes; within one broadcast this runs
                        // after the download update above.
                        if (downloadComplete) {
                            progressBar.setProgress(0);
                            TextView unzipText = progressDialog.findViewById(R.id.download_unzip);
                            unzipText.setText(R.string.unzipping);
                        }

                        // A progress of 0 cannot be told apart from an absent value, so it never
                        // resets the bar here.
                        if (unzipProgress != 0) {
                            progressBar.setProgress(unzipProgress);
                        }
                        if (unzipComplete) {
                            progressDialog.dismiss();
                        }

                        // The service is stopped right after the alert is shown; pressing OK then
                        // closes the whole activity, not just the dialog.
                        if (mapNotAvailable) {
                            if (progressDialog != null) progressDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
                            builder.setTitle(R.string.app_name);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setMessage(R.string.map_not_available);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                            finish();
                                        }
                                    });
                            Dialog dialog = builder.show();
                            try {
                                ViewGroup group = (ViewGroup) dialog.getWindow().getDecorView();
                                View view = group.getChildAt(0);
                                view.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapDownloader.this, R.color.primary)));

                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int deviceWidth = metrics.widthPixels;
                                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                                lp.width = (int) (deviceWidth * 0.9);
                                dialog.getWindow().setAttributes(lp);
                            }catch (Exception e) {}


                            Intent service = new Intent();
                            service.setClassName(MapDownloader.this.getApplicationContext(),
                                    "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
                            MapDownloader.this.stopService(service);

                        }

                    }
                }// end if progressInfo


            } //end onReceive method

        };// end of progressreceiver

    }// end onCreate

    /**
     * The region maps and lists cleared here are the same objects the adapter reads, so the list
     * has no data after this point.
     */
    public void onDestroy(){
        super.onDestroy();

        if (africaCountries != null) {
            africaCountries.clear();
        }
        if (asiaCountries != null) {
            asiaCountries.clear();
        }
        if (caribbeanCountries != null) {
            caribbeanCountries.clear();
        }
        if (canadaProvinces != null) {
            canadaProvinces.clear();
        }
        if (southAmericaCountries != null) {
            southAmericaCountries.clear();
        }
        if (russiaRegions != null) {
            russiaRegions.clear();
        }
        if (centralAmericaCountries != null) {
            centralAmericaCountries.clear();
        }
        if (europeStates != null) {
            europeStates.clear();
        }
        if (countryCodes != null) {
            countryCodes.clear();
        }
        if (australiaStates != null) {
            australiaStates.clear();
        }
        if (usStates != null) {
            usStates.clear();
        }
        if (groupNames != null) {
            groupNames.clear();
        }
        if (childNamesByGroup != null) {
            for (int k = 0; k < 10; k++) {
                if (childNamesByGroup.get(k) != null) {
                    childNamesByGroup.get(k).clear();
                }
            }
        }
        childNamesByGroup.clear();
        if (regionMaps != null) {
            // regionMaps holds the same TreeMap objects as the region fields cleared above, keyed
            // 0 to 9.
            for (int k = 0; k < 10; k++) {
                if (regionMaps.get(k) != null) {
                    regionMaps.get(k).clear();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //back button
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // The first back press collapses the tracked group; only when none is tracked does
            // back fall through to the default.
            if (listView != null && expandedGroup != -1) {
                listView.collapseGroup(expandedGroup);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    public void onResume() {
        super.onResume();

        // ensure that there is a maps directory available to avoid error
        ensureMapsDirectory();

        // The filter uses the same action string that the receiver compares against.
        IntentFilter filter = new IntentFilter("com.torlenex.android.ezgps.progressinfo");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);

    }


    /**
     * The order titles are added here defines group positions 0 to 9; the regionMaps keys below
     * and the countryCodes lookups in the click handler and adapter all use these same positions.
     */
    private void loadRegionData() {
        // preparing list data
        groupNames = new ArrayList<>();
        childNamesByGroup = new HashMap<>();
        regionMaps = new HashMap<>();

        groupNames.add(getString(R.string.Africa));
        groupNames.add(getString(R.string.Asia));
        groupNames.add(getString(R.string.Australia_Oceania));
        groupNames.add(getString(R.string.Canada));
        groupNames.add(getString(R.string.Caribbean));
        groupNames.add(getString(R.string.Central_America));
        groupNames.add(getString(R.string.Europe));
        groupNames.add(getString(R.string.Russia));
        groupNames.add(getString(R.string.South_America));
        groupNames.add(getString(R.string.USA));

        // Create lists to store child data
        List<String> usPlaces = new ArrayList<>();
        List<String> europePlaces;
        List<String> canadaPlaces;
        List<String> australiaPlaces;
        List<String> africaPlaces;
        List<String> centralAmericaPlaces;
        List<String> southAmericaPlaces;
        List<String> asiaPlaces;
        List<String> caribbeanPlaces;
        List<String> russiaPlaces;
        String[] stateArray;
        // stateCount and stateArray are reused for every region, so each block resets the count
        // before filling a fresh array.
        int stateCount = 0;

        RegionCatalog catalog = new RegionCatalog();
        countryCodes = catalog.getContinentNames();
        // US states
        usStates = catalog.getUsStates();
        // Index 9 is the position of the USA title added above; each regionMaps.put below follows
        // the same pairing.
        regionMaps.put(9,usStates);
        stateArray = new String[usStates.size()];
        // Children are built in the map's sorted key order: with keys ["K1", "K2"], child 1 shows
        // getString of K2's resource id and getStateName(group, 1) returns "K2", so display rows
        // and identifiers line up.
        for (Iterator<String> it = usStates.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString((usStates.get(it.next())));
            stateCount++;
        }
        usPlaces.addAll(Arrays.asList(stateArray));

        // Europe
        stateCount = 0;
        europePlaces = new ArrayList<>();
        europeStates = catalog.getEuropeanCountries();
        regionMaps.put(6,europeStates);

        stateArray = new String[europeStates.size()];
        for (Iterator<String> it = europeStates.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(europeStates.get(it.next()));
            stateCount++;
        }
        europePlaces.addAll(Arrays.asList(stateArray));

        // Canada
        stateCount = 0;
        canadaPlaces = new ArrayList<>();
        canadaProvinces = catalog.getCanadianProvinces();
        regionMaps.put(3,canadaProvinces);
        stateArray = new String[canadaProvinces.size()];
        for (Iterator<String> it = canadaProvinces.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString((canadaProvinces.get(it.next())));
            stateCount++;
        }
        canadaPlaces.addAll(Arrays.asList(stateArray));

        // Australia and Oceania
        stateCount = 0;
        australiaPlaces = new ArrayList<>();
        australiaStates = catalog.getOceaniaCountries();
        regionMaps.put(2,australiaStates);
        stateArray = new String[australiaStates.size()];
        for (Iterator<String> it = australiaStates.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString((australiaStates.get(it.next())));
            stateCount++;
        }
        australiaPlaces.addAll(Arrays.asList(stateArray));

        // Africa

        stateCount = 0;
        africaPlaces = new ArrayList<>();
        africaCountries = catalog.getAfricanCountries();
        regionMaps.put(0,africaCountries);
        stateArray = new String[africaCountries.size()];
        for (Iterator<String> it = africaCountries.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(africaCountries.get(it.next()));
            stateCount++;
        }
        africaPlaces.addAll(Arrays.asList(stateArray));

        // Central America
        stateCount = 0;
        centralAmericaPlaces = new ArrayList<>();
        centralAmericaCountries = catalog.getCentralAmericanCountries();
        regionMaps.put(5,centralAmericaCountries);
        stateArray = new String[centralAmericaCountries.size()];
        for (Iterator<String> it = centralAmericaCountries.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(centralAmericaCountries.get(it.next()));
            stateCount++;
        }
        centralAmericaPlaces.addAll(Arrays.asList(stateArray));

        // South America
        stateCount = 0;
        southAmericaPlaces = new ArrayList<>();
        southAmericaCountries = catalog.getSouthAmericanCountries();
        regionMaps.put(8,southAmericaCountries);
        stateArray = new String[southAmericaCountries.size()];
        for (Iterator<String> it = southAmericaCountries.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(southAmericaCountries.get(it.next()));
            stateCount++;
        }
        southAmericaPlaces.addAll(Arrays.asList(stateArray));

        // Asia
        stateCount = 0;
        asiaPlaces = new ArrayList<>();
        asiaCountries = catalog.getAsianCountries();
        regionMaps.put(1,asiaCountries);
        stateArray = new String[asiaCountries.size()];
        for (Iterator<String> it = asiaCountries.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(asiaCountries.get(it.next()));
            stateCount++;
        }
        asiaPlaces.addAll(Arrays.asList(stateArray));

        // Caribbean
        stateCount = 0;
        caribbeanPlaces = new ArrayList<>();
        caribbeanCountries = catalog.getCaribbeanCountries();
        regionMaps.put(4,caribbeanCountries);
        stateArray = new String[caribbeanCountries.size()];
        for (Iterator<String> it = caribbeanCountries.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(caribbeanCountries.get(it.next()));
            stateCount++;
        }
        caribbeanPlaces.addAll(Arrays.asList(stateArray));

        // Russia
        stateCount = 0;
        russiaPlaces = new ArrayList<>();
        russiaRegions = catalog.getRussianDistricts();
        regionMaps.put(7,russiaRegions);
        stateArray = new String[russiaRegions.size()];
        for (Iterator<String> it = russiaRegions.keySet().iterator(); it.hasNext();) {
            stateArray[stateCount] = getString(russiaRegions.get(it.next()));
            stateCount++;
        }
        russiaPlaces.addAll(Arrays.asList(stateArray));

        // Assign children to headers
        childNamesByGroup.put(groupNames.get(9), usPlaces);
        childNamesByGroup.put(groupNames.get(6), europePlaces);
        childNamesByGroup.put(groupNames.get(3), canadaPlaces);
        childNamesByGroup.put(groupNames.get(2), australiaPlaces);
        childNamesByGroup.put(groupNames.get(0), africaPlaces);
        childNamesByGroup.put(groupNames.get(5), centralAmericaPlaces);
        childNamesByGroup.put(groupNames.get(8), southAmericaPlaces);
        childNamesByGroup.put(groupNames.get(1), asiaPlaces);
        childNamesByGroup.put(groupNames.get(4), caribbeanPlaces);
        childNamesByGroup.put(groupNames.get(7), russiaPlaces);
    }

    // method to check to see if there is an internet connection
    public boolean isNetworkAvailable() {
        // A null active network counts as no connection, as does one that exists but is not
        // connected.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo iNetworkInfo = connectivity.getActiveNetworkInfo();
        return iNetworkInfo != null && iNetworkInfo.isConnected();
    }

    // make sure that there is always an available maps directory
    public void ensureMapsDirectory() {
        // Runs only when external storage is mounted; when it is not, no directory is created and
        // nothing is reported.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mapFile = getExternalFilesDir("Maps");
            if (!mapFile.exists()) {
                mapFile.mkdirs();
            }
        }
    }

    /**
     * Looks up the region under "Country" then country in the catalog and returns its "Size" as a
     * long. The result is 0 when the region is missing, the JSON lookup fails or the text is not a
     * whole number; the click handler adds it to byte counts.
     */
    public long getMapFileSize(JSONObject json, String country, String state){
        long size =0;
        JSONArray jsonStateArray;
        JSONObject details;

        try{
            // search for details of required map
            jsonStateArray = json.getJSONObject("Country").getJSONArray(country);
            details = null;
            // Linear scan of the country's entries; the first one whose "State" equals the
            // identifier wins.
            for (int i = 0; i < jsonStateArray.length(); i++)
                if (jsonStateArray.getJSONObject(i).getString("State").equals(state)) {
                    details = jsonStateArray.getJSONObject(i);
                    break;
                }

            if (details == null) return size;
            String sizeString = details.getString("Size");

            try{
                // A value with a fraction or any non-digit text makes parseLong fail and leaves
                // size at 0.
                size = Long.parseLong(sizeString);
            }catch (NumberFormatException e){
                Log.i("Number Format Error","Failed to parse file size from String to Integer");
            }
        }catch (JSONException e){
            Log.i("JSON Error","JSON Cast Exception");
        }
        return size;
    }

    private void showInsufficientMemoryDialog(long availableMemory, long sizeNeeded){
        AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloader.this);
        builder.setTitle(R.string.app_name);

        StringBuilder builder1 = new StringBuilder();
        builder1.append(getString(R.string.insufficient_memory));
        builder1.append("\n\n");
        builder1.append(getString(R.string.memory_available));
        builder1.append(": ");
        // Two decimals of megabytes of 1,000,000 bytes: 38,456,789 * 100 / 1,000,000 = 3845.6789,
        // rounded to 3846, then 38.46 MB.
        double available = ((double) Math.round(availableMemory * 100L / 1000000.0));
        available /= 100;
        builder1.append(available);
        builder1.append(" MB");
        builder1.append("\n");
        builder1.append(getString(R.string.memory_required));
        builder1.append(": ");
        double required = ((double) Math.round(sizeNeeded * 100L / 1000000.0));
        required /= 100;
        builder1.append(required);
        builder1.append(" MB");

        builder.setMessage(builder1.toString());
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface arg0,
                            int arg1) {

                        arg0.dismiss();
                    }
                });
        Dialog dialog = builder.show();
        try {
            ViewGroup group = (ViewGroup) dialog.getWindow().getDecorView();
            View view = group.getChildAt(0);
            view.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapDownloader.this, R.color.primary)));

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int deviceWidth = metrics.widthPixels;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (deviceWidth * 0.9);
            dialog.getWindow().setAttributes(lp);
        }catch (Exception e) {}

    }

    /**
     * Turns a group and child position into the region identifier by walking the group's sorted
     * keys. country must be a regionMaps key (0 to 9) and position must be less than that map's
     * size.
     */
    public String getStateName(Integer country, int position){
        String stateName;
        TreeMap<String,Integer> countryTreeMap;

        countryTreeMap = regionMaps.get(country);
        // set stateName to empty initially to avoid Null pointer exception

        stateName = "";
        //cycle to the correct position and return the state name
        Iterator<String> iterator = countryTreeMap.keySet().iterator();
        // Calls next() position + 1 times and keeps the last key, so position 0 gives the first
        // key; a position at or past the map size makes next() throw.
        for (int i=0; i<=position; i++) stateName = iterator.next();

        return stateName;
    }


    /**
     * Static, holding the activity only through a WeakReference, so the adapter itself keeps no
     * strong link to the activity. It shares the activity's title list and child map, not copies
     * of them.
     */
    public static class RegionListAdapter extends BaseExpandableListAdapter {

        private List<String> groupNames;
        private HashMap<String, List<String>> childrenByGroup;
        private WeakReference<MapDownloader> activityRef;
        public RegionListAdapter(MapDownloader mapDownloadActivity, List<String> groupNames,
                                 HashMap<String, List<String>> childrenByGroup) {
            activityRef = new WeakReference<>(mapDownloadActivity);
            this.groupNames = groupNames;
            this.childrenByGroup = childrenByGroup;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Returns the display name; the identifier for the same row comes from the activity's
            // getStateName.
            return this.childrenByGroup.get(this.groupNames.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Unlike getGroupView, this has no null check on activity.
            MapDownloader activity = activityRef.get();
            String childText = (String) getChild(groupPosition, childPosition);
            JSONObject details = null;

            if (convertView == null) {
                // Inflates a new row only when the list has no recycled view to reuse; a recycled
                // row keeps its old text until it is set below.
                LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.expandable_list_item, null);
            }

            TextView txtListChild = convertView.findViewById(R.id.lblListItem);

            txtListChild.setText(childText);

            // set the size of the maps
            TextView tvMapFileSize = convertView.findViewById(R.id.map_file_size);
            // Repeats the catalog lookup of getMapFileSize, but reads the size with a decimal
            // parse and keeps it as hundredths of a megabyte for display.
            String country = activity.countryCodes.get(groupPosition);
            String state = activity.getStateName(groupPosition, childPosition);
            long size;
            // A row whose size cannot be read shows none, not the size of the row it was before.
            tvMapFileSize.setText("");
            try{
                // search for details of required map
                JSONArray stateArray = activity.mapSizeJson.getJSONObject("Country").getJSONArray(country);
                for (int i = 0; i < stateArray.length(); i++)
                    if (stateArray.getJSONObject(i).getString("State").equals(state)) {
                        details = stateArray.getJSONObject(i);
                        break;
                    }
                // With no catalog entry the size text stays empty, as set above.
                if (details == null) return convertView;

                // Stored in hundredths of MB, e.g. "23456789" gives 2345.6789, rounded to 2346,
                // shown as 23.46 mb.
                size = Math.round(100.0 * (Double.parseDouble(details.getString("Size")) / 1000000.0));

            }catch (JSONException e){
                e.printStackTrace();
                return convertView;
            }

            // Turns hundredths back into megabytes, e.g. 2346 gives 23.46.
            double sizeMb = size / 100.0;
            tvMapFileSize.setText(sizeMb + " mb");

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group with no child list reports 0 children instead of failing.
            if (this.childrenByGroup.get(this.groupNames.get(groupPosition)) == null) return 0;
            return this.childrenByGroup.get(this.groupNames.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groupNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groupNames.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);
            MapDownloader activity = activityRef.get();
            // If the activity is gone the group row is not built at all.
            if (activity == null) return null;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_group, null);
            }

            TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
            // The bold style is applied on every call, since recycled views come back with
            // whatever state they last had.
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
    }


    // small nested class to display alert dialog for user to choose of download location
    private static class StoragePathAdapter extends ArrayAdapter<String> {

        /**
         * Inflates rows that show each path with a label for its storage kind.
         */
        LayoutInflater inflater;
        private Context context;
        private String[] paths;

        private StoragePathAdapter(Context context, String[] paths) {
            // Passing paths to the superclass makes the adapter's count equal the number of paths.
            super(context, R.layout.map_manager_row_source, paths);

            this.context = context;
            inflater = LayoutInflater.from(context);
            this.paths = paths;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.map_manager_row_source, null);
            }
            TextView tv1 = convertView.findViewById(R.id.rowlayout);
            tv1.setText(paths[position]);
            TextView tv2;


            // Only row 0 is labelled internal memory; every later row is labelled SD card,
            // following the order the volumes were listed.
            if (position == 0) {
                tv2 = convertView.findViewById(R.id.file_size);
                tv2.setText(context.getString(R.string.internal_memory));
            } else {
                tv2 = convertView.findViewById(R.id.file_size);
                tv2.setText(context.getString(R.string.sd_card));
            }
            return convertView;
        }


    }// end StoragePathAdapter
}
