/*
 * Feeds the navigation drawer's RecyclerView with one header at position 0 and a menu row at every
 * later position. Each row takes its title and icon glyph from index position - 1 of the two
 * parallel arrays. The header and the two count badges read mutable fields (userName, credit,
 * orderCount, discountCount); each setter changes one of them and calls notifyDataSetChanged so
 * every holder rebinds. A row click goes to onMenuItemClick, which closes the host drawer chosen
 * by drawerType, checks PreferenceStore for rows that need login, and then either starts a screen
 * or shows a dialog. Confirming logout posts a Volley request whose success handler resets app
 * data, finishes both host activities and restarts the app.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.melnevik.onlineorder.About;
import com.melnevik.onlineorder.Addresses;
import com.melnevik.onlineorder.AppHelp;
import com.melnevik.onlineorder.Branches;
import com.melnevik.onlineorder.Discounts;
import com.melnevik.onlineorder.Events;
import com.melnevik.onlineorder.FoodsMenu;
import com.melnevik.onlineorder.Login;
import com.melnevik.onlineorder.OrderHistory;
import com.melnevik.onlineorder.Profile;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.RegisterWizard;
import com.melnevik.onlineorder.TransactionList;
import com.melnevik.onlineorder.UserFeedback;

import app.storage.PreferenceStore;
import app.model.AndroidUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the navigation drawer RecyclerView.
 *
 * <p>Position 0 is the header (login state and credit), the other positions are menu rows.
 * Profile, addresses, orders, feedback and logout require a logged-in user; otherwise the
 * not-member dialog is shown. The orders and discounts rows show a count badge.</p>
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Tag passed together with the logout request to AppController.addRequest.
     */
    private static final String LOGOUT_REQUEST_TAG = "logout_req";

    private final Context context;
    private final Activity activity;
    /**
     * Parallel arrays for the rows: the row at adapter position p uses index p - 1 of both, so
     * rowIconIds needs an entry for every title that is bound.
     */
    private final String[] rowTitles;
    /**
     * Chooses which host's static DrawerLayout closeDrawer closes: 1 for Branches, 2 for
     * FoodsMenu. Any other value closes nothing.
     */
    private final int drawerType;
    private final int[] rowIconIds;
    /**
     * One dialog per adapter, reused across logout attempts; logout shows it and both response
     * handlers hide it.
     */
    private final ProgressDialog progressDialog;

    /**
     * Header and badge state. The constructor or the setters below write these fields, and every
     * setter then rebinds the whole list.
     */
    private String userName;
    private String credit;
    private int orderCount;
    private int discountCount;

    public DrawerAdapter(String[] rowTitles, int[] rowIconIds, Context context, Activity activity,
                         String userName, int drawerType, String credit, int orderCount) {
        this.rowTitles = rowTitles;
        this.rowIconIds = rowIconIds;
        this.activity = activity;
        this.context = context;
        this.userName = userName;
        // The discounts badge starts hidden, because bindRowWithBadge shows a badge only for a
        // count above zero; setDiscountCount supplies the real value later.
        this.discountCount = 0;
        this.orderCount = orderCount;
        this.credit = credit;
        this.drawerType = drawerType;

        // Built on the activity so it can be shown over that activity's window when logout starts.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getString(R.string.PleaseWait));
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is a menu row and 0 is the header, matching getItemViewType. The holder is
        // given the type so it looks up only views that exist in the layout just inflated.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);
            return new DrawerViewHolder(view, 1, context);
        }

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            return new DrawerViewHolder(view, 0, context);
        }

        return null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(DrawerViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Rows are handed off whole; everything after this point binds the header.
        if (holder.viewType == 1) {
            bindRowItem(holder, position);
            return;
        }

        // Login state is read fresh on every header bind, so a rebind after login or logout
        // switches between the credit block and the login prompt.
        PreferenceStore preferenceStore = new PreferenceStore(activity);
        if (preferenceStore.isLoggedIn()) {
            // Logged in: a tap anywhere on the header opens the transaction list. The credit line
            // is the fixed prefix, then the stored credit string, then the currency label; for
            // example, credit "1200" shows the prefix, 1200 and the currency text.
            holder.rootLayout.setOnClickListener(this::openTransactions);
            holder.loginText.setText(userName);
            holder.creditText.setText("اعتبار شما : " + credit + " " + activity.getString(R.string.Currency));
            holder.creditLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Logged out: the login prompt replaces the name, the credit block is removed from the
        // layout, and only the login text gets a click handler.
        holder.loginText.setText(activity.getString(R.string.LoginRegisterText));
        holder.creditLayout.setVisibility(View.GONE);
        holder.loginText.setOnClickListener(this::onLoginButtonClick);
    }

    private void bindRowItem(DrawerViewHolder holder, int position) {
        // Positions 3 and 5 (orders and discounts in onMenuItemClick) carry a count badge. Every
        // other row hides countText so a recycled holder cannot show a badge left over from
        // another position.
        if (position == 5 || position == 3) {
            bindRowWithBadge(holder, position);
        } else {
            holder.countText.setVisibility(View.GONE);
        }

        // The same two positions show the lineImage divider. It is hidden everywhere else for the
        // same recycling reason.
        if (position == 3 || position == 5) {
            holder.lineImage.setVisibility(View.VISIBLE);
        } else {
            holder.lineImage.setVisibility(View.GONE);
        }

        // Subtracts one to skip the header, so position 1 reads index 0 and position 11 reads
        // index 10. getString turns the stored resource id into the glyph text shown in the icon
        // TextView.
        switch (position - 1) {
            case 0:
                holder.rowText.setText(rowTitles[0]);
                holder.rowIcon.setText(context.getString(rowIconIds[0]));
                break;
            case 1:
                holder.rowText.setText(rowTitles[1]);
                holder.rowIcon.setText(context.getString(rowIconIds[1]));
                break;
            case 2:
                holder.rowText.setText(rowTitles[2]);
                holder.rowIcon.setText(context.getString(rowIconIds[2]));
                break;
            case 3:
                holder.rowText.setText(rowTitles[3]);
                holder.rowIcon.setText(context.getString(rowIconIds[3]));
                break;
            case 4:
                holder.rowText.setText(rowTitles[4]);
                holder.rowIcon.setText(context.getString(rowIconIds[4]));
                break;
            case 5:
                holder.rowText.setText(rowTitles[5]);
                holder.rowIcon.setText(context.getString(rowIconIds[5]));
                break;
            case 6:
                holder.rowText.setText(rowTitles[6]);
                holder.rowIcon.setText(context.getString(rowIconIds[6]));
                break;
            case 7:
                holder.rowText.setText(rowTitles[7]);
                holder.rowIcon.setText(context.getString(rowIconIds[7]));
                break;
            case 8:
                holder.rowText.setText(rowTitles[8]);
                holder.rowIcon.setText(context.getString(rowIconIds[8]));
                break;
            case 9:
                holder.rowText.setText(rowTitles[9]);
                holder.rowIcon.setText(context.getString(rowIconIds[9]));
                break;
            case 10:
                holder.rowText.setText(rowTitles[10]);
                holder.rowIcon.setText(context.getString(rowIconIds[10]));
                break;
            default:
                break;
        }

        // The lambda captures this bind's position, which onMenuItemClick maps to a destination.
        // Each rebind replaces the listener.
        holder.drawerItemLayout.setOnClickListener(view -> onMenuItemClick(position, view));
    }

    /**
     * Each badge sets its own circle drawable, so a holder recycled between positions 3 and 5
     * picks up the right background. A count of zero or below hides the badge; orderCount 4 shows
     * "4" on the orders row.
     */
    private void bindRowWithBadge(DrawerViewHolder holder, int position) {
        if (position == 5) {
            if (discountCount > 0) {
                holder.countText.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.discount_background_circle));
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(String.valueOf(discountCount));
            } else {
                holder.countText.setVisibility(View.GONE);
            }
        }

        if (position == 3) {
            if (orderCount > 0) {
                holder.countText.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.count_background_circle));
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(String.valueOf(orderCount));
            } else {
                holder.countText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so the list is always one header followed by
        // rowTitles.length rows.
        if (isHeaderPosition(position)) {
            return 0;
        }

        return 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header; for example, 9 titles give 10 items, with rows at
        // positions 1 to 9.
        return rowTitles.length + 1;
    }

    /**
     * Every setter rebinds the whole list, header included, because badges and header are
     * refreshed through the same full notify.
     */
    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
        notifyDataSetChanged();
    }

    public void setCredit(String credit) {
        // A null argument is ignored, which keeps the previous credit and skips the rebind.
        if (credit == null) {
            return;
        }

        this.credit = credit;
        notifyDataSetChanged();
    }

    public void setDiscountCount(int discountCount) {
        this.discountCount = discountCount;
        notifyDataSetChanged();
    }

    public void setUserName(String userName) {
        // As with setCredit, a null name leaves the current one and triggers no rebind.
        if (userName == null) {
            return;
        }

        this.userName = userName;
        notifyDataSetChanged();
    }

    /**
     * Opens the registration wizard and finishes the drawer host activities.
     */
    private void openRegisterWizard(Dialog dialog, View view) {
        // Dismissed first so its window is not left attached to an activity that is about to
        // finish.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        Intent intent = new Intent(activity, RegisterWizard.class);
        activity.startActivity(intent);

        // Finishing the hosts after starting the new screen takes the drawer screens off the back
        // stack.
        finishMenuActivities();
    }

    /**
     * Opens the login screen and finishes the drawer host activities.
     */
    private void openLoginScreen(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        Intent intent = new Intent(activity, Login.class);
        activity.startActivity(intent);

        finishMenuActivities();
    }

    /**
     * Opens the transaction list from the credit header.
     */
    private void openTransactions(View view) {
        Intent intent = new Intent(activity, TransactionList.class);
        activity.startActivity(intent);

        // Runs after startActivity, so the drawer is already shut when the user comes back.
        closeDrawer();
    }

    /**
     * Routes a click on a drawer row to its screen.
     */
    private void onMenuItemClick(int position, View view) {
        Intent intent;

        // Case numbers are adapter positions with the header at 0, so they must stay in step with
        // the badge positions 3 and 5 in bindRowItem and with the order of rowTitles. Rows 1, 2,
        // 3, 7 and 9 require login, and in every case the drawer closes before a screen or dialog
        // appears.
        switch (position) {
            case 1:
                closeDrawer();
                if (new PreferenceStore(context).isLoggedIn()) {
                    intent = new Intent(activity, Profile.class);
                    activity.startActivity(intent);
                } else {
                    showLoginDialog();
                }
                break;
            case 2:
                closeDrawer();
                if (new PreferenceStore(context).isLoggedIn()) {
                    intent = new Intent(activity, Addresses.class);
                    // Only fromProfile is true; the other three flags are sent explicitly as
                    // false.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("select_address", false);
                    bundle.putBoolean("fromShoppingBag", false);
                    bundle.putBoolean("fromProfile", true);
                    bundle.putBoolean("fromOrderFinalStep", false);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } else {
                    showLoginDialog();
                }
                break;
            case 3:
                closeDrawer();
                if (new PreferenceStore(context).isLoggedIn()) {
                    intent = new Intent(activity, OrderHistory.class);
                    activity.startActivity(intent);
                } else {
                    showLoginDialog();
                }
                break;
            case 4:
                closeDrawer();
                intent = new Intent(activity, Events.class);
                activity.startActivity(intent);
                break;
            case 5:
                closeDrawer();
                intent = new Intent(activity, Discounts.class);
                activity.startActivity(intent);
                break;
            case 6:
                closeDrawer();
                intent = new Intent(activity, AppHelp.class);
                activity.startActivity(intent);
                break;
            case 7:
                closeDrawer();
                if (new PreferenceStore(context).isLoggedIn()) {
                    intent = new Intent(activity, UserFeedback.class);
                    activity.startActivity(intent);
                } else {
                    showLoginDialog();
                }
                break;
            case 8:
                closeDrawer();
                intent = new Intent(activity, About.class);
                activity.startActivity(intent);
                break;
            case 9:
                closeDrawer();
                // For a logged-in user the logout row only opens a confirmation dialog; the
                // request is sent later from confirmLogout.
                if (new PreferenceStore(context).isLoggedIn()) {
                    showLogoutDialog();
                } else {
                    showLoginDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the logout confirmation dialog.
     */
    private void showLogoutDialog() {
        // A new dialog is built from the shared warning_popup layout on every call. Confirm goes
        // to confirmLogout, and cancel only dismisses.
        Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);

        // Centers the popup and sizes it to its content instead of the default dialog width.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView warningText = dialog.findViewById(R.id.txtTitle);
        TextView titleText = dialog.findViewById(R.id.txtHeader);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");

        warningText.setTypeface(typefaceRegular);
        confirmButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        titleText.setTypeface(typeface);

        confirmButton.setText(context.getString(R.string.Logout));
        cancelButton.setText(context.getString(R.string.Cancel));
        titleText.setText(context.getString(R.string.Logout));
        warningText.setText(context.getString(R.string.LogoutWarning));

        // Confirm does not close the dialog by itself; confirmLogout dismisses it only when a
        // request is actually sent.
        confirmButton.setOnClickListener(view -> confirmLogout(dialog, view));
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));

        dialog.show();
    }

    /**
     * Shows the not-member dialog offering registration or login.
     */
    private void showLoginDialog() {
        // Reuses the same warning_popup layout, but here btnConfirm becomes Register and btnCancel
        // becomes Login. Neither button simply dismisses; the user closes the dialog by cancelling
        // it.
        Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView description = dialog.findViewById(R.id.txtTitle);
        TextView title = dialog.findViewById(R.id.txtHeader);
        Button registerButton = dialog.findViewById(R.id.btnConfirm);
        Button loginButton = dialog.findViewById(R.id.btnCancel);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");

        description.setTypeface(typefaceRegular);
        registerButton.setTypeface(typeface);
        loginButton.setTypeface(typeface);
        title.setTypeface(typeface);

        registerButton.setText(context.getString(R.string.ActivityRegisterUser));
        loginButton.setText(context.getString(R.string.ActivityLogin));
        title.setText(context.getString(R.string.NotMemberTitle));
        description.setText(context.getString(R.string.NotMemberDescription));

        registerButton.setOnClickListener(view -> openRegisterWizard(dialog, view));
        loginButton.setOnClickListener(view -> openLoginScreen(dialog, view));

        dialog.show();
    }

    /**
     * Starts the logout request when a network connection is available.
     */
    private void confirmLogout(Dialog dialog, View view) {
        // Offline, no request is made, a toast appears and the dialog stays open for a retry.
        // Online, the request is queued, with the progress dialog already showing, before the
        // popup is dismissed.
        if (AndroidUtils.isNetworkConnected(context)) {
            logout();
            dialog.dismiss();
        } else {
            AndroidUtils.showToast(context, context.getString(R.string.CheckInternet));
        }
    }

    /**
     * Sends the logout POST request without caching and without retries.
     */
    private void logout() {
        // Shown before queuing; onLogoutResponse and onLogoutError each dismiss it, so the
        // request's success and failure handlers both clear it.
        progressDialog.show();

        final String url_logout = "https://www.shop-admin.example/v2/logout";
        // getParams is overridden so the device code, user id and push token travel as POST form
        // fields. PreferenceStore is read when Volley builds the request body, not when logout is
        // called.
        final Request<String> request = new StringRequest(Request.Method.POST, url_logout, this::onLogoutResponse, this::onLogoutError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imei_code", new PreferenceStore(context).getImei());
                params.put("users_ID", String.valueOf(new PreferenceStore(context).getUserId()));
                params.put("a_token", new PreferenceStore(activity).getFcmToken());

                return params;
            }
        };

        request.setShouldCache(false);
        // 30000 ms timeout with zero retries, so Volley sends this state-changing POST at most
        // once; with no retries the backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, LOGOUT_REQUEST_TAG);
    }

    /**
     * On success clears the app data, finishes the drawer hosts and restarts the app.
     */
    private void onLogoutResponse(String response) {
        dismissProgressDialog();

        try {
            // Expects a body shaped like {"result":[{"error":"0"}]}, and only "0" in the first
            // element counts as success. Any other value, a missing key, an empty array or text
            // that is not JSON ends in the same connect-failure toast.
            JSONObject json = new JSONObject(response);
            JSONArray jsonResult = json.getJSONArray("result");

            if (jsonResult.getJSONObject(0).getString("error").equals("0")) {
                // Order: stored data is reset first, then the drawer hosts are finished, then the
                // app is restarted.
                AndroidUtils.resetAppData(context);
                finishMenuActivities();
                AndroidUtils.restartApp(context);
            } else {
                AndroidUtils.showToast(context, context.getString(R.string.CantConnectToServer));
            }
        } catch (Exception e) {
            AndroidUtils.showToast(context, context.getString(R.string.CantConnectToServer));
        }
    }

    /**
     * A Volley network or HTTP failure ends like a rejected response: progress hidden, toast
     * shown, no stored data touched.
     */
    private void onLogoutError(VolleyError error) {
        dismissProgressDialog();
        AndroidUtils.showToast(context, context.getString(R.string.CantConnectToServer));
    }

    /**
     * Static because it uses only the dialog; the unused view parameter fits the click-listener
     * lambda shape.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Opens the login screen and finishes the drawer host activities when the user is not logged in.
     */
    private void onLoginButtonClick(View view) {
        // The logged-in header bind sets no listener on the login text, so one set in an earlier
        // logged-out bind can remain; this check makes such clicks do nothing.
        PreferenceStore preferenceStore = new PreferenceStore(activity);
        // Does nothing once logged in.
        if (preferenceStore.isLoggedIn()) {
            return;
        }

        activity.startActivity(new Intent(activity, Login.class));
        finishMenuActivities();
    }

    /**
     * Finishes both possible drawer host activities.
     */
    private void finishMenuActivities() {
        // The null checks let this run whether one, both or neither host instance is set.
        if (FoodsMenu.getInstance() != null) {
            FoodsMenu.getInstance().finish();
        }

        if (Branches.getInstance() != null) {
            Branches.getInstance().finish();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Closes the drawer of the host given by the drawer type (1: branches, 2: foods menu).
     */
    @SuppressLint("RtlHardcoded")
    private void closeDrawer() {
        // Reads the hosts' static DrawerLayout fields, skipping any that are null. Absolute RIGHT
        // is used rather than END, hence the lint suppression.
        if (drawerType == 1) {
            if (Branches.drawerLayout != null) {
                Branches.drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            return;
        }

        if (drawerType == 2) {
            if (FoodsMenu.drawerLayout != null) {
                FoodsMenu.drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        }
    }

    /**
     * Guarded so either response handler can call it whether or not the dialog is still on screen.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Holds either the header views (view type 0) or the row views (view type 1).
     */
    static class DrawerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Only the fields for the holder's own view type are assigned; the other group stays null,
         * so header code must not touch row fields and row code must not touch header fields.
         */
        Context context;
        TextView rowText;
        LinearLayout drawerItemLayout;
        TextView rowIcon;
        ImageView lineImage;
        TextView countText;
        TextView headerText;
        TextView headerDescription;
        TextView headerIcon;
        TextView loginIcon;
        TextView loginText;
        /**
         * Stored so onBindViewHolder can tell a row from the header without asking getItemViewType
         * again.
         */
        int viewType;

        RelativeLayout rootLayout;
        TextView creditText;
        TextView creditIcon;
        LinearLayout creditLayout;

        DrawerViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            this.context = context;
            this.viewType = viewType;

            // Any type other than 0 or 1 leaves every view field null.
            if (viewType == 1) {
                bindRowViews();
                setRowTypefaces();
            } else if (viewType == 0) {
                bindHeaderViews();
                setHeaderTypefaces();
            }
        }

        private void bindRowViews() {
            drawerItemLayout = itemView.findViewById(R.id.drawerItemLayout);
            rowIcon = itemView.findViewById(R.id.txtRowIcon);
            rowText = itemView.findViewById(R.id.txtRowText);
            countText = itemView.findViewById(R.id.txtCount);
            lineImage = itemView.findViewById(R.id.imgLine);
        }

        private void bindHeaderViews() {
            rootLayout = itemView.findViewById(R.id.rootLayout);
            creditText = itemView.findViewById(R.id.txtCredit);
            creditIcon = itemView.findViewById(R.id.txtCreditIcon);
            creditLayout = itemView.findViewById(R.id.creditLayout);
            headerIcon = itemView.findViewById(R.id.txtIcon);
            headerText = itemView.findViewById(R.id.txtHeaderText);
            headerDescription = itemView.findViewById(R.id.txtHeaderDescription);
            loginIcon = itemView.findViewById(R.id.txtLoginIcon);
            loginText = itemView.findViewById(R.id.txtLoginText);
        }

        /**
         * Typefaces are created from assets each time a holder is built, not shared across
         * holders. The icon font draws the glyph strings bound into rowIcon.
         */
        private void setRowTypefaces() {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface typefaceIcon = Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");

            rowIcon.setTypeface(typefaceIcon);
            rowText.setTypeface(typeface);
            countText.setTypeface(typeface);
        }

        /**
         * Bold for the header text, light for the description, login and credit text, and the icon
         * font for the three icon views.
         */
        private void setHeaderTypefaces() {
            Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Bold.ttf");
            Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface typefaceIcon = Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");

            headerIcon.setTypeface(typefaceIcon);
            headerText.setTypeface(typefaceBold);
            headerDescription.setTypeface(typefaceLight);
            loginIcon.setTypeface(typefaceIcon);
            loginText.setTypeface(typefaceLight);
            creditText.setTypeface(typefaceLight);
            creditIcon.setTypeface(typefaceIcon);
        }
    }
}
