// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable; see GifDrawable for why the real one
// cannot load here). The app only gives it a GifDrawable through setImageDrawable, which ImageView does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        // An android:src GIF stays still here; the real view animates it.
        super(context, attrs);
    }
}
