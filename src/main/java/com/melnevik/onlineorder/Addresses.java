/*
 * Shows the signed-in user's saved delivery addresses in a RecyclerView. They are fetched from the
 * server with a "list" request and parsed into the shared static addresses list. Intent extras set
 * the mode: selectMode, fromShoppingBag and factorPrice go to AddressAdapter, and the two checkout
 * flags also add branch_id to the request and gift fields to each parsed address. When the device
 * is offline or a load fails, an error panel with a retry button is shown and the floating add
 * button is hidden. The add button opens AddAddress, and onResume reloads the list once after that
 * screen reports a save through AppConstants.addressSaved.
 */
package com.melnevik.onlineorder;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnevik.application.AppController;
import com.sinarostami.introtour.TourTarget;
import com.sinarostami.introtour.IntroTour;
import com.sinarostami.toolbar.Toolbar;

import app.menu.AddressAdapter;
import app.model.AndroidUtils;
import app.model.NotificationCard;
import app.model.Address;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Addresses extends androidx.appcompat.app.AppCompatActivity
        implements Toolbar.OnMenuItemClickListener {
    /**
     * Static, so it outlives this screen. onCreate resets it to an empty list, and each successful
     * load replaces it with a new list.
     */
    public static ArrayList<Address> addresses;
    RelativeLayout errorLayout;
    TextView wifiIconText;
    TextView detailsText;
    TextView descriptionText;
    FloatingActionButton addFab;
    Button retryButton;
    AddressAdapter adapter;
    private RecyclerView addressRecyclerView;
    private TextView noAddressText;
    /**
     * Taken from the "factor_price" extra, 0 when absent, and handed to the adapter unchanged.
     */
    int factorPrice = 0;
    boolean selectMode;// opened to pick an address
    /**
     * These flags come from intent extras and are false when the extras are absent.
     */
    boolean fromShoppingBag;
    boolean fromOrderFinalStep;
    boolean fromProfile;
    ProgressDialog progressDialog;
    Toolbar toolbar;

    /**
     * Builds a new adapter on every call, so a reload replaces the rows instead of appending to
     * them.
     */
    private void showAddressList() {
        adapter = new AddressAdapter(addresses, getBaseContext(), this, selectMode, fromShoppingBag, factorPrice);
        addressRecyclerView.setAdapter(adapter);

        if (fromProfile) {
            // The price-plan toast appears only when the screen was opened from the profile and
            // the current branch's plan equals NotificationCard.labelB.
            if (NotificationCard.labelB.equals(AppConstants.currentBranch.getPricePlan())) {
                AndroidUtils.showToast(this, AppConstants.pricePlanBDescription);
            }
        }

        // An empty list hides the RecyclerView and shows the no-address text instead.
        if (addresses.size() == 0) {
            addressRecyclerView.setVisibility(View.GONE);
            noAddressText.setVisibility(View.VISIBLE);
        } else {
            addressRecyclerView.setVisibility(View.VISIBLE);
            noAddressText.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the add button with a one-time explanation; the title and description are fixed
     * text.
     */
    private void showIntroTour() {
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        String title = "افزودن آدرس";
        String description = "از اینجا می توانید آدرسهای تحویل جدید ( منزل، محل کار و...) را اضافه نمایید.";
        TourTarget tourTarget = TourTarget.forView(addFab,
                title,
                description).
                setTextColor(R.color.whiteTextColor).
                setTypeface(fontLight).
                setShadowEnabled(true).
                setBackgroundColor(R.color.TourBack).
                setTargetTransparent(true);

        IntroTour.show(this, tourTarget);
        // Recorded in preferences, so onAddressesLoaded never schedules the tour again.
        new PreferenceStore(getBaseContext()).setAddressTourShown(true);
    }

    private void bindViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        addFab = findViewById(R.id.fabAddress);
        addressRecyclerView = findViewById(R.id.addressRecyclerView);
        addressRecyclerView.setHasFixedSize(true);
        addressRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        noAddressText = findViewById(R.id.txtNoAddress);
        retryButton = findViewById(R.id.ccts_btnRetry);

        wifiIconText = findViewById(R.id.ccts_txtWifiIcon);
        detailsText = findViewById(R.id.ccts_txtDetails);
        descriptionText = findViewById(R.id.ccts_txtDescription);

        // errorLayout is the retry button's parent panel. It is shown offline or after a network
        // error.
        if (retryButton != null) {
            errorLayout = (RelativeLayout) retryButton.getParent();
        }
    }

    /**
     * Posts a "list" action to the endpoint AddAddress uses for saves. Only a checkout caller adds
     * branch_id, and only then does the parser read the gift fields.
     */
    private void loadAddresses() {
        progressDialog.show();
        StringRequest postReq = new StringRequest(StringRequest.Method.POST,
                "https://www.orders.example/v3/address/new",
                this::onAddressesLoaded,
                this::onLoadError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("add_edit_delete", "list");
                if (fromShoppingBag || fromOrderFinalStep) {
                    params.put("branch_id", String.valueOf(AppConstants.currentBranch.getId()));
                }

                return params;
            }
        };

        postReq.setShouldCache(false);
        // Same single-attempt policy as AddAddress: 30-second timeout, no retries.
        postReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(postReq, "user_info");
    }

    /**
     * Runs before bindViews, so it finds the toolbar itself; the extras must already be read,
     * since the title depends on fromProfile.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(fromProfile ? getString(R.string.Addresses) : getString(R.string.ActivitySelectAddress));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

                    if (text.getText().equals(toolbar.getTitle())) {
                        text.setTypeface(titleFont);
                        text.setTextColor(ContextCompat.getColor(getBaseContext(),
                                R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void onAddressesLoaded(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // cancel also dismisses the dialog, so the effect matches the dismiss in onLoadError.
            progressDialog.cancel();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            if (result.getJSONObject(0).getString("error").equals("0")) {
                JSONArray userAddresses = result.getJSONObject(0).getJSONArray("user_address");

                // Rebuilt from scratch. If parsing fails partway, showAddressList is skipped and
                // the previous adapter keeps its own list.
                addresses = new ArrayList<Address>();
                for (int i = 0; i < userAddresses.length(); i++) {
                    Address address = new Address();
                    // ID arrives as a string and is parsed. A non-numeric value, or a missing or
                    // non-numeric field read by getInt or getDouble below, throws into the catch
                    // and shows the retry panel.
                    address.setId(Integer.parseInt(userAddresses.getJSONObject(i).getString("ID")));
                    address.setName(userAddresses.getJSONObject(i).getString("address"));
                    address.setDeliveryId(userAddresses.getJSONObject(i).getInt("delivery_ID"));
                    address.setDeliveryPrice(userAddresses.getJSONObject(i).getInt("price"));
                    address.setLocation(userAddresses.getJSONObject(i).getString("location"));
                    address.setCityId(userAddresses.getJSONObject(i).getInt("city"));
                    address.setLatitude(userAddresses.getJSONObject(i).getDouble("lat"));
                    address.setLongitude(userAddresses.getJSONObject(i).getDouble("lon"));
                    // The gift fields are read only when branch_id was sent; a response without
                    // them would throw here.
                    if (fromShoppingBag || fromOrderFinalStep) {
                        address.setGiftAllowedFrom(userAddresses.getJSONObject(i).getInt("gift_allow_from_toman"));
                        address.setGiftPrice(userAddresses.getJSONObject(i).getInt("price_gift"));
                    }
                    addresses.add(address);
                }

                showAddressList();
                if (!new PreferenceStore(getBaseContext()).isAddressTourShown()) {
                    // Delayed one second so the list and the add button are laid out before the
                    // tour targets the button.
                    new Handler().postDelayed(() -> showIntroTour(), 1000);
                }
            } else {
                // On a server-reported error, the list and adapter stay as they were and only the
                // error_body text is shown.
                AndroidUtils.showToast(getBaseContext(),
                        result.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            onLoadError(new VolleyError(e));
            return;
        }
        // This runs after success and a server error alike; a parse failure shows the retry panel.
        errorLayout.setVisibility(View.GONE);
        addFab.show();
    }

    /**
     * Shows the retry panel and hides the add button, so the user can only retry until a load
     * reaches the success path.
     */
    private void onLoadError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        errorLayout.setVisibility(View.VISIBLE);
        addFab.hide();
    }

    private void onAddFabClick(View v) {
        AddAddress.start(this, false);
    }

    /**
     * Retrying sends a new request even if the device is still offline; a failure then comes back
     * through onLoadError.
     */
    private void onRetryClick(View v) {
        loadAddresses();
    }

    private void applyFonts() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconTypeface = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        wifiIconText.setTypeface(iconTypeface);
        retryButton.setTypeface(fontRegular);
        detailsText.setTypeface(fontRegular);
        descriptionText.setTypeface(fontLight);
        noAddressText.setTypeface(fontRegular);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addresses);

        Bundle bundle = getIntent().getExtras();
        // Reset here, so a screen that cannot load never shows a list left over from an earlier
        // visit.
        addresses = new ArrayList<Address>();

        if (bundle != null) {
            selectMode = bundle.getBoolean("select_address");
            fromShoppingBag = bundle.getBoolean("fromShoppingBag");
            fromOrderFinalStep = bundle.getBoolean("fromOrderFinalStep");
            fromProfile = bundle.getBoolean("fromProfile");
            factorPrice = bundle.getInt("factor_price");
        }

        // Order matters: bindViews assigns the views that applyFonts and the code below use.
        setupToolbar();
        bindViews();
        applyFonts();
        addFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4b3f39")));
        addFab.setOnClickListener(this::onAddFabClick);

        // When offline at start, no request is sent; the panel is shown, and the retry button set
        // below is the way to load.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            loadAddresses();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            addFab.hide();
        }

        retryButton.setOnClickListener(this::onRetryClick);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed so its window is not leaked.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the controller's current-activity reference while this screen is in the
        // background; onResume sets it again.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        // AddAddress sets addressSaved after a save. The list reloads once and the flag is cleared so
        // later resumes do not refetch.
        if (AppConstants.addressSaved) {
            AppConstants.addressSaved = false;
            loadAddresses();
        }
        AppController.setForeground();
        AppController.setCurrentActivity(this);

        super.onResume();
    }
}
