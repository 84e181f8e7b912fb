/*
 * Attached to the start bubble's layer: callback a hides the bubble through the owning
 * StartMarkerItemListener's map, and b only returns true.
 */
package com.torlenex.android.ezgps;

import e.b.d.f.b_2;

class StartMarkerTapListener implements b_2.d_2<e.b.d.f.d_2> {

    final StartMarkerItemListener owner;
    StartMarkerTapListener(StartMarkerItemListener owner){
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
