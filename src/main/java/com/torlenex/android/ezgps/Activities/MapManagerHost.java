/*
 * Hosts the offline map manager screen, where a bottom navigation bar swaps one of four fragments
 * (view, download, delete, storage) into fragment_holder. Every swap uses commitNow, so it
 * finishes before the call returns. selectedItemId holds the tab on screen and stops a tab from
 * reloading when it is tapped again. onCreate and onNewIntent make the same start-up choice from
 * the show_download_frag extra and the network state. showViewFragment reads its coordinates from
 * whichever intent is current.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.satellite.DeleteMapFragment;
import com.torlenex.android.ezgps.satellite.DownloadMapFragment;
import com.torlenex.android.ezgps.satellite.ManageMapStorageFragment;
import com.torlenex.android.ezgps.satellite.OfflineMapManagerFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;

public class MapManagerHost extends AppCompatActivity {
	
	
	/**
	 * Menu id of the tab on screen; -1 matches no menu item until onCreate sets it.
	 */
	private int selectedItemId = -1;

	  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.map_manager_host_layout);
	    BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_bar);
	    Menu menu = bottomNavigationView.getMenu();
	    bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				// The boolean returned below decides whether the tapped item becomes the checked
				// tab: true selects it, false leaves the bar as it was.
				int itemId = menuItem.getItemId();

				// A repeat tap rebuilds nothing; for example, with view_map on screen, a second
				// view_map tap returns false at once.
				if (selectedItemId == itemId) {
					return false;
				}
				switch (itemId) {
					case R.id.download_map:
						showDownloadFragment(true);
						// Without a network only the dialog shows: the tab is not selected.
						if (!Main.isNetworkConnected(MapManagerHost.this)) return false;
						break;
					case R.id.view_map:
						showViewFragment(true);
						break;
					case R.id.delete_map:
						showDeleteFragment();
						break;
					case R.id.sd_card:
						// With no second storage volume the tap is refused and the bar stays on
						// the current tab.
						if(!hasSdCard()) return false;
						showStorageFragment();
						break;
				}
				// Recorded only after a fragment was actually shown, so a refused tab can be
				// tapped again later.
				selectedItemId = itemId;
				return true;
			}
		});
		
	    // With only primary storage the storage tab is removed, while the listener keeps its own
	    // check as well.
	    if (!hasSdCard()) {
	    	menu.removeItem(R.id.sd_card);
	    }

	    Intent intent = getIntent();
		// Without the extra, or without a network, the view fragment is the default. Here the
		// download tab is checked by hand, with no slide animation.
		boolean showDownloadFragment = intent.getBooleanExtra("show_download_frag",false);
	    if (showDownloadFragment && Main.isNetworkConnected(this)) {
	    	menu.findItem(R.id.download_map).setChecked(true);
	    	showDownloadFragment(false);
	    	selectedItemId = R.id.download_map;
	    } else {
	    	// Without a network the download extra shows only the no-network alert.
	    	if (showDownloadFragment) showDownloadFragment(false);
	    	showViewFragment(false);
	    	selectedItemId = R.id.view_map;
	    }

	}
	
	

	/**
	 * Same start-up choice as onCreate, applied to a new intent delivered to the running activity.
	 * The new intent replaces the old one first, so showViewFragment reads its coordinates.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);

		Menu menu =  ((BottomNavigationView) findViewById(R.id.bottom_navigation_bar)).getMenu();
		boolean showDownloadFragment = newIntent.getBooleanExtra("show_download_frag",false);
		if (showDownloadFragment && Main.isNetworkConnected(this)) {
			menu.findItem(R.id.download_map).setChecked(true);
			showDownloadFragment(false);
			selectedItemId = R.id.download_map;
		} else {
			if (showDownloadFragment) showDownloadFragment(false);
			// Unlike onCreate, the view tab is checked by hand here, since the bar still shows
			// whatever tab was selected before the new intent came in.
			menu.findItem(R.id.view_map).setChecked(true);
			showViewFragment(false);
			selectedItemId = R.id.view_map;
		}
	}


	/************** Show Delete Fragment ***************/
	private void showDeleteFragment() {
		// A new DeleteMapFragment is built on each call and swapped in at once with a slide from
		// the left.
		DeleteMapFragment frag = DeleteMapFragment.newInstance();
		setTitle(R.string.map_manager_delete);
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)

				.replace(R.id.fragment_holder, frag).commitNow();
	}
	  
	  
	  
	  /*********** The View Manager Fragment ****************/
	private  void  showViewFragment(boolean isAnimation) {
		  setTitle(R.string.map_manager_view);
		  Intent intent = getIntent();
		  // When the intent lacks an extra, the default -999 is passed on to the fragment
		  // unchanged.
		  double myLatitude = intent.getDoubleExtra("myLatitude", -999);
		  double myLongitude = intent.getDoubleExtra("myLongitude", -999);
		  FragmentManager fragmentManager = getSupportFragmentManager();
		  OfflineMapManagerFragment frag = OfflineMapManagerFragment.newInstance(myLatitude, myLongitude);
		  // Tab taps pass true for the slide animation; the start-up and new-intent paths pass
		  // false, so the first fragment appears without one.
		  if (isAnimation) {
			  fragmentManager.beginTransaction()
				  .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				  .replace(R.id.fragment_holder, frag).commitNow();
		  } else {
			  fragmentManager.beginTransaction()
				  .replace(R.id.fragment_holder, frag).commitNow();
		  }

	  }

	public void showDownloadFragment(boolean isAnimation) {
		// Offline, only an alert is shown and the method returns before any transaction, so the
		// current fragment and title stay as they were.
		if (!Main.isNetworkConnected(MapManagerHost.this)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MapManagerHost.this);
			builder.setMessage(R.string.internet_connection_required);
			builder.setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.show();
			// Any exception in the restyling below is swallowed, so the alert stays up with its
			// default look.
			try {
				// After show(), the window's first child is given the primary colour as its
				// background.
				View decorView = alert.getWindow().getDecorView();
				((ViewGroup)decorView).getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MapManagerHost.this, R.color.primary)));

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

				windowManager.getDefaultDisplay().getMetrics(metrics);
				WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
				// Sets the width to 90% of the screen width, e.g. 1080 px gives 972 px.
				lp.width = (int) (metrics.widthPixels*0.9);
				alert.getWindow().setAttributes(lp);
			} catch (Exception ex) {}
			return;
		}
	    FragmentManager fragmentManager = getSupportFragmentManager();
		DownloadMapFragment frag = DownloadMapFragment.newInstance();
		if (isAnimation) {
			fragmentManager.beginTransaction()
				.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.replace(R.id.fragment_holder, frag).commitNow();
		} else {
			fragmentManager.beginTransaction()
				.replace(R.id.fragment_holder, frag).commitNow();
		}
		  // The title is set only once the download fragment is in place; the offline path never
		  // reaches this line.
		  setTitle(R.string.map_manager_download);
	  }
	
	
	private void showStorageFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ManageMapStorageFragment frag = ManageMapStorageFragment.newInstance();
		fm.beginTransaction()
				.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.replace(R.id.fragment_holder, frag).commitNow();
	    setTitle(R.string.map_manager_storage);
	}
	
	
private boolean hasSdCard() {


	  // Primary storage comes first at index 0, and any further volumes follow it.
	  File[] fList = getExternalStorageDirs(MapManagerHost.this);
	    if (fList == null || fList.length == 0) return false;
	    if (fList.length == 1) return false;
	    // A slot is null when its volume is unavailable, so a second slot alone is not enough:
	    // [internal, null] gives false, and [internal, sdcard] gives true.
	    if (fList.length > 1 && fList[1] == null) return false;
	    return true;
}


public static File [] getExternalStorageDirs(Context context) {
  
    try {
        // Returns the app's files directory on each shared storage volume.
        return ContextCompat.getExternalFilesDirs(context,null);
    } catch (NoSuchMethodError e) {
        // If the method is missing at run time, a one-entry array with the external storage root
        // is returned, so hasSdCard reports false.
        return new File[]{Environment.getExternalStorageDirectory()};
    }
}


}
