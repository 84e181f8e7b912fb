package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * This is the click listener that opens the device settings when the user decides to go to settings
 * to turn off Battery Power Saver.
 */
class OpenSettingsListener implements View.OnClickListener {
    /**
     * Reaches the activity through the animation listener, then the click listener.
     */
    final FabAnimationListener animationListener;
    final Dialog dialog;
    OpenSettingsListener(FabAnimationListener animationListener, Dialog dialog) {
        this.animationListener = animationListener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Opens the main settings screen, not the battery page; the user navigates from there.
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        animationListener.clickListener.trackList.startActivity(settingsIntent);
    }
}
