package com.torlenex.android.ezgps.Activities;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlenex.android.ezgps.AddTrailDialog;
import com.torlenex.android.ezgps.R;

import e.b.a.i.a_2;
import e.b.d.f.b_2;
import e.b.d.f.c_2;
import e.b.d.f.g;
import e.b.e.d_2;

import java.text.DateFormat;
import java.util.Date;

/**
 * Waypoint-screen version of the start marker tap. It builds a bubble with the trail name, start
 * time and first point, and adds it as a new layer.
 */
class WaypointStartMarkerListener implements b_2.d_2<c_2> {

    final OfflineVectorMapCreateWaypoint waypoint;
    final String coordinateFormat;
    final AddTrailDialog.TrailData trail;
    final d_2 mapLayers;

    WaypointStartMarkerListener(OfflineVectorMapCreateWaypoint.WaypointRouteMarkers waypointRouteMarkersParent,
                        OfflineVectorMapCreateWaypoint offlineMapParent,
                        String coordinateFormatParent,
                        AddTrailDialog.TrailData trailParent,
                        d_2 mapLayersParent) {

        waypoint = offlineMapParent;
        coordinateFormat = coordinateFormatParent;
        trail = trailParent;
        mapLayers = mapLayersParent;
    }

    @Override
    public boolean a(int i, c_2 item) {
        return true;
    }

    @Override
    public boolean b(int i, c_2 item) {
        waypoint.clearSelection();
        // The lat/lon strings are filled only in non-UTM formats. UTM gives a single combined
        // string.
        String latString = "";//non-utm
        String lonString = "";//non-utm
        String finalString = "";//A string containing either lat/lon or utm coordinates
        if (!coordinateFormat.equals("utm")) {
            latString = waypoint.getString(R.string.latitude) + ": ";
            lonString = waypoint.getString(R.string.longitude) + ": ";
            // Assumes trail.points is non-empty.
            latString = latString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(0).a(), coordinateFormat);
            lonString = lonString + OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatCoordinate(trail.points.get(0).b(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            //UTM coordinates of the start point
            finalString = OfflineVectorMapCreateWaypoint.WaypointRouteMarkers.formatUtm(trail.points.get(0).a(), trail.points.get(0).b());
        }
        // startTime is in epoch milliseconds and is formatted in the device locale.
        long epoch = trail.startTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);

        String start = "";
        start = waypoint.getString(R.string.start) + "\n" + actualDate;

        // The layout is inflated without a parent and converted to a drawable for the marker
        // bitmap.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(waypoint).inflate(R.layout.mapsforge_bubble, null);
        TextView startLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        startLabel.setText(trail.name + "\n" + "\n" + start + "\n" + finalString);
        Drawable drawable = OfflineVectorMapCreateWaypoint.viewToDrawable(waypoint, buttonLayout);
        a_2 bitmap = org.oscim.android.b.c_2.a(drawable);

        // Anchor 0.5 centres the bubble horizontally, and 1.35 places it above the point.
        g markerSymbol = new g(bitmap, 0.5f, 1.35f);
        OfflineVectorMapCreateWaypoint.WaypointMarkerItem myLocationLayer = new OfflineVectorMapCreateWaypoint.WaypointMarkerItem(mapLayers, markerSymbol);
        e.b.d.f.d_2 myItem = new e.b.d.f.d_2("", "", trail.points.get(0));
        myLocationLayer.a(myItem);
        myLocationLayer.a(new WaypointStartBubbleTapListener(this));
        // There is no map refresh after adding, and every tap adds another layer.
        mapLayers.k().add(myLocationLayer);
        return true;
    }
}
