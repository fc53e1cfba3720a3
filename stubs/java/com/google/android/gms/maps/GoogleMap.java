// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps draws only through Google Play services,
// which no machine here has). Holds the camera: animateCamera moves it, a drag on the map area pans it, and
// after either the camera-idle listener is told, so getCameraPosition().target is the point chosen.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private OnCameraIdleListener idleListener;
    View area;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** Moves at once; the idle report follows on the main thread, as after a real animation. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        if (area != null) area.invalidate();
        new Handler(Looper.getMainLooper()).post(this::idle);
    }

    /** Map pixels per degree at the current zoom (256 dp for the whole world at zoom 0). */
    float pixelsPerDegree() {
        return (float) (256 * Math.pow(2, camera.zoom) / 360 * area.getResources().getDisplayMetrics().density);
    }

    /** A drag by (dx, dy) pixels moves the map with the finger, so the camera goes the other way. */
    void panBy(float dx, float dy) {
        float scale = pixelsPerDegree();
        // Latitude is treated as linear in pixels and clamped to ±85, unlike the real map's
        // Mercator projection, where a pixel spans fewer degrees of latitude away from the
        // equator.
        double latitude = Math.max(-85, Math.min(85, camera.target.latitude + dy / scale));
        camera = new CameraPosition.Builder().target(new LatLng(latitude, camera.target.longitude - dx / scale))
                .zoom(camera.zoom).tilt(camera.tilt).bearing(camera.bearing).build();
        area.invalidate();
    }

    void idle() {
        if (idleListener != null) idleListener.onCameraIdle();
    }
}
