/*
 * Callbacks the trail dialog uses on its host to clear or refresh the map, open a trail and
 * register overlays.
 */
package com.torlenex.android.ezgps;

import com.google.android.gms.maps.model.Polyline;

public interface TrailMapHost {
	void clearOverlays();
	void refreshMap();
	void openTrail(String tableName);
	void addMapObject(Polyline googleMapOverlay);
	void clearSelection();
	void addOverlayItem(MapItemRenderer layer);
	void addMarkerOverlay(com.google.android.gms.maps.model.Marker markerOverlay);
}
