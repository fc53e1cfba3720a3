/*
 * Shows one branch's food menu as tabbed pages. onCreate checks connectivity once. When online it
 * builds the toolbar, status banner, drawer, search view and cart button, then posts a menu
 * request; when offline it shows a screen with a retry action and a Wi-Fi settings action. A good
 * response clears and refills the shared category and food lists, drops empty categories and adds
 * an all-food tab at the end. It then rebuilds the bag from any pending reorder entries, wires the
 * pager and search suggestions, and asks for the active order count. A failed request or parse
 * swaps in an error panel and locks the drawer. onDestroy clears only instance among the static
 * fields.
 */
package com.melnevik.onlineorder;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lapism.searchview.SearchView;
import com.melnevik.application.AppController;
import com.melnevik.ui.CounterFab;
import com.sinarostami.introtour.TourSequence;
import com.sinarostami.introtour.TourTarget;
import com.sinarostami.toolbar.Toolbar;

import search.SuggestionAdapter;
import search.SearchHistory;
import search.SearchItem;

import app.menu.DrawerAdapter;
import app.menu.FoodPagerAdapter;

import app.model.AndroidUtils;
import app.model.Box;
import app.model.Item;
import app.model.ItemGroup;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

import app.fragments.FoodListFragment;

import cache.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Food menu for the branch in AppConstants.currentBranch. The layout is chosen once in onCreate: the
 * online menu, or a no-network screen. Static fields outlive the instance and are read by other
 * screens.
 */
public class FoodsMenu extends androidx.appcompat.app.AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Assigned only in setupDrawerListener, so it is set only on the online path. onBackPressed,
     * the home button and the tour's openDrawer all use it, and all of them open or close the
     * right-hand drawer.
     */
    public static DrawerLayout drawerLayout;
    /**
     * When this is false, onRestart opens order tracking once and sets it back to true. Code in
     * this class only ever assigns true, so a false value has to come from outside.
     */
    public static boolean trackingShown = true;
    /**
     * Passed as the "order_code" extra when onRestart opens order tracking.
     */
    public static String orderCode = "";

    /**
     * Holds the categories in reverse response order, keeps only those with at least one food, and
     * ends with an all-food entry whose id is -1. Tab i shows categories.get(i).
     */
    private List<Item> categories;

    /**
     * Replaced by a new list in each online onCreate, then cleared and refilled on each menu
     * response. It is handed to the pager adapter and read when building the bag and the search
     * suggestions.
     */
    public static List<ItemGroup> foods;

    private TabLayout tabLayout;
    private ViewPager pager;
    private FoodPagerAdapter pagerAdapter;
    private RecyclerView drawerRecycler;

    private SearchView searchView;
    private Toolbar toolbar;

    private SearchHistory searchHistory;
    /**
     * Static so that updateCartCount can set the badge without an instance. The drawer and search
     * listeners hide it while they are open and show it again when they close.
     */
    public static CounterFab cartFab;

    /**
     * Set at the start of onCreate and cleared in onDestroy, so getInstance returns null once the
     * screen is destroyed.
     */
    @SuppressLint("StaticFieldLeak")
    private static FoodsMenu instance;

    @SuppressLint("StaticFieldLeak")
    public static DrawerAdapter drawerAdapter;

    private TextView mealText;
    private TextView mealIcon;
    private LinearLayout mealLayout;
    private TextView statusText;
    private TextView statusIcon;
    private LinearLayout onlineStatusLayout;

    private RelativeLayout errorLayout;
    private Button cctsRetryButton;
    private TextView errorWifiIcon;
    private TextView errorDetails;
    private TextView errorDescription;

    private TextView wifiIcon;
    private TextView wifiDetails;
    private TextView networkSettingText;
    private Button networkRetryButton;

    /**
     * Set to true only after the online layout is built. The home button uses it to open the
     * drawer when online or to close the screen when offline.
     */
    private boolean networkAvailable = false;
    /**
     * Index of the last selected tab. The tab listener compares it with each new selection to
     * decide whether to refresh the page.
     */
    private int currentTab;
    private CoordinatorLayout rootLayout;

    private ProgressDialog progressDialog;
    private ValueAnimator colorAnimation;

    /**
     * Set when reorder entries were turned into bag items, and consumed by setupPager, which then
     * opens the bag.
     */
    private boolean openBagPending = false;

    public static FoodsMenu getInstance() {
        return instance;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onBackPressed() {
        // The drawer is checked first, then the search view, so one back press closes only the
        // topmost overlay.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (searchView != null && searchView.isSearchOpen()) {
            searchView.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before the layout is chosen, so other screens can reach this activity on the offline
        // path too.
        instance = this;

        // This single check decides which layout is inflated for the rest of this instance's life.
        // Retrying means recreating the activity.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            setContentView(R.layout.food_menu);

            setupToolbar();
            // Must run before the font and status steps, because those use the views bound here.
            // It also creates the progress dialog and finds errorLayout.
            bindOnlineViews();
            applyMealFonts();
            updateStatusViews();

            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapse_toolbar);
            if (collapsingToolbarLayout != null) {
                collapsingToolbarLayout.setTitleEnabled(false);
            }

            NetworkImageView backgroundImage = findViewById(R.id.ImgHeader);

            // The header shows the branch's icon URL through the shared image loader.
            backgroundImage.setImageUrl(AppConstants.currentBranch.getIconUrl(), VolleySingleton.getInstance().getImageLoader());

            // The palette comes from a bundled drawable, not from the downloaded header. generate
            // runs in the background and calls applyPaletteColors when it is done.
            androidx.palette.graphics.Palette.from(BitmapFactory.decodeResource(this.getResources(), R.drawable.branchimage))
                    .generate(v -> applyPaletteColors(collapsingToolbarLayout, v));

            networkAvailable = true;

            // Logged-in users get the member menu titles and icons plus their username. Guests get
            // the drawer titles and a null name.
            if (new PreferenceStore(getBaseContext()).isLoggedIn()) {
                drawerAdapter = new DrawerAdapter(AppConstants.menuTitles, AppConstants.menuIcons, getBaseContext(), this,
                        new PreferenceStore(getBaseContext()).getUsername(), 2, Branches.credit, 0);
            } else {
                drawerAdapter = new DrawerAdapter(AppConstants.drawerTitles, AppConstants.drawerIcons, getBaseContext(), this, null, 2, Branches.credit, 0);
            }

            if (AppConstants.discounts != null) {
                // Shows how many discounts are known, but only when the discount list exists.
                drawerAdapter.setDiscountCount(AppConstants.discounts.size());
            }

            if (drawerRecycler != null) {

                drawerRecycler.setHasFixedSize(true);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

                drawerRecycler.setLayoutManager(layoutManager);

                drawerRecycler.setAdapter(drawerAdapter);

            }

            setupDrawerListener();
            setupSearchView();

            // A second check. If the connection dropped after the layout was chosen, the error
            // panel replaces the content and the drawer stays locked closed.
            if (AndroidUtils.isNetworkConnected(getBaseContext())) {
                // The request is only queued here. Its callbacks run later on the main thread
                // after onCreate returns, so the lists and tabLayout assigned below are ready
                // before onFoodsLoaded uses them.
                requestFoodMenu();
            } else {
                rootLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // The error panel's retry sends the menu request again without recreating the
            // activity.
            cctsRetryButton.setOnClickListener(this::onRetryClicked);

            // The bag list starts empty whenever this screen is created online. buildBagItems
            // refills it only when reorderItems is not empty.
            AppConstants.bagItems.clear();

            cartFab.setOnClickListener(this::openShoppingBag);

            // New lists are created, so a foods list left by an earlier instance is replaced
            // rather than cleared.
            categories = new ArrayList<>();
            foods = new ArrayList<>();

            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setTabTextColors(ContextCompat.getColorStateList(getBaseContext(), R.color.colorBlack));

        } else {
            // The offline layout binds only its own four views. The drawer, pager, progress dialog
            // and online views stay unset for this instance.
            setContentView(R.layout.unavailable_network);

            setupToolbar();

            networkAvailable = false;
            bindUnavailableViews();
            applyUnavailableFonts();
            networkSettingText.setOnClickListener(this::openWifiSettings);
            networkRetryButton.setOnClickListener(this::retryConnection);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it is not left attached to a destroyed window. The endlessly
        // repeating animator is cancelled so it stops updating the status icon.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (colorAnimation != null) {
            colorAnimation.cancel();
        }

        instance = null;

        super.onDestroy();
    }

    private void openWifiSettings(android.view.View view) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * When a connection is back, the activity is recreated with the same intent so onCreate picks
     * the online layout. While still offline the tap does nothing.
     */
    private void retryConnection(android.view.View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            finish();
            startActivity(getIntent());
        }
    }

    private void applyPaletteColors(CollapsingToolbarLayout collapsingToolbarLayout, androidx.palette.graphics.Palette palette) {

        // The muted swatch colours the collapsed toolbar and the dark muted swatch colours the
        // status bar. colorPrimary is the fallback when the palette lacks that swatch.
        int backgroundColor = palette.getMutedColor(ContextCompat.getColor(this, R.color.colorPrimary));
        int statusBarColor = palette.getDarkMutedColor(ContextCompat.getColor(this, R.color.colorPrimary));

        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setContentScrimColor(backgroundColor);
            collapsingToolbarLayout.setStatusBarScrimColor(statusBarColor);
        }

    }

    private void onRetryClicked(android.view.View view) {
        requestFoodMenu();
    }

    /**
     * bagDiscount is reset to 0 each time the bag is opened from here.
     */
    private void openShoppingBag(android.view.View view) {
        AppConstants.bagDiscount = 0;
        startActivity(new Intent(getBaseContext(), ShoppingBag.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks the app as backgrounded and clears the current activity. onResume sets both back.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Open order tracking once for an order placed while this screen was in the background
        if (!trackingShown) {
            trackingShown = true;
            Intent intent = new Intent(this, TrackingOrder.class);
            Bundle bundle = new Bundle();
            bundle.putString("order_code", orderCode);
            intent.putExtras(bundle);
            TrackingOrder.launchMode = 1;
            startActivity(intent);
        }

        // drawerAdapter is static, so it may be left over from an earlier instance.
        if (drawerAdapter != null) {
            // Refreshes the active order badge after the screen returns from the background.
            requestActiveOrders();
        }
    }

    @Override
    @SuppressLint({"RtlHardcoded", "NonConstantResourceId"})
    public boolean onMenuItemClick(MenuItem item) {

        // Every item returns true below, so the toolbar treats all clicks as handled, including
        // unknown ids.
        switch (item.getItemId()) {
            case R.id.action_search:
                searchView.open(true);
                break;

            case R.id.action_fav:
                // Favourites need a login. Guests get the register or login dialog instead.
                if (new PreferenceStore(getBaseContext()).isLoggedIn())
                    startActivity(new Intent(this, FavoriteFoods.class));
                else
                    showNotMemberDialog();
                break;

            case android.R.id.home:
                // The drawer opens only on the online layout and only while the error panel is
                // hidden, which means the menu has loaded.
                if (networkAvailable && errorLayout.getVisibility() == android.view.View.GONE) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                if (!networkAvailable) {
                    finish();
                }
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppController.setForeground();
        AppController.setCurrentActivity(this);

        if (pagerAdapter != null) {
            // Setting the adapter again rebuilds the pages from the current lists. Page
            // categories.size() is one past the last category index, and ViewPager clamps such an
            // index to its last page.
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(categories.size());
            pagerAdapter.notifyDataSetChanged();
        }

        // The cast expects the first visible fragment to be a FoodListFragment. Any other visible
        // fragment type throws ClassCastException.
        FoodListFragment currentFragment = (FoodListFragment) getCurrentFragment();

        if (currentFragment != null) {
            // onResume is called directly so the visible list refreshes itself after the pager
            // reset.
            currentFragment.onResume();
        }

        // foodsMenuNameChanged is set elsewhere and consumed once here.
        if (drawerAdapter != null && AppConstants.foodsMenuNameChanged) {
            // The drawer name changes only if a username is stored, but the flag is cleared either
            // way.
            if (new PreferenceStore(getBaseContext()).getUsername() != null) {
                drawerAdapter.setUserName(new PreferenceStore(getBaseContext()).getUsername());
            }
            AppConstants.foodsMenuNameChanged = false;
        }
    }

    public Fragment getCurrentFragment() {
        // Returns the first visible fragment in the fragment manager's order, or null if none is
        // visible.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment frag : fragmentList) {
                if (frag != null && frag.isVisible())
                    return frag;
            }
        }
        return null;
    }

    /**
     * Used by both layouts, so currentBranch must be set before this activity starts. Only the first
     * TextView whose text equals the title is restyled.
     */
    private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(AppConstants.currentBranch.getName());
        }

        if (toolbar != null) {
            // Stops at the first TextView whose text matches the title. Other TextView children
            // keep their style.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                android.view.View child = toolbar.getChildAt(i);

                if (child instanceof TextView) {
                    TextView textView = (TextView) child;

                    Typeface font = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(font);
                        textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void applyMealFonts() {

        // Typefaces are loaded from assets on every call. All views used below must already be
        // bound by bindOnlineViews.
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        mealText.setTypeface(lightFont);
        mealIcon.setTypeface(iconFont);

        statusText.setTypeface(lightFont);
        statusIcon.setTypeface(iconFont);

        errorWifiIcon.setTypeface(iconFont);
        cctsRetryButton.setTypeface(regularFont);
        errorDetails.setTypeface(regularFont);
        errorDescription.setTypeface(lightFont);

    }

    private void updateStatusViews() {

        mealText.setText(AppConstants.currentBranch.getMealTitle());
        mealIcon.setText(AppConstants.currentBranch.getMealIcon());

        // An enabled branch gets the online label and a pulsing icon. Otherwise the meal row is
        // hidden and the offline label is shown.
        if (AppConstants.currentBranch.isEnabled()) {
            statusText.setText(getString(R.string.Online));
            statusIcon.setText(getString(R.string.OnlineStatusIcon));
            onlineStatusLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.online_background));

            Integer colorFrom = getResources().getColor(R.color.onlineBackColor);
            Integer colorTo = getResources().getColor(R.color.whiteTextColor);

            // The icon fades from onlineBackColor to white over 1000 ms and back, forever. One
            // full pulse therefore takes 2000 ms. onDestroy cancels it.
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

            colorAnimation.setDuration(1000);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimation.addUpdateListener(this::onStatusColorAnimated);
            colorAnimation.start();
        } else {
            mealLayout.setVisibility(android.view.View.GONE);

            statusText.setText(getString(R.string.Offline));
            statusIcon.setText(getString(R.string.OnlineStatusIcon));
            onlineStatusLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.meal_background));
        }

    }

    private void onStatusColorAnimated(ValueAnimator valueAnimator) {
        // ArgbEvaluator yields an Integer colour, which is unboxed here and applied to the icon
        // text.
        statusIcon.setTextColor((int) valueAnimator.getAnimatedValue());
    }

    private void setupDrawerListener() {

        // Assigns the static drawerLayout that onFoodsLoaded, onFoodsError, onBackPressed and the
        // home button rely on. It has to run before any menu response arrives.
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(android.view.View drawerView) {
                // Hides the cart button while the drawer covers the screen and shows it again on
                // close. The null check allows for the button not being bound.
                invalidateOptionsMenu();
                if (cartFab != null)
                    cartFab.hide();
            }

            @Override
            public void onDrawerClosed(android.view.View drawerView) {
                invalidateOptionsMenu();
                if (cartFab != null)
                    cartFab.show();
            }

            @Override
            public void onDrawerSlide(android.view.View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }

    private void setupSearchView() {

        // History is created even when the layout has no search view. searchFoods writes to it.
        searchHistory = new SearchHistory(this);

        searchView = findViewById(R.id.searchView);

        if (searchView != null) {
            searchView.setVersion(1001);
            searchView.setVersionMargins(2002);
            searchView.setTheme(3000, true);
            searchView.setHint(R.string.SearchHint);
            searchView.setTextSize(16);
            searchView.setDivider(false);
            searchView.setVoice(false);
            searchView.setAnimationDuration(300);
            searchView.setShadowColor(ContextCompat.getColor(this, R.color.search_shadow_layout));

            Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

            searchView.setTypeface(regularFont);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting closes the search view and opens the results screen for the typed
                    // text.
                    searchView.close(true);
                    searchFoods(query);
                    return true;
                }
            });

            // The cart button hides while search is open and comes back when it closes.
            searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
                @Override
                public void onClose() {
                    if (cartFab != null)
                        cartFab.show();
                }

                @Override
                public void onOpen() {
                    if (cartFab != null)
                        cartFab.hide();
                }
            });
        }

    }

    private void searchFoods(final String query) {

        // The query is stored in history before the results screen starts. The query reaches that
        // screen as the "query" extra.
        searchHistory.add(new SearchItem(query));

        Intent foodsIntent = new Intent(getApplicationContext(), SearchResult.class);

        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        foodsIntent.putExtras(bundle);

        startActivity(foodsIntent);

    }

    private void onSearchItemClick(android.view.View v, int position) {
        searchView.close(false);

        // The clicked row's own text becomes the query, so the position argument is not needed.
        TextView txtView = v.findViewById(R.id.textView_item_text);
        searchFoods(txtView.getText().toString());
    }

    private void applyTabFonts() {

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        // Assumes the TabLayout's first child holds one ViewGroup per tab. Only the TextView
        // children inside each tab are restyled.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                android.view.View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {

                    // Tab text is 25 dp on phones and 28 dp on tablets.
                    float size = 25;

                    ((TextView) tabViewChild).setTypeface(regularFont);

                    if (!AndroidUtils.isTablet(getBaseContext()))
                        size = 25;
                    else
                        size = 28;

                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                }
            }
        }
    }

    // Keeps only the categories that contain at least one food
    private void filterEmptyCategories() {

        List<Item> filteredCategories = new ArrayList<>();

        // Keeps the original order. For example, with categories 10, 20 and 30 and foods tagged
        // only 10 or 30, the result is 10, 30. The break leaves only the innermost loop, and the
        // remaining foods are still scanned.
        for (int i = 0; i < categories.size(); i++) {
            boolean found = false;
            for (int j = 0; j < foods.size(); j++) {
                for (int l = 0; l < foods.get(j).getCategories().size(); l++) {
                    if (categories.get(i).getId() == foods.get(j).getCategories().get(l).getId()) {
                        found = true;
                        break;
                    }
                }
            }
            if (found)
                filteredCategories.add(categories.get(i));
        }
        categories = filteredCategories;
    }

    private void requestFoodMenu() {

        // Needs the dialog from bindOnlineViews, so this runs only on the online layout. The
        // dialog cannot be cancelled, which keeps the user waiting until a callback dismisses it.
        progressDialog.show();

        Request<String> foodMenuRequest = new StringRequest(Request.Method.POST,
                "https://www.orderadmin.example/v2/foodsplus", this::onFoodsLoaded, this::onFoodsError) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // User id and imei are sent only for logged-in users. branchs_ID is always sent,
                // which requires AppConstants.currentBranch to be set.
                if (new PreferenceStore(getBaseContext()).isLoggedIn()) {
                    params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                    params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                }

                // The branch id is always sent, so currentBranch must be set.
                params.put("branchs_ID", String.valueOf(AppConstants.currentBranch.getId()));

                return params;
            }
        };
        foodMenuRequest.setShouldCache(false);
        // Caching is off, so every call reaches the server. The policy allows a 30 s timeout with
        // no retries, so one failure goes straight to onFoodsError.
        foodMenuRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The "req_foodmenu" tag goes to the app-wide queue along with the request.
        AppController.getInstance().addRequest(foodMenuRequest, "req_foodmenu");
    }

    private void onFoodsLoaded(String response) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        JSONObject data;

        // Any parse failure lands in the catch. The lists and tabs have already been cleared and
        // the progress dialog is already dismissed; the error layout is shown as for a failed
        // request.
        try {
            tabLayout.removeAllTabs();

            categories.clear();
            foods.clear();

            data = new JSONObject(response);
            // Expects result[0] to hold the foods array, the categories array and the branch's
            // active order count. A missing key throws and ends in the catch.
            JSONArray result = data.getJSONArray("result");
            JSONArray foodsData = result.getJSONObject(0).getJSONArray("foods");
            JSONArray categoriesData = result.getJSONObject(0).getJSONArray("categories");

            if (drawerAdapter != null) {
                drawerAdapter.setOrderCount(result.getJSONObject(0).getInt("orders_active_in_branchs_count"));
            }

            ItemGroup item;
            Item categoryItem;
            Item catItem;

            // The categories are read from last to first, so a response A, B, C gives tabs C, B, A
            // before filtering.
            for (int i = categoriesData.length() - 1; i >= 0; i--) {
                categoryItem = new Item(categoriesData.getJSONObject(i).getInt("ID"), categoriesData.getJSONObject(i).getString("title_fa"));
                categories.add(categoryItem);
            }

            for (int i = 0; i < foodsData.length(); i++) {

                item = new ItemGroup();
                item.setId(foodsData.getJSONObject(i).getInt("ID"));
                item.setTitle(foodsData.getJSONObject(i).getString("title_fa"));
                item.setSummary(foodsData.getJSONObject(i).getString("description"));
                item.setPrice(foodsData.getJSONObject(i).getInt("price"));
                item.setThumbnailUrl(foodsData.getJSONObject(i).getString("thumbnail"));

                JSONArray categoriesid = foodsData.getJSONObject(i).getJSONArray("categories_ID");

                List<Item> categoryItems = new ArrayList<>();

                for (int j = 0; j < categoriesid.length(); j++) {
                    catItem = new Item();
                    catItem.setId(categoriesid.getJSONObject(j).getInt("ID"));
                    categoryItems.add(catItem);
                }

                item.setCategories(categoryItems);

                item.setFullDescription(foodsData.getJSONObject(i).getString("full_description"));
                item.setFullImageUrl(foodsData.getJSONObject(i).getString("full_img_url"));

                item.setDiscountPercent(foodsData.getJSONObject(i).getInt("food_discount"));
                // The discounted price is derived from the price and discount percent just set, so
                // the setter order matters.
                item.setDiscountedPrice(AndroidUtils.subtractPercent(item.getPrice(), item.getDiscountPercent()));
                // active is read as a string, so only "true" (any case) marks a food active; any
                // other value makes it inactive. special_offer below uses getBoolean, which throws
                // on values that are not boolean.
                item.setActive(Boolean.parseBoolean(foodsData.getJSONObject(i).getString("active")));
                item.setSpecialOffer(foodsData.getJSONObject(i).getBoolean("special_offer"));

                foods.add(item);

            }

            // Filtering runs before any tab is added, so the tabs match the filtered list.
            filterEmptyCategories();

            for (int i = 0; i < categories.size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(categories.get(i).getLabel()));
            }

            // The all-food tab is appended after filtering, so it is never dropped and is always
            // last. For example, C and A plus all-food give three tabs, with all-food at index 2
            // and id -1.
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.allFood)));
            categories.add(new Item(-1, getString(R.string.allFood)));

            applyTabFonts();

            // Pending reorder entries become bag items now, because the bag needs the foods loaded
            // above. The bag itself opens at the end of setupPager.
            if (AppConstants.reorderItems.size() > 0) {
                buildBagItems();
                openBagPending = true;
            }

            setupPager();

            rootLayout.setVisibility(android.view.View.VISIBLE);
            errorLayout.setVisibility(android.view.View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // The tour runs only once per install. It starts after one second because
            // showIntroTour reads the toolbar's measured size.
            if (!new PreferenceStore(getBaseContext()).isMainTourShown()) {
                new Handler().postDelayed(this::showIntroTour, 1000);
            }

            // The active order count is refreshed after every successful load.
            requestActiveOrders();

        } catch (Exception e) {
            onFoodsError(null);
        }
    }

    private void setupPager() {

        // Starts at the last tab, the all-food tab. With three entries, currentTab is 2.
        currentTab = categories.size() - 1;

        // The adapter is created on the first load only, with the lists as they are at that
        // moment.
        if (pagerAdapter == null)
            pagerAdapter = new FoodPagerAdapter(getSupportFragmentManager(), categories, foods, getBaseContext());

        // The pager and its listeners are wired once, so repeated loads do not stack duplicate
        // listeners.
        if (pager == null) {
            pager = findViewById(R.id.myPager);
            pager.setWillNotCacheDrawing(true);
            pager.setDrawingCacheEnabled(true);
            // Swiping the pager moves the tab indicator; the tab listener below moves the pager.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                    int selectedTab = tab.getPosition();
                    // Example: moving from tab 3 to tab 2 gives step 1, so the page is refreshed.
                    // Jumping from 3 to 0 gives step 3, so there is no refresh. currentTab becomes
                    // the selected tab either way.
                    int step = Math.abs(selectedTab - currentTab);
                    Fragment fragment = ((FoodPagerAdapter) pager.getAdapter()).getCachedFragment(tab.getPosition());

                    // Refresh the page only when moving to a neighbouring tab
                    if (step == 1 && fragment != null) {
                        fragment.onResume();
                    }
                    currentTab = tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

            });

            pager.setAdapter(pagerAdapter);
        }

        // Asks for page categories.size(), which ViewPager clamps to its last page, the all-food
        // page.
        pager.setCurrentItem(categories.size());

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Suggestions are every food title from this load, rebuilt on each reload. Duplicate
        // titles appear twice.
        List<SearchItem> historySearch = new ArrayList<>();

        for (int i = 0; i < foods.size(); i++) {
            historySearch.add(new SearchItem(foods.get(i).getTitle()));
        }

        SuggestionAdapter adapter = new SuggestionAdapter(this, historySearch);
        adapter.setOnItemClickListener((v, position) -> onSearchItemClick(v, position));
        searchView.setAdapter(adapter);

        // This is consumed once. Clearing reorderItems stops a later reload from reopening the
        // bag.
        if (openBagPending) {
            openBagPending = false;
            AppConstants.bagDiscount = 0;
            AppConstants.reorderItems.clear();
            startActivity(new Intent(getBaseContext(), ShoppingBag.class));
        }
    }

    private void onFoodsError(VolleyError error) {
        // Also called with null when parsing fails, so the error argument is never read here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The content is hidden, the drawer is locked and the retry panel is shown. The panel's
        // retry calls requestFoodMenu again.
        rootLayout.setVisibility(android.view.View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        errorLayout.setVisibility(android.view.View.VISIBLE);
    }

    private void applyUnavailableFonts() {

        // Only the four views bound by bindUnavailableViews are styled. The wifi icon text is set
        // here as well.
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        wifiIcon.setTypeface(iconFont);
        wifiDetails.setTypeface(mediumFont);
        networkSettingText.setTypeface(lightFont);
        networkRetryButton.setTypeface(regularFont);
        wifiIcon.setText(getString(R.string.wifiIcon));
    }

    /**
     * Rebuilds the bag from reorderItems against the freshly loaded menu. Entries whose food is
     * missing or inactive are dropped without notice. Price, discount and summary come from the
     * current menu; only the count comes from the pending entry. A food listed twice in
     * reorderItems yields two Box entries.
     */
    private void buildBagItems() {

        AppConstants.bagItems.clear();

        for (int k = 0; k < AppConstants.reorderItems.size(); k++) {

            for (int j = 0; j < foods.size(); j++) {

                // For example, an entry for food 7 with quantity 2 and an active food 7 in the
                // menu yields one Box with quantity 2 and food 7's current price and discount. The
                // inner loop keeps scanning after a match.
                if (AppConstants.reorderItems.get(k).getFoodId() == foods.get(j).getId() && foods.get(j).isActive()) {
                    Box itm = new Box();

                    itm.setFoodId(foods.get(j).getId());
                    itm.setName(foods.get(j).getTitle());
                    itm.setQuantity(AppConstants.reorderItems.get(k).getQuantity());
                    itm.setPrice(foods.get(j).getPrice());
                    itm.setDiscountPercent(foods.get(j).getDiscountPercent());
                    itm.setSubtitle(foods.get(j).getSummary());

                    AppConstants.bagItems.add(itm);
                }

            }
        }

    }

    private void bindOnlineViews() {

        // The dialog exists only on the online layout, which is why requestFoodMenu is reached
        // only from there.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        mealLayout = findViewById(R.id.mealLayout);
        onlineStatusLayout = findViewById(R.id.onlineStatusLayout);
        mealText = findViewById(R.id.txtMeal);
        mealIcon = findViewById(R.id.txtMealIcon);
        statusText = findViewById(R.id.txtStatus);
        statusIcon = findViewById(R.id.txtStatusIcon);

        cartFab = findViewById(R.id.counterFab);
        // The cart button gets a fixed colour tint regardless of the palette result.
        cartFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4b3f39")));
        drawerRecycler = findViewById(R.id.drawerRecyclerView);
        rootLayout = findViewById(R.id.rootLayout);
        cctsRetryButton = findViewById(R.id.ccts_btnRetry);
        errorWifiIcon = findViewById(R.id.ccts_txtWifiIcon);
        errorDetails = findViewById(R.id.ccts_txtDetails);
        errorDescription = findViewById(R.id.ccts_txtDescription);

        if (cctsRetryButton != null) {
            // The error panel is found as the retry button's parent, and that parent must be a
            // RelativeLayout or the cast throws. Without the button, errorLayout stays null.
            errorLayout = (RelativeLayout) cctsRetryButton.getParent();
        }

    }

    private void bindUnavailableViews() {

        wifiIcon = findViewById(R.id.txtWifiIcon);
        networkSettingText = findViewById(R.id.txtNetworkSetting);
        wifiDetails = findViewById(R.id.txtDetails);
        networkRetryButton = findViewById(R.id.btnRetry);

    }

    private void requestActiveOrders() {

        Request<String> activeOrdersRequest = new StringRequest(Request.Method.POST,
                "https://www.orderadmin.example/v2/branchs", response -> updateActiveOrderCount(response), error -> ignoreBranchesError(error)) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // These values are sent whether or not the user is logged in. They come from
                // stored preferences and the app's version code.
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));
                params.put("a_token", new PreferenceStore(FoodsMenu.this).getFcmToken());

                return params;
            }
        };

        activeOrdersRequest.setShouldCache(false);
        // Caching is off. The policy allows a 30 s timeout with up to 10 retries, and the request
        // goes out under the "update_active_order" tag.
        activeOrdersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(activeOrdersRequest, "update_active_order");
    }

    /**
     * Static, so the callback holds no reference to the activity. It updates this screen's drawer
     * adapter and the Branches drawer adapter, whichever exist.
     */
    private static void updateActiveOrderCount(String response) {

        JSONObject data;

        try {
            data = new JSONObject(response);

            JSONArray result = data.getJSONArray("result");

            // The count is applied only when the error field equals "0". Any parse exception is
            // swallowed, and the badges keep their old values.
            if (result.getJSONObject(0).getString("error").equals("0")) {

                if (drawerAdapter != null)
                    drawerAdapter.setOrderCount(result.getJSONObject(0).getInt("orders_active_count"));

                if (Branches.drawerAdapter != null)
                    Branches.drawerAdapter.setOrderCount(result.getJSONObject(0).getInt("orders_active_count"));
            }

        } catch (Exception e) {

        }
    }

    /**
     * Errors are dropped, and the order badges keep their previous values.
     */
    private static void ignoreBranchesError(VolleyError error) {

    }

    /**
     * The badge shows the sum of all bag quantities, for example 5 for items with quantities 2 and
     * 3, and 0 for an empty bag. Nothing happens while cartFab is null.
     */
    public static void updateCartCount() {
        if (cartFab != null) {
            int bagCount = 0;
            if (AppConstants.bagItems.size() > 0) {
                bagCount = sumBagCount();
                cartFab.setCount(bagCount);
            } else {
                cartFab.setCount(bagCount);
            }
        }
    }

    private static int sumBagCount() {
        int bagCount = 0;

        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            bagCount = bagCount + AppConstants.bagItems.get(i).getQuantity();
        }

        return bagCount;
    }

    private void showNotMemberDialog() {

        // The confirm button leads to registration and the cancel button leads to login. Tapping
        // outside just closes the dialog.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtTitle.setTypeface(regularFont);
        btnConfirm.setTypeface(mediumFont);
        btnCancel.setTypeface(mediumFont);
        txtHeader.setTypeface(mediumFont);

        btnConfirm.setText(getString(R.string.ActivityRegisterUser));
        btnCancel.setText(getString(R.string.ActivityLogin));
        txtHeader.setText(getString(R.string.NotMemberTitle));
        txtTitle.setText(getString(R.string.NotMemberDescription));

        btnConfirm.setOnClickListener((View v) -> goToRegister(dialog, v));

        btnCancel.setOnClickListener((View v) -> goToLogin(dialog, v));

        dialog.show();
    }

    private void goToRegister(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Registration starts first. Then this screen and the branches screen are finished if they
        // are alive, so going back does not return to them.
        startActivity(new Intent(this, RegisterWizard.class));

        if (FoodsMenu.getInstance() != null) {
            FoodsMenu.getInstance().finish();
        }
        if (Branches.getInstance() != null) {
            Branches.getInstance().finish();
        }
    }

    private void goToLogin(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Same order as goToRegister, but it opens the login screen.
        startActivity(new Intent(this, Login.class));

        if (FoodsMenu.getInstance() != null) {
            FoodsMenu.getInstance().finish();
        }
        if (Branches.getInstance() != null) {
            Branches.getInstance().finish();
        }
    }

    private void showIntroTour() {

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        TourSequence introTour = new TourSequence(this);

        introTour.setCancelable(true);

        int toolbarWidth = toolbar.getWidth();
        int toolbarHeight = toolbar.getHeight();

        // Aims at the middle of a toolbar-high square at the toolbar's right end. For example, a
        // width of 1080 and a height of 168 give x = 996 and y = 168.
        int x = toolbarWidth - (toolbarHeight / 2);

        Point point = new Point(x, toolbarHeight);

        Rect rect = new Rect();

        // An empty Rect moved to that point gives a zero-size target at the toolbar's bottom edge,
        // where the drawer hint is anchored.
        rect.offset(point.x, point.y);

        // The four targets get ids 1 to 4 and are shown in the order passed to setTargets: search,
        // favourites, bag, then drawer.
        TourTarget searchTour = TourTarget.forView(findViewById(R.id.action_search),
                "جستجو",
                "با این گزینه  می توانید در تمامی غذاهای هر شعبه جستجو کنید."
        ).setTextColor(R.color.whiteTextColor).setTypeface(lightFont).setShadowEnabled(true).setBackgroundColor(R.color.TourBack).setTargetTransparent(true).setShadowEnabled(true).setId(1);

        TourTarget favoriteTour = TourTarget.forView(findViewById(R.id.action_fav),
                "محبوب های من",
                "با این گزینه میتوانید به لیست غذاهای محبوب خود دسترسی داشته باشید.").setTextColor(R.color.whiteTextColor).setTypeface(lightFont).setShadowEnabled(true).setBackgroundColor(R.color.TourBack).setTargetTransparent(true).setShadowEnabled(true).setId(2);

        TourTarget bagTour = TourTarget.forView(cartFab,
                "سبد خرید",
                "همه غذاهایی که می خواهید سفارش دهید وارد سبد خریدتان می شوند، این قسمت شما را وارد سبد خریدتان در همان شعبه می کند.")
                .setTextColor(R.color.whiteTextColor).setTypeface(lightFont).setShadowEnabled(true)
                .setBackgroundColor(R.color.TourBack).setTargetTransparent(true).setShadowEnabled(true).setId(3);

        TourTarget drawerTour = TourTarget.forBounds(rect, "منوی دسترسی",
                "مواردی مثل پیشینه سفارشات، تخفیفات شما، مدیریت آدرسها و مشخصات و رویدادها از این منو در دسترس هستند.")
                .setTextColor(R.color.whiteTextColor).setTypeface(lightFont).setShadowEnabled(true)
                .setBackgroundColor(R.color.TourBack).setTargetTransparent(true).setShadowEnabled(true).setId(4);

        introTour.setTargets(searchTour, favoriteTour, bagTour, drawerTour);

        introTour.setListener(new TourSequence.Listener() {
            @Override
            public void onFinished() {
                // After the last step, the drawer opens 500 ms later to show what the final step
                // described.
                new Handler().postDelayed(() -> openDrawer(), 500);
            }

            @Override
            public void onCanceled(TourTarget currentInfoPage) {

            }

            @Override
            public void onStep(TourTarget currentInfoPage, boolean goingBack) {

            }

            @SuppressLint("RtlHardcoded")
            private static void openDrawer() {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        introTour.start();

        // The flag is stored as soon as the tour starts, so a cancelled tour is not shown again.
        new PreferenceStore(getBaseContext()).setMainTourShown(true);

    }
}
