/*
 * Lists a user's past orders as cards and handles the actions on each card. A bind fills the card
 * from an OrderItem and wires two buttons. Details always opens the order details screen; the
 * second button opens tracking for an active order or starts a reorder for an inactive one. A
 * reorder posts the order id to the server behind a blocking progress dialog, then rebuilds
 * AppConstants.reorderItems from the returned food list. It sets the matching branch as
 * AppConstants.currentBranch, closes the history, menu and profile screens if they are open, and
 * starts the menu screen anew.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.melnevik.onlineorder.FoodsMenu;
import com.melnevik.onlineorder.OrderDetails;
import com.melnevik.onlineorder.OrderHistory;
import com.melnevik.onlineorder.Profile;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.TrackingOrder;

import app.model.AndroidUtils;
import app.model.Box;
import app.model.OrderItem;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderViewHolder> {

    /**
     * The caller's list itself, read directly by getItemCount and by every bind and click.
     */
    private List<OrderItem> orders;
    private final Context context;
    private final Activity activity;
    /**
     * Built once per adapter on the given activity and not cancelable, so the user cannot dismiss
     * it while a reorder request runs; only the two request callbacks close it.
     */
    private final ProgressDialog progressDialog;
    /**
     * Branch id from the latest reorder response, matched against AppConstants.branches to choose
     * the current branch.
     */
    private int branchId;

    public OrderListAdapter(List<OrderItem> orders, Context context, Activity activity){

        if (this.orders != null) {
            this.orders.clear();
        }

        this.orders = orders;
        this.context = context;
        this.activity = activity;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_cardview, viewGroup, false);

        return new OrderViewHolder(itemView, context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(OrderViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {

        if (orders.size() > 0) {
            viewHolder.description.setSingleLine(true);
            viewHolder.description.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder.date.setSingleLine(true);
            viewHolder.date.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder.branchName.setText(orders.get(position).getBranchName());
            viewHolder.description.setText(orders.get(position).getDescription());
            viewHolder.date.setText(orders.get(position).getDate());
            viewHolder.totalPrice.setText(orders.get(position).getPrice());

            // Active orders get the tracking label on the second button and others get the reorder
            // label; the listener set below follows the same test.
            if (orders.get(position).isActive()) {
                viewHolder.reorderButton.setText(context.getString(R.string.TrackingOrder));
            } else {
                viewHolder.reorderButton.setText(context.getString(R.string.Reorder));
            }

            // Listeners capture this bind's position and are replaced on every rebind.
            viewHolder.detailsButton.setOnClickListener(v -> openOrderDetails(position, v));

            if (orders.get(position).isActive()) {
                viewHolder.reorderButton.setText(context.getString(R.string.TrackingOrder));
                viewHolder.reorderButton.setOnClickListener(v -> openTrackingOrder(position, v));
            } else {
                viewHolder.reorderButton.setOnClickListener(v -> reorder(position, v));
            }

        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Looks up views and sets fonts once at creation; binds only set text and listeners.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {

        Context context;
        TextView branchName;
        TextView description;
        TextView date;
        TextView totalPriceText;
        TextView totalPrice;
        Button detailsButton;
        Button reorderButton;

        OrderViewHolder(View itemView, Context context) {
            super(itemView);

            this.context = context;

            bindViews();
            applyFonts();

        }

        private void bindViews() {
            branchName = itemView.findViewById(R.id.txtBranchName);
            description = itemView.findViewById(R.id.txtOrderDescription);
            date = itemView.findViewById(R.id.txtOrderDate);
            totalPriceText = itemView.findViewById(R.id.txtTotalPriceText);
            totalPrice = itemView.findViewById(R.id.txtTotalPrice);
            detailsButton = itemView.findViewById(R.id.btnOrderDetails);
            reorderButton = itemView.findViewById(R.id.btnReorder);
        }

        private void applyFonts() {

            Typeface fontNormal = Typeface.createFromAsset(this.context.getAssets(), "IRANSansMobile.ttf");
            Typeface fontBold = Typeface.createFromAsset(this.context.getAssets(), "IRANSansMobile_Bold.ttf");
            Typeface fontLight = Typeface.createFromAsset(this.context.getAssets(), "IRANSansMobile_Light.ttf");

            branchName.setTypeface(fontBold);
            date.setTypeface(fontLight);
            description.setTypeface(fontLight);
            totalPriceText.setTypeface(fontNormal);
            totalPrice.setTypeface(fontNormal);
            detailsButton.setTypeface(fontNormal);
            reorderButton.setTypeface(fontNormal);

        }

    }

    /**
     * Passes the id as an int extra under "order_id". It sets the static OrderDetails.buttonMode
     * before starting the screen: 1 for an active order, 2 otherwise.
     */
    private void openOrderDetails(int position, View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("order_id", orders.get(position).getId());
        Intent intent = new Intent(activity, OrderDetails.class);
        intent.putExtras(bundle);
        OrderDetails.buttonMode = (orders.get(position).isActive()) ? 1 : 2;
        activity.startActivity(intent);
    }

    /**
     * Unlike openOrderDetails, this puts the id in as a String extra under the same "order_id"
     * key, so the tracking screen must read it as a String. TrackingOrder.launchMode is set to 2
     * after startActivity is called.
     */
    private void openTrackingOrder(int position, View view) {
        Intent intent = new Intent(activity, TrackingOrder.class);
        Bundle bundle = new Bundle();
        bundle.putString("order_id", String.valueOf(orders.get(position).getId()));
        intent.putExtras(bundle);
        activity.startActivity(intent);
        TrackingOrder.launchMode = 2;
    }

    /**
     * Only sends the request; every state change happens later in onReorderResponse.
     */
    private void reorder(int position, View view) {
        requestOrderDetails(orders.get(position).getId());
    }

    private void onReorderResponse(String response) {

        // Dismissed before parsing, so the dialog closes whether the parse succeeds or throws.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Refill the pending list from the old order and reopen the menu of its branch
        try {
            // Cleared first so items from an earlier reorder never mix in. A parse failure after
            // this point empties the list again, opens no screen and tells the user.
            AppConstants.reorderItems.clear();
            // Expects a "result" array and reads only its first element, taking its "branchs_ID"
            // and its "foods" array, where each food gives "foods_ID" and "count". An empty result
            // array, a missing key or a body that is not JSON throws and lands in the catch below.
            JSONArray outputArray = new JSONObject(response).getJSONArray("result");
            branchId = (outputArray.getJSONObject(0).getInt("branchs_ID"));
            JSONArray foodsArray = outputArray.getJSONObject(0).getJSONArray("foods");
            for (int j = 0; j < foodsArray.length(); j++) {
                // Example: foods [{"foods_ID":7,"count":2}] yields one Box with food id 7 and
                // quantity 2.
                Box pendingBox = new Box();
                pendingBox.setFoodId(foodsArray.getJSONObject(j).getInt("foods_ID"));
                pendingBox.setQuantity(foodsArray.getJSONObject(j).getInt("count"));
                AppConstants.reorderItems.add(pendingBox);
            }

            // Each screen is finished only if its static instance is set. This runs before the new
            // menu screen starts.
            if (OrderHistory.getInstance() != null) {
                OrderHistory.getInstance().finish();
            }

            if (FoodsMenu.getInstance() != null) {
                FoodsMenu.getInstance().finish();
            }

            if (Profile.getInstance() != null) {
                Profile.getInstance().finish();
            }

            // The first branch whose getId equals branchId becomes currentBranch. If none
            // matches, currentBranch keeps its previous value.
            for (int i = 0; i < AppConstants.branches.size(); i++) {
                if (AppConstants.branches.get(i).getId() == branchId) {
                    AppConstants.currentBranch = AppConstants.branches.get(i);
                    break;
                }
            }

            // The menu starts with FLAG_ACTIVITY_NEW_TASK, and the calling activity is finished
            // right after, which removes it from the back stack.
            Intent intent = new Intent(activity, FoodsMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();

        } catch (Exception e) {
            AppConstants.reorderItems.clear();
            AndroidUtils.showToast(context, context.getString(R.string.CantConnectToServer));
        }
    }

    /**
     * A failed request only dismisses the dialog. reorderItems and the current screen are left
     * unchanged.
     */
    private void onReorderError(VolleyError error) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Shown before the request is queued, so it is already visible when either callback tries to
     * dismiss it.
     */
    private void requestOrderDetails(final int orderID) {

        progressDialog.show();

        // Sends form parameters. Volley calls getParams while building the request body, so the
        // user id and imei values are read from PreferenceStore when the request is sent, not when
        // it is created.
        StringRequest req = new StringRequest(Request.Method.POST, "https://www.orderadmin.example/v2/orders/details",
                this::onReorderResponse, this::onReorderError) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(context).getUserId()));
                params.put("imei_code", String.valueOf(new PreferenceStore(context).getImei()));
                params.put("orders_ID", String.valueOf(orderID));

                return params;

            }

        };

        // Responses are not cached. The retry policy gives a 30 second timeout and zero retries,
        // so one slow or failed attempt goes straight to onReorderError.
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addRequest(req, "req_orderDetails");

    }

}
