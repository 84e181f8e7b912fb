/*
 * Shows a sky plot of GNSS satellites that turns with the device heading, plus a linear compass
 * strip, a UTC clock taken from GPS fixes and a used/visible satellite count. onCreate builds the
 * location listener and the status callback, and onCreateView sizes the dial bitmaps from the
 * screen and adds a layout listener that moves and shrinks the dial to make room. onResume reloads
 * the bitmaps, picks either rotation-vector or accelerometer-plus-magnetometer input, and
 * registers all listeners; onPause removes them. Each sensor event becomes a heading that drives
 * both the compass strip and a short RotateAnimation on the dial, with bearings holding the
 * previous and newest reading. The location and status listeners reach the fragment through weak
 * references, and the status callback only acts on every third call, storing the status and
 * rebuilding a text record of the satellites.
 */
package com.torlenex.android.ezgps.satellite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlenex.android.ezgps.Activities.Compass;
import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
import com.torlenex.android.ezgps.CustomViews.Satellites24;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GnssStatus and its callback need API level N, which this annotation declares for lint.
 */
@TargetApi(VERSION_CODES.N)
public class SatelliteFragment2 extends Fragment implements SensorEventListener {

    /**
     * The sensors are looked up in onCreateView, and rotationVectorSensor stays null unless
     * Compass.hasRotationSensor reports one.
     */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public Sensor rotationVectorSensor;

    private RotateAnimation rotateAnimation;
    public Satellites24 satelliteView;
    /**
     * This is the same view as satelliteView and is the target of every RotateAnimation;
     * rotateCompass looks it up again if it is null.
     */
    private Satellites24 animatedSatelliteView;

    private Display display;
    public ViewGroup rootView;
    /**
     * In the rotation-vector branch of onSensorChanged these hold degrees, and in the
     * accelerometer branch they hold radians; index 1 is copied into index 0 after each rotation.
     */
    public Float[] bearings = new Float[2]; // holds azimuth measurements
    /**
     * Holds the latest rotation-vector sample; it starts as five zeros, so the null check in
     * onSensorChanged passes from the start.
     */
    public float[] rotationVector = new float[5];
    /**
     * These are low-pass filtered readings that stay null until the first event of each type,
     * which holds back the orientation step until both exist.
     */
    public float[] accelerometerValues;
    public float[] magnetometerValues;
    private LocationManager locationManager;
    private LocationListener locationListener; //(time)
    private SatelliteStatusCallback gnssCallback; //(satellites)
    public GnssStatus gnssStatus;
    /**
     * onPause resets this to 0, so the first status after resuming updates the views.
     */
    public int callbackCount = 0; // only every third status callback updates the views
    /**
     * Rebuilt on each updating callback as records ending in ';', with comma-separated fields and
     * a header record first.
     */
    public StringBuilder satelliteInfo;
    public int satelliteCount = 0;
    private LinearCompassView linearCompassView;
    private float bearing;


    /**
     * satelliteViewSize is the shorter screen side in pixels and the margin is 7.5% of it; the
     * dial is drawn at the size minus twice the margin.
     */
    public int satelliteViewSize;
    public int satelliteViewMargin;


    /**
     * Other values are matched against the GnssStatus constellation constants, and a value that
     * matches no case adds no records at all.
     */
    public int constellationFilter = 99; // include all constellations by default


    /**
     * Both flags are set in onResume from the registration results; onSensorChanged takes the
     * rotation-vector branch only when usingRotationVector is true, and the strip is hidden when
     * both are false.
     */
    private boolean usingAccelMagSensors = false;
    public boolean usingRotationVector = false;




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no context is attached, the method returns before any location objects are created.
        Context context = getContext();
        if (context == null) {
            return;
        }
        satelliteInfo = new StringBuilder();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both listeners hold the fragment only weakly; they are registered in onResume and
        // removed in onPause.
        gnssCallback = new SatelliteStatusCallback(this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new UtcTimeListener(this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_twenty_four_black, container, false);
        satelliteView = rootView.findViewById(R.id.surfaceView);
        // When there is no activity or context, null is returned and the fragment shows no view.
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        display = activity.getWindowManager().getDefaultDisplay();
        Context context = getContext();
        if (context == null) {
            return null;
        }

        linearCompassView = rootView.findViewById(R.id.linear_compass);
        linearCompassView.setColor(0xffffffff);


        // GET DIAL
        satelliteView.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        satelliteView.dialDrawable = getResources().getDrawable(R.drawable.satellite_bg);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For example, a 1080-pixel-wide portrait screen gives a margin of 81 and a dial of 1080 -
        // 162 = 918 pixels square.
        satelliteViewSize = Math.min(metrics.heightPixels, metrics.widthPixels);
        satelliteViewMargin = (int) (satelliteViewSize * 0.075);
        satelliteView.dialBitmap = SatelliteGraph.scaleBitmap(satelliteView.dialBitmap, satelliteViewSize - (2 * satelliteViewMargin), satelliteViewSize - (2 * satelliteViewMargin));

        // GET CENTER BITMAP
        satelliteView.centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);

        // The center image is scaled to fixed fractions of the dial size; for a 918-pixel dial
        // that gives (int) 82.2 = 82 by (int) 40.2 = 40 pixels.
        satelliteView.centerBitmap = Bitmap.createScaledBitmap(satelliteView.centerBitmap, (int) (0.08958333333333333 * (satelliteViewSize - (2 * satelliteViewMargin))), (int) (0.04375 * (satelliteViewSize - (2 * satelliteViewMargin))), false);

        final View satTypeKey = rootView.findViewById(R.id.sat_type_key);
        final View satelliteCount = rootView.findViewById(R.id.satellite_count);

        // Positions are only known after layout, so the adjustments below run in a global layout
        // listener.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // done is set once the dial has been shrunk, so later passes do not shrink it again,
            // and passes counts the calls so the listener can remove itself.
            boolean done = false;
            int passes = 0;

            @Override
            public void onGlobalLayout() {

                Context context = getContext();
                if (context == null) {
                    return;
                }

                // If the dial's top is less than 30dp below the type key, the centring rule is
                // dropped and the dial is placed 30dp below the key.
                if (satelliteView.getTop() - satTypeKey.getBottom() < GeoUnits.dpToPixels(30f, context)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) satelliteView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    params.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
                    params.topMargin = GeoUnits.dpToPixels(30f, context);
                    satelliteView.setLayoutParams(params);
                    rootView.invalidate();
                }

                // gap is the free space in pixels between the bottom of the dial and the top of
                // the count text.
                int gap = satelliteCount.getTop() - satelliteView.getBottom();
                int backgroundSize = satelliteView.dialBitmap.getHeight();
                int decrement = GeoUnits.dpToPixels(10f, context);


                // This shrinks the dial in 10dp steps until the space under it reaches 120dp; for
                // example, a gap of 95dp takes three steps to reach 125dp and the dial loses 30dp.
                // The bitmap is rescaled only once, after the last step.
                while (gap < GeoUnits.dpToPixels(120f, context) && !done) {
                    backgroundSize -= decrement;
                    gap += decrement;
                    if (gap >= GeoUnits.dpToPixels(120f, context)) {
                        satelliteView.dialBitmap = Bitmap.createScaledBitmap(satelliteView.dialBitmap, backgroundSize, backgroundSize, false);
                        satelliteView.reset();
                        satelliteView.invalidate();
                        rootView.invalidate();
                        done = true;
                    }
                }
                // On the fourth and later passes the listener removes itself, and the compass
                // strip is hidden if the dial still reaches below the strip's top.
                passes++;
                if (passes >= 4) {
                    if (linearCompassView.getTop() < satelliteView.getBottom()) {
                        linearCompassView.setVisibility(View.INVISIBLE);
                    }
                    ViewTreeObserver obs = rootView.getViewTreeObserver();
                    // isAlive is checked first because removing a listener from an observer that
                    // is no longer alive throws.
                    if (obs.isAlive()) {
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            }

        });

        // onResume looks this view up again by id before starting the first animation.
        animatedSatelliteView = satelliteView;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rotation-vector sensor is only fetched when Compass reports one, so the choice in
        // onResume can fall back to the accelerometer pair.
        if (Compass.hasRotationSensor(getContext())) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }



        // Starting both readings at zero makes the first heading rotate the dial from north.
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
        // Sensor, location and status updates are all stopped together; the matching registrations
        // are made in onResume.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        callbackCount = 0;

    }



    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) {
            return;
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String theme = prefs.getString("theme_pref", "light"); // get a theme if there is one, or make light theme default theme
        View satelliteLayout = rootView.findViewById(R.id.satellite_layout);
        TextView utTime = rootView.findViewById(R.id.utc_time);
        TextView satelliteCount = rootView.findViewById(R.id.satellite_count);
        satelliteLayout.setBackgroundResource(R.color.black);
        utTime.setTextColor(0xffffffff);
        satelliteCount.setTextColor(ContextCompat.getColor(context, R.color.cream));

        // GET DIAL, at the size the layout listener may have shrunk it to
        int dialSize = satelliteView.dialBitmap.getWidth();
        // Decoding from the resource again and scaling to the saved width keeps any shrink made
        // earlier by the layout listener.
        satelliteView.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        satelliteView.dialDrawable = getResources().getDrawable(R.drawable.satellite_bg);
        satelliteView.dialBitmap = SatelliteGraph.scaleBitmap(satelliteView.dialBitmap, dialSize, dialSize);
        satelliteView.setOutlineColors(0);

        // GET CENTER BITMAP
        satelliteView.centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        // The center image is sized from the saved satelliteViewSize rather than dialSize, so it
        // does not shrink along with the dial.
        satelliteView.centerBitmap = Bitmap.createScaledBitmap(satelliteView.centerBitmap, (int) (0.08958333333333333 * (satelliteViewSize - (2 * satelliteViewMargin))), (int) (0.04375 * (satelliteViewSize - (2 * satelliteViewMargin))), false);


        // Initialize sensors
        if ((accelerometer != null && magnetometer != null) && ((!Compass.hasRotationSensor(getContext()) || rotationVectorSensor == null))) {
            boolean regSucceeded = this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            regSucceeded &= this.sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            if (regSucceeded) {
                usingAccelMagSensors = true;
            }
        } else {

            // The rotation vector is sampled at the fastest rate, while the accelerometer and
            // magnetometer pair uses the game rate.
            usingRotationVector = this.sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);

            // On this fallback path the linear compass stays shown when both listeners register.
            if (!usingRotationVector) {
                // The single & makes both registrations run even when the first one fails.
                usingAccelMagSensors = this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
                        & this.sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }

        }
        // With no working heading source the strip is hidden, and the dial stays unrotated.
        if (!usingRotationVector && !usingAccelMagSensors) {
            linearCompassView.setVisibility(View.INVISIBLE);

        }


        // Set up animation for compass dial
        animatedSatelliteView = rootView.findViewById(R.id.surfaceView);
        // This zero-duration, zero-angle animation has no fill-after, so it replaces any previous
        // rotation and leaves the dial at 0 until the next sensor event.
        rotateAnimation = new RotateAnimation(0, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        rotateAnimation.setDuration(0);
        animatedSatelliteView.startAnimation(rotateAnimation);


        // Request location updates and register the gnss satellite status callback
        try {
            // GPS updates arrive at most every 1000 ms with no distance threshold and only feed
            // the UTC clock; a SecurityException when permission is missing is swallowed and the
            // view stays without data.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException ignored) {

        }

        try {
            locationManager.registerGnssStatusCallback(gnssCallback);
        } catch (SecurityException ignored) {

        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // This branch always returns, so accelerometer or magnetometer events are ignored while
        // the rotation vector is in use.
        if (rotationVectorSensor != null && usingRotationVector) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }

            if (rotationVector != null) {
                // A 4x4 matrix is accepted by both getRotationMatrixFromVector and getOrientation.
                float[] rotationMatrix = new float[16];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                // Remap for the current screen rotation, as the accelerometer path does.
                switch (display.getRotation()) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rotationMatrix);
                        break;
                }
                SensorManager.getOrientation(rotationMatrix, orientation);


                // get compass bearings
                float degrees;
                // The azimuth is in radians from -π to π; multiplying by 57.29578 gives degrees,
                // and negative values are moved into 0 to 360, so -0.5 rad gives -28.6 and then
                // 331.4.
                if (orientation[0] >= 0) {
                    degrees = orientation[0] * 57.29578f;
                } else {
                    degrees = 360f + orientation[0] * 57.29578f;
                }

                bearings[1] = degrees;
                bearing = bearings[1];

                linearCompassView.setBearing(bearing);


                // The difference is in degrees, and rotateCompass gets the previous and new
                // heading in degrees.
                float rotation = bearings[1] - bearings[0];
                rotateCompass(rotation, bearings[0], bearings[1]);


                bearings[0] = bearings[1];

            }
            return;
        }

        // Each event only updates its own filtered array, so the orientation below mixes the
        // newest value of one sensor with the last stored value of the other.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
        }


        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = lowPass(event.values.clone(), magnetometerValues);
        }

        if (accelerometerValues != null && magnetometerValues != null) {

            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            float[] orientation = new float[3];

            float[] remappedRotationMatrix = new float[9];

            // getRotationMatrix returns false when the readings cannot give a matrix, and then no
            // heading changes.
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);


            if (success) {
                int rotation = display.getRotation();

                // ROTATION_0 copies the matrix because the remapped array starts as zeros.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        remappedRotationMatrix = rotationMatrix.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotationMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedRotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
                        break;
                }
                SensorManager.getOrientation(remappedRotationMatrix, orientation);

                // The azimuth here stays in radians, from -π to π.
                bearings[1] = orientation[0]; // orientation contains azimuth rotation (z)

                if (bearings[1] < 0) {
                    // Negative azimuths have 2π added, so -0.5 becomes about 5.78 radians.
                    bearings[1] = (float) (bearings[1] + 360 * (Math.PI / 180));
                }

                // The strip gets degrees, and the stored bearings stay in radians.
                bearing = (float) ((180f * bearings[1]) / Math.PI);
                linearCompassView.setBearing(bearing);

                // The difference and both endpoints are converted to degrees before rotateCompass,
                // matching the units of the other branch.
                float bearingDelta = (float) ((bearings[1] - bearings[0]) * (180 / Math.PI));

                rotateCompass(bearingDelta, (float) ((180f * bearings[0]) / Math.PI), (float) ((180f * bearings[1]) / Math.PI));

                bearings[0] = bearings[1];

            }
        }
    }

    /**
     * Starts a 42 ms linear rotation of the dial from the old heading to the new one, with the
     * angles negated so the dial turns against the device and north stays fixed. Differences above
     * 180 or below -180 are handled separately so the dial takes the short way across 0/360.
     */
    public void rotateCompass(float bearingDelta, float fromBearing, float toBearing) {
        // A graphSize of 0 means the view has not been sized yet, and no pivot can be worked out.
        if (satelliteView.graphSize == 0) {
            return;
        }
        if (Math.abs(bearingDelta) > 0) {
            // The pivot is the middle of the drawn graph, taken from the view's own sizes.
            float pivotValueX = (float) (satelliteView.graphSize / 2);
            float pivotValueY = (float) (satelliteView.drawSize / 2);
            if (animatedSatelliteView == null) {
                animatedSatelliteView = rootView.findViewById(R.id.surfaceView);
            }
            // For example, from 10 to 350 gives a difference of 340: the start is -10, and 360 %
            // 340 = 20 gives an end of 10, a 20-degree turn instead of 340.
            if (bearingDelta > 180) {
                float mirroredFromBearing = -1 * fromBearing;
                rotateAnimation = new RotateAnimation(mirroredFromBearing, (360 % (toBearing - fromBearing)) + mirroredFromBearing, Animation.ABSOLUTE, pivotValueX, Animation.ABSOLUTE, pivotValueY);
                // fillAfter keeps the end angle in place until the next animation replaces this
                // one.
                rotateAnimation.setDuration(42);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);

                animatedSatelliteView.startAnimation(rotateAnimation);
            } else if (bearingDelta < -180) {
                float mirroredFromBearing = 360 - fromBearing;
                rotateAnimation = new RotateAnimation(mirroredFromBearing, -1 * toBearing, Animation.ABSOLUTE, pivotValueX, Animation.ABSOLUTE, pivotValueY);
                rotateAnimation.setDuration(42);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);

                animatedSatelliteView.startAnimation(rotateAnimation);
            } else {
                // For example, from 10 to 30 rotates the view from -10 to -30 degrees.
                float mirroredFromBearing = -1 * fromBearing;
                float mirroredToBearing = -1 * toBearing;

                rotateAnimation = new RotateAnimation(mirroredFromBearing, mirroredToBearing, Animation.ABSOLUTE, pivotValueX, Animation.ABSOLUTE, pivotValueY);
                rotateAnimation.setDuration(42);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);

                animatedSatelliteView.startAnimation(rotateAnimation);
            }
        } else {
            // A zero difference means both readings are already equal, so no animation starts.
            bearings[1] = bearings[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }




    // Method to smooth noise from sensors.
    protected float[] lowPass( float[] input, float[] output ) {
        // Exponential smoothing moves each element 4% of the way toward the new reading, so a
        // stored 10 with an input of 20 becomes 10.4. On the first call, output is null and the
        // input array itself becomes the stored state, which later calls change in place.
        float alpha = 0.04f;

        if ( output == null ) return input;

        for ( int i = 0; i < input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Shows the time of each GPS fix as UTC text; the weak reference keeps the listener from
     * holding the fragment alive.
     */
    public static class UtcTimeListener implements LocationListener {
        private WeakReference<SatelliteFragment2> fragmentRef;
        public UtcTimeListener(SatelliteFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location loc) {
            SatelliteFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // getTime is milliseconds since the epoch; it is formatted in the medium date and time
            // style of the default locale but in the GMT zone.
            Long tsLong = loc.getTime();

            Date date = new Date(tsLong);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            TextView utc = fragment.rootView.findViewById(R.id.utc_time);
            utc.setText("UTC/GMT: " + df.format(date));
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle b) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }
    }

    /**
     * Receives GNSS status from the system; only onSatelliteStatusChanged does work, and only
     * while the fragment, its activity and its context are all still present.
     */
    public static class SatelliteStatusCallback extends GnssStatus.Callback {

        WeakReference<SatelliteFragment2> fragmentRef;

        public SatelliteStatusCallback(SatelliteFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onStarted() {
            super.onStarted();
        }

        @Override
        public void onStopped() {
            super.onStopped();

        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis); // time to first fix, in millis


        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

            SatelliteFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            Activity activity =  fragment.getActivity();
            if (activity == null) {
                return;
            }

            Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            // Only calls 0, 3, 6 and so on update, which cuts how often the view redraws and the
            // text is rebuilt.
            if (fragment.callbackCount % 3 == 0) {
                fragment.gnssStatus = status;

                if (fragment.satelliteView == null) {
                    // If the view cannot be found again, the call returns before the counter is
                    // increased, so the next call tries the update again.
                    fragment.satelliteView = fragment.rootView.findViewById(R.id.surfaceView); // just in case it has become null
                }
                if (fragment.satelliteView == null) {
                    return;
                }
                // The view is told to redraw after the new status has been stored in gnssStatus.
                fragment.satelliteView.invalidate();

                // The builder is cleared and reused, so it only ever holds the latest status.
                fragment.satelliteInfo.delete(0, fragment.satelliteInfo.length());
                fragment.satelliteInfo.append("SAT ID,AZIM ,ELEV ,+ / -;");
                fragment.satelliteCount = status.getSatelliteCount();

                int satsUsed = 0;
                // satsUsed counts satellites used in the fix from all constellations, whatever the
                // filter is.
                for (int i = 0; i < fragment.satelliteCount; i++) {

                    if (status.usedInFix(i)) {
                        satsUsed++;
                    }

                    int svid = status.getSvid(i);
                    // The angles are cut to whole degrees when appended, so an azimuth of 45.7
                    // shows as 45°.
                    float azimuth = status.getAzimuthDegrees(i);
                    float elevation = status.getElevationDegrees(i);
                    boolean useInFix = status.usedInFix(i);
                    int constellationType = status.getConstellationType(i);

                    // Each case appends a satellite only when its type matches the filter; 99
                    // appends every satellite, and each record is svid, constellation code,
                    // azimuth, elevation and + or - for use in the fix.
                    switch (fragment.constellationFilter) { // value is 99 (all) by default
                        case GnssStatus.CONSTELLATION_GPS:
                            if (constellationType == GnssStatus.CONSTELLATION_GPS) {
                                fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            }
                            break;

                        case GnssStatus.CONSTELLATION_GLONASS:
                            if (constellationType == GnssStatus.CONSTELLATION_GLONASS) {
                                fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            }
                            break;

                        case GnssStatus.CONSTELLATION_GALILEO:
                            if (constellationType == GnssStatus.CONSTELLATION_GALILEO) {
                                fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            }
                            break;

                        case GnssStatus.CONSTELLATION_BEIDOU:
                            if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) {
                                fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            }
                            break;

                        case GnssStatus.CONSTELLATION_QZSS:
                            if (constellationType == GnssStatus.CONSTELLATION_QZSS) {
                                fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            }
                            break;

                        case 99:
                            fragment.satelliteInfo.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuth)).append("\u00B0").append(",").append(String.valueOf((int) elevation)).append("\u00B0").append(",").append((useInFix) ? "+" : "-").append(";");
                            break;
                    }
                }
                TextView satViewCount = fragment.rootView.findViewById(R.id.satellite_count);
                // The count shows used over total, such as 7/12, and the total includes satellites
                // left out by the filter.
                satViewCount.setText(context.getApplicationContext().getResources().getString(R.string.number_of_satellites_used) + satsUsed + "/" + String.valueOf(fragment.satelliteCount));
            }
            // The counter grows on every call that passes the guards, including calls that skip
            // the update.
            fragment.callbackCount++;

        }

    }

}
