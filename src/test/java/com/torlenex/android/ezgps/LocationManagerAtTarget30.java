package com.torlenex.android.ezgps;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform serves the old GpsStatus API to apps that target API 30, as this one does, by
 * turning GNSS status into GpsStatus; Robolectric refuses that API on every level above 30.
 * This shadow does what the platform does for such an app.
 */
@Implements(LocationManager.class)
public class LocationManagerAtTarget30 extends ShadowLocationManager {

    /**
     * One bridge per listener, so removing a listener unregisters exactly the callback added for
     * it.
     */
    private final Map<GpsStatus.Listener, GnssStatus.Callback> bridges = new HashMap<>();
    /**
     * The latest status from any bridge. It stays null until the first satellite update.
     */
    private GnssStatus lastStatus;

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback bridge = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                // Only the satellite-status event is forwarded; started, stopped and first-fix
                // events never reach the listener.
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        bridges.put(listener, bridge);
        // Callbacks run on the main looper.
        return registerGnssStatusCallback(bridge, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback bridge = bridges.remove(listener);
        // A listener never added, or already removed, is ignored.
        if (bridge != null)
            unregisterGnssStatusCallback(bridge);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Before any update arrives, the caller's own object is handed back unchanged.
        return lastStatus == null ? status : GpsStatus.create(lastStatus, 0);
    }
}
