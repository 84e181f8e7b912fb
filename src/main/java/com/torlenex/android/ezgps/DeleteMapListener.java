package com.torlenex.android.ezgps;

import android.content.DialogInterface;
import android.view.Gravity;

import com.torlenex.android.ezgps.Activities.Main;

import java.io.File;

/**
 * Deletes the chosen map file after confirmation, then refreshes the screen.
 */
class DeleteMapListener implements DialogInterface.OnClickListener{

    final MapOptionsListener options;
    DeleteMapListener(MapOptionsListener options){
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        dialog.dismiss();
        MapManager.MapFile mapFile = options.itemListener.list.get(options.position);
        String path = mapFile.path;
        File mapfile = new File(path);
        // If the file is already gone or cannot be deleted, nothing happens and no toast is shown.
        if (mapfile.exists() && mapfile.delete()) {
            Main.showToast(options.itemListener.manager, R.string.map_deleted, Gravity.CENTER, 0, 0);
            // Same leading-separator form that MapOptionsListener stored, so the equality check
            // can match.
            String mapName = path.substring(path.lastIndexOf(File.separator));
            // If the saved map name matches the deleted map, clear it.
            if (mapName.equals(options.itemListener.manager.prefs.getString("mapName", ""))) {
                options.itemListener.manager.prefs.edit().putString("mapName", "").commit();
            }
            // Updates the empty-state view and rebuilds the list so positions line up with what
            // remains.
            options.itemListener.manager.updateListVisibility();
            options.itemListener.manager.refreshMapList();
        }
    }

}
