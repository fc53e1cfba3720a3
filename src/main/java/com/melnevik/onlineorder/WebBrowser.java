/*
 * Shows one page in an in-app WebView; the address comes from the url extra, resolved through
 * AppController.serverUrl, and the toolbar title from the title extra. A chrome client drives the
 * progress bar from load progress, and BrowserClient keeps every followed link inside the same
 * WebView. Without a connection the page isn't loaded and the error layout appears, and its retry
 * button loads the page once a connection exists. Toolbar actions close, reload or stop the page.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.model.AndroidUtils;

/**
 * Handling web browsing.
 */

public class WebBrowser extends androidx.appcompat.app.AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Both stay null when the activity starts without extras; the refresh and stop actions check
     * url and do nothing in that case.
     */
    private String url, title;
    private WebView webView;

    private ProgressBar progressBar;

    private TextView wifiIconTextView;
    private TextView detailsTextView;
    private TextView descriptionTextView;

    private Button retryButton;

    private RelativeLayout errorLayout;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            url = AppController.serverUrl(bundle.getString("url"));
            title = bundle.getString("title");
        }
        initViews();
        applyFonts();
        setupToolbar();
        webView.getSettings().setJavaScriptEnabled(true);
        // Scale 1 is a percentage; with overview mode and wide viewport the page opens zoomed out
        // to fit the screen.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new BrowserClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts after an earlier one hid it: progress
                // 30 makes it visible and sets 30, and at 100 it hides and resets to 0 so the next
                // load starts empty.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    progressBar.setProgress(0);
                }
            }
        });
        // Offline at start, the page is never requested and only the error layout shows;
        // onRetryClicked then does the first load.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            webView.loadUrl(url);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
        }

        retryButton.setOnClickListener(this::onRetryClicked);
    }

    /**
     * Does nothing while still offline, leaving the error layout up; once connected it hides the
     * layout and loads the url.
     */
    private void onRetryClicked(View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            errorLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onMenuItemClick(MenuItem item) {
        // Stop halts the load and clears the bar's progress; refresh and stop need both a WebView
        // and a url. Every item returns true as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_refresh:
                if (webView != null && url != null) {
                    webView.loadUrl(url);
                }
                break;
            case R.id.action_stop:
                if (webView != null && url != null) {
                    webView.stopLoading();
                    progressBar.setProgress(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public class BrowserClient extends WebViewClient {
        /**
         * Hides and resets the bar when the page finishes, alongside the 100-percent case in the
         * chrome client.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(ProgressBar.GONE);
            progressBar.setProgress(0);
        }

        /**
         * Loads every requested link in this same WebView and returns true so the WebView doesn't
         * handle the navigation itself.
         */
        public boolean shouldOverrideUrlLoading(WebView browser, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same AppController foreground and current-activity bookkeeping as VerificationNumber;
        // onPause undoes both.
        AppController.setForeground();
        AppController.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    private void initViews() {
        progressBar = findViewById(R.id.LoadedProgressbar);
        webView = findViewById(R.id.helpWebView);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconTextView = findViewById(R.id.ccts_txtWifiIcon);
        detailsTextView = findViewById(R.id.ccts_txtDetails);
        descriptionTextView = findViewById(R.id.ccts_txtDescription);
        // The error layout is the retry button's parent; it stays null if the button isn't in the
        // layout.
        if (retryButton != null) {
            errorLayout = (RelativeLayout) retryButton.getParent();
        }
    }

    /**
     * Setting up custom fonts in toolbar contents.
     */
    private void setupToolbar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            // The title from the extra is set before the search below, which styles the toolbar
            // TextView whose text equals it.
            toolbar.setTitle(title);
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(titleFont);
                        textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void applyFonts() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        // The icon font supplies the glyph drawn by the Wi-Fi icon text view in the error layout.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        wifiIconTextView.setTypeface(iconFont);
        retryButton.setTypeface(regularFont);
        detailsTextView.setTypeface(regularFont);
        descriptionTextView.setTypeface(lightFont);
    }
}
