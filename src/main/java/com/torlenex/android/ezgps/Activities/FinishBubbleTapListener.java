package com.torlenex.android.ezgps.Activities;

import e.b.d.f.b_2;
import e.b.d.f.c_2;

/**
 * Tap handler for the finish bubble. A tap on the bubble clears the map selection.
 */
class FinishBubbleTapListener implements b_2.d_2<c_2> {
    final FinishMarkerListener markerListener;

    FinishBubbleTapListener(FinishMarkerListener finishMarkerListener) {
        markerListener = finishMarkerListener;
    }

    @Override
    public boolean a(int i, c_2 item) {
        return true;
    }

    @Override
    public boolean b(int i, c_2 item) {
        markerListener.map.clearSelection();
        return true;
    }
}
