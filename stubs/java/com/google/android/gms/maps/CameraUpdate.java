// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps draws only through Google Play services,
// which no machine here has). A camera move, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
