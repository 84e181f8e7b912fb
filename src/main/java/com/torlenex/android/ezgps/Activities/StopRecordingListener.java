package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.view.View;

/**
 * This is the click listener that stops the recording service when the user has confirmed
 * that they really want to stop recording.
 */
class StopRecordingListener implements View.OnClickListener {
    final FabAnimationListener animationListener;
    final Dialog dialog;
    StopRecordingListener(FabAnimationListener animationListener, Dialog dialog) {
        this.animationListener = animationListener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // The dialog is closed before the stop broadcast, so it does not hang over the toast.
        dialog.dismiss();
        animationListener.clickListener.trackList.stopRecording();
    }
}
