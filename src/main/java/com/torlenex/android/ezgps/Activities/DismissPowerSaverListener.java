package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.view.View;

/**
 * This is the click listener that dismisses the power saver warning dialog.
 */
class DismissPowerSaverListener implements View.OnClickListener {
    final Dialog dialog;
    /**
     * The animation listener parameter is accepted but not used; only the dialog is kept.
     */
    DismissPowerSaverListener(FabAnimationListener animationListener, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
