/*
 * Fetches the discounts available to the user and lists them, with a progress dialog, a retry
 * panel for offline or failed requests, and an empty-state panel. loadDiscounts posts the stored
 * user id and IMEI when logged in. onDiscountsLoaded parses percent and gift discounts into one
 * list of DeviceInfo, pushes the total count to the drawer adapters of Branches and FoodsMenu, and
 * publishes the list through AppConstants.discounts. setupRecycler binds the list or shows the
 * empty panel when it is empty.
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

import app.menu.DiscountAdapter;
import app.model.AndroidUtils;
import app.model.DeviceInfo;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Discounts extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private TextView wifiIconView;
    private TextView detailsView;
    private TextView descriptionView;
    private Button retryButton;
    private TextView emptyIconView;
    private TextView emptyTextView;

    private RecyclerView recyclerView;
    private DiscountAdapter adapter;
    private ProgressDialog progressDialog;
    private RelativeLayout retryLayout;
    private RelativeLayout noDiscountLayout;

    /**
     * Created once in onCreate and only refilled in place afterwards; the adapter and, after a
     * successful load, AppConstants.discounts hold this same object.
     */
    private List<DeviceInfo> discounts;

    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        noDiscountLayout = findViewById(R.id.noDiscountLayout);
        emptyTextView = findViewById(R.id.txtEmptyDiscount);
        emptyIconView = findViewById(R.id.txtEmptyDiscountIcon);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconView = findViewById(R.id.ccts_txtWifiIcon);
        detailsView = findViewById(R.id.ccts_txtDetails);
        descriptionView = findViewById(R.id.ccts_txtDescription);
        // retryLayout stays null if the retry button is absent from the layout.
        if (retryButton != null) retryLayout = (RelativeLayout) retryButton.getParent();
    }

    private void loadDiscounts() {
        // Clearing empties the data the adapter shows and, once a load has succeeded,
        // AppConstants.discounts too, since they share this list.
        discounts.clear();
        progressDialog.show();
        final StringRequest discountsRequest = new StringRequest(Request.Method.POST, "https://www.admin-host.example/v2/discount",
                this::onDiscountsLoaded, this::onDiscountsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (new PreferenceStore(getBaseContext()).isLoggedIn()) {
                    params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                    params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                }
                return params;
            }

        };
        discountsRequest.setShouldCache(false);
        int socketTimeout = 30000;
        // A 30000 ms timeout with zero retries: one slow or failed attempt goes straight to
        // onDiscountsError.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        discountsRequest.setRetryPolicy(policy);
        AppController.getInstance().addRequest(discountsRequest, "get_discounts");
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityDiscount));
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
     * Expects result[0] with error "0", an integer discounts_count and two arrays of discount
     * objects; any other error value shows error_body as a toast. A missing key or a non-numeric
     * branchs_ID, percent or toman throws and is handled as an error, and entries added before the
     * failure stay in the list.
     */
    private void onDiscountsLoaded(String response) {
        //progress bar disappears here
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {

            JSONObject jsonObject = new JSONObject(response);

            JSONArray result = jsonObject.getJSONArray("result");

            if (result.getJSONObject(0).getString("error").equals("0")) {

                int discountsCount = result.getJSONObject(0).getInt("discounts_count");
                // The count is sent before the arrays are parsed, so the drawers get it even if a
                // later entry fails.
                updateDiscountCount(discountsCount);

                // Percent entries get type 0 and gift entries below type 1.
                JSONArray branchs_percents_discounts = result.getJSONObject(0).getJSONArray("branchs_percents_discounts");
                for (int i = 0; i < branchs_percents_discounts.length(); i++) {
                    DeviceInfo discount = new DeviceInfo();
                    discount.setType(0);
                    discount.setTitle(branchs_percents_discounts.getJSONObject(i).getString("title_fa"));
                    discount.setBranchId(Integer.parseInt(branchs_percents_discounts.getJSONObject(i).getString("branchs_ID")));
                    discount.setDescription(branchs_percents_discounts.getJSONObject(i).getString("text_fa"));
                    discount.setUsableIn(branchs_percents_discounts.getJSONObject(i).getString("usable_in"));
                    discount.setExpirationDate(branchs_percents_discounts.getJSONObject(i).getString("expiration_date"));
                    discount.setPercent(Integer.parseInt(branchs_percents_discounts.getJSONObject(i).getString("percent")));
                    discount.setAllowedFrom(branchs_percents_discounts.getJSONObject(i).getInt("discount_allow_from_toman"));
                    discounts.add(discount);
                }

                // Gift entries follow all percent entries: for 2 percent and 1 gift entry the list
                // holds types 0, 0, 1.
                JSONArray branchs_gifts_discounts = result.getJSONObject(0).getJSONArray("branchs_gifts_discounts");
                for (int i = 0; i < branchs_gifts_discounts.length(); i++) {
                    DeviceInfo discount = new DeviceInfo();
                    discount.setType(1);
                    discount.setTitle(branchs_gifts_discounts.getJSONObject(i).getString("title_fa"));
                    discount.setBranchId(Integer.parseInt(branchs_gifts_discounts.getJSONObject(i).getString("branchs_ID")));
                    discount.setDescription(branchs_gifts_discounts.getJSONObject(i).getString("text_fa"));
                    discount.setUsableIn(branchs_gifts_discounts.getJSONObject(i).getString("usable_in"));
                    discount.setExpirationDate(branchs_gifts_discounts.getJSONObject(i).getString("expiration_date"));
                    discount.setGiftAmount(Integer.parseInt(branchs_gifts_discounts.getJSONObject(i).getString("toman")));
                    discount.setAllowedFrom(branchs_gifts_discounts.getJSONObject(i).getInt("discount_allow_from_toman"));
                    discounts.add(discount);

                }
                AppConstants.discounts.clear();
                // From here on, AppConstants.discounts and discounts are the same list object, so clearing
                // one clears the other.
                AppConstants.discounts = discounts;
                setupRecycler();
            } else
                AndroidUtils.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            onDiscountsError(new VolleyError(e));
            return;
        }
        // This runs after the try block, so the retry layout is hidden for a list or a server
        // error; an unparsable body shows it instead.
        retryLayout.setVisibility(View.GONE);
    }

    private void onDiscountsError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        retryLayout.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View view) {
        loadDiscounts();
    }

    /**
     * Builds the adapter once over the shared list and calls notifyDataSetChanged so it redraws
     * after each refill. An empty list hides the list and the retry panel and shows
     * noDiscountLayout.
     */
    private void setupRecycler() {
        if (adapter == null) {
            adapter = new DiscountAdapter(discounts, getBaseContext());
        }
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.discountsRecyclerView);
        }
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (discounts.size() <= 0) {
            retryLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            noDiscountLayout.setVisibility(View.VISIBLE);
        }
    }

    private void applyTypefaces() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "appicons.ttf");
        wifiIconView.setTypeface(iconFont);
        retryButton.setTypeface(regularFont);
        detailsView.setTypeface(regularFont);
        descriptionView.setTypeface(lightFont);
        emptyIconView.setTypeface(iconFont);
        emptyTextView.setTypeface(regularFont);
    }

    /**
     * Branches and FoodsMenu expose their drawer adapters as static fields; each is updated only
     * when non-null.
     */
    private void updateDiscountCount(int discountCount) {
        if (Branches.drawerAdapter != null) {
            Branches.drawerAdapter.setDiscountCount(discountCount);
        }
        if (FoodsMenu.drawerAdapter != null) {
            FoodsMenu.drawerAdapter.setDiscountCount(discountCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount);

        // setupToolbar depends on no other view, but initViews must come before applyTypefaces and
        // the retry listener, which use its fields.
        setupToolbar();
        initViews();
        applyTypefaces();

        // Must exist before loadDiscounts, which clears it first.
        discounts = new ArrayList<>();
        if (AndroidUtils.isNetworkConnected(getBaseContext())) loadDiscounts();
        else retryLayout.setVisibility(View.VISIBLE);

        // Each retry clears the list and posts a new request.
        retryButton.setOnClickListener(this::onRetryClick);
    }

    @Override
    protected void onDestroy() {
        //Destroy progressDialog if shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing here keeps the dialog's window from outliving the activity.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only home finishes the activity; true is returned for every item.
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
