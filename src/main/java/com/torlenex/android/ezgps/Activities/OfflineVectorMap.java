package com.torlenex.android.ezgps.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.AddTrailDialog;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.GeoUtils;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.Serializer;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Coordinate;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Coordinates;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Document;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Feature;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Folder;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Geometry;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Kml;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.LineString;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.MultiTrack;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Placemark;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Point;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.Track;
import com.torlenex.android.ezgps.KMLMaster.simpleKML.model.coord;
import com.torlenex.android.ezgps.LocationReceiver;
import com.torlenex.android.ezgps.MapItemRenderer;
import com.torlenex.android.ezgps.MapMarkerController;
import com.torlenex.android.ezgps.MapSelectDialog;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.RecordingService;
import com.torlenex.android.ezgps.TrailMapHost;
import com.torlenex.android.ezgps.hillshade.HillshadeTileSource;
import com.torlenex.android.ezgps.osgrid.LatLonPoint;
import com.torlenex.android.ezgps.osgrid.GridReference;

import org.oscim.layers.tile.vector.VectorTileLayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.oscim.android.MapView;
import org.xml.sax.SAXException;

/**
 * Registers itself for sensor events, for map update events through vtmMap.events.bind in
 * onCreate, and as the host that trail dialogs and marker bubbles call back into (clearSelection,
 * openTrail, addOverlayItem, formatCoordinates).
 */
public class OfflineVectorMap extends AppCompatActivity implements SensorEventListener, TrailMapHost, org.oscim.map.Map.UpdateListener, LocationReceiver, MapMarkerController.BubbleCallback {

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    /**
     * Both arrays stay null until the first reading of their sensor; lowPassFilter returns its
     * input unchanged when the old array is null, so the first sample seeds the filter and later
     * samples are blended into the same array.
     */
    public float[] accelerometerValues;
    public float[] magnetometerValues;

    public LocationManager locationManager;
    public LocationUpdateListener locationListener;

    private String savedMapName = "";
    public org.oscim.map.Map vtmMap;
    public MapView mapView;
    private VectorTileLayer mapLayer;
    private org.oscim.layers.tile.bitmap.BitmapTileLayer hillshadeLayer;
    private org.oscim.layers.tile.bitmap.BitmapTileLayer rasterLayer;
    private org.oscim.tiling.source.mapfile.MapFileTileSource mapFileSource;
    private org.oscim.tiling.source.mapfile.MapFileTileSource worldMapSource;
    private org.oscim.tiling.source.mapfile.MultiMapFileTileSource tileSourceGroup;
    public String coordinateFormat = "deg";
    /**
     * -999 marks "no fix yet" for both coordinates; centerMap, the drafting tool, declination and
     * the start position logic all check for it before using the values.
     */
    public double myLatitude = -999;
    public double myLongitude = -999;
    public double lastLatitude;
    public double lastLongitude;
    public int gpsIntervalMs = 0;
    /**
     * Starts far off screen so the first ACTION_MOVE in dispatchTouchEvent is always beyond the
     * movement threshold and draws the drafting line at once.
     */
    public float touchX = -99999;
    public float touchY = -99999;
    public boolean autoCenter = false;
    public float gpsBearing = 0;
    private View needleView;
    public boolean notOnMapShown = false;
    public boolean firstTime = true;
    public org.oscim.core.GeoPoint savedCenter = null;
    public String mapPath = "";
    public float lastBearing = 0.0f;
    public float trackBearing = 0.0f;
    public SharedPreferences prefs;
    private String unitPref = "si";
    private Display display;
    private boolean toolSetActive = false;
    private boolean useDefaultLayer = true;
    public org.oscim.theme.ThemeFile renderTheme = org.oscim.theme.VtmThemes.OSMARENDER;
    /**
     * Index 1 holds the current azimuth and index 0 the previous one. The rotation-vector path
     * stores degrees here, while the accelerometer/magnetometer path stores radians wrapped into
     * 0..2π.
     */
    public Float[] orientationAngles = new Float[2];
    private Sensor rotationSensor;
    /**
     * True only when the rotation-vector sensor registered in onResume; onSensorChanged uses it to
     * pick the rotation-vector path over the accelerometer/magnetometer path.
     */
    private boolean sensorsRegistered = false;
    private float[] rotationVectorValues = new float[5];
    private LinearCompassView compassView;
    /**
     * Weight of a new sample in lowPassFilter. With an old value 10 and a new sample 20, the
     * filtered value becomes 10 + 0.09 × (20 − 10) = 10.9, so jitter is damped at the cost of a
     * slower response.
     */
    public float smoothingFactor = 0.09f;
    /**
     * Whole degrees from GeomagneticField, added to the sensor azimuth so the compass shows true
     * north; computed once, after both a position and an altitude are known.
     */
    public float declination = 0.0f;
    public boolean declinationComputed = false;
    public GeomagneticField geomagneticField;
    /**
     * Set from each GPS fix as whole meters; -999 holds back the declination calculation until a
     * fix has arrived.
     */
    private int altitude = -999;
    /**
     * 0 is north-up and 1 is heading-up, as set by the menu and stored under "map_orientation";
     * the location listener uses it to decide whether the map and needle follow the GPS bearing.
     */
    private int mapOrientation = 0;
    /**
     * Pixels per dp; a quarter of it is the minimum finger movement in dispatchTouchEvent before
     * the drafting line is redrawn.
     */
    private float density;
    /**
     * Built by WaypointLoadTask.doInBackground and kept afterwards, so showHideMarkers can re-add
     * the same layer instead of querying the database again.
     */
    private org.oscim.layers.marker.ItemizedLayer waypointLayer;
    private LoadingHandler loadingHandler;

    private View arrowHolder;
    /**
     * Set in onCreate when the map file has no readable header; lifecycle methods then skip their
     * work because most fields were never set up.
     */
    private boolean finishing = false;
    private TextView headerView;
    private SQLiteDatabase waypointDb;


    /**
     * Recorded-trail table passed in the intent extras; when present, the track header, the trail
     * task and the "online maps" hand-off all read it.
     */
    private String tableName;
    /**
     * True when the shown trail is the one RecordingService is writing and the service is running;
     * new GPS fixes are then appended to the drawn trail.
     */
    private boolean trackingActive = false;

    /**
     * Counts GPS fixes; the track header is rebuilt from the database only on every fifth fix.
     */
    private int locationUpdateCount = 0;
    private String waypointName;
    private double waypointLat;
    private double waypointLon;
    private long waypointDate;
    private TextView distanceReport;
    private MapMarkerController locationHelper;
    /**
     * The waypoint progress panel while it is on screen; the back key removes it first, and
     * WaypointLoadTask clears it once all rows are loaded.
     */
    private RelativeLayout progressOverlay;
    private AddTrailDialog trailDialog;
    private WaypointLoadTask waypointTask;
    private TrailLoadTask trailTask;
    /**
     * Reused two-point list (current location, map center) handed to reticuleLayer on each
     * drafting redraw.
     */
    private ArrayList<org.oscim.core.GeoPoint> draftPoints;
    private KmlLoadTask kmlLoadTask;
    /**
     * Names of trail tables opened through the trail dialog; saved in the instance state so each
     * trail can be reloaded after rotation.
     */
    private ArrayList<String> addedTrails;
    private org.oscim.layers.vector.PathLayer reticuleLayer;
    /**
     * Marker layers from imported files and trail dialogs; refreshMap removes all of them from the
     * map and empties the list.
     */
    private ArrayList<MapItemRenderer> trackLayers;
    /**
     * The pair is built by TrailLoadTask: a grey line twice as wide drawn under a colored line of
     * the same points, so the trail gets an outline; the location listener appends new fixes to
     * both.
     */
    private AddTrailDialog.TrailPath trackLineLayer;
    private AddTrailDialog.TrailPath trackPathLayer;

    /**
     * Turns auto-centering on even without a fix, so the location listener will follow the next
     * fix; a MOVE or ROTATE map event in onMapEvent turns it off again. With a fix, the map pans
     * there over 200 ms.
     */
    public void centerMap(View view) {
        autoCenter = true;
        if (vtmMap != null && myLongitude != -999 && myLatitude != -999) {
            org.oscim.core.GeoPoint myLocation = new org.oscim.core.GeoPoint(myLatitude, myLongitude);
            vtmMap.animator().animateTo(200L, myLocation);
        }
    }

    /**
     * Needs loadingHandler from onCreate; the scrim shown here is hidden by LoadingHandler when
     * the thread posts its message, whatever its "what" value.
     */
    private void applyRenderTheme(final org.oscim.theme.ThemeFile theme) {
        if (theme == null) return;
        if (vtmMap == null) return;
        if (loadingHandler == null) return;

        View scrim = findViewById(R.id.loading_scrim);
        scrim.setVisibility(View.VISIBLE);

        // Loading a theme takes a while, so it is done off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                vtmMap.setTheme(theme);
                loadingHandler.obtainMessage(3).sendToTarget();
            }
        }).start();
    }

    /**
     * Writes the same preference keys as onPause so that the next onCreate can restore this map
     * and view, then opens the map manager on its download page with the current fix and finishes
     * this activity.
     */
    @Override
    public void refresh() {
        // commit() writes synchronously, so the values are on disk before finish() tears the
        // activity down.
        prefs.edit().putString("map_onpause", savedMapName).commit(); //for this session, we need to remember this map selection
        double zoom = 0.0;
        double latitude = -999;
        double longitude = -999;
        if (vtmMap != null) {
            zoom = vtmMap.getMapPosition().getZoom();
            latitude = vtmMap.getMapPosition().getLatitude();
            longitude = vtmMap.getMapPosition().getLongitude();
        }
        prefs.edit().putFloat("zoom_onpause", (float)zoom).commit();
        prefs.edit().putFloat("latitude_onpause", (float)latitude).commit();
        prefs.edit().putFloat("longitude_onpause", (float)longitude).commit();
        Intent intent = new Intent(OfflineVectorMap.this, MapManagerHost.class);
        intent.putExtra("show_download_frag", true);
        intent.putExtra("myLatitude", myLatitude);
        intent.putExtra("myLongitude", myLongitude);
        startActivity(intent);
        finish();
    }

    /**
     * Needs a readable map header; onCreate leaves early when getMapInfo() is null, so calls made
     * after that check are covered.
     */
    public org.oscim.core.GeoPoint getDefaultPosition() {
        return mapFileSource.getMapInfo().mapCenter;
    }

    /**
     * Two paths share the compass: the rotation-vector path, when that sensor registered, and a
     * fallback that combines low-pass-filtered accelerometer and magnetometer readings. Each
     * remaps the rotation matrix for the screen rotation before reading the azimuth and adds the
     * declination.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (vtmMap == null) return;
        if (compassView == null) return;
        if (display == null) return;

        // GeomagneticField needs latitude, longitude, altitude and time, so the declination waits
        // for the first GPS fix, which also supplies the altitude; after that it is not
        // recalculated during this activity.
        if (declinationComputed == false) {
            if (altitude != -999 && myLatitude != -999 && myLongitude != -999) {
                long millis = new Date().getTime();
                geomagneticField = new GeomagneticField((float)myLatitude, (float)myLongitude, altitude, millis);
                declination = Math.round(geomagneticField.getDeclination());
                declinationComputed = true;
            }
        }

        if (rotationSensor != null && sensorsRegistered) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The event may come from another sensor, so the last rotation vector is kept and
                // reused; clone() avoids holding the event's own array.
                rotationVectorValues = event.values.clone();
            }

            if (rotationVectorValues == null) return;
            float[] mRemappedR = new float[16];
            float[] mRotationMatrix = new float[16];
            float[] mOrientation = new float[3];
            // A 16-element array yields a 4×4 matrix, which remapCoordinateSystem and
            // getOrientation accept just as they accept 3×3.
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVectorValues);

            // Remap for the current screen rotation
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    mRemappedR = mRotationMatrix.clone();
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X, mRemappedR);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_MINUS_X,
                            SensorManager.AXIS_MINUS_Y, mRemappedR);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_MINUS_Y,
                            SensorManager.AXIS_X, mRemappedR);
                    break;
            }

            SensorManager.getOrientation(mRemappedR, mOrientation);

            // azimuth in degrees, 0..360
            if (mOrientation[0] >= 0) {
                mOrientation[0] = mOrientation[0] * 57.29578F;
            } else {
                mOrientation[0] = 360 + mOrientation[0] * 57.29578F;
            }
            orientationAngles[1] = mOrientation[0];

            float orientAngle = orientationAngles[1] + declination;
            compassView.setBearing(orientAngle);

            orientationAngles[0] = orientationAngles[1];
            return;
        }


        // Each sensor updates only its own array; both must have produced at least one sample
        // before a matrix can be built.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = lowPassFilter(event.values.clone(), accelerometerValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = lowPassFilter(event.values.clone(), magnetometerValues);
        }
        if (accelerometerValues == null || magnetometerValues == null) return;


        float[] rotationMatrix = new float[9];
        float[] inclinationMatrix = new float[9];
        float[] mRemappedR = new float[9];


        // getRotationMatrix returns false when it cannot build a matrix from the two vectors; the
        // compass then keeps its last bearing.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues,
                magnetometerValues)) {

            // Remap for the current screen rotation
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    mRemappedR = rotationMatrix.clone();
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X, mRemappedR);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X,
                            SensorManager.AXIS_MINUS_Y, mRemappedR);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y,
                            SensorManager.AXIS_X, mRemappedR);
                    break;
            }

            float[] orientation = new float[3];
            SensorManager.getOrientation(mRemappedR, orientation);
            // On this path the angle stays in radians, wrapped into 0..2pi, and the compass
            // bearing is that angle in degrees plus the declination.
            orientationAngles[1] = orientation[0]; // orientation contains: azimuth, pitch and roll
            // For example, -1.0 rad becomes 5.283 rad, which the next statement shows as about
            // 302.7° before the declination is added.
            if (orientationAngles[1] < 0) {
                orientationAngles[1] = (float) (orientationAngles[1] + 2 * Math.PI);
            }
            compassView.setBearing((float) Math.toDegrees(orientationAngles[1]) + declination);
            orientationAngles[0] = orientationAngles[1];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Stops map rendering, sensor and GPS updates while in the background (onResume restarts
     * them), then stores the map name, zoom and center for the next onCreate. When finishing is
     * set, only super runs because the map was never fully built.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (finishing) return;
        if (mapView != null) mapView.onPause();
        sensorManager.unregisterListener(this);

        if (locationManager != null) {
            if (locationListener != null)  {
                locationManager.removeUpdates(locationListener);
            }
        }

        prefs.edit().putString("map_onpause", savedMapName).commit(); //for this session, we need to remember this map selection
        double zoom = 0.0;
        // -999 is written when there is no map, and onCreate compares the stored values against
        // the map bounds before using them.
        double latitude = -999;
        double longitude = -999;
        if (vtmMap != null) {
            zoom = vtmMap.getMapPosition().getZoom();
            latitude = vtmMap.getMapPosition().getLatitude();
            longitude = vtmMap.getMapPosition().getLongitude();
        }
        prefs.edit().putFloat("zoom_onpause", (float)zoom).commit();
        prefs.edit().putFloat("latitude_onpause", (float)latitude).commit();
        prefs.edit().putFloat("longitude_onpause", (float)longitude).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The button's tag holds the state: "hiding" means markers are off. The first show starts
     * WaypointLoadTask, whose onPostExecute adds the layer; later shows re-add the kept layer.
     * Hiding also removes any open bubble.
     */
    public void showHideMarkers(View v) {
        if (vtmMap == null) return;
        String tag = (String) v.getTag();
        if (tag.equals("hiding")) {
            if (waypointLayer == null) {
                waypointTask = new WaypointLoadTask(this, true);
                waypointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (vtmMap.layers().contains(waypointLayer) == false) {
                vtmMap.layers().add(waypointLayer);
            }
            v.setTag("showing");
        } else {
            if (waypointLayer != null) {
                vtmMap.layers().remove(waypointLayer);
            }
            clearSelection();
            v.setTag("hiding");
        }
        vtmMap.updateMap(true);
    }

    /**
     * Marks a still-open dialog as cancelled so its pending work can stop, then opens a fresh
     * trail dialog; the dismiss listener clears the field so onDestroy does not touch a closed
     * dialog.
     */
    public void showHideTrails(View v) {

        if (vtmMap == null) return;
        if (trailDialog != null) {
            trailDialog.cancelled = true;
        }
        trailDialog = new AddTrailDialog(OfflineVectorMap.this, vtmMap);
        trailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                trailDialog = null;
            }
        });
        trailDialog.show();
    }

    /**
     * Weather needs the online map activity, so with a connection this switches to it with
     * "show_weather" set and finishes; without one it shows a message dialog.
     */
    public void showHideWeather(View v) {
        if (Main.isNetworkConnected(this)) {
            Intent intent = new Intent(this, Map.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_weather", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setMessage(R.string.internet_required);
            builder.setPositiveButton(R.string.ok, (di, which) -> di.dismiss());
            Dialog dialog = builder.show();
            // Restyling reaches into the dialog's view tree; the catch lets the plain dialog stand
            // if that tree differs.
            try {
                ViewGroup vg = (ViewGroup) dialog.getWindow().getDecorView();
                vg.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary)));
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = (int) (metrics.widthPixels * 0.9);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs after onCreate. With no map file found it offers either the download page (no offline
     * maps at all) or the map chooser, which carries any waypoint or trail from the extras. It
     * then restores the marker layer and trails saved in the instance state.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (finishing) return;

        if (mapPath.equals("")) { // no map file was selected
            if (MapManager.hasOfflineMaps(this) == false) {
                final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.blue_dialog_two_buttons);
                Button button2 = dialog.findViewById(R.id.button1);
                button2.setText(R.string.yes);
                TextView tv = dialog.findViewById(R.id.title);
                tv.setText(R.string.app_name);
                tv = dialog.findViewById(R.id.msg);
                tv.setText(R.string.no_offline_maps);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) { // User chose to download maps
                        dialog.dismiss();
                        Intent intent = new Intent(OfflineVectorMap.this, MapManagerHost.class);
                        intent.putExtra("show_download_frag", true);
                        intent.putExtra("myLatitude", myLatitude);
                        intent.putExtra("myLongitude", myLongitude);
                        startActivity(intent);
                        finish();
                    }
                });

                button2 = dialog.findViewById(R.id.button2);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else {
                // The chooser receives the trail and waypoint from the extras so the next map
                // activity can show them again.
                TrackList.Track track = null;
                if (tableName != null) {
                    track = getTrackSummary(tableName);
                }

                LocationList.Waypoint waypoint = null;
                if (waypointName != null) {
                    waypoint = new LocationList.Waypoint(waypointName, waypointDate, waypointLat, waypointLon, 0.0);
                }

                MapSelectDialog mapDialog = new MapSelectDialog(this, R.style.ThemeDialogCustom, waypoint, track);
                mapDialog.show();
            }
        }

        // The bundle is non-null only when the activity is recreated; "showMarkers" and
        // "addedTrails" are written by onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean showMarkers = savedInstanceState.getBoolean("showMarkers", false);
            if (showMarkers) {
                waypointTask = new WaypointLoadTask(this, true);
                waypointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Each saved trail name starts its own load task, drawn as the trail dialog draws it,
            // so "remove trails" still removes it. onDestroy cancels them through trailDialog.
            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                if (waypointDb == null || waypointDb.isOpen() == false) {
                    waypointDb = DatabaseHolder.getDatabase(getApplicationContext());
                }

                trailDialog = new AddTrailDialog(this, vtmMap);
                for (String trail : addedTrails) {
                    restoredTrailTask(trail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }


    /**
     * Reloads the preferences that the menu or other screens may have changed, restarts GPS at the
     * stored interval and registers the compass sensors. With neither the rotation-vector sensor
     * nor the magnetometer, the compass strip is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (finishing) return;

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }

        unitPref = prefs.getString("unit_pref", "si");
        coordinateFormat = prefs.getString("coordinate_pref", "deg");
        prefs.getBoolean("n_s_pref", false);
        mapOrientation = prefs.getInt("map_orientation", 0);
        if (mapView != null) {
            mapView.onResume();
        }

        // The interval is stored as a string in milliseconds; "1000" asks for about one fix a
        // second, and a minimum distance of 0 reports fixes even when standing still.
        gpsIntervalMs = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));
        // requestLocationUpdates throws when the location permission is missing; the catch keeps
        // the map usable without GPS.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervalMs, 0, locationListener);
        }catch (Exception ex){}

        // Restore ability to draft over map
        toolSetActive = (prefs.getInt("tool_set", 0) == 1);
        if (toolSetActive == false) {
            findViewById(R.id.reticule).setVisibility(View.GONE);
        }

        // Register for Sensor Updates
        if (rotationSensor != null) {
            sensorsRegistered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        boolean wasOK = false;
        // Fallback pair; only the magnetometer's result is kept, so a failed accelerometer
        // registration does not hide the compass.
        if (sensorsRegistered == false) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            wasOK = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }

        if (sensorsRegistered == false && wasOK == false) {
            compassView.setVisibility(View.INVISIBLE);
        }
        firstTime = false;
    }

    /**
     * Stores the view and UI state that onCreate and onPostCreate read back on recreation; the
     * marker state comes from the show/hide button's tag.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (vtmMap != null) {
            savedInstanceState.putDouble("zoom_level", vtmMap.getMapPosition().getZoom());
            savedInstanceState.putBoolean("notOnMapMessage", notOnMapShown);
            savedInstanceState.putBoolean("firstTime", firstTime);

            org.oscim.core.GeoPoint center = getMapCenter();
            savedCenter = center;
            savedInstanceState.putDouble("centerLat", center.getLatitude());
            savedInstanceState.putDouble("centerLng", center.getLongitude());
            savedInstanceState.putBoolean("autoCenterOn", autoCenter);
            View v = findViewById(R.id.show_hide_markers_button);
            String tag = (String)v.getTag();
            if (tag.equals("showing") ) {
                savedInstanceState.putBoolean("showMarkers", true);
            }else {
                savedInstanceState.putBoolean("showMarkers", false);
            }

            if (addedTrails != null) {
                savedInstanceState.putStringArrayList("addedTrails", addedTrails);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // A map that failed to open never created its tasks or started the map view, so only super
        // runs.
        if (finishing) {
            super.onDestroy();
            return;
        }
        // Tasks are cancelled so their callbacks do not build layers for a destroyed map; each
        // also checks its WeakReference before touching the activity.
        if (waypointTask != null ) waypointTask.cancel(true);
        if (trailTask != null ) trailTask.cancel(true);
        if (kmlLoadTask != null ) kmlLoadTask.cancel(true);
        if (trailDialog != null) trailDialog.cancelled = true;

        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Requires vtmMap to be set; callers check for null first.
     */
    public org.oscim.core.GeoPoint getMapCenter() {
        return vtmMap.getMapPosition().getGeoPoint();
    }

    /**
     * getMapPosition returns a position object that is changed and written back; the zoom has no
     * upper limit here.
     */
    public void zoomIn(View v) {
        if (vtmMap == null) return;
        double zoom = vtmMap.getMapPosition().getZoom();
        org.oscim.core.MapPosition pos = vtmMap.getMapPosition();
        pos.setZoom(zoom + 1.0);
        vtmMap.setMapPosition(pos);
    }

    public void zoomOut(View v) {
        if (vtmMap == null) return;
        double zoom = vtmMap.getMapPosition().getZoom();
        // Only an exact 0.0 stops the step, so a fractional zoom such as 0.5 still steps down by
        // one.
        if (zoom == 0.0) return;
        org.oscim.core.MapPosition pos = vtmMap.getMapPosition();
        pos.setZoom(zoom - 1.0);
        vtmMap.setMapPosition(pos);
    }

    /**
     * While the waypoint progress panel is showing, the first back press only removes the panel
     * and is consumed; the loading task keeps running. The next press behaves normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && progressOverlay != null) {
            ViewGroup root = findViewById(R.id.root);
            root.removeView(progressOverlay);
            progressOverlay = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_map, menu);
        return true;
    }

    /**
     * Menu choices either switch activity, open dialogs, or update a preference together with the
     * matching field so the change applies at once and survives restarts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (item.getItemId()) {
            // Category 1 selects the online map screen; the waypoint and trail are passed on under
            // the same extra keys that onCreate reads, so the other screen can show them.
            case R.id.online_maps: {
                prefs.edit().putInt("map_category", 1).commit();
                Bundle bundle = new Bundle();
                if (waypointName != null) {
                    bundle.putString("waypointName", waypointName);
                    bundle.putDouble("waypointLat", waypointLat);
                    bundle.putDouble("waypointLon", waypointLon);
                    bundle.putLong("waypointDate", waypointDate);
                }
                if (tableName != null) {
                    // getTrackSummary reads the table again so the duration, date and distance
                    // passed on are current even while recording.
                    TrackList.Track track = getTrackSummary(tableName);
                    bundle.putString("tableName", track.tableName);
                    bundle.putString("trackName", track.name);
                    bundle.putLong("trackDuration", track.duration);
                    bundle.putLong("trackDate", track.date);
                    bundle.putDouble("trackDistance", track.distance);
                    bundle.putBoolean("mapTrack", true);
                }
                Intent intent = new Intent(this, Map.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            }

            // A two-button information dialog; OK opens the document picker, whose result comes
            // back in onActivityResult.
            case R.id.kml_gpx: {

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView title;
                TextView msg;
                Button button1;
                Button button2;
                dialog.setContentView(R.layout.blue_dialog_two_buttons);
                title = dialog.findViewById(R.id.title);
                title.setText(R.string.add_kml_gpx);
                msg = dialog.findViewById(R.id.msg);
                msg.setText(R.string.import_info);
                button1 = dialog.findViewById(R.id.button1);
                button1.setText(R.string.ok);
                button2 = dialog.findViewById(R.id.button2);

                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        launchFilePicker();
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                // Widens the dialog to 90% of the screen width, e.g. 972 px on a 1080 px screen;
                // the catch leaves the default width if the layout id is not found.
                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    View v = dialog.findViewById(R.id.two_button_dialog_layout);
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    double width = (int) (metrics.widthPixels * 0.9);
                    params.width = (int) width;
                    dialog.findViewById(R.id.two_button_dialog_layout).setLayoutParams(params);
                } catch (Exception ex) {
                }

                break;
            }

            // The first argument picks the channel: 0 for this email item and 1 for the
            // text-message item.
            case R.id.email_location:
                Main.shareLocation(0, myLatitude, myLongitude, this);

                break;

            case R.id.text_message_location:
                Main.shareLocation(1, myLatitude, myLongitude, this);

                break;
            case R.id.country_state: {
                TrackList.Track track = null;
                if (tableName != null) {
                    track = getTrackSummary(tableName);
                }

                LocationList.Waypoint waypoint = null;
                if (waypointName != null) {
                    waypoint = new LocationList.Waypoint(waypointName, waypointDate, waypointLat, waypointLon, 0.0);
                }

                MapSelectDialog mapDialog = new MapSelectDialog(this, R.style.ThemeDialogCustom, waypoint, track);
                mapDialog.show();

                break;
            }

            // The stored value is one of the keys that formatCoordinates checks; updating
            // coordinateFormat makes the next bubble use it without a restart.
            case R.id.degrees:

                prefs.edit().putString("coordinate_pref", "deg").commit();
                coordinateFormat = "deg";
                break;

            case R.id.degmin:

                prefs.edit().putString("coordinate_pref", "degmin").commit();
                coordinateFormat = "degmin";
                break;

            case R.id.degminsec:

                prefs.edit().putString("coordinate_pref", "degminsec").commit();
                coordinateFormat = "degminsec";
                break;

            // The distance report is refreshed only while drafting is on, since it is hidden
            // otherwise.
            case R.id.si:

                prefs.edit().putString("unit_pref", "si").commit();
                unitPref = "si";
                try {
                    if (toolSetActive) updateDistanceReport();
                } catch (Exception ex) {
                }
                break;
            case R.id.us:

                prefs.edit().putString("unit_pref", "us").commit();
                unitPref = "us";
                try {
                    if (toolSetActive) updateDistanceReport();
                } catch (Exception ex) {
                }
                break;
            case R.id.nautic:

                prefs.edit().putString("unit_pref", "nautic").commit();
                unitPref = "nautic";
                try {
                    if (toolSetActive) updateDistanceReport();
                } catch (Exception ex) {
                }
                break;
            case R.id.utm:

                prefs.edit().putString("coordinate_pref", "utm").commit();
                coordinateFormat = "utm";
                break;
            // Only the field and the preference change here; the next GPS fix with a bearing
            // applies the new orientation through the location listener.
            case R.id.north_up:
                mapOrientation = 0;
                prefs.edit().putInt("map_orientation", 0).commit();
                break;
            case R.id.heading_up:
                mapOrientation = 1;
                prefs.edit().putInt("map_orientation", 1).commit();
                break;
            // Each style stores its number under "vector_style", and onCreate's switch maps the
            // same numbers back to a theme. The two day styles show hillshade at 0.6 alpha; the
            // night style sets alpha 0 and disables it.
            case R.id.day_style_hiking:
                if (vtmMap == null) break;
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "hiking_style.xml");
                applyRenderTheme(renderTheme);
                if (hillshadeLayer != null) {
                    hillshadeLayer.setBitmapAlpha(0.6f, true) ;
                    hillshadeLayer.setEnabled(true);
                }
                prefs.edit().putInt("vector_style", 0).commit();
                break;
            case R.id.day_style_driving:
                if (vtmMap == null) break;
                renderTheme = org.oscim.theme.VtmThemes.DEFAULT;
                applyRenderTheme(renderTheme);
                if (hillshadeLayer != null) {
                    hillshadeLayer.setBitmapAlpha(0.6f, true);
                    hillshadeLayer.setEnabled(true);
                }
                prefs.edit().putInt("vector_style", 1).commit();
                break;
            case R.id.night_style:
                if (vtmMap == null) break;
                renderTheme = org.oscim.theme.VtmThemes.NEWTRON;
                applyRenderTheme(renderTheme);
                if (hillshadeLayer != null) {
                    hillshadeLayer.setBitmapAlpha(0f, true) ;
                    hillshadeLayer.setEnabled(false);
                }
                prefs.edit().putInt("vector_style", 2).commit();

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }


    /**
     * Reads extras and saved state, finds the map file, builds the layer stack (base vector map,
     * buildings, hillshade, raster basemap, labels, scale bar), picks the start position, restores
     * the drafting tool and creates the location listener. GPS updates only begin in onResume,
     * after all of this exists.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadingHandler = new LoadingHandler(OfflineVectorMap.this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setNavigationBarColor(Color.BLACK);
        }

        density = GeoUnits.dpToPixels(1.0F, this);
        coordinateFormat = prefs.getString("coordinate_pref", "deg");

        unitPref = prefs.getString("unit_pref", "si");

        draftPoints = new ArrayList<org.oscim.core.GeoPoint>(2);

        Bundle bundle = getIntent().getExtras();
        // An empty bundle lets every lookup below fall back to its default instead of needing null
        // checks.
        if (bundle == null) bundle = new Bundle();
        myLatitude = bundle.getDouble("myLatitude", -999);
        myLongitude = bundle.getDouble("myLongitude", -999);

        waypointName = bundle.getString("waypointName");
        waypointLat = bundle.getDouble("waypointLat", -999);
        waypointLon = bundle.getDouble("waypointLon", -999);
        waypointDate = bundle.getLong("waypointDate", 0);

        tableName = bundle.getString("tableName");
        String trackName = bundle.getString("trackName");
        long trackDuration = bundle.getLong("trackDuration");
        long trackDate = bundle.getLong("trackDate");
        double trackDistance = bundle.getDouble("trackDistance");
        boolean receivedMapPath = bundle.getBoolean("from_mapman", false);
        savedMapName = bundle.getString("mapName", "");

        // Look for the selected map in the app's "Maps" folders
        File[] mapDirs = ContextCompat.getExternalFilesDirs(this, "Maps");
        if (savedMapName.equals("") == false) {
            for (File d : mapDirs) {
                if (d != null) {
                    String path = d.getAbsolutePath() + File.separator + savedMapName;
                    File map = new File(path);
                    if (map.exists()) {
                        mapPath = path;
                        break;
                    }
                }
            }
        }


        String vectorBasePath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "Vector_Base";

        String worldName = "world.map";
        String worldPath = vectorBasePath + File.separator + worldName;
        String oceansName = "world_oceans.map";
        String oceansPath = vectorBasePath + File.separator + oceansName;


        // Saved values only matter when savedCenter ends up set, which is the branch that uses
        // zoomLevel.
        double zoomLevel = 14;
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getDouble("zoom_level", 14);
            autoCenter = savedInstanceState.getBoolean("autoCenterOn", false);
            notOnMapShown = savedInstanceState.getBoolean("notOnMapMessage");
            firstTime = savedInstanceState.getBoolean("firstTime");


            double centerLat = savedInstanceState.getDouble("centerLat", -999);
            double centerLng = savedInstanceState.getDouble("centerLng", -999);
            if (centerLat != -999 && centerLng != -999) {
                savedCenter = new org.oscim.core.GeoPoint(centerLat, centerLng);
            }
        }

        // requestWindowFeature must be called before setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(2);
        setContentView(R.layout.offline_map);
        mapView = findViewById(R.id.map_view);

        mapView.setClickable(true);

        vtmMap = mapView.map();
        ProgressBar pb = findViewById(R.id.progress_loading);
        Drawable draw = pb.getIndeterminateDrawable();
        draw.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        arrowHolder = findViewById(R.id.arrow_holder);
        headerView = findViewById(R.id.header);

        //Set up compass -------------------------------------------------------
        display = getWindowManager().getDefaultDisplay();

        compassView = findViewById(R.id.compass);


        orientationAngles[1] = 0.0f;
        orientationAngles[0] = 0.0f;

        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (Compass.hasRotationSensor(this)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // Two-finger rotation is turned on; onMapEvent mirrors the resulting bearing on the needle
        // view.
        vtmMap.getEventLayer().enableRotation(true);

        mapFileSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
        worldMapSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();

        // Set up an http tile source

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        final int maxCacheSize = 10485760; //10MB
        File tilesCacheDir = new File(this.getExternalCacheDir(), "tiles");
        okClientBuilder.cache(new Cache(tilesCacheDir, maxCacheSize));
        org.oscim.tiling.source.OkHttpEngine.OkHttpFactory httpSource = new org.oscim.tiling.source.OkHttpEngine.OkHttpFactory(okClientBuilder);


        // Tiles come from zoom 0 up to 13; onMapEvent fades the layer out above 13.
        org.oscim.tiling.source.UrlTileSource hillshadeSource = new HillshadeTileSource(HillshadeTileSource.tileUrl, 0, 13);
        hillshadeSource.setHttpEngine(httpSource);

        hillshadeLayer = new org.oscim.layers.tile.bitmap.BitmapTileLayer(vtmMap, hillshadeSource, 0.6f);
        // The default 0 selects the hiking theme; the night style also turns the hillshade off
        // here so it starts hidden.
        int vectorStyle = prefs.getInt("vector_style", 0);
        switch (vectorStyle) {
            case 0:
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "hiking_style.xml");
                break;
            case 1:
                renderTheme = org.oscim.theme.VtmThemes.DEFAULT;
                break;
            case 2:
                renderTheme = org.oscim.theme.VtmThemes.NEWTRON;
                hillshadeLayer.setBitmapAlpha(0f, false) ;
                hillshadeLayer.setEnabled(false);
        }

        org.oscim.tiling.source.mapfile.MapFileTileSource oceansMapSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();

        // With no map chosen, the oceans file stands in as the primary source so the group has at
        // least one source and getMapInfo() can be checked below.
        if (mapPath.equals("")) {
            mapFileSource.setMapFile(oceansPath);
        }
         else mapFileSource.setMapFile(mapPath);
        boolean sourceIsOk = worldMapSource.setMapFile(worldPath);
        boolean oceansIsOk = oceansMapSource.setMapFile(oceansPath);
        tileSourceGroup = new org.oscim.tiling.source.mapfile.MultiMapFileTileSource();
        tileSourceGroup.add(mapFileSource);
        // The world and oceans files are added only when both open, so a half-installed base set
        // adds neither.
        if (sourceIsOk && oceansIsOk) {
            tileSourceGroup.add(worldMapSource);
            tileSourceGroup.add(oceansMapSource);
        }


        mapLayer = vtmMap.setBaseMap(tileSourceGroup);

        // A null map info means the primary file could not be read; the activity marks itself
        // finishing, shows the corrupted-map screen and stops setup here.
        if (mapFileSource.getMapInfo() == null) { //map is corrupted
            finishing = true;
            Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
            intent.putExtra("map_path", mapPath);
            startActivity(intent);
            finish();
            return;
        }

        String langDefault = Locale.getDefault().getLanguage();
        // Names are labeled in the device language when the map files contain them.
        tileSourceGroup.setPreferredLanguage(langDefault);


        applyRenderTheme(renderTheme);

        // useDefaultLayer starts true and is not changed in this class, so the colored 3D building
        // layer is the one added.
        if (useDefaultLayer) {
            org.oscim.layers.tile.buildings.S3DBLayer s3dbLayer = new org.oscim.layers.tile.buildings.S3DBLayer(vtmMap, mapLayer, true);
            s3dbLayer.setColored(true);
            s3dbLayer.setTransparent(false);
            vtmMap.layers().add(s3dbLayer);
        }
        else {
            org.oscim.layers.tile.buildings.BuildingLayer buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(vtmMap, mapLayer);
            vtmMap.layers().add(buildingLayer);
        }

        // Added now, but onMapEvent removes it below zoom 6.5 and re-inserts it at index 2.
        vtmMap.layers().add(hillshadeLayer);
        vtmMap.events.bind(this);



        // The raster basemap is optional; if the file is missing or unreadable the constructor
        // throws, rasterLayer stays null and onMapEvent skips every raster step.
        File topoBasemapDir = new File(getExternalFilesDir("raster_basemap"), "opentopobase.mpg");
        try {

            org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileSource topoSource = new org.oscim.android.tiling.source.mbtiles.MBTilesBitmapTileSource(topoBasemapDir.getAbsolutePath(), 255, null);

            rasterLayer = new org.oscim.layers.tile.bitmap.BitmapTileLayer(vtmMap, topoSource);
            vtmMap.layers().add(rasterLayer);
        }catch (Exception ex){
        }

        org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(vtmMap, mapLayer);
        vtmMap.layers().add(labelLayer);
        // Added after the tile layers so labels are drawn over them.
        labelLayer.addZoomLimit();

        // Shows metric and imperial scales together, in the bottom-left corner, shifted 5 scaled
        // pixels from the edge.
        org.oscim.scalebar.DefaultMapScaleBar scaleBar = new org.oscim.scalebar.DefaultMapScaleBar(vtmMap);
        scaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
        scaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
        scaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
        scaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);

        org.oscim.scalebar.MapScaleBarLayer scaleBarLayer = new org.oscim.scalebar.MapScaleBarLayer(vtmMap, scaleBar);


        org.oscim.renderer.BitmapRenderer renderer = scaleBarLayer.getRenderer();
        renderer.setPosition(org.oscim.renderer.GLViewport.Position.BOTTOM_LEFT);
        renderer.setOffset(5 * org.oscim.backend.CanvasAdapter.getScale(), 0);
        vtmMap.layers().add(scaleBarLayer);


        locationHelper = new MapMarkerController(OfflineVectorMap.this, vtmMap, arrowHolder);


        // The position marker is drawn right away when the intent carried a fix.
        if (myLatitude != -999 && myLongitude != -999) {
            locationHelper.showPosition(OfflineVectorMap.this, vtmMap, 0, myLatitude, myLongitude, 0, 0, false, false);
        }
        org.oscim.core.MapPosition pos = new org.oscim.core.MapPosition();
        // A scale of 32768 is 2^15, i.e. zoom 15; it is only a starting value, since each branch
        // below sets the position and zoom it needs.
        pos.setScale(32768.0);
        pos.tilt = 0;
        // The values written by onPause or refresh() in an earlier session; zoom and coordinates
        // default to 0 when none were stored.
        String oldMapName = prefs.getString("map_onpause", "google");
        double zoom = prefs.getFloat("zoom_onpause", 0);
        double startLatitude = prefs.getFloat("latitude_onpause", 0);
        double startLongitude = prefs.getFloat("longitude_onpause", 0);
        // Start-position rules in order: a map just picked in the map manager, a waypoint from the
        // location list, a trail from the track list, and otherwise a restored center, the last
        // position on the same map, or the current fix or map center on a new map. A saved center
        // from rotation overrides the first three.
        if (receivedMapPath && savedCenter == null) { //if user just selected a map
            // On a newly picked map, a previous offline map's position means nothing here, so the
            // view starts at the map's center at zoom 5. When the stored name is the default read
            // with no offline map stored, the saved position is kept if it lies inside the new
            // map.
            if (savedMapName.equals(oldMapName) == false) {
                if (oldMapName.equals("google") == false) {
                    startLatitude = getDefaultPosition().getLatitude();
                    startLongitude = getDefaultPosition().getLongitude();
                    pos.setZoomLevel(5);
                }else {
                    if (isWithinBounds(startLatitude, startLongitude)) {
                        pos.setZoom(zoom);
                    }else {
                        startLatitude = getDefaultPosition().getLatitude();
                        startLongitude = getDefaultPosition().getLongitude();
                        pos.setZoomLevel(5);
                    }
                }
            }
            else pos.setZoom(zoom);
            pos.setPosition(startLatitude, startLongitude);
            vtmMap.setMapPosition(pos);
        }

        else if (waypointName != null && savedCenter == null) { // from location list
            showWaypointMarker(waypointName, waypointLat, waypointLon, waypointDate);
        }

        else if (tableName != null && savedCenter == null) {
            setTitle(trackName);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            headerView.setLayoutParams(params);
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            String date = format.format(new Date(trackDate));
            String duration = GeoUnits.formatDuration((int) (trackDuration / 1000));
            String distance = formatDistance(trackDistance, unitPref);
            headerView.setText(date + " | " + distance + " | " + duration);

            // Fixes extend the drawn trail only when this table is the one being recorded and the
            // recording service is running.
            trackingActive = tableName.equals(RecordingService.currentTable) && Main.isServiceRunning(RecordingService.class, this);
            trailTask = newTrailTask(tableName);
            trailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else { //This is a 'normal' condition, where no special task is needed
                if (savedCenter != null) {
                    pos.setPosition(savedCenter);
                    pos.setZoom(zoomLevel);
                    vtmMap.setMapPosition(pos);
                }
                else if (oldMapName.equals(savedMapName)) { // same map
                    pos.setZoom(zoom);
                    pos.setPosition(startLatitude, startLongitude);
                    vtmMap.setMapPosition(pos);
                }else { //we're on a new map or just starting for the first time
                    double latitude = myLatitude;
                    if (latitude == -999) {
                        latitude = getDefaultPosition().getLatitude();
                    }
                    double longitude = myLongitude;
                    if (longitude == -999) {
                        longitude = getDefaultPosition().getLongitude();
                    }
                    pos.setPosition(latitude, longitude);
                    boolean isInBounds = isWithinBounds(latitude, longitude);
                    // Inside the map with a fix the view opens at street level, zoom 12; inside it
                    // without a fix, at zoom 5 on the map center; outside the map's bounds, wider
                    // at zoom 4.
                    if (isInBounds) {
                        if (myLatitude != -999 && myLongitude != -999) {
                            pos.setZoomLevel(12);
                        }else {
                            pos.setZoomLevel(5);
                        }
                    }else {
                        pos.setZoomLevel(4);
                    }

                    vtmMap.setMapPosition(pos);
                }
        }

        mapOrientation = prefs.getInt("map_orientation", 0);
        distanceReport = findViewById(R.id.distance_report);
        needleView = findViewById(R.id.compass_needle);
        coordinateFormat  = prefs.getString("coordinate_pref", "deg");
        // Restores the drafting tool: when on, the reticule and distance report are shown, tilting
        // is turned off so the line is drawn on a flat map, and the button's tag is switched to
        // "drafting_on".
        boolean wasOn = (prefs.getInt("tool_set", 0) == 1);
        toolSetActive = wasOn;
        final View reticule = findViewById(R.id.reticule);
        if (!wasOn) {

            reticule.setVisibility(View.INVISIBLE);
            if (vtmMap != null) vtmMap.getEventLayer().enableTilt(true);
            distanceReport.setVisibility(View.INVISIBLE);
        }else {
            reticule.setVisibility(View.VISIBLE);
            if (vtmMap != null) vtmMap.getEventLayer().enableTilt(false);
            distanceReport.setVisibility(View.VISIBLE);
            View toolButton = getWindow().getDecorView().findViewWithTag("drafting_off");
            toolButton.setTag("drafting_on");
            toolButton.setBackgroundResource(R.drawable.tripod_2_unpressed);

        }

        if (vtmMap != null) {
            int color = Color.RED;
            // The drafting line layer is created here but only added to the map when drafting
            // first draws it.
            reticuleLayer = new org.oscim.layers.vector.PathLayer(vtmMap, color, 2.5f * org.oscim.backend.CanvasAdapter.getScale());
        }

        //Set up location listener and location manager
        locationListener = new OfflineVectorMap.LocationUpdateListener(OfflineVectorMap.this);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

    }


    /**
     * Returns false whenever the map file or its header or bounding box is missing, so callers
     * treat an unreadable map as "out of bounds".
     */
    public boolean isWithinBounds(double latitude, double longitude) {
        if (mapFileSource == null) return false;
        if (mapFileSource.getMapInfo() == null) return false;
        org.oscim.core.BoundingBox bBox =  mapFileSource.getMapInfo().boundingBox;
        if (bBox == null) return false;
        org.oscim.core.GeoPoint point = new org.oscim.core.GeoPoint(latitude, longitude);
        return bBox.contains(point);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 459 is the request code passed in launchFilePicker; both places must use the same value.
        if (requestCode == 459
                && resultCode == Activity.RESULT_OK) {
            // The picked document's URI comes back as the intent's data
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                if (uri != null) {

                    ContentResolver cR = getContentResolver();
                    // The MIME type decides KML or KMZ; no type at all ends the handling silently.
                    String mimeType = cR.getType(uri);
                    if (mimeType == null) return;
                    final String KML = getString(R.string.from_kml_file);
                    final String KMZ = getString(R.string.from_kmz_file);
                    // A filler that matches neither label, so unknown types fall through to the
                    // else branch below.
                    String messageSource = "------------";


                    if (mimeType.equals("application/vnd.google-earth.kml+xml")) {
                        messageSource = KML;
                    } else if (mimeType.equals("application/kml+xml")) {
                        messageSource = KML;
                    } else if (mimeType.equals("application/kml")) {
                        messageSource = KML;
                    } else if (mimeType.equals("application/vnd.google-earth.kmz")) {
                        messageSource = KMZ;
                    } else if (mimeType.equals("application/kmz")) {
                        messageSource = KMZ;
                    } else if (mimeType.equals("application/kmz+xml")) {
                        messageSource = KMZ;
                    }


                    // KML and KMZ go to KmlLoadTask, which is told which of the two it has. Any
                    // other type shows the error dialog, unless the path ends in "GPX" in any
                    // case, in which case no dialog is shown.
                    if (messageSource.equals(KML) || messageSource.equals(KMZ)) {
                        kmlLoadTask = new KmlLoadTask(OfflineVectorMap.this, messageSource);
                        kmlLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                    }else {

                        if (!uri.getPath().toUpperCase().endsWith("GPX")) {
                            showErrorDialog(R.string.not_kml_kmz_gpx_file);
                        }
                    }
                }
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        // Only ACTION_MOVE is handled. super has already run, so the map still receives every
        // event. Returning false is just the value handed back to the caller.
        if (event.getAction() != MotionEvent.ACTION_MOVE) return false;

        if (toolSetActive) {

            if (vtmMap == null) return false;
            if (myLatitude == -999 || myLongitude == -999) return false;
            if (reticuleLayer == null) return false;

            float eventY = event.getRawY();
            float eventX = event.getRawX();



            // On a 3.0 density screen the threshold is 0.75 px, so tiny jitters do not redraw the
            // line on every event.
            if (Math.abs(touchX - eventX) > density / 4 || Math.abs(touchY - eventY) > density / 4) {
                touchX = eventX;
                touchY = eventY;
                org.oscim.core.GeoPoint mapCenter = getMapCenter();
                org.oscim.core.GeoPoint myLocation = new org.oscim.core.GeoPoint(myLatitude, myLongitude);

                // Draw a line from the current location to the map center
                if (toolSetActive) {
                    // The list is cleared and refilled so reticuleLayer always receives exactly
                    // two points: the current fix and the map center.
                    draftPoints.clear();
                    draftPoints.add(myLocation);
                    draftPoints.add(mapCenter);
                    reticuleLayer.setPoints(draftPoints);

                    if (vtmMap.layers().contains(reticuleLayer) == false) {
                        vtmMap.layers().add(reticuleLayer);
                    }
                }

                // Calculate the distance and bearing and report them
                double distance = GeoUtils.haversineDistance(myLatitude, myLongitude, mapCenter.getLatitude(), mapCenter.getLongitude());
                int bearing = (int) Math.round(GeoUtils.initialBearing(myLatitude, myLongitude, mapCenter.getLatitude(), mapCenter.getLongitude()));
                if (unitPref.equals("si")) {
                    distanceReport.setText(Math.round(distance * 100 / 1000) / (double) 100 + " km" + "\n" + bearing + "\u00B0");
                }
                else if (unitPref.equals("us")) {
                    distanceReport.setText(Math.round(distance * 0.000621371 * 100) / (double) 100 + " mi" + "\n" + bearing + "\u00B0");
                }
                else {  // nautical
                    distanceReport.setText(Math.round(distance * 0.000539957 * 100) / (double) 100 + " M" + "\n" + bearing + "\u00B0");
                }
            }
        }
        return false;
    }

    /**
     * Older systems use GET_CONTENT and newer ones OPEN_DOCUMENT; the picker result arrives in
     * onActivityResult with request code 459.
     */
    private void launchFilePicker() {

        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        // Any file type; the MIME type is checked when the result comes back
        intent.setType("*/*");

        startActivityForResult(intent, 459);
    }

    /**
     * Every info bubble is a TrackMarkerLayer, so removing all layers of that type closes any
     * bubble. The matches are collected first so the layer list is not changed while it is being
     * iterated.
     */
    @Override
    public void clearSelection() {
        if (vtmMap == null || vtmMap.layers() == null) return;

        ArrayList<org.oscim.layers.Layer> tempLayers = new ArrayList<org.oscim.layers.Layer>();
        for (org.oscim.layers.Layer layer : vtmMap.layers()) {
            if (layer instanceof TrackMarkerLayer) { //selected marker bubble
                tempLayers.add(layer);
            }
        }

        for (org.oscim.layers.Layer layer : tempLayers) {
            vtmMap.layers().remove(layer);
        }
    }

    /**
     * Returns -999 in both slots until the first fix arrives.
     */
    @Override
    public double[] currentLatLng() {
        return new double[] {myLatitude, myLongitude};
    }

    @Override
    public void addOverlayItem(MapItemRenderer item) {
        // The list is created on first use; refreshMap later removes these layers.
        if (trackLayers == null) trackLayers = new ArrayList<MapItemRenderer>();
        trackLayers.add(item);
    }

    @Override
    public void openTrail(String tableName) {
        // Each table name is stored only once, so restoring after rotation does not load a trail
        // twice.
        if (addedTrails == null) addedTrails = new ArrayList<String>();
        if (containsTrail(tableName) == false) {
            addedTrails.add(tableName);
        }
    }

    /*
        Map update listener: switches between the raster base map and the hillshade overlay by zoom level.
     */
    @Override
    public void onMapEvent(org.oscim.event.Event event, org.oscim.core.MapPosition mapPosition) {
        // A user pan or rotation turns auto-centering off so the next fix does not snap the view
        // back; the needle follows the map bearing directly.
        if (event == org.oscim.map.Map.MOVE_EVENT || event == org.oscim.map.Map.ROTATE_EVENT) {
            autoCenter = false;
            needleView.animate().cancel();
            needleView.setRotation(mapPosition.getBearing());

        }

        if (event == org.oscim.map.Map.POSITION_EVENT) {
            double zoom = mapPosition.getZoom();
            // Below zoom 6.5 the raster base map is shown and the hillshade overlay is taken off the
            // layer list. From zoom 5 up to 6.5 the two cross-fade. The raster alpha falls as 1 -
            // (zoom - 5) / 1.5, so at zoom 5.75 it is 1 - 0.75 / 1.5 = 0.5. Below zoom 5 the
            // raster alpha is reset to fully opaque.
            if (zoom < 6.5) { // Show the raster map, with the hillshade overlay fading in from zoom level 5
                if (rasterLayer != null &&!vtmMap.layers().contains(rasterLayer)) {
                    vtmMap.layers().add(2, rasterLayer);
                }
                if (vtmMap.layers().contains(hillshadeLayer)) vtmMap.layers().remove(hillshadeLayer);

                if (zoom >= 5d && zoom < 6.5) {
                    if (rasterLayer != null) rasterLayer.setBitmapAlpha((float) (1 - (zoom - 5) * (1f / 1.5f)), false);
                    // The hillshade overlay is only re-added and given a fade alpha when it is
                    // missing from the list. Because of that, its alpha is set once on entry to
                    // the 5..6.5 band, not on every zoom step inside it. For example, entering at
                    // zoom 5.75 gives 0.75 / 1.5 * 0.7 = 0.35.
                    if(vtmMap.layers().contains(hillshadeLayer) == false) { // fade in the hillshade overlay between levels 5 and 6.5
                        vtmMap.layers().add(2, hillshadeLayer);
                        hillshadeLayer.setBitmapAlpha((float)((zoom - 5) * (1f / 1.5f) * 0.7f), false);
                    }
                }
                else {
                    if (rasterLayer != null) rasterLayer.setBitmapAlpha(1f, false);
                }
            }


            else { // zoom level is at least 6.5: no raster map, hillshade overlay fades out above level 13
                if (rasterLayer != null && vtmMap.layers().contains(rasterLayer)) {
                    vtmMap.layers().remove(rasterLayer);
                }
                // The hillshade overlay goes back in at index 2, the same slot the low-zoom branch
                // uses, so its stacking order does not depend on the direction of the zoom.
                if (vtmMap.layers().contains(hillshadeLayer) == false) vtmMap.layers().add(2, hillshadeLayer);

                // Above zoom 13 the hillshade fades linearly, reaching 0 at zoom 17: at zoom 15
                // the alpha is (1 − 2 × 0.25) × 0.7 = 0.35. Above 17 neither branch runs, so the
                // last alpha stays.
                if (zoom > 13.0 && zoom <= 17) {
                    hillshadeLayer.setBitmapAlpha((float)((1 - (zoom - 13) * 0.25) * 0.7f), false);
                }
                else if(zoom <= 13) hillshadeLayer.setBitmapAlpha(0.7f, false);
            }
        }

    }

    /*
    Clears the list of added trails
     */
    @Override
    public void clearOverlays() {
        // Only the name list is cleared; layers already drawn stay on the map.
        if (addedTrails == null) return;
        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Interface methods that take the other map library's shape and marker types do nothing in
     * this vector-map activity.
     */
    @Override
    public void addMapObject(com.google.android.gms.maps.model.Polyline shape) { }

    @Override
    public void addMarkerOverlay(com.google.android.gms.maps.model.Marker marker) { }

    /**
     * Hands control to the given activity and closes this one.
     */
    @Override
    public void handleIntent(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Parses a picked KML or KMZ file off the UI thread into sets of routes, tracks, waypoints and
     * multi-tracks, then draws them on the map in onPostExecute. The file kind is a display label
     * and is appended to every marker title.
     */
    private static class KmlLoadTask extends AsyncTask<Uri, Void, KmlLoadTask.KmlParseResult> {

        private WeakReference<OfflineVectorMap> mapRef;
        private String fileKind;

        private KmlLoadTask(OfflineVectorMap context, String kmlOrKmz) {
            mapRef = new WeakReference<OfflineVectorMap>(context);
            fileKind = kmlOrKmz;
        }

        @Override
        protected KmlParseResult doInBackground(Uri... params) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return null;

            // Files from an earlier KMZ are removed so findKmlFile cannot pick up an old KML.
            File tempDirFile = context.getExternalFilesDir("Temp");
            deleteDirectory(tempDirFile);

            Uri uri = params[0];
            if (uri == null) {
                Log.i("strm_er", "Inputstream is null");
                return null;
            }


            KmlParseResult kmlResult = new KmlParseResult();
            InputStream inputStream = null;

            try {

                    try {
                        inputStream = context.getContentResolver().openInputStream(uri);

                    }catch (FileNotFoundException ex) {
                        Log.i("Inputstm", ex.getMessage());
                        return null;
                    }

                    //If KMZ file, unzip and read the KML file inside
                    if (fileKind.equals(context.getString(R.string.from_kmz_file))) {
                        boolean successful = unzipStream(inputStream);
                        if (successful) {
                            try {
                                File kml_file = findKmlFile(context.getExternalFilesDir("Temp"));
                                if (kml_file != null) {
                                    File destFile = new File(kml_file.getParent(), "readFile.txt");
                                    kml_file.renameTo(destFile);
                                    inputStream = new BufferedInputStream(new FileInputStream(destFile));
                                }
                            }catch (Exception ex) {
                                Log.i("rdfl", ex.getMessage());
                                return null;
                            }
                        }else { //unzip failed
                            inputStream.close();
                            return null;
                        }
                    }

                    Serializer serializer = new Serializer();
                    Kml kml = serializer.read(inputStream);

                inputStream.close();

                Feature feature = kml.getFeature();
                // Only files whose root feature is a Document are read; a lone Placemark root, for
                // example, returns null.
                if (!(feature instanceof Document) ) return null;

                List<Feature> docFeatures = ((Document) feature).getFeatureList();
                if (docFeatures == null || docFeatures.size() == 0) return null;

                ArrayList<Feature> placemarksInFolders = new ArrayList<Feature>();
                // isRoot true skips placemarks at the top level, since the loop below already
                // handles those; only placemarks found inside folders, at any depth, are
                // collected.
                collectPlacemarks(docFeatures, placemarksInFolders, true);

                for (Feature docFeature : docFeatures) {

                    if (docFeature == null) continue;

                    if (!(docFeature instanceof Placemark)) continue;

                    List<Geometry> geometries = ((Placemark)docFeature).getGeometryList();

                    if (geometries == null || geometries.size() <= 0) {
                        continue;
                    }

                    // Track becomes a trail line, LineString a route, Point a waypoint, and
                    // MultiTrack a group of trails; other geometry types are ignored.
                    for (Geometry geometry : geometries) {
                        if (geometry instanceof Track) {
                            kmlResult.tracks.add(new TrackEntry((Track)geometry, docFeature.getName()));
                        }else if (geometry instanceof LineString) {
                            kmlResult.routes.add(new LineEntry((LineString) geometry, docFeature.getName()));
                        }else if (geometry instanceof Point) {
                            Coordinate coordinate = ((Point)geometry).getCoordinates();
                            kmlResult.waypoints.add(new CoordinateEntry(coordinate, docFeature.getName()));
                        }else if (geometry instanceof MultiTrack) {
                            MultiTrack multiTrack = (MultiTrack) geometry;
                            kmlResult.multiTracks.add(new MultiTrackEntry(multiTrack, docFeature.getName()));
                        }
                    }
                }

                if (placemarksInFolders.size() > 0) {
                    for (Feature docFeature : placemarksInFolders) {
                        List<Geometry> geometries = ((Placemark)docFeature).getGeometryList();

                        if (geometries == null || geometries.size() <= 0) {
                            continue;
                        }

                        for (Geometry geometry : geometries) {
                            if (geometry instanceof Track) {
                                kmlResult.tracks.add(new TrackEntry((Track)geometry, docFeature.getName()));
                            }else if (geometry instanceof LineString) {
                                kmlResult.routes.add(new LineEntry((LineString) geometry, docFeature.getName()));
                            }else if (geometry instanceof Point) {
                                Coordinate coordinate = ((Point)geometry).getCoordinates();
                                kmlResult.waypoints.add(new CoordinateEntry(coordinate, docFeature.getName()));
                            }else if (geometry instanceof MultiTrack) {
                                MultiTrack multiTrack = (MultiTrack) geometry;
                                kmlResult.multiTracks.add(new MultiTrackEntry(multiTrack, docFeature.getName()));
                            }
                        }
                    }
                }

                return kmlResult;

            } catch (IOException ex){
                Log.i("IOException", context.getResources().getString(R.string.cannot_read_file));
                return null;
            }  catch (SAXException ex)  {
                Log.i("SAXException", context.getResources().getString(R.string.cannot_read_file));
                return null;
            } catch (ParserConfigurationException ex)
            {  Log.i("Parse_Error", context.getResources().getString(R.string.cannot_read_file) + ", " + ex.getMessage());
                return null;}
            catch(Exception ex) {
                Log.i("Parse_Error", context.getResources().getString(R.string.cannot_read_file) + ", " + ex.getMessage());
                return null;
            } finally {
                // Closing an already closed stream is allowed, so this close after the one above
                // does no harm.
                try { if (inputStream != null) inputStream.close(); } catch (IOException ex) { }
            }
        }

        /**
         * The entry classes below do not override equals or hashCode, so each set keeps every
         * entry added, including two placemarks with the same data; the iteration order is not
         * defined.
         */
        private static class KmlParseResult {

            public HashSet<LineEntry> routes = new HashSet<>();
            public HashSet<TrackEntry> tracks = new HashSet<>();
            public HashSet<CoordinateEntry> waypoints = new HashSet<>();
            public HashSet<MultiTrackEntry> multiTracks = new HashSet<>();

            public KmlParseResult() {
            }
        }

        private static class LineEntry {
            public LineString lineString;
            public String name;

            public LineEntry (LineString lineString, String name) {
                this.lineString = lineString;
                this.name = name;
            }
        }

        private static class TrackEntry {
            public Track track;
            public String name;

            public TrackEntry (Track track, String name) {
                this.track = track;
                this.name = name;
            }
        }

        private static class CoordinateEntry {
            public Coordinate coordinate;
            public String name;

            public CoordinateEntry (Coordinate coordinate, String name) {
                this.coordinate = coordinate;
                this.name = name;
            }
        }

        private static class MultiTrackEntry {
            public MultiTrack multiTrack;
            public String name;

            public MultiTrackEntry (MultiTrack multiTrack, String name) {
                this.multiTrack = multiTrack;
                this.name = name;
            }
        }

        /**
         * Depth-first search returning the first file whose path ends in "KML" in any case; the
         * order among sibling files is whatever listFiles returns.
         */
        private File findKmlFile(File file) {
            if (file == null) return null;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        File file_kml = findKmlFile(f);
                        if (file_kml != null) return file_kml;
                    }
                }
            }else {
                String path = file.getAbsolutePath();
                if (path.toUpperCase().endsWith("KML")) {
                    return file;
                }
            }
            return null;
        }


        /**
         * Walks folders recursively and appends placemarks to the given list, which it also
         * returns.
         */
        private ArrayList<Feature> collectPlacemarks(List<Feature> folderFeatures, ArrayList<Feature> placemarkList, boolean isRoot) {

            if (folderFeatures == null) return placemarkList;

            for (Feature f : folderFeatures) {
                if (f == null) continue;

                if (f instanceof Folder) {
                    List<Feature> placemarks = ((Folder)f).getFeatureList();
                    collectPlacemarks(placemarks, placemarkList, false);
                }

                else if (f instanceof Placemark) {
                    if (isRoot == false) placemarkList.add(f);
                }
            }
            return placemarkList;
        }

        /**
         * Runs on the UI thread. A null result shows the error dialog; otherwise each kind of
         * geometry gets its layers.
         */
        @Override
        protected void onPostExecute(KmlParseResult result) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;
            if (result == null) {
                try { //Catches an error thrown on device rotation while putting up dialog
                    context.showErrorDialog(R.string.cannot_read_file);
                }catch (Exception ex){}
                return;
            }
            addRoutes(result.routes);
            addTrackLines(result.tracks);
            addWaypoints(result.waypoints);
            addTracks(result.multiTracks);
        }

        /**
         * All routes share one marker layer carrying a start and an end marker per route, while
         * each route's line is its own PathLayer. The marker layer is added to trackLayers so
         * refreshMap can remove it.
         */
        private void addRoutes(HashSet<LineEntry> lineStringSet) {

            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;
            if (lineStringSet == null || lineStringSet.size() == 0) return;

            MapItemRenderer routesLayer = context.createLocationLayer();
            if (routesLayer == null) return;


            for (LineEntry lineEntry : lineStringSet) {
                LineString lineString = lineEntry.lineString;
                Coordinates coordinates = lineString.getCoordinates();
                if (coordinates == null) continue;

                ArrayList<Coordinate> coordList = coordinates.getList();

                if (coordList == null || coordList.size() == 0) continue;

                int color = ContextCompat.getColor(context, R.color.red);
                float widthDp = 3.5f;
                org.oscim.layers.vector.PathLayer trailPath = new org.oscim.layers.vector.PathLayer(context.vtmMap, color, GeoUnits.dpToPixels(widthDp, context));
                ArrayList<org.oscim.core.GeoPoint> trailPoints = new ArrayList<org.oscim.core.GeoPoint>();

                for (Coordinate coordinate : coordList) {
                    trailPoints.add(new org.oscim.core.GeoPoint(coordinate.getLatitude().doubleValue(), coordinate.getLongitude().doubleValue()));

                }
                org.oscim.core.GeoPoint startPoint = null;
                org.oscim.core.GeoPoint endPoint = null;
                if (trailPoints.size() > 0) {
                    trailPath.addPoints(trailPoints);
                    startPoint = trailPoints.get(0);
                    endPoint = trailPoints.get(trailPoints.size() - 1);
                    org.oscim.layers.marker.MarkerItem startItem = new org.oscim.layers.marker.MarkerItem(lineEntry.name + "\n" + fileKind, "", startPoint);
                    org.oscim.layers.marker.MarkerItem endItem = new org.oscim.layers.marker.MarkerItem(lineEntry.name + "\n" + fileKind, "", endPoint);
                    routesLayer.addItem(startItem);
                    routesLayer.addItem(endItem);

                    context.vtmMap.layers().add(trailPath);
                }
            }

            // Tapping a marker closes any open bubble and opens a new one at the marker, showing
            // its title and coordinates in the current format. It returns false, so the tap is not
            // reported as consumed.
            routesLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {

                    OfflineVectorMap context = mapRef.get();
                    if (context == null) return false;

                    context.clearSelection();
                    org.oscim.core.GeoPoint itemPoint = tappedItem.getPoint();
                    String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                    String snippet = context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false);

                    ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                    TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                    String formatted = name + "\n\n" + snippet;
                    // Only the text before the first newline is wrapped in red bold big tags. For
                    // the title "Trail A\nfrom KML" the bold part is "Trail A"; the file kind and
                    // coordinates follow on separate lines once "\n" becomes "<br/>".
                    String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                            formatted.substring(formatted.indexOf("\n"));
                    formatted2 = formatted2.replace("\n", "<br/>");
                    nameTv.setText(Html.fromHtml(formatted2));
                    org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                    // A relative hotspot of (0.5, 1.35) centers the bubble horizontally and lifts
                    // it above the point, clear of the marker icon.
                    org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                    // Using TrackMarkerLayer is what lets clearSelection find and remove this
                    // bubble later.
                    org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new TrackMarkerLayer(context.vtmMap, bubbleSymbol);
                    org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false), itemPoint);
                    toolTipItemizedLayer.addItem(toolTipItem);
                    toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {

                            OfflineVectorMap context = mapRef.get();
                            if (context == null) return false;

                            context.clearSelection();

                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                            return false;
                        }
                    });

                    context.clearSelection();
                    context.vtmMap.layers().add(toolTipItemizedLayer);
                    context.vtmMap.updateMap();
                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                    return false;
                }
            });

            // Registered in trackLayers so refreshMap can remove it; the line PathLayers are not
            // added to that list.
            context.vtmMap.layers().add(routesLayer);
            if (context.trackLayers == null) context.trackLayers = new ArrayList<>();
            context.trackLayers.add(routesLayer);
            context.vtmMap.updateMap();
        }


        /**
         * Like addRoutes, but the points come from track coordinate strings; one marker layer
         * holds the start and end markers of every track given.
         */
        private void addTrackLines(HashSet<TrackEntry> trackEntries) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;
            if (trackEntries == null || trackEntries.size() == 0) return;

            MapItemRenderer tracksLayer = context.createLocationLayer();
            if (tracksLayer == null) return;


            for (TrackEntry trackEntry: trackEntries) {

                Track track = trackEntry.track;
                if (track == null) continue;

                List<coord> coordList = track.getCoord();
                if (coordList == null || coordList.size() == 0) continue;

                ArrayList<org.oscim.core.GeoPoint> trailPoints = new ArrayList<org.oscim.core.GeoPoint>();
                int color = ContextCompat.getColor(context, R.color.red);
                float widthDp = 3.5f;
                org.oscim.layers.vector.PathLayer trailPath = new org.oscim.layers.vector.PathLayer(context.vtmMap, color, GeoUnits.dpToPixels(widthDp, context));


                for (coord coordinate : coordList) {
                    String coordinateString = coordinate.getCoordinateString();
                    if (coordinateString == null) continue;
                    // Each string is "longitude latitude [altitude]" separated by single spaces,
                    // e.g. "-1.5 53.2 120" gives latitude 53.2 and longitude -1.5. Strings with
                    // fewer than two values are skipped, as are unparseable numbers.
                    String[] eleVals = coordinateString.split(" ");
                    if (eleVals == null || eleVals.length < 2) continue;
                    //el[0] = longitude, el[1] = latitude
                    try {
                        Double longitude = Double.parseDouble(eleVals[0]);
                        Double latitude = Double.parseDouble(eleVals[1]);
                        trailPoints.add(new org.oscim.core.GeoPoint(latitude.doubleValue(), longitude.doubleValue()));
                        // The altitude is parsed but not kept; the point has already been added,
                        // so a bad altitude does not remove it.
                        if (eleVals.length == 3) {
                            Double.parseDouble(eleVals[2]);
                        }
                    }catch (Exception ex) {continue;}

                }
                org.oscim.core.GeoPoint startPoint = null;
                org.oscim.core.GeoPoint endPoint = null;
                if (trailPoints.size() > 0) {
                    trailPath.addPoints(trailPoints);
                    startPoint = trailPoints.get(0);
                    endPoint = trailPoints.get(trailPoints.size() - 1);
                    org.oscim.layers.marker.MarkerItem startItem = new org.oscim.layers.marker.MarkerItem(trackEntry.name + "\n" + fileKind, "", startPoint);
                    org.oscim.layers.marker.MarkerItem endItem = new org.oscim.layers.marker.MarkerItem(trackEntry.name + "\n" + fileKind, "", endPoint);
                    tracksLayer.addItem(startItem);
                    tracksLayer.addItem(endItem);
                    context.vtmMap.layers().add(trailPath);
                }
            }

            tracksLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                    OfflineVectorMap context = mapRef.get();
                    if (context == null) return false;

                    context.clearSelection();
                    org.oscim.core.GeoPoint itemPoint = tappedItem.getPoint();
                    String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                    String snippet = context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false);

                    ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                    TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                    String formatted = name + "\n\n" + snippet;
                    String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                            formatted.substring(formatted.indexOf("\n"));
                    formatted2 = formatted2.replace("\n", "<br/>");
                    nameTv.setText(Html.fromHtml(formatted2));
                    org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                    org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                    org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new TrackMarkerLayer(context.vtmMap, bubbleSymbol);
                    org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false), itemPoint);
                    toolTipItemizedLayer.addItem(toolTipItem);
                    toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {
                            OfflineVectorMap context = mapRef.get();
                            if (context == null) return false;

                            context.clearSelection();

                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                            return false;
                        }
                    });

                    context.clearSelection();
                    context.vtmMap.layers().add(toolTipItemizedLayer);
                    context.vtmMap.updateMap();
                    return false;

                }

                @Override
                public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                    return false;
                }
            });

            context.vtmMap.layers().add(tracksLayer);
            if (context.trackLayers == null) context.trackLayers = new ArrayList<>();
            context.trackLayers.add(tracksLayer);
            context.vtmMap.updateMap();
        }

        /**
         * All points share one plain marker layer, and titles read "name\nfile kind". The layer is
         * added to the map once; it is not put in trackLayers.
         */
        private void addWaypoints(HashSet<CoordinateEntry> coordinateEntries) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;
            if (coordinateEntries == null || coordinateEntries.size() == 0) return;

            org.oscim.layers.marker.ItemizedLayer waypointLayer = context.createGpsMarkerLayer();
            if (waypointLayer == null) return;


            for (CoordinateEntry coordinateEntry : coordinateEntries) {
                Coordinate coordinate = coordinateEntry.coordinate;
                String id = coordinateEntry.name;


                if (coordinate == null) return;
                Double latitude = coordinate.getLatitude();
                Double longitude = coordinate.getLongitude();
                org.oscim.core.GeoPoint itemPoint = new org.oscim.core.GeoPoint(latitude.doubleValue(), longitude.doubleValue());
                org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(id + "\n" + fileKind, "", itemPoint);

                waypointLayer.addItem(item);
                if (waypointLayer.size() > 0) {
                    waypointLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                            OfflineVectorMap context = mapRef.get();
                            if (context == null) return false;

                            context.clearSelection();
                            org.oscim.core.GeoPoint itemPoint = tappedItem.getPoint();
                            String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                            String snippet = context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false);

                            ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                            TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                            String formatted = name + "\n\n" + snippet;
                            String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                                    formatted.substring(formatted.indexOf("\n"));
                            formatted2 = formatted2.replace("\n", "<br/>");
                            nameTv.setText(Html.fromHtml(formatted2));
                            org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                            org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                            org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new OfflineVectorMap.TrackMarkerLayer(context.vtmMap, bubbleSymbol);
                            org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false), itemPoint);
                            toolTipItemizedLayer.addItem(toolTipItem);
                            toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                                @Override
                                public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {
                                    OfflineVectorMap context = mapRef.get();
                                    if (context == null) return false;
                                    context.clearSelection();
                                    return true;
                                }

                                @Override
                                public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                                    return false;
                                }
                            });

                            context.clearSelection();
                            context.vtmMap.layers().add(toolTipItemizedLayer);
                            context.vtmMap.updateMap();
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                            return false;
                        }
                    });
                }
                AbstractList<org.oscim.layers.Layer> layers = context.vtmMap.layers();
                if (layers.contains(waypointLayer) == false) {
                    layers.add(waypointLayer);
                    context.vtmMap.updateMap();
                }
            }
        }

        /**
         * Each Track inside a multi-track is sent to addTrackLines on its own, so each gets its
         * own marker layer and start/end markers, all named after the multi-track's placemark.
         */
        private void addTracks(HashSet<MultiTrackEntry> multiTrackEntries) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;
            if (multiTrackEntries == null || multiTrackEntries.size() == 0) return;


            for (MultiTrackEntry multiTrackEntry : multiTrackEntries) {
                if (multiTrackEntry == null) continue;
                MultiTrack multiTrack = multiTrackEntry.multiTrack;
                List<Track> trackList = multiTrack.getTrackList();
                if (trackList == null || trackList.size() == 0) continue;

                for (Track track : trackList) {
                    HashSet<TrackEntry> trackEntryTemp = new HashSet<TrackEntry>();
                    trackEntryTemp.add(new TrackEntry(track, multiTrackEntry.name));
                    addTrackLines(trackEntryTemp);
                }
            }
        }


        /**
         * Deletes the contents recursively, stopping at the first failure, then the folder itself;
         * getExternalFilesDir creates the folder again when it is next asked for.
         */
        private boolean deleteDirectory(File file) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    if (deleteDirectory(f) == false) {
                        System.err.println("Could not delete "+f.getAbsolutePath());
                        return false;
                    }
                } else if (f.delete() == false) {
                    System.err.println("Could not delete "+f.getAbsolutePath());
                    return false;
                }
            }
            return file.delete();
        }

        /**
         * Extracts every entry into the app's Temp folder. The result is true only when all
         * entries were written; the streams are closed in either case.
         */
        private boolean unzipStream(InputStream inputStream) {

            OfflineVectorMap context = mapRef.get();
            if (context == null) return false;

            int size;
            byte[] buffer = new byte[1024];

            ZipInputStream zippedInputStream;
            try {
                zippedInputStream = new ZipInputStream(new BufferedInputStream(inputStream, buffer.length));
            }
            catch (Exception ex) {
                Log.e("Unzip Error", "Unzip exception", ex);
                return false;
            }

            boolean successful = false;
            try {
                try {
                    ZipEntry zipEntry = null;
                    String tempDirPath = context.getExternalFilesDir("Temp").getCanonicalPath();

                    while ((zipEntry = zippedInputStream.getNextEntry()) != null) {
                        String path = context.getExternalFilesDir("Temp").getAbsolutePath() + File.separator + zipEntry.getName(); //destination
                        File unzipFile = new File(path);
                        String unzipPath = unzipFile.getCanonicalPath();
                        // An entry named "../x.kml", for example, resolves outside Temp; the
                        // exception stops the loop and the method returns false.
                        if (!unzipPath.equals(tempDirPath) && !unzipPath.startsWith(tempDirPath + File.separator)) {
                            throw new IOException("Zip entry outside of target folder: " + zipEntry.getName());
                        }

                        zipEntry.getSize();

                        if (zipEntry.isDirectory()) {
                            if (!unzipFile.isDirectory()) {
                                unzipFile.mkdirs();
                            }
                        }else {
                            File parentDir = unzipFile.getParentFile();
                            if (null != parentDir) {
                                if (!parentDir.isDirectory()) {
                                    parentDir.mkdirs();
                                }
                            }
                            // append=false replaces any file of the same name from an earlier
                            // entry.
                            FileOutputStream out = new FileOutputStream(unzipFile, false);
                            BufferedOutputStream fout = new BufferedOutputStream(out, buffer.length);
                            try {
                                while ((size = zippedInputStream.read(buffer, 0, buffer.length))!= -1) {
                                    fout.write(buffer, 0, size);
                                }

                                zippedInputStream.closeEntry();
                            }
                            finally {
                                fout.flush();
                                fout.close();
                            }
                        }
                    }
                    successful = true;
                }
                catch (Exception ex) {
                    // a failed entry makes the whole unzip fail; the streams are still closed below
                }
                finally {
                    zippedInputStream.close();
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                Log.e("Unzip Error", "Unzip exception", ex);
                return false;
            }
            return successful;
        }
    }



    /**
     * Builds the layer of all saved waypoints. The constructor runs on the caller's thread and
     * shows a progress panel; doInBackground reads the rows into context.waypointLayer, publishing
     * progress per row; onPostExecute adds the layer when showMarkers is set.
     */
    public static class WaypointLoadTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {

        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private TextView progressText;
        private int waypointCount;
        private boolean showMarkers = false;
        private WeakReference<OfflineVectorMap> mapRef;

        public WaypointLoadTask(OfflineVectorMap context, boolean showMarkers) {
            mapRef = new WeakReference<OfflineVectorMap>(context);
            this.showMarkers = showMarkers;
            // Called from the constructor, so it runs on the UI thread before the task starts; it
            // counts rows to size the progress bar.
            setupProgressView();

        }

        private void setupProgressView() {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;



            progressLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(GeoUnits.dpToPixels(258.0F, context), RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressParams.bottomMargin = GeoUnits.dpToPixels(80.0F, context);
            progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressLayout.setLayoutParams(progressParams);


            if (context.waypointDb == null || context.waypointDb.isOpen() == false) {
                context.waypointDb = DatabaseHolder.getDatabase(context.getApplicationContext());
            }
            // Creating the table if it is missing lets the count query run on a fresh database and
            // return 0.
            context.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS" +
                    " (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

            Cursor cursor = context.waypointDb.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
            this.waypointCount = cursor.getCount();
            cursor.close();



            TextView textView = progressLayout.findViewById(R.id.total_waypoints);
            textView.setText(String.valueOf(waypointCount));
            progressBar = progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(waypointCount);

            progressText = progressLayout.findViewById(R.id.waypoint_progress_tv);

            // With no saved waypoints no panel is shown, which also means onProgressUpdate never
            // needs to remove one.
            if (waypointCount > 0) {
                RelativeLayout root = context.findViewById(R.id.root);
                try {
                    root.addView(progressLayout);
                    context.progressOverlay = progressLayout;

                }catch (Exception ex){}
            }

        }

        @Override
        public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... v) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return null;
            // This task touches context fields from a background thread; the layer is assigned to
            // the activity's field here so showHideMarkers can reuse it.
            if (context.vtmMap == null) return null;

            if (context.waypointDb == null || context.waypointDb.isOpen() == false) {
                context.waypointDb = DatabaseHolder.getDatabase(context.getApplicationContext());
            }
            context.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS" +
                    " (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

            // The marker bitmap is scaled to 42 dp square and anchored at its bottom center, so
            // the pin tip sits on the point.
            org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(context.getResources().getDrawable(R.drawable.gps_marker_for_mapsforge));
            int size = GeoUnits.dpToPixels(42.0F, context);
            markerBitmap.scaleTo(size, size);
            org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            context.waypointLayer = new org.oscim.layers.marker.ItemizedLayer(context.vtmMap, markerSymbol);

            Cursor cursor = context.waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
            if (cursor.moveToFirst()) {

                double latitude;
                double longitude;
                long dateTime;
                String name;
                String created;
                int latidx = cursor.getColumnIndex("Latitude");
                int lonidx = cursor.getColumnIndex("Longitude");
                int nameidx = cursor.getColumnIndex("WaypointName");
                int dateidx = cursor.getColumnIndex("TIMESTAMP");
                DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                Date date = new Date();
                created = context.getString(R.string.created);
                int i = 0;

                do {
                    latitude = cursor.getDouble(latidx);
                    longitude = cursor.getDouble(lonidx);
                    name = cursor.getString(nameidx);
                    dateTime = cursor.getLong(dateidx);
                    date.setTime(dateTime);
                    String dtString2 = df2.format(date);
                    org.oscim.core.GeoPoint waypointPoint = new org.oscim.core.GeoPoint(latitude, longitude);
                    // Titles read "name\nCreated: date", and the bubble shows the first line in
                    // bold.
                    org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(name + "\n" + created + ": " + dtString2, "", waypointPoint);
                    context.waypointLayer.addItem(item);
                    // On cancellation the current row has already been added, but no progress is
                    // published for it, so the panel stays until removed.
                    if (isCancelled()) break;
                    i++;
                    this.publishProgress(i);
                }while (cursor.moveToNext());
            }
            cursor.close();
            if (context.waypointLayer.size() > 0) {
                context.waypointLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface waypointItem) {
                        OfflineVectorMap context = mapRef.get();
                        if (context == null) return false;
                        context.clearSelection();
                        org.oscim.core.GeoPoint itemPoint = waypointItem.getPoint();
                        String name = ((org.oscim.layers.marker.MarkerItem) waypointItem).getTitle();
                        String snippet = context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false);

                        ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                        TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                        String formatted = name + "\n\n" + snippet;
                        String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                                formatted.substring(formatted.indexOf("\n"));
                        formatted2 = formatted2.replace("\n", "<br/>");
                        nameTv.setText(Html.fromHtml(formatted2));
                        org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                        org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                        org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new OfflineVectorMap.TrackMarkerLayer(context.vtmMap, bubbleSymbol);
                        org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, context.formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false), itemPoint);
                        toolTipItemizedLayer.addItem(toolTipItem);
                        toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                            @Override
                            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {
                                OfflineVectorMap context = mapRef.get();
                                if (context == null) return false;
                                context.clearSelection();

                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                                return false;
                            }
                        });

                        context.clearSelection();
                        context.vtmMap.layers().add(toolTipItemizedLayer);
                        context.vtmMap.updateMap();
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                        return false;
                    }
                });
            }
            return context.waypointLayer;
        }

        /**
         * Runs on the UI thread. At the last row, e.g. 37/37, the panel is removed and the overlay
         * field cleared so the back key no longer consumes the press.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;

            int val = values[0];
            progressText.setText(val + "/" + waypointCount);
            progressBar.setProgress(val);
            if (val >= waypointCount) {
                ViewGroup viewGroup = context.findViewById(R.id.root);
                viewGroup.removeView(progressLayout);
                context.progressOverlay = null;

            }
        }

        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer overlay) {
            OfflineVectorMap context = mapRef.get();
            if (context == null) return;
            if (context.vtmMap == null) return;

            // The layer is added only when it has items, the task was not cancelled, and markers
            // were requested; the button tag is set to "showing" to match.
            if (overlay != null && overlay.size() > 0 && context.vtmMap != null && isCancelled() == false && showMarkers) { //refresh the map
                AbstractList<org.oscim.layers.Layer> layers = context.vtmMap.layers();
                if (layers.contains(overlay) == false) {
                    layers.add(overlay);
                }
                View button = context.findViewById(R.id.show_hide_markers_button);
                if (button != null) {
                    button.setTag("showing");
                }
            }
            context.vtmMap.updateMap();
        }

    }

    // A trail restored after a rotation is drawn as the trail dialog draws it.
    AsyncTask<Void, Void, AddTrailDialog.TrailData> restoredTrailTask(String trail) {
        return new AddTrailDialog.TrailLoadTask(trailDialog, trail);
    }

    // The loader for a trail given in the extras; OfflineVectorMapCreateWaypoint hands out its own.
    TrailLoadTask newTrailTask(String tableName) {
        return new TrailLoadTask(this, tableName);
    }

    /**
     * Loads one recorded trail table, draws it as an outlined line with start and finish markers,
     * and moves the view to its first point.
     */
    static class TrailLoadTask extends AsyncTask<Void, Void, AddTrailDialog.TrailData> {

        private WeakReference<OfflineVectorMap> mapRef;
        private String tableName;

        public TrailLoadTask(OfflineVectorMap context, String tableName) {
            mapRef = new WeakReference<OfflineVectorMap>(context);
            this.tableName = tableName;
        }

        @Override
        public AddTrailDialog.TrailData doInBackground(Void... v) {
            ArrayList<org.oscim.core.GeoPoint> trailPoints = new ArrayList<org.oscim.core.GeoPoint>();

            Cursor cursor;
            String trailName = "";
            long startDate = 0;
            long endDate = 0;

            OfflineVectorMap context = mapRef.get();
            if (context == null) return null;

            SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());

            // The table name is wrapped in double quotes so names with spaces or odd characters
            // still parse; creating it if missing makes the query return no rows instead of
            // failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (Name TEXT, " +
                    "TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");

            String sql = "SELECT Name, Latitude, Longitude, TIMESTAMP FROM \"" + tableName + "\"";
            double latitude;
            double longitude;
            cursor = db.rawQuery(sql, null);
            // The name and start time come from the first row and the end time from the last; with
            // one row the two are equal.
            if (cursor.moveToFirst()) {
                startDate = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                trailName = cursor.getString(cursor.getColumnIndex("Name"));
                do {
                    latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    trailPoints.add(new org.oscim.core.GeoPoint(latitude, longitude));
                    if (cursor.isLast()) {
                        endDate= cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return new AddTrailDialog.TrailData(trailName, trailPoints, startDate, endDate);
        }

        @Override
        public void onPostExecute(AddTrailDialog.TrailData result) {
            OfflineVectorMap context = mapRef.get();
            if (context== null) return;

            if (result == null) return;
            ArrayList<org.oscim.core.GeoPoint> trailCoords = result.points;
            // A line needs at least two points; fewer shows an information dialog and draws
            // nothing.
            if (trailCoords == null || trailCoords.size() < 2) {
                final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.blue_dialog_one_button);
                TextView title = dialog.findViewById(R.id.title);
                title.setText(R.string.information);
                TextView msg = dialog.findViewById(R.id.msg);
                msg.setText(R.string.no_points_in_trail);
                View button = dialog.findViewById(R.id.button1);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }

            org.oscim.map.Map vtmMap = context.vtmMap;
            if (vtmMap == null) return;
            int color = randomTrackColor();


            float widthPx = GeoUnits.dpToPixels(2.0F, context);
            // The grey line is added first and drawn under the colored one; being twice as wide,
            // it shows as a border on both sides.
            context.trackPathLayer = new AddTrailDialog.TrailPath(vtmMap, color, widthPx);

            context.trackLineLayer =  new AddTrailDialog.TrailPath(vtmMap, Color.parseColor("#ff757575"), widthPx * 2);

            context.trackPathLayer.setPoints(result.points);
            context.trackLineLayer.setPoints(result.points);

            AbstractList<org.oscim.layers.Layer> layers = vtmMap.layers();
            layers.add(context.trackLineLayer);
            layers.add(context.trackPathLayer);

            org.oscim.core.MapPosition currentPos = vtmMap.getMapPosition();
            currentPos.setPosition(result.points.get(0));
            currentPos.setZoom(16.0);
            // The view animates to the first point at zoom 16 so the trail start is in sight.
            vtmMap.animator().animateTo(currentPos);
            vtmMap.updateMap(true);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String coordPref = prefs.getString("coordinate_pref", "deg");

            Bitmap markerView = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_marker);
            // The marker is 40 dp high and keeps a 118:160 width ratio: at density 2 that is 80 px
            // high and 80 × 118 / 160 = 59 px wide.
            int sizeH = GeoUnits.dpToPixels(40.0F, context);
            int sizeW = (int) (sizeH * 118.0 / 160.0);
            Bitmap markerViewUnwrapped = Bitmap.createScaledBitmap(markerView, sizeW, sizeH, false);
            org.oscim.backend.canvas.Bitmap startBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(new BitmapDrawable(context.getResources(), markerViewUnwrapped));
            org.oscim.layers.marker.MarkerSymbol startSymbol = new org.oscim.layers.marker.MarkerSymbol(startBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkered_marker);
            Bitmap bitmap2Unwrapped = Bitmap.createScaledBitmap(bitmap2, sizeW, sizeH, false);
            org.oscim.backend.canvas.Bitmap finishBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(new BitmapDrawable(context.getResources(), bitmap2Unwrapped));
            org.oscim.layers.marker.MarkerSymbol finishSymbol = new org.oscim.layers.marker.MarkerSymbol(finishBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);


            // The start and finish markers each get their own layer with their own tap handler,
            // which shows the trail's first or last point.
            org.oscim.layers.marker.ItemizedLayer startLayer = new MapItemRenderer(vtmMap, startSymbol, startListener(context, coordPref, result, vtmMap));
            org.oscim.layers.marker.MarkerItem startItem = new org.oscim.layers.marker.MarkerItem("", "", result.points.get(0));
            startLayer.addItem(startItem);
            vtmMap.layers().add(startLayer);

            // Now the end marker
            org.oscim.layers.marker.ItemizedLayer finishLayer = new MapItemRenderer(vtmMap, finishSymbol, finishListener(context, coordPref, result, vtmMap));
            org.oscim.layers.marker.MarkerItem finishItem = new org.oscim.layers.marker.MarkerItem("", "", result.points.get(result.points.size() - 1));
            finishLayer.addItem(finishItem);
            vtmMap.layers().add(finishLayer);
        }

        public int randomTrackColor() {
            int[] colorCodes = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.GREEN,
            Color.CYAN, -14848, -8273509, -605797,
            -12093285, -16743936, -12098634, -6397117,
            -2652161, -5637901, -6553345, -8060997,
            -4707027};
            // nextInt(18) returns 0..17, matching the 18 entries above; adding a color means
            // changing this bound as well.
            int x = new Random().nextInt(18);
            return colorCodes[x];
        }

        // The start and finish marker handlers; OfflineVectorMapCreateWaypoint's loader hands out its own.
        org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> startListener(OfflineVectorMap context, String coordPref, AddTrailDialog.TrailData result, org.oscim.map.Map vtmMap) {
            return new com.torlenex.android.ezgps.Activities.StartMarkerListener(this, context, coordPref, result, vtmMap);
        }

        org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> finishListener(OfflineVectorMap context, String coordPref, AddTrailDialog.TrailData result, org.oscim.map.Map vtmMap) {
            return new com.torlenex.android.ezgps.Activities.FinishMarkerListener(this, context, result, coordPref, vtmMap);
        }

        /**
         * Converts through the WorldWind angle and UTM types and prefixes the result with "UTM: ".
         */
        public static String formatUtm(double latitude, double longitude) {
            gov.nasa.worldwind.geom.Angle latAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(latitude);
            gov.nasa.worldwind.geom.Angle lonAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(longitude);
            return "UTM: " + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(latAngle, lonAngle).toString();
        }

        /**
         * "degmin" and "degminsec" use Location.convert's "DD:MM.MMMMM" and "DD:MM:SS.SSSSS"
         * forms; any other format rounds to six decimals, e.g. 51.4778523 becomes 51.477852°.
         */
        public static String formatCoordinate(double degrees, String format) {
            String coordinate;
            switch (format) {
                case ("degmin"):
                    coordinate = Location.convert(degrees, Location.FORMAT_MINUTES);
                    break;
                case ("degminsec"):
                    coordinate = Location.convert(degrees, Location.FORMAT_SECONDS);
                    break;
                default:
                    double coord = (double) Math.round(degrees * 1000000);
                    coordinate = coord / 1000000 + "\u00B0";
            }
            return coordinate;
        }

        /**
         * Opens a bubble at the tapped start marker showing the trail's first point in the chosen
         * format. The latitude line is printed bold and red, the longitude below it.
         */
        static class StartMarkerListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
            private TrailLoadTask task;
            private WeakReference<OfflineVectorMap> mapRef;
            private String format;
            private AddTrailDialog.TrailData trailData;
            private org.oscim.map.Map map;

            StartMarkerListener(TrailLoadTask task, OfflineVectorMap context, String format, AddTrailDialog.TrailData trailData, org.oscim.map.Map vtmMap) {
                this.task = task;
                mapRef = new WeakReference<OfflineVectorMap>(context);
                this.format = format;
                this.trailData = trailData;
                this.map = vtmMap;
            }

            @Override
            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                // The marker layers hold this listener after the task finishes, so the activity is
                // reached through a WeakReference and may already be gone.
                OfflineVectorMap context = mapRef.get();
                if (context == null) return false;
                if (trailData == null) return false;
                context.clearSelection();
                String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                org.oscim.core.GeoPoint start = trailData.points.get(0);
                String snippet = formatCoordinate(start.getLatitude(), format) + "\n" +
                        formatCoordinate(start.getLongitude(), format);

                ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                String formatted = snippet;
                String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                        formatted.substring(formatted.indexOf("\n"));
                formatted2 = formatted2.replace("\n", "<br/>");
                nameTv.setText(Html.fromHtml(formatted2));
                org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);


                org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new TrackMarkerLayer(map, bubbleSymbol);
                org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, snippet, tappedItem.getPoint());
                toolTipItemizedLayer.addItem(toolTipItem);
                toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {
                        OfflineVectorMap context = mapRef.get();
                        if (context == null) return false;
                        context.clearSelection();

                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                        return false;
                    }
                });

                context.clearSelection();
                map.layers().add(toolTipItemizedLayer);
                map.updateMap();

                return true;
            }
        }

        /**
         * Same as StartMarkerListener, but the bubble shows the last point of the trail.
         */
        static class FinishMarkerListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
            private TrailLoadTask task;
            private WeakReference<OfflineVectorMap> mapRef;
            private AddTrailDialog.TrailData trailData;
            private String format;
            private org.oscim.map.Map map;

            FinishMarkerListener(TrailLoadTask task, OfflineVectorMap context, AddTrailDialog.TrailData trailData, String format, org.oscim.map.Map vtmMap) {
                this.task = task;
                mapRef = new WeakReference<OfflineVectorMap>(context);
                this.trailData = trailData;
                this.format = format;
                this.map = vtmMap;
            }

            @Override
            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                OfflineVectorMap context = mapRef.get();
                if (context == null) return false;
                if (trailData == null) return false;

                context.clearSelection();
                String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                org.oscim.core.GeoPoint end = trailData.points.get(trailData.points.size() - 1);
                String snippet = formatCoordinate(end.getLatitude(), format) + "\n" +
                        formatCoordinate(end.getLongitude(), format);


                ViewGroup root  = (ViewGroup) context.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                String formatted = snippet;
                String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                        formatted.substring(formatted.indexOf("\n"));
                formatted2 = formatted2.replace("\n", "<br/>");
                nameTv.setText(Html.fromHtml(formatted2));
                org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, root));
                org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new TrackMarkerLayer(map, bubbleSymbol);
                org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, snippet, tappedItem.getPoint());
                toolTipItemizedLayer.addItem(toolTipItem);
                toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {
                        OfflineVectorMap context = mapRef.get();
                        if (context == null) return false;
                        context.clearSelection();
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                        return false;
                    }
                });

                context.clearSelection();
                map.layers().add(toolTipItemizedLayer);
                map.updateMap();
                return true;
            }
        }
    }

    /**
     * Draws a single waypoint marker with a tap bubble and centers the map on it at zoom 14;
     * onCreate uses it for a waypoint passed from the location list.
     */
    private void showWaypointMarker(String title, double latitude, double longitude, long dateTime) {

        if (vtmMap == null) return;

        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.gps_marker_for_mapsforge));
        int size = GeoUnits.dpToPixels(42.0F, this);
        markerBitmap.scaleTo(size, size);
        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        org.oscim.layers.marker.ItemizedLayer markerLayer = new org.oscim.layers.marker.ItemizedLayer(vtmMap, markerSymbol);
        String created = getString(R.string.created);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String dtString = dateFormat.format(new Date(dateTime));
        org.oscim.core.GeoPoint point = new org.oscim.core.GeoPoint(latitude, longitude);
        org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(title + "\n" + created + ": " + dtString, "", point);
        markerLayer.addItem(item);

        markerLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {

                clearSelection();
                org.oscim.core.GeoPoint itemPoint = tappedItem.getPoint();
                String name = ((org.oscim.layers.marker.MarkerItem) tappedItem).getTitle();
                String snippet = formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false);

                ViewGroup root  = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                TextView nameTv = root.findViewById(R.id.mapsforge_bubble);
                String formatted = name + "\n\n" + snippet;
                String formatted2 = "<font color=red><big><b>" + formatted.substring(0, formatted.indexOf("\n")) + "</font></big></b>" +
                        formatted.substring(formatted.indexOf("\n"));
                formatted2 = formatted2.replace("\n", "<br/>");
                nameTv.setText(Html.fromHtml(formatted2));
                org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(OfflineVectorMap.this, root));
                org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5F, 1.35F);

                org.oscim.layers.marker.ItemizedLayer toolTipItemizedLayer = new OfflineVectorMap.TrackMarkerLayer(vtmMap, bubbleSymbol);
                org.oscim.layers.marker.MarkerItem toolTipItem = new org.oscim.layers.marker.MarkerItem(name, formatCoordinates(itemPoint.getLatitude(), itemPoint.getLongitude(), false), itemPoint);
                toolTipItemizedLayer.addItem(toolTipItem);
                toolTipItemizedLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface item) {

                        clearSelection();
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface item) {
                        return false;
                    }
                });

                clearSelection();
                vtmMap.layers().add(toolTipItemizedLayer);
                vtmMap.updateMap();
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface tappedItem) {
                return false;
            }
        });

        vtmMap.layers().add(markerLayer);

        // The current position object is reused when there is one so tilt and bearing are kept;
        // only the center and zoom change.
        org.oscim.core.MapPosition pos = vtmMap.getMapPosition();
        if (pos == null) pos = new org.oscim.core.MapPosition();
        pos.setPosition(latitude, longitude);
        pos.setZoom(14.0);
        vtmMap.setMapPosition(pos);

        vtmMap.updateMap();
    }

    /**
     * Renders an inflated view that is not on screen into a bitmap. A fresh view has measured size
     * 0, so both specs are 0, which is UNSPECIFIED mode with size 0; the view then sizes itself to
     * its content before layout and the drawing-cache copy.
     */
    public static BitmapDrawable viewToDrawable(Context context, View view) {
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());

        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);

        // createBitmap copies the cache so the bitmap stays valid after the cache is disabled on
        // the next line.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);
        return drawable;
    }

    /**
     * Updates output in place and returns it; returning the input when output is null seeds the
     * filter with the first sample.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Animates the needle to the angle over 600 ms the short way round. From 10° to 350° the
     * difference is 340, so it turns by −(10) − (10) = −20, ending at −10, which is 350°. From
     * 350° to 10° it turns by 360 − 350 + 10 = 20.
     */
    public void rotateNeedle(float angle) {
        ViewPropertyAnimator animator = needleView.animate();
        animator.setDuration(600);
        float rotation = needleView.getRotation();
        float difference = angle - rotation;
        // Rotate the short way around
        if (difference > 180.0F) {
            animator.rotationBy(rotation * -1.0F + (360.0F - angle) * -1.0F);
        } else if (difference < -180.0F) {
            animator.rotationBy(360.0F - rotation + angle);
        } else {
            animator.rotation(angle);
        }
    }

    /**
     * Any unit other than "si" or "us" is treated as nautical miles.
     */
    private String formatDistance(double distance, String unitPref) {
        String val;
        switch (unitPref) {
            case "si":
                val = GeoUnits.metersToKilometers(distance) + " km";
                break;
            case "us":
                val = GeoUnits.metersToMiles(distance) + " mi";
                break;
            default:
                val = GeoUnits.metersToNauticalMiles(distance) + " M";
                break;
        }
        return val;
    }

    /**
     * Exact, case-sensitive comparison of table names.
     */
    public boolean containsTrail(String trailName) {
        if (addedTrails == null || addedTrails.size() == 0) return false;
        for (String trail : addedTrails) {
            if (trailName.equals(trail)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the trail table so the header shows the distance and duration growing while a trail
     * is being recorded.
     */
    public void updateTrackHeader() {

        if (tableName == null) return;
        String distanceText = "";
        TrackList.Track track = getTrackSummary(tableName);
        if (unitPref.equals("si")) {
            distanceText = GeoUnits.metersToKilometers(track.distance) + " km";
        }else if (unitPref.equals("us")) {
            distanceText = GeoUnits.metersToMiles(track.distance) + " mi";
        }else {
            distanceText = GeoUnits.metersToNauticalMiles(track.distance) + " M";
        }

        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        String dateText = format.format(new Date(track.date));

        String durationText = GeoUnits.formatDuration((int) (track.duration / 1000));
        headerView.setText(dateText + " | " + distanceText + " | " + durationText);
    }

    /**
     * Returns name "no_trail" with zero times and distance for an empty table. Otherwise the start
     * is the first row's timestamp, the duration is last minus first, and the distance is the last
     * row's PointDistance value.
     */
    public TrackList.Track getTrackSummary(String tableName) {
        String trailName = "no_trail";
        long start = 0, end = 0;
        double distance = 0;
        SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (Name TEXT, " +
                "TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");
        String sql = "SELECT Name, TIMESTAMP, PointDistance FROM \"" + tableName + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            start = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            trailName = cursor.getString(cursor.getColumnIndex("Name"));
            cursor.moveToLast();
            end = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            distance = cursor.getDouble(cursor.getColumnIndex("PointDistance"));
        }
        cursor.close();
        return new TrackList.Track(trailName, tableName, start, distance, end - start);
    }


    /**
     * Picks the layout from coordinateFormat. UTM and MGRS fall back to six-decimal degrees when
     * conversion throws, as OSGR does when its conversion fails. An unknown format returns an
     * empty string, or just the header when withHeader is set.
     */
    @Override
    public String formatCoordinates(double latitude, double longitude, boolean withHeader) {
        Resources res = getResources();
        String latString = res.getString(R.string.latitude);
        String lonString = res.getString(R.string.longitude);
        String coordinates = "";
        if (coordinateFormat.equals("degminsec")) {
            coordinates = latString + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n" + lonString + " " + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n(WGS84)";
        }
        else if (coordinateFormat.equals("degmin")) {
            coordinates = latString + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n" + lonString + " " + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n(WGS84)";
        }
        else if (coordinateFormat.equals("deg")) {
            // Six decimals by rounding, e.g. 48.8583701 → 48858370 → 48.85837°.
            double lat = (double) Math.round(latitude * 1000000);
            double lon = (double) Math.round(longitude * 1000000);
            coordinates = latString + " " + lat / 1000000 + "\u00B0" + "\n" + lonString + " " + lon / 1000000 + "\u00B0" + "\n(WGS84)";
        }
        else if (coordinateFormat.equals("utm")) {
            try {
                gov.nasa.worldwind.geom.Angle latAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(latitude);
                gov.nasa.worldwind.geom.Angle lonAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(longitude);
                coordinates = "UTM\n" + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(latAngle, lonAngle).toString();
            }catch (Exception ex){

                double lat = (double) Math.round(latitude * 1000000);
                double lon = (double) Math.round(longitude * 1000000);
                coordinates = latString + " " + lat / 1000000 + "\u00B0" + "\n" + lonString + " " + lon / 1000000 + "\u00B0" + "\n(WGS84)";
            }
        }
        else if (coordinateFormat.equals("mgrs")) {
            try {
                coordinates = "MGRS\n" + gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(gov.nasa.worldwind.geom.Angle.fromDegrees(latitude), gov.nasa.worldwind.geom.Angle.fromDegrees(longitude)).toString().replace("\n", "");
            }catch (Exception ex){

                double lat = (double) Math.round(latitude * 1000000);
                double lon = (double) Math.round(longitude * 1000000);
                coordinates = latString + " " + lat / 1000000 + "\u00B0" + "\n" + lonString + " " + lon / 1000000 + "\u00B0" + "\n(WGS84)";
            }

        }

        else if (coordinateFormat.equals("osgr")) {
            GridReference ref = null;
            boolean ok = false;
            try {
                LatLonPoint converter = new LatLonPoint(latitude, longitude);
                converter.toOsgb36();
                ref = converter.toGridReference();
                ok = true;
            }catch (IllegalArgumentException ex){}
            if (ok && ref != null) {
                // Easting and northing are rounded to whole meters and shown northing first,
                // followed by the ten-digit grid reference.
                String easting = String.valueOf((int) (double) Math.round(ref.getEasting()));
                String northing = String.valueOf((int) (double) Math.round(ref.getNorthing()));
                String osgrRef = ref.format(GridReference.Precision.TEN_DIGITS);
                String enggRef = northing + ", " + easting;
                coordinates = "OSGS" + "\n" + enggRef + "\n" + osgrRef;
            } else {
                double lat = (double) Math.round(latitude * 1000000);
                double lon = (double) Math.round(longitude * 1000000);
                coordinates = latString + " " + lat / 1000000 + "\u00B0" + "\n" + lonString + " " + lon / 1000000 + "\u00B0" + "\n(WGS84)";
            }
        }
        String header = getString(R.string.current_position);

        if (withHeader) {
            return  header + "\n" + coordinates;
        }
        else return coordinates;
    }


    /**
     * Shows a one-button message dialog; the restyling is wrapped in a try so the dialog still
     * appears if the view tree differs.
     */
    private void showErrorDialog(int type) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(type);
        builder.setPositiveButton(R.string.ok, (di, which) -> di.dismiss());
        android.app.AlertDialog dialog = builder.show();
        WindowManager.LayoutParams params;
        int width;
        try {
            ViewGroup vg = (ViewGroup) dialog.getWindow().getDecorView();
            View vg2 = vg.getChildAt(0);
            vg2.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.primary)));
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params = dialog.getWindow().getAttributes();
            width = metrics.widthPixels;
            double doubleWidth = (double)width;
            width = (int) (doubleWidth * 0.9);
            params.width = width;
        } catch (Exception ex) {
        }
    }

    /**
     * Posts back to the UI thread from the theme-loading thread; any message hides the loading
     * scrim.
     */
    private static class LoadingHandler extends Handler {

        private WeakReference<OfflineVectorMap> mapRef;

        public LoadingHandler(OfflineVectorMap map) {
            mapRef = new WeakReference<OfflineVectorMap>(map);
        }

        @Override
        public void handleMessage(@NonNull Message inputMessage) {
            super.handleMessage(inputMessage);

            OfflineVectorMap map = mapRef.get();
            if (map == null) return;

            View scrim = map.findViewById(R.id.loading_scrim);
            scrim.setVisibility(View.GONE);

        }
    }

    /**
     * Uses the same rounding and unit factors as dispatchTouchEvent, so switching units gives the
     * same figures the drag would show.
     */
    public void updateDistanceReport() {
        if (vtmMap == null || distanceReport == null) {
            return;
        }

        if (myLatitude == -999 || myLongitude == -999) return;
        org.oscim.core.GeoPoint mapCenter = getMapCenter();
        double distance = GeoUtils.haversineDistance(myLatitude, myLongitude, mapCenter.getLatitude(), mapCenter.getLongitude());
        int bearing = (int) Math.round(GeoUtils.initialBearing(myLatitude, myLongitude, mapCenter.getLatitude(), mapCenter.getLongitude()));
        if (unitPref.equals("si")) {
            distanceReport.setText(Math.round(distance * 100 / 1000) / (double) 100 + " km" + "\n" + bearing + "\u00B0");
        }
        else if (unitPref.equals("us")) {
            distanceReport.setText(Math.round(distance * 0.000621371 * 100) / (double) 100 + " mi" + "\n" + bearing + "\u00B0");
        }
        else {  // nautical
            distanceReport.setText(Math.round(distance * 0.000539957 * 100) / (double) 100 + " M" + "\n" + bearing + "\u00B0");
        }

    }

    /**
     * Only removes the line from the map; the layer object is kept for the next time drafting is
     * on.
     */
    public void removeToolOverlay() {
        if (vtmMap == null || reticuleLayer == null) return;
        AbstractList<org.oscim.layers.Layer> layers = vtmMap.layers();
        if (layers == null) return;
        layers.remove(reticuleLayer);
    }

    /**
     * Needs a fix because the line starts at the current location. Turning on resets the tilt to 0
     * and then locks tilting so the line is drawn on a flat map; turning off clears the report and
     * allows tilting again.
     */
    public void toggleDrafting(View v) {
        // Drafting needs a location fix
        if (myLongitude == -999 || myLatitude == -999) {
            Main.showToast(this, R.string.waiting_for_gps, Gravity.TOP | Gravity.CENTER, 0, GeoUnits.dpToPixels(100.0F, this));
            return;
        }

        String tag = (String)v.getTag(); // start with the current tag
        Button button =(Button)v;
        View reticule = findViewById(R.id.reticule);
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (tag.equals("drafting_on")) { // it was on, so turn it off
            v.setTag("drafting_off"); // tag now says so
            toolSetActive = false;
            prefs.edit().putInt("tool_set", 0).commit();
            button.setBackgroundResource(R.drawable.tripod_1_unpressed);
            removeToolOverlay();

            reticule.setVisibility(View.INVISIBLE);
            if (distanceReport != null) {
                distanceReport.setText("");
                distanceReport.setVisibility(View.INVISIBLE);
            }
            if (vtmMap != null) vtmMap.getEventLayer().enableTilt(true);


        } else { // it was off, so turn it on
            v.setTag("drafting_on"); // tag now says so
            distanceReport.setVisibility(View.VISIBLE);
            toolSetActive = true;
            prefs.edit().putInt("tool_set", 1).commit();
            // Tilt is enabled first so the reset to 0 is applied, then disabled again after the
            // redraw.
            if (vtmMap != null) {
                vtmMap.getEventLayer().enableTilt(true);
                vtmMap.getMapPosition().setTilt(0f);
                vtmMap.viewport().setTilt(0f);
                vtmMap.updateMap(true);
                vtmMap.getEventLayer().enableTilt(false);
            }

            button.setBackgroundResource(R.drawable.tripod_2_unpressed);
            reticule.setVisibility(View.VISIBLE);



            org.oscim.core.GeoPoint myLocation = new org.oscim.core.GeoPoint(myLatitude, myLongitude);
            if (vtmMap == null) return;
            AbstractList<org.oscim.layers.Layer> layers = vtmMap.layers();
            if (layers != null && reticuleLayer != null) {
                org.oscim.core.GeoPoint mapCenter = getMapCenter();
                List<org.oscim.core.GeoPoint> points = reticuleLayer.getPoints();
                if (points == null) points = new ArrayList<org.oscim.core.GeoPoint>();
                points.clear();
                points.add(myLocation);
                points.add(mapCenter);

                reticuleLayer.addPoints(points);
                if (layers.contains(reticuleLayer) == false) {
                    layers.add(reticuleLayer);
                }
            }
            updateDistanceReport();
        }
    }

    /**
     * Places the hint 120 dp below the header; other view ids show nothing.
     */
    public void showInfoToast(View v) {
        int xOffset = 0;
        int offset = findViewById(R.id.header).getBottom() + GeoUnits.dpToPixels(120.0F, this);
        switch (v.getId()) {
            case (R.id.compass):
                Main.showToast(OfflineVectorMap.this, R.string.heading, Gravity.TOP | Gravity.CENTER, xOffset, offset);
                return;
            case (R.id.compass_needle):
                Main.showToast(OfflineVectorMap.this, R.string.map_orientation, Gravity.TOP | Gravity.CENTER, xOffset, offset);
                return;
        }
    }

    /**
     * Removes every marker layer registered in trackLayers, closes any bubble and empties the
     * list; the trail line PathLayers are not in the list and stay.
     */
    @Override
    public void refreshMap() {
        if (trackLayers == null) return;
        if (vtmMap == null) return;
        AbstractList<org.oscim.layers.Layer> layers = vtmMap.layers();
        if (layers == null) return;

        for (MapItemRenderer renderer : trackLayers) {
            vtmMap.layers().remove(renderer);
        }
        clearSelection();
        vtmMap.updateMap();
        trackLayers.clear();
    }

    /**
     * Exists only as a distinct type: clearSelection removes layers of this class, which are the
     * tap bubbles.
     */
    public static class TrackMarkerLayer extends org.oscim.layers.marker.ItemizedLayer {
        public TrackMarkerLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol markerSymbol) {
            super(map, markerSymbol);

        }
    }

    /**
     * Runs on the thread that requested updates and reaches the activity through a WeakReference.
     * Each fix updates the position fields, extends a trail being recorded, moves the position
     * marker and adjusts the needle for the map orientation.
     */
    public static class LocationUpdateListener implements LocationListener {
        public WeakReference<OfflineVectorMap> mapRef;

        public LocationUpdateListener(OfflineVectorMap c) {
            mapRef = new WeakReference<OfflineVectorMap>(c);
        }

        @Override
        public void onLocationChanged(Location location) {
            OfflineVectorMap map = mapRef.get();
            if (map == null) return;
            map.lastLatitude = map.myLatitude = location.getLatitude();
            map.lastLongitude = map.myLongitude = location.getLongitude();
            map.altitude = (int)location.getAltitude();
            boolean hasCompassData = location.hasBearing();

            // Extend the track being recorded
            if (map.trackLineLayer != null && map.trackPathLayer != null && map.trackingActive) {
                map.trackLineLayer.addPoint(new org.oscim.core.GeoPoint(map.myLatitude, map.myLongitude));
                map.trackPathLayer.addPoint(new org.oscim.core.GeoPoint(map.myLatitude, map.myLongitude));
                map.trackLineLayer.update();
                map.trackPathLayer.update();

                // The counter is incremented at the end of this method, so the first fix (count 0)
                // refreshes the header, then fixes 5, 10, and so on.
                if (map.locationUpdateCount % 5 == 0) {
                    map.updateTrackHeader();
                }
            }

            if(hasCompassData) map.gpsBearing = location.getBearing();

            if (hasCompassData == true) {
                if (map.vtmMap != null) {
                    // In heading-up mode, while auto-centering, the needle turns opposite to the
                    // travel bearing, e.g. −90° when heading east at 90°, to match the rotated
                    // map.
                    if (map.mapOrientation == 1) { // heading-up mode
                        if (map.locationHelper != null) {

                            map.locationHelper.showPosition(map, map.vtmMap, map.mapOrientation, map.myLatitude, map.myLongitude, map.gpsBearing, map.lastBearing, true, map.autoCenter);
                        }
                        if (map.autoCenter == true && map.needleView != null) {
                            map.rotateNeedle(map.gpsBearing * -1);
                        }
                    }
                    else { // north-up mode
                        if (map.locationHelper != null) {

                            map.locationHelper.showPosition(map, map.vtmMap, map.mapOrientation, map.myLatitude, map.myLongitude, map.gpsBearing, map.lastBearing, hasCompassData, map.autoCenter);
                        }
                        if (map.needleView != null) {
                            map.needleView.clearAnimation();
                            map.needleView.setRotation(0);
                        }
                    }
                }
            }
            else {
                if (map.vtmMap != null) {
                    if (map.locationHelper != null) {

                        map.locationHelper.showPosition(map, map.vtmMap, map.mapOrientation, map.myLatitude, map.myLongitude, map.gpsBearing, map.lastBearing, hasCompassData, map.autoCenter);

                    }
                    // Without a bearing in north-up mode, a needle left turned from heading-up is
                    // brought back to 0.
                    if (map.autoCenter == true &&map.mapOrientation == 0 && map.needleView.getRotation() != 0) {
                        map.rotateNeedle(0);
                    }
                }
            }
            // lastBearing is updated only after showPosition ran, so showPosition receives the
            // previous bearing along with the new one.
            if (hasCompassData == true) map.trackBearing = location.getBearing();
            if (hasCompassData == true) map.lastBearing = map.trackBearing;
            map.locationUpdateCount += 1;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }

    /**
     * Returns a MapItemRenderer so the layer can be put in trackLayers and removed by refreshMap;
     * uses the same 42 dp pin anchored at its bottom center as the waypoint layers.
     */
    private MapItemRenderer createLocationLayer() {
        if (vtmMap == null) return null;
        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.gps_marker_for_mapsforge));
        int size = GeoUnits.dpToPixels(42.0F, this);
        markerBitmap.scaleTo(size, size);
        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        return new MapItemRenderer(vtmMap, markerSymbol);
    }

    /**
     * A plain ItemizedLayer with the same pin; imported waypoints use it and are not registered
     * for removal by refreshMap.
     */
    private org.oscim.layers.marker.ItemizedLayer createGpsMarkerLayer() {
        if (vtmMap == null) return null;
        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.gps_marker_for_mapsforge));
        int size = GeoUnits.dpToPixels(42.0F, this);
        markerBitmap.scaleTo(size, size);
        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        return new org.oscim.layers.marker.ItemizedLayer(vtmMap, markerSymbol);
    }
}
