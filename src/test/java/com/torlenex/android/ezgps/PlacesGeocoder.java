package com.torlenex.android.ezgps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * A geocoder whose answers a test sets: every query finds the places in {@link #places}, and a
 * device without a geocoder is one where {@link #present} is false.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

    /**
     * Static so a test can fill it before the screen asks; it outlives each test, so SearchTest
     * clears it first.
     */
    static final List<Address> places = new ArrayList<>();
    static boolean present;

    @Implementation
    protected static boolean isPresent() {
        return present;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // A copy, so a screen that edits its answer leaves later queries alone; maxResults is
        // ignored.
        return new ArrayList<>(places);
    }
}
