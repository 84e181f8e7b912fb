/*
 * Handles gestures on a finish bubble placed by FinishMarkerListener. A single tap clears the
 * selection on that listener's map, and both gestures return true so the layer treats them as
 * handled.
 */
package com.torlenex.android.ezgps.Activities;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

class FinishBubbleTapListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    final FinishMarkerListener markerListener;

    FinishBubbleTapListener(FinishMarkerListener finishMarkerListener) {
        markerListener = finishMarkerListener;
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
