/*
 * Responds to a tap on a waypoint route's start marker by building an info bubble for
 * trail.points.get(0) and adding it to the map as a new layer. The label stacks the trail name, a
 * blank line, a localized start label with the formatted start time, and the first point's
 * position. The position is either latitude and longitude lines from
 * WaypointRouteMarkers.formatCoordinate, or one UTM string when coordinateFormat is "utm". The
 * view is turned into a bitmap through OfflineVectorMapCreateWaypoint.viewToDrawable, and taps on
 * the bubble go to WaypointStartBubbleTapListener.
 */
package com.torlenex.android.ezgps.Activities;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlenex.android.ezgps.AddTrailDialog;
import com.torlenex.android.ezgps.R;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.text.DateFormat;
import java.util.Date;

class WaypointStartMarkerListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    /**
     * The waypoint-creation activity, used for strings, the inflater context and clearSelection.
     */
    final OfflineVectorMapCreateWaypoint map;
    final String coordinateFormat;
    final AddTrailDialog.TrailData trail;
    final Map vtmMap;

    WaypointStartMarkerListener(OfflineVectorMapCreateWaypoint.WaypointRouteMarkers waypointRouteMarkersParent,
                        OfflineVectorMapCreateWaypoint offlineMapParent,
                        String coordinateFormatParent,
                        AddTrailDialog.TrailData trailParent,
                        Map vtmMapParent) {

        map = offlineMapParent;
        coordinateFormat = coordinateFormatParent;
        trail = trailParent;
        vtmMap = vtmMapParent;
    }

    @Override
    public boolean onItemLongPress(int i, MarkerInterface item) {
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(int i, MarkerInterface item) {
        map.clearSelection();
        String latString = "";//non-utm
        String lonString = "";//non-utm
        String finalString = "";//A string containing either lat/lon or utm coordinates
        // Only the exact, case-sensitive string "utm" selects UTM; every other format goes to
        // formatCoordinate for each axis.
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";
            // The start is index 0, so trail.points must not be empty or get(0) throws.
            latString = latString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(0).getLatitude(), coordinateFormat);
            lonString = lonString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(0).getLongitude(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            //UTM coordinates of the start point
            finalString = OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatUtm(trail.points.get(0).getLatitude(), trail.points.get(0).getLongitude());
        }
        // startTime is read as epoch milliseconds and formatted in the default locale's date-time
        // style.
        long epoch = trail.startTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);

        String start = map.getString(R.string.start) + "\n" + actualDate;

        // Inflated without a parent, since the view is only rendered into the bubble bitmap.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView startLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        startLabel.setText(trail.name + "\n" + "\n" + start + "\n" + finalString);
        Drawable drawable = OfflineVectorMapCreateWaypoint.viewToDrawable(map, buttonLayout);
        Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(drawable);

        // Offsets are relative to the bitmap size: 0.5 centres it horizontally on the point, and
        // 1.35 raises the bubble clear above the point.
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1.35f);
        OfflineVectorMapCreateWaypoint.WaypointMarkerItem bubbleLayer = new OfflineVectorMapCreateWaypoint.WaypointMarkerItem(vtmMap, markerSymbol);
        org.oscim.layers.marker.MarkerItem myItem = new org.oscim.layers.marker.MarkerItem("", "", trail.points.get(0));
        bubbleLayer.addItem(myItem);
        // Taps on the bubble go to WaypointStartBubbleTapListener, which only clears the
        // selection.
        bubbleLayer.setOnItemGestureListener(new WaypointStartBubbleTapListener(this));
        // Every tap adds another layer; the map is refreshed so it draws at once.
        vtmMap.layers().add(bubbleLayer);
        vtmMap.updateMap();
        return true;
    }
}
