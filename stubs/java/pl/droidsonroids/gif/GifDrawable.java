// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable). The real library is on Maven Central,
// but it decodes GIFs in native code built only for Android devices, so it cannot load under Robolectric on a
// JVM. This one decodes the GIF's first frame with BitmapFactory and shows it as a still image; a still image
// has no frames to seek, loops to count or speed to set, so those calls change nothing.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(null, decode(assets, assetName));
    }

    private static Bitmap decode(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            // Accepts any format BitmapFactory reads, such as PNG or JPEG; the real constructor
            // throws when the data is not a GIF.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("not an image: " + assetName);
            return bitmap;
        }
    }

    public void seekToFrame(int frameIndex) {
    }

    public void setLoopCount(int loopCount) {
    }

    public void setSpeed(float factor) {
    }
}
