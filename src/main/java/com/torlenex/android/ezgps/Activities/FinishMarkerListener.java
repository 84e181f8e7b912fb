/*
 * Responds to a tap on a trail's finish marker by building an info bubble for the last point in
 * trail.points and adding it to the map as a new marker layer. The bubble text joins the trail
 * name, a localized finish label with the end time, and the last point's position. That position
 * is either a latitude line and a longitude line, or a single UTM string when coordinateFormat is
 * "utm". The bubble view is drawn to a bitmap through OfflineVectorMap.viewToDrawable, and taps on
 * the bubble go to FinishBubbleTapListener.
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

class FinishMarkerListener implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    /**
     * The activity that supplies the localized strings, the inflater context and clearSelection.
     */
    final OfflineVectorMap map;
    final AddTrailDialog.TrailData trail;
    final String coordinateFormat;
    final Map vtmMap;

    FinishMarkerListener(OfflineVectorMap.TrailLoadTask trailLoadTaskParent,
                         OfflineVectorMap offlineMapParent,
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
        // endTime is read as milliseconds since the epoch, the unit Date expects;
        // getDateTimeInstance formats it in the default locale and style.
        long epoch = trail.endTime;
        Date date = new Date(epoch);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String actualDate = dateFormat.format(date);
        finish = map.getString(R.string.finish) + "\n" + actualDate;
        if (!coordinateFormat.equals("utm")) {
            latString = map.getString(R.string.latitude) + ": ";
            lonString = map.getString(R.string.longitude) + ": ";

            // The finish is the point at size() - 1, so an empty points list throws
            // IndexOutOfBoundsException here or in the UTM branch.
            latString = latString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).getLatitude(), coordinateFormat);
            lonString = lonString + OfflineVectorMap.TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).getLongitude(), coordinateFormat);
            finalString = latString + "\n" + lonString;
        } else {
            finalString = OfflineVectorMap.TrailLoadTask.formatUtm(trail.points.get(trail.points.size() - 1).getLatitude(), trail.points.get(trail.points.size() - 1).getLongitude());
        }
        // Inflated with no parent, because the view exists only to be rendered into the bubble
        // image.
        ViewGroup buttonLayout = (ViewGroup) LayoutInflater.from(map).inflate(R.layout.mapsforge_bubble, null);
        TextView finishLabel = buttonLayout.findViewById(R.id.mapsforge_bubble);
        finishLabel.setText(trail.name + "\n" + "\n" + finish + "\n" + finalString);
        Drawable drawable = OfflineVectorMap.viewToDrawable(map, buttonLayout);
        Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(drawable);

        // Anchor offsets are relative to the bitmap size: 0.5 centres it horizontally on the
        // point, and 1.35, past the bottom edge at 1.0, raises the bubble clear above the point.
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1.35f);
        OfflineVectorMap.TrackMarkerLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer(vtmMap, markerSymbol);
        org.oscim.layers.marker.MarkerItem myItem = new org.oscim.layers.marker.MarkerItem("", "", trail.points.get(trail.points.size() - 1));
        trackMarkerLayer.addItem(myItem);
        // A tap on the bubble itself goes to FinishBubbleTapListener, which only clears the
        // selection.
        trackMarkerLayer.setOnItemGestureListener(new FinishBubbleTapListener(this));
        vtmMap.layers().add(trackMarkerLayer);
        vtmMap.updateMap();

        return true;
    }
}
