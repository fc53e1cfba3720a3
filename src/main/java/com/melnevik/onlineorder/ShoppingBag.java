/*
 * Shows the bag held in AppConstants.bagItems for AppConstants.currentBranch, either as an
 * itemized invoice with sum, tax, discount and total or, when the list is empty, as an empty-bag
 * screen with a link back. Totals are recomputed from the bag each time they are needed:
 * getSumOfPrices gives the raw sum, AndroidUtils.applyPercent adds tax, and getTotalDiscount
 * combines per-entry or order percentages with the best product discount. Finalizing checks for
 * entries with quantity, then login, then the branch's minimum purchase, stores the discount in
 * AppConstants.bagDiscount and opens Addresses. The static instance and total views let other code
 * reach this screen while it lives, and onDestroy prunes empty entries and refreshes the menu's
 * cart count.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.application.AppController;
import com.sinarostami.introtour.TourTarget;
import com.sinarostami.introtour.IntroTour;
import com.sinarostami.toolbar.Toolbar;

import app.menu.DiscountAdapter;
import app.menu.FactorAdapter;
import app.model.AndroidUtils;
import app.model.Box;
import app.model.DeviceInfo;
import app.model.ItemList;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class ShoppingBag extends androidx.appcompat.app.AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * These totals views are static so FactorAdapter can update them; onDestroy clears them when
     * they are still this bag's.
     */
    @SuppressLint("StaticFieldLeak")
    public static TextView txtSumPrice, txtDiscount, txtTotalPrice, txtTax;
    /**
     * Set at the end of onCreate for both layouts and set back to null in onDestroy; read through
     * getInstance, including by onLoginClick to finish this screen.
     */
    @SuppressLint("StaticFieldLeak")
    private static ShoppingBag instance;
    /**
     * Filled only by the discount menu action, which clears it and then lets getProductDiscount
     * and getOrderDiscount add their winners, so it holds at most two entries; showDiscountsPopup
     * displays it.
     */
    private final List<DeviceInfo> selectedDiscounts = new ArrayList<DeviceInfo>();
    private Toolbar toolbar;
    private TextView txtEmptyIcon, txtEmptyBag, txtSuggest, txtGotoMenu;
    private TextView txtSumPriceText, txtDiscountText, txtTotalPriceText, txtTaxText;
    private Button btnFinalizeOrder;
    private RecyclerView factorRecyclerView;
    /**
     * Carries the delayed discount tour; onDestroy removes all of its pending callbacks so the
     * tour cannot run after the screen is gone.
     */
    private final Handler tourHandler = new Handler();

    /**
     * Shown when a user who is not logged in tries to finalize: a centred, cancelable dialog whose
     * confirm button leads to RegisterWizard and whose cancel button leads to Login, each through
     * a handler that dismisses the dialog first.
     */
    private void showNotMemberPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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
        btnConfirm.setOnClickListener(v -> onRegisterClick(dialog, v));
        btnCancel.setOnClickListener(v -> onLoginClick(dialog, v));
        dialog.show();
    }

    /**
     * Points the intro tour at the toolbar's discount action with fixed tour text, then records in
     * PreferenceStore that the tour was shown. It needs the action_discount view, so onCreate
     * schedules it only for the full-bag layout.
     */
    private void showDiscountTour() {
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        IntroTour.show(ShoppingBag.this, TourTarget.forView(findViewById(R.id.action_discount), "تخفیف های اعمال شده", "با استفاده از این گزینه میتوانید مشاهده کنید چه تخفیفات و هدیه هایی به فاکتور فعلی شما اعمال شده است."
                ).setTextColor(R.color.whiteTextColor).setTypeface(typefaceLight).setShadowEnabled(true).setBackgroundColor(R.color.TourBack).setTargetTransparent(true));
        new PreferenceStore(getBaseContext()).setGiftTourShown(true);
    }

    /**
     * Lists selectedDiscounts in a centred dialog, so the caller must fill that list first, as
     * onMenuItemClick does. With an empty list the recycler is made INVISIBLE, keeping its space,
     * and the no-discount layout is shown instead; the OK button only dismisses.
     */
    private void showDiscountsPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.user_active_discount_popup);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        RecyclerView discountsRecyclerView = dialog.findViewById(R.id.discountsRecyclerView);
        RelativeLayout noDiscountLayout = dialog.findViewById(R.id.noDiscountLayout);
        TextView txtEmptyDiscountIcon = dialog.findViewById(R.id.txtEmptyDiscountIcon);
        TextView txtEmptyDiscount = dialog.findViewById(R.id.txtEmptyDiscount);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface razeghiFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        txtIcon.setTypeface(razeghiFont);
        txtTitle.setTypeface(regularFont);
        txtEmptyDiscountIcon.setTypeface(razeghiFont);
        txtEmptyDiscount.setTypeface(regularFont);
        if (selectedDiscounts.size() > 0) {
            RecyclerView.Adapter discountAdapter = new DiscountAdapter(selectedDiscounts, this);
            discountsRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
            discountsRecyclerView.setLayoutManager(layoutManager);
            discountsRecyclerView.setAdapter(discountAdapter);
            discountAdapter.notifyDataSetChanged();
        } else {
            discountsRecyclerView.setVisibility(View.INVISIBLE);
            noDiscountLayout.setVisibility(View.VISIBLE);
        }
        btnOk.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    /**
     * Valid only after the empty_shopping_bag layout is set, since these ids are looked up in that
     * layout.
     */
    private void bindEmptyViews() {
        txtEmptyIcon = findViewById(R.id.txtEmptyIcon);
        txtEmptyBag = findViewById(R.id.txtEmptyBag);
        txtSuggest = findViewById(R.id.txtSuggest);
        txtGotoMenu = findViewById(R.id.txtGotoMenu);
    }

    /**
     * Assigns the static total views as well as the private ones; must follow setContentView with
     * shopping_bag and come before applyBagFonts and the text updates in onCreate.
     */
    private void bindBagViews() {
        txtSumPriceText = findViewById(R.id.txtSumPriceText);
        txtDiscountText = findViewById(R.id.txtDiscountText);
        txtSumPrice = findViewById(R.id.txtSumPrice);
        txtDiscount = findViewById(R.id.txtDiscount);
        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        btnFinalizeOrder = findViewById(R.id.btnFinalizeOrder);
        factorRecyclerView = findViewById(R.id.factorRecyclerView);
        txtTotalPriceText = findViewById(R.id.txtTotalPriceText);
        txtTaxText = findViewById(R.id.txtTaxText);
        txtTax = findViewById(R.id.txtTax);
    }

    /**
     * Builds the ItemList for FactorAdapter from the stored user id, the current branch's id and the
     * bag entries.
     */
    private ItemList createOrderRequest() {
        ItemList order = new ItemList();
        int userID = new PreferenceStore(getBaseContext()).getUserId();
        order.setUserId(userID);
        order.setBranchId(AppConstants.currentBranch.getId());
        order.setItems(AppConstants.bagItems);
        return order;
    }

    /**
     * Returns the most recently created bag screen, or null before any was created and after
     * onDestroy has run.
     */
    public static ShoppingBag getInstance() {
        return instance;
    }

    // Largest type-1 discount of this branch (or of all branches) whose minimum the invoice reaches
    private int getProductDiscount(final boolean addToSelectedList) {
        List<DeviceInfo> productDiscounts = new ArrayList<>();
        // Entries whose getBranchId() is 0 match every branch, as well as the current branch's id.
        for (int i = 0; i < AppConstants.discounts.size(); i++) {
            // Only entries with getType() of 1 are considered here; getOrderDiscount takes those
            // with 0.
            if (AppConstants.discounts.get(i).getType() == 1) {
                if (AppConstants.discounts.get(i).getBranchId() == AppConstants.currentBranch.getId() || AppConstants.discounts.get(i).getBranchId() == 0) {
                    productDiscounts.add(AppConstants.discounts.get(i));
                }
            }
        }
        if (productDiscounts.size() > 0) {
            List<DeviceInfo> validDiscounts = new ArrayList<>();
            // The threshold is compared with the sum plus applyPercent(sum, tax), before any
            // discount. Example: with a sum of 60000, an entry whose getAllowedFrom() is 70000
            // qualifies only if the tax part brings the total to at least 70000.
            int invoiceSum = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
            for (int i = 0; i < productDiscounts.size(); i++) {
                if (productDiscounts.get(i).getAllowedFrom() <= invoiceSum) {
                    validDiscounts.add(productDiscounts.get(i));
                }
            }
            if (validDiscounts.size() > 0) {
                int maxDiscount = 0;
                int maxIndex = -1;
                for (int i = 0; i < validDiscounts.size(); i++) {
                    // Strict greater-than keeps the first entry on ties and never picks an amount
                    // of 0 or less. Example: amounts 5000, 8000, 8000 select index 1; amounts all
                    // 0 leave maxIndex at -1 and the method returns 0.
                    if (validDiscounts.get(i).getGiftAmount() > maxDiscount) {
                        maxDiscount = validDiscounts.get(i).getGiftAmount();
                        maxIndex = i;
                    }
                }
                if (maxIndex > -1) {
                    // Only the discount menu action passes true; the total calculations pass
                    // false, so recomputing totals never grows selectedDiscounts.
                    if (addToSelectedList)
                        selectedDiscounts.add(validDiscounts.get(maxIndex));
                    // Returned as a plain amount, which getTotalDiscount adds once for the whole
                    // bag.
                    return validDiscounts.get(maxIndex).getGiftAmount();
                }
            }
        }
        return 0;
    }

    // Largest type-0 discount of this branch (or of all branches) whose minimum the invoice reaches
    private int getOrderDiscount(final boolean addToSelectedList) {
        // Same filtering and selection as getProductDiscount, for entries with getType() of 0 and
        // ranked by getPercent().
        List<DeviceInfo> orderDiscounts = new ArrayList<>();
        for (int i = 0; i < AppConstants.discounts.size(); i++) {
            if (AppConstants.discounts.get(i).getType() == 0) {
                if (AppConstants.discounts.get(i).getBranchId() == AppConstants.currentBranch.getId() || AppConstants.discounts.get(i).getBranchId() == 0) {
                    orderDiscounts.add(AppConstants.discounts.get(i));
                }
            }
        }
        if (orderDiscounts.size() > 0) {
            List<DeviceInfo> validDiscounts = new ArrayList<>();
            // Same rule as the product discount: getAllowedFrom() must not exceed the sum including tax.
            int invoiceSum = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
            for (int i = 0; i < orderDiscounts.size(); i++) {
                if (orderDiscounts.get(i).getAllowedFrom() <= invoiceSum) {
                    validDiscounts.add(orderDiscounts.get(i));
                }
            }
            if (validDiscounts.size() > 0) {
                int maxDiscount = 0;
                int maxIndex = -1;
                for (int i = 0; i < validDiscounts.size(); i++) {
                    // Here the chosen value is getPercent(), and getTotalDiscount uses it as a
                    // percentage.
                    if (validDiscounts.get(i).getPercent() > maxDiscount) {
                        maxDiscount = validDiscounts.get(i).getPercent();
                        maxIndex = i;
                    }
                }
                // When no qualifying entry has a positive percent, maxIndex stays -1 and 0 is
                // returned, so getTotalDiscount falls back to each entry's own percent.
                if (maxIndex > -1) {
                    if (addToSelectedList)
                        selectedDiscounts.add(validDiscounts.get(maxIndex));
                    return validDiscounts.get(maxIndex).getPercent();
                }
            }
        }
        return 0;
    }

    /**
     * Sums getQuantity() times getPrice() over the bag. For example, entries 2×15000 and 1×30000
     * give 60000. Entries with getQuantity() of 0 add nothing.
     */
    private int getSumOfPrices() {
        int result = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            result += AppConstants.bagItems.get(i).getQuantity() * AppConstants.bagItems.get(i).getPrice();
        }
        return result;
    }

    // Total discount amount of the bag: per-item percentages plus the best product discount
    private int getTotalDiscount() {
        // Example: entries 2×15000 with its own 10 percent and 1×30000 with 0 percent, and an
        // order discount of 20 percent, use 20 for both, giving 2·multiplyPercent(15000, 20) +
        // 1·multiplyPercent(30000, 20), then the product discount is added.
        int totalDiscount = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            // The order discount depends only on the bag total, so every entry gets the same
            // value. The entry's own getDiscountPercent() applies only when it is larger.
            int discountPercent = Math.max(AppConstants.bagItems.get(i).getDiscountPercent(), getOrderDiscount(false));
            // A percent of 0 on both sides skips the entry entirely.
            if (discountPercent > 0) {
                // Entries with getQuantity() of 0 add nothing, so removing them beforehand does not
                // change this result.
                totalDiscount += AppConstants.bagItems.get(i).getQuantity() * AndroidUtils.multiplyPercent(AppConstants.bagItems.get(i).getPrice(), discountPercent);
            }
        }
        // Added once for the whole bag, not per entry.
        int productDiscount = getProductDiscount(false);
        if (productDiscount > 0)
            totalDiscount += productDiscount;
        return totalDiscount;
    }

    /**
     * Makes this screen the menu listener and titles the toolbar with the branch name, then finds
     * the first TextView child whose text equals that title and gives it the regular font and
     * white colour. If no child matches, the title keeps its layout styling.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityShoppingBag, AppConstants.currentBranch.getName()));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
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

    /**
     * Same as setupToolbar except that the title's colour is left as the layout sets it.
     */
    private void setupEmptyToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityShoppingBag, AppConstants.currentBranch.getName()));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(typeface);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first entry with a positive quantity; an empty list returns false.
     */
    private boolean hasItems() {
        // A non-empty list can still count as empty when every entry has getQuantity() of 0.
        if (AppConstants.bagItems.size() > 0) {
            for (int i = 0; i < AppConstants.bagItems.size(); i++) {
                if (AppConstants.bagItems.get(i).getQuantity() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens RegisterWizard and finishes the menu and branch screens when they are alive; this bag
     * screen itself stays open.
     */
    private void onRegisterClick(Dialog dialog, @SuppressWarnings("unused") View button) {
        if (dialog.isShowing())
            dialog.dismiss();
        Intent intent = new Intent(ShoppingBag.this, RegisterWizard.class);
        startActivity(intent);
        if (FoodsMenu.getInstance() != null)
            FoodsMenu.getInstance().finish();
        if (Branches.getInstance() != null)
            Branches.getInstance().finish();
    }

    /**
     * Like onRegisterClick but opens Login and also finishes this bag screen through the static
     * instance.
     */
    private void onLoginClick(Dialog dialog, @SuppressWarnings("unused") View button) {
        if (dialog.isShowing())
            dialog.dismiss();
        Intent intent = new Intent(ShoppingBag.this, Login.class);
        startActivity(intent);
        if (FoodsMenu.getInstance() != null)
            FoodsMenu.getInstance().finish();
        if (Branches.getInstance() != null)
            Branches.getInstance().finish();
        if (ShoppingBag.getInstance() != null)
            ShoppingBag.getInstance().finish();
    }

    private static void dismissDialog(Dialog dialog, @SuppressWarnings("unused") View button) {
        dialog.dismiss();
    }

    /**
     * Checks run in order: some entry with quantity, then login, then the minimum purchase; each
     * failure stops with its own toast or the membership popup.
     */
    private void onFinalizeClick(@SuppressWarnings("unused") View v) {
        if (hasItems()) {
            PreferenceStore ps = new PreferenceStore(getBaseContext());
            if (ps.isLoggedIn()) {
                int invoiceSum = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
                // The minimum is compared with sum plus tax, not with the discounted total.
                // Example: minimum 50000 and sum plus tax 48000 shows the MinimumPurchase toast
                // with 50000.
                if (invoiceSum >= AppConstants.currentBranch.getMinimumPurchase()) {
                    // Must run before getTotalDiscount and before Addresses opens, so that only
                    // entries with quantity reach the next steps.
                    removeEmptyItems();
                    // Stored in the shared AppConstants for later order steps, computed from the
                    // pruned bag.
                    AppConstants.bagDiscount = getTotalDiscount();
                    Intent intent = new Intent(ShoppingBag.this, Addresses.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("select_address", true);
                    bundle.putBoolean("fromShoppingBag", true);
                    bundle.putBoolean("fromProfile", false);
                    bundle.putBoolean("fromOrderFinalStep", false);
                    // The factor_price sent to Addresses is sum plus tax minus the total discount,
                    // the same figure onCreate shows in txtTotalPrice.
                    int factorPrice = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
                    bundle.putInt("factor_price", factorPrice - getTotalDiscount());
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.MinimumPurchase, String.valueOf(AppConstants.currentBranch.getMinimumPurchase())), Toast.LENGTH_LONG).show();
            } else {
                showNotMemberPopup();
            }
        } else
            AndroidUtils.showToast(getBaseContext(), getString(R.string.ErrorNoFoodInBag));
    }

    /**
     * Closing returns to whatever screen started the bag.
     */
    private void onGotoMenuClick(@SuppressWarnings("unused") View v) {
        finish();
    }

    /**
     * Assigns AppConstants.bagItems a new list holding the entries with positive quantity in their
     * original order; code still holding the previous list object does not see the removal.
     */
    private void removeEmptyItems() {
        List<Box> editedOrder = new ArrayList<>();
        int len = AppConstants.bagItems.size();
        for (int i = 0; i < len; i++) {
            if (AppConstants.bagItems.get(i).getQuantity() > 0) {
                editedOrder.add(AppConstants.bagItems.get(i));
            }
        }
        AppConstants.bagItems = editedOrder;
    }

    /**
     * Must run after bindEmptyViews, since it styles the views that method found.
     */
    private void applyEmptyFonts() {
        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface razeghiApp = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        txtEmptyIcon.setTypeface(razeghiApp);
        txtEmptyIcon.setText("o");
        txtEmptyBag.setTypeface(typefaceRegular);
        txtSuggest.setTypeface(typefaceLight);
        txtGotoMenu.setTypeface(typefaceLight);
    }

    /**
     * Must run after bindBagViews; the total, its label and the finalize button use bold, the
     * other figures light.
     */
    private void applyBagFonts() {
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");
        txtSumPrice.setTypeface(typefaceLight);
        txtDiscountText.setTypeface(typefaceLight);
        txtSumPriceText.setTypeface(typefaceLight);
        txtDiscount.setTypeface(typefaceLight);
        txtTotalPrice.setTypeface(typefaceBold);
        txtTotalPriceText.setTypeface(typefaceBold);
        btnFinalizeOrder.setTypeface(typefaceBold);
        txtTax.setTypeface(typefaceLight);
        txtTaxText.setTypeface(typefaceLight);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen by list size, not by hasItems(). A bag of only zero-quantity entries
        // gets the full layout, and finalizing it shows ErrorNoFoodInBag.
        if (AppConstants.bagItems.size() > 0) {
            setContentView(R.layout.shopping_bag);
            setupToolbar();
            bindBagViews();
            applyBagFonts();
            // FactorAdapter gets the request built from the stored user id, the branch and the
            // bag; the texts below are set once here from the same bag.
            RecyclerView.Adapter factorAdapter = new FactorAdapter(createOrderRequest(), getBaseContext());
            factorRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
            factorRecyclerView.setLayoutManager(layoutManager);
            factorRecyclerView.setAdapter(factorAdapter);
            // The pattern #,### prints whole numbers with a comma every three digits, so 60000
            // appears as 60,000 followed by the Currency string.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            symbols.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("#,###", symbols);
            txtSumPrice.setText(df.format(getSumOfPrices()) + getString(R.string.Currency));
            txtTax.setText(df.format(AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent())) + getString(R.string.Currency));
            txtDiscount.setText(df.format(getTotalDiscount()) + getString(R.string.Currency));
            // Total is sum plus tax minus discount. Example: sum 60000, a tax line of 5400 and a
            // discount of 6000 show 59,400.
            txtTotalPrice.setText(df.format(getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent()) - getTotalDiscount()) + getString(R.string.Currency));
            btnFinalizeOrder.setOnClickListener(this::onFinalizeClick);
            // showDiscountTour stores the shown flag, so the tour appears only once. It runs 1000
            // ms after creation, unless the bag is closed before.
            if (!new PreferenceStore(getBaseContext()).isGiftTourShown()) {
                tourHandler.postDelayed(this::showDiscountTour, 1000);
            }
        } else {
            setContentView(R.layout.empty_shopping_bag);
            setupEmptyToolbar();
            bindEmptyViews();
            applyEmptyFonts();
            txtGotoMenu.setOnClickListener(this::onGotoMenuClick);
        }
        // Set for both layouts, after all views are bound.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Runs whenever the screen closes, so entries whose quantity is 0 leave the shared bag
        // before the menu refreshes its cart count.
        removeEmptyItems();
        FoodsMenu.updateCartCount();
        tourHandler.removeCallbacksAndMessages(null);
        // The static views are cleared only when they were bound by this screen and not by a newer
        // bag screen.
        if (instance == this)
            txtSumPrice = txtDiscount = txtTotalPrice = txtTax = null;
        instance = null;
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // home finishes the screen; action_discount recomputes which discounts apply to the
        // current bag and shows them. Every item, handled or not, returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_discount:
                // Cleared first so each opening lists only the current winners, at most one of
                // each type.
                selectedDiscounts.clear();
                getProductDiscount(true);
                getOrderDiscount(true);
                showDiscountsPopup();
                break;
        }
        return true;
    }

    /**
     * Reports to AppController that the app went to the background with no current activity;
     * onResume reverses both.
     */
    @Override
    protected void onPause() {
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
}
