// Stand-in for Google Maps' GoogleMap (not served): no renderer; it keeps what the app puts on the map, moves the camera and calls the app's listeners.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    /** What the app has put on the map, in the order it was added. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public int mapType = 1;
    public OnPolylineClickListener onPolylineClickListener;
    /** The map fragment's view, where an info window shows. */
    ViewGroup view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveListener onCameraMoveListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap() {
    }

    public void clear() {
        showInfoWindow(null);
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    // Nothing is drawn, so the padding changes nothing.
    public void setPadding(int left, int top, int right, int bottom) {
    }

    /**
     * Only the move listener hears of it; Google Maps also reports the camera idle.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** Without a renderer there is nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * onFinish runs before this returns; Google Maps calls it when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Nothing is drawn, so the map counts as loaded at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    /**
     * Shows marker's info window (null: none), for the stand-in's Marker: the view comes from the
     * app's InfoWindowAdapter, and a tap on it goes to the app's OnInfoWindowClickListener.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null && view != null) {
            view.removeView(infoWindow);
        }
        infoWindowMarker = marker;
        infoWindow = null;
        if (marker == null || infoWindowAdapter == null) {
            return;
        }
        infoWindow = infoWindowAdapter.getInfoWindow(marker);
        if (infoWindow == null) {
            infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
        if (infoWindow != null && view != null) {
            infoWindow.setOnClickListener(v -> {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            // Added as a live view; Google Maps draws an info window as an image, so its inner
            // views take no taps.
            view.addView(infoWindow);
        }
    }

    /** The marker whose info window shows, or null. */
    public Marker infoWindowMarker() {
        return infoWindowMarker;
    }
}
