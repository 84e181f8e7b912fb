/*
 * Responds to a tap on a trail's start marker by building an info bubble for trail.points.get(0)
 * and adding it to the map as a new marker layer. The label stacks the trail name, a blank line, a
 * localized start label with the formatted start time, and the first point's position. The
 * position is given as latitude and longitude lines, or as one UTM string when coordinateFormat is
 * "utm". The bubble is rendered to a bitmap through OfflineVectorMap.viewToDrawable, and taps on
 * it go to StartBubbleTapListener.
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

class StartMarkerListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    final OfflineVectorMap map;
    final String coordinateFormat;
    final AddTrailDialog.TrailData trail;
    final Map vtmMap;

    StartMarkerListener(OfflineVectorMap.TrailLoadTask trailLoadTaskParent,
                        OfflineVectorMap offlineMapParent,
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
        // Only the exact, case-sensitive string "utm" selects UTM; any other value formats each
        // axis on its own line through formatCoordinate.
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";
            // The start is index 0, so trail.points must hold at least one point or get(0) throws.
            latString = latString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(0).getLatitude(), coordinateFormat);
            lonString = lonString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(0).getLongitude(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            //UTM coordinates of the start point
            finalString = OfflineVectorMap.TrailLoadTask.formatUtm(trail.points.get(0).getLatitude(), trail.points.get(0).getLongitude());
        }
        // startTime is read as milliseconds since the epoch and formatted in the default locale's
        // date-time style.
        long epoch = trail.startTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);

        String start = map.getString(R.string.start) + "\n" + actualDate;

        // Inflated without a parent, because the view is only rendered into an image and never
        // shown directly.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView startLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        startLabel.setText(trail.name + "\n" + "\n" + start + "\n" + finalString);
        Drawable drawable = OfflineVectorMap.viewToDrawable(map, buttonLayout);
        Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(drawable);

        // Offsets are relative to the bitmap: 0.5 centres it on the point, and 1.35 lifts the
        // bubble above it with a gap.
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1.35f);
        OfflineVectorMap.TrackMarkerLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer(vtmMap, markerSymbol);
        org.oscim.layers.marker.MarkerItem myItem = new org.oscim.layers.marker.MarkerItem("", "", trail.points.get(0));
        trackMarkerLayer.addItem(myItem);
        // Tapping the bubble goes to StartBubbleTapListener, which only clears the selection.
        trackMarkerLayer.setOnItemGestureListener(new StartBubbleTapListener(this));
        vtmMap.layers().add(trackMarkerLayer);
        vtmMap.updateMap();
        return true;
    }
}
