/*
 * Decides what a tap on the record button leads to once its pulse animation has ended.
 * FabClickListener attaches one of these on each tap. onAnimationStart sets the click listener's
 * animating flag, which makes further taps be ignored, and onAnimationEnd clears it. If the
 * recording service is running, a confirm-stop dialog appears. Otherwise a power-saver warning
 * comes first when power-save mode is on; after that comes either the activity's naming dialog or
 * an upgrade prompt, chosen by the purchase flag and the stored recording count.
 */
package com.torlenex.android.ezgps.Activities;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.RecordingService;

/**
 * This is the animation listener that is called after the Floating Action Button (fab) has
 * finished animating after being clicked.
 */
class FabAnimationListener implements Animator.AnimatorListener {
    /**
     * Link back to the tap handler. The button listeners built below reach both the animating flag
     * and the TrackList activity through it.
     */
    final FabClickListener clickListener;

    FabAnimationListener(FabClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onAnimationStart(Animator animator) {
        clickListener.animating = true;
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared first, so the button accepts taps again even while one of the dialogs below is
        // open.
        clickListener.animating = false;
        if (Main.isServiceRunning(RecordingService.class, clickListener.trackList)) {
            final Dialog dialog = new Dialog(clickListener.trackList, R.style.ThemeDialogCustom);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.blue_dialog_two_buttons);
            ((TextView)dialog.findViewById(R.id.title)).setText(R.string.confirm_stop);
            ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.confirm_stop_msg);
            Button button = dialog.findViewById(R.id.button1);
            button.setText(R.string.stop_recording);
            // Every button listener receives this object and the dialog, so it can dismiss the
            // dialog and call into the activity.
            button.setOnClickListener(new StopRecordingListener(this, dialog));
            Button button2 = dialog.findViewById(R.id.button2);
            button2.setText(R.string.no);
            button2.setOnClickListener(new DismissStopListener(this, dialog));
            dialog.show();
        } else {
            // isPowerSaveMode exists only from API 21, so older devices go straight to the
            // recording-count check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager pm =
                        (PowerManager) clickListener.trackList.getSystemService(Context.POWER_SERVICE);
                if (pm.isPowerSaveMode()) {
                    final Dialog dialog = new Dialog(clickListener.trackList, R.style.ThemeDialogCustom);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.blue_dialog_two_buttons);
                    ((TextView)dialog.findViewById(R.id.title)).setText(R.string.warning);
                    ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.turn_off_power_saver);
                    Button button = dialog.findViewById(R.id.button1);
                    button.setText(R.string.ok);
                    button.setOnClickListener(new OpenSettingsListener(this, dialog));
                    Button button2 = dialog.findViewById(R.id.button2);
                    button2.setText(R.string.cancel);
                    button2.setOnClickListener(new DismissPowerSaverListener(this, dialog));
                    dialog.show();
                    // Returning here means the naming dialog is not offered while power-save mode
                    // is on; the user has to tap again after leaving it.
                    return;
                }
            }
            int recordingCount = clickListener.trackList.countRecordings();
            // A purchase lifts the limit. Otherwise a new recording is allowed only with fewer
            // than six stored rows: five rows open the naming dialog, while six show the upgrade
            // prompt.
            if (clickListener.trackList.purchased || recordingCount < 6) {
                clickListener.trackList.showStartRecordingDialog();
            } else {
                final Dialog dialog = new Dialog(clickListener.trackList, R.style.ThemeDialogCustom);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.blue_dialog_two_buttons);
                ((TextView)dialog.findViewById(R.id.title)).setText(R.string.upgrade);
                ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.upgrade_msg);
                Button button = dialog.findViewById(R.id.button1);
                button.setText(R.string.upgrade);
                button.setOnClickListener(new OpenPurchaseListener(this, dialog));
                Button button2 = dialog.findViewById(R.id.button2);
                button2.setText(R.string.cancel);
                button2.setOnClickListener(new DismissUpgradeListener(this, dialog));
                dialog.show();
            }
        }
    }
    @Override
    public void onAnimationCancel(Animator animation) {}
    @Override
    public void onAnimationRepeat(Animator animation) {}
}
