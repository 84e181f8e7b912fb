/*
 * Shows a sky plot of satellites that turns with the device heading, a linear compass strip, the
 * count of satellites used in the fix against those in view, and the UTC time of the latest GPS
 * fix. onCreate builds the two location callbacks, onCreateView inflates and sizes the dial
 * bitmaps and installs a layout listener that makes room for the views around the plot, and
 * onResume registers sensors and location updates that onPause removes again. Each sensor event
 * yields a heading that feeds the compass strip and a short rotation animation of the plot. The
 * two nested listeners hold the fragment only weakly and write straight into its views.
 */
package com.torlenex.android.ezgps.satellite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlenex.android.ezgps.Activities.Compass;
import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
import com.torlenex.android.ezgps.CustomViews.Satellites;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public  class SatelliteFragment extends Fragment implements SensorEventListener {
    public ViewGroup rootView;
    public Satellites satellites;
     public SensorManager sensorManager;
     public Sensor accelerometer;
     public Sensor magnetometer;
     public float[] accelerometerValues;
     public float[] magnetometerValues;
     /**
      * Heading pair: index 0 holds the previous heading and index 1 the current one. Its unit
      * depends on the sensor path: degrees for the rotation vector, radians for accelerometer plus
      * magnetometer.
      */
     public Float[] bearings = new Float[2];
     public Sensor rotationVectorSensor;
     /**
      * Last rotation vector reading. It is replaced only by rotation vector events, but it is read
      * on every event in that path.
      */
     public float[] rotationValues = new float[5];
    /**
     * True only when the accelerometer and magnetometer were both registered in the first branch
     * of onResume; together with rotationRegistered it decides whether the compass strip is
     * hidden.
     */
    private boolean sensorsRegistered = false;
     public boolean rotationRegistered = false;
     private LocationManager locationManager;
     private LocationListener locationListener;
     public SatelliteStatusListener gpsStatusListener;
     /**
      * Shorter side of the display in pixels, so the dial fits in both orientations.
      */
     public int screenSize;
     public int margin;
     private Satellites animatedSatellites;
     private Display display;
     private RotateAnimation rotationAnimation;
     private LinearCompassView compassView;
     /**
      * Latest heading in degrees from 0 up to 360, as passed to the compass strip.
      */
     private float bearing;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context == null) {
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The status listener reads getContext() in its constructor, so it must be built after the
        // null check above.
        gpsStatusListener = new SatelliteStatusListener(this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new UtcTimeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // The satellites view is read before the activity check, and every later lifecycle method
        // dereferences rootView. This means an early null return here leaves those fields unset.
        rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_black, container, false);
        satellites = rootView.findViewById(R.id.surfaceView);
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        WindowManager windowManager = activity.getWindowManager();
        display = windowManager.getDefaultDisplay();

        Context context = getContext();
        if (context == null) {
            return null;
        }

        compassView = rootView.findViewById(R.id.linear_compass);
        compassView.setColor(Color.WHITE);

        satellites.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        satellites.dialDrawable = getResources().getDrawable(R.drawable.satellite_bg);


        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080x1920 screen gives screenSize 1080 and margin 81 (7.5%), so the dial is
        // scaled to 918x918.
        screenSize = Math.min(metrics.heightPixels, metrics.widthPixels);

        margin = (int) (screenSize * 0.075);

        satellites.dialBitmap = SatelliteGraph.scaleBitmap(satellites.dialBitmap, screenSize - 2*margin, screenSize - 2*margin);
        satellites.centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        // The center marker is sized from the dial width: for a 918 pixel dial this gives
        // (int)82.24 = 82 by (int)40.16 = 40 pixels.
        satellites.centerBitmap = Bitmap.createScaledBitmap(satellites.centerBitmap, (int)((screenSize - 2*margin) * 0.08958333333333333), (int)((screenSize - 2*margin) * .04375), false);

        final View satTypeKey = rootView.findViewById(R.id.sat_type_key);
        final View satelliteCount = rootView.findViewById(R.id.satellite_count);

        // Final view positions are known only after layout, so the spacing checks run in a global
        // layout callback rather than here.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The anonymous listener keeps the number of layout passes seen and whether the dial
            // has already been shrunk, so the dial is rescaled at most once.
            int layoutPasses = 0;
            boolean done = false;

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                Context _context = getContext();
                if (_context == null) {
                    return;
                }

                // If the plot sits closer than 30dp below the type key, it is re-anchored below
                // the key with a 30dp top margin, and centering is kept only horizontally.
                if ((satellites.getTop() - satTypeKey.getBottom()) < GeoUnits.dpToPixels(30, _context)) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) satellites.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    lp.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
                    lp.topMargin = GeoUnits.dpToPixels(30, _context);

                    satellites.setLayoutParams(lp);
                    rootView.invalidate();
                }

                // Spacing is read from the current layout on each pass, while size starts from the
                // current dial bitmap height.
                int spacing = satelliteCount.getTop() - satellites.getBottom();
                int size = satellites.dialBitmap.getHeight();
                int adjustBy = GeoUnits.dpToPixels(10, _context);

                // The loop simulates 10dp steps until the space below the plot reaches 120dp.
                // Example: a 90dp gap takes three steps, 100, 110 and 120dp, and the dial shrinks
                // by 30dp. If the gap is already 120dp or more, nothing is rescaled.
                while (spacing < GeoUnits.dpToPixels(120, _context)) {
                    // shrink the satellite view until there is enough room below it
                    if (done) {
                        break;
                    }
                    size = size - adjustBy;
                    spacing = spacing + adjustBy;

                    if (spacing >= GeoUnits.dpToPixels(120, _context)) {

                        // The bitmap is rescaled only once, at the step that reaches the target;
                        // the done flag makes later passes break out at once.
                        satellites.dialBitmap = Bitmap.createScaledBitmap(satellites.dialBitmap, size, size, false);
                        satellites.reset();
                        satellites.invalidate();
                        rootView.invalidate();
                        done = true;
                    }

                }

                layoutPasses++;
                // After the fourth pass the compass strip is hidden if it still overlaps the plot,
                // and the listener removes itself so it stops running on every layout.
                if (layoutPasses >= 4) { // stop listening after a few layout passes

                    if (compassView.getTop() < satellites.getBottom()) {
                        compassView.setVisibility(View.INVISIBLE);
                    }

                    ViewTreeObserver obs = rootView.getViewTreeObserver();
                    if (obs.isAlive()) {
                        // The method was renamed at API 16; the older name is used only below that
                        // level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);

                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }


                }
            }
        });


        // Same view object as satellites; animateBearing and onResume rotate it through this
        // field.
        animatedSatellites = satellites;




        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD);

        // The rotation vector sensor is looked up only when Compass reports one, so
        // rotationVectorSensor stays null otherwise, and onResume then takes the accelerometer
        // path.
        if (Compass.hasRotationSensor(getContext())) {

            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        }

        // Both headings start at 0, so the first event animates from north.
        bearings[1] = 0f;
        bearings[0] = 0f;



        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every sensor registered for this fragment, along with both location callbacks;
        // onResume registers them again, so the two methods must stay paired.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);

        locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) {
            return;
        }

        View v = rootView.findViewById(R.id.satellite_layout);
        TextView utc_time = rootView.findViewById(R.id.utc_time);
        TextView sats_number = rootView.findViewById(R.id.satellite_count);


        v.setBackgroundResource(R.color.black);
        utc_time.setTextColor(Color.WHITE);
        sats_number.setTextColor(ContextCompat.getColor(context, R.color.cream));

        // Reload and rescale the bitmaps on every resume, keeping the dial at the size the layout
        // listener may have shrunk it to.
        int dialSize = satellites.dialBitmap.getWidth();
        satellites.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg); //reinitialize
        satellites.dialDrawable = getResources().getDrawable(R.drawable.satellite_bg);

        satellites.dialBitmap = SatelliteGraph.scaleBitmap(satellites.dialBitmap, dialSize, dialSize);


        satellites.setOutlineColors(0);

        satellites.centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        satellites.centerBitmap = Bitmap.createScaledBitmap(satellites.centerBitmap, (int)((screenSize - 2*margin) * 0.08958333333333333), (int)((screenSize - 2*margin) * .04375), false);


        // The accelerometer and magnetometer pair is used only when both exist and no rotation
        // vector sensor is usable. Otherwise the rotation vector is tried at the fastest rate,
        // with the pair as a fallback if that registration fails.
        if (accelerometer != null && magnetometer != null && (!Compass.hasRotationSensor(getContext()) || rotationVectorSensor == null)) {
            boolean accelAvailable = sensorManager.registerListener(
                    this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
            boolean compassAvailable = sensorManager.registerListener(
                    this, magnetometer,
                    SensorManager.SENSOR_DELAY_GAME);

            if (accelAvailable & compassAvailable) {
                sensorsRegistered = true;
            }
        }
        else {
            rotationRegistered = sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
            if (!rotationRegistered) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }





        //if both ROTATION_VECTOR sensor ACCELEROMETER/MAGNETIC_FIELD sensors are unavailable, hide the compass
        if (!rotationRegistered) {
            if (!sensorsRegistered) {
                compassView.setVisibility(View.INVISIBLE);
            }
        }


        animatedSatellites = rootView.findViewById(R.id.surfaceView);

        // A zero-length, zero-degree animation clears any rotation left over by fillAfter from
        // before the pause, so the plot starts unrotated.
        rotationAnimation = new RotateAnimation(0, 0, RotateAnimation.ABSOLUTE, 0.0f, RotateAnimation.ABSOLUTE, 0.0f);
        rotationAnimation.setDuration(0);

        animatedSatellites.startAnimation(rotationAnimation);


        try {
            // Fixes are requested every 1000 ms with no minimum distance. Without location
            // permission, the SecurityException is swallowed and the time label is not updated.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000,
                    0,
                    locationListener);
        } catch (SecurityException e) {
        }

        try {
            locationManager.addGpsStatusListener(gpsStatusListener);
        } catch (SecurityException e) {
        }


    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The rotation vector path is used only when its registration succeeded in onResume.
        if (rotationVectorSensor != null && rotationRegistered) {

            if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationValues = event.values.clone();
            }

            if (rotationValues == null){
                return;
            }

            float[] RM = new float[16];
            float[] orientation = new float[3];

            SensorManager.getRotationMatrixFromVector(RM, rotationValues);
            // Remap for the current screen rotation, as the accelerometer path does.
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(RM, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, RM);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(RM, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, RM);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(RM, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, RM);
                    break;
            }
            SensorManager.getOrientation(RM, orientation);

            // Converts azimuth radians to degrees (57.29578 is 180/pi) and wraps negatives into 0
            // to 360. Example: -0.5 rad gives -28.65 and then 331.35 degrees.
            if (orientation[0] >= 0) {
                bearings[1] = orientation[0] * 57.29578F;
            } else {
                bearings[1] = 360 + orientation[0] * 57.29578F;
            }

            bearing = bearings[1];
            compassView.setBearing(bearing);

            // Passes the signed change, then the old and new heading. The old value is stored
            // afterwards so the next event animates from here.
            animateBearing(bearings[1] - bearings[0], bearings[0], bearings[1]);

            bearings[0] = bearings[1];

        }
        else {

            // Each raw reading is smoothed separately. A heading is computed only once both
            // sensors have produced a value.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = lowPassFilter(event.values.clone(),
                        accelerometerValues);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetometerValues = lowPassFilter(event.values.clone(),
                        magnetometerValues);
            }
            if ((accelerometerValues != null) && (magnetometerValues != null)) {
                float[] R = new float[9];
                float[] I = new float[9];
                float[] outR = new float[9];


                // getRotationMatrix returns false when it cannot build a matrix from the two
                // vectors, and the event is then dropped without touching the headings.
                if (SensorManager.getRotationMatrix(R, I, accelerometerValues,
                        magnetometerValues)) {

                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            outR = R.clone();
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outR);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outR);
                            break;
                    }



                    float[] orientation = new float[3];
                    SensorManager.getOrientation(outR, orientation);

                    bearings[1] = orientation[0];


                    // Wraps the azimuth into 0 to 2 pi radians. Example: -1.0 rad becomes 5.2832
                    // rad, which is about 302.7 degrees.
                    if (bearings[1] < 0) {
                        bearings[1] = (float)(bearings[1] + (2 * Math.PI));
                    }

                    bearing = (float)(bearings[1] * 180 / Math.PI);


                    compassView.setBearing(bearing);


                    // This path keeps bearings in radians, so all three arguments are converted to
                    // degrees here (57.2957... is 180/pi).
                    animateBearing((float)((bearings[1] - bearings[0]) * 57.29577951308232), (float)(bearings[0] * 180 / Math.PI), (float)(bearings[1] * 180 / Math.PI));

                    bearings[0] = bearings[1];


                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Rotates the plot by the negated heading so that its north follows true north. The animation
     * runs from -start to -end over 42 ms with a linear interpolator, and fillAfter keeps the
     * final angle on the view until the next call replaces it.
     */
    public void animateBearing(float degrees, float start, float end) {
        // Nothing is animated until the Satellites view reports a nonzero graphSize, because the
        // pivot is taken from its size.
        if (satellites.graphSize == 0) {
            return;
        }
        if (Math.abs(degrees) > 0) {
            float pivotX = satellites.graphSize/2;
            float pivotY = satellites.drawSize/2;

            if (animatedSatellites == null) {
                animatedSatellites = rootView.findViewById(R.id.surfaceView);
            }

            // Crossing north from below, for example start 10 and end 350, gives a change of 340.
            // The end angle is 360 % 340 - 10 = 10, so the view turns 20 degrees from -10 to 10
            // (the same as -350) instead of 340 degrees the long way.
            if (degrees > 180) {

                rotationAnimation = new RotateAnimation(
                        -1 * start,
                        360 % (end - start) - start,
                        RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
                rotationAnimation.setDuration(42);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotationAnimation.setInterpolator(interpolator);
                rotationAnimation.setFillEnabled(true);
                rotationAnimation.setFillAfter(true);
                animatedSatellites.startAnimation(rotationAnimation);
            }

            else if (degrees < -180) {

                rotationAnimation = new RotateAnimation(
                        360 - start,
                        -1 * end,
                        RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
                rotationAnimation.setDuration(42);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotationAnimation.setInterpolator(interpolator);
                rotationAnimation.setFillEnabled(true);
                rotationAnimation.setFillAfter(true);
                animatedSatellites.startAnimation(rotationAnimation);
            }
            else {

                rotationAnimation = new RotateAnimation(
                        start * -1,
                        -1 * end,
                        RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
                rotationAnimation.setDuration(42);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotationAnimation.setInterpolator(interpolator);
                rotationAnimation.setFillEnabled(true);
                rotationAnimation.setFillAfter(true);
                animatedSatellites.startAnimation(rotationAnimation);
            }
        }
        else {
            bearings[1] = bearings[0];
        }
    }

    /**
     * Exponential smoothing: each reading moves the stored value 4% of the way toward the new one.
     * Example: stored 10 and new 20 give 10.4. With no stored value, the input array itself is
     * returned and becomes the stored array. Otherwise output is updated in place and returned,
     * and it must be at least as long as input.
     */
    protected float[] lowPassFilter( float[] input, float[] output ) {
        float alpha = 0.04f;


        if ( output == null ) return input;

        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Fills satelliteList from the GPS status and writes "used/in view" into the count label. It
     * holds the fragment through a WeakReference, so the registration with LocationManager does
     * not keep a destroyed fragment alive.
     */
    public static class SatelliteStatusListener implements GpsStatus.Listener {
        private WeakReference<SatelliteFragment> fragmentRef;
        public ArrayList<GpsSatellite> satelliteList;
        public GpsStatus gpsStatus;
        private LocationManager mLocationManager;

        public SatelliteStatusListener(SatelliteFragment fragment) {

            fragmentRef = new WeakReference<>(fragment);
            mLocationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
            satelliteList = new ArrayList<>();
        }

        @Override
        public void onGpsStatusChanged(int event) {
            int satsInView = 0;
            int satUsed = 0;

            switch (event) {
                // Only satellite status events are handled; start, stop and first fix events are
                // ignored.
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    SatelliteFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }

                    // Checks permission before calling getGpsStatus, which needs fine location
                    // access.
                    if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // Passing the previous GpsStatus back in lets LocationManager refill that
                    // object instead of allocating a new one for each event.
                    if (gpsStatus == null) {
                        gpsStatus = mLocationManager.getGpsStatus(null);
                    } else {
                        gpsStatus = mLocationManager.getGpsStatus(gpsStatus);
                    }

                    Iterable<GpsSatellite> sats = gpsStatus.getSatellites();

                    if (sats == null) {
                        return;
                    }

                    Iterator<GpsSatellite> it = sats.iterator();
                    if (it != null) {
                        // The list and the label change only when at least one satellite is
                        // reported, so an empty report leaves the previous count on screen.
                        if (it.hasNext()) {
                            satelliteList.clear();
                            while (it.hasNext()) {
                                GpsSatellite s = it.next();
                                if (s != null) {
                                    satelliteList.add(s);
                                    satsInView++;
                                    if (s.usedInFix()) {
                                        satUsed++;
                                    }
                                }
                            }

                            TextView tvv = fragment.rootView.findViewById(R.id.satellite_count);
                            // Shows the string resource followed by used/in view, for example 7/12
                            // when 7 of 12 non-null satellites are used in the fix.
                            tvv.setText(fragment.getContext().getResources().getString(R.string.number_of_satellites_used) + satUsed + "/" + satsInView);

                        }
                    }

                    break;
                default:
                    break;
            }
        }

    } // end of SatelliteStatusListener class

    /**
     * Shows the time of each GPS fix as UTC. Like the status listener, it holds the fragment
     * weakly so the registered callback does not keep it alive.
     */
    public static class UtcTimeListener implements LocationListener {

        private WeakReference<SatelliteFragment> fragmentRef;

        // Constructor
        public UtcTimeListener(SatelliteFragment fragment) {

            fragmentRef = new WeakReference<>(fragment);

        }


        public void onLocationChanged(Location location) {
            SatelliteFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // getTime is milliseconds since the epoch in UTC. It is formatted with the default
            // locale's medium date and time style, with the zone forced to GMT so the label shows
            // UTC regardless of the device zone.
            Long datetime = location.getTime();
            Date d = new Date(datetime);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            TextView tvv = fragment.rootView.findViewById(R.id.utc_time);
            tvv.setText("UTC/GMT: " + df.format(d));
        }

        /**
         * Provider and status changes are ignored; the label keeps the last fix time.
         */
        public void onProviderDisabled(String arg0) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }



}
