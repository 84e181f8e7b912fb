/*
 * Attached to the finish bubble's layer: callback a hides the bubble through the owning
 * FinishMarkerItemListener's map, and b only returns true.
 */
package com.torlenex.android.ezgps;

import e.b.d.f.b_2;

class FinishMarkerTapListener implements b_2.d_2<e.b.d.f.d_2> {

    final FinishMarkerItemListener owner;
    FinishMarkerTapListener(FinishMarkerItemListener owner){
        this.owner = owner;
    }

    @Override
    public boolean a(int i, e.b.d.f.d_2 markerItem) {
        owner.map.hideBubble();
        return true;
    }

    @Override
    public boolean b(int i, e.b.d.f.d_2 markerItem) {
        return true;
    }

}
