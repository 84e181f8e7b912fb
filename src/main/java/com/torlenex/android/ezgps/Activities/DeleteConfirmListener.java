/*
 * Handles the positive button of the delete confirmation. It removes the chosen offline map file.
 * On success it shows a toast, clears the saved last-used map name if it pointed at this file, and
 * reloads the map list.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.DialogInterface;
import android.view.Gravity;

import com.torlenex.android.ezgps.R;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final MapActionListener action;
	DeleteConfirmListener(MapActionListener a) {action = a;}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		
			// The map is found through the MapActionListener that built the dialog, using the list
			// position it captured.
			String mapPath = action.listener.maps.get(action.position).path;
			File mapFile = new File(mapPath);
			if (mapFile.exists() && mapFile.delete()) { // Delete map file
				Main.showToast(action.listener.activity, R.string.map_deleted, Gravity.CENTER, 0, 0);
				
				/*
				 * If a deleted map was the last map to have been used, clear that preference
				 */
				String mapname = mapPath.substring(mapPath.lastIndexOf(File.separator));
				if (mapname.equals(action.listener.activity.preferences.getString("mapName", ""))) {
					action.listener.activity.preferences.edit().putString("mapName", "").commit();
				}
				
				action.listener.activity.refreshMapListVisibility();
				action.listener.activity.loadOfflineMapList();
			}
		
	}
	
}
