/*
 * Turns a marker's symbol from one rotation to another as an Android view animation, redrawing its
 * layer and the map on each frame.
 */
package com.torlenex.android.ezgps;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;

public class MapAnimation extends Animation{
	private WeakReference <org.oscim.layers.marker.ItemizedLayer> targetRef;
    private org.oscim.layers.marker.MarkerSymbol tracker;
	private WeakReference <org.oscim.map.Map> viewRef;
    private float delta;
    private float startValue;
    
	/**
	 * The rotation runs from start at time 0 to slideDistance at time 1, because delta negates
	 * slideDistance. With start 90 and slideDistance 30, half way gives 90 - 60 * 0.5 = 60.
	 */
	public MapAnimation(org.oscim.map.Map view, org.oscim.layers.marker.MarkerItem provider, org.oscim.layers.marker.ItemizedLayer target, float start, float slideDistance) {
		startValue = start;
		delta = slideDistance * -1;
		// Weak references let the map and layer be collected while the animation runs; any frame
		// after that does nothing.
		viewRef = new WeakReference <org.oscim.map.Map> (view);
		targetRef = new WeakReference <org.oscim.layers.marker.ItemizedLayer> (target);
		tracker = provider.getMarker();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		org.oscim.layers.marker.ItemizedLayer target = targetRef.get();
		org.oscim.map.Map view = viewRef.get();
		
		if(view==null || target==null){
			return;
		}else{
			float newPos = startValue - (startValue + delta) * interpolatedTime;
			tracker.setRotation(newPos);
			target.update();
			view.updateMap();
		}
		
	}

}
