/*
 * Shows a single waypoint, a recorded trail or just the user's position on a Google Maps fragment.
 * Around the map it offers switchable base maps, a compass strip, a distance-and-bearing drafting
 * line, stored waypoints and imported KML/KMZ overlays. onCreate reads intent extras and
 * preferences to choose a start position. onMapReady then installs the base map and listeners, and
 * either adds the waypoint marker, if any, or starts a TrackLoadTask; onResume starts the GPS and
 * sensor updates that feed onLocationChanged and onSensorChanged. Three AsyncTasks read files or
 * the SQLite store off the UI thread through weak references to the activity. Every marker snippet
 * is a text part, then WAYPOINT_DELIMITER, then coordinates, which getInfoContents splits into two
 * lines.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.CustomViews.GoogleMapScaleBar.MapScaleView;
import com.torlenex.android.ezgps.CustomViews.LinearCompassView;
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
import com.torlenex.android.ezgps.RecordingService;
import com.torlenex.android.ezgps.WeatherOverlayController;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.MarkerAnimation;
import com.torlenex.android.ezgps.HeadingAnimation;
import com.torlenex.android.ezgps.MapItemRenderer;
import com.torlenex.android.ezgps.LocationReceiver;
import com.torlenex.android.ezgps.MapSelectDialog;
import com.torlenex.android.ezgps.TrailMapHost;
import com.torlenex.android.ezgps.TrailsDialog;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.GeoUtils;
import com.torlenex.android.ezgps.GenericTileProvider;
import com.torlenex.android.ezgps.NoaaChartTileProvider;
import com.torlenex.android.ezgps.ToporamaTileProvider;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as its own listener for camera, map-ready, info-window, polyline-click, sensor and GPS
 * callbacks; onMapReady and onResume register it, and onPause removes the location and sensor
 * registrations. TrailMapHost and LocationReceiver supply the overridden methods near the end of
 * the class, such as openTrail, addMapObject, refresh and currentLatLng, reached through the this
 * reference handed to TrailsDialog and MapSelectDialog.
 */
public class Map extends AppCompatActivity
implements GoogleMap.OnCameraIdleListener, GoogleMap.CancelableCallback,
com.google.android.gms.maps.OnMapReadyCallback, SensorEventListener,
GoogleMap.InfoWindowAdapter, GoogleMap.OnMapLoadedCallback, TrailMapHost,
LocationListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraMoveListener,
GoogleMap.OnPolylineClickListener, LocationReceiver {
	/**
	 * Request code that ties the document picker result in onActivityResult back to
	 * launchFilePicker; results with any other code go only to super.
	 */
	private static final int REQUEST_CODE_OPEN_FILE_KML_GPX = 459;
	/**
	 * Separator placed inside marker snippets between a text part (date, source label or
	 * start/finish text) and the coordinate text. getInfoContents and every refresh*Label method
	 * split on it, so it must not occur inside either part; String.split treats it as a regular
	 * expression.
	 */
	private static final String WAYPOINT_DELIMITER = "Rr_17xY_";
	private ArrayList<Marker> polylineMarkers; // Start and end markers of loaded lines
	private ArrayList<Polyline> trackPolylines; // For polyline removal
	private ArrayList<PolylineEntry> polylineEntries;// For tracking marker-polyline pairs
	/**
	 * Names of trails opened through openTrail; containsLoadedName keeps duplicates out, and
	 * clearOverlays empties it only together with trackPolylines.
	 */
	private ArrayList<String> loadedNames;
	private TrailsDialog trailsDialog;
	/**
	 * Red line and wider black outline of the shown trail, created by TrackLoadTask.onPostExecute;
	 * onLocationChanged takes a non-null trackLine as the sign that the loader has finished and
	 * trackPoints may be appended to.
	 */
	private Polyline trackLine;
	private Polyline trackOutline;
	/**
	 * Start and finish markers of the shown trail; refreshTrackMarkerLabels rewrites their
	 * coordinate text after a format change.
	 */
	private Marker startMarker;
	private Marker finishMarker;
	private View rootView;
	/**
	 * Points of the shown trail, filled on the TrackLoadTask background thread and then extended
	 * on the UI thread with each live fix while that trail is still being recorded. trackAltitudes
	 * gets one entry per stored row only, not per live fix.
	 */
	private ArrayList<LatLng> trackPoints;
	/**
	 * Markers for stored waypoints, added one at a time by MarkerBatchRunnable; showHideMarkers
	 * toggles their visibility and reloads them only while the list is empty.
	 */
	private ArrayList<Marker> markers;
	/**
	 * Point markers from imported KML files, created lazily by KmlLoadTask.addPointMarker and kept
	 * so refreshKmlMarkerLabels can rewrite their coordinates.
	 */
	private ArrayList<Marker> kmlMarkers;
	private TextView headerText;
	private TextView draftingReport;
	/**
	 * Sensor handles looked up once in onCreate; rotationSensor stays null unless Compass reports
	 * a rotation-vector sensor, and onResume chooses between it and the accelerometer/magnetometer
	 * pair.
	 */
	public SensorManager sensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;
	public Sensor rotationSensor;
	/**
	 * True only when onResume registered the rotation-vector sensor successfully; onSensorChanged
	 * uses it to pick its processing path.
	 */
	public boolean rotationSensorOn = false;
	/**
	 * Heading pair: index 1 receives each new reading and index 0 is set to the same value when
	 * the computation ends. The rotation-vector path stores degrees, while the
	 * accelerometer/magnetometer path stores radians in the range 0 to 2π.
	 */
	public Float[] headings = new Float[2];
	private WeatherOverlayController weatherOverlay;
	/**
	 * Smoothed sensor readings; null until the first event, when lowPassFilter adopts the raw
	 * array as its starting state.
	 */
	public float[] accelerometerValues;
	public float[] magnetometerValues;
	/**
	 * Latest rotation-vector event values, replaced by a clone on every such event.
	 */
	public float[] rotationVectorValues = new float[5];
	/**
	 * Set when both accelerometer and magnetometer registrations succeed in onResume; if it and
	 * rotationSensorOn are both false, the compass view is hidden.
	 */
	private boolean sensorsOn = false;
	private SharedPreferences preferences;
	private Marker waypointMarker;
	/**
	 * -999 marks that no waypoint was passed. No real latitude or longitude can take that value,
	 * so comparisons with -999.0 are exact checks for absence.
	 */
	private double waypointLat = -999;
	private double waypointLon = -999;
	/**
	 * Creation time of the passed waypoint in milliseconds since the epoch, shown in the header
	 * and in the waypoint marker's snippet.
	 */
	private long waypointDate = 0;
	private String waypointName;
	/**
	 * Marker for the device position, created on the first fix after the map is ready and then
	 * moved or animated on later fixes.
	 */
	private Marker locationMarker;
	/**
	 * Taken from the mapTrack extra; true switches to trail mode: a summary header, TrackLoadTask,
	 * and live appending of fixes while that trail is recording.
	 */
	private boolean showingTrack = false;
	private ArrayList<Integer> trackAltitudes;
	/**
	 * Points with the highest and lowest stored altitude, set by TrackLoadTask; on ties the later
	 * row wins because the comparisons use >= and <=.
	 */
	private LatLng maxAltitudePoint;
	private LatLng minAltitudePoint;
	/**
	 * Latest fix, or -999 until one arrives through the intent extras or onLocationChanged;
	 * drafting, sharing, auto-centering and currentLatLng all read these.
	 */
	private double myLatitude = -999;
	private double myLongitude = -999;
	/**
	 * Set by handleAutoCentering and cleared by any touch on dummy_view; while true, each fix pans
	 * the camera to the new position.
	 */
	private boolean autoCentering = false;
	/**
	 * Bearing of the previous fix that had one; it is the start angle of the next marker heading
	 * animation.
	 */
	private float lastBearing = 0;
	/**
	 * Position at the end of the previous onLocationChanged call; animateLocationMarker only
	 * animates once these are no longer -999.
	 */
	private double previousLatitude = -999;
	private double previousLongitude = -999;
	private ProgressBar loadingBar;
	/**
	 * Null until onMapReady and again after onDestroy; most methods and task callbacks return
	 * early while it is null.
	 */
	private GoogleMap googleMap;
	/**
	 * Initial camera zoom. onCreate sets it to 16 for a passed waypoint, to 17 for a known fix or
	 * to the rounded saved zoom, and onMapReady lowers it to 5 when no position is known.
	 */
	private int zoomLevel = 14;
	private SupportMapFragment mapFragment;
	/**
	 * Two-point list for the drafting line, with the current fix first and the camera target
	 * second; it is rebuilt on every camera move.
	 */
	private ArrayList<LatLng> draftingPoints;
	private Polyline draftingLine;
	/**
	 * One of deg, degmin, degminsec or utm; any other value falls into the decimal-degree branch
	 * of formatCoordinate.
	 */
	private String coordinateFormat = "deg";
	/**
	 * Previous marker movement animation; its latitude and longitude fields become the start point
	 * of the next one, so consecutive moves chain together.
	 */
	private MarkerAnimation locationAnimation;
	private KmlLoadTask kmlLoadTask;
	/**
	 * Stationary and moving location icons, built in onMapReady before googleMap is assigned.
	 */
	private com.google.android.gms.maps.model.BitmapDescriptor arrowIcon;
	private com.google.android.gms.maps.model.BitmapDescriptor movingArrowIcon;
	private TrackLoadTask trackLoadTask;
	private WaypointLoadTask waypointLoadTask;
	private LinearCompassView compassView;
	private String latLabel;
	private String lonLabel;
	private LatLng defaultLocation;
	private MapScaleView scaleBar;
	private Context activityContext;
	private RelativeLayout progressOverlay;
	private TileOverlay tileOverlay;
	/**
	 * Base map URL templates used by applyMapType for types 5 to 13. The tile templates carry {z},
	 * {x} and {y} placeholders, in an order that differs between templates. The Toporama and chart
	 * strings instead end in an open bounding-box parameter and go to their own tile provider
	 * classes.
	 */
	private String topoTileUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
	private String osmTileUrl = "http://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
	private String cyclosmTileUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
	private String wikimediaTileUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
	private String opentopomapTileUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
	private String toporamaWmsUrl = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=";
	private String usgsTileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
	private String noaaChartUrl = "https://gis.charttools.noaa.gov/arcgis/rest/services/MCS/ENCOnline/MapServer/exts/MaritimeChartService/MapServer/export?dpi=96&transparent=true&format=png24&layers=show%3A0%2C1%2C2%2C3%2C4%2C5%2C6%2C7&bbox=";
	private String natGeoTileUrl = "https://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/{z}/{y}/{x}";
	// 0 = north up, 1 = user's heading up
	private int headingMode = 0;
	private long fixCount = 0; // Counter used in tracking mode to reduce how often we update points

	/**
	 * Builds the UI, chooses the start position and zoom from intent extras and preferences, fills
	 * the header, and requests the map asynchronously. The map itself is usable only once
	 * onMapReady has run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		activityContext = this;
		compassView = findViewById(R.id.compass);
		preferences = PreferenceManager.getDefaultSharedPreferences(activityContext);

		scaleBar = findViewById(R.id.scale_bar);
		scaleBar.initialize();
		draftingReport = findViewById(R.id.drafting_report);

		View layersButton = findViewById(R.id.map_layers_button);
		// The layers button opens a popup whose items mirror the map-type entries of the options
		// menu; both write the chosen type to the map_type preference that onMapReady restores.
		PopupMenu popup = new PopupMenu(this, layersButton);
		popup.inflate(R.menu.map_layers_context_menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Before onMapReady there is no map to change, so the item is consumed without
				// effect.
				if (googleMap == null) {
					return true;
				}

				if(preferences == null){
					preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				}
				switch (item.getItemId()) {
				// Types 1 to 4 are the built-in GoogleMap types: normal, satellite, terrain and
				// hybrid. Switching to one removes any custom tile overlay and clears the
				// attribution through type -1.
				case R.id.satellite_view:
					if (tileOverlay != null) {
						tileOverlay.remove();
						tileOverlay = null;
					}
					setCreditsForMapType(-1);
					googleMap.setMapType(2);
					preferences.edit().putInt("map_type", 2).commit();
					return true;
				case R.id.terrain_view:
					if (tileOverlay != null) {
						tileOverlay.remove();
						tileOverlay = null;
					}
					setCreditsForMapType(-1);
					googleMap.setMapType(3);
					preferences.edit().putInt("map_type", 3).commit();
					return true;
				case R.id.street_map:
					if (tileOverlay != null) {
						tileOverlay.remove();
						tileOverlay = null;
					}
					setCreditsForMapType(-1);
					googleMap.setMapType(1);
					preferences.edit().putInt("map_type", 1).commit();
					return true;
				case R.id.hybrid_view:
					if (tileOverlay != null) {
						tileOverlay.remove();
						tileOverlay = null;
					}
					setCreditsForMapType(-1);
					googleMap.setMapType(4);
					preferences.edit().putInt("map_type", 4).commit();
					return true;
				// Types 5 to 13 are tile overlays set up by applyMapType, which also sets their
				// credits.
				case R.id.worldtopomap:
					applyMapType(5);
					preferences.edit().putInt("map_type", 5).commit();
					return true;
				case R.id.openstreetmap:
					applyMapType(6);
					preferences.edit().putInt("map_type", 6).commit();
					return true;
				case R.id.hikebikemap:
					applyMapType(7);
					preferences.edit().putInt("map_type", 7).commit();
					return true;
				case R.id.world_atlas:
					applyMapType(8);
					preferences.edit().putInt("map_type", 8).commit();
					return true;
				case R.id.opentopomap:
					applyMapType(9);
					preferences.edit().putInt("map_type", 9).commit();
					return true;
				case R.id.canada_toporama:
					applyMapType(10);
					preferences.edit().putInt("map_type", 10).commit();
					return true;
				case R.id.usgs:
					applyMapType(11);
					preferences.edit().putInt("map_type", 11).commit();
					return true;
				case R.id.noaa:
					applyMapType(12);
					preferences.edit().putInt("map_type", 12).commit();
					return true;
				case R.id.national_geographic:
					applyMapType(13);
					preferences.edit().putInt("map_type", 13).commit();
					return true;
				// Opens MapSelectDialog with what is on screen. It passes a summary of the shown
				// trail when trackTableName is set and the passed waypoint, with altitude 0.0,
				// when waypointName is set; either may be null.
				case R.id.vector_maps:
					TrackList.Track trackInfo = null;
					if( trackTableName != null ) {
						trackInfo = loadTrackSummary( trackTableName );
					}
					LocationList.Waypoint waypoint = null;
					if( waypointName != null ) {
						waypoint = new LocationList.Waypoint( waypointName, waypointDate, waypointLat, waypointLon, 0.0 );
					}
					MapSelectDialog frag = new MapSelectDialog(Map.this, R.style.ThemeDialogCustom, waypoint , trackInfo );
					frag.show();
					return true;
				default:
					return true;
				}
			}
		});

		layersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.show();
			}
		});

		// Prefixed to formatted coordinates in every non-UTM marker snippet.
		latLabel = getString(R.string.latitude) + ": ";
		lonLabel = getString(R.string.longitude) + ": ";

		rootView = findViewById(R.id.root);
		loadingBar = findViewById(R.id.progress_circle);
		// Below API 21 the spinner is tinted through its indeterminate drawable's colour filter.
		if(Build.VERSION.SDK_INT < 21 ) {
			loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ezBlue),
				PorterDuff.Mode.SRC_IN);
		}

		// Returning false does not consume the touch, so it is still handled as usual. Any touch
		// on this view turns auto-centering off, so a manual pan is not undone by the next fix.
		findViewById(R.id.dummy_view).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				autoCentering = false;
				return false;
			}
		});
		markers = new ArrayList<Marker>();

		// Get info passed in from the calling activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing extras bundle is replaced by an empty one, so every lookup below falls back to
		// its default.
		if (extras == null){
			extras = new Bundle();
		}

		coordinateFormat = preferences.getString("coordinate_pref", "deg");
		String unitpref = preferences.getString("unit_pref", "si");
		headerText = findViewById(R.id.header);
		showingTrack = extras.getBoolean("mapTrack", false);
		myLatitude = extras.getDouble("myLatitude", -999.0);
		myLongitude = extras.getDouble("myLongitude", -999.0);
		showWeatherOnStart = extras.getBoolean("show_weather", false);
		defaultLocation = new LatLng(0, 0);

		// Without a trail the start position is chosen in this order: the passed waypoint, then
		// the camera saved in onPause, then the fix passed as extras, then (0,0), which onMapReady
		// treats as unknown. For example, a saved zoom of 14.6 becomes zoomLevel 15.
		if (!showingTrack) {
			waypointLat = extras.getDouble("waypointLat", -999.0);
			waypointLon = extras.getDouble("waypointLon", -999.0);

			if (waypointLat != -999.0) {
				defaultLocation = new LatLng(waypointLat, waypointLon);
				zoomLevel = 16;
			} else {
				// Saved as floats; near latitude 45 a float's step is about 3.8e-6 degrees, well
				// under a metre.
				double lastLat = preferences.getFloat("latitude_onpause", -999.0F);
				double lastLon = preferences.getFloat("longitude_onpause", -999.0F);
				double lastZoom = preferences.getFloat("zoom_onpause", 0);

				if (lastLat != -999.0) {
					defaultLocation = new LatLng(lastLat, lastLon);
					zoomLevel = (int) Math.round(lastZoom);
				} else if (myLatitude != -999.0) {
					defaultLocation = new LatLng(myLatitude, myLongitude);
					zoomLevel = 17;
				} else {
					defaultLocation = new LatLng(0, 0);
				}
			}

			waypointName = extras.getString("waypointName");
			waypointDate = extras.getLong("waypointDate", 0);

			if (waypointName == null) { // No waypoint was passed in; hide the header
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerText
						.getLayoutParams();
				params.height = 0;
				headerText.setLayoutParams(params);
			} else {
				String date = DateFormat.getDateTimeInstance().format(
						new Date(waypointDate));
				String created = getString(R.string.created);

				headerText.setText(created + ": " + date);
				this.getSupportActionBar().setTitle(waypointName);
			}

		} else { // showing the recorded track
			// Trail mode creates the lists that TrackLoadTask will fill; they must exist before
			// onMapReady starts that task.
			trackPolylines = new ArrayList<Polyline>();
			trackPoints = new ArrayList<LatLng>();
			trackAltitudes = new ArrayList<Integer>();

			String trailName = extras.getString("trackName");
			trackTableName = extras.getString("tableName");
			long duration = extras.getLong("trackDuration", 0);
			long date = extras.getLong("trackDate", 0);
			double distance = extras.getDouble("trackDistance", 0);
			String sDate = DateFormat.getDateInstance(DateFormat.SHORT).format(
					new Date(date));
			// Duration is stored in milliseconds and formatDuration receives whole seconds, so
			// 5400000 ms becomes 5400 s.
			String sDuration = GeoUnits.formatDuration((int) (duration / 1000));
			String sDistance;

			// unitMode values 0, 1 and 2 stand for kilometres, statute miles and nautical miles.
			// Here any unit_pref other than si or us lands in the nautical branch, while onResume
			// maps unknown values to 0.
			if (unitpref.equals("si")) {
				unitMode = 0;
				sDistance = GeoUnits.metersToKilometers(distance) + " km";
			} else if (unitpref.equals("us")) {
				unitMode = 1;
				sDistance = GeoUnits.metersToMiles(distance) + " mi";
			} else {
				unitMode = 2;
				sDistance = GeoUnits.metersToNauticalMiles(distance) + " M";
			}

			String summary = sDate + " | " + sDistance + " | " + sDuration;

			headerText.setText(summary);
			this.getSupportActionBar().setTitle(trailName);
		}

		// A status other than 0 (ConnectionResult.SUCCESS) means Play services cannot serve maps.
		// The fragment is then never asked for its map, so googleMap stays null and map-dependent
		// actions do nothing.
		com.google.android.gms.common.GoogleApiAvailability client = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int status = client.isGooglePlayServicesAvailable(this);
		if (status != 0) {
			// Google Play Services is not available.
			if (client.isUserResolvableError(status)) {
				// 10 is the request code the resolution dialog reports back with.
				client.getErrorDialog(this, status, 10).show();
			}
		} else {
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			// onMapReady is called back later on the UI thread.
			mapFragment.getMapAsync(this);
		}

		loadedNames = new ArrayList<>();
		// Sensors are looked up once here; onResume registers them and onPause unregisters them.
		sensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (Compass.hasRotationSensor( this )) {
			rotationSensor = sensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
		}

		// Both heading slots start at 0, so readers never see a null Float before the first sensor
		// event.
		headings[1] = 0f;
		headings[0] = 0f;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview_map, menu);
		return true;
	}

	/**
	 * Cancels the three loaders and drops the map and context references. Tasks and already posted
	 * MarkerBatchRunnables check for a cleared googleMap or a collected activity and stop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (waypointLoadTask != null) {
			waypointLoadTask.cancel(true);
		}
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
		}
		if (kmlLoadTask != null) {
			kmlLoadTask.cancel(true);
		}
		if(googleMap != null) {
			googleMap.clear();
		}
		googleMap = null;
		mapFragment = null;
		activityContext = null;
	}

	/**
	 * Back first closes the waypoint progress overlay if one is shown; the activity is left only
	 * when no overlay is present.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressOverlay != null) {
				ViewGroup viewgroup = findViewById(R.id.root);
				viewgroup.removeView(progressOverlay);
				progressOverlay = null;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		// Handles each GPS fix: stores it, creates the location marker on the first fix, and moves
		// the camera according to autoCentering and headingMode. It then updates the marker's
		// icon, snippet and position and, in trail mode, extends the recorded line. The position
		// is stored before the map check, so currentLatLng and drafting work even before the map
		// is ready.
		myLatitude = location.getLatitude();
		myLongitude = location.getLongitude();
		if (googleMap == null) {
			return;
		}
		LatLng myLatLng = new LatLng(myLatitude, myLongitude);

		// The moving arrow is used only when the fix has a bearing and a positive speed; otherwise
		// the round icon from createLocationIcon is used.
		boolean hasBearing = location.hasBearing();
		float newBearing = location.getBearing();
		com.google.android.gms.maps.model.BitmapDescriptor nextIcon;
		if (hasBearing && location.getSpeed() > 0) {
			nextIcon = movingArrowIcon;
		} else {
			nextIcon = arrowIcon;
		}

		// Flat and anchored at its centre, so the icon lies on the map and rotates around the
		// position rather than facing the screen.
		if (locationMarker == null) {
			MarkerOptions options = new MarkerOptions();
			options.flat(true);
			options.icon(nextIcon);
			options.position(myLatLng);
			options.anchor(0.5f, 0.5f); // sets anchor to center of image
			options.rotation(newBearing);

			locationMarker = googleMap.addMarker(options);
		}

		// Pan the map if necessary
		if (autoCentering) {
			if (hasBearing) {
				// Heading-up mode turns the camera to the fix's bearing while recentring, in one
				// 2000 ms animation that matches the 2 s GPS interval requested in onResume.
				if (headingMode == 1) {
					// Get current camera position
					CameraPosition oldPos = googleMap.getCameraPosition();

					// Instantly move camera to new location, to give animateCamera something
					// to work with.
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(oldPos));

					//Now do an animated rotation of the camera
					CameraPosition.Builder positionBuilder = new CameraPosition.Builder(oldPos);
					positionBuilder.bearing(newBearing);
					positionBuilder.target(myLatLng);
					CameraPosition nextPosition = positionBuilder.build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextPosition), 2000, new GoogleMap.CancelableCallback(){

						@Override
						public void onFinish() {
							// Get current camera position
							CameraPosition pos = googleMap.getCameraPosition();
							// Instantly move camera to new location to prevent drifting
							googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
						}

						@Override
						public void onCancel() {}

					});
				} else {
					// Get current camera position
					CameraPosition oldPos = googleMap.getCameraPosition();

					// Instantly move camera to the current position, to give animateCamera something
					// to work with.
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(oldPos));

					// North-up mode only recentres; the bearing stays as the user left it.
					googleMap.animateCamera( CameraUpdateFactory.newLatLng(myLatLng), 2000, new GoogleMap.CancelableCallback(){

						@Override
						public void onFinish() {
							// Get current camera position
							CameraPosition pos = googleMap.getCameraPosition();
							// Instantly move camera to new location to prevent drifting
							googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
						}

						@Override
						public void onCancel() {}

					});
				}
			} else { // No bearing available
				// Get current camera position
				CameraPosition oldPos = googleMap.getCameraPosition();

				// Instantly move camera to the current position, to give animateCamera something
				// to work with.
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(oldPos));

				googleMap.animateCamera( CameraUpdateFactory.newLatLng(myLatLng), 2000, new GoogleMap.CancelableCallback(){

					@Override
					public void onFinish() {
						// Get current camera position
						CameraPosition pos = googleMap.getCameraPosition();
						// Instantly move camera to new location to prevent drifting
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
					}

					@Override
					public void onCancel() {}

				});
			}
		} else {
			// Even when not autocentering, if in Heading Up mode, we must still rotate the map's bearing
			if (headingMode == 1) {
				// Get current camera position
				CameraPosition oldPos = googleMap.getCameraPosition();

				//Now do an animated rotation of the camera
				CameraPosition.Builder positionBuilder = new CameraPosition.Builder(oldPos);
				positionBuilder.bearing(newBearing);
				CameraPosition nextPosition = positionBuilder.build();
				// Without auto-centering only the bearing changes, and the target stays where the
				// user put it.
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextPosition), 2000, null);

			}
		}

		if (locationMarker != null) {

			// The icon is set on every fix, so the marker switches between the moving and
			// stationary icons as speed and bearing come and go.
			locationMarker.setIcon(nextIcon);

			// Set locationMarker snippet (coordinates)
			String snippet;
			// The location snippet carries no WAYPOINT_DELIMITER, so getInfoContents shows it
			// whole in the first text line.
			if (!coordinateFormat.equals("utm")) {
				String lat = latLabel
						+ formatCoordinate(myLatitude, coordinateFormat)
						+ "\n";
				String lon = lonLabel
						+ formatCoordinate(myLongitude, coordinateFormat);
				snippet = lat + lon;
			} else {
				snippet = formatUtm(myLatitude, myLongitude);
			}

			String title = getString(R.string.my_location);
			locationMarker.setTitle(title);
			locationMarker.setSnippet(snippet);

			// Animate marker movement, if necessary
			if (hasBearing) {
				float startingRotation = lastBearing;

				// The raw difference decides whether the turn crosses north. For example, from 350
				// to 10 it is -340, which interpolateBearing turns into a target of 370, so the
				// marker turns 20 degrees clockwise instead of 340 back.
				float difference = newBearing - lastBearing;

				float nextBearing = interpolateBearing( difference, startingRotation, newBearing );

				animateLocationMarker(locationMarker, startingRotation, nextBearing, location); 
				// The unadjusted bearing is stored, so the next start angle stays within the 0 to
				// 360 range that the GPS reports.
				lastBearing = newBearing;
			} else {
				// Without a bearing the marker jumps straight to the new position, with no
				// animation.
				locationMarker.setPosition(myLatLng);
			}
		}

		// If necessary redraw trace
		if (showingTrack) {
			// Live appending happens only when the shown table is the one RecordingService is
			// currently writing and that service is running; otherwise the trail stays as loaded.
			if (trackTableName != null) {
				if (trackTableName.equals(RecordingService.currentTable)
						&& Main.isServiceRunning(RecordingService.class,
								getApplicationContext())) {
					if( googleMap != null) {
						// Until the loader has drawn the line, trackPoints belongs to its thread.
						if( trackPoints != null && trackLine != null) {
							// setPoints replaces the whole point list of both polylines, so each
							// fix resends the full trail.
							trackPoints.add(myLatLng);
							if( trackOutline != null ) {
								trackOutline.setPoints( trackPoints );
							}
							if( trackLine != null ) {
								trackLine.setPoints( trackPoints );
							}
						}
					}
					// fixCount is incremented after this test, so the summary is reloaded on the
					// 1st, 6th, 11th fix and so on, which is a database read every fifth fix.
					if( fixCount % 5 == 0) {
						refreshTrackSummary();
					}
				}
			}
		}
		// Kept as the start point for the next marker animation.
		previousLatitude = myLatitude;
		previousLongitude = myLongitude;
		fixCount++;
	}

	/**
	 * Handles the action-bar menu: sharing, north-up and heading-up, coordinate format, base map,
	 * KML import and distance units. Handled items still fall through to super at the end, and
	 * map-dependent items return through super straight away while the map is not ready.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		switch (item.getItemId()) {
		case R.id.email_location:
			Main.shareLocation(0, myLatitude, myLongitude, this);
			break;
		case R.id.text_message_location:
			Main.shareLocation(1, myLatitude, myLongitude, this);
			break;
		case R.id.north_up:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			headingMode = 0;

			// North-up is applied at once by resetting the bearing with no animation. Heading-up
			// below only sets the mode and takes effect with the next fix that has a bearing.
			CameraPosition none = googleMap.getCameraPosition();
			CameraPosition.Builder camBuilder = new CameraPosition.Builder(none);
			camBuilder.bearing( 0f ); // No rotation. North is up
			CameraPosition cam = camBuilder.build();
			googleMap.moveCamera( CameraUpdateFactory.newCameraPosition( cam ) );

			break;
		case R.id.heading_up:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			headingMode = 1;
			break;
		// Format changes are persisted first; refreshCoordinateLabels then rewrites every marker
		// snippet already on the map.
		case R.id.degrees:
			preferences.edit().putString("coordinate_pref", "deg").commit();
			coordinateFormat = "deg";
			refreshCoordinateLabels();
			break;
		case R.id.degmin:
			preferences.edit().putString("coordinate_pref", "degmin").commit();
			coordinateFormat = "degmin";
			refreshCoordinateLabels();
			break;
		case R.id.degminsec:
			preferences.edit().putString("coordinate_pref", "degminsec").commit();
			coordinateFormat = "degminsec";
			refreshCoordinateLabels();
			break;
		case R.id.utm:
			preferences.edit().putString("coordinate_pref", "utm").commit();
			coordinateFormat = "utm";
			refreshCoordinateLabels();
			break;
		case R.id.hikebikemap:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(7);
			preferences.edit().putInt("map_type", 7).commit();
			break;
		case R.id.worldtopomap:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(5);
			preferences.edit().putInt("map_type", 5).commit();
			break;
		case R.id.opentopomap:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(9);
			preferences.edit().putInt("map_type", 9).commit();
			break;
		case R.id.canada_toporama:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(10);
			preferences.edit().putInt("map_type", 10).commit();
			break;
		case R.id.usgs:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(11);
			preferences.edit().putInt("map_type", 11).commit();
			break;
		case R.id.noaa:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(12);
			preferences.edit().putInt("map_type", 12).commit();
			break;
		case R.id.world_atlas:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(8);
			preferences.edit().putInt("map_type", 8).commit();
			break;
		case R.id.openstreetmap:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(6);
			preferences.edit().putInt("map_type", 6).commit();
			break;
		case R.id.national_geographic:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			applyMapType(13);
			preferences.edit().putInt("map_type", 13).commit();
			break;
		// Explains the import, then launches the document picker from the first button; the result
		// arrives in onActivityResult.
		case R.id.kml_gpx:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.blue_dialog_two_buttons);

			TextView dTitle = dialog
					.findViewById(R.id.title);
			dTitle.setText(R.string.add_kml_gpx);
			TextView dText = dialog
					.findViewById(R.id.msg);
			dText.setText(R.string.import_info);

			Button dCancel = dialog
					.findViewById(R.id.button1);
			dCancel.setText(R.string.ok);
			dCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					launchFilePicker();
				}
			});
			Button dOK = dialog.findViewById(R.id.button2);
			dOK.setOnClickListener(v -> dialog.dismiss());

			dialog.show();

			// Widens the dialog to 90% of the screen width, e.g. 972 px on a 1080 px wide display;
			// any failure here only skips the resizing.
			try {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						displayMetrics);
				android.view.ViewGroup.LayoutParams params = dialog
						.findViewById(R.id.two_button_dialog_layout)
						.getLayoutParams();
				int width = displayMetrics.widthPixels;
				params.width = (int) (width * 0.9);

				dialog.findViewById(R.id.two_button_dialog_layout)
				.setLayoutParams(params);
			} catch (Exception e) {
				break;
			}
			break;

		// Unit choices update unitMode at once. Only the trail header is redrawn here; the
		// drafting label picks up the new unit on the next camera move.
		case R.id.us:
			preferences.edit().putString("unit_pref", "us").commit();
			unitMode = 1;
			if (showingTrack) {
				refreshTrackSummary();
			}
			break;
		case R.id.si:
			preferences.edit().putString("unit_pref", "si").commit();
			unitMode = 0;
			if (showingTrack) {
				refreshTrackSummary();
			}
			break;
		case R.id.nautic:
			preferences.edit().putString("unit_pref", "nautic").commit();
			unitMode = 2;
			if (showingTrack) {
				refreshTrackSummary();
			}
			break;
		// Same built-in map handling as in the layers popup.
		case R.id.satellite_view:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			setCreditsForMapType(-1);
			googleMap.setMapType(2);
			preferences.edit().putInt("map_type", 2).commit();
			break;
		case R.id.terrain_view:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			setCreditsForMapType(-1);
			googleMap.setMapType(3);
			preferences.edit().putInt("map_type", 3).commit();
			break;
		case R.id.street_map:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			setCreditsForMapType(-1);
			googleMap.setMapType(1);
			preferences.edit().putInt("map_type", 1).commit();
			break;
		case R.id.hybrid_view:
			if (googleMap == null) {
				return super.onOptionsItemSelected(item);
			}
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			setCreditsForMapType(-1);
			googleMap.setMapType(4);
			preferences.edit().putInt("map_type", 4).commit();
			break;
		case R.id.vector_maps:
			TrackList.Track trackInfo = null;
			if( trackTableName != null ) {
				trackInfo = loadTrackSummary( trackTableName );
			}
			LocationList.Waypoint waypoint = null;
			if( waypointName != null ) {
				waypoint = new LocationList.Waypoint( waypointName, waypointDate, waypointLat, waypointLon, 0.0 );
			}
			MapSelectDialog frag = new MapSelectDialog(Map.this, R.style.ThemeDialogCustom, waypoint , trackInfo );
			frag.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops GPS and sensor updates while paused and saves the camera target and zoom. onCreate
	 * reads them back when no waypoint is passed, and TrackLoadTask uses them as a fallback
	 * position.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		LocationManager locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		if( googleMap != null) { // Save last camera position to be retrieved next time

			LatLng lastPos = googleMap.getCameraPosition().target;
			double lastLat = lastPos.latitude;
			double lastLon = lastPos.longitude;
			float lastZoom = googleMap.getCameraPosition().zoom;
			preferences.edit().putFloat("latitude_onpause", (float) lastLat)
			.putFloat("longitude_onpause", (float) lastLon).putFloat("zoom_onpause",
					lastZoom).putString("map_onpause", "google").commit();
		}

		sensorManager.unregisterListener(this);
	}

	/**
	 * Without an active network the base maps cannot load, so a non-cancelable dialog offers the
	 * system settings screen; it reuses the GPS dialog layout with its text replaced.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!isNetworkAvailable()) {
			final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.enable_gps_dialog);
			Button turnGPSOn = dialog.findViewById(R.id.turn_gps_on);
			Button leaveGPSOff = dialog
					.findViewById(R.id.leave_gps_off);
			TextView text = dialog
					.findViewById(R.id.gps_service_is_off);
			text.setText(R.string.enable_internet);

			ImageView holder = dialog.findViewById(R.id.satellite_animation_holder);
			holder.setBackgroundResource(R.drawable.wifi_animation);
			holder.post(new Main.SatelliteAnimationStarter(dialog));
			turnGPSOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent("android.settings.SETTINGS");
					startActivity(intent);
				}
			});

			leaveGPSOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Re-reads the format and unit preferences, requests GPS fixes and registers the compass
	 * sensors; together with onPause this limits updates to the time the activity is in the
	 * foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		coordinateFormat = preferences.getString("coordinate_pref", "deg");

		String unitpref = preferences.getString("unit_pref", "si");
		switch (unitpref) {
		case "si":
			unitMode = 0;
			break;
		case "us":
			unitMode = 1;
			break;
		case "nautic":
			unitMode = 2;
			break;
		default:
			unitMode = 0;
			break;
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// Asks for at most one fix per 2000 ms with no minimum distance. A missing location
			// permission throws SecurityException, which is swallowed, leaving the map without
			// live fixes.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 2000, 0, this);
		} catch( Exception e) {}

		// The accelerometer/magnetometer pair is used when both exist and no rotation-vector
		// sensor is available. Otherwise the rotation vector is tried first at the fastest rate,
		// and the pair is registered only if that fails.
		if( ( accelerometer != null ) && ( magnetometer != null )
				&& ( !Compass.hasRotationSensor( this ) || ( rotationSensor == null ) ) ) {
			boolean success1 = sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
			boolean success2 = sensorManager.registerListener(this, magnetometer,
					SensorManager.SENSOR_DELAY_GAME);
			// Both registrations must succeed for sensorsOn to be set.
			if(success1 & success2) {
				sensorsOn = true;
			}
		} else {
			rotationSensorOn = sensorManager.registerListener( this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
			if (!rotationSensorOn) {
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this, magnetometer,
						SensorManager.SENSOR_DELAY_GAME);
			}
		}
		// Hidden when neither flag was set by the registrations above.
		if ( (rotationSensorOn == false) && (sensorsOn == false) ) {
			compassView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Turns sensor readings into a heading in degrees for the compass strip. The rotation-vector
	 * path converts directly. The fallback path low-pass filters accelerometer and magnetometer
	 * values, builds a rotation matrix and remaps it for the current screen rotation.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(( rotationSensor != null) && (rotationSensorOn) ){
			if ( event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ) {
				rotationVectorValues = event.values.clone();
			}
			if( rotationVectorValues != null)
			{
				float[] rotationMatrix = new float[16];
				float[] orientation = new float[3];
				// A 16-element matrix is accepted by both getRotationMatrixFromVector and
				// getOrientation.
				SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValues);
				SensorManager.getOrientation(rotationMatrix, orientation);
				// getOrientation yields an azimuth in radians from -π to π; it is converted to
				// degrees and negative results are shifted by 360, so -π/2 gives -90 and then 270.
				if (orientation[0] >= 0) { // radians to degrees
					headings[1] = orientation[0] * 57.29578f;
				} else {
					headings[1] = 360 + orientation[0] * 57.29578f;
				}
				compassView.heading = headings[1]; // animation value
				compassView.invalidate();
				headings[0] = headings[1];
			}
		} else { // No RotationVector sensor
			// Each sensor updates only its own smoothed array; a heading is computed once both
			// have at least one sample.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelerometerValues = lowPassFilter(event.values.clone(),
						accelerometerValues);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magnetometerValues = lowPassFilter(event.values.clone(),
						magnetometerValues);
			}

			if (accelerometerValues != null && magnetometerValues != null) {

				float[] R = new float[9];
				float[] I = new float[9];
				float[] remappedR = new float[9];
				// getRotationMatrix returns false, for example in free fall when gravity is too
				// small, and that event is then skipped.
				boolean success = SensorManager.getRotationMatrix(R, I,
						accelerometerValues, magnetometerValues);

				if (success) {

					int screenRotation = getWindowManager().getDefaultDisplay().getRotation();

					// Remapping makes the azimuth follow the top of the screen in landscape and
					// reverse portrait rather than the device's natural top edge.
					switch (screenRotation) {

					case Surface.ROTATION_90:
						SensorManager
						.remapCoordinateSystem(
								R,
								SensorManager.AXIS_Y,
								SensorManager.AXIS_MINUS_X,
								remappedR);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_X,
								SensorManager.AXIS_MINUS_Y,
								remappedR);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(
								R,
								SensorManager.AXIS_MINUS_Y,
								SensorManager.AXIS_X,
								remappedR);
						break;
					case Surface.ROTATION_0:
						remappedR = R.clone();
						break;
					}
					// Get the screen orientation (yaw)
					float[] orientation = new float[3];
					SensorManager.getOrientation(remappedR, orientation);

					// This path keeps radians in headings; only the compass receives degrees.
					headings[1] = orientation[0];
					if (headings[1] < 0) {
						// Convert to positive value
						headings[1] = (float) (headings[1] + (2 * Math.PI));
					}

					// Multiplying by 180 and dividing by π converts to degrees, so 3π/2 becomes
					// 270.
					double degrees = headings[1] * 180.0f;

					compassView.heading = (float) (degrees / Math.PI); // animation value
					compassView.invalidate();
					headings[0] = headings[1];
				}
			}
		}
	}

	/**
	 * Toggles the stored waypoint markers, using the button's tag as state. The tag showing makes
	 * them hide; any other tag shows them. If none exist yet, they are loaded through a
	 * WaypointLoadTask, cancelling any previous one first.
	 */
	public void showHideMarkers(View v) {	
		if ((markers != null) && (googleMap != null)) {
			String tag = (String) v.getTag();
			if (tag.equals("showing")) {
				if (markers.size() > 0) {
					for (Marker marker : markers) {
						marker.setVisible(false);
					}
				}
				v.setTag("hiding");
			} else {
				if (markers.size() > 0) {
					for (Marker marker : markers) {
						marker.setVisible(true);
					}
				} else {
					if (waypointLoadTask != null) {
						waypointLoadTask.cancel(true);
					}
					waypointLoadTask = new WaypointLoadTask(this);
					waypointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				v.setTag("showing");
			}
		}
	}

	/**
	 * True while the drafting line and reticule are shown; onCameraMove keeps the line and the
	 * report current only while this is set.
	 */
	private boolean draftingOn = false;

	/**
	 * Opens a new TrailsDialog over the current map and overlay lists. A previous dialog still
	 * open has its dismissed flag set first, and the dismiss listener clears the field.
	 */
	public void showHideTrails(View v) {
		if (googleMap == null) {
			return;
		}
		// Force cancellation of existing dialog if user double-clicks.
		if (trailsDialog != null) {
			trailsDialog.dismissed = true;
		}
		trailsDialog = new TrailsDialog(this, googleMap, trackPolylines, polylineMarkers);
		trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				trailsDialog = null;
			}
		});
		trailsDialog.show();
	}


	/**
	 * Connectivity is checked before the map, so the user sees an error offline. The overlay
	 * controller is created once and reused; the tag hiding means the weather layer is currently
	 * off.
	 */
	public void showHideWeather(View v) {
		if (!isNetworkAvailable()) {
			showErrorDialog(R.string.internet_required);
			return;
		}
		if (googleMap == null) {
			return;
		}
		if (weatherOverlay == null) {
			weatherOverlay = new WeatherOverlayController(this, googleMap);
		}
		String tag = (String) v.getTag();
		if (tag.equals("hiding")) {
			weatherOverlay.showWeather(v);
		} else { // tag is "showing"
			weatherOverlay.hideWeather(v);
		}
	}

	/**
	 * Has an effect only once showHideWeather has created the weather overlay.
	 */
	public void switchToInfraRed(View v) {
		if (weatherOverlay == null) {
			return;
		}
		weatherOverlay.switchToInfraRed(v);
	}
	public void switchToVisibleClouds(View v) {
		if (weatherOverlay == null) {
			return;
		}
		weatherOverlay.switchToVisibleClouds(v);
	}

	/**
	 * Toggles drafting mode, which measures from the current fix to the map centre marked by the
	 * reticule. It needs both a map and a fix; the button's tag, drawoff or drawon, holds the
	 * state.
	 */
	public void toggleDrafting(View v) {
		if (googleMap == null) {
			return;
		}
		if ((myLatitude == -999.0)
				|| (myLongitude == -999.0)) {
			Main.showToast(this, R.string.waiting_for_gps, Gravity.CENTER, 0, 0);
			return;
		}
		String tag = (String) v.getTag();
		if (tag.equals("drawoff")) {
			v.setTag("drawon");
			draftingOn = true;
			v.setBackgroundResource(R.drawable.tripod_button_2);

			// The line is created once at 4 dp and is afterwards only hidden and shown again; if
			// onCameraMove creates it first, it is 2 dp wide.
			if (draftingLine == null) {
				com.google.android.gms.maps.model.PolylineOptions opts = new com.google.android.gms.maps.model.PolylineOptions();
				int widthInPixels = GeoUnits.dpToPixels(4, this); 
				opts.width(widthInPixels);
				opts.color(Color.RED);
				draftingLine = googleMap.addPolyline(opts);
			}

			if (draftingPoints == null) {
				draftingPoints = new ArrayList<LatLng>();
			}
			draftingPoints.clear();
			LatLng position = new LatLng(myLatitude, myLongitude);
			draftingPoints.add(position);
			LatLng center = googleMap.getCameraPosition().target;
			draftingPoints.add(center);
			draftingLine.setPoints( draftingPoints );
			draftingLine.setVisible( true );
			findViewById(R.id.reticule).setVisibility(ImageView.VISIBLE);
			draftingReport.setVisibility(TextView.VISIBLE);
			// Haversine great-circle distance in metres, then converted for the active unit mode.
			double distance = GeoUtils.haversineDistance(myLatitude, myLongitude, center.latitude, center.longitude);

			String sDistance;
			if (unitMode == 0) {
				sDistance = GeoUnits.metersToKilometers(distance) + " km";
			} else if (unitMode == 1) {
				sDistance = GeoUnits.metersToMiles(distance) + " mi";
			} else {
				sDistance = GeoUnits.metersToNauticalMiles(distance) + " M";
			}

			draftingReport.setText(sDistance);
		} else {
			v.setTag("drawoff");
			draftingOn = false;
			v.setBackgroundResource(R.drawable.tripod_button_1);
			if (draftingLine != null) {
				draftingLine.setVisible( false );
			}
			findViewById(R.id.reticule).setVisibility(ImageView.INVISIBLE);
			draftingReport.setVisibility(TextView.INVISIBLE);
		}
	}

	/**
	 * Database table of the shown trail, taken from the tableName extra; null outside trail mode.
	 * Used for summaries, for MapSelectDialog and to match against the table RecordingService is
	 * recording.
	 */
	String trackTableName; // For deleting and renaming trails

	// Camera Movement Listener
	@Override
	public void onCameraMove() {

		// Runs repeatedly while the camera moves. It keeps the scale bar in step with zoom and
		// latitude and, in drafting mode, redraws the line from the fix to the new centre with
		// distance and initial bearing.
		if (googleMap == null) {
			return;
		}
		if( scaleBar == null ) {
			return;
		}
		CameraPosition position = googleMap.getCameraPosition();

		scaleBar.update(position.zoom, position.target.latitude);

		if (draftingOn) {
			if (draftingLine == null) {
				com.google.android.gms.maps.model.PolylineOptions opts = new com.google.android.gms.maps.model.PolylineOptions();
				int widthInPixels = GeoUnits.dpToPixels(2, this);
				opts.width(widthInPixels);
				opts.color(Color.RED);
				draftingLine = googleMap.addPolyline(opts);
			}
			if (draftingPoints == null) {
				draftingPoints = new ArrayList<LatLng>();
			}
			draftingPoints.clear();
			LatLng position2 = new LatLng(myLatitude, myLongitude);
			draftingPoints.add(position2);

			LatLng center = googleMap.getCameraPosition().target;
			draftingPoints.add(center);
			draftingLine.setPoints( draftingPoints );
			double distance = GeoUtils.haversineDistance(myLatitude, myLongitude, center.latitude, center.longitude);

			double bearingTemp = GeoUtils.initialBearing(myLatitude, myLongitude, 
					center.latitude, center.longitude);

			// Math.round returns a long that is stored as a double, so a bearing of 123.4 is shown
			// as 123.0 with the degree sign, on a second line under the distance.
			double bearing = Math.round(bearingTemp);

			String sDistance, bearingString;

			if (unitMode == 0) {
				sDistance = GeoUnits.metersToKilometers(distance) + " km";
				bearingString = "\n" + bearing + "\u00B0";
			} else if (unitMode == 1) {
				sDistance = GeoUnits.metersToMiles(distance) + " mi";
				bearingString = "\n" + bearing + "\u00B0"; 
			} else {
				sDistance = GeoUnits.metersToNauticalMiles(distance) + " M";
				bearingString = "\n" + bearing + "\u00B0";
			}

			String t = sDistance + bearingString;
			draftingReport.setText(t);
		}

	}

	/**
	 * ACTION_OPEN_DOCUMENT exists from API 19; older versions use ACTION_GET_CONTENT. The type
	 * filter accepts any file, and the MIME type is checked afterwards.
	 */
	private void launchFilePicker() {
		Intent intent = new Intent();

		if (android.os.Build.VERSION.SDK_INT >= 19){
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		intent.setType("*/*");
		startActivityForResult(intent, REQUEST_CODE_OPEN_FILE_KML_GPX);
	}



	/**
	 * Accepts only successful picker results. The provider-reported MIME type decides whether a
	 * KML or KMZ load starts; other files not ending in GPX get an error dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		if (requestCode == REQUEST_CODE_OPEN_FILE_KML_GPX && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {

				Uri uri = resultData.getData();

				if (uri != null) {
					// Use the ContentResolver to find out the MIMEtype
					String mType = this.getContentResolver().getType(uri);
					if (mType == null) {
						return;
					}
					String newFileType = "------------";
					String kml = getString(R.string.from_kml_file);
					String kmz = getString(R.string.from_kmz_file);
					// Check if the MIMEtype indicates a compatible file
					if (mType.equals("application/vnd.google-earth.kml+xml") ||
							mType.equals("application/kml+xml") ||
							mType.equals("application/kml")) {               
						newFileType = kml;
					} else if(mType.equals("application/vnd.google-earth.kmz") ||
							mType.equals("application/kmz") ||
							mType.equals("application/kmz+xml")) {
						newFileType = kmz;
					}
					// The localized file-type text serves both as the task's KMZ switch and as the
					// label shown in each imported marker's info window.
					if (newFileType.equals(kml) || newFileType.equals(kmz)) {
						// Pass uri along to the KmlLoadTask
						kmlLoadTask = new KmlLoadTask(this, newFileType);
						kmlLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
					} else {
						// Other types are accepted only when the path ends in GPX
						String path = uri.getPath();

						if (!path.toUpperCase().endsWith("GPX")) {
							showErrorDialog(R.string.not_kml_kmz_gpx_file);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows a one-button alert with the given message. Styling and width changes come after show()
	 * because the window's views exist only then; any exception there is ignored, and the plain
	 * dialog remains.
	 */
	private void showErrorDialog( int messageID ) {
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setMessage(messageID);
		dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
		AlertDialog alert = dialog.show();

		try {
			ViewGroup vg = (ViewGroup) alert.getWindow().getDecorView();
			vg.getChildAt(0).setBackgroundDrawable( new ColorDrawable(ContextCompat.getColor(this, R.color.primary)));
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics (displayMetrics);

			android.view.WindowManager.LayoutParams params = alert.getWindow().getAttributes();

			int width = displayMetrics.widthPixels;
			params.width = (int) (width * 0.9);
		} catch (Exception e) {

		}
	}

	/**
	 * Parses a picked KML or KMZ on a background thread into line, track, point and multi-track
	 * entries, which onPostExecute draws on the UI thread. It holds the activity through a weak
	 * reference, so a destroyed activity yields a null result and no drawing.
	 */
	private static class KmlLoadTask extends AsyncTask<Uri, Void,
	KmlLoadTask.ParseResult> {
		private WeakReference<Map> mapRef;
		/**
		 * Localized KML or KMZ label from onActivityResult; it is compared with the KMZ string to
		 * decide on unzipping and prefixed to every created marker snippet.
		 */
		private String sourceLabel;

		private KmlLoadTask(Map map, String fileType) {
			mapRef = new WeakReference<>(map);
			sourceLabel = fileType;
		}

		/**
		 * Returns null on every failure: a missing activity, a missing URI, an unreadable stream,
		 * a failed unzip, a root that is not a Document, an empty document or any parse exception.
		 * onPostExecute turns null into the cannot-read dialog.
		 */
		@Override
		protected ParseResult doInBackground(Uri... params) {
			Map map = mapRef.get();
			if (map == null) {
				return null;
			}
			 // cleanup External Files before starting loading process
			deleteRecursively( map.getExternalFilesDir("Temp") );

			// The Temp folder cleared just above is itself deleted as well; later
			// getExternalFilesDir calls create it again.
			Uri uri = params[0];

			if (uri == null) {
				Log.i("strm_er", "Inputstream is null");
				return null;
			}
			ParseResult parseResult = new ParseResult();
			InputStream inputStream = null;
			try {
				try {
					inputStream = map.getContentResolver().openInputStream(uri);
				} catch (FileNotFoundException e) {
					Log.i("Inputstm", e.getMessage());
					return null;
				}

				// For KMZ files, we'll need to unzip, then locate the embedded KML file.
				if (sourceLabel.equals(map.getString(R.string.from_kmz_file))) {
					// unzipKmz closes the picked stream on every path, so the KML has to be read
					// back from the extracted copy.
					if (!unzipKmz(inputStream)) { // unzip the KMZ and examine the resulting folder
						inputStream.close();
						return null; // Invalid file or problem reading file
					}
					try {
						File readyToLoad = null;
						// The first file whose path ends in KML, found depth-first, is renamed to
						// readFile.txt in its own folder and opened. If no such file exists,
						// inputStream is not replaced.
						readyToLoad = findKmlFile(map.getExternalFilesDir("Temp"));
						if (readyToLoad!= null) { // Found a kml in the expanded KMZ file
							File dst = new File(readyToLoad.getParent(), "readFile.txt");
							readyToLoad.renameTo(dst);
							inputStream = new BufferedInputStream(new FileInputStream(dst));
						} 
					} catch (Exception e) {
						Log.i("rdfl", e.getMessage());
						return null;
					} 
				}

				// At this point, we have a kml inputstream
				Kml kml = new Serializer().read(inputStream);
				inputStream.close();

				// Only a Document root is handled; its direct features and everything nested in
				// Folders are processed.
				Feature rootFeature = kml.getFeature();

				if( !(rootFeature instanceof Document) ){
					return null; // Root feature must be a Document
				}

				List<Feature> features = ((Document) rootFeature).getFeatureList();

				if((features == null) || (features.size() == 0)) {
					return null;
				}

				// Get a flattened ArrayList of all placemarks in any folders
				ArrayList<Feature> folderPlacemarks = new ArrayList<>();
				// With firstIteration true, collectPlacemarks skips top-level placemarks, which
				// the loop below handles, so no placemark is listed twice.
				collectPlacemarks( features, folderPlacemarks, true );

				// Parse top-level Placemarks
				for( Feature feature : features ) {
					// A placemark may hold several geometries. Track, LineString, Point and
					// MultiTrack are kept under the placemark's name, and any other geometry type
					// is ignored.
					if(( feature == null) || !(feature instanceof Placemark) ) {
						continue;
					}
					List<Geometry> geometryList = ((Placemark) feature).getGeometryList();
					if( geometryList == null ) {
						continue;
					}
					if( geometryList.size() <= 0 ) {
						continue;
					}
					for( Geometry geom : geometryList ) {
						if( geom instanceof Track ) {
							parseResult.tracks.add( new TrackEntry(( Track) geom, feature.getName()) );
						} else if( geom instanceof LineString ) {
							parseResult.lines.add( new LineEntry( ( LineString ) geom, feature.getName() ));
						} else if( geom instanceof Point ) {
							Coordinate coordinate = ((Point) geom).getCoordinates();
							parseResult.points.add( new PointEntry( coordinate, feature.getName() ) );
						} else if ( geom instanceof MultiTrack ) {
							MultiTrack multiTrack = ( MultiTrack ) geom;
							parseResult.multiTracks.add( new MultiTrackEntry( multiTrack, feature.getName() ));
						}
					}
				}

				// Parse placemarks inside Folders as Features
				if( folderPlacemarks.size() > 0 ) {
					for( Feature feature : folderPlacemarks) {
						List<Geometry> geometryList = ((Placemark) feature).getGeometryList();
						if( geometryList == null ) {
							continue;
						}
						if( geometryList.size() <= 0 ) {
							continue;
						}
						for( Geometry geom : geometryList ) {
							if( geom instanceof Track ) {
								parseResult.tracks.add( new TrackEntry(( Track) geom, feature.getName()) );
							} else if( geom instanceof LineString ) {
								parseResult.lines.add( new LineEntry( ( LineString ) geom, feature.getName() ));
							} else if( geom instanceof Point ) {
								Coordinate coordinate = ((Point) geom).getCoordinates();
								parseResult.points.add( new PointEntry( coordinate, feature.getName() ) );
							} else if ( geom instanceof MultiTrack ) {
								MultiTrack multiTrack = ( MultiTrack ) geom;
								parseResult.multiTracks.add( new MultiTrackEntry( multiTrack, feature.getName() ));
							}
						}
					}
				}
			} catch (IOException e) {
				Log.i("IOException", map.getResources()
						.getString(R.string.cannot_read_file));
				return null;
			} catch (SAXException e) {
				Log.i("SAXException", map.getResources()
						.getString(R.string.cannot_read_file));
				return null;
			} catch (ParserConfigurationException e) {
				Log.i(
						"Parse_Error",
						map.getResources().getString(
								R.string.cannot_read_file)
								+ ", " + e.getMessage());
				return null;
			} catch (Exception e) {
				Log.i(
						"Parse_Error",
						map.getResources().getString(
								R.string.cannot_read_file)
								+ ", " + e.getMessage());
				return null;
			} finally {
				// The stream may already be closed on the success path; closing it again is
				// harmless here, and any error is ignored.
				try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
			}

			return parseResult;
		}

		// takes a list of features, search for placemarks, return a list of placemarks
		// This flattens the directory
		private ArrayList<Feature> collectPlacemarks( List<Feature> rootFeatureList, ArrayList<Feature> placemarks, boolean firstIteration ) {

			// Recurses into every Folder at any depth, appending to the same list and returning
			// it; placemarks are added only below the top level. A null list, such as an empty
			// folder's, contributes nothing.
			if( rootFeatureList == null ) {
				return placemarks;
			}

			for( Feature nextFeature : rootFeatureList ) {
				if( nextFeature == null) {
					continue;
				}
				if( nextFeature instanceof Folder ) { // this directory structure has lists nested within lists, requiring depth
					List<Feature> featureList = ((Folder) nextFeature).getFeatureList();
					placemarks = collectPlacemarks( featureList, placemarks, false );
				} else if ( nextFeature instanceof Placemark) {
					if( !firstIteration ) {
						placemarks.add(nextFeature);
					}
				}	
			}

			return placemarks;
		}

		/**
		 * HashSets of entry objects that do not override equals or hashCode. Identical-looking
		 * geometries are therefore all kept, and drawing follows the sets' iteration order rather
		 * than file order.
		 */
		private static class ParseResult {
			public HashSet<LineEntry> lines;
			public HashSet<TrackEntry> tracks;
			public HashSet<PointEntry> points;
			public HashSet<MultiTrackEntry> multiTracks;

			public ParseResult() {
				lines = new HashSet<>();
				tracks = new HashSet<>();
				points = new HashSet<>();
				multiTracks = new HashSet<>();
			}
		}

		/**
		 * Pairs a geometry with its placemark name; the name becomes the title of the markers
		 * drawn for it. The other entry classes below do the same for their geometry type.
		 */
		private static class LineEntry {
			public LineString line;
			public String name;

			public LineEntry( LineString l, String n ) {
				line = l;
				name = n;
			}
		}

		private static class TrackEntry {
			public Track track;
			public String name;

			public TrackEntry( Track t, String n ) {
				track = t;
				name = n;
			}
		}

		private static class PointEntry {
			public Coordinate coordinate;
			public String name;


			public PointEntry( Coordinate c, String n ) {
				coordinate = c;
				name = n;
			}
		}

		private static class MultiTrackEntry {
			public MultiTrack multiTrack;
			public String name;


			public MultiTrackEntry( MultiTrack m, String n ) {
				multiTrack = m;
				name = n;
			}
		}
		/**
		 * Scales the waypoint pin to 42 dp once and reuses it for every endpoint and point marker.
		 * Lines, tracks and points are drawn in that order, then multi-tracks, each split into its
		 * tracks.
		 */
		@Override
		protected void onPostExecute(ParseResult parseResult) {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			if (parseResult == null) {
				try {
					map.showErrorDialog(R.string.cannot_read_file);
				} catch (Exception e) {
				}
				return;
			}

			android.graphics.Bitmap endPointIcon = BitmapFactory.decodeResource(map.getResources(), 
					R.drawable.waypoint_marker);
			int iconSize = GeoUnits.dpToPixels(42, map); // Size of markers, in dp

			endPointIcon = android.graphics.Bitmap.createScaledBitmap(endPointIcon, iconSize, iconSize, false);
			com.google.android.gms.maps.model.BitmapDescriptor markerIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(endPointIcon);


			for( LineEntry e : parseResult.lines ) {
				addLineOverlay( e, markerIcon );
			}
			for( TrackEntry e : parseResult.tracks ) {
				addTrackOverlay( e, markerIcon );
			}
			for( PointEntry e : parseResult.points ) {
				addPointMarker( e, markerIcon );
			}
			addMultiTrackOverlays( parseResult.multiTracks, markerIcon );
		}

		/**
		 * Extracts every entry of the KMZ stream into the Temp external-files folder, creating
		 * subfolders as needed and overwriting existing files. It returns false if the activity is
		 * gone or any entry fails, and it closes both streams in every case.
		 */
		private boolean unzipKmz(InputStream inputStream) {
			Activity activity = mapRef.get();
			if( activity == null ) {
				return false;
			}
			ZipInputStream zis;
			String targetPath;
			// Entries are copied through this 1024-byte buffer, one read at a time, until the
			// entry reports -1.
			byte[] buffer = new byte[1024];
			int count;

			try {
				zis = new ZipInputStream(new BufferedInputStream(inputStream, 1024));
			} catch (Exception e) {
				Log.e("Unzip Error", "Unzip exception", e);
				return false;
			}

			try {
				boolean unzipped = false;
				try {
					ZipEntry ze;

					while((ze = zis.getNextEntry()) != null) 
					{
						String tempDirPath = activity.getExternalFilesDir("Temp").getAbsolutePath();
						targetPath = tempDirPath + File.separator + ze.getName();
						File file = new File(targetPath);

						// Skip entries whose names would place them outside the Temp folder
						String tempDirCanonical = new File(tempDirPath).getCanonicalPath() + File.separator;
						// Canonical paths resolve .. segments, so an entry named ../x ends up
						// outside the Temp folder and is skipped. The trailing separator also
						// rejects a sibling folder whose name merely starts with Temp.
						if (!file.getCanonicalPath().startsWith(tempDirCanonical)) {
							continue;
						}

						if (!ze.isDirectory()) { // Check for subdirectory within extracted folder
							File dir = file.getParentFile();
							if (dir != null ) {
								if (!dir.isDirectory()) {
									dir.mkdirs();
								}
							} 
						} else {
							if(!file.isDirectory()){
								file.mkdirs();
							}
							continue;
						}

						// append false truncates any file of the same name left by an earlier
						// entry.
						FileOutputStream fout = new FileOutputStream(file, false);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout, 1024);
						try 
						{       
							while ((count = zis.read(buffer, 0, 1024)) != -1) 
							{
								bufferedOutputStream.write(buffer, 0, count);
							}
							zis.closeEntry();       
						}   
						finally
						{
							// flush and close run even when reading the entry fails, so the
							// partial file is released before the error reaches the outer catch.
							bufferedOutputStream.flush();
							bufferedOutputStream.close();
						}
					}
					unzipped = true;
				} catch (Exception e) {
					// Extraction failed; the streams are still closed below
					unzipped = false;
				} finally {
					zis.close();
					inputStream.close();
				}
				return unzipped;
			}
			catch(Exception e)
			{
				Log.e("Unzip Error", "Unzip exception", e);
				return false;
			}
		}

		/**
		 * Adds a pin for a KML Point, with the placemark name as title and sourceLabel plus
		 * coordinates as snippet. The marker goes into kmlMarkers only, not into the polyline
		 * lists.
		 */
		private void addPointMarker(PointEntry pointEntry, com.google.android.gms.maps.model.BitmapDescriptor markerIcon) {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			if (map.googleMap == null) {
				return;
			}
			if( pointEntry == null ) {
				return;
			}
			Coordinate coordinate = pointEntry.coordinate;
			if( coordinate == null ) {
				return;
			}

			Double lat = coordinate.getLatitude();
			Double lon = coordinate.getLongitude();

			String snippet;
			if (!map.coordinateFormat.equals("utm")) {
				String endpointLat = map.formatCoordinate(lat,
						map.coordinateFormat);
				String endpointLon = map.formatCoordinate(lon,
						map.coordinateFormat);
				String endpointLatStr = map.latLabel + endpointLat;
				String endpointLonStr = map.lonLabel + endpointLon;
				snippet = endpointLatStr + "\n"
						+ endpointLonStr;
			} else {
				snippet = map.formatUtm( lat, lon );
			}

			MarkerOptions endOptions = new MarkerOptions();
			endOptions.icon(markerIcon);
			// Anchor (0.5, 1.0) puts the bottom centre of the pin on the coordinate.
			endOptions.anchor(0.5f, 1.0f);
			endOptions.flat(false);
			endOptions.title( pointEntry.name);
			endOptions.snippet(sourceLabel + WAYPOINT_DELIMITER + snippet );
			endOptions.position( new LatLng( lat, lon ));

			Marker endMarker = map.googleMap.addMarker(endOptions);

			if( map.kmlMarkers == null ) {
				map.kmlMarkers = new ArrayList<>();
			}
			map.kmlMarkers.add( endMarker );
		}

		/**
		 * Draws a LineString as a red 7.5 dp geodesic polyline with start and end pins and records
		 * the three together in a PolylineEntry, so confirmPolylineRemoval can remove them as one.
		 * An empty or missing coordinate list draws nothing; a one-point line gets both pins on
		 * the same spot.
		 */
		private void addLineOverlay( LineEntry lineEntry, com.google.android.gms.maps.model.BitmapDescriptor markerIcon ) {
			Map map = mapRef.get();
			if( map == null ) {
				return;
			}
			if( map.googleMap == null ) {
				return;
			}
			if( lineEntry == null ) {
				return;
			}
			LineString line = lineEntry.line;
			if( line == null ) {
				return;
			}
			Coordinates coordinates = line.getCoordinates();
			if( coordinates == null ) {
				return;
			}
			ArrayList<Coordinate> coordinateList = coordinates.getList();
			if( coordinateList == null ) {
				return;
			}
			if( coordinateList.size() == 0 ) {
				return;
			}

			ArrayList<LatLng> latLngs = new ArrayList<>();

			for( Coordinate coordinate : coordinateList ) {
				latLngs.add( new LatLng( coordinate.getLatitude(), coordinate.getLongitude() ));
			}
			com.google.android.gms.maps.model.PolylineOptions polylineOptions =
					new com.google.android.gms.maps.model.PolylineOptions();
			polylineOptions.addAll( latLngs );
			polylineOptions.color( Color.RED );
			// Geodesic segments follow the great circle between points instead of a straight line
			// in map projection.
			polylineOptions.geodesic( true );
			float lineWidth = 7.5F;
			float lineWidthPixels = GeoUnits.dpToPixels( lineWidth, map );
			polylineOptions.width( lineWidthPixels );
			Polyline returnedPolyline = map.googleMap.addPolyline(polylineOptions);
			// The polyline is made clickable, which routes taps to onPolylineClick(Polyline) and its remove prompt.
			returnedPolyline.setClickable( true );

			if (map.trackPolylines == null) {
				map.trackPolylines = new ArrayList<Polyline>();
			}

			// trackPolylines is also the list handed to TrailsDialog.
			map.trackPolylines.add( returnedPolyline );

			// Now set beginning and terminal markers
			LatLng firstPoint = latLngs.get( 0 );
			LatLng lastPoint = latLngs.get( latLngs.size() - 1 );

			String snippet;
			if (!map.coordinateFormat.equals("utm")) {
				String endpointLat = map.formatCoordinate(
						firstPoint.latitude, map.coordinateFormat);
				String endpointLon = map.formatCoordinate(
						firstPoint.longitude, map.coordinateFormat);
				String endpointLatStr = map.latLabel + endpointLat;
				String endpointLonStr = map.lonLabel + endpointLon;
				snippet = endpointLatStr + "\n"
						+ endpointLonStr;
			} else {

				snippet = map.formatUtm( firstPoint.latitude, firstPoint.longitude );
			}

			MarkerOptions startOptions = new MarkerOptions();
			startOptions.icon(markerIcon);
			startOptions.anchor(0.5f, 1.0f);
			startOptions.title( lineEntry.name );
			startOptions.position(latLngs.get( 0 ));
			startOptions.snippet( sourceLabel + WAYPOINT_DELIMITER + snippet );
			startOptions.flat( false );

			Marker startMarker = map.googleMap.addMarker(startOptions);

			if (!map.coordinateFormat.equals("utm")) {
				String endpointLat = map.formatCoordinate(
						lastPoint.latitude, map.coordinateFormat);
				String endpointLon = map.formatCoordinate(
						lastPoint.longitude, map.coordinateFormat);
				String endpointLatStr = map.latLabel + endpointLat;
				String endpointLonStr = map.lonLabel + endpointLon;
				snippet = endpointLatStr + "\n"
						+ endpointLonStr;
			} else {

				snippet = map.formatUtm( lastPoint.latitude, lastPoint.longitude );
			}

			MarkerOptions endOptions = new MarkerOptions();
			endOptions.icon(markerIcon);
			endOptions.anchor(0.5f, 1.0f);
			endOptions.title( lineEntry.name );
			endOptions.position(latLngs.get( latLngs.size() - 1 ));
			endOptions.snippet( sourceLabel + WAYPOINT_DELIMITER + snippet );
			endOptions.flat( false );

			Marker endMarker = map.googleMap.addMarker(endOptions);

			// Store PolyLine with the markers, so we can delete it or not
			PolylineEntry polylineEntry = new PolylineEntry( new Marker[] {
					startMarker, endMarker }, returnedPolyline );

			if( map.polylineEntries == null ) {
				map.polylineEntries = new ArrayList<PolylineEntry>();
			}
			map.polylineEntries.add( polylineEntry );
			// Add markers to list of markers so that we can drag or hide them
			if (map.polylineMarkers == null) {
				map.polylineMarkers = new ArrayList<Marker>();
			}
			map.polylineMarkers.add( startMarker );
			map.polylineMarkers.add( endMarker );
		}
		/**
		 * Draws a KML Track like a LineString, but its points come from coord strings, which KML
		 * writes as longitude, latitude and an optional altitude separated by spaces.
		 */
		private void addTrackOverlay( TrackEntry trackEntry, com.google.android.gms.maps.model.BitmapDescriptor markerIcon ) {
			Map map = mapRef.get();
			if( map == null ) {
				return;

			}
			if( map.googleMap == null ) {
				return;
			}
			if( trackEntry == null ) {
				return;
			}			
			Track track = trackEntry.track;

			if( track == null ) {
				return;
			}
			List<coord> coordList = track.getCoord();
			if( coordList == null ) {
				return;
			}
			if( coordList.size() == 0 ) {
				return;
			}
			ArrayList<LatLng> latLngs = new ArrayList<>();



			for( coord c : coordList ) {

				String coordinateString = c.getCoordinateString();
				if( coordinateString == null ) {
					continue;
				}
				// For example, -122.2 37.4 12 yields LatLng(37.4, -122.2). The point is added
				// before the altitude is parsed, so a bad altitude keeps the point, while a bad
				// longitude or latitude drops it; two spaces in a row produce an empty field.
				String[] coordinates = coordinateString.split( " " );

				if(( coordinates == null ) || ( coordinates.length < 2 )) {
					continue;
				}
				Double lon = null;
				Double lat = null;
				Double alt = null;
				try {
					lon = Double.parseDouble(coordinates[0]);
					lat = Double.parseDouble(coordinates[1]);
					latLngs.add( new LatLng( lat, lon ));
					if(coordinates.length == 3) {
						alt = Double.parseDouble(coordinates[2]);
					}
				} catch ( Exception e ) {
					continue;
				}
			}

			if( latLngs.size() <= 1 ) { // Not enough points for a line
				return;
			}

			com.google.android.gms.maps.model.PolylineOptions polylineOptions =
					new com.google.android.gms.maps.model.PolylineOptions();
			polylineOptions.addAll( latLngs );
			polylineOptions.color( Color.RED );
			polylineOptions.geodesic( true );
			float lineWidth = 7.5F;
			float lineWidthPixels = GeoUnits.dpToPixels( lineWidth, map );
			polylineOptions.width( lineWidthPixels );
			Polyline returnedPolyline = map.googleMap.addPolyline(polylineOptions);
			returnedPolyline.setClickable( true );

			if (map.trackPolylines == null) {
				map.trackPolylines = new ArrayList<Polyline>();
			}

			map.trackPolylines.add( returnedPolyline );
			// Now set beginning and terminal markers
			LatLng firstPoint = latLngs.get( 0 );
			LatLng lastPoint = latLngs.get( latLngs.size() - 1 );

			String snippet;
			if (!map.coordinateFormat.equals("utm")) {
				String endpointLat = map.formatCoordinate(
						firstPoint.latitude, map.coordinateFormat);
				String endpointLon = map.formatCoordinate(
						firstPoint.longitude, map.coordinateFormat);
				String endpointLatStr = map.latLabel + endpointLat;
				String endpointLonStr = map.lonLabel + endpointLon;
				snippet = endpointLatStr + "\n"
						+ endpointLonStr;
			} else {

				snippet = map.formatUtm( firstPoint.latitude, firstPoint.longitude );
			}

			MarkerOptions startOptions = new MarkerOptions();
			startOptions.icon(markerIcon);
			startOptions.anchor(0.5f, 1.0f);
			startOptions.title( trackEntry.name );
			startOptions.position(latLngs.get( 0 ));
			startOptions.snippet( sourceLabel + WAYPOINT_DELIMITER + snippet );
			startOptions.flat( false );

			Marker startMarker = map.googleMap.addMarker(startOptions);

			if (!map.coordinateFormat.equals("utm")) {
				String endpointLat = map.formatCoordinate(
						lastPoint.latitude, map.coordinateFormat);
				String endpointLon = map.formatCoordinate(
						lastPoint.longitude, map.coordinateFormat);
				String endpointLatStr = map.latLabel + endpointLat;
				String endpointLonStr = map.lonLabel + endpointLon;
				snippet = endpointLatStr + "\n"
						+ endpointLonStr;
			} else {

				snippet = map.formatUtm( lastPoint.latitude, lastPoint.longitude );
			}

			MarkerOptions endOptions = new MarkerOptions();
			endOptions.icon(markerIcon);
			endOptions.anchor(0.5f, 1.0f);
			endOptions.title( trackEntry.name );
			endOptions.position(latLngs.get( latLngs.size() - 1 ));
			endOptions.snippet( sourceLabel + WAYPOINT_DELIMITER + snippet );
			endOptions.flat( false );

			Marker endMarker = map.googleMap.addMarker(endOptions);

			// Store PolyLine with the markers, so we can delete it or not
			PolylineEntry polylineEntry = new PolylineEntry( new Marker[] {
					startMarker, endMarker }, returnedPolyline );

			if( map.polylineEntries == null ) {
				map.polylineEntries = new ArrayList<PolylineEntry>();
			}
			map.polylineEntries.add( polylineEntry );
			// Add markers to list of markers so that we can drag or hide them
			if (map.polylineMarkers == null) {
				map.polylineMarkers = new ArrayList<Marker>();
			}
			map.polylineMarkers.add( startMarker );
			map.polylineMarkers.add( endMarker );
		}

		/**
		 * Draws each Track inside a MultiTrack as its own line with its own pins, all titled with
		 * the MultiTrack placemark's name.
		 */
		private void addMultiTrackOverlays( HashSet<MultiTrackEntry> multiTrackEntries, com.google.android.gms.maps.model.BitmapDescriptor markerIcon ) { 
			Map map = mapRef.get();
			if( map == null ) {
				return;
			}
			if( map.googleMap == null ) {
				return;
			}
			if( multiTrackEntries == null ) {
				return;
			}
			if( multiTrackEntries.size() == 0 ) {
				return;
			}

			for( MultiTrackEntry entry : multiTrackEntries ) {
				if (entry == null) {
					continue;
				}
				MultiTrack multiTrack = entry.multiTrack;

				List<Track> tracks = multiTrack.getTrackList();

				if( tracks == null ) {
					continue;
				}
				if( tracks.size() == 0 ) {
					continue;
				}

				for( Track track : tracks ) {
					TrackEntry trackEntry = new TrackEntry( track, entry.name );
					addTrackOverlay( trackEntry, markerIcon );
				}
			}
		}

		/**
		 * Depth-first delete of the folder's files and subfolders, then of the folder itself. It
		 * stops at the first failure and returns false, leaving the rest in place; the caller
		 * ignores the result.
		 */
		private boolean deleteRecursively( File dir ) {
			File[] contents = dir.listFiles();
			for( File file : contents ) {
				if(file.isDirectory()) {
					if(!deleteRecursively( file ) ) {
						System.err.println("Could not delete " + file.getAbsolutePath());
						return false;
					}
					continue;
				} else {
					if(!file.delete()) {
						System.err.println("Could not delete " + file.getAbsolutePath());
						return false;
					}
				}
			}
			return dir.delete();
		}

		/**
		 * Depth-first search that returns the first file whose absolute path ends in KML, in any
		 * letter case, or null. listFiles gives no guaranteed order, so with several KML files in
		 * the archive the one chosen is not fixed.
		 */
		private File findKmlFile( File loc ) {
			File returnedFile = null;
			if( loc == null ) {
				return returnedFile;
			}
			if( loc.isDirectory() ) {
				File[] contents = loc.listFiles();
				if ( contents != null || contents.length > 0 ) {
					for( File f : contents ) {
						returnedFile = findKmlFile( f );
						if( returnedFile != null ) {
							return returnedFile;
						}
					}
				}
			} else {
				if( loc.getAbsolutePath().toUpperCase().endsWith("KML") ) {
					returnedFile = loc;
					return returnedFile;
				} else {
					return returnedFile;
				}
			}
			return null;
		} 
	}

	/**
	 * Adds waypoint markers on the UI thread, one posted runnable each, and advances the progress
	 * overlay. Weak references let a runnable that runs after the activity or its views are gone
	 * return without effect.
	 */
	private static class MarkerBatchRunnable implements Runnable {

		private WeakReference<Map> mapRef;
		private WeakReference<TextView> labelRef;
		private MarkerOptions markerOption;
		private int total;
		private WeakReference<ProgressBar> progressRef;
		private int start;
		private List<MarkerOptions> markerOptions;
		private WeakReference<ViewGroup> groupRef;

		public MarkerBatchRunnable(Map map, ViewGroup group, MarkerOptions marker, TextView label,
				ProgressBar progressBar, int totalWaypoints, int start) {
			mapRef = new WeakReference<>(map);
			labelRef = new WeakReference<>(label);
			markerOption = marker;
			total = totalWaypoints;
			progressRef = new WeakReference<>(progressBar);
			this.start = start;
			groupRef = new WeakReference<>( group );
		}
		@Override
		public void run() {
			Map map = mapRef.get();
			if (map == null || map.googleMap == null) {
				return;
			}
			TextView countText = labelRef.get();
			if (countText == null) {
				return;
			}
			ProgressBar progressBar = progressRef.get();
			if (progressBar == null) {
				return;
			}
			ViewGroup group = groupRef.get();
			if( group == null ) {
				return;
			}
			// With a single MarkerOptions, the form the constructor sets, one marker is added and
			// the label shows its zero-based index out of the total. The last index, total - 1,
			// removes the overlay: with 50 waypoints the runnable for index 49 does it.
			if (markerOptions == null) {
				Marker marker = map.googleMap.addMarker(markerOption);
				map.markers.add(marker);
				countText.setText(start + "/" + total);
				progressBar.setProgress(start);
				if (start >= total - 1) {
					ViewGroup viewgroup = map.findViewById(R.id.root);
					viewgroup.removeView(group);
					map.progressOverlay = null;
				}
			} else {
				for (int i = start; i < start + 100 && i < total; i++) {
					MarkerOptions markerOption = markerOptions.get(i);
					Marker marker = map.googleMap.addMarker(markerOption);
					map.markers.add(marker);
					countText.setText(i + "/" + total);
					progressBar.setProgress(i);

					if (i >= total - 1) {
						ViewGroup viewgroup = map.findViewById(R.id.root);

						viewgroup.removeView(group);
						map.progressOverlay = null;

					}
				}
			}

		}

	}

	/**
	 * Loads every row of the WAYPOINTS table into MarkerOptions off the UI thread behind a
	 * progress overlay, then hands each to a MarkerBatchRunnable. It must be constructed on the UI
	 * thread, since the constructor inflates and attaches the overlay and reads the row count.
	 */
	public static class WaypointLoadTask
	extends AsyncTask<Void, Integer, MarkerOptions[]> {
		private WeakReference<Map> mapRef;
		private RelativeLayout progressLayout;
		private int totalWaypoints;
		private TextView countText;
		private ProgressBar progressBar;

		public WaypointLoadTask(Map map) {
			mapRef = new WeakReference<>(map);
			showProgressOverlay();
		}

		private void showProgressOverlay() {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			// The overlay is 258 dp wide, centred horizontally and 80 dp above the bottom edge.
			progressLayout = (RelativeLayout) map.getLayoutInflater().inflate(
					R.layout.add_waypoint_to_map_progress_dialog, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					GeoUnits.dpToPixels(258, map),
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = GeoUnits.dpToPixels(80, map);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressLayout.setLayoutParams(params);

			SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(map.getApplicationContext());

			// Creating the table when it is absent lets the count query run on a fresh database
			// and return 0.
			myDataBase.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, "
					+ "Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

			Cursor cursor = myDataBase.rawQuery(
					"SELECT WaypointName FROM WAYPOINTS", null);
			totalWaypoints = cursor.getCount();
			cursor.close();

			TextView total = progressLayout.findViewById(R.id.total_waypoints);
			total.setText(String.valueOf(totalWaypoints));

			progressBar = progressLayout.findViewById(R.id.progress_bar);
			progressBar.setMax(totalWaypoints);

			countText = progressLayout
					.findViewById(R.id.waypoint_progress_tv);

			// With no waypoints the overlay is never attached, so progressOverlay keeps its
			// previous value and nothing needs removing later.
			if (totalWaypoints > 0) {
				RelativeLayout layout = map.findViewById(R.id.root);
				try {
					layout.addView(progressLayout);
					map.progressOverlay = progressLayout;

				} catch (Exception e1) {
				}
			}
		}

		/**
		 * Builds one MarkerOptions per row, with the waypoint name as title and date plus
		 * coordinates as snippet. The array is sized to the cursor's count and filled in cursor
		 * order; cancellation is checked after each row and returns null.
		 */
		@Override
		public MarkerOptions[] doInBackground(Void... params) {

			Map map = mapRef.get();
			if (map == null) {
				return null;
			}

			SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(map.getApplicationContext());

			myDataBase.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, "
					+ "Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

			Cursor waypointCursor = myDataBase.rawQuery(
					"SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);

			MarkerOptions[] markerOptions = new MarkerOptions[waypointCursor.getCount()];

			android.graphics.Bitmap markerBitmap = BitmapFactory.decodeResource(map.getResources(),
					R.drawable.waypoint_marker);

			int iconSize = GeoUnits.dpToPixels(42, map); // Size of markers, in dp

			markerBitmap = android.graphics.Bitmap.createScaledBitmap(markerBitmap, iconSize, iconSize, false);
			com.google.android.gms.maps.model.BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory
					.fromBitmap(markerBitmap);
			double latitude;
			double longitude;
			String waypointName;
			long timestamp;
			int count = 0;
			String date;
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			if (waypointCursor.moveToFirst()) {
				do {
					date = null;
					latitude = waypointCursor.getDouble(waypointCursor.getColumnIndex(
							"Latitude"));
					longitude = waypointCursor.getDouble(waypointCursor.getColumnIndex(
							"Longitude"));

					waypointName = waypointCursor.getString(waypointCursor.getColumnIndex(
							"WaypointName"));
					timestamp = waypointCursor.getLong(waypointCursor.getColumnIndex(
							"TIMESTAMP"));

					// A stored timestamp of -1 means there is no creation time, so no date is
					// formatted for that row.
					if (timestamp != -1) {
						date = dateFormat.format(new Date(timestamp));
					}

					String snippet;

					if (!map.coordinateFormat.equals("utm")) {
						String lat = map.latLabel
								+ map.formatCoordinate(latitude, map.coordinateFormat);
						String lon = map.lonLabel
								+ map.formatCoordinate(longitude, map.coordinateFormat);
						snippet = lat + "\n" + lon;

					} else { 
						snippet = map.formatUtm( latitude, longitude );
					}
					String title = date + WAYPOINT_DELIMITER
							+ snippet;

					MarkerOptions markerOption = new MarkerOptions();
					markerOption.anchor(0.5f, 1.0f);
					markerOption.title(waypointName);
					markerOption.position(new LatLng(latitude, longitude));
					markerOption.icon(icon);
					markerOption.snippet(title);

					markerOptions[count] = markerOption;
					count++;
					publishProgress(count);

					if (isCancelled()) {
						waypointCursor.close();
						return null;
					}
				} while (waypointCursor.moveToNext());
			}

			waypointCursor.close();

			return markerOptions;
		}

		/**
		 * Runs on the UI thread after each publishProgress; counts here are one-based, e.g. 3/50
		 * after the third row.
		 */
		@Override
		public void onProgressUpdate(Integer... progress) {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			int count = progress[0];
			countText.setText(count + "/" + totalWaypoints);
			progressBar.setProgress(count);
		}

		/**
		 * Posts one MarkerBatchRunnable per marker on a Handler of the main thread with delays of
		 * 1, 2, 3 ms and so on. Markers are thus added across separate message-loop turns, and
		 * progress can redraw in between. The markers button is tagged showing even if the task is
		 * cancelled part way.
		 */
		@Override
		public void onPostExecute(MarkerOptions[] markerOptions) {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			if(map.googleMap == null) {
				return;
			}
			if ((markerOptions != null) && (markerOptions.length > 0)) {
				Handler handler = new Handler();
				int i = 0;
				int j = 0;
				for (MarkerOptions markerOption : markerOptions) {
					if (isCancelled()) {
						try {
							View markersButton = map.findViewById(R.id.show_hide_markers_button);
							if (markersButton != null) {
								markersButton.setTag("showing");
							}
						} catch (Exception e) {
						}
						return;
					}

					MarkerBatchRunnable runnable = new MarkerBatchRunnable(
							map, progressLayout, markerOption, countText,
							progressBar, totalWaypoints, i);
					j++;
					handler.postDelayed(runnable, j);
					i++;
				}
				try {
					View markersButton = map.findViewById(R.id.show_hide_markers_button);
					if (markersButton != null) {
						markersButton.setTag("showing");
					}
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * True only when an active network exists and reports itself connected; reachability of any
	 * server is not checked.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Needs both a map and a fix. Turns auto-centering on and animates to the fix in 400 ms; the
	 * onFinish snap reads the fix at that moment, which a newer GPS update may have changed during
	 * the animation.
	 */
	public void handleAutoCentering(View v) {
		if (googleMap == null) {
			return;
		}

		if( (myLatitude != -999) && (myLongitude != -999) ) {
			autoCentering = true;

			// Animate to my location, then snap there when the animation ends
			googleMap.animateCamera( CameraUpdateFactory.newLatLng( new LatLng( myLatitude, myLongitude )),
					400, new GoogleMap.CancelableCallback(){

				@Override
				public void onFinish() {
					googleMap.moveCamera(CameraUpdateFactory.newLatLng( new LatLng( myLatitude, myLongitude )));

				}

				@Override
				public void onCancel() {}

			});
		}
	}
	// Custom location marker
	public Bitmap createLocationIcon() {
		// Draws the stationary location icon: a translucent disc in the primary colour, an inner
		// circle in the colour parsed below, a black centre dot and a black ring. At 62 dp on a
		// density-2 screen the bitmap is 124 px, with radii 62, about 35.4 and about 10.3 px.
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		String hexColor = "ffffe339";
		// Parsed as a long and then cast, because an ARGB value with the top byte set exceeds
		// Integer.MAX_VALUE; the cast keeps the 32-bit pattern.
		int argb = (int) Long.parseLong(hexColor, 16);

		Paint paint = new Paint();
		paint.setColor(ContextCompat.getColor(this, R.color.primary));
		// setColor also sets alpha from the colour, so each setAlpha has to follow its setColor to
		// take effect.
		paint.setAlpha(160);
		paint.setAntiAlias(true);

		int size = GeoUnits.dpToPixels(62, this);

		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(icon);
		float half = size / 2.0f;

		canvas.drawCircle(half, half, half, paint);

		paint.setAlpha(255);

		paint.setColor(argb);
		paint.setAlpha(255); // alpha
		canvas.drawCircle(half, half, size / 3.5f, paint);
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);

		// Black dot in the center of the circle
		canvas.drawCircle(half, half, size / 12.0f, paint);        
		// Switching to STROKE draws the final circle as a 1.5 dp outline around the inner disc.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GeoUnits.dpToPixels(1.5F, this));
		canvas.drawCircle(half, half, size / 3.5f, paint);

		return icon;
	}

	/**
	 * Rebuilds the location snippet in the current coordinate format. An open info window is
	 * hidden and shown again, because the map does not redraw an open window when its snippet
	 * changes.
	 */
	public void refreshLocationMarker() {
		if (locationMarker == null) {
			return;
		}
		if ((myLatitude == -999.0)
				|| (myLongitude == -999.0)) {
		} else {
			String snippetText;
			if (!coordinateFormat.equals("utm")) {
				String formattedLatStr = formatCoordinate(myLatitude, coordinateFormat );
				String formattedLonStr = formatCoordinate( myLongitude, coordinateFormat );

				String latitudeStr = latLabel + formattedLatStr;
				String longitudeStr = lonLabel + formattedLonStr;
				snippetText = latitudeStr + "\n" + longitudeStr;
			} else {
				snippetText = formatUtm( myLatitude, myLongitude );
			}

			locationMarker.setSnippet(snippetText);
			if (locationMarker.isInfoWindowShown()) { // Hide, then show infoWindow
				locationMarker.hideInfoWindow();
				locationMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Called after a format change; each helper rewrites one group of markers.
	 */
	public void refreshCoordinateLabels() {
		refreshLocationMarker();
		refreshWaypointMarkerLabel();
		refreshMarkerLabels();
		refreshTrackMarkerLabels();
		refreshKmlMarkerLabels();
	}

	/**
	 * Keeps the text before WAYPOINT_DELIMITER and replaces everything after it with coordinates
	 * of the marker's current position. A snippet without the delimiter is kept whole as the first
	 * part, with the new coordinates appended after a delimiter.
	 */
	public void refreshKmlMarkerLabels() {
		if( kmlMarkers == null ) {
			return;
		}
		if( kmlMarkers.size() == 0 ) {
			return;
		}
		for( Marker m : kmlMarkers ) {
			String snippet = m.getSnippet();
			LatLng position = m.getPosition();
			if (snippet != null) {

				if (snippet.length() > 0) {

					String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
					String snippetText;
					if (!coordinateFormat.equals("utm")) {
						String formattedLatStr = formatCoordinate(
								position.latitude, coordinateFormat );
						String formattedLonStr = formatCoordinate(
								position.longitude, coordinateFormat );

						String latitudeStr = latLabel + formattedLatStr;
						String longitudeStr = lonLabel + formattedLonStr;
						snippetText = latitudeStr + "\n" + longitudeStr;
					} else {
						snippetText = formatUtm( position.latitude, position.longitude );
					}

					String endSnippet = originalSnippet + WAYPOINT_DELIMITER
							+ snippetText;
					m.setSnippet( endSnippet );

					if (m.isInfoWindowShown()) { // Hide, then show infoWindow
						m.hideInfoWindow();
						m.showInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * Applies the same snippet rewrite to every endpoint marker of loaded lines and trails, then
	 * to the shown trail's finish and start markers.
	 */
	public void refreshTrackMarkerLabels() {

		if( polylineMarkers != null ) {
			if (polylineMarkers.size() > 0) {
				for (Marker m : polylineMarkers) {
					String snippet = m.getSnippet();
					LatLng position = m.getPosition();
					if (snippet != null) {

						if (snippet.length() > 0) {
							String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
							String snippetText;
							if (!coordinateFormat.equals("utm")) {
								String formattedLatStr = formatCoordinate( position.latitude,
										coordinateFormat );
								String formattedLonStr = formatCoordinate( position.longitude,
										coordinateFormat );
								String latitudeStr = latLabel + formattedLatStr;
								String longitudeStr = lonLabel + formattedLonStr;
								snippetText = latitudeStr + "\n"
										+ longitudeStr;
							} else {
								snippetText = formatUtm( position.latitude, position.longitude );
							}
							String endSnippet = originalSnippet
									+ WAYPOINT_DELIMITER + snippetText;
							m.setSnippet(endSnippet);
							if (m.isInfoWindowShown()) {
								m.hideInfoWindow();
								m.showInfoWindow();
							}
						}
					}
				}
			}
		}

		if( finishMarker != null ) {
			LatLng position = finishMarker.getPosition();
			String snippet = finishMarker.getSnippet();
			if (snippet != null) {
				if (snippet.length() > 0) {
					String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
					String snippetText;
					if (!coordinateFormat.equals("utm")) {
						String formattedLatStr = formatCoordinate(
								position.latitude, coordinateFormat );
						String formattedLonStr = formatCoordinate(
								position.longitude, coordinateFormat );

						String latitudeStr = latLabel + formattedLatStr;
						String longitudeStr = lonLabel + formattedLonStr;
						snippetText = latitudeStr + "\n" + longitudeStr;
					} else {
						snippetText = formatUtm( position.latitude, position.longitude );
					}

					String endSnippet = originalSnippet + WAYPOINT_DELIMITER
							+ snippetText;
					finishMarker.setSnippet( endSnippet );
					if (finishMarker.isInfoWindowShown()) { // Hide, then show infoWindow
						finishMarker.hideInfoWindow();
						finishMarker.showInfoWindow();
					}
				}
			}
		}
		if( startMarker != null ) {
			LatLng position = startMarker.getPosition();
			String snippet = startMarker.getSnippet();

			if( snippet != null) {
				if (snippet.length() > 0) {
					String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
					String snippetText;
					if (!coordinateFormat.equals("utm")) {
						String formattedLatStr = formatCoordinate(
								position.latitude, coordinateFormat );
						String formattedLonStr = formatCoordinate(
								position.longitude, coordinateFormat );

						String latitudeStr = latLabel + formattedLatStr;
						String longitudeStr = lonLabel + formattedLonStr;
						snippetText = latitudeStr + "\n" + longitudeStr;
					} else {
						snippetText = formatUtm( position.latitude, position.longitude );
					}

					String endSnippet = originalSnippet + WAYPOINT_DELIMITER
							+ snippetText;
					startMarker.setSnippet( endSnippet );
					if (startMarker.isInfoWindowShown()) { // Hide, then show infoWindow
						startMarker.hideInfoWindow();
						startMarker.showInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * Same rewrite for stored waypoint markers, whose first part is the creation date.
	 */
	public void refreshMarkerLabels() {

		if ((markers == null) || (markers.size() == 0)) {
			return;
		}
		for (Marker m : markers) {
			String snippet = m.getSnippet();
			LatLng position = m.getPosition();
			if (snippet != null) {

				if (snippet.length() > 0) {
					String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
					String snippetText;
					if (!coordinateFormat.equals("utm")) {
						String formattedLatStr = formatCoordinate(
								position.latitude, coordinateFormat );
						String formattedLonStr = formatCoordinate(
								position.longitude, coordinateFormat );

						String latitudeStr = latLabel + formattedLatStr;
						String longitudeStr = lonLabel + formattedLonStr;
						snippetText = latitudeStr + "\n" + longitudeStr;
					} else {
						snippetText = formatUtm( position.latitude, position.longitude );
					}

					String endSnippet = originalSnippet + WAYPOINT_DELIMITER
							+ snippetText;
					m.setSnippet( endSnippet );

					if (m.isInfoWindowShown()) { // Hide, then show infoWindow
						m.hideInfoWindow();
						m.showInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * Uses the stored waypoint coordinates rather than the marker position, and skips the rewrite
	 * when no waypoint was passed.
	 */
	public void refreshWaypointMarkerLabel() {
		if (waypointMarker == null) {
			return;
		}
		if ((waypointLat != -999.0)
				&& (waypointLon != -999.0)) {
			String snippet = waypointMarker.getSnippet();
			if (snippet != null) {

				if (snippet.length() > 0) {
					String originalSnippet = snippet.split(WAYPOINT_DELIMITER)[0];
					String snippetText;
					if (!coordinateFormat.equals("utm")) {
						String formattedLatStr = formatCoordinate(
								waypointLat, coordinateFormat );
						String formattedLonStr = formatCoordinate(
								waypointLon, coordinateFormat );

						String latitudeStr = latLabel + formattedLatStr;
						String longitudeStr = lonLabel + formattedLonStr;
						snippetText = latitudeStr + "\n" + longitudeStr;
					} else {
						snippetText = formatUtm( waypointLat, waypointLon );
					}

					String endSnippet = originalSnippet + WAYPOINT_DELIMITER
							+ snippetText;
					waypointMarker.setSnippet( endSnippet );

					if (waypointMarker.isInfoWindowShown()) { // Hide, then show infoWindow
						waypointMarker.hideInfoWindow();
						waypointMarker.showInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the header from the database on each call: the short date of the first row, the
	 * distance in the active unit and the duration. Called on unit changes and on every fifth fix
	 * while recording.
	 */
	public void refreshTrackSummary() {
		if (trackTableName == null) {
			return;
		}
		TrackList.Track summary = loadTrackSummary(trackTableName);
		String sDistance;
		if (unitMode == 0) {
			sDistance = GeoUnits.metersToKilometers(summary.distance) + " km";
		} else if (unitMode == 1) {
			sDistance = GeoUnits.metersToMiles(summary.distance) + " mi";
		} else {
			sDistance = GeoUnits.metersToNauticalMiles(summary.distance) + " M";
		}
		String text = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(summary.date))
				+ " | " + sDistance + " | "
				+ GeoUnits.formatDuration((int) (summary.duration / 1000));
		headerText.setText(text);
	}

	/**
	 * Summarises a trail table. The first row gives name and start time; the last row gives end
	 * time and its PointDistance, which is taken as the total distance, e.g. timestamps 1000 and
	 * 61000 give a duration of 60000 ms. The table name is quoted as an SQL identifier and the
	 * table is created when missing; an empty table yields no_trail, distance 0 and duration 0.
	 */
	public TrackList.Track loadTrackSummary(String tableName) {
		SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(getApplicationContext());
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName
				+ "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");
		Cursor cursor = myDataBase.rawQuery("SELECT Name, TIMESTAMP, PointDistance FROM \"" + tableName + "\"", null);
		long startTime = 0;
		long endTime;
		String name;
		double distance;
		if (cursor.moveToFirst()) {
			startTime = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
			name = cursor.getString(cursor.getColumnIndex("Name"));
			cursor.moveToLast();
			endTime = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
			distance = cursor.getDouble(cursor.getColumnIndex("PointDistance"));
		} else {
			name = "no_trail";
			distance = 0.0;
			endTime = 0;
		}
		cursor.close();
		return new TrackList.Track(name, tableName, startTime, distance, endTime - startTime);
	}

	// Format options: deg, degmin, degminsec
	public String formatCoordinate(double coordinate, String mode) {
		// degmin and degminsec use Location.convert, giving DDD:MM.MMMMM and DDD:MM:SS.SSSSS with
		// a leading minus for negatives. Everything else is rounded to six decimals: 45.1234567
		// becomes 45123456.7, rounds to 45123457 and prints as 45.123457 with a degree sign.
		String output;
		switch( mode ){
		case "degmin":
			output = Location.convert( coordinate, Location.FORMAT_MINUTES );
			break;
		case "degminsec":
			output = Location.convert( coordinate, Location.FORMAT_SECONDS );
			break;
		default:
			double temp = Math.round( coordinate * 1e6 ); // round to six places
			output = (temp / 1e6 ) + "\u00B0";
			break;
		}
		return output;
	}

	/**
	 * Converts through WorldWind's UTMCoord and prefixes its toString output with UTM:. The result
	 * replaces both labelled lines in a snippet.
	 */
	public String formatUtm(double latitude, double longitude) {		
		gov.nasa.worldwind.geom.Angle lat = gov.nasa.worldwind.geom.Angle.fromDegrees( latitude );
		gov.nasa.worldwind.geom.Angle lon = gov.nasa.worldwind.geom.Angle.fromDegrees( longitude );

		gov.nasa.worldwind.geom.coords.UTMCoord utmCord = gov.nasa.worldwind.geom.coords.UTMCoord
				.fromLatLon( lat,
						lon );

		return "UTM: " + utmCord.toString(); 
	}

	/**
	 * Reads every row of the shown trail table in the background into the activity's trackPoints
	 * and trackAltitudes, recording first and last timestamps and the highest and lowest points.
	 * On the UI thread it then draws the outlined line with start and finish markers; with no rows
	 * it only positions the camera.
	 */
	private static class TrackLoadTask extends AsyncTask<Void, Integer, Void> {
		private WeakReference<Map> mapRef;
		private String trackName = "";
		private long firstTimestamp = 0;
		private long lastTimestamp = 0;

		public TrackLoadTask(Map map) {
			mapRef = new WeakReference<>(map);
		}

		@Override
		public Void doInBackground(Void... params) {
			Map map = mapRef.get();
			if (map == null) {
				return null;
			}
			SQLiteDatabase myDataBase = DatabaseHolder.getDatabase(map.getApplicationContext());
			// Creating the table when it is absent turns a missing table into an empty result
			// instead of an SQL error.
			myDataBase
			.execSQL("CREATE TABLE IF NOT EXISTS \""
					+ map.trackTableName
					+ "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, TIMESTAMP INTEGER, PointDistance INTEGER);");

			String query = "SELECT Name, Latitude, Longitude, Altitude, TIMESTAMP FROM \""
					+ map.trackTableName + "\"";

			Cursor cursor = myDataBase.rawQuery(query, null);

			int count = cursor.getCount();

			LatLng point;
			double latitude;
			double longitude;
			Integer altitude;
			// Starting values for the extremes: any stored altitude of at least -10000 replaces
			// the maximum on the first row, and any altitude replaces Integer.MAX_VALUE as the
			// minimum.
			int maxAltitude = -10000;
			int minAltitude = Integer.MAX_VALUE;

			if (count > 0) {
				cursor.moveToFirst();
				firstTimestamp = cursor.getLong(cursor.getColumnIndex(
						"TIMESTAMP"));
				trackName = cursor.getString(cursor.getColumnIndex("Name"));

				latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				point = new LatLng(latitude, longitude);
				// trackPoints and trackAltitudes are the activity's lists and are filled from this
				// background thread; onLocationChanged appends to trackPoints once the line is drawn.
				map.trackPoints.add(point);

				altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));
				map.trackAltitudes.add(altitude);

				if (altitude >= maxAltitude) {
					map.maxAltitudePoint = point;
					maxAltitude = altitude;
				}
				if (altitude <= minAltitude) {
					map.minAltitudePoint = point;
					minAltitude = altitude;
				}

				while (cursor.moveToNext()) {

					latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
					longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
					point = new LatLng(latitude, longitude);
					map.trackPoints.add(point);

					altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));

					map.trackAltitudes.add(altitude);

					if (altitude >= maxAltitude) {
						map.maxAltitudePoint = point;
						maxAltitude = altitude;
					}
					if (altitude <= minAltitude) {
						map.minAltitudePoint = point;
						minAltitude = altitude;
					}
					// lastTimestamp is read on the row for which isLast is true, inside this loop.
					if (cursor.isLast()) {
						lastTimestamp = cursor.getLong(cursor.getColumnIndex(
								"TIMESTAMP"));
					}

					// Cancellation is checked once per row; rows already added stay in
					// trackPoints.
					if (isCancelled()) {
						cursor.close();
						return null;
					}
				}// End track geopoint loop
			}// End if cursor count > 0
			cursor.close();

			return null;
		}

		/**
		 * Runs on the UI thread after loading: draws the outline and line from trackPoints, places
		 * the start and finish markers and moves the camera to the first point at zoom 15.
		 */
		@Override
		public void onPostExecute(Void r) {
			Map map = mapRef.get();
			if (map == null) {
				return;
			}
			if ((map.trackPoints != null) && (map.trackPoints.size() > 0)) {
				if(map.googleMap != null) {

					int widthInPixels = GeoUnits.dpToPixels(7, map);
					int dp5 = GeoUnits.dpToPixels(5, map);
					if (isCancelled()) {
						return;
					}
					// Add polylines
					DateFormat dateFormat = DateFormat.getDateTimeInstance();
					String start = dateFormat.format(new Date(firstTimestamp));
					String finish = dateFormat.format(new Date(lastTimestamp));

					com.google.android.gms.maps.model.PolylineOptions outlineOpts = new com.google.android.gms.maps.model.PolylineOptions();
					outlineOpts.width(widthInPixels);
					outlineOpts.color(Color.BLACK);
					outlineOpts.addAll(map.trackPoints);
					outlineOpts.geodesic( false );

					map.trackOutline = map.googleMap.addPolyline(outlineOpts);

					com.google.android.gms.maps.model.PolylineOptions lineOpts = new com.google.android.gms.maps.model.PolylineOptions();
					lineOpts.width(dp5);
					lineOpts.color(Color.RED);
					lineOpts.addAll(map.trackPoints);
					lineOpts.geodesic( false );

					map.trackLine = map.googleMap.addPolyline(lineOpts);

					// Set Start and finish markers
					android.graphics.Bitmap startBitmap;

					startBitmap = BitmapFactory.decodeResource(map.getResources(), R.drawable.green_marker);
					int iconHeight = GeoUnits.dpToPixels(34, map);

					double height = iconHeight;

					// Icon width is 118/160 of the height: 34 dp on a density-2 screen gives 68 px
					// tall and 50 px wide.
					int iconWidth = (int) (height * 118.0 / 160.0);

					startBitmap = android.graphics.Bitmap.createScaledBitmap(startBitmap, iconWidth, iconHeight, false);

					// The start marker's snippet begins with the localized start word and time on
					// two lines, then the delimiter and coordinates; the trail name is the title.
					String title = map.getString(R.string.start)
							+ "\n" + start;
					String snippet;
					if (!map.coordinateFormat.equals("utm")) {
						String lat = map.formatCoordinate(map.trackPoints.get(0).latitude, map.coordinateFormat);
						String lon = map.formatCoordinate(map.trackPoints.get(0).longitude, map.coordinateFormat);
						String latStr = map.latLabel + lat;

						String lonStr = map.lonLabel + lon;
						snippet = latStr + "\n" + lonStr;
					} else {
						snippet = map.formatUtm(map.trackPoints.get(0).latitude,
								map.trackPoints.get(0).longitude);
					}
					title = title + WAYPOINT_DELIMITER + snippet;

					MarkerOptions startOptions = new MarkerOptions();
					startOptions.title(trackName);
					startOptions.snippet(title);
					startOptions.anchor(0.5f, 1.0f);
					startOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(startBitmap));
					startOptions.position(map.trackPoints.get(0));

					map.startMarker = map.googleMap.addMarker(startOptions);

					android.graphics.Bitmap bitmap = BitmapFactory.decodeResource(map.getResources(),
							R.drawable.checkered_marker);
					bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false);

					title = map.getString(R.string.finish)
							+ "\n" + finish;

					if (!map.coordinateFormat.equals("utm")) {
						String lat = map.formatCoordinate(
								map.trackPoints.get(map.trackPoints.size() - 1).latitude,
								map.coordinateFormat);
						String lon = map.formatCoordinate(
								map.trackPoints.get(map.trackPoints.size() - 1).longitude,
								map.coordinateFormat);
						String latStr = map.latLabel + lat;

						String lonStr = map.lonLabel + lon;
						snippet = latStr + "\n" + lonStr;
					} else {
						snippet = map.formatUtm( 
								map.trackPoints.get(map.trackPoints.size() - 1).latitude,
								map.trackPoints.get(map.trackPoints.size() - 1).longitude );
					}
					title = title + WAYPOINT_DELIMITER + snippet;

					// Create/Place the marker

					MarkerOptions finishOptions = new MarkerOptions();
					finishOptions.title(trackName);
					finishOptions.snippet(title);
					finishOptions.anchor(0.5f, 1.0f);
					finishOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
					finishOptions.position(map.trackPoints.get(map.trackPoints.size() - 1));

					map.finishMarker = map.googleMap.addMarker(finishOptions);
					// Move camera to location 
					map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(map.trackPoints.get(0), 15.0F));
				}
			} else {
				// With no track points, the camera falls back to the current fix, then the saved
				// camera, then the last known GPS or network fix, and finally a wide view at zoom 5.
				map.zoomLevel = 14;
				LatLng location;

				if ((map.myLatitude != -999.0)
						&& (map.myLongitude != -999.0)) {
					location = new LatLng(map.myLatitude, map.myLongitude);
				} else {
					double lastLat = map.preferences.getFloat("latitude_onpause", -999.0F);
					double lastLon = map.preferences.getFloat("longitude_onpause", -999.0F);
					if ((lastLat != -999.0)
							&& (lastLon != -999.0)) {
						location = new LatLng(lastLat, lastLon);
					} else {
						LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
						Location rawLocation = null;
						// A missing permission raises SecurityException, which is caught so the
						// lookup goes on to the next source.
						try {
							rawLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						} catch (SecurityException e) {}
						if (rawLocation != null) {
							location = new LatLng(rawLocation.getLatitude(), rawLocation.getLongitude());
						} else {
							try {
								rawLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							} catch (SecurityException e) {}
							if (rawLocation != null) {
								location = new LatLng(rawLocation.getLatitude(), rawLocation.getLongitude());
							} else {
								location = new LatLng(46, 2); // Map centers over France
								map.zoomLevel = 5;
							}
						}
					}
				}
				if (map.googleMap != null) {
					map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, map.zoomLevel));
				}
			}
		}

	}

	/**
	 * Set from the show_weather extra; onMapReady opens the weather layer through its button once
	 * the map exists.
	 */
	private boolean showWeatherOnStart = false;

	// Low-pass filter smoothing constant; a smaller value means more smoothing
	static final float ALPHA = 0.04f;

	/**
	 * Exponential smoothing in place: each output value moves 4% of the way toward the new input,
	 * so 10 with an input of 20 becomes 10.4. With no previous state the input array itself
	 * becomes the state, which is why callers pass a clone of the event values.
	 */
	protected float[] lowPassFilter( float[] input, float[] output ) {
		if ( output == null ) return input;

		for ( int i=0; i<input.length; i++ ) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Returns the last fix, with -999 in both slots before any fix.
	 */
	@Override
	public double[] currentLatLng() {
		return new double[] { myLatitude, myLongitude };
	}

	/**
	 * 0 for kilometres, 1 for statute miles, 2 for nautical miles; set in onCreate, in onResume
	 * and by the unit menu items.
	 */
	private int unitMode;

	/**
	 * Completes setup once the map exists. It builds both location icons, applies the saved map
	 * type, registers listeners and gesture settings, and then positions the camera on the
	 * waypoint or start point, or starts TrackLoadTask in trail mode.
	 */
	@Override
	public void onMapReady(GoogleMap map) {

		android.graphics.Bitmap bitmap;
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow_yellow_tracking);
		int dp62 = GeoUnits.dpToPixels(62, this);
		bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, dp62, dp62, false);
		movingArrowIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);

		android.graphics.Bitmap location = createLocationIcon();
		arrowIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(location);

		// The icons are built before googleMap is set, so a fix that passes the null check in
		// onLocationChanged always finds them ready.
		googleMap = map;
		// Sets the process-wide http.agent system property, the default User-Agent of java.net
		// HTTP connections in this process, before applyMapType below can add a tile overlay.
		System.setProperty ("http.agent", "Trailblazer-GPS");

		int actionBarOffset = GeoUnits.dpToPixels(14, this);
		// 14 dp of bottom padding moves the map's own controls, such as the zoom buttons, up by
		// that amount.
		map.setPadding( 0, 0, 0, actionBarOffset );

		// Set Map-type
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// The default 4 is the built-in hybrid type; values above 4 are custom tile overlays.
		int mapID = preferences.getInt("map_type", 4);
		if (mapID <= 4) {
			map.setMapType(mapID);
		} else { // is a custom tile map overlay
			applyMapType(mapID); 
		}

		setCreditsForMapType(mapID);
		map.setInfoWindowAdapter( this );
		map.setOnMapLoadedCallback( this );
		map.setOnCameraMoveListener( this );
		map.setOnInfoWindowClickListener( this );
		map.setOnPolylineClickListener( this );

		com.google.android.gms.maps.UiSettings settings = map.getUiSettings();

		settings.setRotateGesturesEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setCompassEnabled(false); 

		// If showing waypoint, track, or destination waypoint, move camera to the location
		if (!showingTrack) {
			// (0,0) from onCreate means no position was known. Zoom 5 is then used with the last
			// known GPS or network fix, or with the fixed fallback when both are missing; if the
			// permission is lacking, the position stays at (0,0).
			if ((defaultLocation.longitude == 0) && (defaultLocation.latitude == 0)) {
				zoomLevel = 5;
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location rawLocation = null;
				try {
					rawLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (rawLocation == null) {
						rawLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					if (rawLocation != null) {
						defaultLocation = new LatLng(rawLocation.getLatitude(), rawLocation.getLongitude());
					} else {
						defaultLocation = new LatLng(46, 2); // Map centers over France
					}
				} catch (SecurityException e) {}
			}

			// Zoom and target are applied as two instant moves.
			map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			map.moveCamera(CameraUpdateFactory.newLatLng( defaultLocation ));

			// Set the waypoint marker, if a waypoint was passed in
			if( waypointLat != -999.0 ) {
				// The passed waypoint gets a 42 dp pin, with a Created: date as the first part of
				// its snippet and its coordinates after the delimiter.
				android.graphics.Bitmap origImage = BitmapFactory.decodeResource(
						getResources(), R.drawable.waypoint_marker);
				int dp42 = GeoUnits.dpToPixels(42, this);
				android.graphics.Bitmap iconImage = android.graphics.Bitmap.createScaledBitmap(origImage, dp42, dp42, false);
				MarkerOptions markerOptions= new MarkerOptions();

				String snippet;
				if( !coordinateFormat.equals( "utm" )) {
					String lat = latLabel + formatCoordinate( waypointLat, coordinateFormat );
					String lon = lonLabel + formatCoordinate( waypointLon, coordinateFormat );
					snippet = lat + "\n" + lon; //Appears below name on waypoints
				} else {
					snippet = formatUtm( waypointLat, waypointLon );
				}

				String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(waypointDate));
				String created = getString(R.string.created) + ": ";
				date = created + date;
				markerOptions.position(defaultLocation);
				markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconImage));
				markerOptions.title(waypointName); //Appears at top of infoWindow
				markerOptions.snippet(date + WAYPOINT_DELIMITER + snippet);

				waypointMarker = map.addMarker(markerOptions);
			}
		} else { // Show the recorded track 
			trackLoadTask = new TrackLoadTask( this );
			trackLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		if( showWeatherOnStart) {	
			showHideWeather(findViewById(R.id.weather_button));
		}
	}

	/**
	 * Returns the target angle for the heading animation so the marker turns the short way across
	 * north. For a difference above 180 the expression reduces to currentReading - 360: from 10 to
	 * 350 it gives -10, a 20 degree turn back. Below -180 it returns currentReading + 360, so 350
	 * to 10 gives 370.
	 */
	public float interpolateBearing(float difference, float previousReading, float currentReading) {
		float smoothedBearing; 
		if( difference > 180 ) {   // 359 to 0 transition
			smoothedBearing = ((360 % (currentReading - previousReading)) - previousReading) * -1;
		} else if (difference < -180) {   // 0 to 359 transition
			smoothedBearing = 360 + currentReading;
		} else {
			smoothedBearing = currentReading;  // normal transition
		}
		return smoothedBearing;
	}


	/**
	 * Animates the marker's rotation from start to finish and its position to the new fix over
	 * 2000 ms, running both as one AnimationSet on rootView. Nothing happens until a previous fix
	 * exists. The movement starts from the last animation's latitude and longitude when there is
	 * one, otherwise from the previous fix.
	 */
	public void animateLocationMarker(Marker marker, float start, float finish, Location nextLocation) {

		if((previousLatitude != -999.0) && 
				(previousLongitude != -999.0)) {

			Animation headingAnimation = new HeadingAnimation(marker, start, finish);

			headingAnimation.setFillEnabled(true);
			headingAnimation.setFillAfter(true);
			headingAnimation.setDuration(2000);

			if (locationAnimation == null) {
				locationAnimation = new MarkerAnimation(marker, previousLatitude, previousLongitude, 
						nextLocation.getLatitude(), nextLocation.getLongitude());

			} else {
				locationAnimation = new MarkerAnimation(marker, locationAnimation.latitude, 
						locationAnimation.longitude, 
						nextLocation.getLatitude(), nextLocation.getLongitude());

			}
			locationAnimation.setFillAfter(true);
			locationAnimation.setInterpolator(new LinearInterpolator());
			locationAnimation.setDuration(2000);
			locationAnimation.setFillEnabled(true);

			AnimationSet animationSet = new AnimationSet(false);
			animationSet.addAnimation(headingAnimation);
			animationSet.addAnimation(locationAnimation);
			animationSet.setFillAfter(true);
			animationSet.setFillEnabled(true);

			rootView.startAnimation(animationSet);
		}
	}

	/**
	 * Replaces any tile overlay with one for custom type 5 to 13 and sets its credits. The
	 * built-in base map is switched off (type 0), except for chart type 12, which lies 35%
	 * transparent over satellite imagery. Tiles are sized 256 times the screen density, e.g. 512
	 * px at density 2.0.
	 */
	private void applyMapType( int type ) {
		if( googleMap == null ) {
			return;
		}
		if (tileOverlay != null) {
			tileOverlay.remove();

		}

		double scale = getResources().getDisplayMetrics().density;
		setCreditsForMapType(type);

		String mapURL;

		switch (type) {
		case 5: // World topo
			mapURL = topoTileUrl;
			break;
		case 6: // OpenStreetMap
			mapURL = osmTileUrl;
			break;
		case 7: // Hike & bike
			mapURL = cyclosmTileUrl;
			break;
		case 8: // World atlas
			mapURL = wikimediaTileUrl;
			break;
		case 9: // OpenTopoMap
			mapURL = opentopomapTileUrl;
			break;
		case 10: // Canada Toporama
			mapURL = toporamaWmsUrl;
			break;
		case 11: // USGS
			mapURL = usgsTileUrl;
			break;
		case 12: // NOAA
			mapURL = noaaChartUrl;
			break;
		case 13: // National Geographic
			mapURL = natGeoTileUrl;
			break;
		default:
			// An unknown type gets an empty URL template.
			mapURL = "";
			break;
		}

		if( type != 12 ) {
			googleMap.setMapType( 0 );
		} else {
			googleMap.setMapType( 2 ); // NOAA uses a transparent overlay

		}

		com.google.android.gms.maps.model.UrlTileProvider tileProvider = null;
		// The Toporama overlay also moves the camera to the fixed point below at zoom 4.
		if (type == 10) {
			int newSize = (int) ( scale * 256.0 );
			tileProvider = new ToporamaTileProvider(newSize, newSize, mapURL );
			LatLng canada = new LatLng(51.179513, -97.993014); // Manitoba, Canada
			googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom(canada, 4.0f ));

		} else if( type == 12 ){
			int newSize = (int) ( scale * 256.0 );
			tileProvider = new NoaaChartTileProvider(newSize, newSize, mapURL );
		} else {
			int newSize = (int) ( scale * 256.0 );
			tileProvider = new GenericTileProvider(newSize, newSize, mapURL );


		}


		TileOverlayOptions opts = new TileOverlayOptions();
		opts.tileProvider(tileProvider);
		// zIndex -1 keeps the tiles beneath polylines drawn at the default zIndex of 0.
		opts.zIndex(-1.0f);
		opts.fadeIn(true);
		tileOverlay =  googleMap.addTileOverlay(opts);
		if( type == 12 ) {
			tileOverlay.setTransparency( 0.35f );
		}

	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onCancel() {
	}

	/**
	 * Shows the attribution for custom types 5 to 13; built-in types and -1 clear the text, and
	 * types 6 and 8 share one line.
	 */
	public void setCreditsForMapType( int type ) {
		// Attribution text for the chosen map type
		TextView credits = findViewById(R.id.credits);

		switch (type) {
		case 5:
			credits.setText("\u00A9 OpenStreetMap contributors | ESRI");
			break;
		case 8:
		case 6:
			credits.setText("\u00A9 OpenStreetMap contributors");
			break;
		case 7:
			credits.setText("\u00A9 OSM contributors | cyclosm");
			break;
		case 9:
			credits.setText("\u00A9 OSM contributors | OpenTopoMap (CC-BY-SA)");
			break;
		case 10:
			credits.setText("\u00A9 Government of Canada | Toporama");
			break;
		case 11:
			credits.setText("\u00A9 US Government, National Map | ESRI");
			break;
		case 12:
			credits.setText("\u00A9 US Government, NOAA | ESRI");
			break;
		case 13:
			credits.setText("\u00A9 National Geographic | ESRI");
			break;
		default:
			credits.setText("");
			break;
		}
	}

	/**
	 * Asks before removing a tapped line. On yes it removes the line from trackPolylines and, if a
	 * PolylineEntry holds it, removes that entry's start and end markers and outline from the map
	 * and from the lists; a line without an entry loses only itself.
	 */
	public void confirmPolylineRemoval(Polyline polyline) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(R.string.confirm_polyline_removal);

		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Remove the polyline and its start/end markers
				if(trackPolylines != null) {
					trackPolylines.remove( polyline );
				}
				if( polylineEntries != null ) {
					PolylineEntry entry = null;
					for( PolylineEntry e : polylineEntries ) {
						if( e.polyline.equals(polyline)) {
							entry = e;
							break;
						}
					}
					if( entry != null) {
						polylineEntries.remove( entry );
						entry.markers[0].remove();
						entry.markers[1].remove();
						if( entry.outline != null ) {
							entry.outline.remove();
							if( trackPolylines != null ) {
								trackPolylines.remove( entry.outline );
							}
						}
						if( polylineMarkers != null) {
							polylineMarkers.remove( entry.markers[0] );
							polylineMarkers.remove( entry.markers[1] );
						}
					}
				}
				polyline.remove();
			}
		});

		AlertDialog alert = dialog.show();

		try {
			ViewGroup vg = (ViewGroup) alert.getWindow().getDecorView();
			vg.getChildAt(0).setBackgroundDrawable( new ColorDrawable( ContextCompat.getColor(this, R.color.primary)));
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics (displayMetrics);

			android.view.WindowManager.LayoutParams params = alert.getWindow().getAttributes();

			int width = displayMetrics.widthPixels;
			params.width = (int) (width * 0.9);
		} catch (Exception e) {

		}
	}

	/**
	 * Ties a clickable line to its start marker at index 0 and its end marker at index 1;
	 * openTrail also sets the outline.
	 */
	private static class PolylineEntry {
		public Marker[] markers;
		public Polyline polyline;
		public Polyline outline; // A trail's wide under-line; KML lines have none

		public PolylineEntry( Marker[] e, Polyline l ) {
			markers = e;
			polyline = l;
		}
	}
	@Override
	public void onPolylineClick(Polyline polyline) {
		confirmPolylineRemoval(polyline);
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

	/**
	 * Tapping an info window closes it.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {	
		marker.hideInfoWindow();
	}

	/**
	 * Builds the info window body: the title on top, the snippet part before WAYPOINT_DELIMITER
	 * below it, and the part after it in snippet2, which is made visible only then. A snippet
	 * without the delimiter is shown whole, and a marker without a title gets the default window
	 * because null is returned.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		final String title = marker.getTitle();
		final String snippet = marker.getSnippet();

		if( title == null) {
			return null; // Unnamed markers use the default info window
		}

		// Split the snippet into its first part and the coordinate text
		String snippetText = snippet;
		String detailText = null;
		String[] split;
		if (snippet != null) {
			if (snippet.contains(WAYPOINT_DELIMITER)) {
				split = snippet.split(WAYPOINT_DELIMITER);
				// Only the first two parts are used. For the waypoint snippet (Created: date,
				// delimiter, coordinates), the date goes on the first line and the coordinates on
				// the second.
				if ((split != null) && (split.length > 1)) {
					snippetText = split[0];
					detailText = split[1];
				}
			}
		}

		ViewGroup info = (ViewGroup) getLayoutInflater().inflate(
				R.layout.info_window_contents, null);

		if (title != null) {
			TextView waypointNameTV = info.findViewById(R.id.title);
			waypointNameTV.setText(title);
		}
		if (snippetText != null) {
			TextView textView = info.findViewById(R.id.snippet);
			textView.setText(snippetText);
		}

		if (detailText != null) {
			TextView detailTextView = info.findViewById(R.id.snippet2);
			detailTextView.setVisibility(TextView.VISIBLE);
			detailTextView.setText(detailText);
		}
		
		return info;
	}

	/**
	 * Returning null keeps the default frame around the view from getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Empties and drops the endpoint marker list; the markers themselves stay on the map, and
	 * refreshTrackMarkerLabels no longer rewrites them.
	 */
	@Override
	public void refreshMap() {
		if (polylineMarkers == null) {
			return;
		}
		polylineMarkers.clear();
		polylineMarkers = null;

	}

	/**
	 * Registers a polyline added by another component so that removal, TrailsDialog and openTrail
	 * can find it.
	 */
	@Override
	public void addMapObject(Polyline polyline)
	{
		if( trackPolylines == null ) {
			trackPolylines = new ArrayList<Polyline>();
		}
		trackPolylines.add( polyline );
	}

	/**
	 * Registers an endpoint marker added by another component so that format changes rewrite it
	 * and openTrail can pair it.
	 */
	@Override
	public void addMarkerOverlay(Marker marker) 
	{
		if( polylineMarkers == null ) {
			polylineMarkers = new ArrayList<Marker>();
		}
		polylineMarkers.add( marker );
	}

	/**
	 * Clears the trail names and the polyline list only when both lists exist; the polylines stay
	 * on the map, and later additions create a new list.
	 */
	@Override
	public void clearOverlays() {
		if ((loadedNames != null) && (trackPolylines != null)) {
			loadedNames.clear();
			trackPolylines.clear();
			trackPolylines = null;
			loadedNames = null;
		}
	}

	/**
	 * Linear search of the loaded trail names; a null or empty list counts as not loaded.
	 */
	public boolean containsLoadedName(String trackTag) {
		if ((loadedNames == null) || (loadedNames.size() == 0)) {
			return false;
		}
		for (String name : loadedNames) {
			if (trackTag.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the trail name once, then pairs the last two registered polylines and markers into a
	 * PolylineEntry. It relies on registration order, with the outline before the line and the
	 * start marker before the finish. At least two of each must exist, or get throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public void openTrail(String name) {
		if (loadedNames == null) {
			loadedNames = new ArrayList<String>();
		}
		if (!containsLoadedName(name)) {
			loadedNames.add(name);
		}
		// TrailsDialog has just handed over the trail's outline, line, start and finish markers;
		// kept together, a tap on the line removes the whole trail.
		if( polylineEntries == null ) {
			polylineEntries = new ArrayList<PolylineEntry>();
		}
		PolylineEntry trail = new PolylineEntry( new Marker[] { polylineMarkers.get( polylineMarkers.size() - 2 ),
				polylineMarkers.get( polylineMarkers.size() - 1 ) }, trackPolylines.get( trackPolylines.size() - 1 ) );
		trail.outline = trackPolylines.get( trackPolylines.size() - 2 );
		polylineEntries.add( trail );
	}

	/**
	 * Saves the camera as onPause does, then replaces this activity with MapManagerHost, passing
	 * the show_download_frag flag and the current fix.
	 */
	@Override
	public void refresh() {
		if( googleMap != null) { // Save last camera position to be retrieved next time

			LatLng lastPos = googleMap.getCameraPosition().target;
			double lastLat = lastPos.latitude;
			double lastLon = lastPos.longitude;
			float lastZoom = googleMap.getCameraPosition().zoom;
			preferences.edit().putFloat("latitude_onpause", (float) lastLat)
			.putFloat("longitude_onpause", (float) lastLon).putFloat("zoom_onpause",
					lastZoom).putString("map_onpause", "google").commit();
		}
		Intent intent = new Intent(this, MapManagerHost.class);
		intent.putExtra("show_download_frag", true);
		intent.putExtra("myLatitude", myLatitude);
		intent.putExtra("myLongitude", myLongitude);
		startActivity(intent);
		finish();
	}

	/**
	 * Starts the given intent in place of this activity.
	 */
	@Override
	public void handleIntent(Intent intent) {
		startActivity(intent);
		finish();
	}

	@Override
	public void addOverlayItem(MapItemRenderer overlayItem) {
	}

	@Override
	public void clearSelection() {
	}

	/**
	 * Final scale bar update after the camera stops, using the same zoom and latitude inputs as
	 * onCameraMove.
	 */
	@Override
	public void onCameraIdle() {
		if( googleMap == null ) {
			return;
		}
		if( scaleBar == null ) {
			return;
		}
		CameraPosition position = googleMap.getCameraPosition();

		scaleBar.update(position.zoom, position.target.latitude);
	}
}
