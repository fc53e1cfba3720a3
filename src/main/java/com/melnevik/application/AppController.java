/*
 * Sets up process-wide state when the app starts: onCreate stores this object in a static field,
 * runs AppInitializer, then sets up the disk image cache through VolleySingleton. It builds one
 * Volley request queue on first use and routes every request URL through serverUrl. Static fields
 * hold the current activity and a foreground flag that other classes set and read.
 */
package com.melnevik.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import cache.AppInitializer;
import cache.VolleySingleton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Null until the first getRequestQueue call. After that one queue serves every addRequest.
     */
    private RequestQueue requestQueue;
    @SuppressLint("StaticFieldLeak")
    private static AppController instance;
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity = null;
    /**
     * Starts false and changes only through setForeground and setBackground.
     */
    private static boolean inForeground = false;

    public static void setBackground() {
        inForeground = false;
    }

    public static void setForeground() {
        inForeground = true;
    }

    private void initImageCache() {
        VolleySingleton.getInstance().init(this, getPackageCodePath(),
                62914560, imageFormat, 100, VolleySingleton.CacheType.DISK);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    private void initialize() {
        // AppInitializer runs before the image cache is set up.
        AppInitializer.init(this);
        initImageCache();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean getInForeground() {
        return inForeground;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        AppController.currentActivity = currentActivity;
    }

    /**
     * A null request is dropped without error. The tag goes on the request that add returns, so
     * callers can cancel requests with RequestQueue.cancelAll(tag).
     */
    public <T> void addRequest(Request<T> request, String tag) {
        if (request != null) {
            getRequestQueue().add(request).setTag(tag);
        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // HurlStack uses serverUrl as its URL rewriter, so every queued request's URL passes
            // through it before the connection opens.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(AppController::serverUrl));
        }
        return requestQueue;
    }

    /**
     * With the system property server.url set (for example http://127.0.0.1:8080), a request's
     * scheme and host are replaced by it; paths and parameters stay. Unset, the url stands.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("server.url");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initialize, so getInstance already returns this object while the initializers
        // run.
        instance = this;
        initialize();
    }

}
