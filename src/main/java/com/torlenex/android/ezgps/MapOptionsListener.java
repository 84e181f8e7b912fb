/*
 * Acts on the option chosen in the map options dialog for one row of the map list. Option 0 opens
 * the map in OfflineVectorMap with its file name and the manager's position, and saves the name
 * and category 2 in prefs. Option 1 shows a delete confirmation wired to DeleteMapListener, unless
 * DownloadingAndUnzippingServiceII is running, in which case a notice is shown instead. The list,
 * the MapManager with its prefs, and the row index come from the MapItemClickListener that built
 * this object.
 */
package com.torlenex.android.ezgps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;

import java.io.File;

class MapOptionsListener implements DialogInterface.OnClickListener {

    /**
     * Row index fixed when the row was tapped; DeleteMapListener reads it again when the delete is
     * confirmed.
     */
    final int position;
    final MapItemClickListener itemListener;

    MapOptionsListener(MapItemClickListener itemListener, int position){
        this.itemListener = itemListener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int option) {

        // Makes sure prefs is set before either branch writes to it or DeleteMapListener reads it.
        if (itemListener.manager.prefs == null) itemListener.manager.prefs = PreferenceManager.getDefaultSharedPreferences(itemListener.manager.getApplicationContext());
        String mapName;
        Intent mapIntent;
        Bundle myBundle;
        switch (option) {
            case 0:
                dialog.dismiss();

                MapManager.MapFile mapFile = itemListener.list.get(position);
                String path = mapFile.path;
                // The substring starts at the last separator, so the name keeps it: a path ending
                // in "/Maps/city.map" gives "/city.map". DeleteMapListener compares the saved name
                // in this same form.
                mapName = path.substring(path.lastIndexOf(File.separator));
                mapIntent = new Intent(itemListener.manager, OfflineVectorMap.class);
                myBundle = new Bundle();
                myBundle.putString("mapName", mapName);
                // These are the manager's coordinates as received, still -999 if its intent
                // carried none.
                myBundle.putDouble("myLatitude", itemListener.manager.latitude);
                myBundle.putDouble("myLongitude", itemListener.manager.longitude);
                myBundle.putBoolean("from_mapman", true);
                // Both values use commit(), which writes synchronously, so they are stored before
                // the map activity starts.
                itemListener.manager.prefs.edit().putString("mapName", mapName).commit();
                itemListener.manager.prefs.edit().putInt("map_category", 2).commit();
                mapIntent.putExtras(myBundle);
                itemListener.manager.startActivity(mapIntent);
                break;

            case 1:
                dialog.dismiss();
                // The service is checked here, before the confirmation dialog appears, and not
                // again when the delete is confirmed.
                if (Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, itemListener.manager)) {
                    // Disable delete option when downloading or unzipping new maps
                    AlertDialog.Builder downloadingAlert = new AlertDialog.Builder(itemListener.manager);
                    downloadingAlert.setTitle(R.string.app_name);
                    downloadingAlert.setMessage(R.string.unable_to_delete_while_downloading);
                    downloadingAlert.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog downloadingDialog = downloadingAlert.show();
                    try {
                        ((ViewGroup) downloadingDialog.getWindow().getDecorView()).getChildAt(0)
                                .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(itemListener.manager, R.color.primary)));
                        DisplayMetrics metrics = new DisplayMetrics();
                        itemListener.manager.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = (int) (metrics.widthPixels * 0.90);
                        WindowManager.LayoutParams params = downloadingDialog.getWindow().getAttributes();
                        params.width = width;
                        downloadingDialog.getWindow().setAttributes(params);
                    } catch (Exception e) {
                            /*  Nothing happens  */
                    }
                    // Returning here means no confirmation dialog is built.
                    return;
                }
                AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(itemListener.manager);
                confirmDeleteBuilder.setIcon(R.drawable.ic_launcher);
                confirmDeleteBuilder.setTitle(R.string.confirm_delete_title);
                // The title string also serves as the message.
                confirmDeleteBuilder.setMessage(R.string.confirm_delete_title);

                // DeleteMapListener reads position and itemListener from this object when its
                // button is pressed.
                DeleteMapListener deleteListener = new DeleteMapListener(this);
                confirmDeleteBuilder.setPositiveButton(R.string.delete_map, deleteListener);

                confirmDeleteBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog confirmDelete = confirmDeleteBuilder.show();
                // Same styling as the other dialogs, with the primary-colour background and 90% of
                // the screen width (a 720 px display gives 648 px). Failures leave the default
                // look.
                try {
                    ((ViewGroup) confirmDelete.getWindow().getDecorView()).getChildAt(0)
                            .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(itemListener.manager, R.color.primary)));
                    DisplayMetrics metrics = new DisplayMetrics();
                    itemListener.manager.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = (int) (metrics.widthPixels * 0.90);
                    WindowManager.LayoutParams params = confirmDelete.getWindow().getAttributes();
                    params.width = width;
                    confirmDelete.getWindow().setAttributes(params);
                } catch (Exception e) {
                        /*  Nothing happens  */
                }
                break;

            // Any other index is ignored, since the dialog offers only two items.
            default:
                break;
        }

    }
}
