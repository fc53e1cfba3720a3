/*
 * Shows a list of events fetched from the server as JSON, with a retry panel for when the device
 * is offline or the request or its parsing fails. onCreate builds the views, toolbar and fonts,
 * creates the empty events list and, only when a network is present, calls loadEvents. loadEvents
 * shows a blocking progress dialog and queues a GET on AppController's request queue.
 * onEventsResponse refills the shared events list and hands it to setupRecyclerView, while any
 * parsing exception is sent to onEventsError, which reveals the retry panel. The retry button
 * issues the same request again, and the pause and resume hooks report this screen to
 * AppController only while it is in the foreground.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.menu.EventsAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.Address;
import app.model.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

public class Events extends androidx.appcompat.app.AppCompatActivity implements  Toolbar.OnMenuItemClickListener
{
    /**
     * Built once in initViews and not cancelable, so the user cannot dismiss it while a request
     * runs; the callbacks and onDestroy dismiss it only when it is showing.
     */
    private ProgressDialog progressDialog;

    private RelativeLayout retryLayout;
    private RelativeLayout noEventLayout;
    private TextView wifiIcon;
    private TextView detailsText;
    private TextView descriptionText;
    private TextView emptyEventText;
    private TextView emptyEventIcon;
    private Button retryButton;
    private RecyclerView recyclerView;

    private List<Address> events;
    private EventsAdapter adapter;

    /**
     * Looks views up by id, so it must run after setContentView; applyFonts and onCreate then use
     * the fields it fills.
     */
    private void initViews()
    {
        //Create ProgressDialog
        progressDialog = new ProgressDialog(Events.this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        noEventLayout = findViewById(R.id.noEventLayout);
        emptyEventText = findViewById(R.id.txtEmptyEvent);
        emptyEventIcon = findViewById(R.id.txtEmptyEventIcon);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIcon = findViewById(R.id.ccts_txtWifiIcon);
        detailsText = findViewById(R.id.ccts_txtDetails);
        descriptionText = findViewById(R.id.ccts_txtDescription);

        if (retryButton != null)
        {
            // The retry panel is taken to be the retry button's parent rather than looked up by
            // id, so the button must stay a direct child of that RelativeLayout or this cast
            // fails; onCreate uses the button without a null check, so in practice the button must
            // exist.
            retryLayout = (RelativeLayout) retryButton.getParent();
        }
    }

    private void loadEvents()
    {
        progressDialog.show();

        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        Request<String> eventsRequest = new StringRequest(Request.Method.GET, "https://api.onlineorder.example/v2/event", this::onEventsResponse, this::onEventsError);
        eventsRequest.setShouldCache(false);
        // A 30-second timeout with zero retries means one failed attempt goes straight to
        // onEventsError; with no retries the backoff multiplier never applies.
        eventsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(eventsRequest, "get_events");
    }

    private void setupToolbar()
    {
        //Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityEvents));
        }

        if (toolbar != null)
        {
            // Finds the TextView whose text equals the title set above and styles only that one,
            // stopping at the first match; a Typeface is created for every TextView child visited,
            // matching or not.
            for (int i = 0; i < toolbar.getChildCount(); ++i)
            {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView)
                {
                    TextView tv = (TextView) childView;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle()))
                    {
                        tv.setTypeface(titleFont);
                        tv.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void onEventsResponse(String response)
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        try
        {
            // Cleared first so that a retry after a failed parse replaces the list.
            events.clear();
            String status;

            JSONObject responseObject = new JSONObject(response);
            JSONArray jsonResultArray = responseObject.getJSONArray("result");
            // Only the first element of "result" is read; an "error" value of "0" means success,
            // and any other value shows the server's "error_body" as a toast and leaves the list
            // unchanged.
            status = jsonResultArray.getJSONObject(0).getString("error");
            if (status.equals("0"))
            {
                JSONArray jsonItemsArray = jsonResultArray.getJSONObject(0).getJSONArray("events");
                for (int i = 0; i < jsonItemsArray.length(); i++)
                {
                    Address eventsItem = new Address();
                    // Every event must carry all four keys; a missing one throws, the catch turns
                    // it into the retry panel, and the events parsed before it stay in the list
                    // without setupRecyclerView being called.
                    eventsItem.setTitle(jsonItemsArray.getJSONObject(i).getString("Title"));
                    eventsItem.setDate(jsonItemsArray.getJSONObject(i).getString("Date"));
                    eventsItem.setThumbnailUrl(jsonItemsArray.getJSONObject(i).getString("thumbnailUrl"));
                    eventsItem.setUrl(jsonItemsArray.getJSONObject(i).getString("url"));
                    events.add(eventsItem);
                }
                setupRecyclerView();
            }
            else
            {
                AndroidUtils.showToast(getBaseContext(), jsonResultArray.getJSONObject(0).getString("error_body"));
            }
        }
        catch (Exception e)
        {
            // Wrapping the exception in a VolleyError sends parse failures down the same path as
            // network errors; the return skips the line below so the retry panel stays visible.
            onEventsError(new VolleyError(e));
            return;
        }

        // Reached after both a success and a non-zero status, so the retry panel is hidden in
        // either case.
        retryLayout.setVisibility(View.GONE);
    }

    private void onEventsError(VolleyError error)
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        retryLayout.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View view)
    {
        loadEvents();
    }

    private void setupRecyclerView()
    {
        // The adapter is created only once, over the events list itself, so every later load
        // refills the same list the adapter already holds.
        if (adapter == null)
        {
            adapter = new EventsAdapter(events, getBaseContext(), Events.this);
        }

        // onCreate assigns this after queuing the request, and the response arrives
        // asynchronously; the lookup here covers the case where the field is still null.
        if (recyclerView == null)
        {
            recyclerView = findViewById(R.id.eventsRecyclerView);
        }

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // With zero events the retry panel and the list are both hidden and the empty-state panel
        // is shown; with one or more events nothing here changes visibility.
        if (events.size() <= 0)
        {
            retryLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            noEventLayout.setVisibility(View.VISIBLE);
        }
    }

    private void applyFonts()
    {
        Typeface mainTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconsTypeface = Typeface.createFromAsset(getAssets(), "appicons.ttf");
        wifiIcon.setTypeface(iconsTypeface);
        retryButton.setTypeface(mainTypeface);
        detailsText.setTypeface(mainTypeface);
        descriptionText.setTypeface(lightTypeface);

        emptyEventText.setTypeface(mainTypeface);
        emptyEventIcon.setTypeface(iconsTypeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);
        setupToolbar();
        initViews();
        applyFonts();
        events = new ArrayList<>();
        // The list must exist before loadEvents, because the response callback clears and fills
        // it.
        retryButton.setOnClickListener(this::onRetryClick);

        if (AndroidUtils.isNetworkConnected(getBaseContext()))
        {
            loadEvents();
        }
        else
        {
            // When offline no request is made, and the user can reach loadEvents only through the
            // retry button.
            retryLayout.setVisibility(View.VISIBLE);
        }

        recyclerView = findViewById(R.id.eventsRecyclerView);
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Only the home item closes the screen, but every click is reported as handled by
        // returning true.
        if (item.getItemId() == android.R.id.home)
        {
            this.finish();
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the foreground flag and current activity here, and setting them again in
        // onResume, lets AppController see this screen only while it is resumed.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(Events.this);
    }
}
