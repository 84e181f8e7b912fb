package com.torlenex.android.ezgps.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/**
 * This is the click listener that causes the purchase activity for this app to open.
 */
class OpenPurchaseListener implements View.OnClickListener {
    final FabAnimationListener animationListener;
    final Dialog dialog;
    /**
     * Keeps the chain back to the activity, which is needed to start PurchaseApp.
     */
    OpenPurchaseListener(FabAnimationListener animationListener, Dialog dialog) {
        this.animationListener = animationListener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The Intent is built from the activity, so the purchase screen opens on top of the track
        // list.
        Intent purchaseActivity = new Intent(animationListener.clickListener.trackList, PurchaseApp.class);
        animationListener.clickListener.trackList.startActivity(purchaseActivity);
    }
}
