/*
 * Rotates a map marker from a start angle to a target angle as an Android view animation runs. It
 * holds the marker weakly, so frames do nothing once the marker is gone.
 */
package com.torlenex.android.ezgps;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;

public class HeadingAnimation extends Animation {

    private float startRotation;
    private float negatedRotation;
    private WeakReference<com.google.android.gms.maps.model.Marker> markerRef;

    public HeadingAnimation(com.google.android.gms.maps.model.Marker marker, float startRotation, float rotation) {
        this.startRotation = startRotation;
        negatedRotation = -1 * rotation;
        markerRef = new WeakReference<com.google.android.gms.maps.model.Marker>(marker);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        com.google.android.gms.maps.model.Marker marker = markerRef.get();
        if (marker == null) {
            return;
        }
        // Equals startRotation at t=0 and rotation at t=1, linear in between: start 350 and target
        // 10 give 180 at t=0.5.
        marker.setRotation(startRotation - (startRotation + negatedRotation) * interpolatedTime);
    }
}
