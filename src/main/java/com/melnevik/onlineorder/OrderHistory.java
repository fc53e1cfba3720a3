/*
 * Shows a signed-in user's orders in two tabs, finished and active, loaded from a server by a
 * single POST request. onCreate picks a layout by connectivity. When online, it builds the views,
 * fonts and toolbar, and fetchOrderHistory sends the request. onOrdersLoaded sorts the returned
 * orders by step into two shared lists, and setupViewPager then wires the tabs and pager to them.
 * Failed or unreadable responses go to onOrdersError, which swaps in an error layout whose retry
 * button fetches again. When offline, a network screen is shown whose retry restarts the activity
 * once a connection exists. An order-update receiver is registered only between onStart and
 * onStop.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.menu.OrderPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.AndroidUtils;
import app.model.OrderItem;

import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

public class OrderHistory extends androidx.appcompat.app.AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Set in onCreate and cleared in onDestroy of that same instance. getInstance returns null
     * when no instance is between the two.
     */
    @SuppressLint("StaticFieldLeak")
    private static OrderHistory instance;
    /**
     * Created only on the online path of onCreate and later cleared and refilled in place, never
     * replaced, so every caller sees the same two list objects.
     */
    private List<OrderItem> activeOrderItemList;
    private List<OrderItem> historyOrderItemList;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private OrderPagerAdapter adapter;
    private ProgressDialog progressDialog;
    private RelativeLayout errorLayout;
    private RelativeLayout mainLayout;

    /**
     * Views of the error panel inside the online layout; they stay null when the offline layout is
     * shown.
     */
    private TextView wifiIconTextMain, detailsTextMain, descriptionTV;
    private Button retryBtnMain;

    /**
     * Views of the offline layout; they are set only when onCreate found no network.
     */
    private TextView signalIconTV,settingTV,txtDetails;
    private Button retryBtn;
    private BroadcastReceiver orderReceiver;

    /**
     * Must run after setContentView(R.layout.order_history). The error panel is found through the
     * retry button's parent, so errorLayout stays null if that button is absent.
     */
    private void initMainViews(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        mainLayout = findViewById(R.id.mainLayout);
        //error views
        retryBtnMain = findViewById(R.id.ccts_btnRetry);
        wifiIconTextMain = findViewById(R.id.ccts_txtWifiIcon);
        detailsTextMain = findViewById(R.id.ccts_txtDetails);
        descriptionTV = findViewById(R.id.ccts_txtDescription);

        if(retryBtnMain != null) {
            errorLayout = (RelativeLayout) retryBtnMain.getParent();
        }
    }
    private void initOfflineViews(){
        signalIconTV = findViewById(R.id.txtWifiIcon);
        settingTV = findViewById(R.id.txtNetworkSetting);
        txtDetails = findViewById(R.id.txtDetails);
        retryBtn = findViewById(R.id.btnRetry);
    }

    public static OrderHistory getInstance() {
        return instance;
    }

    /**
     * The progress dialog shown here cannot be cancelled by the user; it is dismissed only in
     * onOrdersLoaded, onOrdersError or onDestroy.
     */
    private void fetchOrderHistory() {
        progressDialog.show();
        String url = "https://www.foodorders.example/v2/orders/list";
        StringRequest ordersRequest = new StringRequest(Request.Method.POST, url,
                response -> onOrdersLoaded(response), error -> onOrdersError(error)){

            // Volley calls this when it builds the request body, so the user id and IMEI are read
            // from PreferenceStore at send time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code",new PreferenceStore(getBaseContext()).getImei());
                return params;
            }
        };
        // Each fetch bypasses the response cache and waits up to 30000 ms with zero retries, so a
        // single timeout goes straight to onOrdersError.
        ordersRequest.setShouldCache(false);
        ordersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(ordersRequest,"get_order_history");
    }

    /**
     * The toolbar's title TextView is found by comparing each TextView child's text with
     * toolbar.getTitle(). Only the first match gets the font and white colour; the loop stops
     * there.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar!=null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityOrderHistory));
        }

        if(toolbar!= null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView title = ((TextView) view);
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (title.getText().equals(toolbar.getTitle())) {
                        title.setTypeface(titleFont);
                        title.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both lists are cleared before parsing. A response whose first "result" entry has error "0"
     * fills them. Any other error value shows its error_body as a toast and leaves both lists
     * empty without rebuilding the pager.
     */
    private void onOrdersLoaded(String response) {
        if (progressDialog!= null && progressDialog.isShowing())
            progressDialog.dismiss();
        try {
            activeOrderItemList.clear();
            historyOrderItemList.clear();
            JSONArray resultArray = new JSONObject(response).getJSONArray("result");
            // An empty "result" array makes getJSONObject(0) throw, which lands in the catch
            // below.
            if(resultArray.getJSONObject(0).getString("error").equals("0")){

                JSONArray data = resultArray.getJSONObject(0).getJSONArray("orders");
                for (int index = 0; index < data.length(); index++) {
                    OrderItem order = new OrderItem();
                    // A non-numeric users_orders_ID or step string makes parseInt throw, so one
                    // bad order fails the whole response.
                    order.setId(Integer.parseInt(data.getJSONObject(index).getString("users_orders_ID")));
                    order.setBranchName(data.getJSONObject(index).getString("branchs_title_fa"));
                    order.setDescription(data.getJSONObject(index).getString("foods_text"));
                    order.setDate(data.getJSONObject(index).getString("created_at"));
                    order.setPrice(data.getJSONObject(index).getString("price_payable"));
                    List<OrderItem> currentList;
                    // For example, step "105" puts the order in the history list with active
                    // false, and step "102" puts it in the active list with active true.
                    int step = Integer.parseInt(data.getJSONObject(index).getString("step"));
                    // orders in steps 105, 103 and 301 belong to the history list
                    if (step == 105 || step == 103 
                                    || step == 301 ) {
                        currentList = historyOrderItemList;
                        order.setActive(false);
                    } else {
                        currentList = activeOrderItemList;
                        order.setActive(true);
                    }
                    currentList.add(order);
                }
                // Called only after every order has been sorted, so the tab counts and the initial
                // page reflect the full response.
                setupViewPager();

            } else {
                if (progressDialog!= null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AndroidUtils.showToast(getBaseContext(),resultArray.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            // A response that cannot be read shows the error layout, as a failed request does.
            onOrdersError(null);
            return;
        }
        // Runs after success and server error alike, so the main layout is shown whenever a
        // readable response arrives.
        mainLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * The error argument is not read, which lets the parse failure path pass null.
     */
    private void onOrdersError(VolleyError error) {
        if (progressDialog!= null && progressDialog.isShowing())
            progressDialog.dismiss();
        mainLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View v) {
        fetchOrderHistory();
    }

    private void onWifiSettingsClick(View view) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * When connected, the activity restarts with its own launch intent so onCreate can take the
     * online path. When still offline, the click does nothing.
     */
    private void onNetworkRetryClick(View view) {
        if(AndroidUtils.isNetworkConnected(getBaseContext())) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * The adapter, tabs and pager are built on the first call only; later calls, after a retry,
     * find the fields set and only choose the page.
     */
    private void setupViewPager() {
        if (adapter == null)
            adapter = new OrderPagerAdapter(getSupportFragmentManager(), activeOrderItemList, historyOrderItemList, getBaseContext());

        if(tabLayout == null) {
            tabLayout = findViewById(R.id.tab_layout);

            if(tabLayout != null) {
                // Adds exactly two tabs: index 0 uses the NoneActiveOrder title and index 1 the
                // active title, which includes the active count when it is above zero.
                tabLayout.removeAllTabs();
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.NoneActiveOrder)));
                if (activeOrderItemList.size() > 0)
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ActiveOrderWithNum, String.valueOf(activeOrderItemList.size()))));
                else
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ActiveOrder)));

                styleTabs();
            }
        }

        if(viewPager == null) {
            viewPager = findViewById(R.id.myPager);

            if (viewPager != null) {
                viewPager.setWillNotCacheDrawing(true);
                viewPager.setDrawingCacheEnabled(false);
                // Swipes move the selected tab through this listener, and the tab listener below
                // moves the pager on taps, keeping both in step.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }
                });
                viewPager.setAdapter(adapter);
            }
        }
        // For example, with 2 active and 5 finished orders page 1 opens; with 0 active and 3
        // finished page 0 opens; with both lists empty page 1 opens.
        if (activeOrderItemList.size()>0 || historyOrderItemList.size()<=0)
            viewPager.setCurrentItem(1);
        else
            viewPager.setCurrentItem(0);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * Fonts are loaded from assets on every call; the main layout's error panel views must already
     * be found by initMainViews.
     */
    private void applyMainTypefaces() {
        Typeface regularFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont =
                Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        wifiIconTextMain.setTypeface(iconFont);
        retryBtnMain.setTypeface(regularFont);

        detailsTextMain.setTypeface(regularFont);
        descriptionTV.setTypeface(lightFont);
    }

    /**
     * Relies on the first child of the TabLayout being a ViewGroup that holds one ViewGroup per
     * tab. Every TextView inside each tab gets the medium font, primary colour and 22dip size.
     */
    private void styleTabs() {
        Typeface mediumFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(mediumFont);
                    ((TextView) tabViewChild).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PrimaryTextColor));
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
                }
            }
        }
    }
    /**
     * Requires initOfflineViews to have run, since all four offline views are used directly.
     */
    private void applyOfflineTypefaces() {
        Typeface regularFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont =
                Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        Typeface mediumFont =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        signalIconTV.setTypeface(iconFont);
        settingTV.setTypeface(lightFont);
        txtDetails.setTypeface(mediumFont);
        retryBtn.setTypeface(regularFont);
        signalIconTV.setText(getString(R.string.wifiIcon));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The layout, views and listeners all depend on this check. Offline, the order lists and
        // receiver are never created.
        if(AndroidUtils.isNetworkConnected(getBaseContext())) {
            setContentView(R.layout.order_history);
            initMainViews();
            applyMainTypefaces();
            setupToolbar();

            activeOrderItemList = new ArrayList<>();
            historyOrderItemList = new ArrayList<>();

            if(AndroidUtils.isNetworkConnected(getBaseContext()))
                fetchOrderHistory();
            else {
                mainLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
            // Retry repeats only the request; views, lists and adapter from this onCreate are
            // reused.
            retryBtnMain.setOnClickListener(v -> onRetryClick(v));
            orderReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Extras are read only when present. Bundle.getInt yields 0 for a missing key,
                    // so an absent order_id compares as id 0.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int orderId = bundle.getInt("order_id");
                        int orderStatus = bundle.getInt("order_step");
                        // looks for the active order that reached a final step
                        for (int index = 0; index < activeOrderItemList.size(); index++) {
                            if (orderId == activeOrderItemList.get(index).getId() &&
                                    (orderStatus == 103 || orderStatus == 301 || orderStatus == 105)) {
                                break;
                            }
                        }
                    }
                }
            };
        } else {
            setContentView(R.layout.unavailable_network);
            initOfflineViews();
            applyOfflineTypefaces();

            settingTV.setOnClickListener(v -> onWifiSettingsClick(v));
            retryBtn.setOnClickListener(v -> onNetworkRetryClick(v));
        }

    }

    @Override
    protected void onDestroy() {
        try {
            if (progressDialog!= null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Cleared before super.onDestroy, unless a newer instance (a restart from the offline
            // layout) has already taken its place. Any exception from the dismiss is swallowed, so
            // destruction still completes.
            if (instance == this)
                instance = null;
        } catch (Exception e) {
        }
        // Called after the dialog is dismissed, so the window it belongs to still exists while it
        // closes.
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // AppController is told the app went to the background and that no activity is current;
        // onResume reverses both.
        super.onPause();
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
    protected void onStart() {
        super.onStart();
        // The receiver exists only on the online path. It listens through LocalBroadcastManager
        // for the ORDER_NOTIFY action while the activity is started.
        if (orderReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(orderReceiver, new IntentFilter("com.melnevik.network.NotificationService.ORDER_NOTIFY"));
    }

    @Override
    protected void onStop() {
        // Unregisters with the same null check as onStart, so registration and unregistration
        // always come in pairs.
        super.onStop();
        if (orderReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(orderReceiver);
    }
}
