package com.torlenex.android.ezgps.Activities;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.CycleInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/*  Click listener for the Floating Action Button which is used to
    start or stop a recording  */
class FabClickListener implements View.OnClickListener {

    final TrackList trackList;
    final FloatingActionButton button;
    /**
     * Set by FabAnimationListener so that taps during the pulse are ignored.
     */
    boolean animating;
    FabClickListener(TrackList trackList, FloatingActionButton button) {
        this.trackList = trackList;
        this.button = button;
        animating = false;
    }

    @Override
    public void onClick(View v) {
        if (animating) {
            return;
        }
        ViewPropertyAnimator anim = button.animate();
        anim.setListener(new FabAnimationListener(this));

        //Pulse the button once before acting on the click
        anim.scaleY(1.5f);
        anim.scaleX(1.5f);
        anim.setInterpolator(new CycleInterpolator(.5f));
        anim.start();
    }
}
