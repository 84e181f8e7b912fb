/*
 * Handles gestures on a start bubble placed by WaypointStartMarkerListener. A single tap clears
 * the selection on that listener's map, and both gestures return true so the layer treats them as
 * handled.
 */
package com.torlenex.android.ezgps.Activities;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

class WaypointStartBubbleTapListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    final WaypointStartMarkerListener markerListener;

    WaypointStartBubbleTapListener(WaypointStartMarkerListener startListener) {
        markerListener = startListener;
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
