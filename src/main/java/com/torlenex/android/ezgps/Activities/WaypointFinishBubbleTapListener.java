package com.torlenex.android.ezgps.Activities;

import e.b.d.f.b_2;
import e.b.d.f.c_2;

/**
 * Tap handler for the waypoint-screen finish bubble. A tap on the bubble clears the selection on
 * that screen.
 */
class WaypointFinishBubbleTapListener implements b_2.d_2<c_2> {
    final WaypointFinishMarkerListener markerListener;

    WaypointFinishBubbleTapListener(WaypointFinishMarkerListener finishListener) {
        markerListener = finishListener;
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
