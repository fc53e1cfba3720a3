/*
 * Shows one past order and lets the user track it or place it again. onCreate reads the order id
 * from the launching intent, binds views and fonts, and applies the static buttonMode chosen by
 * the caller. If the device is online it posts a details request; fetchDetails, onDetailsResponse
 * and onDetailsError then fill the header views and the food list, or switch to the error layout.
 * A successful load fills the global AppConstants.reorderItems, which onDestroy clears unless
 * reorder set clearCacheOnDestroy to false. bindViews must run before applyFonts and fetchDetails,
 * because both use the fields it sets.
 */
package com.melnevik.onlineorder;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.menu.OrderContentAdapter;
import app.model.AndroidUtils;
import app.model.Box;
import app.model.ValuePair;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetails extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Gets its adapter only in setupFoodsList, so it stays empty until a load succeeds.
     */
    private RecyclerView foodsRecyclerView;
    private RelativeLayout mainLayout, errorLayout;
    private TextView orderCodeLabel,
            orderCodeView,
            branchNameLabel,
            branchNameView,
            dateView,
            hourView,
            statusLabel,
            statusView,
            wifiIconView,
            errorDescriptionView,
            errorDetailsView;
    private Button trackingButton, reorderButton,retryButton;
    private List<ValuePair> orderItems;
    private ProgressDialog progressDialog;
    /**
     * Stays 0 when the intent carries no extras, and 0 is then what gets posted as orders_ID.
     */
    private int orderId;
    /**
     * Holds the branch of the last successful load, and reorder reads it to pick currentBranch.
     */
    private int branchId= 0;
    /**
     * Only reorder sets this to false; every other way of leaving the screen clears the reorder
     * items in onDestroy.
     */
    private boolean clearCacheOnDestroy = true;
    /**
     * The caller sets this before starting the activity: 1 enables tracking and disables reorder,
     * 2 does the reverse, and any other value leaves both buttons as the layout defines them.
     */
    public static int buttonMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing id silently becomes
            // order 0.
            orderId = bundle.getInt("order_id");
        }
        setupToolbar();
        bindViews();
        applyFonts();
        // Each branch resets buttonMode to 0 after applying it, so a later launch that sets
        // nothing gets the layout defaults rather than the previous mode.
        if (buttonMode == 1) {
            trackingButton.setEnabled(true);
            trackingButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PrimaryTextColor));
            reorderButton.setEnabled(false);
            reorderButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.DisableTextColor));
            buttonMode = 0;
        }
        if (buttonMode == 2) {
            trackingButton.setEnabled(false);
            trackingButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.DisableTextColor));
            reorderButton.setEnabled(true);
            reorderButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PrimaryTextColor));
            buttonMode = 0;
        }

        // Created before any request is sent, because onDetailsResponse clears and fills this
        // list.
        orderItems = new ArrayList<>();
        trackingButton.setOnClickListener(this::openTracking);
        reorderButton.setOnClickListener(this::reorder);
        retryButton.setOnClickListener(this::retryLoad);

        // An offline start sends no request and shows the error layout; the retry button then
        // calls fetchDetails without checking the network again.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            fetchDetails();
        } else {
            mainLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.OrderDetails));
        }
        // Change title font
        if (toolbar != null) {
            // Walks the toolbar's children to find the TextView whose text equals the title just
            // set, restyles it, and stops at the first match.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView txtTitle = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (txtTitle.getText().equals(toolbar.getTitle())) {
                        txtTitle.setTypeface(titleFont);
                        txtTitle.setTextColor(
                                ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void bindViews() {
        progressDialog = new ProgressDialog(OrderDetails.this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        foodsRecyclerView = findViewById(R.id.orderDetailsRecyclerView);
        mainLayout = findViewById(R.id.orderDetailsMainLayout);
        errorLayout = findViewById(R.id.cantConnectToServerRootLayout);
        orderCodeLabel = findViewById(R.id.txtOrderCodeText);
        orderCodeView = findViewById(R.id.txtOrderCode);
        branchNameLabel = findViewById(R.id.txtBranchNameText);
        branchNameView = findViewById(R.id.txtBranchName);
        dateView = findViewById(R.id.txtDate);
        hourView = findViewById(R.id.txtHour);
        statusLabel = findViewById(R.id.txtOrderStatusText);
        statusView = findViewById(R.id.txtOrderStatus);
        reorderButton = findViewById(R.id.btnReorder);
        trackingButton = findViewById(R.id.btnTrackingOrder);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconView = findViewById(R.id.ccts_txtWifiIcon);
        errorDetailsView = findViewById(R.id.ccts_txtDetails);
        errorDescriptionView = findViewById(R.id.ccts_txtDescription);
        // Replaces the layout found by id with the retry button's parent, and the cast fails at
        // runtime if that parent is not a RelativeLayout.
        if (retryButton != null) {
            errorLayout = (RelativeLayout) retryButton.getParent();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int menuItemId = item.getItemId();
        // Only the home item finishes the screen, yet true is returned for every item, so no click
        // is passed on.
        if (menuItemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void openTracking(final View view) {
        // orderCodeView is given text only by a successful load, so before then an empty code
        // makes this tap do nothing.
        if (orderCodeView.getText().toString().length() > 0) {
            Intent intent = new Intent(this, TrackingOrder.class);
            Bundle bundle = new Bundle();
            bundle.putString("order_code", orderCodeView.getText().toString());
            intent.putExtras(bundle);
            startActivity(intent);
            // The static launch flag on TrackingOrder is set right after the start call.
            TrackingOrder.launchMode = 1;
        }
    }

    private void reorder(final View view) {
        // Keeps the reorderItems filled by the last successful load alive past onDestroy, so the
        // FoodsMenu started below can still read them.
        clearCacheOnDestroy=false;
        // Finishes any open history, menu and profile screens, so that the FoodsMenu started below
        // is the only copy running.
        if (OrderHistory.getInstance() != null) {
            OrderHistory.getInstance().finish();
        }
        if (FoodsMenu.getInstance() != null) {
            FoodsMenu.getInstance().finish();
        }
        if (Profile.getInstance() != null) {
            Profile.getInstance().finish();
        }

        // There is no break, so the last branch whose id matches branchId wins. If none matches,
        // for example while branchId is still 0 before a load, currentBranch keeps its previous
        // value.
        for (int i = 0; i < AppConstants.branches.size() ; i++)
        {
            if (AppConstants.branches.get(i).getId() == branchId)
                AppConstants.currentBranch = AppConstants.branches.get(i);
        }

        Intent reorderIntent = new Intent(OrderDetails.this, FoodsMenu.class);
        // Starts the menu with FLAG_ACTIVITY_NEW_TASK and then finishes this screen, so back
        // navigation does not return here.
        reorderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(reorderIntent);
        OrderDetails.this.finish();
    }

    private void retryLoad(View view) {
        fetchDetails();
    }

    /**
     * Each call builds a new request. The dialog shown here is dismissed by whichever callback
     * runs, response or error.
     */
    private void fetchDetails() {
        progressDialog.show();
        StringRequest detailsRequest = new StringRequest(
                Request.Method.POST,
                "https://www.shop-backend.example/v2/orders/details",
                response -> onDetailsResponse(response),
                error -> onDetailsError(error)) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to order details url
                Map<String, String> params = new HashMap<>();
                // Reads the user id and the IMEI from a new PreferenceStore each time the
                // parameters are built.
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", String.valueOf(new PreferenceStore(getBaseContext()).getImei()));
                params.put("orders_ID", String.valueOf(orderId));
                return params;
            }
        };
        // Prevent caching of this request
        detailsRequest.setShouldCache(false);
        // Timeout 30000 ms with 0 retries: a single attempt waits up to 30 seconds before
        // onDetailsError runs.
        detailsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through AppController under the tag "req_orderDetails".
        AppController.getInstance().addRequest(detailsRequest, "req_orderDetails");
    }

    private void onDetailsError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mainLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void onDetailsResponse(String rawData) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // Cleared first so that a retry after an earlier load does not append duplicate rows.
            orderItems.clear();
            // Cleared before parsing, so the reorder items always reflect only this response. If
            // parsing fails partway, the list is left partly filled.
            AppConstants.reorderItems.clear();

            String discount,realPrice, deliveryPrice, payablePrice, taxPrice;
            // Only the first element of "result" is read; an empty array throws here and ends in
            // the error layout.
            JSONArray resultArray = new JSONObject(rawData).getJSONArray("result");
            // The string "0" marks success. For example, {"result":[{"error":"1","error_body":"Not
            // found"}]} shows the toast "Not found" and leaves the views as they were.
            if (resultArray.getJSONObject(0).getString("error").equals("0")) {
                // getInt and getString throw when a key is missing, so a success reply without any
                // of these fields goes to the catch block.
                branchId = resultArray.getJSONObject(0).getInt("branchs_ID");
                discount = resultArray.getJSONObject(0).getString("price_discount");
                realPrice = resultArray.getJSONObject(0).getString("price_real");
                deliveryPrice = resultArray.getJSONObject(0).getString("price_delivery");
                payablePrice = resultArray.getJSONObject(0).getString("price_payable");
                taxPrice = resultArray.getJSONObject(0).getString("price_tax");
                statusView.setText(resultArray.getJSONObject(0).getString("step_text"));
                dateView.setText(resultArray.getJSONObject(0).getString("date"));
                hourView.setText(resultArray.getJSONObject(0).getString("time"));
                // The code shown is the orderId from the intent, not a value from the response,
                // and openTracking later sends this text as order_code.
                orderCodeView.setText(String.valueOf(orderId));
                branchNameView.setText(resultArray.getJSONObject(0).getString("branchs_title_fa"));
                JSONArray foodsJSON = resultArray.getJSONObject(0).getJSONArray("foods");
                // Each food adds one display row (title and price) and one Box (food id and count)
                // at the same index. Two foods give two rows and two boxes in matching order.
                for (int i = 0; i < foodsJSON.length(); i++) {
                    ValuePair orderItem = new ValuePair();
                    orderItem.setTitle(foodsJSON.getJSONObject(i).getString("title_fa"));
                    orderItem.setPrice(foodsJSON.getJSONObject(i).getString("food_price"));
                    orderItems.add(orderItem);
                    Box box = new Box();
                    box.setFoodId(foodsJSON.getJSONObject(i).getInt("foods_ID"));
                    box.setQuantity(foodsJSON.getJSONObject(i).getInt("count"));
                    AppConstants.reorderItems.add(box);
                }
                // The price strings go to the adapter unchanged, with no parsing or arithmetic
                // here.
                setupFoodsList(realPrice, discount, payablePrice, taxPrice, deliveryPrice);
            } else {
                AndroidUtils.showToast(
                        getBaseContext(),
                        resultArray.getJSONObject(0).getString("error_body")
                );
            }
        } catch (Exception e) {
            // A response that cannot be read shows the error layout, as a failed request does.
            onDetailsError(null);
            return;
        }
        // This runs after a successful load and after the error toast. A parse failure returns
        // above; it, onDetailsError and an offline start show the error layout.
        mainLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a new adapter over orderItems on every successful load, replacing the previous one.
     */
    private void setupFoodsList(String fRealPrice,
                                String fDiscountPrice,
                                String fPayablePrice,
                                String fTaxPrice,
                                String fDeliveryPrice) {
        OrderContentAdapter orderContentAdapter = new OrderContentAdapter(orderItems,
                        getBaseContext(),
                        fRealPrice,
                        fDiscountPrice,
                        fPayablePrice,
                        fTaxPrice,
                        fDeliveryPrice);
        // If the layout has no recycler, the adapter built above is dropped and no items are
        // shown.
        if (foodsRecyclerView != null) {
            // The list's size does not change with its contents here, because a new load sets a
            // whole new adapter.
            foodsRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
            foodsRecyclerView.setLayoutManager(linearLayoutManager);
            foodsRecyclerView.setAdapter(orderContentAdapter);

        }
    }

    /**
     * Uses the fields set by bindViews, so it must run after it. Each call loads all five
     * typefaces from the assets again.
     */
    private void applyFonts() {
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface icons = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        orderCodeLabel.setTypeface(font);
        orderCodeView.setTypeface(boldFont);
        branchNameLabel.setTypeface(font);
        branchNameView.setTypeface(font);
        dateView.setTypeface(font);
        hourView.setTypeface(font);
        statusLabel.setTypeface(mediumFont);
        statusView.setTypeface(mediumFont);
        reorderButton.setTypeface(font);
        trackingButton.setTypeface(font);
        wifiIconView.setTypeface(icons);
        retryButton.setTypeface(font);
        errorDetailsView.setTypeface(font);
        errorDescriptionView.setTypeface(lightFont);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells AppController that the app is in the background and clears its current activity.
        // onResume below sets both back.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away, because a dialog still showing when its
        // activity is destroyed leaks its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // By default the reorder items loaded here are dropped when the screen goes away. Only
        // reorder keeps them.
        if (clearCacheOnDestroy) {
            AppConstants.reorderItems.clear();
        }
        super.onDestroy();
    }

}
