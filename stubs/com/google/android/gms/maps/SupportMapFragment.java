// Stand-in for Google Maps' SupportMapFragment (not served): a fragment whose view is a plain frame standing for the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new FrameLayout(inflater.getContext());
        // A pale land colour where the map would be drawn.
        map.view.setBackgroundColor(0xFFE8E4D8);
        return map.view;
    }

    /** Hands the map to callback on the main thread, after the caller returns, as the library does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // May run before onCreateView, leaving the map no view; Google Maps calls back only after
        // building its view.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
