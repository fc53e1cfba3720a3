// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps draws only through Google Play
// services, which no machine here has). Shows a plain area with a grid that follows the camera; dragging it
// pans the map. getMapAsync hands over the fragment's GoogleMap on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.area = new MapArea(requireContext(), map);
        return map.area;
    }

    static class MapArea extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint();
        private float lastX, lastY;

        MapArea(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(238, 236, 228));
            paint.setColor(Color.rgb(210, 206, 196));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float spacing = 64 * getResources().getDisplayMetrics().density;
            float scale = map.pixelsPerDegree();
            float startX = (float) -((map.getCameraPosition().target.longitude * scale) % spacing);
            float startY = (float) ((map.getCameraPosition().target.latitude * scale) % spacing);
            for (float x = startX - spacing; x < getWidth(); x += spacing) canvas.drawLine(x, 0, x, getHeight(), paint);
            for (float y = startY - spacing; y < getHeight(); y += spacing) canvas.drawLine(0, y, getWidth(), y, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only one-finger drags move the map; the real map's pinch-zoom, rotate and
                    // fling gestures do nothing here.
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    map.idle();
                    break;
            }
            return true;
        }
    }
}
