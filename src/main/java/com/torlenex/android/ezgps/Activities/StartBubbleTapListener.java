/*
 * Handles gestures on a start bubble placed by StartMarkerListener. A single tap clears the
 * selection on that listener's map, and both gestures return true, marking them handled.
 */
package com.torlenex.android.ezgps.Activities;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

class StartBubbleTapListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    final StartMarkerListener markerListener;

    StartBubbleTapListener(StartMarkerListener startMarkerListener) {
        markerListener = startMarkerListener;
    }

    @Override
    public boolean onItemLongPress(int i, MarkerInterface item) {
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(int i, MarkerInterface item) {
        markerListener.map.clearSelection();
        return true;
    }
}
