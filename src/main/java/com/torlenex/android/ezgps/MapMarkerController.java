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

import e.b.a.i.a_2;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps one position marker on the map, swapping its icon between two styles on each update and
 * animating its move and turn.
 */
public class MapMarkerController {

    private WeakReference<View> viewRef;
    private e.b.d.f.b_2 markerLayer;
    /**
     * Each icon has a twin with the other style number; updates switch to the twin so that the
     * marker's image actually changes.
     */
    private ArrowMarker trackingArrow;
    private ArrowMarker trackingArrowAlt;
    private ArrowMarker circleOnMarker;
    private ArrowMarker circleOffMarker;
    private BubbleCallback callback;
    private float heading;
    private long lastAnimationTime;

    public interface BubbleCallback {
        public String formatCoordinates(double lat, double lng, boolean bubble);

        public void clearSelection();
    }

    private static class ArrowMarker extends e.b.d.f.g {
        public int style;

        public ArrowMarker(a_2 item, e.b.d.f.g.b_2 hotSpot, boolean animated, int inType) {
            super(item, hotSpot, animated);
            style = inType;
        }
    }

    public MapMarkerController(Context context, e.b.e.d_2 mapview, View view) {
        // The context must implement BubbleCallback, or the cast throws ClassCastException.
        callback = (BubbleCallback) context;
        int sizeInPixels = GeoUnits.dpToPixels(56f, context);
        Drawable upArrowDrawable = loadScaledDrawable(context, R.drawable.arrow_yellow_tracking, sizeInPixels, sizeInPixels);
        a_2 arrowLayer = org.oscim.android.b.c_2.a(upArrowDrawable);
        trackingArrow = new ArrowMarker(arrowLayer, e.b.d.f.g.b_2.CENTER, false, 1);

        upArrowDrawable = loadScaledDrawable(context, R.drawable.arrow_yellow_tracking, sizeInPixels, sizeInPixels);
        arrowLayer = org.oscim.android.b.c_2.a(upArrowDrawable);
        trackingArrowAlt = new ArrowMarker(arrowLayer, e.b.d.f.g.b_2.CENTER, false, 2);

        Drawable yellowCircleDrawable = loadScaledDrawable(context, R.drawable.here_on_circle_4mapforge,
                sizeInPixels, sizeInPixels);

        arrowLayer = org.oscim.android.b.c_2.a(yellowCircleDrawable);
        circleOnMarker = new ArrowMarker(arrowLayer, e.b.d.f.g.b_2.CENTER, false, 1);

        Drawable greenCircleDrawable = loadScaledDrawable(context, R.drawable.here_off_circle_4mapforge, sizeInPixels,
                sizeInPixels);

        arrowLayer = org.oscim.android.b.c_2.a(greenCircleDrawable);
        circleOffMarker = new ArrowMarker(arrowLayer, e.b.d.f.g.b_2.CENTER, false, 2);

        markerLayer = new e.b.d.f.b_2(mapview, circleOnMarker);

        // The view is held weakly so this controller does not keep an activity's view alive;
        // showPosition does nothing once it has been collected.
        viewRef = new WeakReference<View>(view);
    }

    public void showPosition(final Context context, final e.b.e.d_2 map,
                             int orientationMode, double lat, double lng, float bearing,
                             float bubbleY,
                             boolean turnOnOrOff, boolean shouldZoom) {

        if (map == null) {
            return;
        }
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        final e.b.b.c_2 geoPoint;
        // 999.0 in either coordinate is the converter's failure value; the marker is then left
        // where it is, although the camera can still be reset.
        if (lat != 999.0 && lng != 999.0) {
            geoPoint = new e.b.b.c_2(lat, lng);
        } else {
            geoPoint = null;
        }

        // First call: the marker layer is created and added here, and the method returns without
        // any marker animation.
        if (!map.k().contains(markerLayer)) {
            if (geoPoint != null) {
                ArrowMarker thisMarker = null;
                if (turnOnOrOff) {
                    thisMarker = trackingArrow;
                } else {
                    thisMarker = circleOnMarker;
                }
                e.b.d.f.d_2 position = new e.b.d.f.d_2(null, null, geoPoint);
                position.a(bearing);
                position.a(thisMarker);
                markerLayer.a(position);

                markerLayer.a(new e.b.d.f.b_2.d_2<e.b.d.f.c_2>() {
                    @Override
                    public boolean b(int index, e.b.d.f.c_2 item) {
                        callback.clearSelection();
                        final ViewGroup bubble = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mapsforge_bubble, null);
                        TextView textView = (TextView) bubble.findViewById(R.id.mapsforge_bubble);
                        textView.setText(callback.formatCoordinates(lat, lng, true));
                        a_2 bubbleView = org.oscim.android.b.c_2.a(OfflineVectorMap.createDrawableFromView(context, bubble));
                        e.b.d.f.g bubbleItem = new e.b.d.f.g(bubbleView, 0.5f, 1.2f);
                        final OfflineVectorMap.BubbleLayer oldBubble = new OfflineVectorMap.BubbleLayer(map, bubbleItem);
                        oldBubble.a(new e.b.d.f.d_2("", "", geoPoint));
                        oldBubble.a(new e.b.d.f.b_2.d_2<e.b.d.f.c_2>() {
                            @Override
                            public boolean b(int index, e.b.d.f.c_2 item) {
                                map.k().remove(oldBubble);
                                return true;
                            }

                            @Override
                            public boolean a(int index, e.b.d.f.c_2 item) {
                                return true;
                            }
                        });
                        map.k().add(oldBubble);
                        return true;
                    }

                    @Override
                    public boolean a(int index, e.b.d.f.c_2 item) {
                        return false;
                    }
                });
                map.k().add(markerLayer);
                map.b(true);
            }


            e.b.b.f pos = map.g();
            if (shouldZoom) {
                if (orientationMode == 1) {
                    // Negating the bearing turns the map the opposite way so that the direction of
                    // travel points up.
                    bearing *= -1;
                    pos.a(bearing);      //turn map to match bearing
                } else {
                    pos.a(0.0f);           //orient north up
                }
                if (geoPoint != null) {
                    pos.a((e.b.b.c_2) geoPoint);
                }
                map.a().a(pos);
                lastAnimationTime = SystemClock.elapsedRealtime();
            }

            return;
        }


        // Don't update the marker too often.
        if (SystemClock.elapsedRealtime() - lastAnimationTime < 550) {
            return;
        }

        if (geoPoint != null) {

            List<e.b.d.f.c_2> itemList = markerLayer.j();
            if (itemList == null) {
                return;
            }
            // Assumes the layer holds exactly the one item added on the first call; an empty list
            // would throw.
            e.b.d.f.c_2 iItem = itemList.get(0);
            if (iItem == null) {
                return;
            }
            e.b.d.f.d_2 item = (e.b.d.f.d_2) iItem;
            item.b = geoPoint;
            ArrowMarker iMarker = (ArrowMarker) iItem.a();
            if (iMarker == null) {
                return;
            }

            int style = iMarker.style;
            float oldHeading = heading;
            float newHeading = bearing;
            float turnAngle = newHeading - oldHeading;
            // turnAngle is replaced by the adjusted target heading, not a difference, before it is
            // passed to MapAnimation.
            turnAngle = shortestRotation(turnAngle, oldHeading, newHeading);
            if (turnOnOrOff) {
                if (style == 1) {
                    item.a(trackingArrowAlt);
                    // The new icon starts at the previous heading; MapAnimation then turns it by
                    // turnAngle.
                    trackingArrowAlt.a(heading);
                } else {
                    item.a(trackingArrow);
                    trackingArrow.a(heading);
                }
            } else {
                if (style == 1) {
                    item.a(circleOffMarker);
                    circleOffMarker.a(heading);
                } else {
                    item.a(circleOnMarker);
                    circleOnMarker.a(heading);
                }
            }

            // The tap listener is set again on each update so the bubble shows this fix's
            // coordinates.
            markerLayer.a(new e.b.d.f.b_2.d_2<e.b.d.f.c_2>() {
                @Override
                public boolean b(int index, e.b.d.f.c_2 item) {
                    callback.clearSelection();
                    final ViewGroup bubble = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mapsforge_bubble, null);
                    TextView textView = (TextView) bubble.findViewById(R.id.mapsforge_bubble);
                    textView.setText(callback.formatCoordinates(lat, lng, true));
                    a_2 bubbleView = org.oscim.android.b.c_2.a(OfflineVectorMap.createDrawableFromView(context, bubble));
                    e.b.d.f.g bubbleItem = new e.b.d.f.g(bubbleView, 0.5f, 1.2f);
                    final OfflineVectorMap.BubbleLayer oldBubble = new OfflineVectorMap.BubbleLayer(map, bubbleItem);
                    oldBubble.a(new e.b.d.f.d_2("", "", geoPoint));
                    oldBubble.a(new e.b.d.f.b_2.d_2<e.b.d.f.c_2>() {
                        @Override
                        public boolean b(int index, e.b.d.f.c_2 item) {
                            map.k().remove(oldBubble);
                            return true;
                        }

                        @Override
                        public boolean a(int index, e.b.d.f.c_2 item) {
                            return true;
                        }
                    });
                    map.k().add(oldBubble);
                    return true;
                }

                @Override
                public boolean a(int index, e.b.d.f.c_2 item) {
                    return false;
                }
            });

            markerLayer.g();
            map.b(false);

            Animation mapAnimation = new MapAnimation(map, item, markerLayer, heading, turnAngle);

            // The stored heading must be updated only after the animation has been built with the
            // old one.
            heading = newHeading;
            mapAnimation.setInterpolator(new LinearInterpolator());
            mapAnimation.setDuration(500);
            mapAnimation.setFillAfter(true);
            view.startAnimation(mapAnimation);


        }

        if (map != null) {
            e.b.b.f pos = map.g();
            if (shouldZoom) {
                if (orientationMode == 1) {
                    // While tracking is off, the map keeps its current rotation in mode 1.
                    if (turnOnOrOff) {
                        bearing *= -1;
                        pos.a(bearing);
                    }
                } else {
                    pos.a(0.0f);
                }
                if (geoPoint != null) {
                    pos.a((e.b.b.c_2) geoPoint);
                }
                map.a().a(pos);
                lastAnimationTime = SystemClock.elapsedRealtime();
            }
        }
    }


    private Drawable loadScaledDrawable(Context context, int itemId, int rescaleX, int rescaleY) {
        Drawable rawItem = context.getResources().getDrawable(itemId);
        // Throws if the resource is not a bitmap drawable.
        Bitmap rawBitmap = ((BitmapDrawable) rawItem).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, rescaleX, rescaleY, true);
        return new BitmapDrawable(context.getResources(), scaledBitmap);
    }


    // Returns the target heading, shifted so the rotation from oldHeading takes the short way round.
    public float shortestRotation(float turnAngle, float oldHeading, float newHeading) {
        if (turnAngle > 180) {
            newHeading = 360 % (newHeading - oldHeading);
            newHeading = ((newHeading - oldHeading) * -1);
        } else if (turnAngle < -180) {
            // Example: going from 170 to -170 gives -340, so the target becomes 190 and the arrow
            // turns 20 degrees instead of 340.
            newHeading = newHeading + 360;
        }
        return newHeading;
    }

}
