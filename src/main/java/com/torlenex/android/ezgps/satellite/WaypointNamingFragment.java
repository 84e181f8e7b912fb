/*
 * Lets the user type a latitude and longitude as degrees, minutes and seconds, and store them
 * under a chosen name in the WAYPOINTS SQLite table. onViewCreated reads the purchase flag from
 * shared preferences, finds the six input fields in rootView and routes the save button to
 * saveWaypoint. saveWaypoint enforces the free-version limit, then validates and converts the
 * input. It then opens a naming dialog whose button rejects duplicates via waypointExists, inserts
 * the row and calls clearFields. The fields are set only in onViewCreated, so saving and clearing
 * need it to have run first.
 */
package com.torlenex.android.ezgps.satellite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;

import java.util.Date;

public class WaypointNamingFragment extends Fragment {
    /**
     * Root of the inflated layout, set in onCreateView; onViewCreated looks up every child view in
     * it.
     */
    private ViewGroup rootView;
    /**
     * Loaded from preferences in onViewCreated; while false, saveWaypoint stops once six waypoints
     * are stored.
     */
    private boolean isPurchased = false;
    /**
     * The six coordinate inputs stay null until onViewCreated assigns them; clearFields and
     * saveWaypoint read them without checks.
     */
    private EditText latDegreesField;
    private EditText latMinutesField;
    private EditText latSecondsField;
    private EditText lonDegreesField;
    private EditText lonMinutesField;
    private EditText lonSecondsField;


    public static WaypointNamingFragment newInstance() {
        return new WaypointNamingFragment();
    }

    /**
     * True when at least one stored row has exactly this name, matched by SQLite's = against the
     * bound argument. The table is created if absent, so the query does not fail on a new
     * database; with no context the answer is false.
     */
    public boolean waypointExists(String waypointName) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT," +
                " Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[]{waypointName});
        int matches = cursor.getCount();
        cursor.close();
        return matches > 0;
    }

    /**
     * Blanks all six inputs; used after a waypoint has been inserted.
     */
    public void clearFields() {
        latDegreesField.setText("");
        latMinutesField.setText("");
        latSecondsField.setText("");
        lonDegreesField.setText("");
        lonMinutesField.setText("");
        lonSecondsField.setText("");
    }


    /**
     * Returns false when the input is rejected or the fragment has no context. Returns true once
     * either the purchase prompt or the naming dialog is on screen. Nothing is written here: the
     * naming dialog's button inserts the row later, so true does not mean the waypoint was saved.
     */
    public boolean saveWaypoint() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());

        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        // Fetches every row only to count them.
        Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        int number_of_waypoints = cursor.getCount();
        cursor.close();

        // Free limit: with six or more stored waypoints and no purchase, only the purchase prompt
        // is shown and no input is read. For example, the seventh save is blocked when six rows
        // exist.
        if (number_of_waypoints >= 6 && !isPurchased) {
            // Notify user that full version is needed.
            final Dialog dialog1 = new Dialog(context, R.style.ThemeDialogCustom);
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setContentView(R.layout.purchase_option_dialog);

            Button purchase = dialog1.findViewById(R.id.purchase_button);
            purchase.setOnClickListener(new OnClickListener() {

                public void onClick(View v)
                {
                    dialog1.dismiss();
                    // If the fragment has lost its activity by the time of the click, the prompt
                    // just closes.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent i = new Intent(activity, PurchaseApp.class);
                    startActivity(i);
                }
            });

            Button nothanks = dialog1.findViewById(R.id.no_thanks_button);
            nothanks.setOnClickListener(new OnClickListener() {

                public void onClick(View v)
                {
                    dialog1.dismiss();
                }
            });
            dialog1.show();
            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return true;
        }

        String latDegrees = latDegreesField.getText().toString();
        String latMinutes = latMinutesField.getText().toString();
        String latSeconds = latSecondsField.getText().toString();
        String lonDegrees = lonDegreesField.getText().toString();
        String lonMinutes = lonMinutesField.getText().toString();
        String lonSeconds = lonSecondsField.getText().toString();

        try {
            double lat;
            double latDeg;
            double latMin;
            double latSec;
            double lon;
            double lonDeg;
            double lonMin;
            double lonSec;

            // Both degree fields are required; blank minute and second fields count as 0.
            if (latDegrees.length() == 0 || lonDegrees.length() == 0) {
                showInvalidCoordinatesDialog();
                return false;
            }

            // Text that is not a number, such as "12a", makes Double.valueOf throw
            // NumberFormatException, which the catch below reports as invalid coordinates.
            latDeg = Double.valueOf(latDegrees);
            // Degree limits are inclusive: latitude runs from -90 to 90 and longitude from -180 to
            // 180, so 90 passes and 90.5 fails.
            if (latDeg > 90 || latDeg < -90) {
                showInvalidCoordinatesDialog();
                return false;
            }

            latMin = 0;
            latSec = 0;
            if (latMinutes.length() != 0) latMin = Double.valueOf(latMinutes);
            // Minutes and seconds must lie between 0 and 60 inclusive, so 60 is accepted and any
            // sign can come only from the degrees.
            if (latMin < 0 || latMin > 60) {
                showInvalidCoordinatesDialog();
                return false;
            }
            if (latSeconds.length() != 0) latSec = Double.valueOf(latSeconds);
            if (latSec < 0 || latSec > 60) {
                showInvalidCoordinatesDialog();
                return false;
            }

            lonDeg = Double.valueOf(lonDegrees);
            if (lonDeg < -180 || lonDeg > 180) {
                showInvalidCoordinatesDialog();
                return false;
            }
            lonMin = 0;
            lonSec = 0;
            if (lonMinutes.length() != 0) lonMin = Double.valueOf(lonMinutes);
            if (lonMin > 60 || lonMin < 0) {
                showInvalidCoordinatesDialog();
                return false;
            }
            if (lonSeconds.length() > 0) lonSec = Double.valueOf(lonSeconds);
            if (lonSec > 60 || lonSec < 0) {
                showInvalidCoordinatesDialog();
                return false;
            }

            // Initialize Latitude and Longitude
            lat = GeoUnits.dmsToDegrees(latDeg, latMin, latSec);
            lon = GeoUnits.dmsToDegrees(lonDeg, lonMin, lonSec);
            // The degrees were checked alone; minutes and seconds may carry them past the pole or
            // the antimeridian.
            if (lat > 90 || lat < -90 || lon < -180 || lon > 180) {
                showInvalidCoordinatesDialog();
                return false;
            }


            // The naming dialog's button listener captures lat and lon as checked here; they are
            // stored only when a non-empty, unused name is confirmed.
            final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.waypoint_naming_dialog);
            final EditText nameField = dialog.findViewById(R.id.waypoint_name);
            // When the dialog is shown, the name field takes focus, and the focus listener below
            // then keeps the soft keyboard visible.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                public void onShow(DialogInterface arg0)
                {
                    nameField.requestFocus();
                    nameField.setSelected(true);
                }
            });
            nameField.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus) dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            Button button = dialog.findViewById(R.id.save_waypoint_name_button);
            button.setOnClickListener(new OnClickListener() {

                // Runs later, on a click, outside the surrounding try, so an exception from the
                // database here does not lead to the invalid-coordinates dialog.
                public void onClick(View v) {
                    String waypointName;
                    CharSequence input = nameField.getText();
                    if (input == null){
                        return;
                    }
                    waypointName = input.toString();

                    // Clean-up name, removing illegal characters.
                    waypointName = waypointName.replace("'", "");
                    // Together these steps turn Lake's "End" (a,b) into Lakes End _ab_.
                    waypointName = waypointName.replace("\"", "");
                    waypointName = waypointName.replace(",", "");
                    waypointName = waypointName.replace('(', '_');
                    waypointName = waypointName.replace(')', '_');

                    // A name that is empty, or made only of removed characters, does nothing and
                    // leaves the dialog open.
                    if (waypointName.length() > 0) {
                        // A duplicate name gets a notice that only its own button can close, while
                        // the naming dialog stays open for another name.
                        if (waypointExists(waypointName)) {
                            Context context = getContext();
                            if (context == null) {
                                return;
                            }
                            final Dialog dialog1 = new Dialog(context, R.style.ThemeDialogCustom);
                            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog1.setCancelable(false);
                            dialog1.setContentView(R.layout.blue_dialog_one_button);

                            TextView title = dialog1.findViewById(R.id.title);
                            title.setText(R.string.app_name);
                            TextView msg = dialog1.findViewById(R.id.msg);
                            msg.setText(R.string.name_exists);

                            View button1 = dialog1.findViewById(R.id.button1);
                            button1.setOnClickListener(new OnClickListener() {

                                public void onClick(View v) {
                                    dialog1.dismiss();
                                }
                            });
                            dialog1.show();
                            return;
                        }
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
                        long time;
                        Date now = new Date();
                        time = now.getTime();
                        // Values follow the table's column order: name, latitude, longitude, an
                        // altitude fixed at -9999, the current time in epoch milliseconds, and the
                        // literal address 'noaddress'.
                        String inserter = "INSERT INTO WAYPOINTS Values(?,?,?,?,?,'noaddress')";
                        db.execSQL(inserter, new Object[]{waypointName, lat, lon, -9999D, time});
                        // The dialog closes, the toast shows and the fields clear only after the
                        // insert has returned.
                        dialog.dismiss();

                        Main.showToast(getContext(), R.string.location_saved, Gravity.CENTER, 0, 0);
                        clearFields();
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            showInvalidCoordinatesDialog();
            return false;
        }
        return true;
    }

    /**
     * Shows a one-button notice about invalid coordinates, which closes when its button is
     * pressed; without a context nothing is shown.
     */
    public void showInvalidCoordinatesDialog() {
        if (getContext() == null) {
            return;
        }
        final Dialog dialog = new Dialog(getContext(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.blue_dialog_one_button);

        TextView title = dialog.findViewById(R.id.title);
        title.setText(R.string.invalid_coordinates);
        TextView msg = dialog.findViewById(R.id.msg);
        msg.setText(R.string.invalid_coordinate);

        View button1 = dialog.findViewById(R.id.button1);
        button1.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container, because the fragment framework adds the view
     * itself, and keeps the root for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.create_location_with_keyboard_layout, container, false);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Looks children up through rootView, which is the same view the framework passes in as view
     * because onCreateView returned it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Mode 0 is MODE_PRIVATE; a missing appIsPurchased key counts as not purchased.
        SharedPreferences sharedPref_purchase = context.getSharedPreferences("purchase_pref", 0);
        isPurchased = sharedPref_purchase.getBoolean("appIsPurchased", false);

        TextView saveButton = rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveWaypoint();
            }
        });

        latDegreesField = rootView.findViewById(R.id.lat_deg_value);
        latMinutesField = rootView.findViewById(R.id.lat_min_value);
        latSecondsField = rootView.findViewById(R.id.lat_sec_value);

        lonDegreesField = rootView.findViewById(R.id.lon_deg_value);
        lonMinutesField = rootView.findViewById(R.id.lon_min_value);
        lonSecondsField = rootView.findViewById(R.id.lon_sec_value);

        latDegreesField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                if (s != null) {
                    s.length();
                }
            }
        });

        lonDegreesField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                if (s != null) {
                    s.length();
                }
            }

        });

    }
}
