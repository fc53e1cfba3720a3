// Stand-in for com.sinarostami.introtour's target class, from a first-run tour library that no registry serves.
// One target of a tour: a view (or screen rectangle) with the title and text shown over the screen, and how
// they look. IntroTour shows one target; TourSequence shows several in turn.
package com.sinarostami.introtour;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

public class TourTarget {

    final View view;
    final Rect bounds;
    final String title;
    final String description;
    int textColorRes = android.R.color.white;
    int backgroundColorRes = android.R.color.black;
    Typeface typeface;
    boolean shadow;
    boolean targetTransparent;
    int id;

    private TourTarget(View view, Rect bounds, String title, String description) {
        this.view = view;
        this.bounds = bounds;
        this.title = title;
        this.description = description;
    }

    public static TourTarget forView(View view, String title, String description) {
        return new TourTarget(view, null, title, description);
    }

    public static TourTarget forBounds(Rect bounds, String title, String description) {
        return new TourTarget(null, bounds, title, description);
    }

    public TourTarget setTextColor(int colorRes) {
        textColorRes = colorRes;
        return this;
    }

    public TourTarget setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TourTarget setShadowEnabled(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public TourTarget setBackgroundColor(int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    public TourTarget setTargetTransparent(boolean transparent) {
        targetTransparent = transparent;
        return this;
    }

    public TourTarget setId(int id) {
        this.id = id;
        return this;
    }

    /** The target's rectangle in window coordinates. */
    Rect rect() {
        if (view == null) return bounds;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
