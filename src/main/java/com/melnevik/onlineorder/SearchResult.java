/*
 * Searches the in-memory food list for titles that contain a query and shows the matches in a
 * list, or shows a no-result panel when nothing matches. The first query arrives as the "query"
 * intent extra and is filtered once in onCreate. Later queries come from a search-view submit or a
 * suggestion tap and go through performSearch, which logs the query, retitles the toolbar, refills
 * the results and rebuilds the adapter. The cart button's badge is shared through the static
 * cartFab, which updateCartCount refreshes from AppConstants.bagItems; onDestroy clears it only
 * when it still points to this screen's button.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;
import com.melnevik.application.AppController;
import com.melnevik.ui.CounterFab;
import com.sinarostami.toolbar.Toolbar;

import app.base.BaseActivity;

import search.SearchHistory;
import search.SearchItem;
import search.SuggestionAdapter;

import app.menu.FoodAdapter;

import app.storage.AppConstants;

import java.util.ArrayList;
import java.util.List;

import app.model.ItemGroup;

public class SearchResult extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Matches for the current query. filterFoods only appends to this list, so it must be emptied
     * before a new search.
     */
    private List<ItemGroup> results;
    private FoodAdapter adapter;
    private RecyclerView resultRecycler;
    @SuppressLint("StaticFieldLeak")
    private Toolbar toolbar;
    private String query;
    private SearchView searchView;
    private RelativeLayout noResultLayout;
    private TextView noResultText, noResultIcon, gotoMenuText;
    /**
     * Created in setupSearchView, so performSearch must not run before that call.
     */
    private SearchHistory searchLogger;
    /**
     * Static so updateCartCount can be called from other screens. It holds the fab of the most
     * recently created SearchResult until that screen is destroyed.
     */
    public static CounterFab cartFab;

    private void initViews() {
        results = new ArrayList<>();
        noResultIcon = findViewById(R.id.txtNoResultIcon);
        noResultText = findViewById(R.id.txtNoResultText);
        gotoMenuText = findViewById(R.id.txtGotoMenu);
        resultRecycler = findViewById(R.id.searchResultRecyclerView);
        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searchView);
        cartFab = findViewById(R.id.counterFab);
    }

    /**
     * The list is cleared before filterFoods because filterFoods appends. A fresh FoodAdapter is
     * built and set on the recycler for every non-empty set of matches.
     */
    private void performSearch(String query) {
        this.query = query;
        searchLogger.add(new SearchItem(query));
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.ActivitySearchResult, this.query));
        }
        if (results != null && results.size() > 0) {
            results.clear();
        }
        filterFoods();
        if (results != null && results.size() > 0) {
            noResultLayout.setVisibility(View.GONE);
            adapter = new FoodAdapter(results, getBaseContext(), SearchResult.this);
            resultRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums quantities, not entries: two bag entries with quantities 2 and 3 give 5, not 2.
     */
    private static int countCartItems() {
        int count = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            count += AppConstants.bagItems.get(i).getQuantity();
        }
        return count;
    }

    /**
     * Sets the title first, then scans the toolbar's children for the TextView whose text equals
     * that title. It gives that view the app font and white text, stopping at the first match; if
     * no child matches, the title keeps its default look.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivitySearchResult, query));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(typeface);
                        textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Opens the shopping bag, hides the fab and finishes this screen, so back from the bag does
     * not return here.
     */
    private void onCartClick(View v) {
        startActivity(new Intent(SearchResult.this, ShoppingBag.class));
        cartFab.hide();
        finish();
    }

    /**
     * The new query is read from the tapped row's text view rather than looked up by position, so
     * it is exactly what the row displays.
     */
    private void onSuggestionClick(View view, int position) {
        searchView.close(false);
        TextView textView = view.findViewById(R.id.textView_item_text);
        performSearch(textView.getText().toString());
    }

    /**
     * Case-sensitive substring match on each food title: the query "ab" matches "kabab" but not
     * "Abc". It reads the query field, so that field must be set before the call.
     */
    private void filterFoods() {
        for (int i = 0; i < FoodsMenu.foods.size(); i++) {
            if (FoodsMenu.foods.get(i).getTitle().contains(query)) {
                results.add(FoodsMenu.foods.get(i));
            }
        }
    }

    /**
     * A click goes to onCartClick, which opens the shopping bag.
     */
    private void setupCartFab() {
        cartFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4b3f39")));
        cartFab.setOnClickListener(this::onCartClick);
    }

    private void applyFonts() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iconTypeface = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        noResultIcon.setTypeface(iconTypeface);
        noResultText.setTypeface(typeface);
        gotoMenuText.setTypeface(typeface);
    }

    /**
     * Styles the search view and wires its events: submitting closes the view and reruns
     * performSearch. Opening hides the cart fab and slides the toolbar up, and closing reverses
     * both. Suggestions are one SearchItem per food title, in menu order, with duplicates kept.
     */
    private void setupSearchView() {
        // Created even when searchView is null, because performSearch uses it on every search.
        searchLogger = new SearchHistory(this);
        if (searchView != null) {
            searchView.setVersion(1001);
            searchView.setVersionMargins(2002);
            searchView.setTheme(3000, true);
            searchView.setHint(R.string.SearchHint);
            searchView.setTextSize(16);
            searchView.setDivider(false);
            searchView.setVoice(false);
            searchView.setAnimationDuration(300);
            searchView.setShadowColor(ContextCompat.getColor(SearchResult.this, R.color.search_shadow_layout));
            Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
            searchView.setTypeface(typeface);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.close(true);
                    performSearch(query);
                    return true;
                }
            });
            searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
                @Override
                public void onClose() {
                    if (cartFab != null) {
                        cartFab.show();
                    }
                    if (toolbar != null) {
                        toolbar.animate().translationY(0f).setInterpolator(new DecelerateInterpolator()).start();
                    }
                }

                @Override
                public void onOpen() {
                    if (cartFab != null) {
                        cartFab.hide();
                    }
                    if (toolbar != null) {
                        // Shifts the toolbar up by its bottom coordinate. When it sits at the top
                        // of its parent, this moves it fully out of view.
                        toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                    }
                }
            });
            List<SearchItem> suggestionList = new ArrayList<>();
            for (int i = 0; i < FoodsMenu.foods.size(); i++) {
                SearchItem item = new SearchItem(FoodsMenu.foods.get(i).getTitle());
                suggestionList.add(item);
            }
            SuggestionAdapter suggestionAdapter = new SuggestionAdapter(SearchResult.this, suggestionList);
            suggestionAdapter.setOnItemClickListener(this::onSuggestionClick);
            searchView.setAdapter(suggestionAdapter);
        }
    }

    /**
     * No-op until onCreate has assigned cartFab. An empty bagItems list gives 0 either way.
     */
    public static void updateCartCount() {
        if (cartFab != null) {
            cartFab.setCount(AppConstants.bagItems.size() > 0 ? countCartItems() : 0);
        }
    }

    @Override
    public void onBackPressed() {
        // When isSearchOpen() reports true, the back press goes to the search view and the activity stays
        // open.
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The first query is filtered here directly rather than through performSearch, so it is
        // not added to the search history. The views must be found before fonts, toolbar setup and
        // the fab use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        noResultLayout = findViewById(R.id.noResultLayout);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            query = bundle.getString("query");
        }
        initViews();
        applyFonts();
        setupToolbar();
        filterFoods();
        setupSearchView();
        setupCartFab();
        resultRecycler.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        resultRecycler.setLayoutManager(mLayoutManager);
        if (results != null && results.size() > 0) {
            adapter = new FoodAdapter(results, getBaseContext(), SearchResult.this);
            resultRecycler.setAdapter(adapter);
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
            // Only this first-load path hides the fab when nothing matches; performSearch leaves
            // the fab as it is.
            cartFab.hide();
        }
        // Sets the badge from the bag as it stands when the screen opens.
        updateCartCount();
        gotoMenuText.setOnClickListener(this::onCloseClick);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (cartFab != null) {
                    cartFab.hide();
                }
                finish();
                break;
            case R.id.action_search:
                searchView.open(true);
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as backgrounded and clears the current activity; onResume sets both back.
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
        // Compares by reference, so a newer SearchResult that has since replaced cartFab keeps its
        // own button.
        if (cartFab == findViewById(R.id.counterFab))
            cartFab = null;
        super.onDestroy();
    }
}
