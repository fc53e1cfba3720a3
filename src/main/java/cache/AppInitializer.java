/*
 * Keeps a static reference to the application's Volley queue. init must run before
 * VolleySingleton.init, which reads the queue from here.
 */
package cache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.melnevik.application.AppController;

/**
 * Holds the request queue that the image loader shares with the app's requests, so that images
 * load through the same queue and the same server setting.
 */
public final class AppInitializer {

    private static RequestQueue requestQueue;

    public static void init(Context context) {
        // The cast needs the application object, an AppController; any other Context throws
        // ClassCastException.
        requestQueue = ((AppController) context).getRequestQueue();
    }

    static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
