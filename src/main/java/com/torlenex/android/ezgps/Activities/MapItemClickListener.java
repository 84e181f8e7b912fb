/*
 * Opens, for a tapped offline map row, a dialog titled with the map's name that offers to view or
 * delete it. The choice goes to a MapActionListener carrying this listener and the row position.
 * The dialog is then tinted and widened like the other dialogs here.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.R;

import java.util.ArrayList;

class MapItemClickListener implements AdapterView.OnItemClickListener {
	final MapManager activity;
	final ArrayList<MapManager.MapInfo> maps;
	MapItemClickListener(MapManager a, ArrayList<MapManager.MapInfo> m) {activity = a; maps = m;}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		
		ad.setTitle(maps.get(position).name);
		ad.setIcon(R.drawable.ic_launcher);
		// Item order sets the which value MapActionListener switches on: view is 0, delete is 1.
		ad.setItems(new String[]{activity.getString(R.string.view_map), activity.getString(R.string.delete_map)}, new MapActionListener(this, position));
		
		AlertDialog alertDialog = ad.show();
		// Styling failures are ignored, so the dialog still shows at default width.
		try {
			((ViewGroup)alertDialog.getWindow().getDecorView()).getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.primary)));
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
			params.width = (int)(metrics.widthPixels*0.9);
			alertDialog.getWindow().setAttributes(params);
		} catch (Exception e) {

		}
	}
}
