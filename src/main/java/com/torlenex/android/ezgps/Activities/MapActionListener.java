/*
 * Acts on the two-item menu opened for an offline map: choice 0 opens the map in OfflineVectorMap,
 * and choice 1 asks for confirmation and hands deletion to DeleteConfirmListener. It reaches the
 * map list and the host MapManager through the MapItemClickListener it was built with, and the
 * stored position fixes which entry is used. Deleting is refused with a notice while the download
 * or file copying service runs. Viewing is refused only when, in addition, the download's last
 * entry is this same map.
 */
package com.torlenex.android.ezgps.Activities;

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

import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.R;

import java.io.File;

class MapActionListener implements DialogInterface.OnClickListener {
	final MapItemClickListener listener;
	final int position;
	MapActionListener(MapItemClickListener l, int p) {listener = l; position = p;}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Preferences are fetched here when the activity's field is still null, since viewing a
		// map writes to them.
		if (listener.activity.preferences == null) listener.activity.preferences = PreferenceManager.getDefaultSharedPreferences(listener.activity.getApplicationContext());
		// which is the item index; the order matches the array set in MapItemClickListener, 0 to
		// view and 1 to delete.
		switch (which) {
		
		// The 0 case opens the selected offline map
			case 0: 
				dialog.dismiss();
				String mapPath = listener.maps.get(position).path;
				// mapName keeps the leading separator, e.g. "/dir/Maps/name" gives "/name";
				// substring(1) below drops it to compare with the bare entry name.
				String mapName = mapPath.substring(mapPath.lastIndexOf(File.separator));
				if (Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, listener.activity) || Main.isServiceRunning(FileCopyingService.class, listener.activity)) {
					// Don't try to view a map that is being downloaded or moved
					if (DownloadingAndUnzippingServiceII.lastEntryName.equals(mapName.substring(1))) {
						AlertDialog.Builder ad = new AlertDialog.Builder(listener.activity, R.style.AppTheme_EZBlueAlertDialog);
						ad.setTitle(R.string.app_name);
						ad.setIcon(R.drawable.ic_launcher);
						ad.setMessage(R.string.wait_for_download_to_finish);
						ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								return;
							}

						});
						ad.show();
						return;
					}
				}
				
				// The map name, still with its separator, and the location MapManager received go
				// to the viewer. The same name and path are saved as the last used map, and
				// DeleteConfirmListener clears that name if the file is deleted.
				Intent i = new Intent(listener.activity, OfflineVectorMap.class);
				Bundle b = new Bundle();
				b.putString("mapName", mapName);
				b.putDouble("myLatitude", listener.activity.latitude);
				b.putDouble("myLongitude", listener.activity.longitude);
				b.putBoolean("from_mapman", true);
				listener.activity.preferences.edit().putString("mapName", mapName).commit();
				listener.activity.preferences.edit().putString("map_path", mapPath).commit();
				// Category 2: offline map
				listener.activity.preferences.edit().putInt("map_category", 2).commit();
				i.putExtras(b);
				listener.activity.startActivity(i);
			
				break;				
			case 1:
				dialog.dismiss(); // removes the old prompt window
				
				// Check for pending downloads
				if (Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, listener.activity) || Main.isServiceRunning(FileCopyingService.class, listener.activity)) {
					// Deletion is refused for any map while either service runs, not only for the
					// map in transfer; break skips the confirmation.
					AlertDialog.Builder ad = new AlertDialog.Builder(listener.activity);
					ad.setTitle(R.string.app_name);
					ad.setMessage(R.string.unable_to_delete_while_downloading);
					ad.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); return;
						}
					});
					AlertDialog alertDialog = ad.show();
					// Tints the shown dialog with the primary colour and widens it to 90% of the
					// screen, e.g. 1080 px wide gives 972; any failure only leaves the default
					// look.
					try {
						((ViewGroup)alertDialog.getWindow().getDecorView()).getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(listener.activity, R.color.primary)));
						DisplayMetrics metrics = new DisplayMetrics();
						listener.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
						params.width = (int)(metrics.widthPixels*0.9);
						alertDialog.getWindow().setAttributes(params);
					} catch (Exception e) {

					}
					break;
				}

				// Confirm and proceed with deletion
				AlertDialog.Builder ad = new AlertDialog.Builder(listener.activity);

				ad.setIcon(R.drawable.ic_launcher);
				ad.setTitle(R.string.confirm_delete_title);
				ad.setMessage(R.string.confirm_delete_title);
				// DeleteConfirmListener gets this listener so it can reach the same map list and
				// position after the user confirms.
				ad.setPositiveButton(R.string.delete_map, new DeleteConfirmListener(this));
				ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = ad.show();
				try {
					((ViewGroup)alertDialog.getWindow().getDecorView()).getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(listener.activity, R.color.primary)));
					DisplayMetrics metrics = new DisplayMetrics();
					listener.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
					params.width = (int)(metrics.widthPixels*0.9);
					alertDialog.getWindow().setAttributes(params);
				} catch (Exception e) {

				}
				
				
				
				
		

		}
		
		
	}
}
