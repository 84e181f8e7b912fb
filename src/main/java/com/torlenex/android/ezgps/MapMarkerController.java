/*
 * Places one position marker on an org.oscim map, moves and turns it as new fixes arrive, and
 * shows a coordinate bubble when it is tapped. The constructor builds four 56 dp symbols and an
 * ItemizedLayer. On the first call with a fix, showPosition adds that layer with one item. Later
 * calls, at least 550 ms after the last camera move, move the item, swap its symbol and run a
 * rotation animation on the held view. Both paths can recentre the map and set its bearing. Bubble
 * text comes from the Context, which must implement BubbleCallback.
 */
package com.torlenex.android.ezgps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.OfflineVectorMap;

import java.lang.ref.WeakReference;
import java.util.List;

public class MapMarkerController {

    /**
     * Held weakly so the controller does not keep the view reachable; showPosition returns early
     * once it has been collected.
     */
    private WeakReference<View> viewRef;
    /**
     * Whether this layer is in map.layers() is what tells showPosition to do the first placement
     * rather than an update.
     */
    private org.oscim.layers.marker.ItemizedLayer markerLayer;
    /**
     * Symbols come in pairs with style 1 and 2, so an update can always switch an item to the
     * other member of its pair.
     */
    private ArrowMarker trackingArrow;
    private ArrowMarker trackingArrowAlt;
    private ArrowMarker circleOnMarker;
    private ArrowMarker circleOffMarker;
    private BubbleCallback callback;
    /**
     * Bearing from the previous accepted update, starting at 0; it is the start angle handed to
     * MapAnimation.
     */
    private float heading;
    /**
     * Elapsed realtime of the last camera animation; set only when shouldZoom animates, and it
     * gates the update path.
     */
    private long lastAnimationTime;

    /**
     * Implemented by the Context given to the constructor; clearSelection runs before each bubble
     * is built, and formatCoordinates supplies its text.
     */
    public interface BubbleCallback {
        public String formatCoordinates(double lat, double lng, boolean bubble);

        public void clearSelection();
    }

    private static class ArrowMarker extends org.oscim.layers.marker.MarkerSymbol {
        /**
         * 1 or 2, telling which member of a symbol pair this is.
         */
        public int style;

        public ArrowMarker(org.oscim.backend.canvas.Bitmap item, org.oscim.layers.marker.MarkerSymbol.HotspotPlace hotSpot, boolean animated, int inType) {
            super(item, hotSpot, animated);
            style = inType;
        }
    }

    public MapMarkerController(Context context, org.oscim.map.Map mapview, View view) {
        // Throws ClassCastException unless the context implements BubbleCallback.
        callback = (BubbleCallback) context;
        int sizeInPixels = GeoUnits.dpToPixels(56f, context);
        // The arrow bitmap is loaded twice so trackingArrow and trackingArrowAlt are separate
        // symbol objects, each with its own rotation.
        Drawable upArrowDrawable = loadScaledDrawable(context, R.drawable.arrow_yellow_tracking, sizeInPixels, sizeInPixels);
        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(upArrowDrawable);
        trackingArrow = new ArrowMarker(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 1);

        upArrowDrawable = loadScaledDrawable(context, R.drawable.arrow_yellow_tracking, sizeInPixels, sizeInPixels);
        markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(upArrowDrawable);
        trackingArrowAlt = new ArrowMarker(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 2);

        Drawable yellowCircleDrawable = loadScaledDrawable(context, R.drawable.here_on_circle_4mapforge,
                sizeInPixels, sizeInPixels);

        markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(yellowCircleDrawable);
        circleOnMarker = new ArrowMarker(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 1);

        Drawable greenCircleDrawable = loadScaledDrawable(context, R.drawable.here_off_circle_4mapforge, sizeInPixels,
                sizeInPixels);

        markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(greenCircleDrawable);
        circleOffMarker = new ArrowMarker(markerBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 2);

        // circleOnMarker is only the layer's default; the item added in showPosition sets its own
        // symbol.
        markerLayer = new org.oscim.layers.marker.ItemizedLayer(mapview, circleOnMarker);

        viewRef = new WeakReference<View>(view);
    }

    /**
     * Coordinates of 999.0 mean no fix. turnOnOrOff picks arrow over circle. orientationMode 1
     * turns the map with the bearing and any other value keeps north up. shouldZoom decides
     * whether the camera moves. lastBearing is not read.
     */
    public void showPosition(final Context context, final org.oscim.map.Map map,
                             int orientationMode, double lat, double lng, float bearing,
                             float lastBearing,
                             boolean turnOnOrOff, boolean shouldZoom) {

        if (map == null) {
            return;
        }
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        final org.oscim.core.GeoPoint geoPoint;
        // Either coordinate at 999.0 counts as no fix; the marker is then left alone, but the
        // camera may still be reoriented.
        if (lat != 999.0 && lng != 999.0) {
            geoPoint = new org.oscim.core.GeoPoint(lat, lng);
        } else {
            geoPoint = null;
        }

        // The layer is added only once a fix exists, so calls without a fix keep landing in this
        // branch.
        if (!map.layers().contains(markerLayer)) {
            if (geoPoint != null) {
                ArrowMarker thisMarker = null;
                if (turnOnOrOff) {
                    thisMarker = trackingArrow;
                } else {
                    thisMarker = circleOnMarker;
                }
                org.oscim.layers.marker.MarkerItem position = new org.oscim.layers.marker.MarkerItem(null, null, geoPoint);
                position.setRotation(bearing);
                position.setMarker(thisMarker);
                markerLayer.addItem(position);

                // This listener captures this call's lat, lng and geoPoint, so its bubble shows
                // the first placement's position.
                markerLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
                        callback.clearSelection();
                        final ViewGroup bubble = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mapsforge_bubble, null);
                        TextView textView = bubble.findViewById(R.id.mapsforge_bubble);
                        textView.setText(callback.formatCoordinates(lat, lng, true));
                        org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(OfflineVectorMap.viewToDrawable(context, bubble));
                        // Hotspot at half the width and 1.2 times the height, past the bottom
                        // edge, so the bubble is drawn clear above the point.
                        org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5f, 1.2f);
                        final OfflineVectorMap.TrackMarkerLayer bubbleLayer = new OfflineVectorMap.TrackMarkerLayer(map, bubbleSymbol);
                        bubbleLayer.addItem(new org.oscim.layers.marker.MarkerItem("", "", geoPoint));
                        bubbleLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                            @Override
                            public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
                                // Removes only this bubble's layer; each marker tap adds a new
                                // bubble layer.
                                map.layers().remove(bubbleLayer);
                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
                                return true;
                            }
                        });
                        map.layers().add(bubbleLayer);
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
                        // Returning false leaves long presses unconsumed.
                        return false;
                    }
                });
                map.layers().add(markerLayer);
                map.updateMap(true);
            }


            org.oscim.core.MapPosition pos = map.getMapPosition();
            if (shouldZoom) {
                // Mode 1 sets the map bearing to the negated device bearing, e.g. 30 becomes -30.
                if (orientationMode == 1) {
                    bearing *= -1;
                    pos.setBearing(bearing);      //turn map to match bearing
                } else {
                    pos.setBearing(0.0f);           //orient north up
                }
                if (geoPoint != null) {
                    pos.setPosition(geoPoint);
                }
                map.animator().animateTo(pos);
                lastAnimationTime = SystemClock.elapsedRealtime();
            }

            // The first placement returns here, before the throttle below.
            return;
        }


        // Don't update the marker too often.
        if (SystemClock.elapsedRealtime() - lastAnimationTime < 550) {
            // Skips the update when less than 550 ms have passed since lastAnimationTime, which is
            // a little longer than the 500 ms marker animation. Because only camera moves reset
            // that time, calls with shouldZoom false are timed against the last camera move.
            return;
        }

        if (geoPoint != null) {

            List<org.oscim.layers.marker.MarkerInterface> itemList = markerLayer.getItemList();
            if (itemList == null) {
                return;
            }
            // Uses the first item, the only one showPosition adds.
            org.oscim.layers.marker.MarkerInterface iItem = itemList.get(0);
            if (iItem == null) {
                return;
            }
            org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) iItem;
            // The existing item is moved in place; populate below makes the layer pick up the
            // change.
            item.geoPoint = geoPoint;
            ArrowMarker iMarker = (ArrowMarker) iItem.getMarker();
            if (iMarker == null) {
                return;
            }

            // The old style and turnOnOrOff pick the next symbol. The arrow alternates between
            // trackingArrow and trackingArrowAlt. The circle alternates between circleOnMarker and
            // circleOffMarker, so each accepted update flips the circle image.
            int style = iMarker.style;
            float oldHeading = heading;
            float newHeading = bearing;
            float turnAngle = newHeading - oldHeading;
            // turnAngle becomes shortestRotation's return value; for old 10 and new 50 that is 50,
            // not 40.
            turnAngle = shortestRotation(turnAngle, oldHeading, newHeading);
            if (turnOnOrOff) {
                if (style == 1) {
                    item.setMarker(trackingArrowAlt);
                    // The new symbol starts at the previous heading; MapAnimation turns it from
                    // there.
                    trackingArrowAlt.setRotation(heading);
                } else {
                    item.setMarker(trackingArrow);
                    trackingArrow.setRotation(heading);
                }
            } else {
                if (style == 1) {
                    item.setMarker(circleOffMarker);
                    circleOffMarker.setRotation(heading);
                } else {
                    item.setMarker(circleOnMarker);
                    circleOnMarker.setRotation(heading);
                }
            }

            // Replaced on every update because the anonymous listener captures lat, lng and
            // geoPoint. Without this, a tap would show the first placement's coordinates.
            markerLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
                    callback.clearSelection();
                    final ViewGroup bubble = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mapsforge_bubble, null);
                    TextView textView = bubble.findViewById(R.id.mapsforge_bubble);
                    textView.setText(callback.formatCoordinates(lat, lng, true));
                    org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(OfflineVectorMap.viewToDrawable(context, bubble));
                    org.oscim.layers.marker.MarkerSymbol bubbleSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5f, 1.2f);
                    final OfflineVectorMap.TrackMarkerLayer bubbleLayer = new OfflineVectorMap.TrackMarkerLayer(map, bubbleSymbol);
                    bubbleLayer.addItem(new org.oscim.layers.marker.MarkerItem("", "", geoPoint));
                    bubbleLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
                            map.layers().remove(bubbleLayer);
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
                            return true;
                        }
                    });
                    map.layers().add(bubbleLayer);
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
                    return false;
                }
            });

            markerLayer.populate();
            map.updateMap(false);

            // Built with the old heading before heading is overwritten on the next line.
            Animation mapAnimation = new MapAnimation(map, item, markerLayer, heading, turnAngle);

            heading = newHeading;
            mapAnimation.setInterpolator(new LinearInterpolator());
            mapAnimation.setDuration(500);
            // fillAfter keeps the animation's end state applied after it finishes.
            mapAnimation.setFillAfter(true);
            view.startAnimation(mapAnimation);


        }

        if (map != null) {
            org.oscim.core.MapPosition pos = map.getMapPosition();
            if (shouldZoom) {
                // Unlike the first placement, mode 1 here sets the bearing only while turnOnOrOff
                // is set; otherwise the map keeps its current bearing.
                if (orientationMode == 1) {
                    if (turnOnOrOff) {
                        bearing *= -1;
                        pos.setBearing(bearing);
                    }
                } else {
                    pos.setBearing(0.0f);
                }
                if (geoPoint != null) {
                    pos.setPosition(geoPoint);
                }
                map.animator().animateTo(pos);
                // Restarts the 550 ms window that the next update must wait out.
                lastAnimationTime = SystemClock.elapsedRealtime();
            }
        }
    }


    /**
     * The cast needs a bitmap-backed drawable; any other drawable type throws ClassCastException.
     * The bitmap is scaled with filtering to exactly rescaleX by rescaleY pixels, ignoring aspect
     * ratio.
     */
    private Drawable loadScaledDrawable(Context context, int itemId, int rescaleX, int rescaleY) {
        Drawable rawItem = context.getResources().getDrawable(itemId);
        Bitmap rawBitmap = ((BitmapDrawable) rawItem).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, rescaleX, rescaleY, true);
        return new BitmapDrawable(context.getResources(), scaledBitmap);
    }


    // Returns the target heading, shifted so the rotation from oldHeading takes the short way round.
    public float shortestRotation(float turnAngle, float oldHeading, float newHeading) {
        // Only a difference beyond 180 either way is changed. For old 10 and new 350, turnAngle is
        // 340, so 360 % 340 = 20 and then (20 - 10) * -1 returns -10. For old 350 and new 10,
        // turnAngle is -340 and it returns 370.
        if (turnAngle > 180) {
            newHeading = 360 % (newHeading - oldHeading);
            newHeading = ((newHeading - oldHeading) * -1);
        } else if (turnAngle < -180) {
            newHeading = newHeading + 360;
        }
        return newHeading;
    }

}
