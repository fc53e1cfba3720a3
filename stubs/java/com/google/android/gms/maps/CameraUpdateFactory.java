// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps draws only through Google Play
// services, which no machine here has). Makes the camera moves that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Works without any map setup here, unlike the real factory, which fails until the Maps SDK
     * has been initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
