package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.view.View;

/**
 * This is the click listener that causes the upgrade dialog to disappear when the user
 * presses 'cancel' after being asked to upgrade in order to make a new recording.
 */
class DismissUpgradeListener implements View.OnClickListener {
    final Dialog dialog;
    /**
     * Only the dialog is kept; cancelling does nothing else, and the FAB stays as it was.
     */
    DismissUpgradeListener(FabAnimationListener animationListener, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
