/*
 * Reacts to callback a on a route's start marker by building a text bubble with the route title,
 * the start date and time, and the coordinates of the route's first point. It then adds that
 * bubble to the map as a new marker layer. Any bubble already showing is hidden first, and the new
 * layer gets a StartMarkerTapListener that hides it again. Unlike FinishMarkerItemListener, the
 * constructor takes format before marker.
 */
package com.torlenex.android.ezgps;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import e.b.a.j.a_2;
import e.b.d.f.b_2;

import java.text.DateFormat;
import java.util.Date;

import org.oscim.android.b.c_2;

class StartMarkerItemListener implements b_2.d_2<e.b.d.f.d_2> {

    final OfflineVectorMap.MarkerOverlay.MarkerInfo marker;
    final String format;
    final e.b.e.d_2 mapView;
    final OfflineVectorMap map;

    StartMarkerItemListener(OfflineVectorMap.MarkerOverlay overlay, OfflineVectorMap map, String format, OfflineVectorMap.MarkerOverlay.MarkerInfo marker, e.b.e.d_2 mapView){
        this.map = map;
        this.format = format;
        this.marker = marker;
        this.mapView = mapView;
    }

    @Override
    public boolean a(int i, e.b.d.f.d_2 markerItem) {
        //Hide bubble if it's already on-screen
        map.hideBubble();

        String coordLong = "";
        String coordLat  = "";
        if (!format.equals("utm")){
            coordLat = map.getString(R.string.latitude) + ": ";
            coordLong = map.getString(R.string.longitude) + ": ";
            // points.get(0) is the start point, so an empty points list makes this throw.
            coordLat += OfflineVectorMap.MarkerOverlay.formatCoordinate(marker.points.get(0).a(), format) + "\n";
            coordLong += OfflineVectorMap.MarkerOverlay.formatCoordinate(marker.points.get(0).b(), format);
        } else {
            // In UTM mode the whole coordinate text sits in coordLat and coordLong stays empty.
            String utmCoordinates = OfflineVectorMap.MarkerOverlay.formatUtm(marker.points.get(0).a(), marker.points.get(0).b());
            coordLat = utmCoordinates;
        }
        // Date reads startTime as milliseconds since the epoch, formatted in the device locale's
        // default date-time style.
        String startTime = DateFormat.getDateTimeInstance().format(new Date(marker.startTime));
        startTime = map.getString(R.string.start)+"\n" + startTime;
        ViewGroup bubble = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView bubbleText = (TextView) bubble.findViewById(R.id.mapsforge_bubble);
        bubbleText.setText(marker.title +"\n\n" + startTime + "\n" + coordLat + coordLong);
        // Create a marker symbol with bubble
        a_2 markerT = c_2.a(OfflineVectorMap.bubbleSymbol(map, bubble));
        // Same 0.5f and 1.35f values as the finish bubble, so both are built alike.
        e.b.d.f.g markerSymbolT = new e.b.d.f.g(markerT, 0.5f, 1.35f);
        b_2<e.b.d.f.d_2> markerOverlayForItem = new OfflineVectorMap.MarkerLayer(mapView, markerSymbolT);
        // The new item is built from the start point with two empty strings.
        e.b.d.f.d_2 newItem = new e.b.d.f.d_2("", "", marker.points.get(0));
        markerOverlayForItem.a(newItem);
        markerOverlayForItem.a(new StartMarkerTapListener(this));
        mapView.k().add(markerOverlayForItem);
        return true;
    }

    /**
     * b only returns true, for any item.
     */
    @Override
    public boolean b(int i, e.b.d.f.d_2 markerItem) {
        return true;
    }
}
