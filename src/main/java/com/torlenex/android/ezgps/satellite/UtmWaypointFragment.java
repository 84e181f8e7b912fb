/*
 * Saves a waypoint typed in as UTM zone, easting and northing. Tapping the save row opens the
 * shared database, makes sure the WAYPOINTS table exists and counts its rows; without a purchase,
 * six or more rows bring up a purchase dialog instead. Otherwise the three fields are joined and
 * converted to latitude and longitude, which are kept in fields and read later by the naming
 * dialog. Saving there cleans the name, rejects an empty or already used one through
 * waypointNameExists, and inserts a row with the rounded coordinates.
 */
package com.torlenex.android.ezgps.satellite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.CoordinateConverter;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.R;

import java.util.Date;

/**
 * Fragment that lets the user enter UTM coordinates
 * and save them as a named waypoint.
 */
public class UtmWaypointFragment extends Fragment {

    /**
     * Default preferences, set in onCreate before onCreateView reads coordinate_pref from them.
     */
    private SharedPreferences prefs;
    private DisplayMetrics metrics;
    /**
     * Read only in onCreate from the purchase_pref file, so a purchase made while this fragment
     * exists is seen only after it is created again.
     */
    private boolean purchased = false;
    /**
     * Hold the last converted position; the save row's click sets them and the naming dialog's
     * save button reads them, so a new conversion in between changes what gets saved.
     */
    private double latitude = 999;
    private double longitude = 999;
    /**
     * Obtained from DatabaseHolder and fetched again whenever it is null or closed.
     */
    private SQLiteDatabase database;

    public UtmWaypointFragment() {

    }

    public static UtmWaypointFragment newInstance() {
        UtmWaypointFragment fragment = new UtmWaypointFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    purchased = getContext().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootview = (ViewGroup)inflater.inflate(R.layout.enter_utm, container, false);

        metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        //figure out which coordinate system is in use
        final String coordString = prefs.getString("coordinate_pref", "deg");

        //make the top row button clickable
        TextView go = rootview.findViewById(R.id.save_utm_coordinates);
        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Context context = getContext();

            	//retrieve waypoint data table from database
            	if (database == null || !database.isOpen()){
                    database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
                }
            	// Creates the table when needed, so the count query below also works on first use.
            	database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
                // Only the row count is used; the cursor is closed after either branch finishes.
                final Cursor waypointData = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName",null);
                // Unpurchased use is capped: once six or more waypoints exist, the purchase dialog
                // is shown instead of the UTM fields. The purchased flag is read in onCreate.
                if ((waypointData.getCount() >= 6) && (purchased == false)){
                    // A dialog with no title bar; its buy button opens PurchaseApp and its no
                    // thanks button only closes it.
                    final Dialog purchaseOption = new Dialog(context, R.style.ThemeDialogCustom);
                    purchaseOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    purchaseOption.setContentView(R.layout.purchase_option_dialog);
                    Button buy = purchaseOption.findViewById(R.id.purchase_button);
                    buy.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            purchaseOption.dismiss();
                            final Fragment fragment = UtmWaypointFragment.this;
                            final FragmentActivity activity = fragment.getActivity();
                            // The fragment may be detached by the time the button is tapped, and
                            // then nothing is started.
                            if (activity == null) {
                                return;
                            }
                            Intent intent = new Intent(activity, PurchaseApp.class);
                            startActivity(intent);
                        }
                    });
                    Button noThanks = purchaseOption.findViewById(R.id.no_thanks_button);
                    noThanks.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            purchaseOption.dismiss();
                        }
                    });
                    purchaseOption.show();
                    // Colour 0 is fully transparent, so only the layout's own background shows.
                    purchaseOption.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } else {

                    TextView zone_textfield =  rootview.findViewById(R.id.utm_zone_value);
                    TextView easting_textfield =  rootview.findViewById(R.id.utm_easting_value);
                    TextView northing_textfield =  rootview.findViewById(R.id.utm_northing_value);
                    String zone_string = zone_textfield.getText().toString();
                    String easting_string = easting_textfield.getText().toString();
                    String northing_string = northing_textfield.getText().toString();
                    // Joins the fields with single spaces; for example, 33T, 500000 and 4649776
                    // give 33T 500000 4649776.
                    String threePiecesString = zone_string + " " + easting_string + " " + northing_string;

                    CoordinateConverter converter = new CoordinateConverter();
                    double[] latLon = converter.utmToLatLon(threePiecesString);
                    latitude = latLon[0];
                    longitude = latLon[1];

                    // A latitude of 999 is taken as a failed conversion; a toast is shown and no
                    // naming dialog opens.
                    if (latitude == 999){
                        Main.showToast(getContext(), R.string.invalid_coordinates, Gravity.CENTER, 0, 0);
                    } else {
                        final Dialog waypointNamingDialog = new Dialog(context, R.style.ThemeDialogCustom);
                        waypointNamingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        waypointNamingDialog.setContentView(R.layout.waypoint_naming_dialog);
                        final EditText et = waypointNamingDialog.findViewById(R.id.waypoint_name);
                        // Each focus change asks for the soft keyboard to stay visible while the
                        // dialog is up.
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                Window window = waypointNamingDialog.getWindow();
                                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });
                        waypointNamingDialog.setOnShowListener(new DialogInterface.OnShowListener(){

                            @Override
                            public void onShow(DialogInterface dialog) {
                                // Focusing the field when the dialog appears fires the focus
                                // listener, which brings up the keyboard.
                                et.requestFocus();
                                et.setSelected(true);
                            }
                        });

                        Button save = waypointNamingDialog.findViewById(R.id.save_waypoint_name_button);
                        save.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String name = et.getText().toString();
                                // Quotes and commas are removed and parentheses become underscores
                                // before the name goes inside the quoted literal of the INSERT
                                // below; for example, Camp 'A' (2) becomes Camp A _2_.
                                name = name.replace("'", "");
                                name = name.replace("\"", "");
                                name = name.replace(",", "");
                                name = name.replace('(', '_');
                                name = name.replace(')', '_');
                                // A name that is empty after cleaning gets the enter-name toast
                                // instead.
                                if (name.length() > 0){
                                    // Names must be unique; a taken name shows an alert and leaves
                                    // the naming dialog open for another try.
                                    boolean nameExists = waypointNameExists(name);
                                    if (!nameExists){
                                        // Rounds to six decimals: 45.12345678 times 1,000,000 is
                                        // 45123456.78, which rounds to 45123457 and ends as
                                        // 45.123457.
                                        double roundedLatitude = Math.round(latitude*1000000d)/1000000d;
                                        double roundedLongitude = Math.round(longitude*1000000d)/1000000d;

                                        Context context = getContext();
                                        //If database is closed, open it
                                        if (database == null || !database.isOpen()){
                                            database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
                                        }
                                        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

                                        Date date = new Date();
                                        long time = date.getTime();
                                        // Values follow the column order name, latitude,
                                        // longitude, altitude, timestamp, address; altitude is
                                        // stored as -1000, the address as noaddress and TIMESTAMP
                                        // as epoch milliseconds.
                                        database.execSQL("INSERT INTO WAYPOINTS Values('" + name + "',"+ roundedLatitude+","+roundedLongitude+",-1000,"+time+",'noaddress')");
                                        waypointNamingDialog.dismiss();
                                        Main.showToast(getContext(), R.string.location_saved, Gravity.CENTER, 0, 0);
                                    } else {
                                        String name_uses =getContext().getResources().getString(R.string.name_exists);
                                        final Dialog alert = new Dialog(getContext(), R.style.ThemeDialogCustom);
                                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        // Not cancelable, so only its button closes it.
                                        alert.setCancelable(false);
                                        alert.setContentView(R.layout.blue_dialog_one_button);
                                        TextView msgTitle = alert.findViewById(R.id.title);
                                        msgTitle.setText(R.string.app_name);
                                        TextView message = alert.findViewById(R.id.msg);
                                        message.setText(name_uses);
                                        View cancel = alert.findViewById(R.id.button1);
                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                        alert.show();
                                    }

                                } else {
                                    Main.showToast(getContext(), R.string.enter_waypoint_name, Gravity.CENTER, 0, 0);
                                }
                            }
                        });
                        waypointNamingDialog.show();
                    }
                }                waypointData.close();
            }
        });

        return rootview;
    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Makes sure there is an open handle on each resume; the click handlers check again before
        // each use.
        if (database == null || !database.isOpen()){
            database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
        }
    }
    
    /*
	 * This helper method scans the WAYPOINTS database to determine if there is already
	 * a saved waypoint with the name that the user tries to assign.  Waypoint names must
	 * be unique.*/
	public boolean waypointNameExists(String name){
		//If database is closed, open it
    	if (database == null || !database.isOpen()){
            database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
        }
    	// Creates the table first, so the lookup also works before any waypoint exists.
    	database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        // Matches exactly and case-sensitively through a bound argument, since the column uses
        // SQLite's default binary collation; any row found means the name is taken.
        final Cursor waypointData = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[]{String.valueOf(name)});
        boolean nameExists = false;
        if (waypointData.getCount() > 0){nameExists = true;}
        waypointData.close();
		return nameExists;
	}
}
