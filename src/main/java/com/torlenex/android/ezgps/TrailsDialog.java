/*
 * Lists recorded trails in a dialog and draws the one the user picks on a Google map. Opening the
 * dialog starts RecordingsLoader, which reads the AllRecordings table off the main thread and
 * fills a ListView through RecordingAdapter. Tapping a row starts TrailLoader, which reads that
 * trail's own table, closes the dialog and adds two polylines plus start and finish markers,
 * handing each map object to the TrailMapHost. Both loaders hold the dialog only weakly and check
 * its dismissed flag before touching views, and the dialog holds the map weakly too. The remove
 * button deletes the polylines and markers the caller passed in, then asks the host to clear and
 * refresh its overlays.
 */
package com.torlenex.android.ezgps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class TrailsDialog extends Dialog {

    /**
     * Held weakly so the dialog does not keep the map alive; the remove button and TrailLoader
     * both stop early once it has been cleared.
     */
    private WeakReference<GoogleMap> mapRef;
    /**
     * Caller-owned list; the remove button removes each line from the map, empties the list and
     * then drops this reference, so a second tap finds it null and only closes the dialog.
     */
    private ArrayList<Polyline> polylines;
    private ArrayList<Marker> markers;
    /**
     * Read by both loaders before they touch the dialog; while true they skip filling the list or
     * drawing, and TrailLoader also closes the dialog if it is still showing.
     */
    public boolean dismissed;
    /**
     * Receives every polyline and marker TrailLoader draws and is asked to clear, refresh or open
     * a trail; it is set by a cast, so the given context or fragment must implement TrailMapHost
     * or construction throws ClassCastException.
     */
    private TrailMapHost host;
    /**
     * Localized label plus colon and space, built once and put in front of each formatted
     * coordinate in marker snippets.
     */
    private String latitudeLabel, longitudeLabel;



    /**
     * Used when the Context itself is the host.
     */
    public TrailsDialog(Context context, GoogleMap map, ArrayList<Polyline> polylines, ArrayList<Marker> markers) {
        super(context);
        dismissed = false;
        this.mapRef = new WeakReference<GoogleMap>(map);
        host = (TrailMapHost) context;
        this.polylines = polylines;
        this.markers = markers;
        latitudeLabel = context.getString(R.string.latitude) + ": ";
        longitudeLabel = context.getString(R.string.longitude) + ": ";
    }


    /**
     * Used when a Fragment is the host; the context then only supplies the dialog and its strings.
     */
    public TrailsDialog(Context context, Fragment fragment, GoogleMap map, ArrayList<Polyline> polylines,
            ArrayList<Marker> markers) {
        super(context);
        dismissed = false;
        this.mapRef = new WeakReference<GoogleMap>(map);
        host = (TrailMapHost) fragment;
        this.polylines = polylines;
        this.markers = markers;
        latitudeLabel = context.getString(R.string.latitude) + ": ";
        longitudeLabel = context.getString(R.string.longitude) + ": ";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_trail_dialog);

        // Automatically resize the dialog according to screen size
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sizes are truncated to int: a 1080 by 1920 pixel display gives 1026 wide and 1344 tall.
        params.width = (int)(width * 0.95);
        params.height = (int)(height * 0.7);


        // Before Honeycomb execute() already ran tasks on a pool; from Honeycomb on it runs them
        // one at a time, so the pool executor is named explicitly to let loaders run side by side.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            new RecordingsLoader(this).execute();
        }else {
            new RecordingsLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        Button removeButton = findViewById(R.id.remove_trails_button);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both early exits only close the dialog and leave the host's overlays untouched.
                if (mapRef.get() == null) {
                    dismiss();
                    return;
                }

                if (polylines == null || polylines.size() == 0) {
                    dismiss();
                    return;
                }


                // Null entries are skipped so one missing line does not stop the rest from being
                // removed.
                for (Polyline polyline : polylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }

                // Clearing also empties the caller's list, since it is the same object; nulling
                // the field affects only this dialog.
                polylines.clear();
                polylines = null;
                host.clearOverlays();

                // With no marker list, clearOverlays has run but refreshMap is never called.
                if (markers == null) {
                    dismiss();
                    return;
                }

                for (Marker marker : markers) {
                    if (marker != null) {
                        marker.remove();
                    }
                }

                markers.clear();
                markers = null;
                host.refreshMap();
                dismiss();
            }
        });
    }



    /**
     * Reads the recording index in the background and, back on the main thread, fills the list and
     * wires row taps to TrailLoader.
     */
    private static class RecordingsLoader extends AsyncTask<Void, Void, Recording[]> {

        private WeakReference<TrailsDialog> dialogRef;

        public RecordingsLoader(TrailsDialog trailsDialog) {
            dialogRef = new WeakReference<TrailsDialog>(trailsDialog);
        }


        @Override
        public Recording[] doInBackground(Void... params) {


            TrailsDialog dialog = dialogRef.get();
            // With the dialog collected there is no context to use; the weak reference stays
            // cleared, so onPostExecute stops at its own null check.
            if (dialog == null) return null;

            Context context = dialog.getContext().getApplicationContext();


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to "si" when unset; any value other than "us" or "si" leaves the row
            // summary null.
            String units = prefs.getString("unit_pref", "si");

            String time = context.getResources().getString(R.string.time);
            String distanceLabel = context.getResources().getString(R.string.distance_label);


            // Get the AllRecordings table from the SQLite database
            SQLiteDatabase db = DatabaseHolder.getDatabase(context);
            // Creating the table when absent makes the query below return an empty cursor on first
            // use instead of failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");

            // Retrieve data from AllRecordings
            String query = "SELECT DISTINCT * FROM AllRecordings ORDER BY Date DESC";
            Cursor cursor = db.rawQuery(query, null);
            // Sized from the row count, so every row fills one slot in order and no slot is left
            // null.
            Recording[] recordings = new Recording[cursor.getCount()];


            // One formatter and one Date are reused for every row instead of being built per row.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            int index = 0;
            Date date = new Date();
            if (cursor.moveToFirst()) {
                do {

                    // Get the track name
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    // Get the table name
                    String tableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    // Get the date
                    long datevalue = cursor.getLong(cursor.getColumnIndex("Date"));
                    date.setTime(datevalue);
                    String dateString = df.format(date);
                    // Get the duration
                    long millisecs = cursor.getLong(cursor.getColumnIndex("Duration"));
                    // Duration is stored in milliseconds and truncated to whole seconds, so 90500
                    // becomes 90 before formatting.
                    String duration = GeoUnits.formatDuration((int)(millisecs / 1000));

                    String distanceString;
                    // The column is declared INTEGER but read as a double for the unit conversion.
                    double distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
                    if (units.equals("us")) {
                        distanceString = GeoUnits.metersToMiles(distance) + "mi";
                    } else if (units.equals("si")) {
                        distanceString = GeoUnits.metersToKilometers(distance) + "km";
                    } else {
                        distanceString = null;
                    }



                    // A null summary makes RecordingAdapter hide the row's second line.
                    String dateTimeDistance = null;
                    if (distanceString != null) {
                        // Joins the parts as date, time label, colon, duration, then the distance
                        // label directly followed by the value and unit, with comma-space between
                        // the three groups.
                        dateTimeDistance = dateString + ", " + time + ":" + duration + ", " + distanceLabel + distanceString;
                    }

                    recordings[index] = new Recording(name, tableName, dateTimeDistance);
                    index++;
                } while (cursor.moveToNext());
            }

            // Close the cursor
            cursor.close();
            return recordings;
        }


        /**
         * Runs on the main thread; it gives up if the dialog is gone, the task was cancelled or
         * the dialog is marked dismissed.
         */
        @Override
        public void onPostExecute(final Recording[] recordings) {


            TrailsDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            } else if (isCancelled()) {
                return;
            } else if (dialog.dismissed) {
                return;
            }


            // An empty result shows the message, and the list is still given an empty adapter
            // below.
            if (recordings.length == 0) {
                dialog.findViewById(R.id.no_trails_message).setVisibility(View.VISIBLE);
            }


            // Create the divider
            Context context = dialog.getContext().getApplicationContext();
            // The divider is a transparent 12 dp square, so it only adds 12 dp of blank space
            // between rows.
            Bitmap tempBitmap =  createDividerBitmap(context);
            // Scaling to its own width and a 12 dp height keeps the size it was created with.
            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, tempBitmap.getWidth(),
                    GeoUnits.dpToPixels(12f, context), false);
            BitmapDrawable divider = new BitmapDrawable(context.getResources(), tempBitmap);


            // Set up the list
            ListView listView = dialog.findViewById(R.id.list_view);

            listView.setDivider(divider);
            RecordingAdapter adapter = new RecordingAdapter(dialog, recordings);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position indexes the same array that backs the adapter, so it names the
                    // tapped recording.
                    String tableName = recordings[position].tableName;


                    // Checked again at tap time, because the dialog may have been closed after the
                    // list was filled.
                    TrailsDialog dialog = dialogRef.get();
                    if (dialog == null) {
                        return;
                    } else if (dialog.dismissed) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        new TrailLoader(dialog, tableName).execute();
                    } else {
                        new TrailLoader(dialog, tableName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }



        /**
         * Draws a fully transparent color into a new ARGB_8888 bitmap of dim by dim pixels.
         */
        private Bitmap createDividerBitmap(Context ctx) {
            Drawable source = new ColorDrawable(Color.TRANSPARENT);
            int dim = GeoUnits.dpToPixels(12f, ctx);
            source.setBounds(0, 0, dim, dim);
            Bitmap b =  Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            source.draw(canvas);
            return b;
        }


    }



    /**
     * Builds each row from a recording's name and optional summary, reusing recycled views.
     */
    private static class RecordingAdapter extends ArrayAdapter<Recording> {
        private LayoutInflater inflater;

        public RecordingAdapter(Dialog dialog, Recording[] recordings) {
            super(dialog.getContext(), R.layout.add_trail_dialog_row_source, recordings);
            inflater = LayoutInflater.from(dialog.getContext());
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder holder;

            // A new row is inflated and its two text views are cached in a holder on its tag;
            // recycled rows read the holder back instead of searching the layout again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_trail_dialog_row_source, null);
                TextView row = convertView.findViewById(R.id.track_name);
                TextView dateTimeDistanceView = convertView.findViewById(R.id.date_time_distance_holder);
                holder = new RowViewHolder(row, dateTimeDistanceView);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }


            Recording recording = getItem(position);
            holder.trackNameView.setText(recording.name);

            TextView dateTimeDistanceView = holder.dateTimeDistanceView;
            String dateTimeDistance = recording.summary;
            // The second line is shown only when a summary exists, and GONE removes its space
            // otherwise.
            if (dateTimeDistance != null) {
                dateTimeDistanceView.setVisibility(View.VISIBLE);
                dateTimeDistanceView.setText(dateTimeDistance);
            } else {
                dateTimeDistanceView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }




    /**
     * One row of AllRecordings: display name, the table holding its points, and the formatted
     * summary or null.
     */
    private static class Recording {
        public String name, tableName, summary;

        public Recording(String name, String tableName, String summary) {
            this.name = name;
            this.tableName = tableName;
            this.summary = summary;
        }
    }



    /**
     * Caches a row's two text views on its tag.
     */
    private static class RowViewHolder {
        public TextView trackNameView;
        public TextView dateTimeDistanceView;

        public RowViewHolder(TextView v, TextView b) {
            trackNameView = v;
            dateTimeDistanceView = b;
        }
    }




    /**
     * Loads one trail's points from its table and, on the main thread, closes the dialog and draws
     * the trail with start and finish markers.
     */
    private static class TrailLoader extends AsyncTask<Void, Void, Trail> {

        private WeakReference<TrailsDialog> dialogRef;
        private String tableName;



        public TrailLoader(TrailsDialog trailsDialog, String tableName) {
            dialogRef = new WeakReference<TrailsDialog>(trailsDialog);
            this.tableName = tableName;
        }




        @Override
        public Trail doInBackground(Void... params) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            long time = 0;
            long endTime = 0;
            // These defaults are returned unchanged when the table has no rows.
            String name = "";

            TrailsDialog dialog = dialogRef.get();
            if (dialog == null) return null;
            Context context = dialog.getContext().getApplicationContext();


            SQLiteDatabase db = DatabaseHolder.getDatabase(context);
            // The table name is wrapped in double quotes so names with spaces or reserved words
            // stay valid identifiers.
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName +
                    "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");
            Cursor cursor = db.rawQuery("SELECT Name, Latitude, Longitude, TIMESTAMP FROM \"" + tableName + "\"", null);


            // The name and start time are read only from the first row.
            if (cursor.moveToFirst()) {

                time = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                name = cursor.getString(cursor.getColumnIndex("Name"));
                
                do {
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    points.add(new LatLng(lat, lon));

                    // The end time comes from the last row; with a single row the start and end
                    // times are the same.
                    if (cursor.isLast()) {
                        endTime = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            // An empty table still yields a Trail, with no points, an empty name and zero times,
            // which onPostExecute handles as the no-points case.
            return new Trail(name, points, time, endTime);
        }


        @Override
        public void onPostExecute(Trail trail) {


            TrailsDialog dialog = dialogRef.get();

            if (dialog == null) {
                return;
            } else if (dialog.dismissed) {
                // A dialog marked dismissed but still showing is closed without drawing anything.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }


            // A null trail means doInBackground found no dialog; the dialog is then just closed.
            if (trail == null) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();

                }
                return;
            }

            // Check for valid points
            ArrayList<LatLng> points = trail.points;
            // With no points the dialog closes and a one-button information dialog is shown
            // instead; its button only closes that dialog.
            if (points == null || points.size() < 1) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (dialog.getContext() == null) {
                    return;
                }
                final Dialog errorDialog = new Dialog(dialog.getContext(), R.style.ThemeDialogCustom);
                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                errorDialog.setContentView(R.layout.blue_dialog_one_button);
                ((TextView) errorDialog.findViewById(R.id.title)).setText(R.string.information);
                ((TextView) errorDialog.findViewById(R.id.msg)).setText(R.string.no_points_in_trail);
                errorDialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                    }
                });
                errorDialog.show();

                return;
            }


            // The dialog is closed before drawing so the map is visible while the trail appears.
            dialog.dismiss();

            GoogleMap map = dialog.mapRef.get();
            if (map == null) return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialog.getContext().getApplicationContext());
            String coordSystem = prefs.getString("coordinate_pref", "deg");

            float polylineWidth = GeoUnits.dpToPixels(4f, dialog.getContext());

            // Draw the polyline
            PolylineOptions wideOptions = new PolylineOptions();
            // The trail is added as two polylines over the same points, a black one 1.5 times
            // wider and then a randomly colored one at base width, and the host receives each of
            // them.
            wideOptions.width(polylineWidth * 1.5f);
            wideOptions.color(Color.BLACK);
            wideOptions.addAll(trail.points);


            Polyline wide = map.addPolyline(wideOptions);
            dialog.host.addMapObject(wide);
            PolylineOptions options = new PolylineOptions();
            options.width(polylineWidth);
            options.color(randomColor());
            options.addAll(trail.points);

            // Add the overlay
            Polyline overlay = map.addPolyline(options);
            overlay.setClickable(true); // A tap on the trail asks to remove it
            dialog.host.addMapObject(overlay);



            // Add the start symbol

            Bitmap start = BitmapFactory.decodeResource(dialog.getContext().getResources(), R.drawable.green_marker);
            int minHeight = GeoUnits.dpToPixels(34f, dialog.getContext());
            // Width keeps a 118 to 160 ratio to height: a 68-pixel height gives 68 * 118 / 160 =
            // 50.15, truncated to 50.
            int minWidth = (int) (minHeight * 118d / 160d);
            start = Bitmap.createScaledBitmap(start, minWidth, minHeight, false);


            // Add the start marker
            long stime = trail.startTime;
            String beginTime, endTime;
            // One default date-time formatter and one Date serve both times, the Date being reset
            // to the end time after the start is formatted.
            DateFormat df = DateFormat.getDateTimeInstance();
            Date d = new Date(stime);
            beginTime = df.format(d);
            d.setTime(trail.endTime);
            endTime = df.format(d);

            String startString = dialog.getContext().getString(R.string.start) +
                    "\n" + beginTime;

            String startCoord;

            // Any setting other than "utm" goes through formatCoordinate, which handles degree,
            // minute and second forms.
            if (!coordSystem.equals("utm")) {
                String latitude = formatCoordinate(trail.points.get(0).latitude, coordSystem);
                String longitude = formatCoordinate(trail.points.get(0).longitude, coordSystem);
                startCoord = dialog.latitudeLabel + latitude + "\n" + dialog.longitudeLabel + longitude;
            } else {
                startCoord = formatUtm(trail.points.get(0).latitude, trail.points.get(0).longitude);
            }
            // The snippet joins the start text and the coordinate text with a fixed token between
            // them.
            String snippet = startString + "Rr_17xY_" + startCoord;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(trail.points.get(0));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(start));
            markerOptions.title(trail.name);
            markerOptions.snippet(snippet);
            // Anchoring at the bottom center puts the tip of the icon on the point.
            markerOptions.anchor(0.5f, 1f);
            Marker startMarker = map.addMarker(markerOptions);


            // Add the end marker
            start = BitmapFactory.decodeResource(dialog.getContext().getResources(), R.drawable.checkered_marker );
            start = Bitmap.createScaledBitmap(start, minWidth, minHeight, false);
            String endString = dialog.getContext().getString(R.string.finish) + "\n" +
                    endTime;

            String endCoord;

            if (!coordSystem.equals("utm")) {
                String latitude = formatCoordinate(trail.points.get(trail.points.size() - 1).latitude, coordSystem);
                String longitude = formatCoordinate(trail.points.get(trail.points.size() - 1).longitude, coordSystem);
                endCoord = dialog.latitudeLabel + latitude + "\n" + dialog.longitudeLabel + longitude;
            } else {
                endCoord = formatUtm(trail.points.get(trail.points.size() - 1).latitude,
                        trail.points.get(trail.points.size() - 1).longitude);
            }

            snippet = endString + "Rr_17xY_" + endCoord;
            markerOptions = new MarkerOptions();
            markerOptions.position(trail.points.get(trail.points.size() - 1));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(start));
            markerOptions.title(trail.name);
            markerOptions.snippet(snippet);
            markerOptions.anchor(0.5f, 1f);
            Marker endMarker = map.addMarker(markerOptions);
            // Both markers are handed to the host only after both have been added to the map.
            dialog.host.addMarkerOverlay(startMarker);
            dialog.host.addMarkerOverlay(endMarker);
            // The camera moves to the first point at zoom 13.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(trail.points.get(0), 13f));

            // The host is asked to open the trail only when the recording had a table name.
            if (tableName != null) {
                dialog.host.openTrail(tableName);
            }

        }

        /**
         * nextInt(18) returns 0 through 17, which matches the 18 entries of the chart, so each
         * color has the same chance; a new Random is created on each call.
         */
        public int randomColor() {
            Random random = new Random();
            int key = random.nextInt(18);
            int[] colorChart = new int[] {
                    Color.RED,
                    Color.BLUE,
                    Color.YELLOW,
                    Color.MAGENTA,
                    Color.GREEN,
                    Color.CYAN,
                    -14848,
                    -8273509,
                    -605797,
                    -12093285,
                    -16743936,
                    -12098634,
                    -6397117,
                    -2652161,
                    -5637901,
                    -6553345,
                    -8060997,
                    -4707027
            };

            return colorChart[key];
        }
    }



    /**
     * "degmin" and "degminsec" use Location.convert, giving degrees with decimal minutes or with
     * minutes and decimal seconds; any other value falls to decimal degrees.
     */
    public static String formatCoordinate(double coord, String coordSystem) {
        String formatted;

        switch(coordSystem) {
            case "degmin" :
                formatted = Location.convert(coord, Location.FORMAT_MINUTES);
                break;
            case "degminsec" :
                formatted = Location.convert(coord, Location.FORMAT_SECONDS);
                break;
            default :
                // Rounds to six decimal places: 12.3456789 becomes 12345679 and then 12.345679
                // followed by a degree sign.
                coord = Math.round(coord * 1000000d);
                formatted = coord / 1000000d + "\u00B0";

        }

        return formatted;
    }


    /**
     * Converts decimal degrees to Angle objects and returns the UTMCoord text after a "UTM: "
     * prefix.
     */
    public static String formatUtm(double lat, double lon) {
        Angle latlon = Angle.fromDegrees(lat);
        Angle lonlat = Angle.fromDegrees(lon);

        // Get the utm representation
        return "UTM: " + UTMCoord.fromLatLon(latlon, lonlat).toString();

    }


    /**
     * Result of TrailLoader: the trail name, its ordered points, and the timestamps of its first
     * and last rows.
     */
    private static class Trail {
        public ArrayList<LatLng> points;
        public long endTime, startTime;
        public String name;

        public Trail(String name, ArrayList<LatLng> points, long startTime, long endTime) {
            this.points = points;
            this.startTime = startTime;
            this.endTime = endTime;
            this.name = name;

        }
    }


}
