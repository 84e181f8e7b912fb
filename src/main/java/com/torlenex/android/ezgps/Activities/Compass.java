/*
 * Shows a rotating compass dial that follows either the device's orientation sensors or the GPS
 * bearing, chosen by a stored preference and by which sensors can be registered. onCreate looks up
 * views, preferences and sensors; onPostCreate styles the two switches and wires their listeners;
 * onStart may show GPS and calibration dialogs; onResume registers the sensor and GPS listeners
 * that onPause removes. Sensor events go through onSensorChanged (rotation vector, or low-pass
 * filtered accelerometer plus magnetometer), and GPS updates go through GpsLocationListener. Both
 * end in rotateCompass, sharing the headings pair, compassControl and magneticPref. GPS updates
 * also supply the latitude and longitude from which the magnetic declination is computed once for
 * true-heading display.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.GeoUnits;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Compass extends AppCompatActivity implements SensorEventListener {
    

    /**
     * 999 marks "no position yet". onSensorChanged computes declination only once latitude <= 90
     * and applies it only while latitude < 100, so a real latitude (at most 90) and the initial
     * value always fall on opposite sides of those tests.
     */
    private double latitude = 999, longitude = 999, altitude;
    /**
     * Either "trueheading" or "magneticheading". It is reloaded from preferences in onCreate and
     * onResume and rewritten by the heading switch.
     */
    private String magneticPref = "trueheading";
    /**
     * Degrees of magnetic declination at the last known position, filled in once by
     * onSensorChanged; declinationKnown keeps it from being recomputed on later events.
     */
    private float declination = 999;
    private boolean declinationKnown = false;
    /**
     * headings[0] is the previous reading and headings[1] the current one; each sensor path copies
     * [1] into [0] after animating, so the pair spans one step. The rotation-vector path stores
     * degrees, the accelerometer path radians.
     */
    private Float[] headings = new Float[2];
    /**
     * Latest rotation vector values; the rotation path keeps using this copy when an event of
     * another type arrives.
     */
    public float[] rotationVector = new float[5];
    // sensors
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationVectorSensor;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private TextView[] headingViews;
    private boolean gpsDialogShown = false;
    private boolean hintShown = false;
    /**
     * Set once the first magnetometer swing has run; nothing sets it back to false, so the
     * overshoot swing happens at most once per activity instance.
     */
    private boolean rotating = false;
    /**
     * Previous and current GPS bearing in degrees; their difference drives the GPS animation.
     */
    private float lastBearing = 0, bearing = 0;
    private RotateAnimation animation;
    private ImageView compassImage;
    private TextView degreesReport;
    private SensorManager sensorManager;
    private SharedPreferences prefs;
    /**
     * "Magnet" or "GPS" in the code paths here; selects which source may rotate the dial.
     */
    private String compassControl;
    private boolean gpsEnabled = false;
    private Dialog gpsDialog;
    /**
     * Filtered accelerometer and magnetometer vectors, null until the first event of each kind, so
     * the accelerometer path waits for both before computing a heading.
     */
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * True only when the rotation vector listener was registered successfully; onSensorChanged
     * takes the rotation path only in that case.
     */
    private boolean rotationSensorUsable = false;
    /**
     * Keeps switchToGps from showing its warning dialog more than once per instance.
     */
    private boolean warningShown = false;

    
    

    
    //This code adjusts all of the compass widget sizes and margins to correspond
    // to the size of the screen.
    private void configureCompassLayout() {
        final ViewGroup parentView = findViewById(R.id.parent_view);
        final ImageView compass = findViewById(R.id.compass);
        final ImageView bevel = findViewById(R.id.compass_bevel);
        final ImageView center = findViewById(R.id.compass_center_piece);
        final TextView degreesReport = findViewById(R.id.degrees_report);
        final TextView magDec = findViewById(R.id.mag_deviation_report);
        final ImageView magIcon = findViewById(R.id.mag_declination_icon);
        final LinearLayout magHolder = findViewById(R.id.mag_deviation_holder);

        // Sizes depend on the parent's measured dimensions, which are zero until layout has run,
        // so the work is deferred to the first global layout callback.
        ViewTreeObserver observer = parentView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int parentWidth = parentView.getWidth();
                // The dial fits the shorter side. Example: a 1080 x 1920 portrait parent gives min
                // 1080 and itemSize (int)(1080 * .95) = 1026.
                final int min = Math.min(parentWidth, parentView.getHeight());
                int compass_base_holder_dim = min;
                int heightOfSwitchHolder;

                //get rotation of screen
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // In landscape the switch row shares the short side, so twice its height is
                // subtracted first: a 1920 x 1080 parent with a 150 px switch row gives 1080 - 300
                // = 780 before the 95% step.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    heightOfSwitchHolder = findViewById(R.id.switch_holder).getHeight();
                    compass_base_holder_dim = min - (heightOfSwitchHolder * 2);
                }

                //compass and bevel
                int itemSize = (int) (compass_base_holder_dim * .95);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compass.getLayoutParams();
                params.height = params.width = itemSize;
                compass.setLayoutParams(params);

                RelativeLayout.LayoutParams bevelParams = (RelativeLayout.LayoutParams) bevel.getLayoutParams();
                bevelParams.height = bevelParams.width = itemSize;
                bevel.setLayoutParams(bevelParams);

                //center
                params = (RelativeLayout.LayoutParams) center.getLayoutParams();
                params.height = params.width = itemSize;
                // the center piece is given the bevel's layout parameters
                center.setLayoutParams(bevelParams);

                //degrees report
                params = (RelativeLayout.LayoutParams) degreesReport.getLayoutParams();
                // With itemSize 1026 the degrees text sits 328 px below the dial top and uses
                // (int)(51.3) = 51 dip text.
                params.topMargin = (int) (itemSize * .32);
                degreesReport.setLayoutParams(params);
                degreesReport.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (itemSize * .05));

                //magnetic deviation icon
                LinearLayout.LayoutParams linp = (LinearLayout.LayoutParams) magIcon.getLayoutParams();
                linp.height = (int) ((itemSize) * .11);
                // Width keeps the icon at 91:167 of its height; itemSize 1026 gives height
                // (int)112.86 = 112 and width 112 * 91 / 167 = 61.
                linp.width = (int) ((linp.height * 91) / 167);
                magDec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (itemSize * .0326));

                //magnetic deviation holder
                params = (RelativeLayout.LayoutParams) magHolder.getLayoutParams();
                params.bottomMargin = (int) ((itemSize) * .35);
                magHolder.setLayoutParams(params);

                // Heading labels are sized from the full parent width, not from itemSize.
                resizeHeadingViews(parentWidth);

                // The listener removes itself after the first pass, so later layouts, including
                // those caused by the size changes above, don't rerun it.
                // removeOnGlobalLayoutListener exists from API 16; older versions use the
                // deprecated name.
                ViewTreeObserver obs = parentView.getViewTreeObserver();
                if (obs.isAlive()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        obs.removeOnGlobalLayoutListener(this);
                    else
                        obs.removeGlobalOnLayoutListener(this);
                }
            }
        });


    }

    
    /**
     * Prefers the rotation vector sensor and falls back to the accelerometer plus magnetometer;
     * when neither can be used, switchToGps hands the dial to GPS. Callers unregister this
     * listener first, so each call starts from no registrations.
     */
    public void registerSensors() {
    	if (!hasRotationSensor(this)) {
			if(accelerometer != null && magnetometer != null) {
				// toMicros(0) is 0 microseconds, the value of SENSOR_DELAY_FASTEST, so events
				// arrive as fast as the sensor delivers them. Only the magnetometer's registration
				// result is checked.
				sensorManager.registerListener(this, accelerometer, (int) TimeUnit.MILLISECONDS.toMicros(0));
				if(!sensorManager.registerListener(this, magnetometer, (int) TimeUnit.MILLISECONDS.toMicros(0))) {  //registers listener for magnetometer.
																											// If unable to register listener,
																											// switch to GPS.
					switchToGps();
				}
			} else switchToGps();  //if no accelerometer or magnetometer, switch to GPS
		}
    	else {	
			// A false result means no events will come from this sensor, so the same accelerometer
			// plus magnetometer fallback as above is tried.
			rotationSensorUsable = sensorManager.registerListener(this, rotationVectorSensor, (int) TimeUnit.MILLISECONDS.toMicros(0));
			if(!rotationSensorUsable) {
				if(accelerometer != null && magnetometer != null) {
					sensorManager.registerListener(this, accelerometer, (int) TimeUnit.MILLISECONDS.toMicros(0));
					if(!sensorManager.registerListener(this, magnetometer, (int) TimeUnit.MILLISECONDS.toMicros(0))) {  //registers listener for magnetometer.
																												// If unable to register listener,
																												// switch to GPS.
						switchToGps();
					}
				} else switchToGps();  //if no accelerometer or magnetometer, switch to GPS
			}
		}	
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    super.onCreate(savedInstanceState);

	setContentView(R.layout.compass);
	
	// headingViews must be filled before configureCompassLayout's callback runs, since that
	// callback resizes these four labels.
	headingViews = new TextView[]{(TextView) findViewById(R.id.heading_type_left),
            (TextView) findViewById(R.id.heading_type_right),
            (TextView) findViewById(R.id.switch_compass_type_left),
            (TextView) findViewById(R.id.switch_compass_type_right)};

    configureCompassLayout();
    if (Build.VERSION.SDK_INT >= 21) {
        Window window = this.getWindow();
        window.setNavigationBarColor(Color.BLACK);
    }
	
	prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	// With nothing stored, the defaults are magnet control and true heading.
	compassControl = prefs.getString("compass_control_pref", "Magnet");
	magneticPref = prefs.getString("magnetic_compass_pref", "trueheading");

	// get the compass image view
	compassImage = ((ImageView) findViewById(R.id.compass));
	// Both headings start at 0, so the first delta is measured from north.
	headings[1] = 0f;
	headings[0] = 0f;
	
	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	
	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

	// rotationVectorSensor stays null without that sensor type; onSensorChanged checks it before
	// taking the rotation path.
	if (hasRotationSensor(this)) rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

	
	degreesReport = findViewById(R.id.degrees_report);
	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
    

    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops both sources; onResume registers them again. locationListener is created in
    	// onResume, which runs before any onPause.
    	sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);
    }
    

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        
        // Runs after onCreate and onStart, so prefs, compassControl and sensorManager are ready
        // for the listeners set here.
        final SwitchCompat headingSwitch = findViewById(R.id.switch_heading_type);

        //scale the track and thumb bitmaps of the switches to the switch width
        Bitmap trackBitmap = ((BitmapDrawable) AppCompatResources.getDrawable(this, R.drawable.switch_track)).getBitmap();
        Bitmap thumbBitmap = ((BitmapDrawable) AppCompatResources.getDrawable(this, R.drawable.thumb)).getBitmap();

        // Track height follows a 163:503 ratio and thumb width is a fixed multiple of that height.
        // Example: if dpToPixels returns 360, exactHeight = (int)(360 * 163 / 503) = 116 and
        // thumbWidth = (int)(116 * 1.0797546) = 125.
        int switchWidth = GeoUnits.dpToPixels(120,this);
        int exactHeight = (int) (switchWidth * 163.0 / 503.0);
        int thumbWidth = (int) (((double) exactHeight) * 1.0797546012269938);

        // Scaled without filtering (last argument false). The same scaled bitmaps back both
        // switches, each through its own BitmapDrawable.
        trackBitmap = Bitmap.createScaledBitmap(trackBitmap, switchWidth, exactHeight, false);
        headingSwitch.setTrackDrawable(new BitmapDrawable(getResources(), trackBitmap));

        headingSwitch.setSwitchMinWidth(switchWidth);

        thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, thumbWidth, exactHeight, false);
        headingSwitch.setThumbDrawable(new BitmapDrawable(getResources(), thumbBitmap));


        final SwitchCompat switchCompass = findViewById(R.id.switch_compass_type);
        switchCompass.setSwitchMinWidth(switchWidth);
        switchCompass.setTrackDrawable(new BitmapDrawable(getResources(), trackBitmap));
        switchCompass.setThumbDrawable(new BitmapDrawable(getResources(), thumbBitmap));

        // Checked means magnet control, unchecked GPS control. Each branch saves the choice,
        // recolors the labels, changes sensor registration, and shows or hides the declination
        // holder and center piece.
        switchCompass.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            headingSwitch.setEnabled(true);
                            prefs.edit().putString("compass_control_pref", "Magnet").commit();
                            compassControl = "Magnet";
                            ((TextView) findViewById(R.id.switch_compass_type_right)).setTextColor(ContextCompat.getColor(Compass.this, R.color.red));
                            ((TextView) findViewById(R.id.switch_compass_type_left)).setTextColor(ContextCompat.getColor(Compass.this, R.color.grey_text));

                            // Unregistering before registerSensors avoids stacking a second
                            // registration on one made in onResume.
                            sensorManager.unregisterListener(Compass.this);
                            registerSensors();

                            View mag = findViewById(R.id.mag_deviation_holder);
                            // A zero-length alpha animation with fill-after acts as an instant,
                            // lasting visibility change: 0 to 1 shows the views here, 1 to 0 hides
                            // them in the GPS branch.
                            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setDuration(0);
                            animation.setFillAfter(true);
                            mag.startAnimation(animation);
                            findViewById(R.id.compass_center_piece).startAnimation(animation);

                            // Drops centering and aligns the degrees text with the compass top;
                            // the GPS branch does the reverse.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) degreesReport.getLayoutParams();
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            params.addRule(RelativeLayout.ALIGN_TOP, R.id.compass);
                            degreesReport.setLayoutParams(params);


                        } else {
                            // True heading is forced because GPS bearings are relative to true
                            // north; the heading switch stays disabled until magnet control is
                            // chosen again.
                            headingSwitch.setChecked(true);   //this forces magnetic heading off
                            headingSwitch.setEnabled(false);
                            magneticPref = "trueheading";
                            prefs.edit().putString("magnetic_compass_pref", "trueheading").commit();

                            prefs.edit().putString("compass_control_pref", "GPS").commit();
                            compassControl = "GPS";
                            ((TextView) findViewById(R.id.switch_compass_type_right)).setTextColor(ContextCompat.getColor(Compass.this,R.color.grey_text));
                            ((TextView) findViewById(R.id.switch_compass_type_left)).setTextColor(ContextCompat.getColor(Compass.this,R.color.red));

                            // Sensor events stop here; in GPS mode the dial then turns from
                            // GpsLocationListener, unless onResume finds GPS off and registers
                            // sensors again.
                            sensorManager.unregisterListener(Compass.this);

                            View mag = findViewById(R.id.mag_deviation_holder);
                            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(0);
                            animation.setFillAfter(true);
                            mag.startAnimation(animation);
                            findViewById(R.id.compass_center_piece).startAnimation(animation);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) degreesReport.getLayoutParams();
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.ALIGN_TOP, 0);
                            degreesReport.setLayoutParams(params);

                            // The directions dialog opens on every switch to GPS, including when
                            // switchToGps unchecks the switch; its show time is saved under
                            // last_compass_dialog.
                            long lastDialogShownOn = new Date().getTime();
                            prefs.getLong("last_compass_dialog", 0);
                            Dialog  dialog = new Dialog(Compass.this, R.style.ThemeDialogCustom);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.blue_dialog_one_button);
                            ((TextView)dialog.findViewById(R.id.title)).setText(R.string.information);
                            ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.gps_compass_directions);
                            dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            prefs.edit().putLong("last_compass_dialog", lastDialogShownOn).apply();


                        }
                    }
                }
        );

        // Applies the stored control to the switch; the listener above runs only if this changes
        // the switch's current state.
        switch (compassControl) {
            case "Magnet":
                switchCompass.setChecked(true);
                break;
            default:
                switchCompass.setChecked(false);
                break;
        }

        // Checked means true heading, unchecked magnetic heading.
        headingSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            prefs.edit().putString("magnetic_compass_pref", "trueheading").commit();
                            magneticPref = "trueheading";
                            ((TextView) findViewById(R.id.heading_type_right)).setTextColor(ContextCompat.getColor(Compass.this, R.color.red));
                            ((TextView) findViewById(R.id.heading_type_left)).setTextColor(ContextCompat.getColor(Compass.this, R.color.grey_text));
                        } else {
                            prefs.edit().putString("magnetic_compass_pref", "magneticheading").commit();
                            magneticPref = "magneticheading";
                            ((TextView) findViewById(R.id.heading_type_right)).setTextColor(ContextCompat.getColor(Compass.this, R.color.grey_text));
                            ((TextView) findViewById(R.id.heading_type_left)).setTextColor(ContextCompat.getColor(Compass.this, R.color.red));
                        }
                    }
                }
        );

        // Setting the opposite state first guarantees at least one change, so the listener always
        // runs and ends with the stored value saved and the label colors matching. If the switch
        // already held the opposite value, the listener runs twice and the second call wins.
        if (magneticPref.equals("trueheading")) {
            headingSwitch.setChecked(false);
            headingSwitch.setChecked(true);
        } else {
            headingSwitch.setChecked(true);
            headingSwitch.setChecked(false);
        }
    }
      

    
    @Override
    protected void onResume() {
    	super.onResume();
        // GPS state is read again because the user may be returning from the location settings
        // screen opened by onStart's dialog.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // for the system's orientation sensor registered listeners
        if(compassControl.equals("Magnet") || !gpsEnabled) {
        	sensorManager.unregisterListener(this);
        	registerSensors();
        } else if(compassControl.equals("GPS") && gpsEnabled) { 
        	sensorManager.unregisterListener(this);
    	}
    	
    	compassImage = findViewById(R.id.compass);
        // A zero-degree, zero-length rotation about the image center resets the dial's animation
        // before new readings arrive.
        animation = new RotateAnimation(0.0f, 0.0f, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF,
            0.5f); 

        animation.setDuration(0);
        compassImage.setAnimation(animation);
        // Created once and reused across pause and resume, so the same instance reaches
        // removeUpdates.
        if (locationListener == null) locationListener = new GpsLocationListener();
        magneticPref = prefs.getString("magnetic_compass_pref", "trueheading");
        // Minimum time 0 and distance 0 ask for every update. A SecurityException, thrown without
        // location permission, is swallowed, leaving latitude at 999 and the dial on sensors only.
        try { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener); }
        catch(SecurityException e) { }
        
        // Placeholder text until the first bearing arrives.
        if(gpsEnabled && compassControl.equals("GPS")) {degreesReport.setText("360" + "\u00b0");
        }
    }
    

    
    @Override
    public void onSensorChanged(SensorEvent event) {
    	
    	// Declination is computed once, on the first sensor event after a position arrives;
    	// GeomagneticField takes degrees, meters and a time in epoch milliseconds.
    	if(!declinationKnown && latitude <= 90) {
        	long atRightNow = new Date().getTime();
        	GeomagneticField gmf = new GeomagneticField((float)latitude,(float)longitude,(float)altitude, atRightNow);
        	declination = gmf.getDeclination();
        	declinationKnown = true;
        	TextView mag =  ((TextView) findViewById(R.id.mag_deviation_report));
        	// Rounded to one decimal: -12.46 gives Math.round(-124.6) = -125, shown as -12.5°.
        	int decl = Math.round(declination * 10);
        	double declinf = ((double)decl/10);
        	mag.setText("" + declinf + "\u00b0");
        }
        // get the angle around the z-axis rotated
        if(rotationVectorSensor != null && rotationSensorUsable) {
	        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
		        rotationVector = event.values.clone();  
	        }
	        if (rotationVector != null) {
	        	float azimuth;
				float heading;

	        	final float[] rotationMatrix = new float[16]; 
	        	final float[] orientation = new float[3]; 
	        	SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector );  
	        	// Get the azimuth value (orientation along the Z axis) 
	        	SensorManager.getOrientation(rotationMatrix, orientation);

	        	// orientation [0] : Rotation around -z axis
	        	// Convert the azimuth from radians to degrees in the range 0-360.
	        	if(orientation[0] >= 0) azimuth = 57.29578f*orientation[0];
	        	else azimuth = 360.0f + 57.29578f*orientation[0];
	        	// Example: orientation[0] = -0.5 rad gives 360 - 28.65 = 331.35°, stored as the
	        	// current heading in degrees.
	        	headings[1] = azimuth;
	        	
	            heading = headings[1];
	            // The displayed true heading is the magnetic heading plus declination, taken
	            // modulo 360. For example, 355 + 10 shows 5°, and 5 - 12.5 shows 353°.
	            if(latitude<100 && magneticPref.equals("trueheading")) degreesReport.setText(((Math.round(declination + heading) + 360)%360) + "" + "\u00b0");
	    	
	            // Magnetic mode, or no position yet (latitude 999): the dial turns by the raw
	            // azimuth and the text shows it truncated, so 331.35 shows 331°. Without a
	            // position even the true-heading setting lands here.
	            if(!magneticPref.equals("trueheading") || latitude > 100) {
	            	rotateCompass(headings[1] - headings[0], headings[0], headings[1] );
	            	degreesReport.setText((int) heading + "" + "\u00b0");
	            }
	            else if(magneticPref.equals("trueheading") && latitude<100) {
	            	// True heading: both angles are offset by the declination so the dial turns to
	            	// true north; the delta is unchanged because the offset cancels.
	            	rotateCompass(headings[1] - headings[0], declination + headings[0], declination + headings[1]);
	            }
	            // The current reading becomes the start of the next animation.
	            headings[0] =  headings[1];
	        }
	        return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        	 // Filtering works on a copy, leaving the event's own array untouched; the first
        	 // sample of each sensor seeds the filter.
        	 gravity = lowPassFilter(event.values.clone(), gravity);
         }
         if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        	 geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
         }

        
        
     	// get rotation matrix to get gravity and magnetic data
        
        if (gravity != null && geomagnetic != null) {
        	float[] Rot = new float[9];
        	float[] I = new float[9]; // inclination matrix (not used)
                      
            // getRotationMatrix returns false when the inputs can't give an orientation, for
            // instance in free fall; that event is skipped and the headings stay as they were.
            if (SensorManager.getRotationMatrix(Rot, I, gravity, geomagnetic)) {

            	// orientation contains: azimuth, pitch and roll
                float[] orientation = new float[3];
                SensorManager.getOrientation(Rot, orientation);

            	headings[1] = orientation[0]; // orientation contains: azimuth, pitch and roll
            	float heading;

              	// This path keeps headings in radians, shifted into 0 to 2π; heading is the
              	// rounded degree value, so 5.5 rad gives round(315.13) = 315.
              	if(headings[1] < 0) headings[1] =(float) (headings[1] + (2.0*Math.PI)); //    (if heading is negative, then add 2PI)
            	heading = Math.round(57.29577951308232 * headings[1]);     // convert heading to degrees 
            	if(latitude<100 && magneticPref.equals("trueheading")) degreesReport.setText(((Math.round(declination + heading) + 360)%360) + "\u00b0" + "");
            
	            if(!magneticPref.equals("trueheading") || latitude > 100) {
	            	// Degrees are derived from the radian pair for rotateCompass; a change from
	            	// 6.2 to 0.1 rad gives a delta of about -349.5°, which rotateCompass treats as
	            	// a wrap past north.
	            	rotateCompass((float) (57.29577951308232*(headings[1] - headings[0])), (float) ((180f*headings[0])/Math.PI), (float) ((180f*headings[1])/Math.PI));
	            	degreesReport.setText((int) heading + "" + "\u00b0");
	            }
	            else if(magneticPref.equals("trueheading") && latitude<100) {
	            	// Same as the magnetic call, with the declination added to both angles for
	            	// true heading.
	            	rotateCompass((float) (57.29577951308232*(headings[1] - headings[0])), (float) (((180f*headings[0])/Math.PI) + declination), (float) (((180f*headings[1])/Math.PI) + declination));
	            }
	            headings[0] =  headings[1];
            }

        }
    } // end onSensorChanged
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Read again on each start so a choice saved by the switch or by switchToGps is honored.
    	compassControl = prefs.getString("compass_control_pref", "Magnet");

    	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    	// Asks once per instance to turn GPS on when GPS control is selected but the provider is
    	// off; the dialog is not cancelable, so only its two buttons close it.
    	if(!gpsEnabled && !gpsDialogShown && compassControl.equals("GPS")) {
    		gpsDialogShown = true;
	    	gpsDialog = new Dialog(this, R.style.ThemeDialogCustom);
	        gpsDialog.setCancelable(false);
	        gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        gpsDialog.setContentView(R.layout.enable_gps_dialog);

	        final Button button = gpsDialog.findViewById(R.id.turn_gps_on);
	        button.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
                    gpsDialog.dismiss();
	            	// Opens the system location settings; onResume rechecks the provider on
	            	// return.
	            	Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    startActivity(viewIntent);
	            }
	        });
	        final Button button2 = gpsDialog.findViewById(R.id.leave_gps_off);
	        button2.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
                    gpsDialog.dismiss();
		        }
	        });
	        gpsDialog.show();
	        final ImageView satellite = gpsDialog.findViewById(R.id.satellite_animation_holder);
	        // Starting the frame animation is posted so it runs after the dialog's views are
	        // attached and laid out.
	        satellite.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) satellite.getBackground()).start();
                }
            });
    		}	
    	// hints_pref is true once the user ticks "hide forever"; the calibration hint shows only
    	// while it is false, in magnet mode, and once per instance.
    	boolean showDialog = prefs.getBoolean("hints_pref", false);
    	if(!hintShown && compassControl.equals("Magnet") && !showDialog) {
   		   	hintShown = true;
    		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
   	        dialog.setCancelable(true);
   	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
   	        dialog.setContentView(R.layout.calibrate_compass_dialog);
   	        ((Button)dialog.findViewById(R.id.close_x)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
   	        DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
   	        CheckBox hintOff = dialog.findViewById(R.id.checkbox_hide_forever);
   	        hintOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               
             public void onCheckedChanged(CompoundButton buttonView,
                   boolean isChecked) {
               // Saved on every tick change, so unticking before closing brings the hint back next
               // time.
               prefs.edit().putBoolean("hints_pref", isChecked).commit();
             }
           });
   	        dialog.show();
           	// Background and width are applied after show(); the width is 92% of the screen, so
           	// 1080 px gives 993 px.
           	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  // this get rid of black square  
        	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    lp.width = (int) (width*.92);   // dialog window width is set in pixels
		    dialog.getWindow().setAttributes(lp);
    	}
    }
    

    public void showHelp(View view) {
    	// Help dialog sized to 86% of screen width and 80% of height; on a 1080 x 1920 screen that
    	// is 928 x 1536 px.
    	final Dialog helpDialog = new Dialog(this, R.style.ThemeDialogCustom);

        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.blue_dialog_one_button_scrollable_msg);
        ((TextView) helpDialog.findViewById(R.id.title)).setText(R.string.help);
        TextView msg = helpDialog.findViewById(R.id.msg);
        msg.setText(R.string.compass_help);
        // Lets the message scroll inside its TextView when the help text is longer than the
        // dialog.
        msg.setMovementMethod(new ScrollingMovementMethod());
    	
        final View button = helpDialog.findViewById(R.id.button1);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        	helpDialog.dismiss();
            }
        });
        helpDialog.show();
        

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams lp = helpDialog.getWindow().getAttributes();
		
        lp.width = (int) (metrics.widthPixels * .86);
        lp.height = (int) (metrics.heightPixels * .8);
            
        helpDialog.getWindow().setAttributes(lp);
    }

    /**
     * Click handler for the four switch labels; each view id maps to its explanation string, and
     * any other view shows nothing.
     */
    public void showInfoToast(View view) {
        int info;
        switch (view.getId()) {
            case R.id.heading_type_left:
                info = R.string.show_magnetic_heading;
                break;
            case R.id.heading_type_right:
                info = R.string.show_true_heading;
                break;
            case R.id.switch_compass_type_left:
                info = R.string.gps_break_compass;
                break;
            case R.id.switch_compass_type_right:
                info = R.string.magnetic_break_compass;
                break;
            default:
                return;
        }
        Main.showToast(this, info, Gravity.CENTER, 0,0);
    }


    public void showMagneticDeclinationInfo(View view) {
        // Shown near the bottom, lifted by 80 dp converted with GeoUnits.dpToPixels.
        Main.showToast(this, R.string.magnetic_declination_info, Gravity.BOTTOM, 0, GeoUnits.dpToPixels(80, this));

    }
    
    public void switchToGps() {
    	// this method switches to gps, so that if one or both of the magnetometer or
    	// accelerometer isn't available, the heading displayed will be based off the GPS
    	// heading data
    	SwitchCompat switchCompass = findViewById(R.id.switch_compass_type);
    	// When the switch was checked, unchecking fires its listener's GPS branch (saving the
    	// pref, hiding magnet views, unregistering sensors, showing the GPS directions); disabling
    	// it keeps magnet control from being picked again in this instance.
    	switchCompass.setChecked(false);
    	switchCompass.setEnabled(false);
	    // Saved here as well, because the listener doesn't run when the switch was already
	    // unchecked.
	    prefs.edit().putString("compass_control_pref", "GPS").commit();
		compassControl = "GPS";
        if (!warningShown) {
            Dialog dialog = new Dialog(Compass.this, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.blue_dialog_one_button);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.warning);
            ((TextView) dialog.findViewById(R.id.msg)).setText(R.string.unable_to_use_magnet);
            dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            warningShown = true;
        }
    }    
    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }
    

    /**
     * Exponential smoothing: each component moves 3% of the way toward the new sample, so output
     * 10 and input 20 give 10.3. The output array is updated in place and returned; with null
     * output the input array itself becomes the stored state.
     */
    protected float[] lowPassFilter( float[] input, float[] output ) {
        if ( output == null ) return input;
         
        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + 0.03f * (input[i] - output[i]);  //this value 0.03f determines the filter.
        }
        return output;
   }

    
    /**
     * Receives GPS updates: every update moves the position used for declination, and updates with
     * a bearing turn the dial only under GPS control.
     */
    public class GpsLocationListener implements LocationListener {
    
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();  
        	
        	// Bearings are tracked even in magnet mode, so switching to GPS animates from the last
        	// known bearing rather than from 0.
        	if (location.hasBearing()) {
        		lastBearing = bearing;
        		bearing = location.getBearing();
        		// The delta is not wrapped here; rotateCompass handles values beyond ±180.
        		float deltaAngle = bearing - lastBearing;
        		if(compassControl.equals("GPS")) {
        			rotateCompass(deltaAngle, lastBearing, bearing);
        			// Shows the bearing rounded, so 359.6 shows 360°.
        			degreesReport.setText(Math.round(bearing) + "" + "\u00b0");
        		}
        	}
        }


        @Override
        public void onProviderDisabled(String arg0) {       
        }

        @Override
        public void onProviderEnabled(String arg0) {   
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }	      
    }

        public void rotateCompass(float deltaDegrees, float startAngle, float endAngle) {
        	
        	// deltaDegrees is the change in heading
        	// startAngle is the starting orientation at which the animation starts from
        	// endAngle is the final position that the image should end up at
        	
           long timeControl = 800;
           // In magnet mode the first call swings the dial from 0 to -endAngle with overshoot over
           // 800 ms; the image turns opposite to the heading so its north mark points north.
           if (!rotating && !compassControl.equals("GPS")) {
        	   // first magnetometer reading: swing the compass into place
        	   if (compassControl.equals("Magnet")) {
        		   ImageView image = findViewById(R.id.compass);
        		   animation = new RotateAnimation(0.0f,
        				   -1 * endAngle,
        				   Animation.RELATIVE_TO_SELF, 0.5f,
        				   Animation.RELATIVE_TO_SELF,
        				   0.5f);
        		   animation.setInterpolator(new OvershootInterpolator());
        		   animation.setFillEnabled(true);
        		   animation.setFillAfter(true);
        		   animation.setDuration(800);
        		   image.startAnimation(animation);
        		   rotating = true;
        	   }
           }
           else if(!(Math.abs(deltaDegrees) >= 0) && !compassControl.equals("GPS")) {
        	   headings[1] =  headings[0];
           }
           else {
        	   // Magnet readings arrive continuously, so each animates for 45 ms; GPS bearings use
        	   // 800 ms.
        	   if(compassControl.equals("Magnet")) timeControl = 45;  // short animations for magnetometer readings

        		rotating = true;
        		ImageView image = findViewById(R.id.compass);
        		// Wrap past north going west: start 10, end 350 gives delta 340, and the animation
        		// runs from -10 to 360 % 340 - 10 = 10, a 20° turn the short way; 10 and -350 put
        		// the image at the same angle.
        		if(deltaDegrees > 180) {
        		animation = new RotateAnimation(-1 * startAngle, 
        				360.0f % (endAngle - startAngle) - startAngle, 
        				Animation.RELATIVE_TO_SELF, 0.5f, 
        				Animation.RELATIVE_TO_SELF,
        				0.5f); 
        		animation.setFillEnabled(true);   //sets the animation to animate a change in display
        		animation.setFillAfter(true);  // this keeps the compass image from snapping back to original position
        		animation.setDuration(timeControl);
        		image.startAnimation(animation); // start animation
        		}
        		
        		else if (deltaDegrees < -180) {
            		// Wrap past north going east: start 350, end 10 gives delta -340, and the
            		// animation runs from -(350 - 360) = 10 to -10, again 20° the short way.
            		animation = new RotateAnimation(-1 * (startAngle - 360), 
            				-1 * endAngle, 
            				Animation.RELATIVE_TO_SELF, 0.5f, 
            				Animation.RELATIVE_TO_SELF,
            				0.5f); 
            		animation.setFillEnabled(true);
            		animation.setFillAfter(true);  // this keeps the compass image from snapping back to original position
            		animation.setDuration(timeControl);
            		image.startAnimation(animation); // start animation
        		}
        		else {
            		// Deltas within ±180 rotate directly from -startAngle to -endAngle.
            		animation = new RotateAnimation(-1 * startAngle, 
            				-1 * endAngle, 
            				Animation.RELATIVE_TO_SELF, 0.5f, 
            				Animation.RELATIVE_TO_SELF,
            				0.5f); 
            		animation.setFillEnabled(true);
            		animation.setFillAfter(true);  // this keeps the compass image from snapping back to original position
            		animation.setDuration(timeControl);
            		image.startAnimation(animation); // start animation

        		}    
           }

        }
        
        /**
         * Scans every sensor the system reports for the rotation vector type, stopping at the
         * first match; static so any Context can use it.
         */
        public static boolean hasRotationSensor(Context context) {
            SensorManager localSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            boolean hasRotationSensor = false;
            for(Sensor s: localSensorManager.getSensorList(Sensor.TYPE_ALL)) {
                int type = s.getType();
                if(type == Sensor.TYPE_ROTATION_VECTOR) {
                    hasRotationSensor = true;
                    break;
                }
            }
            return hasRotationSensor;
        }


        /**
         * Each of the four labels gets half the width left after a 119 dp strip; if dpToPixels
         * gives 357 on a 1080 px parent, each label is (1080 - 357) / 2 = 361 px wide.
         */
        private void resizeHeadingViews(int parentWidth) {
            for (TextView view: headingViews) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = (parentWidth - GeoUnits.dpToPixels(119, this))/2;
                view.setLayoutParams(layoutParams);
            }

        }

        
}
