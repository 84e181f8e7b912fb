/*
 * Activity that lists recorded tracks from the shared SQLite database and starts, stops, renames,
 * deletes and opens them. Each recording has a row in AllRecordings plus its own point table,
 * named from the user's text, and the dialogs here keep both in step. onCreate loads the rows into
 * tracks, sorts them by the saved sort code and hands them to TrackAdapter. A row whose table the
 * running RecordingService writes gets a LiveTrackUpdater that rereads it every five seconds.
 * Location fixes only refresh the coordinates passed to the map screens.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.RecordingService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TrackList extends AppCompatActivity implements LocationListener {

    private SharedPreferences prefs;
    /**
     * Stays at -999 until an intent extra or a location fix replaces it. The value is passed
     * unchanged to the map activities.
     */
    private double myLatitude = -999;
    private double myLongitude = -999;
    /**
     * Read once in onCreate to decide which listed row gets a LiveTrackUpdater.
     */
    private boolean recording = false;
    /**
     * Shared backing list. The adapter, the swipe callback, the dialogs and the sort methods all
     * read and change this field directly.
     */
    private ArrayList<Track> tracks;
    private RecyclerView recyclerView;
    private TrackAdapter adapter;
    /**
     * Header labels and arrow icons. sortTracks resets every one of them before it highlights the
     * active sort.
     */
    private TextView[] sortLabels;
    private ImageView[] sortArrows;
    /**
     * Package-visible so FabAnimationListener can bypass the recording limit. Set by
     * loadPurchaseState.
     */
    boolean purchased = false;
    /**
     * Only one refresher is held at a time. It is replaced when a new recording starts, stopped in
     * onPause and restarted in onResume.
     */
    private LiveTrackUpdater liveUpdater;

    /**
     * Returns the number of recordings stored in the AllRecordings table
     */
    final int countRecordings() {
        SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
        // Creating the table first means a fresh install yields a count of 0 instead of a query
        // error.
        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
        Cursor cur = myDataBase.rawQuery("SELECT Name, TableName, Date, Distance, Duration FROM AllRecordings", null);

        // Counts AllRecordings rows, so each recording counts once no matter how many points its
        // own table holds.
        return cur.getCount();
    }

    /**
     * Loads the purchase state from preferences and the purchase history database.  If either source indicates that the app has been purchased
     * the "purchased" variable is set to "true"
     */
    private void loadPurchaseState() {
        SharedPreferences sett = getSharedPreferences("purchase_pref", MODE_PRIVATE);
        // Defaults to false when the preference was never written.
        purchased = sett.getBoolean("appIsPurchased", false);

        //a purchase recorded in the history database overrides a false preferences value
        SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("purchaseDb", SQLiteDatabase.OPEN_READWRITE, null);
        // Created if absent, so the query below works on first launch; it then returns no rows and
        // leaves the preference value in place.
        database.execSQL("CREATE TABLE IF NOT EXISTS history"
                + "(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");

        //Check the history table to see if a purchase has been registered
        Cursor cur = database.rawQuery("SELECT * FROM history", null);
        String answer = "";
        if (cur.moveToFirst()) {
            while ((answer == "") || (answer == null)) {
                int id = cur.getColumnIndex("productId");
                answer = cur.getString(id);

                if (answer.equals("purchase_ads3")) {
                    break;
                }

                cur.moveToNext();
            }
        }

        // A matching productId sets purchased. Nothing here ever clears a true value read from the
        // preference.
        if (answer.equals("purchase_ads3")) {
            purchased = true;
        }
        // This database was opened with openOrCreateDatabase rather than through DatabaseHolder,
        // so it is closed here.
        cur.close();
        database.close();
    }

    /**
     * This method is executed after the user presses the FAB (floating action button) to begin recording a track.  This
     * method asks the user to provide a name of the trail and it creates a database table to hold the trail points.
     */
    public void showStartRecordingDialog() {
        //Instantiate a Dialog
        final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.trail_naming_dialog);
        Button saveButton = dialog.findViewById(R.id.save_button);

        final EditText editText = dialog.findViewById(R.id.edit_txt);

        //Cause keyboard to appear automatically when editText is set up
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard up once the field gains focus. The OnShowListener
                    // below is what gives it focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable et = editText.getText();
                // An empty field only shows a toast, and the dialog stays open for another try.
                if ((et == null) || (et.toString().length() == 0)) {
                    Main.showToast(TrackList.this, R.string.enter_valid_name, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
                } else {
                    //strip quotes and commas from the escaped name and replace parentheses
                    String trailName = DatabaseUtils.sqlEscapeString(et.toString()).replace("'", "").replace("\"", "")
                            .replace(",", "").replace('(', '_').replace(')', '_');

                    //make absolutely sure that this is not an empty string
                    if (trailName.length() <= 0) {
                        // Returns without a toast and leaves the dialog open.
                        return;
                    }

                    //We need to come up with a legible unique name for the table for the trail
                    String tableName = trailName.replace(" ", "");
                    // Worked example: typing My Trail (2) gives the trailName My Trail _2_.
                    // sqlEscapeString's surrounding quotes are stripped and the parentheses
                    // swapped, and removing spaces gives the tableName MyTrail_2_. An all-space
                    // entry empties tableName and falls back to the fixed pair no_trail and
                    // no_table.
                    if (tableName.equals("")) {
                        trailName = "no_trail"; // this will happen only in the unlikely event that the user enters all spaces for the name
                        tableName = "no_table";
                    }

                    // A leading digit gets an underscore prefix, for example 5krun becomes _5krun.
                    if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
                        tableName = "_" + tableName;
                    }
                    int i = 0;
                    // The length is taken after the optional prefix and stays valid, because every
                    // replacement below swaps one char for one char.
                    int tableLength = tableName.length();
                    // The do-while reads index 0 before checking the length. The fallback above
                    // guarantees at least one character.
                    do {
                        // Any character outside 0-9, A-Z, a-z and the underscore is replaced with
                        // an underscore. String.replace swaps all copies of that character at
                        // once, so Café becomes Caf_.
                        if ((tableName.charAt(i) < '0') || (tableName.charAt(i) > 'z')
                                || (tableName.charAt(i) > '9' && tableName.charAt(i) < 'A')
                                || (tableName.charAt(i) > 'Z' && tableName.charAt(i) < '_')
                                || (tableName.charAt(i) > '_' && tableName.charAt(i) < 'a')) {
                            tableName = tableName.replace(tableName.charAt(i), '_');
                        }
                    } while (++i < tableLength);

                    // The lookup ignores case, so a new hike collides with an existing Hike table
                    // and goes to the duplicate-name branch.
                    boolean exists = tableExists(tableName);//check to make sure it isn't a repeat
                    if (!exists) {
                        //create new table with this name
                        SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
                        // The quoted identifier creates the point table for this recording, with
                        // one row per recorded point.
                        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName
                                + "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");
                        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");


                        try {
                            Date date = new Date();
                            long dateLong = date.getTime();
                            // The row is listed with the current time in milliseconds and zero
                            // distance and duration. Values are concatenated into the SQL, and
                            // trailName no longer contains quotes after the stripping above.
                            myDataBase.execSQL("INSERT INTO AllRecordings Values('" + trailName + "','" + tableName + "'," + dateLong + ",0,0)");
                            Track track = new Track(trailName, tableName, dateLong, 0, 0);

                            // tracks is set in onCreate. When present, the new row is listed,
                            // sorted and given a live refresher, so it shows immediately.
                            if (tracks != null) {
                                tracks.add(track);
                                adapter.notifyDataSetChanged();
                                sortTracks();
                                // Stops the previous refresher's pending callback, so only the new
                                // recording's row is polled.
                                if (liveUpdater != null) liveUpdater.stop();
                                liveUpdater = new LiveTrackUpdater(TrackList.this, track);
                                liveUpdater.start();
                            }
                        } catch (Exception ignored) {
                            //the recording is started even if the trail could not be listed
                        }

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("tableName", tableName);
                        bundle.putString("trailName", trailName);
                        if (prefs == null) {
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        // Zeroes the stored totalDistance preference before the service is started
                        // for this recording.
                        prefs.edit().putFloat("totalDistance", 0).commit();
                        intent.putExtras(bundle);
                        // The bundle hands the service both the display name and the sanitized
                        // table name.
                        intent.setClassName(getApplicationContext(), "com.torlenex.android.ezgps.RecordingService");
                        // From API 26 the service is started with startForegroundService; older
                        // versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        FloatingActionButton fab = findViewById(R.id.fab);
                        // The icon switches without waiting for the service. onResume re-derives
                        // it from whether the service is actually running.
                        fab.setImageResource(R.drawable.stop_record_button);
                        dialog.dismiss();
                        Main.showToast(TrackList.this, R.string.recording_started, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
                    } else {
                        //user needs to pick another name for the trail
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrackList.this);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.route_name_exists));
                        // The dialog is not cancelable, so only OK closes it; the naming dialog
                        // stays open underneath for a different name.
                        builder.setCancelable(false);
                        builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog dialog = builder.show();


                        //Change the color of the alert dialog to match the rest of the app
                        //and make the width of the dialog 90% the width of the device
                        try {
                            // Restyling reaches into the AlertDialog's decor view. Any exception
                            // is swallowed because the dialog is already showing.
                            ViewGroup layout = (ViewGroup) dialog.getWindow().getDecorView();
                            View view = layout.getChildAt(0);
                            view.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(TrackList.this, R.color.primary)));
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
                            lp2.width = (int) (metrics.widthPixels * 0.9);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focus is requested only once the dialog is shown. That fires the focus listener
                // above, which raises the keyboard.
                editText.setSelected(true);
                editText.requestFocus();
            }
        });
        dialog.show();
        //make the width of the dialog 92% the width of the device
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp2 = window.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Set after show() so the dialog window exists. For example, a 1080-pixel-wide screen
        // gives (int)993.6, which is 993 pixels.
        lp2.width = (int)(metrics.widthPixels * 0.92);
        window.setAttributes(lp2);
    }

    /**
     * Asks the recording service to finish through a local broadcast, then switches the button
     * icon and shows a toast. The broadcast reaches only receivers registered with
     * LocalBroadcastManager in this process. The icon changes without any confirmation that the
     * service stopped.
     */
    public void stopRecording() {
        Intent stopIntent = new Intent("finalize_ezgps");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopIntent);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageResource(R.drawable.record_button);
        Main.showToast(TrackList.this, R.string.recording_stopped, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation bar colour API needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Loaded before any sort call. The sort and dialog methods also reload it themselves if it
        // is null.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Must precede setContentView. setupFab and every findViewById below depend on the content
        // view set on the next line.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.track_list_layout);
        // Purchase state is ready before the button listener is installed, so the first tap sees
        // it.
        loadPurchaseState();
        setupFab();
        // Decides below which stored row, if any, is treated as the live recording.
        recording = Main.isServiceRunning(RecordingService.class, getApplicationContext());

        //Manually change the title of the activity.
        TextView title_txt = findViewById(R.id.title_txt);
        title_txt.setText(R.string.my_tracks);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras keep the -999 defaults.
            myLatitude = extras.getDouble("myLatitude", -999);
            myLongitude = extras.getDouble("myLongitude", -999);
        }

        //Declare layouts for up/down arrows which we use for sorting
        sortLabels = new TextView[3];
        // The labels and arrows are used only by sortTracks, which resets all of them to black
        // before highlighting one.
        sortLabels[0] = findViewById(R.id.sort_by_date);
        sortLabels[1] = findViewById(R.id.sort_by_distance);
        sortLabels[2] = findViewById(R.id.sort_by_name);

        sortArrows = new ImageView[3];
        sortArrows[0] = findViewById(R.id.sort_by_distance_arrows);
        sortArrows[1] = findViewById(R.id.sort_by_date_arrows);
        sortArrows[2] = findViewById(R.id.sort_by_name_arrows);

        tracks = new ArrayList<>();
        SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
        // Loaded newest first, then re-sorted below by the saved sort code.
        Cursor cur = myDataBase.rawQuery("SELECT Name, TableName, Date, Distance, Duration FROM AllRecordings ORDER BY Date DESC", null);

        if (cur.moveToFirst()) {
            do {
                String name = cur.getString(cur.getColumnIndex("Name"));
                String tableName = cur.getString(cur.getColumnIndex("TableName"));
                long date = cur.getLong(cur.getColumnIndex("Date"));
                // The Distance column is INTEGER but is read as a double to match Track.
                double distance = cur.getDouble(cur.getColumnIndex("Distance"));
                long duration = cur.getLong(cur.getColumnIndex("Duration"));

                Track track;
                // The row whose table the service is currently writing is rebuilt from its point
                // table, so its figures are current rather than the zeros inserted at start.
                if (recording && tableName.equals(RecordingService.currentTable)) {
                    track = loadTrackFromTable(tableName);
                    // A point table with no rows yet gives date 0, so the values stored in
                    // AllRecordings are used instead.
                    if (track.date == 0) {
                        track = new Track(name, tableName, date, distance, duration);
                    }
                    // Polls that table every five seconds, updating this same Track object in the
                    // list.
                    liveUpdater = new LiveTrackUpdater(this, track);
                    liveUpdater.start();
                } else {
                    track = new Track(name, tableName, date, distance, duration);
                }
                tracks.add(track);
            } while (cur.moveToNext());
        }
        cur.close();
        // Runs before the adapter exists. sortTracks touches only the list and the header views.
        sortTracks();

        recyclerView = findViewById(R.id.recycler_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The fast scroller library is used only on API 21 and above.
            me.zhanghai.android.fastscroll.FastScrollerBuilder fastScroller = new me.zhanghai.android.fastscroll.FastScrollerBuilder(recyclerView);
            fastScroller.useMd2Style();
            fastScroller.build();
        }

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // space_drawable is drawn as the divider between rows.
        Drawable drawable = getResources().getDrawable(R.drawable.space_drawable);
        divider.setDrawable(drawable);
        recyclerView.addItemDecoration(divider);

        // TrackAdapter reads the activity's tracks field, so later list changes appear after
        // notifyDataSetChanged.
        adapter = new TrackAdapter(tracks);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.SimpleCallback callback = new TrackSwipeCallback();
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        // Attaches left-swipe deletion through TrackSwipeCallback.
        helper.attachToRecyclerView(recyclerView);

        View overflow = findViewById(R.id.menu_dots);
        PopupMenu popup = new PopupMenu(this, overflow);
        popup.inflate(R.menu.track_list_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.us:
                        // unit_pref is read on every bind, so notifyDataSetChanged redraws all
                        // distances in the chosen unit.
                        prefs.edit().putString("unit_pref", "us").commit();
                        adapter.notifyDataSetChanged(); //to make the change take effect
                        break;
                    case R.id.si:
                        prefs.edit().putString("unit_pref", "si").commit();
                        adapter.notifyDataSetChanged(); //to make the change take effect
                        break;

                    case R.id.nautic:
                        prefs.edit().putString("unit_pref", "nautic").commit();
                        adapter.notifyDataSetChanged(); //to make the change take effect
                }
                // Returns false whatever item was chosen.
                return false;
            }
        });

        //This applies a click listener to the toolbar overflow menu that shows the menu we just created
        overflow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // popup is effectively final, which lets this listener capture it.
                popup.show();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stored here. The coordinates are sent as extras when a track is opened on a map.
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
    }
    @Override
    public void onProviderDisabled(String arg0) {
    }
    @Override
    public void onProviderEnabled(String arg0) {
    }
    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}

    @Override
    public void onPause() {
        // Location updates and the live refresher stop while paused, and onResume starts both
        // again.
        LocationManager m = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        m.removeUpdates(this);
        if (liveUpdater != null) {
            liveUpdater.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FloatingActionButton fab = findViewById(R.id.fab);

        //This is a static method in Main that checks to see whether or not a given service is running
        if(Main.isServiceRunning(RecordingService.class, TrackList.this)){
            // The icon follows the actual service state each time the screen returns.
            fab.setImageResource(R.drawable.stop_record_button);
        } else {
            fab.setImageResource(R.drawable.record_button);
            // Resets the static current-table marker when no recording runs, so a later onCreate
            // marks no row as live.
            RecordingService.currentTable = "no_table";
        }

        LocationManager m = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS updates with zero interval and zero distance. Any exception, such as
            // SecurityException without location permission, is ignored and the coordinates stay
            // as they were.
            m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (Exception ignored) {}
        // The running check stops start from queuing a second repeating callback on top of one
        // already pending.
        if (liveUpdater != null && !liveUpdater.running) {
            liveUpdater.start();
        }
    }

    /**
     * Sort all of the tracks by date added
     */
    public void sortByDate(View v) {
        // With fewer than two tracks the tap does nothing, and the saved order is not toggled
        // either.
        if (tracks == null) return;
        if (tracks.size() <= 1) return;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Toggles between 5 (newest first) and 4 (oldest first). With no saved sort, the default 5
        // makes the first tap choose 4.
        if (prefs.getInt("track_sort_type", 5) == 5) {
            prefs.edit().putInt("track_sort_type", 4).commit();
        } else {
            prefs.edit().putInt("track_sort_type", 5).commit();
        }
        // The list is re-sorted before the adapter is told to rebind.
        sortTracks();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sort all of the tracks by distance
     */
    public void sortByDistance(View v) {
        if (tracks == null) return;
        if (tracks.size() <= 1) return;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Any other saved sort switches to 3 (longest first), and a second tap gives 2 (shortest
        // first).
        if (prefs.getInt("track_sort_type", 5) == 3) {
            prefs.edit().putInt("track_sort_type", 2).commit();
        } else {
            prefs.edit().putInt("track_sort_type", 3).commit();
        }
        sortTracks();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sort all of the tracks by name
     */
    public void sortByName(View v) {
        if (tracks == null) return;
        if (tracks.size() <= 1) return;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Any other saved sort switches to 1 (names Z to A, case ignored), and a second tap gives
        // 0 (A to Z).
        if (prefs.getInt("track_sort_type", 5) == 1) {
            prefs.edit().putInt("track_sort_type", 0).commit();
        } else {
            prefs.edit().putInt("track_sort_type", 1).commit();
        }
        sortTracks();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Gets a track from its table.  Collects the name of the track, the timestamp of its first point,
     * the distance stored with its last point, and the duration from its first point to its last.
     */
    public Track loadTrackFromTable(String tableName) {
        // These defaults are returned when the point table has no rows: name no_trail, with date,
        // distance and duration all 0.
        long date = 0;
        double distance = 0;
        long duration = 0;
        long last_date = 0;
        String trackName = "no_trail";
        //First get the trail name
        SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
        // Creating the table means a missing point table gives an empty result rather than a query
        // error.
        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName
                + "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");

        Cursor cur = myDataBase.rawQuery("SELECT Name, TIMESTAMP, PointDistance FROM \"" + tableName + "\"", null);

        boolean moved = cur.moveToFirst();
        if (moved) {
            date = cur.getLong(cur.getColumnIndex("TIMESTAMP"));
            trackName = cur.getString(cur.getColumnIndex("Name"));
            // The first row supplies the start time and name, and the last row supplies the end
            // time and distance.
            cur.moveToLast();
            last_date = cur.getLong(cur.getColumnIndex("TIMESTAMP"));
            // The distance is the last point's PointDistance value as stored; nothing is summed
            // here.
            distance = cur.getDouble(cur.getColumnIndex("PointDistance"));

        }
        cur.close();
        // Duration is the last TIMESTAMP minus the first: 61000 minus 1000 gives 60000, which the
        // adapter divides by 1000 as seconds.
        return new Track(trackName, tableName, date, distance, last_date - date);
    }

    /**
     * quickly checks to see if a particular table already exists.  This method is used before a new table is created and used
     * as a table for a trail, to prevent two different trails from being logged on the same table
     */
    public boolean tableExists(String tableName) {
        SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
        // Looks in sqlite_master, ignoring case. Names passed from the dialogs contain only
        // letters, digits and underscores, so the quoted literal is left intact.
        Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + tableName + "' COLLATE NOCASE", null);
        int count = cur.getCount();
        cur.close();
        return (count > 0);
    }

    public void setupFab() {
        final FloatingActionButton fab = findViewById(R.id.fab);

        // FabClickListener pulses the button and hands the decision to FabAnimationListener.
        fab.setOnClickListener(new FabClickListener(this, fab));
    }

    /**
     * Sorts all tracks in the tracks Array List based on one of the various parameters... name, date, etc,
     * as well as on the direction of the sort; be it ascending or descending.  This method looks in the
     * preference to determine how the tracks should be sorted.
     */
    public void sortTracks() {
        if (tracks == null) return;
        if (tracks.size() <= 1) return;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Every header is reset first, so only the active one ends up white.
        for (TextView label : sortLabels) {
            label.setTextColor(Color.BLACK);
        }
        for (ImageView iv : sortArrows) {
            iv.setImageResource(R.drawable.arrow_up_black);
        }

        // Codes: 5 and 4 sort by date down and up, 3 and 2 by distance, 1 and 0 by name. Any other
        // value leaves the order unchanged and no header highlighted.
        switch (prefs.getInt("track_sort_type", 5)) {
            case 5:
                TextView label = findViewById(R.id.sort_by_date);
                label.setTextColor(Color.WHITE);
                ImageView img = findViewById(R.id.sort_by_date_arrows);
                img.setImageResource(R.drawable.arrow_down_white);
                // Collections.sort is stable, so tracks with equal dates keep their previous
                // relative order.
                Collections.sort(tracks, new TrackDateDescComparator());
                break;
            case 4:
                label = findViewById(R.id.sort_by_date);
                label.setTextColor(Color.WHITE);
                img = findViewById(R.id.sort_by_date_arrows);
                img.setImageResource(R.drawable.arrow_up_white);
                Collections.sort(tracks, new TrackDateAscComparator());
                break;
            case 3:
                label = findViewById(R.id.sort_by_distance);
                label.setTextColor(Color.WHITE);
                img = findViewById(R.id.sort_by_distance_arrows);
                img.setImageResource(R.drawable.arrow_down_white);
                Collections.sort(tracks, new TrackDistanceDescComparator());
                break;
            case 2:
                label = findViewById(R.id.sort_by_distance);
                label.setTextColor(Color.WHITE);
                img = findViewById(R.id.sort_by_distance_arrows);
                img.setImageResource(R.drawable.arrow_up_white);
                Collections.sort(tracks, new TrackDistanceAscComparator());
                break;
            case 1:
                label = findViewById(R.id.sort_by_name);
                label.setTextColor(Color.WHITE);
                img = findViewById(R.id.sort_by_name_arrows);
                img.setImageResource(R.drawable.arrow_down_white);
                Collections.sort(tracks, new TrackNameDescComparator());
                break;
            case 0:
                label = findViewById(R.id.sort_by_name);
                label.setTextColor(Color.WHITE);
                img = findViewById(R.id.sort_by_name_arrows);
                img.setImageResource(R.drawable.arrow_up_white);
                Collections.sort(tracks, new TrackNameAscComparator());
                break;
        }
    }

    /**
     * Reuses the naming dialog to rename a track. The new table name is derived the same way as in
     * showStartRecordingDialog, and names whose table already exists are refused. It then updates
     * AllRecordings, renames the point table and its rows, and changes the Track in place.
     */
    public void showRenameDialog(final Track track) {

        //Instantiate a Dialog
        final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.trail_naming_dialog);

        TextView title = dialog.findViewById(R.id.title);
        title.setText(R.string.edit_name);
        Button saveButton = dialog.findViewById(R.id.save_button);

        final EditText editText = dialog.findViewById(R.id.edit_txt);
        // Prefilled with the current display name.
        editText.setText(track.name);

        //Cause keyboard to appear automatically when editText is set up
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable et = editText.getText();
                if ((et == null) || (et.toString().length() == 0)) {
                    Main.showToast(TrackList.this, R.string.enter_valid_name, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
                } else {
                    //strip quotes and commas from the escaped name and replace parentheses
                    String trailName = DatabaseUtils.sqlEscapeString(et.toString()).replace("'", "").replace("\"", "")
                            .replace(",", "").replace('(', '_').replace(')', '_');

                    //make absolutely sure that this is not an empty string
                    if (trailName.length() <= 0) {
                        // Unlike the start dialog, an empty result here shows the toast before
                        // returning.
                        Main.showToast(TrackList.this, R.string.enter_valid_name, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
                        return;
                    }

                    //We need to come up with a legible unique name for the table for the trail
                    String tableName = trailName.replace(" ", "");
                    if (tableName.equals("")) {
                        trailName = "no_trail"; // this will happen only in the unlikely event that the user enters all spaces for the name
                        tableName = "no_table";
                    }

                    // The same leading-digit and character rules as for new recordings, so a table
                    // name is always derived identically from a given name.
                    if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
                        tableName = "_" + tableName;
                    }

                    int i = 0;
                    int tableLength = tableName.length();
                    do {
                        if ((tableName.charAt(i) < '0') || (tableName.charAt(i) > 'z')
                                || (tableName.charAt(i) > '9' && tableName.charAt(i) < 'A')
                                || (tableName.charAt(i) > 'Z' && tableName.charAt(i) < '_')
                                || (tableName.charAt(i) > '_' && tableName.charAt(i) < 'a')) {
                            tableName = tableName.replace(tableName.charAt(i), '_');
                        }
                    } while (++i < tableLength);

                    // The check ignores case and includes the track's own table. Keeping the name,
                    // or changing only letter case (Hike to hike), therefore lands on the
                    // duplicate dialog.
                    boolean exists = tableExists(tableName);//check to make sure it isn't a repeat
                    if (!exists) {
                        SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
                        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
                        //try to change the name in the all recording table
                        ContentValues values = new ContentValues();
                        values.put("Name", trailName);
                        values.put("TableName", tableName);
                        // The AllRecordings row is matched by the old display name, and both Name
                        // and TableName change.
                        myDataBase.update("AllRecordings", values, "Name =?", new String[] {track.name});


                        // If the rename throws, the points stay under the old table name, and the
                        // table created below starts empty.
                        try {
                            //try to change the name of the table
                            myDataBase.execSQL("ALTER TABLE \"" + track.tableName + "\" RENAME TO \"" + tableName + "\"");
                        } catch (SQLiteException e) {
                            //if this isn't successful, ignore and create a brand new table with the correct name
                        }

                        myDataBase.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName
                                + "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");
                        //try to change the name of each point in the table

                        values.clear();
                        values.put("Name", trailName);
                        // Point rows that still carry the old name are relabelled in the table now
                        // named tableName.
                        myDataBase.update("\"" + tableName + "\"", values, "Name =?", new String[] {track.name});

                        // This same Track object sits in tracks, so re-sorting and rebinding shows
                        // the new name.
                        track.name = trailName;
                        track.tableName = tableName;

                        sortTracks();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                        Main.showToast(TrackList.this, R.string.name_saved, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GeoUnits.dpToPixels(50, TrackList.this));
                    } else {
                        // One-button duplicate notice. The rename dialog stays open underneath for
                        // another name.
                        final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.blue_dialog_one_button);
                        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.duplicate_name);
                        String msg = getString(R.string.route_name_exists);
                        ((TextView)dialog.findViewById(R.id.msg)).setText(msg);
                        dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                editText.setSelected(true);
                // Puts the cursor after the prefilled name.
                editText.setSelection(track.name.length());
                editText.requestFocus();
            }
        });
        dialog.show();
        //make the width of the dialog 92% the width of the device
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp2 = window.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog is 92 percent of the screen width, set after show() as in the start dialog.
        lp2.width = (int)(metrics.widthPixels * 0.92);
        window.setAttributes(lp2);
    }



    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    ////////////////////      SWIPE DECORATOR       ////////////////////
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    private class TrackSwipeCallback extends ItemTouchHelper.SimpleCallback {

        private TrackSwipeCallback() {
            // Drag directions are 0 and only left swipes are enabled.
            super(0, ItemTouchHelper.LEFT); //We dis-allow all but leftward swipes
        }
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            //Drag is not supported, so return false;
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

            // The position is read when the swipe completes, and the confirm button later removes
            // that same index.
            final int position = viewHolder.getAdapterPosition();
            final String trackName = tracks.get(position).name;
            final String tableName = tracks.get(position).tableName;

            // Nothing is deleted while a recording runs. The dismiss listener rebinds the list, so
            // the swiped-away row reappears.
            if (Main.isServiceRunning(RecordingService.class, TrackList.this)) {
                final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.blue_dialog_one_button);

                ((TextView)dialog.findViewById(R.id.title)).setText(R.string.information);
                ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.cannot_delete_recording);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adapter.notifyDataSetChanged();
                    }
                });

                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return;
            }

            final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.blue_dialog_two_buttons);
            String msgA = getString(R.string.confirm_deletion_a);
            String msgB = getString(R.string.confirm_deletion_b);
            // The message is built as msgA, a space, the track name, a full stop, a space, then
            // msgB.
            String msg = msgA + " " + trackName + ". " + msgB;
            ((TextView)dialog.findViewById(R.id.msg)).setText(msg);
            ((TextView)dialog.findViewById(R.id.title)).setText(R.string.confirm_delete_title);

            Button button1 = dialog.findViewById(R.id.button1);
            button1.setText(R.string.yes_delete);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the in-memory row first, then the AllRecordings row matched by name,
                    // then the point table.
                    tracks.remove(position);
                    adapter.notifyDataSetChanged();
                    SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
                    myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
                    myDataBase.delete("AllRecordings", "Name =?", new String[] {trackName});
                    myDataBase.execSQL("DROP TABLE IF EXISTS \"" + tableName + "\"");
                    dialog.dismiss();
                }
            });
            Button button2 = dialog.findViewById(R.id.button2);
            button2.setText(R.string.cancel);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Cancel must rebind here too, because dismiss() does not fire the
                    // OnCancelListener below.
                    adapter.notifyDataSetChanged();
                }
            });
            // Back or a tap outside the dialog cancels it, which rebinds the row as well.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });
            dialog.show();

        }
    }

    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    ////////////////////      TRACK ADAPTER       ////////////////////
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    public class TrackAdapter extends
            RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

        /**
         * The same default preferences the activity uses. unit_pref and map_category are read from
         * here.
         */
        private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrackList.this);
        private String timeLabel;
        private String distanceLabel;
        private String dateLabel;

        //The labels hold the localized words used in front of each track's values
        public TrackAdapter(ArrayList<Track> openJourneys) {
            // Localized prefixes are built once and prepended on every bind.
            timeLabel = getString(R.string.time) + ": ";
            distanceLabel = getString(R.string.distance_label) + " ";
            dateLabel = getString(R.string.date) + ": ";
        }


        // Create new views (invoked by the layout manager)
        @Override
        public TrackAdapter.TrackViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // create a new view
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item_layout, parent, false);
            TrackAdapter.TrackViewHolder vh = new TrackAdapter.TrackViewHolder(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row's position is looked up at click time, not at bind time, so it
                    // follows any re-sorting since.
                    final int position = recyclerView.getChildLayoutPosition(v);
                    final Track track = tracks.get(position);

                    //Instantiate a Dialog
                    final Dialog dialog = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.track_list_item_dialog);

                    TextView trackNameTv = dialog.findViewById(R.id.track_name_tv);
                    trackNameTv.setText(track.name);

                    dialog.findViewById(R.id.delete_track).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Deletion is refused while the recording service runs.
                            if (Main.isServiceRunning(RecordingService.class, TrackList.this)) {
                                final Dialog dialog2 = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.blue_dialog_one_button);

                                ((TextView)dialog2.findViewById(R.id.title)).setText(R.string.information);
                                ((TextView)dialog2.findViewById(R.id.msg)).setText(R.string.cannot_delete_recording);

                                dialog2.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });

                                dialog2.show();
                                return;
                            }

                            final Dialog dialog2 = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog2.setContentView(R.layout.blue_dialog_two_buttons);
                            String msgA = getString(R.string.confirm_deletion_a);
                            String msgB = getString(R.string.confirm_deletion_b);
                            String msg = msgA + " " + track.name + ". " + msgB;
                            ((TextView)dialog2.findViewById(R.id.msg)).setText(msg);
                            ((TextView)dialog2.findViewById(R.id.title)).setText(R.string.confirm_delete_title);
                            Button button1 = dialog2.findViewById(R.id.button1);
                            button1.setText(R.string.yes_delete);
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes by the position captured when the row was tapped,
                                    // then deletes the database row and the point table as the
                                    // swipe path does.
                                    tracks.remove(position);
                                    adapter.notifyDataSetChanged();
                                    SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
                                    myDataBase.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
                                    myDataBase.delete("AllRecordings", "Name =?", new String[] {track.name});
                                    myDataBase.execSQL("DROP TABLE IF EXISTS \"" + track.tableName + "\"");
                                    dialog2.dismiss();
                                }
                            });
                            Button button2 = dialog2.findViewById(R.id.button2);
                            button2.setText(R.string.cancel);
                            button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.show();

                        }
                    });

                    dialog.findViewById(R.id.map_track).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            Intent intent;
                            // map_category 1, the default, opens Map. Any other value opens
                            // OfflineVectorMap with the saved mapName.
                            if (prefs.getInt("map_category", 1) == 1) {//whether to map online or offline
                                intent = new Intent(TrackList.this, Map.class);
                            } else {//if set to offline
                                intent = new Intent(TrackList.this, OfflineVectorMap.class);
                                bundle.putString("mapName", prefs.getString("mapName", ""));
                            }
                            bundle.putString("tableName", track.tableName);
                            bundle.putString("trackName", track.name);
                            bundle.putLong("trackDuration", track.duration);
                            bundle.putLong("trackDate", track.date);
                            bundle.putDouble("trackDistance", track.distance);
                            bundle.putBoolean("mapTrack", true);
                            // The current coordinates go along even when they are still the -999
                            // defaults.
                            bundle.putDouble("myLatitude", myLatitude);
                            bundle.putDouble("myLongitude", myLongitude);

                            intent.putExtras(bundle);
                            dialog.dismiss();
                            startActivity(intent);
                        }
                    });

                    dialog.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Renaming is blocked while recording.
                            if (Main.isServiceRunning(RecordingService.class, getApplicationContext())) {
                                final Dialog dialog2 = new Dialog(TrackList.this, R.style.ThemeDialogCustom);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.blue_dialog_one_button);

                                ((TextView)dialog2.findViewById(R.id.title)).setText(R.string.information);
                                ((TextView)dialog2.findViewById(R.id.msg)).setText(R.string.cannot_edit_recording);

                                dialog2.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });

                                dialog2.show();
                                return;
                            }

                            // The rename dialog works on the same Track object that sits in
                            // tracks.
                            showRenameDialog(track);
                        }
                    });

                    dialog.show();

                    //make the dialog 90% the width of the device
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp2 = window.getAttributes();
                    // The menu dialog is sized to 90 percent of the screen width.
                    lp2.width = (int)(metrics.widthPixels*0.9);
                    window.setAttributes(lp2);
                }
            });
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(TrackAdapter.TrackViewHolder holder, int position) {
            // Read on every bind, so a unit change shows after notifyDataSetChanged. The default
            // is si.
            String unit = prefs.getString("unit_pref", "si");

            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final Track track = tracks.get(position);
            TextView tv = holder.container.findViewById(R.id.track_name);
            tv.setText(track.name);
            Date df = new Date(track.date);

            tv = holder.container.findViewById(R.id.track_date);
            String dateString = DateFormat.getDateTimeInstance().format(df);
            tv.setText(dateLabel + dateString);

            tv = holder.container.findViewById(R.id.track_distance);
            String distStr;
            // us gives miles and si gives kilometres; any other stored value gives nautical miles.
            if (unit.equals("us")) {
                distStr = GeoUnits.metersToMiles(track.distance) + " miles";
            } else if (unit.equals("si")) {
                distStr = GeoUnits.metersToKilometers(track.distance) + " km";
            } else {
                distStr = GeoUnits.metersToNauticalMiles(track.distance) + " M";
            }
            tv.setText(distanceLabel + distStr);

            // duration is in milliseconds, so 3725000 becomes 3725 seconds before formatting.
            int secondsElapsed = (int)(track.duration / 1000);
            String elapsedTimeStr = GeoUnits.formatDuration(secondsElapsed);
            tv = holder.container.findViewById(R.id.track_time);
            tv.setText(timeLabel + elapsedTimeStr);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // Reports zero rows until onCreate assigns tracks.
            if (tracks == null) { return 0; }
            return tracks.size();

        }

        public class TrackViewHolder extends RecyclerView.ViewHolder {
            /**
             * The row's root view; its child views are looked up again on every bind.
             */
            public ViewGroup container;
            public TrackViewHolder(ViewGroup container) {
                super(container);
                this.container = container;
            }
        }

    }
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    ////////////////////        TRACK CLASS        ////////////////////
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////


    public static class Track {
        /**
         * The fields are mutable: rename and LiveTrackUpdater change them in place on the listed
         * object.
         */
        public String name = "no_trail";
        public String tableName = "no_table";
        /**
         * date holds milliseconds, the unit Date and DateFormat take when the row is shown.
         */
        public long date;
        public double distance;
        public long duration;

        public Track(String name, String tableName, long date, double distance, long duration) {
            this.name = name;
            this.tableName = tableName;
            this.date = date;
            this.distance = distance;
            this.duration = duration;
        }

        @Override
        public String toString() {
            // Name, formatted date, distance, raw duration and table name on one comma-separated
            // line.
            StringBuilder sb = new StringBuilder(name);
            Date d = new Date(date);
            String dateString = DateFormat.getDateTimeInstance().format(d);
            sb.append(", ").append(dateString)
                    .append(", ").append("distance: ").append(distance)
                    .append(", Duration: ").append(duration)
                    .append(", TableName: ").append(tableName);
            return sb.toString();
        }
    }


    /**
     * Rereads one recording's point table every five seconds and copies the fresh figures into the
     * listed Track, then rebinds the list.
     */
    private static class LiveTrackUpdater implements Runnable {

        /**
         * Held weakly so a queued callback does not keep the activity alive. Once it is collected,
         * run returns without rescheduling.
         */
        private WeakReference<TrackList> listRef;
        private Track track;
        public boolean running;
        public Handler handler;

        public LiveTrackUpdater(TrackList list, Track track) {
            super();
            running = false;
            listRef = new WeakReference<>(list);
            this.track = track;
            // The no-argument Handler binds to the calling thread's looper. The shown callers run
            // on the main thread, so run can touch the adapter.
            handler = new Handler();
        }

        public void start() {
            // The first refresh comes five seconds after start, and each run then posts itself
            // again.
            handler.postDelayed(this, 5000);
            running = true;
        }

        public void stop() {
            // A null token removes every pending post of this runnable.
            handler.removeCallbacks(this, null);
            running = false;
        }

        @Override
        public void run() {
            TrackList trackList = listRef.get();
            if (trackList == null) { return; }
            if (track != null) {
                // Only distance, date and duration are copied; the Track keeps its name and table
                // name.
                Track temp = trackList.loadTrackFromTable(track.tableName);
                track.distance = temp.distance;
                // Until the first point arrives the row keeps the date it was listed with.
                if (temp.date != 0) track.date = temp.date;
                track.duration = temp.duration;
                if (trackList.adapter != null) {
                    trackList.adapter.notifyDataSetChanged();
                }
            }
            // Rescheduled every time, so polling continues until stop is called or the activity is
            // gone.
            handler.postDelayed(this, 5000);
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////        TrackComparator Member Classes        //////////////
    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    private static class TrackNameDescComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            // Negated case-insensitive order, so names starting with Z come before those starting
            // with A.
            return track.name.compareToIgnoreCase(track1.name) * -1;
        }
    }


    private static class TrackNameAscComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            return track.name.compareToIgnoreCase(track1.name);
        }
    }

    private static class TrackDistanceDescComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            // Compares rather than casting the double difference, so a gap like 0.4 is not
            // truncated to 0. Longer tracks come first.
            if (track.distance == track1.distance) {
                return 0;
            } else if (track.distance - track1.distance > 0) {
                return -1;
            } else if (track.distance - track1.distance < 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    private static class TrackDistanceAscComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            // Same comparisons with the signs flipped, so shorter tracks come first.
            if (track.distance == track1.distance) {
                return 0;
            } else if (track.distance - track1.distance > 0) {
                return 1;
            } else if (track.distance - track1.distance < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private static class TrackDateDescComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            // Newest first: a later date returns -1.
            if (track.date == track1.date) {
                return 0;
            } else if (track.date - track1.date > 0) {
                return -1;
            } else if (track.date - track1.date < 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class TrackDateAscComparator implements Comparator<Track> {
        @Override
        public int compare(Track track, Track track1) {
            // Oldest first: a later date returns 1.
            if (track.date == track1.date) {
                return 0;
            } else if (track.date - track1.date > 0) {
                return 1;
            } else if (track.date - track1.date < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
