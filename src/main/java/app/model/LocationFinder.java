/*
 * Looks up one Location in two stages. It first scans the network and GPS providers, noting the
 * first enabled one and the newest last-known fix. It answers at once if a fix exists or no
 * provider is on; otherwise it asks the noted provider for a single update on the main looper and
 * passes that update to the callback.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gets one location fix: the newest last known fix if there is one, otherwise the next fix of
 * an enabled provider. With no provider enabled the callback gets null. The caller must hold
 * the fine-location permission.
 */
public class LocationFinder {

    public interface LocationCallback {
        void onLocationResult(Location location);
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(Context context, LocationCallback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String enabled = null;
        // The network provider is listed first, so when both providers are enabled the single
        // update comes from it.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) continue;
            if (enabled == null) enabled = provider;
            Location last = manager.getLastKnownLocation(provider);
            // Only a strictly newer fix replaces best, so on equal times the fix from the earlier
            // provider is kept.
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        // On these paths the callback runs synchronously, before requestLocation returns; on the
        // update path it runs later.
        if (best != null || enabled == null) {
            callback.onLocationResult(best);
            return;
        }
        // The listener calls back once, on the main thread, when the fix arrives; if no fix ever
        // arrives, the callback is never called.
        manager.requestSingleUpdate(enabled, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
