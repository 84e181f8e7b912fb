/*
 * Tells the user a map file could not be used and offers to delete it. onCreate reads the map_path
 * extra, shows its file name and sets map_category to 1. doYes clears mapName, deletes the file if
 * it exists and opens MapManagerHost on its download screen; doNo only closes.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlenex.android.ezgps.R;

import java.io.File;

public class ShowCorruptedMapMessageActivity extends AppCompatActivity {
	
	/**
	 * Full path from the map_path extra; doYes deletes the file at this path.
	 */
	String mapPath = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_corrupted_map_message);
        
        Intent prevIntent = getIntent();
        mapPath = prevIntent.getStringExtra("map_path");
        
        ((TextView) findViewById(R.id.map_name_display)).setText("[ " + mapPath.substring(mapPath.lastIndexOf("/") + 1) + " ]");
        
        SharedPreferences ezPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The online map (map_category 1) is chosen as soon as the screen opens, whichever button
		// is pressed.
		ezPrefs.edit().putInt("map_category", 1).commit();
	}


	public void doNo(View v) {
		finish();
	}

	public void doYes(View v) {
		SharedPreferences ezPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ezPrefs.edit().putString("mapName", "").commit();
		File file = new File(mapPath);
		if (file.exists()) {
			file.delete();
			Toast.makeText(this, getString(R.string.map_deleted), Toast.LENGTH_SHORT).show();
		}
		
		Intent intent = new Intent(this, MapManagerHost.class);
		intent.putExtra("show_download_frag", true);
		// CLEAR_TOP reuses a MapManagerHost already in the task and closes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
