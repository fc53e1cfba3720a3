/*
 * Shows the user's favorite foods by matching the ids stored in the local database against the
 * in-memory FoodsMenu.foods list, alongside a floating cart button whose badge shows the total
 * quantity in the bag. onCreate reads the favorites once, builds a FoodAdapter over the matches,
 * or else shows a no-result panel and hides the button. A local broadcast on favChangedAction,
 * listened for only between onStart and onStop, switches between the list and the empty panel
 * according to its boolean "fav" extra. counterFab, getActivity and updateFabCount are static and
 * public, so they can be used without holding this activity.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.application.AppController;
import com.melnevik.ui.CounterFab;
import com.sinarostami.toolbar.Toolbar;

import app.menu.FoodAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.FavoriteItem;
import app.model.ItemGroup;
import app.storage.AppConstants;
import app.storage.DatabaseHelper;

public class FavoriteFoods extends androidx.appcompat.app.AppCompatActivity implements  Toolbar.OnMenuItemClickListener
{
    /**
     * Used as the IntentFilter action in onStart; the receiver reads a boolean "fav" extra from
     * matching intents, which getBoolean reports as false when it is absent.
     */
    public static String favChangedAction = "com.melnevik.onlineorder.FavoriteFoods.FAV_CHANGED_RECEIVER";

    private Toolbar toolbar;
    private RelativeLayout noResultLayout;

    private TextView noResultIcon;
    private TextView noResultText;
    private TextView gotoMenuText;

    private RecyclerView resultsRecyclerView;
    /**
     * Static so updateFabCount works without an instance; it is reassigned by every initViews call
     * and always refers to the view of the most recently created screen.
     */
    public static CounterFab counterFab;

    private BroadcastReceiver favChangedReceiver;

    @SuppressLint("StaticFieldLeak")
    private static Activity activeInstance;

    private void initViews()
    {
        noResultLayout = findViewById(R.id.noResultLayout);
        noResultIcon = findViewById(R.id.txtNoResultIcon);
        noResultText = findViewById(R.id.txtNoResultText);
        gotoMenuText = findViewById(R.id.txtGotoMenu);
        resultsRecyclerView = findViewById(R.id.searchResultRecyclerView);
        toolbar = findViewById(R.id.toolbar);
        counterFab = findViewById(R.id.counterFab);
    }

    public static Activity getActivity()
    {
        return activeInstance;
    }

    /**
     * Sums quantities, not entries: two bag items with quantities 2 and 3 give 5.
     */
    private static int countCartItems()
    {
        int sum = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++)
        {
            sum += AppConstants.bagItems.get(i).getQuantity();
        }

        return sum;
    }

    private void setupToolbar()
    {
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.Favorites));
        }

        if (toolbar != null)
        {
            for (int i = 0; i < toolbar.getChildCount(); ++i)
            {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView)
                {
                    TextView tv = (TextView) childView;
                    Typeface myTypeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle()))
                    {
                        tv.setTypeface(myTypeface);
                        tv.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void onBackClick(View view)
    {
        // Bound to the go-to-menu text; finishing returns to whatever screen opened this one.
        this.finish();
    }

    private void onCartClick(View view)
    {
        this.startActivity(new Intent(FavoriteFoods.this, ShoppingBag.class));
        // Hides the cart button before finishing, once ShoppingBag is started.
        counterFab.hide();
        this.finish();
    }

    private void setupFab()
    {
        counterFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4b3f39")));
        counterFab.setOnClickListener(this::onCartClick);
    }

    private void applyFonts()
    {
        Typeface mainTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iconsTypeface = Typeface.createFromAsset(getAssets(), "appicons.ttf");

        noResultIcon.setTypeface(iconsTypeface);
        noResultText.setTypeface(mainTypeface);
        gotoMenuText.setTypeface(mainTypeface);
    }

    public static void updateFabCount()
    {
        if (counterFab != null)
        {
            // The size check only turns an empty bag into zero, which the loop would also return.
            counterFab.setCount(AppConstants.bagItems.size() > 0 ? countCartItems() : 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_foods);
        // Set first so getActivity already returns this instance while the rest of onCreate runs.
        activeInstance = this;
        // initViews must come before applyFonts, setupToolbar and setupFab, because all three use
        // the fields it fills.
        initViews();
        applyFonts();
        setupToolbar();
        setupFab();

        //Initialize Broadcast listener
        favChangedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        boolean favExist = bundle.getBoolean("fav");

                        // False hides the cart button along with the list; true shows the list
                        // again but does not show the button again.
                        if (!favExist)
                        {
                            counterFab.hide();
                            noResultLayout.setVisibility(View.VISIBLE);
                            resultsRecyclerView.setVisibility(View.GONE);
                        }
                        else
                        {
                            noResultLayout.setVisibility(View.GONE);
                            resultsRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext());

        List<FavoriteItem> favoriteItems = databaseHelper.getFavorites();
        List<ItemGroup> finalFoodList = new ArrayList<>();

        if (favoriteItems.size() > 0)
        {
            // Results follow the order of the favorites; a favorite whose id matches several menu
            // entries adds each of them, and one absent from FoodsMenu.foods is skipped, so the
            // list can come out empty even when favorites exist.
            for (int i = 0; i < favoriteItems.size(); i++)
            {
                for (int j = 0; j < FoodsMenu.foods.size(); j++)
                {
                    if (FoodsMenu.foods.get(j).getId() == favoriteItems.get(i).getId())
                    {
                        finalFoodList.add(FoodsMenu.foods.get(j));
                    }
                }
            }
        }
        else
        {
            // With no favorites, finalFoodList also stays empty, so the branch further down
            // repeats these same steps.
            noResultLayout.setVisibility(View.VISIBLE);
            counterFab.hide();
        }

        resultsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        resultsRecyclerView.setLayoutManager(mLayoutManager);

        if (finalFoodList.size() > 0)
        {
            FoodAdapter adapter = new FoodAdapter(finalFoodList, getBaseContext(), FavoriteFoods.this);
            resultsRecyclerView.setAdapter(adapter);
            // The badge is set only when matches exist; otherwise the button is hidden and never
            // counted.
            updateFabCount();
        }
        else
        {
            noResultLayout.setVisibility(View.VISIBLE);
            counterFab.hide();
        }

        gotoMenuText.setOnClickListener(this::onBackClick);
    }

    @Override
    protected void onDestroy()
    {
        activeInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (counterFab != null)
            {
                counterFab.hide();
            }
            this.finish();
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(FavoriteFoods.this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (favChangedReceiver != null)
        {
            // Registered in onStart and removed in onStop, so favorite changes broadcast while the
            // screen is stopped are never received.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FavoriteFoods.this).registerReceiver(favChangedReceiver, new IntentFilter(favChangedAction));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (favChangedReceiver != null)
        {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FavoriteFoods.this).unregisterReceiver(favChangedReceiver);
        }
    }
}
