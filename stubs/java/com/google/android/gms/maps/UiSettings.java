// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps draws only through Google Play services,
// which no machine here has). The plain map area has no compass or map toolbar, so switching them off
// leaves nothing to change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
