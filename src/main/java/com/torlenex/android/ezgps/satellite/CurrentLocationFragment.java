/*
 * Shows the device's live GPS fix and lets the user save it as a named waypoint in a SQLite
 * WAYPOINTS table. onResume reloads the coordinate-format and unit preferences, reuses or reopens
 * the shared database and registers the fragment itself as a GPS listener; onPause unregisters it.
 * Each fix overwrites the latitude and longitude fields and refreshes two text views through
 * formatCoordinates and formatAccuracy. The save button runs saveWaypoint, which reads those same
 * fields, so a save before any fix is refused with a wait dialog, and an unpurchased app with six
 * or more waypoints gets a purchase offer instead of the naming dialog.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import gov.nasa.worldwind.geom.Angle;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.osgrid.GridReference;
import com.torlenex.android.ezgps.osgrid.LatLonPoint;

import java.util.Date;

public class CurrentLocationFragment extends Fragment implements LocationListener {

    private TextView coordView;
    private TextView accuracyView;
    private SQLiteDatabase database;
    private ViewGroup rootView;
    /**
     * -999 marks "no fix yet"; saveWaypoint refuses to save while either coordinate still holds
     * it, and onLocationChanged overwrites both together.
     */
    private double latitude = -999;
    private double longitude = -999;
    /**
     * Compared in formatCoordinates against deg, degmin, degminsec, utm, mgrs and osgr; any other
     * value yields an empty display string. Reloaded on every resume.
     */
    private String coordFormat = "deg";
    /**
     * "us" selects feet in formatAccuracy; "si" and any other value give metres.
     */
    private String unitSystem = "si";
    /**
     * Set only in onViewCreated, so a purchase made while this view exists is not seen until the
     * view is created again; lifts the six-waypoint limit in saveWaypoint.
     */
    private boolean purchased = false;


    public static CurrentLocationFragment newInstance() {

        CurrentLocationFragment instance = new CurrentLocationFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.create_current_location_layout,
                container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        coordView = rootView.findViewById(R.id.coord_report);

        accuracyView = rootView.findViewById(R.id.accuracy_report);

        // Read from the separate purchase_pref store, not from the default preferences read in
        // onResume.
        SharedPreferences prefs = getContext().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
        purchased = prefs.getBoolean("appIsPurchased", false);

        TextView saveButton = rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The boolean result is ignored; every outcome is shown to the user through a
                // dialog or toast.
                saveWaypoint();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

        // Stores the fix for saveWaypoint as well as for display; accuracy is the radius in metres
        // reported by Location.getAccuracy.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        float accuracy = location.getAccuracy();

        String coordinates = formatCoordinates(latitude, longitude);
        String accuracyMessage = formatAccuracy(accuracy);

        coordView.setText(coordinates);
        accuracyView.setText(accuracyMessage);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {


    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops GPS updates while the fragment is not in the foreground, pairing with the
        // registration in onResume.
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reuses the database when it is still open; otherwise DatabaseHolder is asked again with
        // the application context rather than this fragment's.
        if (database == null || !database.isOpen()) {

            database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Reloaded on each resume so a format or unit change made in settings applies when the
        // user returns.
        coordFormat = prefs.getString("coordinate_pref", "deg");
        unitSystem = prefs.getString("unit_pref", "si");


        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        try {
            // Minimum time 0 and distance 0 ask for every fix the GPS provider produces. If
            // location permission is missing the SecurityException is swallowed, no fixes arrive,
            // and saveWaypoint keeps reporting that it is waiting for satellites.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);


        } catch (SecurityException e) {

        }

    }

    /**
     * Returns false when the fragment has no context, when there is no fix yet, or when building
     * the naming dialog throws; returns true once the purchase or naming dialog is shown. The row
     * itself is inserted later by the naming dialog's button, using the latitude and longitude
     * held at click time.
     */
    public boolean saveWaypoint() {

        final Context context = getContext();

        if (context == null) {

            return false;
        }

        // Either coordinate still at its initial -999 means no onLocationChanged has run since the
        // fragment was created.
        if (this.longitude == -999 || this.latitude == -999) {


            final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.blue_dialog_one_button);
            TextView title = dialog.findViewById(R.id.title);
            TextView msg = dialog.findViewById(R.id.msg);
            title.setText(R.string.app_name);
            msg.setText(R.string.wait_for_satellites);
            Button okButton = dialog.findViewById(R.id.button1);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }

            });

            dialog.show();
            return false;

        } else {

            this.database = DatabaseHolder.getDatabase(context.getApplicationContext());
            // The table is created on demand here and in waypointExists, so both work on a new
            // database; the INSERT below fills these six columns by position, so their order must
            // stay in step with it.
            String tableCreationString = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)";
            database.execSQL(tableCreationString);

            String queryString = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS";

            Cursor c = database.rawQuery(queryString, null);
            int count = c.getCount();
            c.close();

            // Reduces to six or more rows with no purchase: count 6 and purchased false shows the
            // offer, count 6 and purchased true goes on to naming, count 5 goes on either way.
            if (count >= 6 && (count < 6 || !purchased)) {

                final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.purchase_option_dialog);
                Button button = dialog.findViewById(R.id.purchase_button);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                        FragmentActivity activity = getActivity();
                        if (activity == null) {

                            return;
                        }
                        Intent intent = new Intent(activity, PurchaseApp.class);
                        startActivity(intent);
                    }
                });

                Button noThanks = dialog.findViewById(R.id.no_thanks_button);

                noThanks.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
                // The transparent background is applied after show, once the dialog's window is
                // set up.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                return true;
            }

            // Any exception while building the naming dialog makes the method return false.
            try {

                final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.waypoint_naming_dialog);
                final EditText editText = dialog.findViewById(R.id.waypoint_name);

                // focus the name field as soon as the dialog opens
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        editText.requestFocus();
                        editText.setSelected(true);
                    }
                });

                // Forces the soft keyboard to appear as soon as the name field takes focus, which
                // the show listener above triggers.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                Button makeWaypointButton = dialog.findViewById(R.id.save_waypoint_name_button);
                makeWaypointButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        CharSequence cSeq = editText.getText();

                        if (cSeq == null) {

                            return;
                        }

                        // Quotes, double quotes and commas are removed and parentheses become
                        // underscores, e.g. O'Brien (home) becomes OBrien _home_; input made only
                        // of removed characters becomes empty and the click does nothing.
                        String newName = cSeq.toString().replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');
                        long timestamp;

                        if (newName.length() > 0) {

                            // check to ensure that the name has yet to be used
                            if (!waypointExists(newName)) {

                                Context context = getContext();

                                if (context == null) {

                                    return;
                                }

                                // Fetched again because the dialog can outlive the database
                                // reference taken when saveWaypoint ran.
                                database = DatabaseHolder.getDatabase(context.getApplicationContext());
                                Date cal = new Date();
                                // Milliseconds since the epoch, stored in the TIMESTAMP column.
                                timestamp = cal.getTime();
                                // Values follow column order: cleaned name, latitude, longitude, a
                                // fixed altitude of -9999.0, the timestamp and the literal address
                                // noaddress.
                                String queryString = "INSERT INTO WAYPOINTS Values('" + newName + "'," + latitude + "," + longitude + "," + -9999.0 + "," + timestamp + ",'" + "noaddress" + "')";
                                database.execSQL(queryString);

                                // The naming dialog closes only after a successful insert; a
                                // duplicate name leaves it open so the name can be edited.
                                dialog.dismiss();
                                Main.showToast(getContext(), R.string.location_saved, Gravity.CENTER, 0, 0);


                            } else {

                                if (getContext() == null) {

                                    return;
                                }

                                // This inner dialog shadows the naming dialog; being
                                // non-cancelable, only its OK button closes it, returning the user
                                // to the still-open naming dialog.
                                final Dialog dialog = new Dialog(getContext(), R.style.ThemeDialogCustom);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.blue_dialog_one_button);
                                TextView title = dialog.findViewById(R.id.title);
                                TextView msg = dialog.findViewById(R.id.msg);
                                title.setText(R.string.app_name);
                                msg.setText(R.string.name_exists);
                                View okButton = dialog.findViewById(R.id.button1);

                                okButton.setOnClickListener(new View.OnClickListener() {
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

                // open the naming dialog
                dialog.show();

            } catch (Exception e) {

                // Nothing has been shown or saved when this path is taken.
                return false;
            }
        }

        return true;
    }

    /**
     * True when any row has exactly this name; the name is passed as a bound parameter and
     * SQLite's default text comparison is case-sensitive, so Home and home count as different
     * waypoints.
     */
    public boolean waypointExists(String waypointName) {

        if (database == null || !database.isOpen()) {

            database = DatabaseHolder.getDatabase(getContext().getApplicationContext());
        }

        String tableCreationString = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)";
        database.execSQL(tableCreationString);

        String queryString = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";

        Cursor c = database.rawQuery(queryString, new String[]{String.valueOf(waypointName)});
        boolean exists = false;
        if (c.getCount() > 0) {

            exists = true;
        }
        c.close();
        return exists;
    }

    //method to display coordinates according to user preference
    public String formatCoordinates(double latitude, double longitude) {

        // A detached fragment yields an empty string rather than failing on resource lookup.
        FragmentActivity activity = getActivity();

        if (activity == null) {

            return "";
        }

        String displayString = "";
        String latitudeLabel = getActivity().getResources().getString(R.string.latitude);
        String longitudeLabel = getActivity().getResources().getString(R.string.longitude);

        if (coordFormat.equals("degminsec")) {

            // Location.convert gives colon-separated degrees, minutes and seconds, keeping a
            // leading minus sign for south or west.
            String latString = Location.convert(latitude, Location.FORMAT_SECONDS);
            String lonString = Location.convert(longitude, Location.FORMAT_SECONDS);
            displayString = latitudeLabel + " " + latString + "\n" + longitudeLabel + " " + lonString;

        } else if (coordFormat.equals("degmin")) {

            String latString = Location.convert(latitude, Location.FORMAT_MINUTES); //this method converts latitude into the required format
            String lonString = Location.convert(longitude, Location.FORMAT_MINUTES); //this method converts longitude into the required format
            displayString = latitudeLabel + " " + latString + "\n" + longitudeLabel + " " + lonString;

        } else if (coordFormat.equals("deg")) {

            // Rounds to six decimal places: 51.50735093 times 1e6 is 51507350.93, which rounds to
            // 51507351 and divides back to 51.507351.
            double numerator = Math.round(latitude * 1e6);
            double denominator = 1e6;
            latitude = numerator / denominator;
            numerator = Math.round(longitude * 1e6);
            longitude = numerator / denominator;
            displayString = latitudeLabel + " " + latitude + "\u00B0" + "\n" + longitudeLabel + " " + longitude + "\u00B0";

        } else if (coordFormat.equals("utm")) {

            try {

                // Conversion uses the World Wind UTMCoord class; if it throws, the catch below
                // falls back to rounded decimal degrees.
                Angle utm_lat = Angle.fromDegrees(latitude);
                Angle utm_lon = Angle.fromDegrees(longitude);
                displayString = "UTM\n" + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(utm_lat, utm_lon).toString();

            } catch (Exception e) {

                double numerator = Math.round(latitude * 1e6);
                double denominator = 1e6;
                latitude = numerator / denominator;
                numerator = Math.round(longitude * 1e6);
                longitude = numerator / denominator;
                displayString = latitudeLabel + " " + latitude + "\u00B0" + "\n" + longitudeLabel + " " + longitude + "\u00B0";
            }


        } else if (coordFormat.equals("mgrs")) {

            try {

                Angle mgrs_lat = Angle.fromDegrees(latitude);
                Angle mgrs_lon = Angle.fromDegrees(longitude);
                // The MGRS text has its line breaks removed so it sits on the single line after
                // the label.
                displayString = "MGRS\n" + gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(mgrs_lat, mgrs_lon).toString().replace("\n", "");

            } catch (Exception e) {

                double numerator = Math.round(latitude * 1e6);
                double denominator = 1e6;
                latitude = numerator / denominator;
                numerator = Math.round(longitude * 1e6);
                longitude = numerator / denominator;
                displayString = latitudeLabel + " " + latitude + "\u00B0" + "\n" + longitudeLabel + " " + longitude + "\u00B0";
            }


        } else if (coordFormat.equals("osgr")) {

            // Only an IllegalArgumentException from the conversion is caught; that or a null grid
            // reference falls back to decimal degrees.
            GridReference osRef = null;
            boolean conversionSucceeded = true;

            try {

                LatLonPoint gpsReference = new LatLonPoint(latitude, longitude);
                gpsReference.toOsgb36();
                osRef = gpsReference.toGridReference();

            } catch (IllegalArgumentException i) {

                conversionSucceeded = false;

            }

            if (conversionSucceeded && osRef != null) {

                // Easting and northing are rounded to whole numbers and shown northing first, then
                // the ten-digit grid reference below them, under the label "OSGS".
                String easting = String.valueOf((int) Math.round(osRef.getEasting()));
                String northing = String.valueOf((int) Math.round(osRef.getNorthing()));
                String sixFigRef = osRef.format(GridReference.Precision.TEN_DIGITS);


                sixFigRef = northing + ", " + easting + "\n" + sixFigRef;
                displayString = "OSGS" + "\n" + sixFigRef;

            } else {

                double numerator = Math.round(latitude * 1e6);
                double denominator = 1e6;
                latitude = numerator / denominator;
                numerator = Math.round(longitude * 1e6);
                longitude = numerator / denominator;
                displayString = latitudeLabel + " " + latitude + "\u00B0" + "\n" + longitudeLabel + " " + longitude + "\u00B0";
            }
        }

        return displayString;
    }

    //method to format the display message concerning accuracy
    private String formatAccuracy(float accuracy) {

        String accuracyMessage = "";

        if (unitSystem.equals("si")) {

            // One decimal place by rounding tenths: 4.87 m becomes 48.7, rounds to 49, and is
            // shown as "+/- 4.9 m"; the WGS84 line is appended in every branch.
            accuracyMessage = Math.round(accuracy * 10) + "";
            Double d = Double.valueOf(accuracyMessage) / 10;
            accuracyMessage = "+/- " + d + " m" + "\n" + "(" + "WGS84" + ")";

        } else if (unitSystem.equals("us")){

            // Converted to feet with GeoUnits.metersToFeet before the same tenths rounding.
            accuracyMessage = Math.round(GeoUnits.metersToFeet(accuracy) * 10) + "";
            Double d = Double.valueOf(accuracyMessage) / 10;
            accuracyMessage = "+/- " + d + " ft" + "\n" + "(" + "WGS84" + ")";

        } else {


            accuracyMessage = Math.round(accuracy * 10) + "";
            Double d = Double.valueOf(accuracyMessage) / 10;
            accuracyMessage = "+/- " + d + " m" + "\n" + "(" + "WGS84" + ")";
        }

        return accuracyMessage;
    }
}
