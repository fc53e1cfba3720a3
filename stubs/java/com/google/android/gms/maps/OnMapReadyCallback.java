// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps draws only through Google Play
// services, which no machine here has). Receives the map from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
