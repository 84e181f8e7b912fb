// Stand-in for Google Maps' BitmapDescriptor (not served): the image of a marker, which nothing draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
