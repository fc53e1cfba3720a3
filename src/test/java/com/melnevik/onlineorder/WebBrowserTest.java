/*
 * Runs the WebBrowser screen under Robolectric, with URLs built from the test server of
 * ServerTestBase. The first test takes the network away through the ConnectivityManager shadow and
 * checks that the retry block shows and no page loads. It then brings the saved network back and
 * checks that a retry hides the block and loads the URL from the intent. The second test checks
 * the toolbar's refresh and stop buttons.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebBrowserTest extends ServerTestBase {

    @Test
    public void offlineShowsTheRetryBlockAndARetryOnlineHidesItAndLoadsThePage() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before going offline so the same network can be restored later; once it is set to
        // null, getActiveNetworkInfo reports no network.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        String url = server.url() + "/v2/about_us";
        WebBrowser screen = start(WebBrowser.class, new Intent().putExtra("url", url).putExtra("title", "about"));
        WebView web = screen.findViewById(R.id.helpWebView);
        // The screen shows and hides the retry button's parent, so that parent is the block whose
        // visibility the test checks.
        View block = (View) screen.findViewById(R.id.ccts_btnRetry).getParent();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        screen.findViewById(R.id.ccts_btnRetry).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        screen.findViewById(R.id.ccts_btnRetry).performClick();
        assertEquals(View.GONE, block.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theToolbarRefreshesAndStops() {
        String url = server.url() + "/v1/laws_and_terms";
        WebBrowser screen = start(WebBrowser.class, new Intent().putExtra("url", url).putExtra("title", "laws"));
        WebView web = screen.findViewById(R.id.helpWebView);
        // Loads another page first, so the later last-loaded-URL check proves that refresh loaded
        // the intent's URL again.
        web.loadUrl("about:blank");
        screen.findViewById(R.id.action_refresh).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        ProgressBar progress = screen.findViewById(R.id.LoadedProgressbar);
        // Set to a non-zero value so that reading 0 afterwards shows that stop reset the bar.
        progress.setProgress(40);
        screen.findViewById(R.id.action_stop).performClick();
        assertEquals(0, progress.getProgress());
    }
}
