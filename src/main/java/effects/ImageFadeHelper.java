/*
 * Fades the single image view given at construction from fully transparent to fully opaque over
 * 500 milliseconds, each time apply is called.
 */
package effects;

import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Fades an image view in from transparent, for a freshly loaded picture.
 */
public class ImageFadeHelper {
    private final ImageView imageView;

    public ImageFadeHelper(ImageView imageView) {
        this.imageView = imageView;
    }

    public void apply() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(500);
        imageView.startAnimation(fadeIn);
    }
}
