/*
 * Shows live GPS readings, each in a cell whose spinner hides once that cell has a value:
 * coordinates, altitude, fix time, horizontal accuracy, speed, heading and satellites used. Values
 * passed in the starting intent fill the cells at once. Later fixes from the GPS provider arrive
 * in onLocationChanged, which rounds, converts and formats them through formatDistance,
 * formatSpeed and updateCoordinateViews according to the unit and coordinate preferences.
 * Satellite counts come from a legacy status listener below API 24 and from a GNSS callback
 * otherwise. onResume registers location updates and the satellite listener, and onPause removes
 * both.
 */
package com.torlenex.android.ezgps.Activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.UTMCoord;
import gov.nasa.worldwind.util.EGM96;

import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public class GPSStats extends AppCompatActivity implements LocationListener {

	private TextView latView;
	private TextView lonView;
	private TextView altView;
	private TextView timeView;
	private TextView headingView;
	private TextView speedView;
	private TextView accuracyView;
	private TextView satsUsedView;
	private ProgressBar latProgress;
	private ProgressBar lonProgress;
	private ProgressBar accuracyProgress;
	private ProgressBar altProgress;
	private ProgressBar speedProgress;
	private ProgressBar headingProgress;
	private ProgressBar timeProgress;
	private ProgressBar usedProgress;
	/**
	 * -999 means the latitude or longitude is not known yet, and each display check compares
	 * against that exact value.
	 */
	private double latitude = -999;
	private double longitude = -999;
	/**
	 * -9999 marks each of the remaining readings as not known yet, and every cell update first
	 * tests for it.
	 */
	private double altitude = -9999;
	private double speed = -9999;
	private double accuracy = -9999;
	private double verticalAccuracy = -9999;
	private double bearing = -9999;
	private long time = -9999;
	/**
	 * False until the first onResume ends, so that first resume keeps the values copied from the
	 * intent, while later resumes and pull-to-refresh blank the cells.
	 */
	private boolean resumed = false;
	/**
	 * Holds "us", "si" or "nautic" from the unit_pref key; any value other than "us" or "si" is
	 * treated as nautical.
	 */
	private String unitPref = "si";
	/**
	 * Holds "deg", "degmin", "degminsec" or "utm" from the coordinate_pref key; any other value
	 * leaves the coordinate cells unchanged.
	 */
	private String coordPref = "deg";
	private SharedPreferences prefs;
	/**
	 * Only one of these two is created, chosen by API level in onCreate, and onResume and onPause
	 * branch on the same test so that they reach the one that exists.
	 */
	private GpsStatusListener gpsStatusListener;
	private GnssStatusCallback gnssStatusCallback;
	private EGM96 geoid;
	/**
	 * Kept so that a menu change of units or coordinate format can redraw the screen at once
	 * instead of waiting for a new fix.
	 */
	private Location lastLocation;
	private SwipeRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window.setNavigationBarColor only exists from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setNavigationBarColor(0xFF000000);
		}
		// The Geoid grid file is needed to get true altitude.
		try {
			// If the grid file fails to load, geoid stays null and the altitude stays unknown.
			geoid = new EGM96("assets/WW15MGH.DAC");
		} catch (IOException ignore) {
		}

		// Get the shared preferences for use throughout the activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		unitPref = prefs.getString("unit_pref", "si");
		coordPref = prefs.getString("coordinate_pref", "deg");

		// A window feature must be requested before the content view is set, so this call has to
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gps_stats_layout);

		// Tint the action bar.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ezBlue)));

		// Declare all the cell views.
		latView = findViewById(R.id.lat_val);
		lonView = findViewById(R.id.lon_val);
		speedView = findViewById(R.id.speed_val);
		altView = findViewById(R.id.alt_val);
		timeView = findViewById(R.id.time_val);
		headingView = findViewById(R.id.heading_val);
		accuracyView = findViewById(R.id.h_accuracy_val);
		satsUsedView = findViewById(R.id.sat_used_val);

		// Get all the progress bar references.
		latProgress = findViewById(R.id.lat_progress);
		lonProgress = findViewById(R.id.lon_progress);
		accuracyProgress = findViewById(R.id.accuracy_progress);
		altProgress = findViewById(R.id.alt_progress);
		speedProgress = findViewById(R.id.speed_progress);
		headingProgress = findViewById(R.id.heading_progress);
		timeProgress = findViewById(R.id.time_progress);
		usedProgress = findViewById(R.id.used_progress);

		//For Lollipop, no need to adjust the color of the progress bars
		if (Build.VERSION.SDK_INT < 21) {
			// Tints every spinner with the app colour on devices older than API 21.
			for (ProgressBar progress : new ProgressBar[]{latProgress, lonProgress, accuracyProgress, altProgress, speedProgress, headingProgress, timeProgress, usedProgress}) {
				progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ezBlue), PorterDuff.Mode.SRC_IN);
			}
		}

		// Show the data passed in the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			latitude = extras.getDouble("myLatitude", -999);
			// check for uninitialized values
			longitude = extras.getDouble("myLongitude", -999);
			// The coordinates are drawn only when both are present, because updateCoordinateViews
			// always writes both cells.
			if (latitude != -999 && longitude != -999) {
				updateCoordinateViews();
			}

			altitude = extras.getDouble("myAltitude", -9999);
			// check for uninitialized values
			if (altitude != -9999) {
				verticalAccuracy = extras.getDouble("myVerticalAccuracy", -9999);
				String altString, vertString;
				if (verticalAccuracy != -9999) {
					// Rounds to whole metres, e.g. 3.6 becomes 4, which formatDistance then shows
					// as 4.0 m in si.
					verticalAccuracy = (int) Math.round(verticalAccuracy);
					// The altitude drops its unit when the accuracy follows, giving e.g. "120.4
					// +/-4.0 m".
					altString = formatDistance(altitude, false);
					vertString = "  +/-" + formatDistance(verticalAccuracy, true);
				} else {
					altString = formatDistance(altitude, true);
					vertString = "";
				}

				altView.setText(altString + vertString);
				altProgress.setVisibility(View.GONE);
			}

			long time = extras.getLong("myTime", -9999);
			// check for uninitialized values
			if (time != -9999) {
				Date date = new Date(time);
				DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				String dateString = df.format(date);
				timeView.setText(dateString);
				timeProgress.setVisibility(View.GONE);
			}

			double accuracy = extras.getDouble("myAccuracy", -9999);
			// check for uninitialized values
			if (accuracy != -9999) {
	
				String accuracyString = "+/- " + formatDistance(accuracy, true);
				accuracyView.setText(accuracyString);
				accuracyProgress.setVisibility(View.GONE);
			}

			double speed = extras.getDouble("mySpeed", -9999);
			// check for uninitialized values
			if (speed != -9999) {
				String speedString = formatSpeed(speed);
				speedView.setText(speedString);
				speedProgress.setVisibility(View.GONE);
			}

			double bearing = extras.getDouble("myHeading", -9999);
			// check for uninitialized values
			if (bearing != -9999) {
				// Keeps one decimal, e.g. 123.456 becomes Math.round(1234.56) = 1235, so the cell
				// shows 123.5°.
				bearing = Math.round(bearing * 10) / 10.0;
				headingView.setText(bearing + "\u00B0");
				headingProgress.setVisibility(View.GONE);
			}
			// A missing count defaults to 0, so an intent without satellite data still shows "0 /
			// 0" and hides the spinner.
			int totalSats = extras.getInt("mySatCount", 0);
			int satsUsed = extras.getInt("mySatsUsed", 0);
			satsUsedView.setText(satsUsed + " / " + totalSats);
			usedProgress.setVisibility(View.GONE);
		}
		
		// Use different methods to show satellites, depending on the Android version.
		if (Build.VERSION.SDK_INT < 24) {
			gpsStatusListener = new GpsStatusListener(this);
		} else {
			gnssStatusCallback = new GnssStatusCallback(this);
		}
		
		
		ExtendedFloatingActionButton satButton = findViewById(R.id.fab_positions);
		satButton.extend();

		satButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts an Activity showing satellite positions.

				Intent intent = new Intent(GPSStats.this, SatellitePositionsHost.class);
				startActivity(intent);
			}
		});
		
		final ExtendedFloatingActionButton graphButton = findViewById(R.id.fab_graph);
		graphButton.extend();

		graphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts an Activity showing the satellite graph.

				Intent intent = new Intent(GPSStats.this, SatelliteGraph.class);
				startActivity(intent);
			}
		});

		// Pulling to refresh clears the shown values until new GPS data arrives.
		refreshLayout = findViewById(R.id.swiperefresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Does nothing before the first resume, so values copied from the intent are not
				// wiped.
				if (resumed) {
					for (ProgressBar progress : new ProgressBar[]{latProgress, lonProgress, accuracyProgress, altProgress, speedProgress, headingProgress, timeProgress, usedProgress}) {
						progress.setVisibility(View.VISIBLE);
					}
					for (TextView val : new TextView[]{latView, lonView, altView, timeView, headingView, speedView, accuracyView, satsUsedView}) {
						val.setText("");
					}

				}
			}
		});

		// Once laid out, adjust the bottom margin of the last report holder.
		final RelativeLayout contentHolder = findViewById(R.id.content_holder);
		final View lastReportHolder = findViewById(R.id.last_report_holder);
		final View bottomViewHigher = findViewById(R.id.bottom_view_higher);
		final View reportsHolder = findViewById(R.id.reports_holder);

		ViewTreeObserver vto = contentHolder.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int contentBottom = contentHolder.getBottom();
				int lastReportBottom = lastReportHolder.getBottom();
				LinearLayout.LayoutParams lastReportLayoutParams = (LinearLayout.LayoutParams) lastReportHolder.getLayoutParams();
				// The gap below the last report plus 12 dp; e.g. with content bottom 1000, report
				// bottom 800 and 12 dp converting to 36 px, the margin is 236.
				int margin = contentBottom - lastReportBottom + GeoUnits.dpToPixels(12.0f, GPSStats.this);
				int reportHeight = contentBottom - bottomViewHigher.getTop();
				// When the space between the reports and the lower view is smaller than that
				// view's height to the content bottom, that gap's size plus 30 dp is added so the
				// last report can scroll clear.
				if (bottomViewHigher.getTop() - reportsHolder.getBottom() < reportHeight) {
					margin += Math.abs(bottomViewHigher.getTop() - reportsHolder.getBottom()) + GeoUnits.dpToPixels(30.0f, GPSStats.this);
				}

				lastReportLayoutParams.setMargins(lastReportLayoutParams.leftMargin, lastReportLayoutParams.topMargin, lastReportLayoutParams.rightMargin, margin);
				lastReportHolder.setLayoutParams(lastReportLayoutParams);

				// The listener removes itself so the margin is set once, after the first layout
				// pass; removeOnGlobalLayoutListener exists from API 16.
				ViewTreeObserver obs = contentHolder.getViewTreeObserver();
				if (obs.isAlive()) {
					if (Build.VERSION.SDK_INT >= 16) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stats_menu, menu);

		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null fix leaves every cell and the stored last location unchanged.
		if (location == null) {
			return;
		}
		lastLocation = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		LatLon position = LatLon.fromDegrees(latitude, longitude);
		// Geoid height at this position, used below to turn the GPS ellipsoid height into height
		// above the EGM96 geoid; it is 0 when the grid did not load.
		double geoidOffset = geoid == null ? 0 : geoid.getOffset(position.getLatitude(), position.getLongitude());

		// Rounds to six decimals, e.g. 47.1234567 becomes 47.123457.
		latitude = Math.round(latitude * 1e6) / 1e6;
		longitude = Math.round(longitude * 1e6) / 1e6;

		// Altitude is stored only while the geoid grid is loaded, so without the grid the altitude
		// cell keeps its spinner.
		if (location.hasAltitude() && geoid != null)
		altitude = location.getAltitude();
		if (location.hasAccuracy())
		accuracy = location.getAccuracy();
		if (location.hasSpeed())
		speed = location.getSpeed();
		if (location.hasBearing()) {
			bearing = location.getBearing();
		} else {
			headingView.setText("---");
			headingProgress.setVisibility(View.GONE);
		}
		time = location.getTime();
		// Vertical accuracy is only available from API 26, so older devices show the altitude
		// alone.
		if (Build.VERSION.SDK_INT >= 26) {
			if (location.hasVerticalAccuracy())
			verticalAccuracy = location.getVerticalAccuracyMeters();
		}

		updateCoordinateViews();

		if (altitude != -9999) {
			String altString, vertString;
			if (verticalAccuracy != -9999) {
				verticalAccuracy = (int) Math.round(verticalAccuracy);
				// E.g. an ellipsoid height of 150 m with a geoid offset of -30 m shows 180.0 m.
				altString = formatDistance(altitude - geoidOffset, false);
				vertString = "  +/-" + formatDistance(verticalAccuracy, true);
			} else {
				altString = formatDistance(altitude - geoidOffset, true);
				vertString = "";
			}
			altView.setText(altString + vertString);
			altProgress.setVisibility(View.GONE);
		}

		if (time != -9999) {
			Date date = new Date(time);
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			String dateString = df.format(date);
			timeView.setText(dateString);
			timeProgress.setVisibility(View.GONE);
		}

		if (accuracy != -9999) {
			String accuracyString = "+/- " + formatDistance(accuracy, true);
			accuracyView.setText(accuracyString);
			accuracyProgress.setVisibility(View.GONE);
		}

		if (speed != -9999) {

			String speedString = formatSpeed(speed);
			speedView.setText(speedString);
			speedProgress.setVisibility(View.GONE);
		}

		if (bearing != -9999) {
			bearing = Math.round(bearing * 10) / 10.0;
			headingView.setText(bearing + "\u00B0");
			headingProgress.setVisibility(View.GONE);
		}
		
		// Ends the pull-to-refresh spinner as soon as fresh data has been drawn.
		if (refreshLayout != null && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Guards against a menu tap arriving before prefs has been set.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		switch (item.getItemId()) {
		case R.id.text_message_location:
			Main.shareLocation(1, latitude, longitude, this);
			break;
		case R.id.email_location:
			Main.shareLocation(0, latitude, longitude, this);
			break;

		case R.id.utm:
			// commit writes the preference synchronously, and the field is set as well, so the
			// redraw below uses the new format without rereading prefs.
			prefs.edit().putString("coordinate_pref", "utm").commit();
			coordPref = "utm";
			break;

		case R.id.degminsec:
			prefs.edit().putString("coordinate_pref", "degminsec").commit();
			coordPref = "degminsec";
			break;

		case R.id.degmin:
			prefs.edit().putString("coordinate_pref", "degmin").commit();
			coordPref = "degmin";
			break;

		case R.id.degrees:
			prefs.edit().putString("coordinate_pref", "deg").commit();
			coordPref = "deg";
			break;

		case R.id.us:
			prefs.edit().putString("unit_pref", "us").commit();
			unitPref = "us";
			break;

		case R.id.si:
			prefs.edit().putString("unit_pref", "si").commit();
			unitPref = "si";
			break;

		case R.id.nautic:
			prefs.edit().putString("unit_pref", "nautic").commit();
			unitPref = "nautic";
			break;
		}

		// Redraws the cells from the last fix in the newly chosen units or format.
		if (lastLocation != null) {
			onLocationChanged(lastLocation);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		// Removes the satellite listener that onResume added and stops location updates, so no
		// callbacks reach the activity while it is paused.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (Build.VERSION.SDK_INT < 24) {
			lm.removeGpsStatusListener(gpsStatusListener);
		} else {
			lm.unregisterGnssStatusCallback(gnssStatusCallback);
        }

		lm.removeUpdates(this);
		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();
		// Reload the unit and coordinate preferences.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Rereads both preferences because another screen may have changed them while this one was
		// paused.
		unitPref = prefs.getString("unit_pref", "si");
		coordPref = prefs.getString("coordinate_pref", "deg");
		
        //If we are once again in view, clear any lingering old values while we wait for new ones.
		if (resumed) {
			for (ProgressBar progress : new ProgressBar[]{latProgress, lonProgress, accuracyProgress, altProgress, speedProgress, headingProgress, timeProgress, usedProgress}) {
				progress.setVisibility(View.VISIBLE);
			}
			for (TextView val : new TextView[]{latView, lonView, altView, timeView, headingView, speedView, accuracyView, satsUsedView}) {
				val.setText("");
			}
		}

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the provider
			// delivers.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
			if (Build.VERSION.SDK_INT < 24) {
				lm.addGpsStatusListener(gpsStatusListener);
			} else {
				lm.registerGnssStatusCallback(gnssStatusCallback);
			}

		} catch (SecurityException se) {
		}
		// Set even when registration fails, so later resumes and refreshes clear the cells.
		resumed = true;
	}

	/**
	 * Converts a metre value for display: feet for "us", metres rounded to one decimal otherwise,
	 * e.g. 12.34 becomes 12.3; useUnits false omits the suffix.
	 */
	String formatDistance(double value, boolean useUnits) {

		if (unitPref.equals("us")) {
			return useUnits ? GeoUnits.metersToFeet(value) + " ft" : String.valueOf(GeoUnits.metersToFeet(value));
		} else if (unitPref.equals("si")) {
			return useUnits ? (Math.round(value * 10) / 10.0) + " m" : String.valueOf(Math.round(value * 10) / 10.0);
		} else {
			return useUnits ? (Math.round(value * 10) / 10.0) + " m" : String.valueOf(Math.round(value * 10) / 10.0);
		}
	}

	/**
	 * Writes the latitude and longitude cells in the chosen coordinate format and hides their
	 * spinners.
	 */
	public void updateCoordinateViews() {

		// The latitude row and the longitude label are restored on every call because UTM mode
		// hides the one and renames the other.
		View latitudeHolder = findViewById(R.id.latitude_holder);
		latitudeHolder.setVisibility(View.VISIBLE);
		TextView lonLabelView = findViewById(R.id.lon_label);
		lonLabelView.setText(getString(R.string.longitude));

		String N = getString(R.string.north_prespace);
		String S = getString(R.string.south_prespace);
		String E = getString(R.string.east_prespace);
		String W = getString(R.string.west_prespace);

		if (coordPref.equals("deg")) {
			// E.g. latitude -33.5 shows as 33.5° followed by the south string.
			String Q1 = latitude >= 0 ? N : S;
			this.latView.setText((Math.abs(latitude) + "\u00B0" + Q1));
			latProgress.setVisibility(View.GONE);

			String Q2 = longitude >= 0 ? E : W;
			setParentHeight(lonView, 30);
			lonView.setText(Math.abs(longitude) + "\u00B0" + Q2);
			lonProgress.setVisibility(View.GONE);

		} else if (coordPref.equals("degmin")) {
			// Location.convert gives colon-separated text such as "-33:30.00000", keeping the sign
			// instead of a hemisphere letter.
			this.latView.setText(Location.convert(latitude, Location.FORMAT_MINUTES));
			latProgress.setVisibility(View.GONE);
			setParentHeight(lonView, 30);
			lonView.setText(Location.convert(longitude, Location.FORMAT_MINUTES));
			lonProgress.setVisibility(View.GONE);

		} else if (coordPref.equals("degminsec")) {
			this.latView.setText(Location.convert(latitude, Location.FORMAT_SECONDS));
			latProgress.setVisibility(View.GONE);
			setParentHeight(lonView, 30);
			lonView.setText(Location.convert(longitude, Location.FORMAT_SECONDS));
			lonProgress.setVisibility(View.GONE);

		} else if (coordPref.equals("utm")) {
			// UTM fits into the longitude cell alone, so the latitude row is hidden.
			latitudeHolder.setVisibility(View.INVISIBLE);
			lonProgress.setVisibility(View.GONE);
			lonLabelView.setText("UTM");
			// The cell is raised to 60 dp to fit the UTM text, and the other formats set it back
			// to 30 dp.
			setParentHeight(lonView, 60);
			showUtmCoordinates(latitude, longitude, lonView);
		}
	}

	/**
	 * Converts metres per second to mi/h for "us", km/h for "si" and knots for any other
	 * preference.
	 */
	private String formatSpeed(double valueInMps) {

		String speedString;

		if (unitPref.equals("us")) {
			speedString = String.valueOf(GeoUnits.mpsToMph(valueInMps)) + " mi/h";
		} else if (unitPref.equals("si")) {
			speedString = String.valueOf(GeoUnits.mpsToKmh(valueInMps)) + " km/h";
		} else {
			speedString = String.valueOf(GeoUnits.mpsToKnots(valueInMps)) + " knots";
		}

		return speedString;
	}

	/**
	 * Pre-API-24 path: on each satellite status event, counts the satellites in view and those
	 * used in the fix.
	 */
	private static class GpsStatusListener implements GpsStatus.Listener {

		/**
		 * Holds the activity weakly so the registered listener does not keep it reachable; events
		 * after it is gone are ignored.
		 */
		private WeakReference<GPSStats> activityRef;
		private LocationManager lm;
		private GpsStatus gs;

		private GpsStatusListener(GPSStats activity) {
			activityRef = new WeakReference<GPSStats>(activity);
			lm = (LocationManager) activityRef.get().getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		public void onGpsStatusChanged(int event) {
			GPSStats activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				try {

					// Get Satellite Data

					if (gs == null) {
						// The first call gets a new GpsStatus, and later calls pass the previous
						// one so it is refilled.
						gs = lm.getGpsStatus(null);
					} else {
						gs = lm.getGpsStatus(gs);
					}

					// Get all the satellite data from this event.
					Iterable<GpsSatellite> sats = gs.getSatellites();
					// Count the satellites in view and those used in the fix.
					int inViewCount = 0;
					int usedCount = 0;
					for (GpsSatellite sat : sats) {
						inViewCount++;
						if (sat.usedInFix()) {
							usedCount++;
						}
					}
					// Create and set the string for the number of used satellites.
					String satsUsedString = usedCount + " / " + inViewCount;
					activity.satsUsedView.setText(satsUsedString);
					activity.usedProgress.setVisibility(View.GONE);
				} catch (SecurityException se) {
				}
			}
		}

	}

	/**
	 * API 24 path doing the same counting as the legacy listener, but from a GnssStatus snapshot.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static class GnssStatusCallback extends GnssStatus.Callback {

		private WeakReference<GPSStats> activityRef;
		
		private GnssStatusCallback(GPSStats activity) {
			activityRef = new WeakReference<GPSStats>(activity);
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			GPSStats activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Every satellite listed in the status counts as in view, and each index is checked
			// for use in the fix.
			int len = status.getSatelliteCount();

			int inViewCount = len;
			int usedCount = 0;
			for (int i = 0; i < len; i++) {
				if (status.usedInFix(i)) {
					usedCount++;
				}
			}

			String satsUsedString = usedCount + " / " + inViewCount;
			activity.satsUsedView.setText(satsUsedString);
			activity.usedProgress.setVisibility(View.GONE);
		}

	}
	
	
	/**
	 * Converts the position to UTM with WorldWind and writes its text form into the given view.
	 */
	public void showUtmCoordinates(double latitude, double longitude, TextView showView) {
		Angle latAngle = Angle.fromDegrees(latitude);
		Angle lonAngle = Angle.fromDegrees(longitude);
		
		// The zone is worked out from this same position while the coordinate is converted.
		showView.setText(UTMCoord.fromLatLon(latAngle, lonAngle).toString());
	}
	
	
	/**
	 * The provider and status callbacks of LocationListener do nothing here.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Sets the parent cell's height in dp; the view's parent must be a RelativeLayout whose own
	 * layout params are LinearLayout params, or the casts fail.
	 */
	private void setParentHeight(View view, int dimension) {
		RelativeLayout holder = (RelativeLayout) view.getParent();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
		params.height = GeoUnits.dpToPixels(dimension, this);
		holder.setLayoutParams(params);
	}
}
