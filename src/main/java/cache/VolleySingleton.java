/*
 * Wraps one Volley ImageLoader in an eagerly created singleton whose image cache is a
 * DiskBasedCache: bitmaps are compressed to bytes when put and decoded again when got. init must
 * run after AppInitializer.init, and getImageLoader returns null until it has. Each further call
 * to init builds a new loader and cache.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The image loader of the app, with its images cached on disk.
 */
public class VolleySingleton {

    public enum CacheType {
        DISK
    }

    private static final VolleySingleton instance = new VolleySingleton();
    private ImageLoader imageLoader;

    public static VolleySingleton getInstance() {
        return instance;
    }

    /**
     * The images are kept under uniqueName in the cache folder, compressed with the given format
     * and quality, up to cacheSize bytes.
     */
    public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat,
                     int quality, CacheType type) {
        DiskBasedCache diskCache = new DiskBasedCache(new File(context.getCacheDir(), uniqueName), cacheSize);
        // initialize scans the folder on the calling thread, so entries already on disk are known
        // before the first get.
        diskCache.initialize();
        imageLoader = new ImageLoader(AppInitializer.getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                Cache.Entry entry = diskCache.get(url);
                // Every hit decodes the stored bytes again and returns a new Bitmap; a miss
                // returns null, which makes the loader fetch the image over the network.
                return entry == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, quality, out);
                // The entry holds only the image bytes, and the cache's size limit decides when it
                // is evicted.
                Cache.Entry entry = new Cache.Entry();
                entry.data = out.toByteArray();
                diskCache.put(url, entry);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
