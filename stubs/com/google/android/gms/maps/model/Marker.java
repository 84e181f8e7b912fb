// Stand-in for Google Maps' Marker (not served): a marker the app put on the map, kept as it was set.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Unlike the library, a marker here can be made without a position, and visibility always starts
 * true because MarkerOptions keeps no visible setting.
 */
public final class Marker {

    private final GoogleMap map;
    public LatLng position;
    public String title;
    public String snippet;
    public boolean visible = true;
    public float rotation;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    // Nothing is drawn, so the image is not kept.
    public void setIcon(BitmapDescriptor icon) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.infoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }
}
