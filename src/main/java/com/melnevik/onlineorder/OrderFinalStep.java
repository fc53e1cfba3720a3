/*
 * Final checkout screen: it shows the bag's payable total with tax, discounts and delivery, lets
 * the user choose cash or online payment, optionally apply stored credit, attach a comment and
 * change the address, then posts the order. Every total is derived on demand from shared static
 * state in AppConstants (bagItems, discounts, currentBranch, selectedAddress, userCredit), so each
 * recomputation reflects whatever those hold at that moment. onCreate must run findViews before
 * setTypefaces and updateTotals, because both use the views it finds. Orders go out through
 * Volley; a non-empty payment URL in the reply opens a browser, and its result returns through
 * onNewIntent, which shows the failure or success dialog.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.model.AndroidUtils;
import app.model.DeviceInfo;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OrderFinalStep extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * The add button doubles as a delete button: its label and its click behaviour both depend on
     * whether the comment view holds text.
     */
    private Button editCommentButton, addCommentButton, addressButton, orderButton;
    private TextView comment;

    private TextView commentIcon, commentTitle, addressIcon, peykIcon, txtAddressText, txtAddress, peykText, peykDesc, txtTotalPrice, txtTotalPriceText, paymentIcon, paymentTitle, txtCash, txtOnline, txtCredit;
    private RadioButton cashRadio, onlineRadio;
    private CheckBox checkboxUseCredit;
    /**
     * Created in findViews, shown in submitOrder, and dismissed in onSendOrderResponse,
     * onSendOrderError and onDestroy, so it must exist before any order is sent.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Requests the discount list and refreshes the shared AppConstants.discounts through
     * parseDiscountResponse; errors are dropped by ignoreDiscountError, so a failed request leaves
     * the previous list in place.
     */
    private void fetchDiscounts() {
        StringRequest discountRequest = new StringRequest(Request.Method.POST, "https://www.shop-admin.example/v2/discount", OrderFinalStep::parseDiscountResponse, OrderFinalStep::ignoreDiscountError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // A logged-out user sends an empty parameter map, and the server decides what to
                // return for that case.
                if (new PreferenceStore(getBaseContext()).isLoggedIn()) {
                    params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                    params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                }
                return params;
            }
        };
        discountRequest.setShouldCache(false);
        // 30000 ms timeout with zero retries, so a request that times out is not repeated.
        discountRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(discountRequest, "get_discounts");
    }

    private static void ignoreDiscountError(VolleyError volleyError) {

    }

    /**
     * Parses the discount reply: when the first result's error is "0" it updates the drawer
     * discount counters and rebuilds AppConstants.discounts from two arrays. Percentage entries
     * get type 0 and gift entries type 1, which is how getPercentageDiscount and getTomanDiscount
     * later tell them apart.
     */
    private static void parseDiscountResponse(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            JSONArray jArray = jObject.getJSONArray("result");
            if (jArray.getJSONObject(0).getString("error").equals("0")) {
                if (FoodsMenu.drawerAdapter != null)
                    FoodsMenu.drawerAdapter.setDiscountCount(jArray.getJSONObject(0).getInt("discounts_count"));
                if (Branches.drawerAdapter != null)
                    Branches.drawerAdapter.setDiscountCount(jArray.getJSONObject(0).getInt("discounts_count"));
                // The list is cleared before refilling, so entries are replaced, not appended; if
                // parsing throws partway, the list keeps only the entries added before the
                // failure.
                AppConstants.discounts.clear();

                JSONArray branchs_percents_discounts = jArray.getJSONObject(0).getJSONArray("branchs_percents_discounts");
                for (int j = 0; j < branchs_percents_discounts.length(); j++) {
                    DeviceInfo discount = new DeviceInfo();
                    discount.setType(0);
                    discount.setTitle(branchs_percents_discounts.getJSONObject(j).getString("title_fa"));
                    // branchs_ID arrives as a string and is parsed; a value of 0 is treated by the
                    // discount getters as valid for every branch.
                    discount.setBranchId(Integer.parseInt(branchs_percents_discounts.getJSONObject(j).getString("branchs_ID")));
                    discount.setDescription(branchs_percents_discounts.getJSONObject(j).getString("text_fa"));
                    discount.setUsableIn(branchs_percents_discounts.getJSONObject(j).getString("usable_in"));
                    discount.setExpirationDate(branchs_percents_discounts.getJSONObject(j).getString("expiration_date"));
                    discount.setPercent(Integer.parseInt(branchs_percents_discounts.getJSONObject(j).getString("percent")));
                    discount.setAllowedFrom(branchs_percents_discounts.getJSONObject(j).getInt("discount_allow_from_toman"));
                    AppConstants.discounts.add(discount);
                }

                // Gift entries carry a fixed toman amount instead of a percent, stored with
                // setGiftAmount.
                JSONArray branchs_gifts_discounts = jArray.getJSONObject(0).getJSONArray("branchs_gifts_discounts");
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
                    AppConstants.discounts.add(discount);
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the largest gift amount among type 1 discounts that belong to the current branch (or
     * to branch 0) and whose minimum is met by the taxed bag sum. Example: gifts of 5000 from 0
     * and 8000 from 100000 with a taxed sum of 60000 leave only the first, giving 5000; with a sum
     * of 150000 both qualify and 8000 wins.
     */
    private int getTomanDiscount() {
        List<DeviceInfo> branchDiscounts = new ArrayList<>();
        for (int j = 0; j < AppConstants.discounts.size(); j++) {
            if (AppConstants.discounts.get(j).getType() == 1 && (AppConstants.discounts.get(j).getBranchId() == AppConstants.currentBranch.getId() || AppConstants.discounts.get(j).getBranchId() == 0)) {
                branchDiscounts.add(AppConstants.discounts.get(j));
            }
        }
        if (branchDiscounts.size() > 0) {
            List<DeviceInfo> validDiscounts = new ArrayList<>();
            // The threshold is checked against the sum plus tax, before any discount is taken off.
            int invoiceSum = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
            for (int i = 0; i < branchDiscounts.size(); i++) {
                if (branchDiscounts.get(i).getAllowedFrom() <= invoiceSum)
                    validDiscounts.add(branchDiscounts.get(i));
            }
            if (validDiscounts.size() > 0) {
                int discount = 0;
                int pos = -1;
                // Only amounts above zero can be picked, so a list whose valid gifts are all 0
                // ends with pos still -1 and returns 0.
                for (int k = 0; k < validDiscounts.size(); k++) {
                    if (validDiscounts.get(k).getGiftAmount() > discount) {
                        discount = validDiscounts.get(k).getGiftAmount();
                        pos = k;
                    }
                }
                if (pos > -1)
                    return validDiscounts.get(pos).getGiftAmount();
                else
                    return 0;
            } else {
                return 0;
            }

        } else {
            return 0;
        }
    }

    /**
     * Same selection as getTomanDiscount but over type 0 entries and their percent. Example: 10%
     * from 0 and 15% from 200000 with a taxed sum of 120000 returns 10.
     */
    private int getPercentageDiscount() {
        List<DeviceInfo> branchDiscounts = new ArrayList<>();
        for (int j = 0; j < AppConstants.discounts.size(); j++) {
            if (AppConstants.discounts.get(j).getType() == 0 && (AppConstants.discounts.get(j).getBranchId() == AppConstants.currentBranch.getId() || AppConstants.discounts.get(j).getBranchId() == 0)) {
                branchDiscounts.add(AppConstants.discounts.get(j));
            }
        }
        if (branchDiscounts.size() > 0) {
            List<DeviceInfo> validDiscounts = new ArrayList<>();
            int invoiceSum = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent());
            for (int i = 0; i < branchDiscounts.size(); i++) {
                if (branchDiscounts.get(i).getAllowedFrom() <= invoiceSum)
                    validDiscounts.add(branchDiscounts.get(i));
            }
            if (validDiscounts.size() > 0) {
                int discount = 0;
                int pos = -1;
                for (int k = 0; k < validDiscounts.size(); k++) {
                    if (validDiscounts.get(k).getPercent() > discount) {
                        discount = validDiscounts.get(k).getPercent();
                        pos = k;
                    }
                }
                if (pos > -1)
                    return validDiscounts.get(pos).getPercent();
                else
                    return 0;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds the order payload {"foods":[{"ID":..,"count":..}, ...]} from the bag; an empty bag
     * gives an empty foods array, and any JSON failure yields an empty object instead.
     */
    private JSONObject getFoodsArray() {
        try {
            JSONObject jObject = new JSONObject();
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < AppConstants.bagItems.size(); i++) {
                JSONObject jFoods = new JSONObject();
                jFoods.put("ID", AppConstants.bagItems.get(i).getFoodId());
                jFoods.put("count", AppConstants.bagItems.get(i).getQuantity());
                jArray.put(jFoods);
            }
            jObject.put("foods", jArray);
            return jObject;
        } catch (Exception ignored) {

        }
        return new JSONObject();
    }

    /**
     * Picks the selected address's delivery fee, switching to its gift price once orderPrice
     * reaches getGiftAllowedFrom. Example: fee 15000, gift price 0, threshold 200000; a payable of
     * 250000 gives 0 and 180000 gives 15000.
     */
    private int getDeliveryPrice(int orderPrice) {
        int deliveryPrice = AppConstants.selectedAddress.getDeliveryPrice();
        // A threshold of -1 means the discounted delivery price never applies
        if (AppConstants.selectedAddress.getGiftAllowedFrom() == -1) {
            deliveryPrice = AppConstants.selectedAddress.getDeliveryPrice();
        } else {
            if (orderPrice >= AppConstants.selectedAddress.getGiftAllowedFrom()) {
                deliveryPrice = AppConstants.selectedAddress.getGiftPrice();
            }
        }
        return deliveryPrice;
    }

    /**
     * Undiscounted, untaxed bag value: the sum of quantity times unit price, e.g. 2 × 15000 + 1 ×
     * 30000 = 60000.
     */
    private int getSumOfPrices() {
        int totalPrice = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            int foodQuantity = AppConstants.bagItems.get(i).getQuantity();
            int foodPrice = AppConstants.bagItems.get(i).getPrice();
            totalPrice = totalPrice + (foodQuantity * foodPrice);

        }
        return totalPrice;
    }

    /**
     * Combines item percentages and the branch gift into one amount to subtract from the taxed
     * sum.
     */
    private int getTotalDiscount() {
        int discountPrice = 0;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            int foodQuantity = AppConstants.bagItems.get(i).getQuantity();
            int foodPrice = AppConstants.bagItems.get(i).getPrice();
            // Each line uses the larger of its own discount percent and the best branch
            // percentage, never both added together.
            int discountPercent = Math.max(AppConstants.bagItems.get(i).getDiscountPercent(), getPercentageDiscount());
            if (discountPercent > 0) {
                // The discount is worked out per unit and then multiplied by the quantity.
                int discount = AndroidUtils.multiplyPercent(foodPrice, discountPercent);
                discountPrice = discountPrice + (foodQuantity * discount);
            }

        }
        // The gift amount is added once per order, not per item.
        int tomanDiscount = getTomanDiscount();
        if (tomanDiscount > 0)
            return discountPrice + tomanDiscount;
        else
            return discountPrice;

    }

    /**
     * Sets the toolbar title from the current branch name, then restyles the child TextView whose
     * text matches that title.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityFinalizeOrder, AppConstants.currentBranch.getName()));
        }

        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView txtview = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    // Only the first TextView whose text equals the title is restyled, thanks to
                    // the break.
                    if (txtview.getText().equals(toolbar.getTitle())) {
                        txtview.setTypeface(titleFont);
                        txtview.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Abandons the order after a failed online payment: closes this screen together with the bag
     * and menu screens and empties the bag.
     */
    private void onPaymentFailedCancelOrder(Dialog dialog, View view) {
        if (dialog.isShowing())
            dialog.dismiss();
        if (ShoppingBag.getInstance() != null)
            ShoppingBag.getInstance().finish();
        if (FoodsMenu.getInstance() != null)
            FoodsMenu.getInstance().finish();
        AppConstants.bagItems.clear();
        finish();
    }

    /**
     * Only closes the dialog, so the bag and this screen stay as they were and the user can try
     * again.
     */
    private static void onPaymentFailedBackToOrder(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onCommentCancelClick(Dialog dialog, View view) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Applies the text of a new comment: non-empty input shows it and turns the add button into a
     * delete button. Empty input only hides the views; the comment text is already empty because
     * this popup is opened only when no comment exists.
     */
    private void onCommentConfirmClick(EditText commentInput, Dialog dialog, View view) {
        if (commentInput.getText().toString().length() > 0) {
            addCommentButton.setText(getString(R.string.deleteComment));
            comment.setVisibility(View.VISIBLE);
            comment.setText(commentInput.getText().toString());
            editCommentButton.setVisibility(View.VISIBLE);
        } else {
            addCommentButton.setText(getString(R.string.addComment));
            comment.setVisibility(View.GONE);
            editCommentButton.setVisibility(View.GONE);
        }

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

    }

    private static void onEditCommentCancelClick(Dialog dialog, View view) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Unlike the first-time confirm, empty input here also clears the stored text, since the
     * comment view held the previous comment.
     */
    private void onEditCommentConfirmClick(EditText commentInput, Dialog dialog, View view) {
        if (commentInput.getText().toString().length() > 0) {
            addCommentButton.setText(getString(R.string.deleteComment));
            comment.setText(commentInput.getText().toString());
            editCommentButton.setVisibility(View.VISIBLE);
        } else {
            addCommentButton.setText(getString(R.string.addComment));
            comment.setText(null);
            comment.setVisibility(View.GONE);
            editCommentButton.setVisibility(View.GONE);
        }

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

    }

    /**
     * Shows the amount still to pay once credit is applied. Example: total 120000 and credit 50000
     * show 70000 with the pay-and-order label; credit of 150000 shows zero with the plain order
     * label. Credit exactly equal to the total goes through the subtraction and shows a formatted
     * 0.
     */
    private void onCreditCheckChange(CompoundButton compoundButton, boolean isChecked) {
        // The same formula as updateTotals: taxed sum minus discounts, with delivery computed from
        // that payable.
        int payable = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent()) - getTotalDiscount();
        int fee = getDeliveryPrice(payable);
        int total = payable + fee;
        if (isChecked) {
            if (AppConstants.userCredit > total) {
                orderButton.setText(getString(R.string.order));
                txtTotalPrice.setText("0 تومان");
            } else {
                orderButton.setText(getString(R.string.payAndOrder));
                total = total - AppConstants.userCredit;
                txtTotalPrice.setText(AndroidUtils.formatNumber(total) + getString(R.string.Currency));

            }
        } else {
            txtTotalPrice.setText(AndroidUtils.formatNumber(total) + getString(R.string.Currency));
        }
    }

    /**
     * Keeps the two radio buttons exclusive by hand and makes the credit option available only for
     * online payment.
     */
    private void onOnlineRadioCheckChange(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            cashRadio.setChecked(false);
            checkboxUseCredit.setEnabled(true);
            txtCredit.setTextColor(Color.parseColor("#000000"));
            orderButton.setText(getString(R.string.payAndOrder));

        }
    }

    private void onCashRadioCheckChange(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            onlineRadio.setChecked(false);
            checkboxUseCredit.setEnabled(false);
            // Unchecking the box fires onCreditCheckChange with false, which puts the full total
            // back on screen.
            checkboxUseCredit.setChecked(false);
            txtCredit.setTextColor(Color.parseColor("#7C7C7C"));
            orderButton.setText(getString(R.string.order));
        }
    }

    /**
     * Opens the tracking screen for the new order code, then closes the bag and menu screens,
     * empties the bag and finishes this one, so back navigation cannot return to a submitted
     * order.
     */
    private void onViewOrderClick(String ordered_code, Dialog dialog, View view) {
        Intent intent = new Intent(OrderFinalStep.this, TrackingOrder.class);
        Bundle bundle = new Bundle();
        bundle.putString("order_code", ordered_code);
        intent.putExtras(bundle);
        startActivity(intent);
        TrackingOrder.launchMode = 3;
        if (dialog.isShowing())
            dialog.dismiss();
        if (ShoppingBag.getInstance() != null)
            ShoppingBag.getInstance().finish();
        if (FoodsMenu.getInstance() != null)
            FoodsMenu.getInstance().finish();
        AppConstants.bagItems.clear();
        finish();
    }

    /**
     * Handles the order reply. The progress dialog is dismissed first so it disappears whether the
     * server accepts the order, rejects it with an error body, or sends unparsable text.
     */
    private void onSendOrderResponse(String response) {

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        try {
            JSONObject jObject = new JSONObject(response);
            JSONArray jArray = jObject.getJSONArray("result");
            if (jArray.getJSONObject(0).getString("error").equals("0")) {

                // The menu drawer shows the count for branches while the branch list drawer shows
                // the overall active count.
                int orders_active_count = jArray.getJSONObject(0).getInt("orders_active_count");
                int orders_active_in_branchs_count = jArray.getJSONObject(0).getInt("orders_active_in_branchs_count");

                if (FoodsMenu.drawerAdapter != null)
                    FoodsMenu.drawerAdapter.setOrderCount(orders_active_in_branchs_count);
                if (Branches.drawerAdapter != null)
                    Branches.drawerAdapter.setOrderCount(orders_active_count);

                final String ordered_code = jArray.getJSONObject(0).getString("ordered_code");
                final String branchs_title_fa = jArray.getJSONObject(0).getString("branchs_title_fa");

                // Refreshes the shared discount list once the order has been accepted.
                fetchDiscounts();

                String payUrl = jArray.getJSONObject(0).getString("url_online_pay");

                // A non-empty payment URL means the order waits for online payment; otherwise the
                // success dialog is shown directly.
                if (payUrl.length() > 0) {

                    Intent payIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(payUrl));
                    payIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Tags the browser request with this app's package, which lets the browser
                    // reuse one window for repeated requests from the same app.
                    payIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                    startActivity(payIntent);

                } else {
                    showSentOrderPopup(ordered_code, branchs_title_fa);
                }
            } else {
                AndroidUtils.showToast(getBaseContext(), jArray.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Any network or server error gets the same connectivity message.
     */
    private void onSendOrderError(VolleyError error) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * Recomputes the total shown on screen without any credit and writes the delivery fee line; a
     * fee of 0 shows the fixed free label instead of a number.
     */
    private void updateTotals() {
        DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols();
        // Both separators are set to comma; the "#,###" pattern prints no decimals, so only
        // grouping shows, e.g. 1250000 as 1,250,000.
        decimalFormatSymbol.setGroupingSeparator(',');   // Replace groupingSeparator sign with comma
        decimalFormatSymbol.setDecimalSeparator(',');  // Replace decimalSeparator sign with comma
        DecimalFormat decimalFormat = new DecimalFormat("#,###", decimalFormatSymbol);
        int payable = getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent()) - getTotalDiscount();
        int total = payable + getDeliveryPrice(payable);
        txtTotalPrice.setText(decimalFormat.format(total) + getString(R.string.Currency));
        if (getDeliveryPrice(payable) > 0) {
            peykDesc.setText(getString(R.string.YourDeliveryPrice) + " " + decimalFormat.format(getDeliveryPrice(payable)) + getString(R.string.Currency));
        } else {
            peykDesc.setText(getString(R.string.YourDeliveryPrice) + " رایگان");
        }
    }

    /**
     * Must run after findViews, because every field used here is assigned there.
     */
    private void setTypefaces() {
        Typeface typeRegular = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typeLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface typeIcon = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        Typeface typeBold = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");

        orderButton.setTypeface(typeBold);
        addressButton.setTypeface(typeRegular);
        addCommentButton.setTypeface(typeRegular);
        editCommentButton.setTypeface(typeRegular);
        addressIcon.setTypeface(typeIcon);
        peykIcon.setTypeface(typeIcon);
        comment.setTypeface(typeLight);
        txtAddressText.setTypeface(typeRegular);
        txtAddress.setTypeface(typeLight);
        peykText.setTypeface(typeRegular);
        peykDesc.setTypeface(typeLight);
        txtTotalPrice.setTypeface(typeBold);
        txtTotalPriceText.setTypeface(typeBold);
        commentIcon.setTypeface(typeIcon);
        commentTitle.setTypeface(typeRegular);
        paymentIcon.setTypeface(typeIcon);
        paymentTitle.setTypeface(typeRegular);
        txtCash.setTypeface(typeRegular);
        txtOnline.setTypeface(typeRegular);
        txtCredit.setTypeface(typeLight);
    }

    /**
     * When a comment exists this button deletes it and resets the button label; otherwise it opens
     * the popup to write one.
     */
    private void onAddCommentClick(View view) {
        if (comment.getText().length() > 0) {
            comment.setText(null);
            comment.setVisibility(View.GONE);
            editCommentButton.setVisibility(View.GONE);
            addCommentButton.setText(R.string.addComment);
        } else {
            showCommentPopup();
        }
    }

    private void onEditCommentClick(View view) {
        showEditCommentPopup(comment.getText().toString());
    }

    /**
     * Opens the address screen in selection mode and passes the current payable (taxed sum minus
     * discounts, without delivery) as factor_price.
     */
    private void onAddressChangeClick(View view) {
        Intent intent = new Intent(OrderFinalStep.this, Addresses.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_address", true);
        bundle.putBoolean("fromShoppingBag", false);
        bundle.putBoolean("fromProfile", false);
        bundle.putBoolean("fromOrderFinalStep", true);
        bundle.putInt("factor_price", getSumOfPrices() + AndroidUtils.applyPercent(getSumOfPrices(), AppConstants.currentBranch.getTaxPercent()) - getTotalDiscount());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onSubmitOrderClick(View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            submitOrder();
        } else {
            AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }
    }

    /**
     * Shows the progress dialog and posts the order; the reply goes to onSendOrderResponse or
     * onSendOrderError.
     */
    private void submitOrder() {
        mProgressDialog.show();
        StringRequest orderRequest = new StringRequest(Request.Method.POST, "https://www.shop-admin.example/v2/orders/add", this::onSendOrderResponse, this::onSendOrderError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("branchs_ID", String.valueOf(AppConstants.currentBranch.getId()));
                params.put("users_address_ID", String.valueOf(AppConstants.selectedAddress.getId()));
                // Online payment sends pay_type -1 and passes the credit choice; cash always sends
                // pay_type 0 and never allows credit.
                if (onlineRadio.isChecked()) {
                    params.put("pay_type", "-1");
                    if (checkboxUseCredit.isChecked()) {
                        params.put("allow_use_credit", "1");
                    } else {
                        params.put("allow_use_credit", "0");
                    }
                } else {
                    params.put("pay_type", "0");
                    params.put("allow_use_credit", "0");
                }
                params.put("comment", comment.getText().toString());
                params.put("users_orders_foods", getFoodsArray().toString());
                return params;
            }

        };
        orderRequest.setShouldCache(false);
        // Zero retries, so a timed-out order is not posted a second time.
        orderRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(orderRequest, "send_order");

    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: findViews assigns every view and the progress dialog that the
        // later calls use.
        setContentView(R.layout.order_final_step);
        initToolbar();
        findViews();
        setTypefaces();

        addCommentButton.setOnClickListener(this::onAddCommentClick);
        editCommentButton.setOnClickListener(this::onEditCommentClick);

        updateTotals();

        addressButton.setOnClickListener(this::onAddressChangeClick);
        orderButton.setOnClickListener(this::onSubmitOrderClick);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a visible progress dialog from outliving the activity window.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item counts as consumed; only home does anything.
        return true;
    }

    // Handles the deep link returned by the online payment page
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Path segment 1 selects the outcome; on success segment 3 is read as the order code and
        // segment 5 as the new credit, parsed as an int.
        Uri uri = intent.getData();
        if (uri != null) {
            List<String> params = uri.getPathSegments();
            if (params.get(1).equals(getString(R.string.FailedKey))) {
                showErrorPopup();
            } else if (params.get(1).equals(getString(R.string.SuccessfullKey))) {
                // The credit from the link replaces the stored value, and both drawers show it.
                AppConstants.userCredit = Integer.parseInt(params.get(5));
                if (Branches.drawerAdapter != null)
                    Branches.drawerAdapter.setCredit(AndroidUtils.formatNumber(AppConstants.userCredit));

                if (FoodsMenu.drawerAdapter != null)
                    FoodsMenu.drawerAdapter.setCredit(AndroidUtils.formatNumber(AppConstants.userCredit));
                showSentOrderPopup(params.get(3), AppConstants.currentBranch.getName());
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports to AppController that this screen has left the foreground.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(this);
        // The address and totals are re-read here rather than only in onCreate, so a change made
        // while another screen was in front shows up.
        txtAddress.setText(AppConstants.selectedAddress.getName());
        updateTotals();
        // updateTotals shows the total without credit; a checked credit box deducts it again.
        if (checkboxUseCredit.isChecked())
            onCreditCheckChange(checkboxUseCredit, true);
    }

    /**
     * Non-cancelable dialog, so the user must choose to return to the order or cancel it.
     */
    private void showErrorPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.online_payment_failed);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView caption = dialog.findViewById(R.id.txtCaption);
        TextView back2order = dialog.findViewById(R.id.btnBackToOrder);
        TextView cancelOrder = dialog.findViewById(R.id.btnCancelOrder);

        Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        caption.setTypeface(typeface);
        back2order.setTypeface(typeface);
        cancelOrder.setTypeface(typeface);

        cancelOrder.setOnClickListener(view -> onPaymentFailedCancelOrder(dialog, view));
        back2order.setOnClickListener(view -> onPaymentFailedBackToOrder(dialog, view));

        dialog.show();
    }

    /**
     * Opens a cancelable dialog for a new comment; confirming hands the input to
     * onCommentConfirmClick.
     */
    private void showCommentPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView icon = dialog.findViewById(R.id.txtIcon);
        TextView title = dialog.findViewById(R.id.txtTitle);
        final EditText commentInput = dialog.findViewById(R.id.edComment);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // mutate keeps the tint on this input's background from spreading to other views that
        // share the same drawable.
        commentInput.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface myIcon = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        icon.setTypeface(myIcon);
        title.setTypeface(myTypeface);
        commentInput.setTypeface(myTypeface);
        btnConfirm.setTypeface(myTypeface);
        btnCancel.setTypeface(myTypeface);
        btnConfirm.setOnClickListener(view -> onCommentConfirmClick(commentInput, dialog, view));
        btnCancel.setOnClickListener(view -> onCommentCancelClick(dialog, view));

        dialog.show();
    }

    /**
     * Same dialog as showCommentPopup, prefilled with the current comment and confirmed through
     * onEditCommentConfirmClick.
     */
    private void showEditCommentPopup(String currentComment) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView icon = dialog.findViewById(R.id.txtIcon);
        TextView title = dialog.findViewById(R.id.txtTitle);
        final EditText commentInput = dialog.findViewById(R.id.edComment);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        commentInput.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface myIcon = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        icon.setTypeface(myIcon);
        title.setTypeface(myTypeface);
        commentInput.setTypeface(myTypeface);
        btnConfirm.setTypeface(myTypeface);
        btnCancel.setTypeface(myTypeface);

        commentInput.setText(currentComment);

        btnConfirm.setOnClickListener(view -> onEditCommentConfirmClick(commentInput, dialog, view));
        btnCancel.setOnClickListener(view -> onEditCommentCancelClick(dialog, view));
        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    private void showSentOrderPopup(final String ordered_code, String branchs_title_fa) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.order_sent_popup);
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            TextView order = dialog.findViewById(R.id.txtOrder);
            TextView orderDone = dialog.findViewById(R.id.txtOrderDone);
            TextView orderCode = dialog.findViewById(R.id.txtOrderCode);
            TextView branchName = dialog.findViewById(R.id.txtBranchName);
            Button btnTracking = dialog.findViewById(R.id.btnTracking);
            GifImageView checkMarkGif = dialog.findViewById(R.id.checkMarkGif);


            Typeface typeRegular = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
            Typeface typeLight = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile_Light.ttf");

            order.setTypeface(typeRegular);
            orderDone.setTypeface(typeRegular);
            orderCode.setTypeface(typeLight);
            branchName.setTypeface(typeLight);
            btnTracking.setTypeface(typeRegular);

            orderCode.setText(getString(R.string.OrderCodeText) + ordered_code);
            branchName.setText(getString(R.string.Restaurant) + branchs_title_fa);
            btnTracking.setOnClickListener(view -> onViewOrderClick(ordered_code, dialog, view));

            dialog.show();
            // The animation starts at frame 2, plays once at 0.8 speed, and is attached only after
            // the dialog is shown.
            GifDrawable gifFromAssets = new GifDrawable(getAssets(), "gif/checkmark.gif");
            gifFromAssets.seekToFrame(2);
            gifFromAssets.setLoopCount(1);
            gifFromAssets.setSpeed(0.8f);
            checkMarkGif.setImageDrawable(gifFromAssets);

        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    private void findViews() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.PleaseWait));
        mProgressDialog.setCancelable(false);


        editCommentButton = findViewById(R.id.btnEditComment);

        comment = findViewById(R.id.txtComment);
        addCommentButton = findViewById(R.id.btnAddComment);
        commentIcon = findViewById(R.id.commentIcon);
        commentTitle = findViewById(R.id.commentOrderTitle);

        orderButton = findViewById(R.id.btnOrder);
        addressButton = findViewById(R.id.btnChangeAddress);

        addressIcon = findViewById(R.id.addressIcon);
        txtAddressText = findViewById(R.id.txtAddressText);
        txtAddress = findViewById(R.id.txtAddress);


        peykIcon = findViewById(R.id.peykIcon);
        peykText = findViewById(R.id.txtPeykText);
        peykDesc = findViewById(R.id.txtPeykDesc);

        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtTotalPriceText = findViewById(R.id.txtTotalPriceText);

        paymentIcon = findViewById(R.id.paymentIcon);
        paymentTitle = findViewById(R.id.paymentTitle);
        txtCash = findViewById(R.id.txtCash);
        txtOnline = findViewById(R.id.txtOnline);
        txtCredit = findViewById(R.id.txtCredit);
        cashRadio = findViewById(R.id.RadioPaymentCash);
        onlineRadio = findViewById(R.id.RadioPaymentOnline);
        checkboxUseCredit = findViewById(R.id.checkboxUseCredit);

        txtCredit.setText(getString(R.string.UserCredit, AndroidUtils.formatNumber(AppConstants.userCredit)));

        // The listeners are set here, so the check states from the layout do not trigger the
        // handlers before this point.
        checkboxUseCredit.setOnCheckedChangeListener((compoundButton, isChecked) -> onCreditCheckChange(compoundButton, isChecked));

        onlineRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> onOnlineRadioCheckChange(compoundButton, isChecked));

        cashRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> onCashRadioCheckChange(compoundButton, isChecked));

    }
}
