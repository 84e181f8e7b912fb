/*
 * Reacts to callback a on a route's finish marker by building a text bubble with the route title,
 * the finish date and time, and the coordinates of the route's last point. It then places that
 * bubble on the map as a new marker layer. Any bubble already showing is hidden first. The new
 * layer gets a FinishMarkerTapListener, whose callback a calls hideBubble on the same
 * OfflineVectorMap.
 */
package com.torlenex.android.ezgps;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import e.b.a.j.a_2;
import e.b.d.f.b_2;

import java.text.DateFormat;
import java.util.Date;

class FinishMarkerItemListener implements b_2.d_2<e.b.d.f.d_2> {

    final OfflineVectorMap.MarkerOverlay.MarkerInfo marker;
    /**
     * Coordinate display format. The exact value "utm" selects one UTM string, and any other value
     * is passed to formatCoordinate for latitude and longitude separately.
     */
    final String format;
    final e.b.e.d_2 mapView;
    final OfflineVectorMap map;

    FinishMarkerItemListener(OfflineVectorMap.MarkerOverlay overlay, OfflineVectorMap map, OfflineVectorMap.MarkerOverlay.MarkerInfo marker, String format, e.b.e.d_2 mapView){
        this.map = map;
        this.marker = marker;
        this.format = format;
        this.mapView = mapView;
    }

    @Override
    public boolean a(int i, e.b.d.f.d_2 markerItem) {
        //Hide bubble if it's already on-screen
        map.hideBubble();
        // Date reads finishTime as milliseconds since the epoch, and the text uses the device
        // locale's default date-time style.
        String finishTime = DateFormat.getDateTimeInstance().format(new Date(marker.finishTime));
        finishTime = map.getString(R.string.finish)+"\n" + finishTime;
        String coordLong = "";
        String coordLat  = "";
        if (!format.equals("utm")){
            coordLat = map.getString(R.string.latitude) + ": ";
            coordLong = map.getString(R.string.longitude) + ": ";
            // The last entry of marker.points is the finish point, so points must hold at least
            // one entry or get(size()-1) throws.
            coordLat += OfflineVectorMap.MarkerOverlay.formatCoordinate(marker.points.get(marker.points.size()-1).a(), format) + "\n";
            coordLong += OfflineVectorMap.MarkerOverlay.formatCoordinate(marker.points.get(marker.points.size()-1).b(), format);
        } else {
            String utmCoordinates = OfflineVectorMap.MarkerOverlay.formatUtm(marker.points.get(marker.points.size()-1).a(), marker.points.get(marker.points.size()-1).b());
            // In UTM mode the whole coordinate text sits in coordLat and coordLong stays empty, so
            // the bubble text below needs no separate branch.
            coordLat = utmCoordinates;
        }
        ViewGroup bubble = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView bubbleText = (TextView) bubble.findViewById(R.id.mapsforge_bubble);
        bubbleText.setText(marker.title + "\n\n" + finishTime + "\n" + coordLat + coordLong);
        // Create a marker symbol with bubble
        a_2 markerT = org.oscim.android.b.c_2.a(OfflineVectorMap.bubbleSymbol(map, bubble));
        // StartMarkerItemListener uses the same 0.5f and 1.35f values, so both bubbles are built
        // alike.
        e.b.d.f.g markerSymbolT = new e.b.d.f.g(markerT, 0.5f, 1.35f);
        b_2<e.b.d.f.d_2> markerOverlayForItem = new OfflineVectorMap.MarkerLayer(mapView, markerSymbolT);
        // The new item is built from the finish point with two empty strings.
        e.b.d.f.d_2 newItem = new e.b.d.f.d_2("", "", marker.points.get(marker.points.size()-1));
        markerOverlayForItem.a(newItem);
        markerOverlayForItem.a(new FinishMarkerTapListener(this));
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
