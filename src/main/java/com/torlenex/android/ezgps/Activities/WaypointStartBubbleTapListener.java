package com.torlenex.android.ezgps.Activities;

import e.b.d.f.b_2;
import e.b.d.f.c_2;

/**
 * Tap handler for the waypoint-screen start bubble. A tap clears the selection on that screen.
 */
class WaypointStartBubbleTapListener implements b_2.d_2<c_2> {
    final WaypointStartMarkerListener markerListener;

    WaypointStartBubbleTapListener(WaypointStartMarkerListener startListener) {
        markerListener = startListener;
    }

    @Override
    public boolean a(int i, c_2 item) {
        return true;
    }

    @Override
    public boolean b(int i, c_2 item) {
        markerListener.waypoint.clearSelection();
        return true;
    }
}
