// Stand-in for Google Maps' OnMapReadyCallback (not served): is handed the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
