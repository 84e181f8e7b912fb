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
 * On a tap on the trail start marker, builds a bubble with the trail name, start time and first
 * point, and adds it as its own marker layer.
 */
class StartMarkerListener implements b_2.d_2<c_2> {

    final OfflineVectorMap map;
    final String coordinateFormat;
    final AddTrailDialog.TrailData trail;
    final d_2 mapLayers;

    StartMarkerListener(OfflineVectorMap.TrailLoadTask trailLoadTaskParent,
                        OfflineVectorMap offlineMapParent,
                        String coordinateFormatParent,
                        AddTrailDialog.TrailData trailParent,
                        d_2 mapLayersParent) {

        map = offlineMapParent;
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
        map.clearSelection();
        // The lat/lon strings are used only in non-UTM formats. UTM puts both coordinates in one
        // string.
        String latString = "";//non-utm
        String lonString = "";//non-utm
        String finalString = "";//A string containing either lat/lon or utm coordinates
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";
            // Assumes trail.points is non-empty; an empty trail throws here.
            latString = latString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(0).a(), coordinateFormat);
            lonString = lonString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(0).b(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            //UTM coordinates of the start point
            finalString = OfflineVectorMap.TrailLoadTask.formatUtm(trail.points.get(0).a(), trail.points.get(0).b());
        }
        // startTime is in epoch milliseconds and is shown in the device locale's date-time format.
        long epoch = trail.startTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);

        String start = "";
        start = map.getString(R.string.start) + "\n" + actualDate;

        // The layout is inflated with no parent, then rendered into a drawable because the map
        // draws only bitmaps.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView startLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        startLabel.setText(trail.name + "\n" + "\n" + start + "\n" + finalString);
        Drawable drawable = OfflineVectorMap.viewToDrawable(map, buttonLayout);
        a_2 bitmap = org.oscim.android.b.c_2.a(drawable);

        // 0.5 centres the bubble horizontally on the point, and 1.35 lifts it above the point so
        // it clears the marker.
        g markerSymbol = new g(bitmap, 0.5f, 1.35f);
        OfflineVectorMap.TrackMarkerLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer(mapLayers, markerSymbol);
        e.b.d.f.d_2 myItem = new e.b.d.f.d_2("", "", trail.points.get(0));
        trackMarkerLayer.a(myItem);
        // Each tap adds a new layer, so repeated taps stack bubbles until they are cleared.
        trackMarkerLayer.a(new StartBubbleTapListener(this));
        mapLayers.k().add(trackMarkerLayer);
        // Refreshes the map so the new bubble draws at once.
        mapLayers.n();
        return true;
    }
}
