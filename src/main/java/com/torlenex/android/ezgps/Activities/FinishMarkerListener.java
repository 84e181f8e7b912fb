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
 * On a tap on the trail finish marker, builds a bubble with the trail name, end time and last
 * point, and adds it as a marker layer.
 */
class FinishMarkerListener implements b_2.d_2<c_2> {

    final OfflineVectorMap map;
    final AddTrailDialog.TrailData trail;
    final String coordinateFormat;
    final d_2 mapLayers;

    FinishMarkerListener(OfflineVectorMap.TrailLoadTask trailLoadTaskParent,
                         OfflineVectorMap offlineMapParent,
                         AddTrailDialog.TrailData trailParent,
                         String coordinateFormatParent,
                         d_2 mapLayersParent) {

        map = offlineMapParent;
        trail = trailParent;
        coordinateFormat = coordinateFormatParent;
        mapLayers = mapLayersParent;
    }

    @Override
    public boolean a(int i, c_2 item) {
        return true;
    }

    @Override
    public boolean b(int i, c_2 item) {
        map.clearSelection();
        String latString = "";//non-utm
        String lonString = "";//non-utm
        String finalString = "";//A string containing either lat/lon or utm coordinates
        String finish = "";
        // endTime is in epoch milliseconds and is shown in the device locale's date-time format.
        long epoch = trail.endTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);
        finish = map.getString(R.string.finish) + "\n" + actualDate;
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";

            // The last point is size() - 1, so an empty trail throws here.
            latString = latString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).a(), coordinateFormat);
            lonString = lonString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).b(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            finalString = OfflineVectorMap.TrailLoadTask.formatUtm(trail.points.get(trail.points.size() - 1).a(), trail.points.get(trail.points.size() - 1).b());
        }
        // The layout is rendered to a drawable because map markers take bitmaps only.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView finishLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        finishLabel.setText(trail.name + "\n" + "\n" + finish + "\n" + finalString);
        Drawable drawable = OfflineVectorMap.viewToDrawable(map, buttonLayout);
        a_2 bitmap = org.oscim.android.b.c_2.a(drawable);

        // 0.5 centres the bubble horizontally, and 1.35 lifts it above the point.
        g markerSymbol = new g(bitmap, 0.5f, 1.35f);
        OfflineVectorMap.TrackMarkerLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer(mapLayers, markerSymbol);
        e.b.d.f.d_2 myItem = new e.b.d.f.d_2("", "", trail.points.get(trail.points.size() - 1));
        trackMarkerLayer.a(myItem);
        trackMarkerLayer.a(new FinishBubbleTapListener(this));
        // Unlike the start bubble, there is no map refresh here, so the bubble may appear only on
        // the next redraw.
        mapLayers.k().add(trackMarkerLayer);

        return true;
    }
}
