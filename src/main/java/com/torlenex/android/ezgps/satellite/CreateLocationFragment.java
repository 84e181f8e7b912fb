/*
 * A map screen for placing, naming and saving waypoints. Tapping the create button plays a staged
 * animation, then drops a marker at the map's center, and the save button stores that position in
 * the WAYPOINTS table after a naming dialog and a free-count check. The same fragment receives GPS
 * fixes to move and rotate a location marker. It switches base maps and tile overlays, remembering
 * the choice in shared preferences, and draws a drafting line with distance and bearing from the
 * fix to the camera center. It also loads all saved waypoints as markers through a background task
 * and queued runnables. Many handlers do nothing until onMapReady has stored the map, and the
 * unsaved-point flags decide whether switching maps first asks to discard.
 */
package com.torlenex.android.ezgps.satellite;

import android.app.Activity;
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
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.PurchaseApp;
import com.torlenex.android.ezgps.BooleanStateListener;
import com.torlenex.android.ezgps.CustomViews.GoogleMapScaleBar.MapScaleView;
import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.GeoUtils;
import com.torlenex.android.ezgps.HeadingAnimation;
import com.torlenex.android.ezgps.MapItemRenderer;
import com.torlenex.android.ezgps.MapSelectDialog;
import com.torlenex.android.ezgps.MarkerAnimation;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.TrailMapHost;
import com.torlenex.android.ezgps.TrailsDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself with the map as the info-window adapter, info-window click, camera-move and
 * map-loaded listener, and with the LocationManager as a location listener. As TrailMapHost it
 * collects trails and trail markers for TrailsDialog.
 */
public class CreateLocationFragment extends Fragment implements com.google.android.gms.maps.OnMapReadyCallback, GoogleMap.OnCameraIdleListener, LocationListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMapLoadedCallback, TrailMapHost,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraMoveListener {


    /**
     * Tile URL templates for the online layers. setMapType picks one by map type number 5 to 13
     * and passes it to a tile provider, which fills in the zoom and tile indices.
     */
    private String arcGisTopoUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl = "http://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclosmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String opentopomapUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * Unlike the templates above, this URL and the noaaUrl below end with an open BBOX= parameter,
     * so they go to dedicated providers rather than GenericTileProvider.
     */
    private String toporamaUrl =
            "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=";
    private String usgsUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
    private String noaaUrl = "https://gis.charttools.noaa.gov/arcgis/rest/services/MCS/ENCOnline/MapServer/exts/MaritimeChartService/MapServer/export?dpi=96&transparent=true&format=png24&layers=show%3A0%2C1%2C2%2C3%2C4%2C5%2C6%2C7&bbox=";
    private String natGeoUrl = "https://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/{z}/{y}/{x}";

    // Map and view fields
    private GoogleMap map;
    /**
     * Fades out once, either when tapped or when the first waypoint is created; instructionFaded
     * keeps the fade from running twice.
     */
    private TextView instructionText;
    /**
     * The most recent marker movement animation. The next fix starts its animation from this one's
     * latitude and longitude, so successive moves chain without jumps.
     */
    private MarkerAnimation markerAnimation;
    private ViewGroup contentView;
    /**
     * The hosting activity, told through onActiveChanged and onEnabledChanged when a point is
     * placed, saved or discarded.
     */
    private BooleanStateListener host;
    private boolean instructionFaded = false;
    /**
     * The current waypoint loader. It is cancelled before a new one starts and when the fragment
     * is destroyed.
     */
    private WaypointLoaderTask loadTask;
    /**
     * The online layer currently drawn over the map. It is removed before each layer switch so
     * that only one overlay is on the map at a time.
     */
    private TileOverlay tileOverlay;
    private RelativeLayout progressLayout;
    /**
     * Read from the purchase_pref file in onViewCreated. When false, saveWaypoint allows at most
     * six saved waypoints.
     */
    private boolean purchased = false;
    private SharedPreferences prefs;
    /**
     * One of "deg", "degmin", "degminsec" or "utm", read from the coordinate_pref preference. It
     * picks how snippets show coordinates.
     */
    private String coordinateFormat = "deg";
    private String latitudeLabel;
    private String longitudeLabel;

    // Drafting mode
    private boolean drafting = false;
    /**
     * Shows the drafting distance, and once the camera moves also the bearing. It is visible only
     * while drafting is on.
     */
    private TextView draftingReport;
    private Polyline draftingLine;
    private ArrayList<LatLng> draftingPoints;
    /**
     * Selects the drafting distance unit: 0 for kilometres, 1 for miles, any other value for
     * nautical miles.
     */
    private int distanceUnit = 0;

    // Location tracking
    private double latitude = -999;
    /**
     * Together with latitude above, -999 lies outside every valid coordinate and means no fix has
     * arrived yet; toggleDrafting refuses to start while either field still holds it.
     */
    private double longitude = -999;
    private boolean followingLocation = false;                                                      // Indicates whether the map should follow the bluedot
    private int trackingMode = 0; //values 0: camera does not rotate ; 1: camera rotates with the movement bearing
    private Marker currentLocationMarker;                                                           // The bluedot on the map
    /**
     * Bearing of the last fix that carried one. It is the start angle for the next marker
     * rotation.
     */
    private float lastBearing = 0.0f;
    private BitmapDescriptor trackingIcon, normalIcon;
    /**
     * Position of the fix before the current one. animateMarker does nothing while these still
     * hold -999.
     */
    private double previousLatitude = -999;
    private double previousLongitude = -999;

    // Scale bar fields
    private MapScaleView scaleBar;

    // Trails fields
    private TrailsDialog trailsDialog;
    /**
     * Trail polylines added through addMapObject. They are passed to each new TrailsDialog and
     * dropped by clearOverlays.
     */
    private ArrayList<Polyline> trails;
    private ArrayList<String> waypointNames;
    /**
     * Trail markers added through addMarkerOverlay, kept apart from markerList, which holds the
     * saved-waypoint markers.
     */
    private ArrayList<Marker> markers;

    // Waypoint fields
    private Marker targetMarker;
    /**
     * waypointSaved is set once the naming dialog stores a point. hasUnsavedPoint is set when the
     * create button places one. Together they decide whether switching maps must first offer to
     * discard the point.
     */
    private boolean waypointSaved = false;
    private boolean hasUnsavedPoint = false;
    /**
     * Markers for saved waypoints, filled by MarkerAddRunnable. Once it is non-empty,
     * showHideMarkers only toggles visibility and does not reload.
     */
    private ArrayList<Marker> markerList;

    // Animation
    private View mapContainer;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Inflated without attaching; the fragment manager attaches the returned view. contentView
        // is the root for every later findViewById in this class.
        contentView = (ViewGroup) inflater.inflate(R.layout.create_location_with_map_layout, group, false);
        // Casting the context means the hosting activity must implement BooleanStateListener; any
        // other host throws ClassCastException here.
        host = (BooleanStateListener) getContext();
        return contentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops doInBackground at its next isCancelled check and makes onPostExecute
        // return before posting more markers.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }


    // Location tracking
    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the map checks, so drafting can use a position even while the
        // map or icons are not ready.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // The icons are built in onMapReady, so fixes arriving before then only update the stored
        // coordinates.
        if (map == null || trackingIcon == null || normalIcon == null) {
            return;
        }

        LatLng latLng = new LatLng(latitude, longitude);
        // The arrow icon is used only when the fix has a bearing and a speed above zero; a
        // stationary fix gets the round icon even if it reports a bearing.
        boolean hasBearing = location.hasBearing();
        float bearing = location.getBearing();

        // Which icon to use
        BitmapDescriptor mapIcon =
                ((hasBearing && (location.getSpeed() > 0)) ? trackingIcon : normalIcon);

        // Initialize the bluedot marker
        if (currentLocationMarker == null) {
            // The location marker is created once, at the first fix after the map is ready. It is
            // flat and centered on the position so that later rotations turn it around its middle.
            MarkerOptions opts = new MarkerOptions();
            opts.flat(true);
            opts.icon(mapIcon);
            opts.position(latLng);
            opts.anchor(0.5f, 0.5f);
            opts.rotation(bearing);
            currentLocationMarker = map.addMarker(opts);
        }

        // Only this branch moves the camera. Each sub-branch first moves the camera to where it
        // already is, then animates over 2000 ms to the new target, and with trackingMode 1 also
        // to the new bearing.
        if (followingLocation) {
            if (hasBearing) {
                if (trackingMode == 1) {
                    //Camera follows location and rotates with the bearing

                    CameraPosition pos = map.getCameraPosition();

                    // Move the camera to its current position first
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(pos));

                    //Then animate to the new bearing and position
                    CameraPosition.Builder clampRotationBuilder = new CameraPosition.Builder(pos);
                    // Copying the current position keeps zoom and tilt; only the bearing and
                    // target are replaced.
                    clampRotationBuilder.bearing(bearing);
                    clampRotationBuilder.target(latLng);
                    CameraPosition finalPos = clampRotationBuilder.build();

                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(finalPos), 2000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                        }


                        @Override
                        public void onFinish() {
                            //Re-apply the current camera position once finished
                            CameraPosition finishedPos = map.getCameraPosition();
                            // Once the animation finishes, the camera is pinned where it ended.
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(finishedPos));
                        }
                    });

                } else {
                    //Camera follows location but does not rotate
                    CameraPosition pos = map.getCameraPosition();
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(pos));

                    // Animate to the new position
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng), 2000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                        }


                        @Override
                        public void onFinish() {
                            //Re-apply the current camera position once finished
                            CameraPosition finishedPos = map.getCameraPosition();
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(finishedPos));
                        }
                    });
                }

            } else {
                // No bearing: follow location without rotating
                CameraPosition pos = map.getCameraPosition();

                // Move the camera to its current position first
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(pos));

                // Animate to the new position
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng), 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }


                    @Override
                    public void onFinish() {
                        //Re-apply the current camera position once finished
                        CameraPosition finishedPos = map.getCameraPosition();
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(finishedPos));
                    }
                });
            }
        } else {
            // Only rotate map with bearing
            if (trackingMode == 1) {
                // When not following, trackingMode 1 turns the map to the fix's bearing but leaves
                // the target where the user put it. The rotation is requested even when the fix
                // has no bearing, in which case getBearing returns 0.
                CameraPosition pos = map.getCameraPosition();
                CameraPosition.Builder rotationOnlyBuilder = new CameraPosition.Builder(pos);
                rotationOnlyBuilder.bearing(bearing);
                CameraPosition finalPos = rotationOnlyBuilder.build();
                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(finalPos), 2000, null);
            }
        }

        if (currentLocationMarker != null) {
            // Update the icon to the correct motion state (moving or stationary)
            currentLocationMarker.setIcon(mapIcon);

            // Snippet shows the coordinates in the chosen format
            String snippetText;
            // The "utm" format yields one line. Every other format yields two labelled lines,
            // which the info window shows because the snippet has no separator string.
            if (coordinateFormat.equals("utm")) {
                snippetText = formatUtm(latitude, longitude);
            } else {
                snippetText = latitudeLabel + formatCoordinate(latitude, coordinateFormat);
                snippetText = snippetText + "\n" + longitudeLabel + formatCoordinate(longitude, coordinateFormat);
            }
            // The title is set on every fix, because getInfoContents returns null for a marker
            // with no title.
            currentLocationMarker.setTitle((getActivity() == null ? "" : getActivity().getString(R.string.my_location)));
            currentLocationMarker.setSnippet(snippetText);

            // Rotate current location marker
            if (hasBearing) {
                // Check that the bearing wraps to the new value in the correct direction.
                float diff = bearing - lastBearing;
                // smoothBearing gives an end angle within 180 degrees of lastBearing, so the
                // rotation takes the short way round.
                float newBearing = smoothBearing(diff, lastBearing, bearing);
                // When a bearing is present the position change is animated here rather than set
                // directly; animateMarker reads previousLatitude and previousLongitude, so it must
                // run before they are updated below.
                animateMarker(currentLocationMarker, lastBearing, newBearing, location);

                lastBearing = bearing;
            } else {
                // Without a bearing the marker jumps straight to the new position.
                currentLocationMarker.setPosition(latLng);
            }
        }

        // Updated last so that the next fix can animate from this one.
        previousLatitude = latitude;
        previousLongitude = longitude;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Updates start in onResume and stop here, so no fixes arrive while the fragment is
        // paused.
        LocationManager lmgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        lmgr.removeUpdates(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        LocationManager lmgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS only, with no minimum time or distance, so every fix reaches onLocationChanged.
            // Without location permission the SecurityException is swallowed and no fixes arrive.
            lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
        } catch (SecurityException ignored) {
        }
    }


    @Override
    public void onProviderEnabled(String s) {
    }


    @Override
    public void onProviderDisabled(String s) {
    }


    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {
    }


    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Everything below needs a context; without one no listeners are wired and the map is
        // never requested.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Common elements
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Falls back to decimal degrees when the preference is unset.
        coordinateFormat = prefs.getString("coordinate_pref", "deg");
        latitudeLabel = getString(R.string.latitude) + ": ";
        longitudeLabel = getString(R.string.longitude) + ": ";
        // The purchase flag is kept in its own preferences file, not in the default preferences
        // read above.
        purchased = context.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false);

        // Map instruction shown on entry
        instructionText = contentView.findViewById(R.id.map_instruction);

        // Drafting distance report
        draftingReport = contentView.findViewById(R.id.drafting_report);

        scaleBar = contentView.findViewById(R.id.scale_bar);
        // The scale bar is initialized before any camera callback can call update on it.
        scaleBar.initialize();

        mapContainer = contentView.findViewById(R.id.map_container);

        // The map fragment is added into map_container by a child-less transaction on the fragment
        // manager; the map arrives later through onMapReady(GoogleMap).
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.map_container, mapFragment);
        transaction.commit();

        // Save waypoint button
        TextView saveLocationButton = contentView.findViewById(R.id.save_button);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWaypoint();
            }
        });


        // Open map selection dialog
        contentView.findViewById(R.id.vector_map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unsaved point exists: the user is asked to discard it first, and the discard
                // button then opens the map selector itself.
                if (!waypointSaved && hasUnsavedPoint) {
                    showDiscardDialog();
                } else {
                    Dialog d = new MapSelectDialog(getContext(), R.style.ThemeDialogCustom, null, null);
                    d.show();
                }
            }
        });

        // Map selection menu from map layers icon
        ImageView layersMenuIcon = contentView.findViewById(R.id.map_layers_button_create_location);
        // Built once and anchored to the layers icon; the click listener further down only shows
        // it.
        final PopupMenu popupMenu = new PopupMenu(getContext(), layersMenuIcon);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.map_activity_context_menu, popupMenu.getMenu());

        // Show the offline maps entry
        popupMenu.getMenu().findItem(R.id.offline_maps).setVisible(true).setEnabled(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The offline maps item only opens the selector; the online layer stays as it is.
                if (item.getItemId() == R.id.offline_maps) {
                    if (!waypointSaved && hasUnsavedPoint) {
                        showDiscardDialog();
                        return true;
                    } else {
                        Dialog d = new MapSelectDialog(getContext(), R.style.ThemeDialogCustom, null, null);
                        d.show();
                        return true;
                    }
                }

                // Returning false reports the item as unhandled while the map is not ready, the
                // fragment is not visible to the user, or it has no context.
                if (map == null) {
                    return false;
                }

                if (!getUserVisibleHint()) {
                    return false;
                }

                Context ctx = getContext();
                if (ctx == null) {
                    return false;
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

                // The old overlay is removed before any branch, so choosing a plain map type
                // leaves no online layer behind.
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }

                switch (item.getItemId()) {

                    case R.id.google_map:
                        // Types 1-4 are Google's own map types and need no tile overlay; their id
                        // is saved under map_type so onMapReady(GoogleMap) can restore it.
                        map.setMapType(1);     // Regular Google Map
                        // The id is written with commit, a synchronous save, so a restart restores
                        // the layer through onMapReady.
                        sp.edit().putInt("map_type", 1).commit();
                        showCredits(-1);
                        return true;

                    case R.id.google_map_terrain:
                        map.setMapType(3);
                        sp.edit().putInt("map_type", 3).commit();
                        showCredits(-1);
                        return true;

                    case R.id.google_map_satellite:
                        map.setMapType(2);
                        sp.edit().putInt("map_type", 2).commit();
                        showCredits(-1);
                        return true;

                    case R.id.google_map_hybrid:
                        map.setMapType(4);
                        sp.edit().putInt("map_type", 4).commit();
                        showCredits(-1);
                        return true;

                    // Types 5 to 13 go through setMapType, which clears the plain map type, adds
                    // the tile overlay and shows the credits.
                    case R.id.worldtopomap:
                        setMapType(5);
                        sp.edit().putInt("map_type", 5).commit();
                        return true;

                    case R.id.openstreetmap:
                        setMapType(6);
                        sp.edit().putInt("map_type", 6).commit();
                        return true;

                    case R.id.hikebikemap:
                        setMapType(7);
                        sp.edit().putInt("map_type", 7).commit();
                        return true;

                    case R.id.world_atlas:
                        setMapType(8);
                        sp.edit().putInt("map_type", 8).commit();
                        return true;

                    case R.id.opentopomap:
                        setMapType(9);
                        sp.edit().putInt("map_type", 9).commit();
                        return true;

                    case R.id.canada_toporama:
                        setMapType(10);
                        sp.edit().putInt("map_type", 10).commit();
                        return true;

                    case R.id.usgs:
                        setMapType(11);
                        sp.edit().putInt("map_type", 11).commit();
                        return true;

                    case R.id.noaa:
                        setMapType(12);
                        sp.edit().putInt("map_type", 12).commit();
                        return true;

                    case R.id.national_geographic:
                        setMapType(13);
                        sp.edit().putInt("map_type", 13).commit();
                        return true;

                    default:
                        return true;
                }
            }
        });

        layersMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });

        // Clicking on search box starts the search dialog provided by Android
        contentView.findViewById(R.id.search_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick(null);
            }
        });

        // Get map and begin map instantiation
        mapFragment.getMapAsync(this);

        // Clicking on the instruction causes the instruction to fade out
        contentView.findViewById(R.id.map_instruction).setOnClickListener(v -> fadeOutInstruction());

        // The following code creates the waypoint animation that occurrs when the button is clicked
        Button createButton = contentView.findViewById(R.id.button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment may have been detached between the tap and the handler.
                if (getContext() == null) {
                    return;
                }

                // Only one pending point exists at a time; a new tap removes the previous one
                // first.
                if (targetMarker != null) {
                    targetMarker.remove();
                }
                // The host is told that the new point is not yet saved and that saving is now
                // possible.
                host.onActiveChanged(false);
                waypointSaved = false;
                host.onEnabledChanged(true);
                hasUnsavedPoint = true;

                fadeOutInstruction();

                final ImageView outerBall = contentView.findViewById(R.id.outer_ball);
                final ImageView innerBall = contentView.findViewById(R.id.inner_ball);
                outerBall.setVisibility(View.VISIBLE);
                AnimationSet as = new AnimationSet(true);

                final ImageView crosshairs = contentView.findViewById(R.id.cross_hairs);
                // Both bottoms are read now, before anything moves, and used in phase 2 to aim the
                // ball from the crosshairs toward the button.
                final int crosshairsOriginalBottom = crosshairs.getBottom();
                final int buttonOriginalBottom = createButton.getBottom();
                // Phase 1 grows the outer ball from nothing to full size around its center over
                // 400 ms and holds the end state.
                ScaleAnimation globalGrowIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                TranslateAnimation noMove = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
                as.addAnimation(globalGrowIn);
                as.addAnimation(noMove);
                as.setDuration(400);
                as.setFillAfter(true);
                // A tension of 2.0 makes the ball dip back slightly before it grows.
                Interpolator i = new AnticipateInterpolator(2.0f);
                as.setInterpolator(i);
                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //Phase 2 of animation: shrink and move up at the same time
                        ScaleAnimation shrinkPulse = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Vertical offset in pixels is -crosshairsBottom - crosshairsHeight/2 +
                        // buttonBottom/4. For example, a bottom of 900, a height of 100 and a
                        // button bottom of 1200 give -900 - 50 + 300 = -650, so the ball rises 650
                        // px.
                        TranslateAnimation moveOutToButton = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                                Animation.ABSOLUTE, -crosshairsOriginalBottom - (crosshairs.getHeight() / 2)
                                + (buttonOriginalBottom / 4));
                        AnimationSet shrinkMoveSet = new AnimationSet(true);
                        shrinkMoveSet.setDuration(1000);
                        // No fill after, so the outer ball snaps back once phase 3 hides it.
                        shrinkMoveSet.setFillAfter(false);
                        shrinkMoveSet.addAnimation(shrinkPulse);
                        shrinkMoveSet.addAnimation(moveOutToButton);
                        Interpolator interpolator = new AnticipateInterpolator(3.8f);
                        shrinkMoveSet.setInterpolator(interpolator);
                        shrinkMoveSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                //Phase 3: swap to the inner ball and shrink it away
                                outerBall.setVisibility(View.INVISIBLE);
                                innerBall.setVisibility(View.VISIBLE);
                                AnimationSet as = new AnimationSet(true);
                                // Phase 3 shrinks the inner ball from half size to nothing; the
                                // marker only appears once this ends.
                                ScaleAnimation growFastFromButton = new ScaleAnimation(0.5f, 0.0f, 0.5f, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                TranslateAnimation noMove = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                                        Animation.ABSOLUTE, 0.0f);
                                as.setDuration(400);
                                as.setFillAfter(true);
                                as.addAnimation(growFastFromButton);
                                as.addAnimation(noMove);
                                Interpolator i = new AnticipateInterpolator(2.0f);
                                as.setInterpolator(i);
                                as.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The map may be gone by the time three chained animations
                                        // finish.
                                        if (map == null) {
                                            return;
                                        }

                                        //Phase 4: Place a marker bitmap on center of screen

                                        DisplayMetrics dm = getResources().getDisplayMetrics();
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.marker_default);
                                        // Both sides are scaled by density / 3.2. For example, a
                                        // 96 px bitmap at density 2.0 becomes 96 × 2.0 / 3.2 = 60
                                        // px.
                                        Bitmap markerBmp = Bitmap.createScaledBitmap(bmp,
                                                (int) (((double) (bmp.getWidth() * dm.density)) / 3.2),
                                                (int) (((double) (bmp.getHeight() * dm.density)) / 3.2),
                                                false);
                                        // The camera target is the map center, under the
                                        // crosshairs, so the point saved is the one the crosshairs
                                        // mark.
                                        LatLng latLng = map.getCameraPosition().target;
                                        MarkerOptions opts = new MarkerOptions();
                                        // Bottom-center anchor puts the tip of the marker on the
                                        // position.
                                        opts.anchor(0.5f, 1.0f);
                                        opts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBmp));
                                        opts.position(latLng);
                                        targetMarker = map.addMarker(opts);
                                    }
                                });

                                innerBall.startAnimation(as);
                            }
                        });

                        outerBall.startAnimation(shrinkMoveSet);
                    }
                });
                outerBall.startAnimation(as);

            }
        });


        /*This is the section for adding a set of markers to the map upon request.
        The markers come from the waypoints saved on the device.
         */
        markerList = new ArrayList<Marker>();
        View showOrHideMarkersButton = contentView.findViewById(R.id.show_hide_markers_button);
        // The button's tag records whether markers are shown; showHideMarkers flips it.
        showOrHideMarkersButton.setOnClickListener(v -> showHideMarkers(showOrHideMarkersButton));

        // Tripod (Drafting tool) button toggles drafting mode
        contentView.findViewById(R.id.tripod_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrafting(view);
            }
        });

        // Opens the trails dialog
        contentView.findViewById(R.id.add_trails_button).setOnClickListener(v -> showHideTrails(v));
    }


    /**
     * Expects the button's tag to be a String, "showing" or "hiding". Hiding and re-showing reuse
     * the existing markers; the database is read only while markerList is empty.
     */
    public void showHideMarkers(View button) {
        if (markerList == null || map == null) {
            return;
        }

        String label = (String) button.getTag();
        if (label.equals("showing")) {

            //Hide markers
            if (markerList.size() > 0) {
                for (Marker marker : markerList) {
                    marker.setVisible(false);
                }
            }
            button.setTag("hiding");

        } else {
            //Show or Create markers
            if (markerList.size() > 0) {
                for (Marker marker : markerList) {
                    marker.setVisible(true);
                }
            } else {

                // A loader still running is cancelled before a new one starts, so two tasks never
                // add markers at once.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new WaypointLoaderTask(this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            // The tag is flipped right away, before the loader has added anything.
            button.setTag("showing");
        }
    }


    /**
     * Each tap builds a new TrailsDialog that shares this fragment's trails and markers lists.
     */
    public void showHideTrails(View v) {
        if (map == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (trailsDialog != null) {
            // The previous dialog is flagged as dismissed rather than dismissed here.
            trailsDialog.dismissed = true;
        }

        // Passing this makes the fragment the dialog's TrailMapHost, so the trails and markers it
        // creates come back through addMapObject and addMarkerOverlay.
        trailsDialog = new TrailsDialog(context, this, map, trails, markers);
        trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                trailsDialog = null;
            }
        });
        trailsDialog.show();
    }


    /**
     * Toggles on the button's String tag, "drawoff" or "drawon". It needs the map and a GPS fix.
     */
    public void toggleDrafting(View button) {
        // Exit if the map isn't ready yet
        if (map == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Can't draft until location is available
        if (latitude == -999 || longitude == -999) {
            // The -999 values mean no fix has arrived, so there is no start point for the line.
            Main.showToast(context, R.string.waiting_for_gps, Gravity.CENTER, 0, 0);
            return;
        }

        // Switching on draws the line at once instead of waiting for the first camera move.
        final String label = (String) button.getTag();
        if (label.equals("drawoff")) {
            button.setTag("drawon");
            drafting = true;
            button.setBackgroundResource(R.drawable.tripod_button_2);
            // The line is created once and kept; turning drafting off only hides it. The width
            // here is 4 dp, while onCameraMove() creates it at 2 dp.
            if (draftingLine == null) {
                PolylineOptions o = new PolylineOptions();
                int width = GeoUnits.dpToPixels(4.0f, context);
                o.width((float) width);
                o.color(0xffff0000);
                draftingLine = map.addPolyline(o);
            }

            if (draftingPoints == null) {
                draftingPoints = new ArrayList<LatLng>();
            }
            draftingPoints.clear();
            // The line always has exactly two points: the last fix and the camera center.
            draftingPoints.add(new LatLng(latitude, longitude));
            LatLng latLng = map.getCameraPosition().target;
            draftingPoints.add(latLng);
            draftingLine.setPoints(draftingPoints);
            draftingLine.setVisible(true);
            draftingReport.setVisibility(View.VISIBLE);

            String unitString;
            // Haversine distance in metres. On this first report only the distance is shown; the
            // bearing is added by onCameraMove.
            double distance = GeoUtils.haversineDistance(latitude, longitude, latLng.latitude, latLng.longitude);
            if (distanceUnit == 0) {
                unitString = GeoUnits.metersToKilometers(distance) + " km";
            } else if (distanceUnit == 1) {
                unitString = GeoUnits.metersToMiles(distance) + " mi";
            } else {
                unitString = GeoUnits.metersToNauticalMiles(distance) + " M";
            }
            draftingReport.setText(unitString);
        } else {
            // Switching off only hides the line and the report, so the next switch-on reuses the
            // same polyline.
            button.setTag("drawoff");
            drafting = false;
            button.setBackgroundResource(R.drawable.tripod_button_1);
            if (draftingLine != null) {
                draftingLine.setVisible(false);
            }
            draftingReport.setVisibility(View.INVISIBLE);
        }
    }


    //Update scale bar and drafting line
    @Override
    public void onCameraMove() {
        // Runs on every camera step, so the scale bar and the drafting line follow the gesture
        // live.
        if (map == null) {
            return;
        }
        if (scaleBar == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        CameraPosition pos = map.getCameraPosition();
        // The scale depends on zoom and latitude, because map distances per pixel shrink away from
        // the equator.
        scaleBar.update(pos.zoom, pos.target.latitude);

        if (drafting) {

            if (draftingLine == null) {
                PolylineOptions o = new PolylineOptions();
                int width = GeoUnits.dpToPixels(2.0f, context);
                o.width((float) width);
                o.color(0xffff0000);
                draftingLine = map.addPolyline(o);
            }

            if (draftingPoints == null) {
                draftingPoints = new ArrayList<LatLng>();
            }
            draftingPoints.clear();
            draftingPoints.add(new LatLng(latitude, longitude));
            LatLng latLng = map.getCameraPosition().target;
            draftingPoints.add(latLng);
            draftingLine.setPoints(draftingPoints);

            String unitString;
            double distance = GeoUtils.haversineDistance(latitude, longitude, latLng.latitude, latLng.longitude);
            // Math.round gives a whole number that is then stored as a double, so a bearing of
            // 44.6 shows as "45.0°".
            double degrees = Math.round(GeoUtils.initialBearing(latitude, longitude, latLng.latitude, latLng.longitude));
            if (distanceUnit == 0) {
                unitString = GeoUnits.metersToKilometers(distance) + " km\n" + degrees + "°";
            } else if (distanceUnit == 1) {
                unitString = GeoUnits.metersToMiles(distance) + " mi\n" + degrees + "°";
            } else {
                unitString = GeoUnits.metersToNauticalMiles(distance) + " M\n" + degrees + "°";
            }
            draftingReport.setText(unitString);
        }
    }


    public static CreateLocationFragment newInstance() {
        return new CreateLocationFragment();
    }


    /**
     * Exact, case-sensitive match on the name through a bound argument; true when at least one row
     * matches.
     */
    public boolean waypointExists(String name) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
        // Creating the table when missing lets the query run on a fresh database.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        boolean nameExists = false;
        Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{String.valueOf(name)});
        if (c.getCount() > 0) {
            nameExists = true;
        }
        c.close();
        return nameExists;
    }


    // Adds a trail marker to the list kept for the trails dialog
    @Override
    public void addMarkerOverlay(Marker marker) {
        // The list is created on first use; clearOverlays and refreshMap can set it back to null.
        if (markers == null) {
            markers = new ArrayList<Marker>();
        }
        markers.add(marker);
    }


    /**
     * A one-shot 2000 ms fade; instructionFaded is set as soon as it starts, so a second call does
     * nothing even mid-fade.
     */
    public void fadeOutInstruction() {
        if (instructionText == null) {
            return;
        }
        if (instructionFaded == false) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(2000);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Fill-after leaves it invisible, but it is also set GONE and unclickable so
                    // it no longer takes taps.
                    instructionText.setClickable(false);
                    instructionText.setVisibility(View.GONE);
                }
            });
            instructionText.startAnimation(fadeOut);
            instructionFaded = true;
        }
    }


    /**
     * Does nothing unless a point is on the map.
     */
    public void discardWaypoint() {
        if (map == null) {
            return;
        }
        if (targetMarker == null) {
            return;
        }

        targetMarker.remove();
        // The flags are reset only when a host exists, which onCreateView sets.
        if (host != null) {
            host.onEnabledChanged(false);
            hasUnsavedPoint = false;
            host.onActiveChanged(false);
            waypointSaved = false;
        }
        targetMarker = null;
    }


    /**
     * Counts the saved rows first. Below six, or when purchased, it names and stores the marker's
     * position; otherwise it offers the purchase screen. It returns true in both cases, and false
     * only without a context.
     */
    public boolean saveWaypoint() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

        // Only the row count is used; the cursor is closed right away.
        Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        int count = c.getCount();
        c.close();

        // For example, with 5 rows saving is allowed; with 6 rows it needs purchased to be true.
        if (count < 6 || count >= 6 && purchased) {
            if (targetMarker != null) {
                final double lat = targetMarker.getPosition().latitude;
                final double lon = targetMarker.getPosition().longitude;

                final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.waypoint_naming_dialog);

                final EditText waypointName = dialog.findViewById(R.id.waypoint_name);
                // Keeps the soft keyboard shown whenever the name field gains or loses focus.
                waypointName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });

                // Focus is requested once the dialog is on screen, which triggers the focus
                // listener above.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        waypointName.requestFocus();
                        waypointName.setSelected(true);
                    }
                });


                Button btn = dialog.findViewById(R.id.save_waypoint_name_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = waypointName.getText().toString();
                        if (name == null) {
                            return;
                        }

                        // Quotes and commas are removed and parentheses become underscores. For
                        // example, Camp (North), 'A' becomes Camp _North_ A.
                        name = name.replace("'", "")
                                .replace("\"", "")
                                .replace(",", "")
                                .replace('(', '_')
                                .replace(')', '_');

                        if (name.length() > 0) {

                            // An empty name after cleanup does nothing and leaves the dialog open.
                            if (waypointExists(name) == false) {
                                Context context = getContext();
                                if (context == null) {
                                    return;
                                }
                                SQLiteDatabase db = DatabaseHolder.getDatabase(context);
                                long timestamp = new Date().getTime();

                                // The altitude column gets -9999.0 and the address the fixed text
                                // 'noaddress'; the timestamp is milliseconds since the epoch,
                                // which the loader turns back into a date.
                                db.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?,'noaddress')",
                                        new Object[]{name, lat, lon, -9999.0, timestamp});

                                dialog.dismiss();
                                Main.showToast(getContext(), R.string.location_saved, Gravity.CENTER, 0, 0);
                                // Order matters here: the host is told the point is saved, and the
                                // marker is removed and cleared so a later discard finds nothing.
                                host.onActiveChanged(true);
                                waypointSaved = true;
                                targetMarker.remove();
                                targetMarker = null;

                            } else {
                                // Waypoint name exists

                                if (getContext() == null) {
                                    return;
                                }

                                // A non-cancelable notice over the naming dialog; the naming
                                // dialog stays open so another name can be tried.
                                final Dialog errorDialog = new Dialog(getContext(), R.style.ThemeDialogCustom);
                                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                errorDialog.setCancelable(false);
                                errorDialog.setContentView(R.layout.blue_dialog_one_button);

                                TextView title = errorDialog.findViewById(R.id.title);
                                title.setText(R.string.app_name);

                                TextView msg = errorDialog.findViewById(R.id.msg);
                                msg.setText(R.string.name_exists);

                                View button = errorDialog.findViewById(R.id.button1);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();

                            }
                        }
                    }
                });

                dialog.show();
            } else {
                showNoWaypointDialog();
            }

        } else {
            // Shown when the free limit is reached without a purchase; the purchase button opens
            // PurchaseApp.
            final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.purchase_option_dialog);

            Button btn = dialog.findViewById(R.id.purchase_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    Intent intent = new Intent(activity, PurchaseApp.class);
                    startActivity(intent);
                }
            });
            btn = dialog.findViewById(R.id.no_thanks_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // The background is set after show, once the window exists.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return true;
    }


    /**
     * Its discard button removes the pending point and then opens the map selector. The cancel
     * button only closes it, keeping the point.
     */
    public void showDiscardDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.blue_dialog_two_buttons);
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        TextView tv = dialog.findViewById(R.id.title);
        tv.setText(getString(R.string.app_name));

        tv = dialog.findViewById(R.id.msg);
        tv.setText(getString(R.string.push_save_button));

        View cancelButton = dialog.findViewById(R.id.button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button discardButton = dialog.findViewById(R.id.button1);
        discardButton.setText(R.string.discard_coordinates);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                discardWaypoint();
                Dialog d = new MapSelectDialog(getContext(), R.style.ThemeDialogCustom, null, null);
                d.show();
            }
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }


    /**
     * Shown when save is pressed with no point placed.
     */
    public void showNoWaypointDialog() {
        if (getContext() == null) {
            return;
        }

        final Dialog errorDialog = new Dialog(getContext(), R.style.ThemeDialogCustom);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.blue_dialog_one_button);

        TextView title = errorDialog.findViewById(R.id.title);
        title.setText(R.string.app_name);

        TextView msg = errorDialog.findViewById(R.id.msg);
        msg.setText(R.string.no_waypoint_created);

        View button = errorDialog.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }


    /**
     * Handles types 5 to 13: it sets the base map type, builds a tile provider for the type's URL
     * and adds it as tileOverlay. Callers are expected to have removed the previous overlay.
     */
    private void setMapType(int type) {
        if (map == null) {
            return;
        }
        // Variables needed for HiDPI support
        float scale = getResources().getDisplayMetrics().density;
        int px;

        // Display correct credits
        showCredits(type);
        // A type with no case leaves the URL empty and still gets a GenericTileProvider.
        String url = "";
        switch (type) {
            case 5:
                url = arcGisTopoUrl;
                break;
            case 6:
                url = osmUrl;
                break;
            case 7:
                url = cyclosmUrl;
                break;
            case 8:
                url = wikimediaUrl;
                break;
            case 9:
                url = opentopomapUrl;
                break;
            case 10:
                url = toporamaUrl;
                break;
            case 11:
                url = usgsUrl;
                break;
            case 12:
                url = noaaUrl;
                break;
            case 13:
                url = natGeoUrl;
                break;
        }

        // Type 12 draws its partly transparent layer over satellite imagery; the other layers are
        // drawn on an empty base.
        if (type == 12) {
            // show a SATELLITE base for NOAA
            map.setMapType(2);
        } else {
            // none base for other layers
            map.setMapType(0);
        }

        UrlTileProvider provider;
        // Tile size is 256 times the screen density. For example, density 3.0 gives 768 px tiles,
        // which keeps them sharp on dense screens.
        if (type == 10) {
            // Toporama
            px = (int) (256 * scale);
            provider = new com.torlenex.android.ezgps.ToporamaTileProvider(px, px, url);
            // Choosing this layer also jumps the camera to this fixed point at zoom 4.
            final LatLng CANADA = new LatLng(51.179513, -97.993014);
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(CANADA, 4.0f));

        } else if (type == 12) {
            // NOAA Charts
            px = (int) (256 * scale);
            provider = new com.torlenex.android.ezgps.NoaaChartTileProvider(px, px, url);

        } else {
            // base maps
            px = (int) (256 * scale);
            provider = new com.torlenex.android.ezgps.GenericTileProvider(px, px, url);

        }

        // add the layer
        TileOverlayOptions opts = new TileOverlayOptions();
        opts.tileProvider(provider);
        // Z index -1 keeps the layer below any overlay added at the default index 0.
        opts.zIndex(-1.0f);
        tileOverlay = map.addTileOverlay(opts);

        // Set the opacity for the chart layer
        if (type == 12) {
            // Transparency 0.35 leaves the satellite base visible through the layer.
            tileOverlay.setTransparency(0.35f);
        }


    }


    /**
     * Draws the round location icon used when there is no motion: a translucent disc, an
     * accent-colored inner circle, a black center dot and a stroke ring, all on a 62 dp square.
     */
    public Bitmap createLocationBitmap() {

        Context context = getContext();

        // Loaded here too, in case the icon is built before onViewCreated has read the
        // preferences.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        // The hex string parses to a long above Integer.MAX_VALUE; the cast to int yields the same
        // ARGB bits, which are then read back by Integer.parseInt below.
        String accentColor = "ffffe339";
        long accNum = Long.parseLong(accentColor, 16);
        accentColor = String.valueOf((int) accNum);

        Paint p = new Paint();
        // Alpha 160 of 255 makes the outer disc about 63 percent opaque.
        p.setColor(ContextCompat.getColor(context, R.color.primary));
        p.setAlpha(160);
        p.setAntiAlias(true);

        int sizeInPixels = GeoUnits.dpToPixels(62.0f, context);
        Bitmap iconBmp = Bitmap.createBitmap(sizeInPixels, sizeInPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBmp);
        // The outer disc fills the bitmap; its radius is half the side.
        canvas.drawCircle(sizeInPixels / 2.0f, sizeInPixels / 2.0f, sizeInPixels / 2.0f, p);

        //Draw fill
        p.setAlpha(255);
        p.setColor(Integer.parseInt(accentColor));
        p.setAlpha(255);
        // The inner circle's radius is the side divided by 3.5. For example, a 186 px bitmap gives
        // a radius of about 53 px.
        canvas.drawCircle(sizeInPixels / 2.0f, sizeInPixels / 2.0f, sizeInPixels / 3.5f, p);

        //Draw center dot
        p.setColor(0xff000000);
        p.setAlpha(255);
        // The dot's radius is the side divided by 12, so about 15.5 px for a 186 px bitmap.
        canvas.drawCircle(sizeInPixels / 2.0f, sizeInPixels / 2.0f, sizeInPixels / 12.0f, p);

        //Draw stroke around the fill
        p.setStyle(Paint.Style.STROKE);
        // The ring reuses the black paint, switched to stroke style, so it outlines the inner
        // circle drawn earlier.
        float strokeWidth = GeoUnits.dpToPixels(1.5f, context);
        p.setStrokeWidth(strokeWidth);
        canvas.drawCircle(sizeInPixels / 2.0f, sizeInPixels / 2.0f, sizeInPixels / 3.5f, p);


        return iconBmp;
    }


    /**
     * Hands the request to the activity's search, which shows the platform search dialog.
     */
    public void onSearchClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.onSearchRequested();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is stored before the context check, so it is set even if the fragment has lost
        // its context.
        map = googleMap;
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Sets the JVM-wide http.agent property, which URL connections send as their User-Agent
        // header, before any tile provider is created below.
        System.setProperty("http.agent", "Trailblazer-GPS");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean hideZoomButtons = sp.getBoolean("hide_zoom_buttons", false);

        // Restore user preferences to the map
        UiSettings settings = googleMap.getUiSettings();
        // Zoom controls are turned on unless the preference hides them.
        if (!hideZoomButtons) {
            settings.setZoomControlsEnabled(true);
        }

        // Restore map type
        int mapType = sp.getInt("map_type", 1);
        // Values 1 to 4 are the Maps API's own types (normal, satellite, terrain, hybrid); larger
        // values are online layers rebuilt through setMapType.
        if (mapType <= 4) {
            googleMap.setMapType(mapType);
        } else {
            setMapType(mapType);
        }

        // Info windows, load, camera-move and info-window clicks go to this fragment. onCameraIdle
        // is not registered here.
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        // Create the yellow arrow tracking icon
        Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_yellow_tracking);
        // The arrow is scaled to the same 62 dp square as the round icon, so swapping icons does
        // not change the marker size.
        int sizeInPixels = GeoUnits.dpToPixels(62.0f, getContext());
        Bitmap trackingBitmap = Bitmap.createScaledBitmap(rawBitmap, sizeInPixels, sizeInPixels, false);
        trackingIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(trackingBitmap);
        // With both icons built, onLocationChanged stops returning early.
        normalIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(createLocationBitmap());
        showCredits(mapType);
    }


    /**
     * Empties and drops the trail names and polylines only when both lists exist.
     */
    @Override
    public void clearOverlays() {
        if (waypointNames != null && trails != null) {
            waypointNames.clear();
            trails.clear();
            trails = null;
            waypointNames = null;
        }
    }


    //Information to be displayed when markers on the map are tapped
    @Override
    public View getInfoContents(Marker marker) {
        // Builds the body of every marker's info window; because getInfoWindow returns null, the
        // Maps API keeps the default frame around this view.
        View infoView = null;
        String snippetText;
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        String[] dateAndSnippet;

        // A marker with no title gets the default info window contents.
        if (title == null) {
            return null;
        }

        // Waypoint markers carry the date and the coordinates separated by a marker string
        snippetText = null;
        if (snippet != null) {
            // Waypoint snippets hold date, separator, coordinates. For example, a date and two
            // coordinate lines split into the snippet line (the date) and snippet2 (the
            // coordinates).
            if (snippet.contains("Rr_17xY_")) {
                dateAndSnippet = snippet.split("Rr_17xY_");
                if (dateAndSnippet != null) {
                    if (dateAndSnippet.length > 1) {
                        snippet = dateAndSnippet[0];
                        snippetText = dateAndSnippet[1];
                    }
                }
            }
        }
        // A fresh view is inflated for each call, and snippet2 stays hidden unless a separator was
        // found.
        infoView = getLayoutInflater().inflate(R.layout.info_window_contents, null);
        if (title != null) {
            TextView mTitle = infoView.findViewById(R.id.title);
            mTitle.setText(title);
        }
        if (snippet != null) {
            TextView mSnippet = infoView.findViewById(R.id.snippet);
            mSnippet.setText(snippet);
        }

        if (snippetText != null) {
            TextView mSnippet2 = infoView.findViewById(R.id.snippet2);
            mSnippet2.setVisibility(View.VISIBLE);
            mSnippet2.setText(snippetText);
        }

        return infoView;
    }


    /**
     * Sets the attribution line for the chosen layer. -1 and every type without a case, such as 8
     * and 13, clear it.
     */
    public void showCredits(int mapType) {
        TextView credits = contentView.findViewById(R.id.credits);
        switch (mapType) {
            case 5:
                credits.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 6:
                credits.setText("© OpenStreetMap contributors");
                break;
            case 7:
                credits.setText("© OSM contributors | cyclosm");
                break;
            case 9:
                credits.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 10:
                credits.setText("© Government of Canada | Toporama");
                break;
            case 11:
                // usgs
                credits.setText("© US Government, National Map | ESRI");
                break;
            case 12:
                // NOAA
                credits.setText("© US Government, NOAA | ESRI");
                break;
            default:
                credits.setText("");
                break;
        }
    }


    // Formats a single coordinate in the chosen notation
    public String formatCoordinate(double num, String type) {
        // "degmin" and "degminsec" use Location.convert, which gives colon-separated degrees and
        // minutes, or degrees, minutes and seconds; any other value, including "deg", gives
        // decimal degrees.
        String str;

        switch (type) {
            case "degmin":
                // degrees and decimal minutes
                str = Location.convert(num, Location.FORMAT_MINUTES);
                break;
            case "degminsec":
                // degrees, minutes and seconds
                str = Location.convert(num, Location.FORMAT_SECONDS);
                break;
            // For example, 45.1234567 becomes round(45123456.7) = 45123457, divided back to
            // 45.123457°.
            default:
                // decimal degrees rounded to 6 decimals
                str = Math.round(num * 1000000) / 1000000.0 + "°";
        }

        return str;
    }


    /**
     * Drops the trail marker list; it is rebuilt through addMarkerOverlay.
     */
    @Override
    public void refreshMap() {
        if (markers == null) {
            return;
        }
        markers.clear();
        markers = null;
    }


    // Formats a position as a UTM string
    public String formatUtm(double latitude, double longitude) {
        // Uses WorldWind's Angle and UTMCoord classes to convert the position, and prefixes the
        // result with "UTM: ".
        gov.nasa.worldwind.geom.Angle lat = gov.nasa.worldwind.geom.Angle.fromDegrees(latitude);
        gov.nasa.worldwind.geom.Angle lon = gov.nasa.worldwind.geom.Angle.fromDegrees(longitude);

        return "UTM: " + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(lat, lon).toString();
    }


        /**
         * Records a trail's waypoint name once; hasWaypoint keeps duplicates out of the list.
         */
        @Override
        public void openTrail(String waypointName) {
            if (waypointNames == null) {
                waypointNames = new ArrayList<String>();
            }
            if (!hasWaypoint(waypointName)) {
                waypointNames.add(waypointName);
            }
        }


        /**
         * Case-sensitive linear search; false when the list is missing or empty.
         */
        public boolean hasWaypoint(String waypointName) {
            if (waypointNames == null || waypointNames.size() == 0) {
                return false;
            }

            for (String name : waypointNames) {
                if (waypointName.equals(name)) {
                    return true;
                }
            }

            return false;
        }


        /**
         * Stores a trail polyline drawn by TrailsDialog, so the next dialog gets the same list
         * back.
         */
        @Override
        public void addMapObject(Polyline overlay) {
            if (trails == null) {
                trails = new ArrayList<Polyline>();
            }
            trails.add(overlay);
        }


        @Override
        public void addOverlayItem(MapItemRenderer overlayItem) {
        }


        @Override
        public void clearSelection() {
        }


        /**
         * Returning null lets the Maps API draw its default frame and ask getInfoContents for the
         * body.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }


        /**
         * A tap on an info window just closes it.
         */
        @Override
        public void onInfoWindowClick(Marker marker) {
            marker.hideInfoWindow();
        }


        // Animate the location marker so that it moves smoothly between fixes
        public void animateMarker(final Marker marker, float startRotation, float endRotation, Location location) {
            // The first fix has no previous position, so it is not animated.
            if (previousLatitude == -999 || previousLongitude == -999) {
                return;
            }

            // Turns the marker from startRotation to endRotation over 2000 ms and holds the end
            // angle.
            Animation headingAnimation = new HeadingAnimation(marker, startRotation, endRotation);
            headingAnimation.setFillEnabled(true);
            headingAnimation.setFillAfter(true);
            headingAnimation.setDuration(2000);

            // The first animation starts at the previous fix; later ones start from the last
            // animation's own coordinates, so a move cut short by a new fix picks up from there.
            if (markerAnimation == null) {
                markerAnimation = new MarkerAnimation(marker, previousLatitude, previousLongitude,
                        location.getLatitude(), location.getLongitude());
            } else {
                markerAnimation = new MarkerAnimation(marker, markerAnimation.latitude, markerAnimation.longitude,
                        location.getLatitude(), location.getLongitude());
            }

            markerAnimation.setFillAfter(true);
            markerAnimation.setInterpolator(new LinearInterpolator());
            markerAnimation.setDuration(2000);
            markerAnimation.setFillEnabled(true);

            // Not sharing the interpolator lets the movement keep its linear one while the heading
            // animation keeps its own.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(headingAnimation);
            animationSet.addAnimation(markerAnimation);

            animationSet.setFillAfter(true);
            animationSet.setFillEnabled(true);

            // Both animations run on the map container view, which drives the marker updates for
            // 2000 ms.
            mapContainer.startAnimation(animationSet);
        }


        // Apply some logic so that marker rotates as shortest path
        public float smoothBearing(float diff, float lastRotation, float bearing) {
            // Returns an end angle within 180 degrees of lastRotation. A difference between -180
            // and 180 returns the bearing unchanged.
            float newBearing;

            // Differences beyond ±180° are remapped so the turn does not go the long way round.
            // For example, a move from 350° to 10° (difference -340) targets 370°.
            if (diff > 180) {
                // For a difference d above 180, 360 % d equals 360 - d, so the result works out to
                // bearing - 360. For example, from 10° to 350°: d = 340, 360 % 340 = 20, (20 - 10)
                // × -1 = -10°.
                diff = 360 % (bearing - lastRotation);
                newBearing = (diff - lastRotation) * -1;
            } else if (diff < -180) {
                newBearing = bearing + 360;
            } else {
                newBearing = bearing;
            }

            return newBearing;
        }


        /**
         * Updates the scale bar again once the camera settles.
         */
        @Override
        public void onCameraIdle() {
            if (map == null) {
                return;
            }
            if (scaleBar == null) {
                return;
            }

            // Update scale bar
            CameraPosition pos = map.getCameraPosition();
            scaleBar.update(pos.zoom, pos.target.latitude);
        }


        @Override
        public void onMapLoaded() {
        }


        /**
         * Reads every saved waypoint into MarkerOptions off the main thread, then hands each one
         * to a MarkerAddRunnable on the main thread, which adds it to the map and to markerList.
         */
        public static class WaypointLoaderTask extends AsyncTask<Void, Integer, MarkerOptions[]> {

            private WeakReference<CreateLocationFragment> fragmentRef;
            private RelativeLayout progressLayout;
            private TextView progressText;
            private int total;
            private ProgressBar progressBar;


            /**
             * setupProgress runs in the constructor, on the caller's thread, so the progress panel
             * is built and shown before the task is executed.
             */
            public WaypointLoaderTask(CreateLocationFragment fragment) {
                fragmentRef = new WeakReference<>(fragment);
                setupProgress();
            }


            private void setupProgress() {
                CreateLocationFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                Context context = fragment.getContext();
                if (context == null) {
                    return;
                }

                // The progress panel is inflated with no parent and given its own layout params
                // below.
                progressLayout = (RelativeLayout) fragment.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
                // 258 dp wide; -2 is WRAP_CONTENT for the height. The panel sits 80 dp above the
                // bottom, centered horizontally.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(GeoUnits.dpToPixels(258.0f, context), -2);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlp.bottomMargin = GeoUnits.dpToPixels(80.0f, context);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                progressLayout.setLayoutParams(rlp);

                SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
                db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");

                // Counting the rows here sets the progress maximum and the "x/total" text before
                // loading starts.
                Cursor c = db.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
                total = c.getCount();
                c.close();

                TextView totalWaypointsText = progressLayout.findViewById(R.id.total_waypoints);
                totalWaypointsText.setText(String.valueOf(total));

                progressBar = progressLayout.findViewById(R.id.progress_bar);
                progressBar.setMax(total);

                progressText = progressLayout.findViewById(R.id.waypoint_progress_tv);

                // With no waypoints the panel is never added, so there is nothing to remove later.
                if (total > 0) {
                    RelativeLayout mainLayout = fragment.contentView.findViewById(R.id.root);
                    // A failure to add the panel is ignored, and progressLayout is then not set on
                    // the fragment.
                    try {
                        mainLayout.addView(progressLayout);
                        fragment.progressLayout = progressLayout;
                    } catch (Exception ignored) {
                    }
                }
            }


            @Override
            public MarkerOptions[] doInBackground(Void... params) {
                CreateLocationFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return null;
                }

                Context context = fragment.getContext();
                if (context == null) {
                    return null;
                }

                SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
                db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
                Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
                int rows = c.getCount();
                // The array is sized from this cursor's count, so a row added after the
                // constructor's count still has a slot.
                MarkerOptions[] optionsArray = new MarkerOptions[rows];
                int index = 0;

                // The waypoint icon is decoded and scaled to 42 dp once and shared by every
                // marker.
                Bitmap rawBitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.waypoint_marker);
                int sizeInPixels = GeoUnits.dpToPixels(42.0f, context);
                Bitmap bmp = Bitmap.createScaledBitmap(rawBitmap, sizeInPixels, sizeInPixels, false);
                BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bmp);

                double latitude;
                double longitude;
                MarkerOptions opts;
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                String snippetText = null;
                String coordText = null;
                String name;
                long timestamp;
                String date;

                if (c.moveToFirst()) {
                    do {
                        latitude = c.getDouble(c.getColumnIndex("Latitude"));
                        longitude = c.getDouble(c.getColumnIndex("Longitude"));
                        name = c.getString(c.getColumnIndex("WaypointName"));
                        timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));

                        date = null;
                        // A timestamp of -1 leaves the date null.
                        if (timestamp != -1) {
                            date = dateFormat.format(new Date(timestamp));
                        }

                        // Coordinates are formatted as in onLocationChanged, using the fragment's
                        // format and labels.
                        if (!fragment.coordinateFormat.equals("utm")) {
                            coordText = fragment.latitudeLabel + fragment.formatCoordinate(latitude, fragment.coordinateFormat);
                            coordText = coordText + "\n" + fragment.longitudeLabel + fragment.formatCoordinate(longitude, fragment.coordinateFormat);
                        } else {
                            coordText = fragment.formatUtm(latitude, longitude);
                        }

                        // The separator string must match the one split on in getInfoContents(Marker); the part
                        // before it becomes the snippet line and the part after it becomes the
                        // second line of the info window.
                        snippetText = date + "Rr_17xY_" + coordText;

                        opts = new MarkerOptions();
                        opts.anchor(0.5f, 1.0f);
                        opts.title(name);
                        opts.position(new LatLng(latitude, longitude));
                        opts.icon(icon);
                        opts.snippet(snippetText);

                        optionsArray[index] = opts;
                        index++;

                        // The index has already been incremented, so progress counts from 1; 3 of
                        // 3 means the last row was read.
                        publishProgress(index);

                        // Cancellation is checked after each row; a cancelled run returns null so
                        // nothing is added.
                        if (isCancelled()) {
                            c.close();
                            return null;
                        }
                    } while (c.moveToNext());
                }

                c.close();
                return optionsArray;
            }


            // Populate progress dialog during loading
            @Override
            public void onProgressUpdate(Integer... integers) {
                CreateLocationFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                // Runs on the main thread with the count just published.
                int val = integers[0];
                progressText.setText(val + "/" + total);
                progressBar.setProgress(val);
            }


            @Override
            public void onPostExecute(MarkerOptions[] optionsArray) {
                // Queues one runnable per marker rather than adding all markers in this call.
                CreateLocationFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                if (fragment.map == null) {
                    return;
                }

                Context context = fragment.getContext();
                if (context == null) {
                    return;
                }

                if (optionsArray != null && optionsArray.length > 0) {

                    int index = 0;
                    MarkerAddRunnable r;
                    // Created on the main thread, so the runnables run there and may touch the map
                    // and views.
                    Handler h = new Handler();

                    int runnableIndex = 0;
                    for (MarkerOptions opts : optionsArray) {
                        // Stops queueing when cancelled, but still sets the tag to "showing" so
                        // the button matches the markers already queued.
                        if (isCancelled()) {
                            try {
                                View v = fragment.contentView.findViewById(R.id.show_hide_markers_button);
                                if (v != null) {
                                    v.setTag("showing");
                                }
                            } catch (Exception ignored) {
                            }
                            return;
                        }

                        r = new MarkerAddRunnable(fragment, progressLayout, opts, progressText, progressBar, total, index);
                        index++;
                        // Delays are 1, 2, 3 … ms, so the runnables run one after another in array
                        // order.
                        h.postDelayed(r, ++runnableIndex);
                    }

                    // Sets the tag to "showing" once all runnables are queued, before any of them
                    // has run.
                    try {
                        View v = fragment.contentView.findViewById(R.id.show_hide_markers_button);
                        if (v != null) {
                            v.setTag("showing");
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }


        /**
         * Adds one queued marker to the map and markerList and advances the progress panel; it
         * holds the fragment and views weakly so a queued runnable does not keep them alive.
         */
        private static class MarkerAddRunnable implements Runnable {

            private WeakReference<CreateLocationFragment> fragmentRef;
            private MarkerOptions markerOptions;
            private WeakReference<TextView> textRef;
            private WeakReference<ProgressBar> barRef;
            private int total;
            private int index;
            private WeakReference<ViewGroup> groupRef;
            private List<MarkerOptions> optionsList;


            /**
             * The index is the marker's zero-based position in the loaded array and is used both
             * for the progress text and to detect the last marker.
             */
            public MarkerAddRunnable(CreateLocationFragment fragment, ViewGroup group, MarkerOptions options, TextView text,
                                     ProgressBar bar, int totalWaypoints, int num) {
                fragmentRef = new WeakReference<CreateLocationFragment>(fragment);
                textRef = new WeakReference<TextView>(text);
                markerOptions = options;
                total = totalWaypoints;
                barRef = new WeakReference<ProgressBar>(bar);
                index = num;
                groupRef = new WeakReference<ViewGroup>(group);
            }


            // Adds the marker to the map and updates the progress display
            @Override
            public void run() {
                // Any missing reference ends the run without adding the marker.
                CreateLocationFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                TextView text = textRef.get();

                if (text == null) {
                    return;
                }

                ProgressBar progressBar = barRef.get();
                if (progressBar == null) {
                    return;
                }

                ViewGroup progressGroup = groupRef.get();
                if (progressGroup == null) {
                    return;
                }

                // optionsList is never assigned, so this single-marker branch is the one that
                // runs.
                if (optionsList == null) {
                    // The marker is added both to the map and to markerList, which showHideMarkers
                    // later toggles.
                    Marker marker = fragment.map.addMarker(markerOptions);
                    fragment.markerList.add(marker);

                    final int val = index;
                    text.setText(val + "/" + total);
                    progressBar.setProgress(val);

                    // For example, with total 3 the indices are 0, 1 and 2, and the runnable with
                    // index 2 removes the progress panel from the root layout.
                    if (val >= (total - 1)) {
                        ViewGroup mainLayout = fragment.contentView.findViewById(R.id.root);
                        mainLayout.removeView(progressGroup);
                        fragment.progressLayout = null;
                    }

                } else {
                    for (int i = index; i < index + 100; i++) {
                        if ((i < total)) {
                            MarkerOptions opts = optionsList.get(i);
                            Marker marker = fragment.map.addMarker(opts);
                            fragment.markerList.add(marker);

                            final int val = i;
                            text.setText(val + "/" + total);
                            progressBar.setProgress(val);

                            if (val >= (total - 1)) {
                                ViewGroup mainLayout = fragment.contentView.findViewById(R.id.root);
                                mainLayout.removeView(progressGroup);
                                fragment.progressLayout = null;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }
