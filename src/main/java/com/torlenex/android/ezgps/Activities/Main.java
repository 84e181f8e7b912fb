/*
 * Listens to the GPS provider while the screen is in the foreground and keeps the latest fix and
 * the count of satellites used out of those seen. Shows the position with the sunrise and sunset
 * for the fix's date. Updates are requested in onResume and removed in onPause, so the fields
 * change only while the screen is visible. Most buttons hand every fix field to the next screen
 * through withFix, with the unknown markers in place until a first fix arrives. Static helpers for
 * choosing the map, checking services and the network, showing toasts and sharing a position serve
 * other screens too.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.SunRiseSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.util.EGM96;

/**
 * The hub. It keeps the latest fix and satellite counts, shows sunrise and sunset for the fix and
 * hands the fix to the screens it opens. It also holds the helpers the other screens share.
 */
public class Main extends AppCompatActivity implements LocationListener {

    // -999 and -9999 mean "unknown", as the screens that read these extras expect.
    private double latitude = -999, longitude = -999;
    private double altitude = -9999, verticalAccuracy = -9999, accuracy = -9999, speed = -9999,
            heading = -9999;
    private long time = -9999;
    /**
     * Set only by the GNSS callback, which exists only on API 24 and up; below that both stay 0.
     */
    private int satCount, satsUsed;

    private TextView positionView, sunriseView, sunsetView, satellitesView;
    private LocationManager locationManager;
    private GnssStatus.Callback gnssCallback;
    /**
     * Null until the first fix loads it. It stays null if loading failed, and the next fix tries
     * again.
     */
    private EGM96 geoid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        positionView = findViewById(R.id.main_position);
        sunriseView = findViewById(R.id.main_sunrise);
        sunsetView = findViewById(R.id.main_sunset);
        satellitesView = findViewById(R.id.main_satellites);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        installBaseMaps();
        // GnssStatus.Callback was added in API 24, so older devices get no satellite counts.
        if (Build.VERSION.SDK_INT >= 24) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    satCount = status.getSatelliteCount();
                    satsUsed = 0;
                    for (int i = 0; i < satCount; i++) {
                        // usedInFix marks the satellites that contributed to the current position;
                        // for example, 12 seen with 8 used shows "8 / 12".
                        if (status.usedInFix(i))
                            satsUsed++;
                    }
                    satellitesView.setText(satsUsed + " / " + satCount);
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission the screens simply show no fix.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;
        // Minimum time 1000 ms and minimum distance 0 m, so fixes keep coming about every second
        // even when standing still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        if (gnssCallback != null)
            locationManager.registerGnssStatusCallback(gnssCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here stops GPS updates while the screen is hidden; onResume
        // registers it again.
        locationManager.removeUpdates(this);
        if (gnssCallback != null)
            locationManager.unregisterGnssStatusCallback(gnssCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = location.getTime();
        // GPSStats shows the altitude handed on as it is: the height above the EGM96 geoid, whose
        // grid is read on the first fix rather than at start-up.
        if (geoid == null) {
            try {
                geoid = new EGM96("assets/WW15MGH.DAC");
            } catch (IOException ignore) {
            }
        }
        // The Location altitude is above the WGS84 ellipsoid, and subtracting the geoid offset
        // gives height above the geoid; for example, 100 m with an offset of 30 m gives 70 m.
        // Without an altitude or a loaded geoid the unknown marker is kept.
        altitude = location.hasAltitude() && geoid != null ? location.getAltitude()
                - geoid.getOffset(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude)) : -9999;
        // Vertical accuracy exists only from API 26.
        verticalAccuracy = Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()
                ? location.getVerticalAccuracyMeters() : -9999;
        accuracy = location.hasAccuracy() ? location.getAccuracy() : -9999;
        speed = location.hasSpeed() ? location.getSpeed() : -9999;
        heading = location.hasBearing() ? location.getBearing() : -9999;
        positionView.setText(latitude + ", " + longitude);

        // SunRiseSet returns the local clock time of each event in the Date's GMT fields.
        double utcOffset = TimeZone.getDefault().getOffset(time) / 3600000.0;
        SunRiseSet sun = new SunRiseSet(latitude, longitude, new Date(time), utcOffset);
        sunriseView.setText(formatClock(sun.getSunrise()));
        sunsetView.setText(formatClock(sun.getSunset()));
    }

    // The offline map draws the world and ocean base maps under every map; they ship as assets.
    private void installBaseMaps() {
        File baseDir = new File(getExternalFilesDir(null), "Vector_Base");
        baseDir.mkdirs();
        for (String name : new String[]{"world.map", "world_oceans.map"}) {
            // Each file is copied only when missing, so later starts skip the copy.
            File target = new File(baseDir, name);
            if (target.exists())
                continue;
            try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0)
                    out.write(buffer, 0, length);
            } catch (IOException e) {
                // A partial copy is removed so that the exists check above does not skip it on the
                // next start, and the copy is tried again.
                target.delete();
            }
        }
    }

    private String formatClock(Date date) {
        // A null event time is shown as the none string rather than formatted.
        if (date == null)
            return getString(R.string.none);
        // Reading the fields in GMT returns them unshifted, since SunRiseSet already stored local
        // clock time there.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        return GeoUnits.formatHms(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    // The screens that read a fix get the whole of it.
    private Intent withFix(Class<?> screen) {
        return withFix(new Intent(this, screen));
    }

    /**
     * Before the first fix the values are still the unknown markers (-999, -9999, satellites 0),
     * so receiving screens get those rather than a position.
     */
    private Intent withFix(Intent intent) {
        intent.putExtra("myLatitude", latitude);
        intent.putExtra("myLongitude", longitude);
        intent.putExtra("myAltitude", altitude);
        intent.putExtra("myVerticalAccuracy", verticalAccuracy);
        intent.putExtra("myTime", time);
        intent.putExtra("myAccuracy", accuracy);
        intent.putExtra("mySpeed", speed);
        intent.putExtra("myHeading", heading);
        intent.putExtra("mySatCount", satCount);
        intent.putExtra("mySatsUsed", satsUsed);
        return intent;
    }

    public void openGpsStats(View view) {
        startActivity(withFix(GPSStats.class));
    }

    /**
     * The compass and the waypoint-adding host are opened without fix extras.
     */
    public void openCompass(View view) {
        startActivity(new Intent(this, Compass.class));
    }

    public void openTrackList(View view) {
        startActivity(withFix(TrackList.class));
    }

    public void openWaypoints(View view) {
        startActivity(withFix(LocationList.class));
    }

    public void openAddWaypoint(View view) {
        startActivity(new Intent(this, AddWaypointHost.class));
    }

    public void openMap(View view) {
        startActivityForResult(withFix(chosenMap(this)), 2);
    }

    public static Intent chosenMap(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing map_category counts as 1, the Map screen. Any other value opens
        // OfflineVectorMap with the stored mapName.
        if (prefs.getInt("map_category", 1) == 1)
            return new Intent(context, Map.class);
        return new Intent(context, OfflineVectorMap.class).putExtra("mapName", prefs.getString("mapName", ""));
    }

    public void openMapManager(View view) {
        startActivity(withFix(MapManagerHost.class));
    }

    public void openLegal(View view) {
        startActivityForResult(new Intent(this, Legal.class), 3);
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices takes a maximum count, and Integer.MAX_VALUE asks for all of them.
        // Matching is by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static void showToast(Context context, int stringId, int gravity, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(context, stringId, Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Mode 0 sends the position by e-mail, mode 1 by text message.
     */
    public static void shareLocation(int mode, double latitude, double longitude, Context context) {
        // Both coordinates still at -999 means no fix has arrived yet, so a toast is shown and
        // nothing is sent.
        if (latitude == -999 && longitude == -999) {
            showToast(context, R.string.waiting_for_gps, Gravity.CENTER, 0, 0);
            return;
        }
        String text = context.getString(R.string.my_position) + ": " + latitude + ", " + longitude;
        Intent intent;
        // Any mode other than 0 takes the SMS branch.
        if (mode == 0) {
            // ACTION_SENDTO with a bare mailto: URI limits the choice to e-mail apps.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.my_position));
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            intent.putExtra("sms_body", text);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the animation behind the satellite picture of a dialog once the picture is laid out.
     */
    public static class SatelliteAnimationStarter implements Runnable {

        private final Dialog dialog;

        public SatelliteAnimationStarter(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // The cast needs the holder's background to be an AnimationDrawable; if the holder
            // view is absent, this line throws.
            ImageView holder = dialog.findViewById(R.id.satellite_animation_holder);
            ((AnimationDrawable) holder.getBackground()).start();
        }
    }
}
