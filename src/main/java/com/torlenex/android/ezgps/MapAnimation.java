package com.torlenex.android.ezgps;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;

public class MapAnimation extends Animation{
	private WeakReference <e.b.d.f.b_2> targetRef;
    private e.b.d.f.g tracker;
	private WeakReference <e.b.e.d_2> viewRef;
    private float delta;
    private float startValue;
    
	public MapAnimation(e.b.e.d_2 view, e.b.d.f.d_2 provider, e.b.d.f.b_2 target, float start, float slideDistance) {
		startValue = start;
		delta = slideDistance * -1;
		viewRef = new WeakReference <e.b.e.d_2> (view);
		targetRef = new WeakReference <e.b.d.f.b_2> (target);
		tracker = provider.a();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		e.b.d.f.b_2 target = targetRef.get();
		e.b.e.d_2 view = viewRef.get();
		
		// If the view or target has been collected, the frame does nothing and the animation runs
		// on without effect.
		if(view==null || target==null){
			return;
		}else{
			// Example: start 100 and slideDistance 40 give delta -40, so the position goes from
			// 100 at t=0 to 40 at t=1.
			float newPos = startValue - (startValue + delta) * interpolatedTime;
			tracker.a(newPos);
			target.i();
			view.n();;
		}
		
	}

}
