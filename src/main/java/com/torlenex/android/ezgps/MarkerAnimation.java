/*
 * Moves a map marker in a straight line between two latitude/longitude points as an Android view
 * animation runs. Each frame's position is recorded in public fields, and frames are skipped once
 * the marker has been collected.
 */
package com.torlenex.android.ezgps;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class MarkerAnimation extends Animation {

    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    /**
     * Hold the last position written; both stay 0 until the first frame that finds a live marker.
     */
    public double longitude, latitude;
    private WeakReference<com.google.android.gms.maps.model.Marker> markerRef;

    public MarkerAnimation(com.google.android.gms.maps.model.Marker marker, double sLat, double sLon, double eLat, double eLon) {
        startLatitude = sLat;
        startLongitude = sLon;
        endLatitude = eLat;
        endLongitude = eLon;
        markerRef = new WeakReference<com.google.android.gms.maps.model.Marker>(marker);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        com.google.android.gms.maps.model.Marker marker = markerRef.get();
        if (marker == null) {
            return;
        }
        // Linear in degrees with no wrapping: from longitude 179 to -179, t=0.5 gives 0, not 180.
        latitude = (startLatitude + ((endLatitude - startLatitude) * interpolatedTime));
        longitude = (startLongitude + ((endLongitude - startLongitude) * interpolatedTime));
        marker.setPosition(new LatLng(latitude, longitude));
    }
}
