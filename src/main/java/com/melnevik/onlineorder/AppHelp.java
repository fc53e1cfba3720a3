/*
 * Loads help topics from a server and lists them in a RecyclerView. A progress dialog shows during
 * the request, and a retry panel appears when the device is offline or the request fails. onCreate
 * binds the views, applies fonts and styles the toolbar title, then either starts loadHelps or
 * shows the retry panel. Volley calls onHelpsLoaded or onHelpsError, and the retry button calls
 * loadHelps again. helpItems is one list shared with the adapter and refilled in place.
 */
package com.melnevik.onlineorder;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.HelpAdapter;
import app.model.AndroidUtils;
import app.model.HelpItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHelp extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    TextView wifiIconView;
    TextView detailsView;
    TextView descriptionView;
    Button retryButton;

    RecyclerView recyclerView;
    HelpAdapter adapter;
    List<HelpItem> helpItems;
    ProgressDialog progressDialog;
    RelativeLayout retryLayout;
    Toolbar toolbar;

    /**
     * Must run after setContentView, since each lookup searches the inflated layout. The dialog
     * can't be cancelled by the user; only the response handlers and onDestroy close it.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        recyclerView = findViewById(R.id.helpRecyclerView);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconView = findViewById(R.id.ccts_txtWifiIcon);
        detailsView = findViewById(R.id.ccts_txtDetails);
        descriptionView = findViewById(R.id.ccts_txtDescription);
        // The retry button's parent serves as the retry layout. If the button is missing,
        // retryLayout stays null.
        if (retryButton != null) retryLayout = (RelativeLayout) retryButton.getParent();
    }

    /**
     * GET with caching off, a 30000 ms timeout and zero retries, so one slow or failed attempt
     * goes straight to onHelpsError; the request is queued through AppController under the tag
     * get_helps.
     */
    private void loadHelps() {
        progressDialog.show();
        final StringRequest helpsRequest = new StringRequest(Request.Method.GET, "https://www.admin-host.example/v2/help", this::onHelpsLoaded, this::onHelpsError);
        helpsRequest.setShouldCache(false);
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        helpsRequest.setRetryPolicy(policy);
        AppController.getInstance().addRequest(helpsRequest, "get_helps");
    }

    /**
     * Finds the title TextView by comparing each TextView child's text with the title just set,
     * then applies the title font and whiteTextColor. The loop stops at the first match; if no
     * child matches, nothing is styled.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityHelp));
        }
        if (toolbar != null)
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle())) {
                        tv.setTypeface(titleFont);
                        tv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
    }

    /**
     * Expects a JSON object whose result array holds one object: error "0" with a helps array of
     * Title and url entries, or another error value whose error_body is shown as a toast. Any
     * exception while parsing goes to onHelpsError.
     */
    private void onHelpsLoaded(String response) {
        //progress bar disappears here
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // Cleared before parsing so a retry replaces the list rather than appending; the
            // adapter reads this same list object.
            helpItems.clear();
            JSONObject jsonObject = new JSONObject(response);

            JSONArray result = jsonObject.getJSONArray("result");

            if (result.getJSONObject(0).getString("error").equals("0")) {
                JSONArray helps = result.getJSONObject(0).getJSONArray("helps");

                for (int i = 0; i < helps.length(); i++) {
                    HelpItem helpItem = new HelpItem();
                    helpItem.setTitle(helps.getJSONObject(i).getString("Title"));
                    helpItem.setUrl(helps.getJSONObject(i).getString("url"));
                    helpItems.add(helpItem);
                }
                // The adapter is built once, while the layout manager and adapter are reattached
                // on each successful load.
                setupRecycler();
            } else
                AndroidUtils.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            onHelpsError(new VolleyError(e));
            return;
        }
        // This runs after the try block, so the retry layout is hidden after a list or a server
        // error; a body that failed to parse shows it instead.
        retryLayout.setVisibility(View.GONE);
    }

    private void onHelpsError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        retryLayout.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View view) {
        loadHelps();
    }

    private void setupRecycler() {
        if (adapter == null) {
            adapter = new HelpAdapter(helpItems, getBaseContext(), this);
        }
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.helpRecyclerView);
        }
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void applyTypefaces() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "appicons.ttf");
        wifiIconView.setTypeface(iconFont);
        retryButton.setTypeface(regularFont);
        detailsView.setTypeface(regularFont);
        descriptionView.setTypeface(lightFont);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        helpItems = new ArrayList<>();

        // Order matters: views must be bound before applyTypefaces uses them, and helpItems must
        // exist before any response arrives.
        initViews();
        applyTypefaces();
        setupToolbar();

        retryButton.setOnClickListener(this::onRetryClick);

        // Offline devices get the retry panel and no request; the retry button starts one later.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) loadHelps();
        else retryLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        //Destroy progressdialog if shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing here keeps the dialog's window from outliving the activity.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the home item finishes the activity, yet every item is reported as consumed by
        // returning true.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppController is told the app is in the background with no current activity; onResume
        // sets both back.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(this);
    }
}
