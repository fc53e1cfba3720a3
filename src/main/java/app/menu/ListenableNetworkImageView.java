/*
 * Extends Volley's NetworkImageView with one optional callback that runs after a non-null bitmap
 * has been set, so callers can react when a network image appears.
 */
package app.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that runs a listener each time a loaded bitmap is set on it.
 * Layouts use it for R.id.foodImageView (food_cardview, food_details).
 */
public class ListenableNetworkImageView extends NetworkImageView {

    /**
     * Only one listener is held: a new call replaces the old one, and null removes it.
     */
    private Runnable imageChangeListener;

    public ListenableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageChangeListener(Runnable listener) {
        imageChangeListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The super call comes first, so the listener sees the new image already in place; a null
        // bitmap does not run it.
        if (bm != null && imageChangeListener != null) imageChangeListener.run();
    }
}
