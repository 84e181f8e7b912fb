/*
 * Responds to a tap on a waypoint route's finish marker by building an info bubble for the last
 * point in trail.points and adding it to the map as a new layer. The label joins the trail name, a
 * localized finish label with the end time, and the last point's position. The position is given
 * as separate latitude and longitude lines through WaypointRouteMarkers.formatCoordinate, or as
 * one UTM string when coordinateFormat is "utm". The bubble view becomes a bitmap through
 * OfflineVectorMapCreateWaypoint.viewToDrawable, and taps on the bubble go to
 * WaypointFinishBubbleTapListener.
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

class WaypointFinishMarkerListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    /**
     * The waypoint-creation activity, used for strings, the inflater context and clearSelection.
     */
    final OfflineVectorMapCreateWaypoint map;
    final AddTrailDialog.TrailData trail;
    final String coordinateFormat;
    final Map vtmMap;

    WaypointFinishMarkerListener(OfflineVectorMapCreateWaypoint.WaypointRouteMarkers waypointRouteMarkersParent,
                         OfflineVectorMapCreateWaypoint offlineMapParent,
                         AddTrailDialog.TrailData trailParent,
                         String coordinateFormatParent,
                         Map vtmMapParent) {

        map = offlineMapParent;
        trail = trailParent;
        coordinateFormat = coordinateFormatParent;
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
        String finish = "";
        // endTime is taken as epoch milliseconds and shown in the default locale's date-time
        // format.
        long epoch = trail.endTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);
        finish = map.getString(R.string.finish) + "\n" + actualDate;
        // Any value other than exactly "utm" takes the latitude/longitude branch.
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";

            // The finish is the point at size() - 1; an empty points list throws
            // IndexOutOfBoundsException in either branch.
            latString = latString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(trail.points.size() - 1).getLatitude(), coordinateFormat);
            lonString = lonString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(trail.points.size() - 1).getLongitude(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            finalString = OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatUtm(trail.points.get(trail.points.size() - 1).getLatitude(), trail.points.get(trail.points.size() - 1).getLongitude());
        }
        // Inflated with no parent, only so that it can be drawn into the marker bitmap.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView finishLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        finishLabel.setText(trail.name + "\n" + "\n" + finish + "\n" + finalString);
        Drawable drawable = OfflineVectorMapCreateWaypoint.viewToDrawable(map, buttonLayout);
        Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(drawable);

        // Relative offsets: 0.5 centres the bitmap on the point horizontally, and 1.35, beyond its
        // bottom edge at 1.0, sets the bubble above the point.
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1.35f);
        OfflineVectorMapCreateWaypoint.WaypointMarkerItem bubbleLayer = new OfflineVectorMapCreateWaypoint.WaypointMarkerItem(vtmMap, markerSymbol);
        org.oscim.layers.marker.MarkerItem myItem = new org.oscim.layers.marker.MarkerItem("", "", trail.points.get(trail.points.size() - 1));
        bubbleLayer.addItem(myItem);
        // A tap on the bubble goes to WaypointFinishBubbleTapListener, which only clears the
        // selection.
        bubbleLayer.setOnItemGestureListener(new WaypointFinishBubbleTapListener(this));
        // Repeated taps stack further layers; the map is refreshed so it draws at once.
        vtmMap.layers().add(bubbleLayer);
        vtmMap.updateMap();

        return true;
    }
}
