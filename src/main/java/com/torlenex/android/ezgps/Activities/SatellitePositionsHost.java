/*
 * Shows the satellite-positions screen. It inflates a layout with a fragment container, puts
 * SatelliteFragment2 there on API 24 and later or SatelliteFragment on older versions, and records
 * the shorter screen side in pixels.
 */
package com.torlenex.android.ezgps.Activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.satellite.SatelliteFragment;
import com.torlenex.android.ezgps.satellite.SatelliteFragment2;

public class SatellitePositionsHost extends AppCompatActivity {

    public SatelliteFragment legacyFragment;
    @TargetApi(24)
    public SatelliteFragment2 modernFragment;
    public int minScreenSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.satellite_positions_host_layout);

        // The same API-24 test picks both the fragment class and its tag below, so only one of the
        // two fragment fields is set on any instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            modernFragment = new SatelliteFragment2();
        } else {
            legacyFragment = new SatelliteFragment();
        }
        FragmentManager fm = getSupportFragmentManager();

        // Uses replace instead of add, so the container ends up holding only this fragment, under
        // the tag "satpos24" or "satpos".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fm.beginTransaction().replace(R.id.fragment_holder, modernFragment, "satpos24").commit();
        } else {
            fm.beginTransaction().replace(R.id.fragment_holder, legacyFragment, "satpos").commit();
        }


        // The smaller of the two screen dimensions, in pixels
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Takes the smaller of the two pixel sizes; for example, a 1080 × 2340 display gives 1080.
        minScreenSize = Math.min(metrics.heightPixels, metrics.widthPixels);

    }
}
