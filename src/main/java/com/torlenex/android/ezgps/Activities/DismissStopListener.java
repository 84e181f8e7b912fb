package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.view.View;

/**
 * This is the click listener that causes the stop dialog to disappear when the user
 * presses 'no'
 */
class DismissStopListener implements View.OnClickListener {
    final Dialog dialog;
    /**
     * Keeps only the dialog; choosing no leaves the service running.
     */
    DismissStopListener(FabAnimationListener animationListener, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
