/*
 * Shows the progress of one food order as a four-stage strip and lets the user cancel the order
 * while it is at display step 2. onCreate takes the order number from the launch intent according
 * to the static launchMode, then fetchOrderDetails posts it to the server and handleOrderDetails
 * maps the returned step code to a display step that showStep draws. Local broadcasts, received
 * only between onStart and onStop, either redraw the strip directly or switch the screen to
 * another order and fetch it again. The text of orderCodeText is the shared record of the current
 * order number, read by the retry, details, cancel and broadcast paths. Cancelling runs
 * showCancelConfirmation, cancelOrder, handleCancelResponse and showCancelledWarning in that
 * order, and closes the screen at the end.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.melnevik.ui.PulsatorLayout;
import com.sinarostami.toolbar.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import app.model.AndroidUtils;
import app.storage.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Implements the toolbar's item listener so that the home item, handled in onMenuItemClick, can
 * close the screen. The lifecycle hooks also report foreground state and the current activity to
 * AppController.
 */
public class TrackingOrder extends AppCompatActivity implements Toolbar.OnMenuItemClickListener { // order tracking activity
    /**
     * Set to this instance in onCreate and cleared in onDestroy, so other classes reach the screen
     * through getCurrentActivity only while it exists.
     */
    @SuppressLint("StaticFieldLeak") private static Activity currentActivity;
    
    /**
     * stepOneLayout receives the left margin and arrowLayout the top margin that layoutSteps
     * computes.
     */
    private RelativeLayout stepOneLayout, arrowLayout;
    /**
     * The four labels are the step circles, whose icon text, colour and background showStep swaps.
     * The three arrows are placed by layoutSteps.
     */
    private TextView stepOneLabel, stepTwoLabel, stepThreeLabel, stepFourLabel, arrowOne, arrowTwo, arrowThree;
    private TextView stepOneText, stepTwoText, stepThreeText, stepFourText;
    /**
     * updateStepIcons keeps at most one of these three images visible at a time.
     */
    private ImageView stepTwoImage, stepThreeImage, stepFourImage;
    /**
     * layoutSteps sets each line's width to twice the gap. showStep switches the backgrounds
     * between a dotted drawable and a solid colour.
     */
    private ImageView lineOneTwo, lineTwoThree, lineThreeFour;

    /**
     * orderCodeText also stores the current order number. Several paths run Integer.parseInt on
     * its text, so it must hold digits whenever they run.
     */
    private TextView orderCodeTitle, orderCodeText, branchNameTitle, branchNameText, dateText, hourText, currentProgressText, captionText, descriptionText;
    private Button orderDetailsButton, cancelOrderButton;
    private PulsatorLayout pulsator;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver orderStepReceiver, cancelOrderReceiver;
    /**
     * Set when a cancel broadcast switches the screen to another order, or when the launch intent
     * asks to cancel; the cancel confirmation is then shown once that order's details arrive.
     */
    private boolean refreshPending = false;
    /**
     * Set in onCreate when the launch intent carries both a non-empty title and a non-empty
     * message. handleOrderDetails shows that popup once, then clears the flag and both strings.
     */
    private boolean notifyPending = false;
    /**
     * sentTime is filled from "time_u" in a details response or "sent_time" in a broadcast when
     * step code 104 arrives. showStep(4) formats it into the description.
     */
    private String pendingTitle, pendingMessage, sentTime = "";
    /**
     * retryLayout is not looked up by id; bindViews takes it from the retry button's parent.
     */
    private RelativeLayout retryLayout, mainLayout;
    private TextView wifiIconText, retryDetailsText, retryDescriptionText;
    private Button retryButton;
    /**
     * Hidden whenever the main layout or the retry layout is made visible.
     */
    private View whiteLayout;
    /**
     * Copied from "branchs_ID" in each readable details response and sent with the cancel request.
     * It stays 0 until such a response has been read.
     */
    private int branchId;
    /**
     * A single dialog, shown at the start of each request and dismissed by every response and
     * error handler, and again in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by other classes before they start this screen, and read once in onCreate, which
     * resets it to -1 so the next launch is unaffected. Modes 1 and 3 read the extra "order_code"
     * as a string, mode 2 reads "order_id" as a string, and any other value reads "order_id" as an
     * int along with the cancel and notification extras.
     */
    public static int launchMode = -1;

    /**
     * Converts the width in pixels to dp by dividing by density and rounding, then applyDimension
     * with COMPLEX_UNIT_DIP multiplies by density again. The result is therefore in pixels, close
     * to widthPixels.
     */
    private int getDisplayWidthDp() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;

        // Example: 1080 px at density 2.625 gives 411.43, rounded to 411, and then 411 × 2.625 =
        // 1078.875, which the cast truncates to 1078.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.round(outMetrics.widthPixels / density), getBaseContext().getResources().getDisplayMetrics());
    }
    /**
     * Returns null before any onCreate and after onDestroy.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    /**
     * Makes the same pixel-to-dp-to-pixel round trip on the view's measured width. The width is 0
     * until the view has been laid out, and layoutSteps is called from onWindowFocusChanged, after
     * layout.
     */
    private int getTextWidthDp(TextView textView) {
        float density  = getResources().getDisplayMetrics().density;

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.round(textView.getWidth() / density), getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Sets the listener and the title, then looks through the toolbar's children for the TextView
     * whose text equals the title and gives it the regular font and white colour. The loop stops
     * at the first match.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityTrackingOrder));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if(child instanceof TextView) {
                    TextView textView = (TextView) child;
                    // The font is loaded again for each TextView child checked, before the text
                    // comparison.
                    Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(typeface);
                        textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dismisses the wait dialog and then reads the reply. On error "0" it refreshes the drawer
     * counts and credit, then shows the cancelled notice. Any other error value shows the server's
     * error_body as a toast, and the screen stays open.
     */
    private void handleCancelResponse(String response) {
        try {
            // Any exception from dismissing is swallowed, so the response is still handled.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        // The expected shape is {"result":[{...}]}, and only the first element is read. A missing
        // key or a non-numeric count throws, and the same toast as a failed request is shown.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray array = jsonResponse.getJSONArray("result");
            // "error" is compared as a string, so only the exact text "0" counts as success.
            if(array.getJSONObject(0).getString("error").equals("0")) {
                int orderActive = array.getJSONObject(0).getInt("orders_active_count");
                int orderActiveBranch = array.getJSONObject(0).getInt("orders_active_in_branchs_count");
                int credit = array.getJSONObject(0).getInt("users_credit");
                // Both drawer adapters are static and are checked for null, because each exists
                // only after its own screen has built it. FoodsMenu receives the per-branch active
                // count and Branches the overall count. Both receive the same formatted credit.
                if(FoodsMenu.drawerAdapter != null) {
                    FoodsMenu.drawerAdapter.setOrderCount(orderActiveBranch);
                    FoodsMenu.drawerAdapter.setCredit(AndroidUtils.formatNumber(credit));
                }
                if(Branches.drawerAdapter != null) {
                    Branches.drawerAdapter.setOrderCount(orderActive);
                    Branches.drawerAdapter.setCredit(AndroidUtils.formatNumber(credit));
                }
                // The notice cannot be dismissed by back or outside touch; its OK button leads to
                // onOrderCancelledDone, which closes this screen.
                showCancelledWarning();
            } else {
                AndroidUtils.showToast(getBaseContext(), array.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            onCancelError(null);
        }
    }
    /**
     * The Volley error is not inspected. handleCancelResponse also calls this with null when
     * parsing fails, so both cases show the same connectivity toast.
     */
    private void onCancelError(VolleyError volleyError) {
        try {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.CheckInternet));
    }
    /**
     * Closes the open order history screen and this screen, and resets the FoodsMenu tracking
     * fields in the same way as the other exit paths.
     */
    private void onOrderCancelledDone(Dialog dialog, View view) {
        if(OrderHistory.getInstance() != null) // close the order history if it is open
            OrderHistory.getInstance().finish();

        // finish only schedules the close, so the dialog can still be dismissed further down in
        // this call.
        finish();
        FoodsMenu.trackingShown = true;
        FoodsMenu.orderCode = "";

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
    /**
     * The dialog is closed before the request starts, so only the wait dialog stays on screen
     * while the request runs.
     */
    private void onCancelConfirmed(Dialog dialog, View view) { // on cancel confirmation
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        cancelOrder();
    }
    /**
     * The view argument is unused; it is there only to match the click lambda's signature.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
    /**
     * Fetches again whatever number orderCodeText holds, so the field must still contain digits.
     */
    private void onRetryClicked(View view) {
        fetchOrderDetails(Integer.parseInt(orderCodeText.getText().toString()));
    }
    /**
     * Checks connectivity before asking for confirmation, because confirming sends the cancel
     * request at once.
     */
    private void onCancelOrderClicked(View view) {
        if(AndroidUtils.isNetworkConnected(getBaseContext()))
            showCancelConfirmation();
        else
            AndroidUtils.showToast(getBaseContext(),getString(R.string.InternetAccessError));
    }
    /**
     * Passes the order number as the int extra "order_id" and sets the static
     * OrderDetails.buttonMode to 1 before starting that screen.
     */
    private void onOrderDetailsClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("order_id",Integer.parseInt(orderCodeText.getText().toString()));
        Intent intent = new Intent(this, OrderDetails.class);
        intent.putExtras(bundle);
        OrderDetails.buttonMode = 1;
        startActivity(intent);
    }
    /**
     * Called 200 ms after each readable details response, successful or not, so the main layout
     * becomes visible in either case.
     */
    private void showContent() {
        retryLayout.setVisibility(View.GONE);
        whiteLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Turns the server reply into the screen state. It fills in date, time, order number, branch
     * id and branch name, then maps the step code: 0, 100 and 101 go to display step 2, 102 to 3,
     * 103 and 301 to a cancelled step 2, 104 to 4, and 105 to 5. Any other code leaves the strip
     * unchanged. Pending dialogs are opened after the redraw.
     */
    private void handleOrderDetails(int orderCode, String response) {
        try {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray array = jsonResponse.getJSONArray("result");
            // Only the first element of "result" is read. A missing key or a non-numeric field
            // throws and leads to the retry layout.
            if(array.getJSONObject(0).getString("error").equals("0")) {
                dateText.setText(array.getJSONObject(0).getString("date"));
                hourText.setText(array.getJSONObject(0).getString("time"));
                // The number the request was made with is written back, so later parseInt calls
                // use the order that was actually loaded.
                orderCodeText.setText(String.valueOf(orderCode));
                branchId = array.getJSONObject(0).getInt("branchs_ID");
                branchNameText.setText(array.getJSONObject(0).getString("branchs_title_fa"));
                // Example: step 104 stores "time_u" in sentTime and then calls showStep(4, false),
                // which formats that time into the description.
                int step = array.getJSONObject(0).getInt("step");
                switch (step){
                    case 0:
                    case 100:
                    case 101:
                        showStep(2, false);
                        break;
                    case 102:
                        showStep(3, false);
                        break;
                    case 103:
                        showStep(2, true);
                        break;
                    case 301:
                        showStep(2, true);
                        break;
                    case 104:
                        // Must be set before showStep(4) runs, because that step reads sentTime
                        // while drawing.
                        sentTime = array.getJSONObject(0).getString("time_u");
                        showStep(4, false);
                        break;
                    case 105:
                        showStep(5, false);
                        break;
                }
                // The flag is cleared only after the dialog opens, so each pending request
                // produces exactly one confirmation.
                if(refreshPending) {
                    showCancelConfirmation();
                    refreshPending = false;
                }
                // Both pending strings are cleared along with the flag, so a later response does
                // not show the popup again.
                if (notifyPending) {
                    showNotificationPopup(pendingTitle, pendingMessage);
                    pendingMessage = pendingTitle = null;
                    notifyPending = false;
                }
            } else {
                AndroidUtils.showToast(getBaseContext(), array.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            // A response that cannot be read shows the retry layout, as a failed request does.
            showRetryLayout(null);
            return;
        }
        // Runs even after an error toast, so the retry screen is not left up after a readable
        // response has arrived.
        Handler handler = new Handler();
        // Handler() binds to the looper of the calling thread, which is the main thread because
        // Volley delivers responses there. showContent therefore runs on the UI thread.
        handler.postDelayed(this::showContent, 200);
    }

    /**
     * Serves as the Volley error listener for the details request and as the fallback when parsing
     * fails. The error argument is not read.
     */
    private void showRetryLayout(VolleyError volleyError) {
        try {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        retryLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        whiteLayout.setVisibility(View.GONE);
    }

    /**
     * Used by the popup's wait button. The isShowing check makes a second tap harmless.
     */
    private static void dismissIfShowing(Dialog dialog, View view) {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Closes the notification popup, then applies the same connectivity check as the main cancel
     * button before asking for confirmation.
     */
    private void onNotificationCancelOrderClicked(Dialog dialog, View view) { // cancel order button of the notification popup
        if (dialog.isShowing())
            dialog.dismiss();

        if(AndroidUtils.isNetworkConnected(getBaseContext()))
            showCancelConfirmation();
        else
            AndroidUtils.showToast(getBaseContext(),getString(R.string.InternetAccessError));
    }

    /**
     * Posts users_ID, imei_code and orders_ID for the given order. Success goes to
     * handleOrderDetails with the same orderCode, and failure goes to showRetryLayout. The wait
     * dialog is shown first and is dismissed by either handler.
     */
    private void fetchOrderDetails(int orderCode) {
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://admin.example/v2/orders/details", response -> handleOrderDetails(orderCode, response),
                this::showRetryLayout){
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code",String.valueOf(new PreferenceStore(getBaseContext()).getImei()));
                params.put("orders_ID", String.valueOf(orderCode));
                return params;
            }

        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // A 30-second timeout with zero retries: a single failure goes straight to the retry
        // layout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through the application's shared queue under the tag "req_order_step".
        AppController.getInstance().addRequest(strReq, "req_order_step");
    }

    /**
     * Loads four fonts from assets. The icon font goes on views whose text is an icon string such
     * as WaitingIcon: arrows, step labels, the large progress view and the wifi icon. The others
     * use the regular, bold or light text fonts.
     */
    private void applyTypefaces() {
        Typeface typeface = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Bold.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");
        Typeface razeghiFont = Typeface.createFromAsset(getAssets(),"razeghiapp.ttf");

        arrowOne.setTypeface(razeghiFont);
        arrowTwo.setTypeface(razeghiFont);
        arrowThree.setTypeface(razeghiFont);

        stepOneLabel.setTypeface(razeghiFont);
        stepTwoLabel.setTypeface(razeghiFont);
        stepThreeLabel.setTypeface(razeghiFont);
        stepFourLabel.setTypeface(razeghiFont);

        stepOneText.setTypeface(typefaceLight);
        stepTwoText.setTypeface(typefaceLight);
        stepThreeText.setTypeface(typefaceLight);
        stepFourText.setTypeface(typefaceLight);

        orderCodeTitle.setTypeface(typeface);
        orderCodeText.setTypeface(typefaceBold);
        branchNameTitle.setTypeface(typeface);
        branchNameText.setTypeface(typeface);
        dateText.setTypeface(typeface);
        hourText.setTypeface(typeface);
        currentProgressText.setTypeface(razeghiFont);
        captionText.setTypeface(typeface);
        descriptionText.setTypeface(typefaceLight);

        orderDetailsButton.setTypeface(typeface);
        cancelOrderButton.setTypeface(typeface);

        wifiIconText.setTypeface(razeghiFont);
        retryButton.setTypeface(typeface);
        retryDetailsText.setTypeface(typeface);
        retryDescriptionText.setTypeface(typefaceLight);
    }

    /**
     * Spaces the four step circles evenly across the display width. The space left after the
     * labels is split into eight gaps, one on each side of each label. The first circle is inset
     * by one gap and each connecting line is two gaps wide, so each line fills the space between
     * neighbouring labels.
     */
    private void layoutSteps() {
        int width = getDisplayWidthDp();

        // Example: width 1080 and four labels of 120 each give (1080 − 480) / 8 = 75, so stepOne
        // is inset by 75 and each line is 150 wide. Integer division drops any remainder.
        int gap = (width - (getTextWidthDp(stepOneLabel) + getTextWidthDp(stepTwoLabel) + getTextWidthDp(stepThreeLabel) + getTextWidthDp(stepFourLabel))) / 8;

        RelativeLayout.LayoutParams stepOneParams = (RelativeLayout.LayoutParams) stepOneLayout.getLayoutParams();
        stepOneParams.setMargins(gap,0,0,0);
        stepOneLayout.setLayoutParams(stepOneParams);

        RelativeLayout.LayoutParams lineOneTwoParams = (RelativeLayout.LayoutParams) lineOneTwo.getLayoutParams();
        lineOneTwoParams.width = gap * 2;
        lineOneTwo.setLayoutParams(lineOneTwoParams);

        RelativeLayout.LayoutParams lineTwoThreeParams = (RelativeLayout.LayoutParams) lineTwoThree.getLayoutParams();
        lineTwoThreeParams.width = gap * 2;
        lineTwoThree.setLayoutParams(lineTwoThreeParams);

        RelativeLayout.LayoutParams lineThreeFourParams = (RelativeLayout.LayoutParams) lineThreeFour.getLayoutParams();
        lineThreeFourParams.width = gap * 2;
        lineThreeFour.setLayoutParams(lineThreeFourParams);

        int arrowRowMargin;
        // The arrow row is pushed down 39 dp on tablets and 28 dp on phones, converted to pixels.
        if(AndroidUtils.isTablet(getBaseContext()))
            arrowRowMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 39, getBaseContext().getResources().getDisplayMetrics());
        else
            arrowRowMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getBaseContext().getResources().getDisplayMetrics());

        // 3 dp converted to pixels for the current density.
        int marginArrow = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getBaseContext().getResources().getDisplayMetrics());
        // Each arrow sits 3 dp before the end of a connecting line. The label width used is
        // stepOneLabel's for all arrows, assuming equal label widths. With gap 25, label 40 and
        // density 1, the margins are 87, 177 and 267.
        int arrowOneMargin = gap * 2 - marginArrow + getTextWidthDp(stepOneLabel);
        int arrowTwoMargin = gap * 4 - marginArrow + getTextWidthDp(stepOneLabel) * 2;
        int arrowThreeMargin = gap * 6 - marginArrow + getTextWidthDp(stepOneLabel) * 3;

        RelativeLayout.LayoutParams arrowOneParams = (RelativeLayout.LayoutParams) arrowOne.getLayoutParams();
        arrowOneParams.setMargins(arrowOneMargin,0,0,0);
        arrowOne.setLayoutParams(arrowOneParams);

        RelativeLayout.LayoutParams arrowTwoParams = (RelativeLayout.LayoutParams) arrowTwo.getLayoutParams();
        arrowTwoParams.setMargins(arrowTwoMargin,0,0,0);
        arrowTwo.setLayoutParams(arrowTwoParams);

        RelativeLayout.LayoutParams arrowThreeParams = (RelativeLayout.LayoutParams) arrowThree.getLayoutParams();
        arrowThreeParams.setMargins(arrowThreeMargin,0,0,0);
        arrowThree.setLayoutParams(arrowThreeParams);

        // Only the top margin is set, so the row keeps its other layout rules.
        RelativeLayout.LayoutParams arrowLayoutParams = (RelativeLayout.LayoutParams) arrowLayout.getLayoutParams();
        arrowLayoutParams.setMargins(0,arrowRowMargin,0,0);
        arrowLayout.setLayoutParams(arrowLayoutParams);
    }

    /**
     * Shows the image for display step 2, 3, or 4/5 and hides the other two. Any other value
     * leaves every image as it was.
     */
    private void updateStepIcons(int step) {
        switch (step) {
            case 2: {
                stepTwoImage.setVisibility(View.VISIBLE);
                stepThreeImage.setVisibility(View.INVISIBLE);
                stepFourImage.setVisibility(View.INVISIBLE);
                break;
            }
            case 3: {
                stepTwoImage.setVisibility(View.INVISIBLE);
                stepThreeImage.setVisibility(View.VISIBLE);
                stepFourImage.setVisibility(View.INVISIBLE);
                break;
            }
            case 4: case 5: {
                stepTwoImage.setVisibility(View.INVISIBLE);
                stepThreeImage.setVisibility(View.INVISIBLE);
                stepFourImage.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    /**
     * The dialog can be closed with back or an outside touch. The wait button only dismisses it,
     * and the cancel button goes to onNotificationCancelOrderClicked. The title or text may be
     * null when they come from a broadcast bundle.
     */
    private void showNotificationPopup(String title, String text) { // popup for a received notification, offering to wait or cancel the order
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // disable any title bars
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(true);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        Button waitButton = dialog.findViewById(R.id.btn01);
        Button cancelButton = dialog.findViewById(R.id.btn02);

        txtTitle.setText(title);
        txtDescription.setText(text);
        // The icon is always the waiting glyph in the long-process colour, whatever the
        // notification says.
        txtIcon.setText(getString(R.string.WaitingIcon));
        txtIcon.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tooLongProcessIconColor));

        waitButton.setText(getString(R.string.IWaiting));
        cancelButton.setText(getString(R.string.CancelOrder));
        waitButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.discountIconColor));
        cancelButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.cancelOrderIconColor));

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        txtTitle.setTypeface(regularFont);
        txtIcon.setTypeface(iconFont);
        txtDescription.setTypeface(lightFont);
        waitButton.setTypeface(regularFont);
        cancelButton.setTypeface(regularFont);

        waitButton.setOnClickListener(v -> dismissIfShowing(dialog, v)); // I waiting
        cancelButton.setOnClickListener(v -> onNotificationCancelOrderClicked(dialog, v)); // cancel order

        dialog.show();
    }
    /**
     * Redraws the whole progress strip for display step 2 to 5. cancelled is used only in step
     * 2, where it marks the order as cancelled. Other step values change only what updateStepIcons
     * handles.
     */
    private void showStep(int step, boolean cancelled) {
        // Icons are updated first, so an unknown step value changes only what updateStepIcons
        // handles and the switch below does nothing.
        updateStepIcons(step);
        switch (step) {
            case 2: {
                if(cancelled) {
                    // Nothing in this screen enables the button again, so a cancelled order keeps
                    // it disabled for the rest of this instance.
                    cancelOrderButton.setEnabled(false);
                    cancelOrderButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.DisableTextColor));
                }
                // The same circle drawable, chosen by cancelled, is used for both the step-two
                // circle and the large progress view.
                stepTwoLabel.setBackground(!(cancelled) ? ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step) : ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_cancel_order));
                currentProgressText.setBackground(!(cancelled) ? ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step) : ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_cancel_order));
                stepThreeLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_undone_step));
                stepFourLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_undone_step));
                // Steps three and four and the lines after step two are reset to the undone look,
                // so a broadcast that moves the order back to step 2 redraws the strip correctly.
                lineTwoThree.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.dotted_line));
                lineThreeFour.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.dotted_line));
                if (!(cancelled)) {
                    stepTwoText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                    stepTwoLabel.setText(getString(R.string.WaitingIcon));
                    stepTwoLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleWaitingStepTextColor));
                } else {
                    stepTwoLabel.setText(getString(R.string.OrderCancelIcon));
                    stepTwoText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                    stepTwoLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleOrderCanceledTextColor));
                }

                stepThreeText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepThreeLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleUndoneTextColor));
                stepThreeLabel.setText(getString(R.string.CookingIcon));

                stepFourText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepFourLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleUndoneTextColor));
                stepFourLabel.setText(getString(R.string.SentIcon));
                if (!(cancelled)) {
                    currentProgressText.setText(getString(R.string.WaitingIcon));
                    // The large icon is 85 dp on phones and 160 dp on tablets, the same in both
                    // branches.
                    if(!(AndroidUtils.isTablet(getBaseContext())))
                        currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 85);
                    else
                        currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 160);
                    currentProgressText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleWaitingStepTextColor));
                    captionText.setText(getString(R.string.orderWaitingForConfirm));
                    descriptionText.setText(getString(R.string.orderWaitingForConfirmText));
                } else {
                    currentProgressText.setText(getString(R.string.OrderCancelIcon));
                    if(!(AndroidUtils.isTablet(getBaseContext())))
                        currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 85);
                    else
                        currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 160);
                    currentProgressText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleOrderCanceledTextColor));
                    captionText.setText(getString(R.string.orderCancel));
                    descriptionText.setText(getString(R.string.orderCancelText));
                    // The pulsator starts only in bindViews, so once stopped here it stays hidden
                    // until the screen is created again.
                    pulsator.stop();
                    pulsator.setVisibility(View.GONE);
                }
                // Visible in both branches; when cancelled it is shown but disabled.
                cancelOrderButton.setVisibility(View.VISIBLE);
                break;
            }
            // ======================
            case 3: {
                // Step two is marked done and step three in progress. lineOneTwo is never restyled
                // by any step.
                stepTwoLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                stepThreeLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step));
                stepFourLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_undone_step));
                lineThreeFour.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.dotted_line));
                currentProgressText.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step));

                stepFourText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepFourLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleUndoneTextColor));
                stepThreeText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                stepThreeLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleWaitingStepTextColor));

                stepTwoText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepTwoLabel.setText(getString(R.string.DoneIcon));
                // Done circles use 20 dp text on phones and 28 dp on tablets, here and in the
                // later steps.
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepTwoLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 75);
                else
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 160);
                currentProgressText.setText(getString(R.string.CookingIcon));
                captionText.setText(getString(R.string.orderCooking));
                descriptionText.setText(getString(R.string.orderCookingText));

                // The finished line between steps two and three becomes a solid colour instead of
                // the dotted drawable.
                lineTwoThree.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.trackingLine));
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift.
                cancelOrderButton.setVisibility(View.INVISIBLE);
                break;
            }
            // ====================
            case 4: {
                // Steps two and three are marked done and step four in progress; both connecting
                // lines become solid.
                stepTwoLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                stepThreeLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                stepFourLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step));
                currentProgressText.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_on_progress_step));

                stepFourText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                stepFourLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleWaitingStepTextColor));

                stepThreeText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepThreeLabel.setText(getString(R.string.DoneIcon));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepThreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepThreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepThreeLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));

                stepTwoText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepTwoLabel.setText(getString(R.string.DoneIcon));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepTwoLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));

                // These two lines replace the done-circle backgrounds set at the top of this case
                // with the drawable currently on stepOneLabel.
                stepTwoLabel.setBackground(stepOneLabel.getBackground());
                stepThreeLabel.setBackground(stepOneLabel.getBackground());

                if(!(AndroidUtils.isTablet(getBaseContext())))
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 75);
                else
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 190);
                currentProgressText.setText(getString(R.string.SentIcon));
                captionText.setText(getString(R.string.orderSent));
                // orderSentText takes sentTime as its format argument, so the value from code 104
                // appears in the description.
                descriptionText.setText(getString(R.string.orderSentText, sentTime));

                lineTwoThree.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.trackingLine));
                lineThreeFour.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.trackingLine));
                cancelOrderButton.setVisibility(View.INVISIBLE);
                break;
            }
            // ====================
            case 5: {
                // All three later circles are marked done and the large view gets the delivered
                // background and colour. The pulsator is stopped and hidden, as for a cancelled
                // order.
                stepTwoLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                stepThreeLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                stepFourLabel.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_done_step));
                currentProgressText.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.circle_current_proccess_delivered));

                stepFourText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepFourLabel.setText(getString(R.string.DoneIcon));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepFourLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepFourLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepFourLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));

                stepThreeText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepThreeLabel.setText(getString(R.string.DoneIcon));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepThreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepThreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepThreeLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));

                stepTwoText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.WaitingStepTextColor));
                stepTwoLabel.setText(getString(R.string.DoneIcon));
                if(!(AndroidUtils.isTablet(getBaseContext())))
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    stepTwoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                stepTwoLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CircleDoneTextColor));

                if(!(AndroidUtils.isTablet(getBaseContext())))
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
                else
                    currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
                currentProgressText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.CurrentProgressDoneTextColor));
                currentProgressText.setText(getString(R.string.DeliveredIcon));
                captionText.setText(getString(R.string.orderDelivered));
                descriptionText.setText(getString(R.string.orderDeliveredText));

                lineTwoThree.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.trackingLine));
                lineThreeFour.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.trackingLine));

                cancelOrderButton.setVisibility(View.INVISIBLE);
                pulsator.stop();
                pulsator.setVisibility(View.GONE);
                break;
            }
        }
    }
    /**
     * Tagged "cancel_order"; success goes to handleCancelResponse and failure to onCancelError.
     */
    private void cancelOrder() { // call API to cancel order
        // The order number is sent as the raw text of orderCodeText, with the branch id from the
        // last details response, so a details response must have arrived before this call.
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://admin.example/v2/orders/cancel", this::handleCancelResponse, this::onCancelError){
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                // Unlike the details request, the imei value is put in the map directly, without
                // String.valueOf.
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("branchs_ID", String.valueOf(branchId));
                params.put("users_orders_ID", orderCodeText.getText().toString());
                return params;
            }

        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // One attempt with a 30-second timeout, as for the details request, so a failure reaches
        // onCancelError at once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(strReq, "cancel_order");
    }
    /**
     * Non-cancelable, with the second button hidden, so OK is the only way out. OK closes this
     * screen through onOrderCancelledDone.
     */
    private void showCancelledWarning() { // informative dialog that the order has been cancelled
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // disable any title bars
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        // getWindow is configured after setContentView, so the centred gravity and wrap-content
        // size apply to the inflated popup.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.INVISIBLE);

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtTitle.setTypeface(regularFont);
        confirmButton.setTypeface(mediumFont);
        txtHeader.setTypeface(mediumFont);

        confirmButton.setText(getString(R.string.Ok));
        txtHeader.setText(getString(R.string.orderCancelTitle));
        txtTitle.setText(getString(R.string.orderCancelDesc));

        confirmButton.setOnClickListener(v -> onOrderCancelledDone(dialog, v));

        dialog.show();
    }
    /**
     * Uses the same popup layout as the cancelled notice but can be dismissed. Confirm runs
     * onCancelConfirmed, and the second button only closes the dialog.
     */
    private void showCancelConfirmation() { // confirm order cancel on button click
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // disable any title bars
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtTitle.setTypeface(regularFont);
        confirmButton.setTypeface(mediumFont);
        cancelButton.setTypeface(mediumFont);
        txtHeader.setTypeface(mediumFont);

        confirmButton.setText(getString(R.string.orderCancelTitle));
        cancelButton.setText(getString(R.string.Cancel));
        txtHeader.setText(getString(R.string.orderCancelTitle));
        txtTitle.setText(getString(R.string.orderCancelQuestion));

        confirmButton.setOnClickListener(v -> onCancelConfirmed(dialog, v));
        cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
    }

    /**
     * Must run after setContentView and before applyTypefaces or any request, because those use
     * the dialog and views found here.
     */
    private void bindViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        // Back cannot dismiss the wait dialog, so only the response and error handlers and
        // onDestroy close it.
        progressDialog.setCancelable(false);

        pulsator = findViewById(R.id.pulsator);
        // The pulsating effect starts as soon as the views are bound and runs until a cancelled or
        // delivered step stops it.
        pulsator.start();

        mainLayout = findViewById(R.id.mainLayout);

        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconText = findViewById(R.id.ccts_txtWifiIcon);
        retryDetailsText = findViewById(R.id.ccts_txtDetails);
        retryDescriptionText = findViewById(R.id.ccts_txtDescription);

        // The retry screen is taken to be the retry button's parent, so the button must be a
        // direct child of a RelativeLayout there. If the button is missing, retryLayout stays
        // null.
        if(retryButton != null)
            retryLayout = (RelativeLayout) retryButton.getParent();

        whiteLayout = findViewById(R.id.whiteLayout);

        arrowLayout = findViewById(R.id.arrowLayout);
        arrowOne = findViewById(R.id.arrowOne);
        // The ids are used exactly as they are spelled in the layout resource.
        arrowTwo = findViewById(R.id.arrowTow);
        arrowThree = findViewById(R.id.arrowTree);

        stepOneLayout = findViewById(R.id.StepOneLayout);
        stepOneText = findViewById(R.id.txtStepOneText);
        stepTwoText = findViewById(R.id.txtStepTowText);
        stepThreeText = findViewById(R.id.txtStepTreeText);
        stepFourText = findViewById(R.id.txtStepFourText);

        stepTwoImage = findViewById(R.id.imgStepTow);
        stepThreeImage = findViewById(R.id.imgStepTree);
        stepFourImage = findViewById(R.id.imgStepFour);

        lineOneTwo = findViewById(R.id.lineBetweenStepOneAndTow);
        lineTwoThree = findViewById(R.id.lineBetweenStepTowAndTree);
        lineThreeFour = findViewById(R.id.lineBetweenStepTreeAndFour);

        stepOneLabel = findViewById(R.id.txtStepOne);
        stepTwoLabel = findViewById(R.id.txtStepTow);
        stepThreeLabel = findViewById(R.id.txtStepTree);
        stepFourLabel = findViewById(R.id.txtStepFour);

        orderCodeTitle = findViewById(R.id.txtOrderCodeText);
        orderCodeText = findViewById(R.id.txtOrderCode);
        branchNameTitle = findViewById(R.id.txtBranchNameText);
        branchNameText = findViewById(R.id.txtBranchName);
        dateText = findViewById(R.id.txtDate);
        hourText = findViewById(R.id.txtHour);
        currentProgressText = findViewById(R.id.txtCurrentProgress);
        captionText = findViewById(R.id.txtCaption);
        descriptionText = findViewById(R.id.txtDescription);

        orderDetailsButton = findViewById(R.id.btnOrderDetails);
        cancelOrderButton = findViewById(R.id.btnCancelOrder);
    }

    /**
     * Resets the FoodsMenu tracking fields before leaving, as the home item and the cancel
     * completion also do.
     */
    @Override
    public void onBackPressed() {
        FoodsMenu.trackingShown = true;
        FoodsMenu.orderCode = "";

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_order);
        currentActivity = this;

        setupToolbar();
        bindViews();
        applyTypefaces();

        // A cancel broadcast for the order on screen shows the popup, or the confirmation when it
        // has no title. Any other broadcast switches the screen to its order_id and reloads.
        cancelOrderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // orderId stays 0 when the broadcast has no extras or no "order_id", because
                // Bundle.getInt returns 0 for a missing key.
                Bundle bundle = intent.getExtras();
                int orderId = 0;
                if(bundle != null)
                    orderId = bundle.getInt("order_id");

                if (bundle != null) {
                    // Both conditions must hold: a cancel flag alone, for another order, falls
                    // through to the branch that switches to that order.
                    if(bundle.getBoolean("cancel_order") && orderId == Integer.parseInt(orderCodeText.getText().toString())) {
                        // A push brings its title; NotificationDialogs' cancel brings none and asks at once.
                        if (bundle.getString("title") != null)
                            showNotificationPopup(bundle.getString("title"), bundle.getString("msg"));
                        else
                            showCancelConfirmation();
                    } else {
                        // Setting refreshPending makes handleOrderDetails open the cancel
                        // confirmation for the new order once its details load. Without a
                        // connection the retry layout is shown instead, and the flag stays unset.
                        orderCodeText.setText(String.valueOf(orderId));
                        if(AndroidUtils.isNetworkConnected(getBaseContext())) {
                            refreshPending = true;
                            fetchOrderDetails(Integer.parseInt(orderCodeText.getText().toString()));
                        } else {
                            retryLayout.setVisibility(View.VISIBLE);
                            mainLayout.setVisibility(View.GONE);
                            whiteLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

        // Redraws the screen straight from the broadcast extras, without a request, and overwrites
        // the order number with the one in the broadcast. Its step mapping matches
        // handleOrderDetails.
        orderStepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    orderCodeText.setText(String.valueOf(bundle.getInt("order_id")));
                    branchNameText.setText(bundle.getString("branch_name"));
                    dateText.setText(bundle.getString("date"));
                    hourText.setText(bundle.getString("time"));

                    // A missing "order_step" reads as 0 and is drawn as display step 2.
                    int step = bundle.getInt("order_step");
                    switch (step) {
                        case 0: case 100: case 101: {
                            showStep(2, false);
                            break;
                        }
                        case 102: {
                            showStep(3, false);
                            break;
                        }
                        case 103: {
                            showStep(2, true);
                            break;
                        }
                        case 301: {
                            showStep(2, true);
                            break;
                        }
                        case 104: {
                            // The sent time comes from the "sent_time" extra, not from the server
                            // field read in handleOrderDetails.
                            sentTime = bundle.getString("sent_time");
                            showStep(4, false);
                            break;
                        }
                        case 105: {
                            showStep(5, false);
                            break;
                        }

                    }
                }
            }
        };

        // the launch mode is reset here, so branch on the value it had on entry
        int mode = launchMode;
        // The launch mode decides which intent extra holds the order number and its type, as
        // described on the launchMode field.
        if (mode == 1) {
            launchMode = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // An intent without this extra passes null to setText, and the parseInt below then
                // cannot read a number.
                orderCodeText.setText(bundle.getString("order_code"));
            }
        } else if (mode == 2) {
            launchMode = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                orderCodeText.setText(bundle.getString("order_id"));
            }
        } else {
            launchMode = -1;

            // Mode 3 takes the order number from "order_code", as mode 1 does.
            if (mode != 3) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // Read as an int, so a missing extra gives 0.
                    orderCodeText.setText(String.valueOf(bundle.getInt("order_id")));
                    // NotificationDialogs' cancel starts this screen with cancel_order: the
                    // confirmation opens once the order has loaded.
                    refreshPending = bundle.getBoolean("cancel_order");
                    // Any exception while reading these optional extras is ignored, so the order
                    // still loads without the popup.
                    try {
                        String title = bundle.getString("title");
                        String msg = bundle.getString("msg");

                        int titleLen = title != null ? title.length() : 0;
                        int msgLen = msg != null ? msg.length() : 0;

                        // The popup is queued only when both texts are non-empty; a null counts as
                        // length 0.
                        if (titleLen > 0 && msgLen > 0) {
                            notifyPending = true;
                            pendingTitle = title;
                            pendingMessage = msg;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    orderCodeText.setText(bundle.getString("order_code"));
                }
            }
        }

        // The first fetch requires orderCodeText to hold a number. Without a connection the retry
        // layout is shown and nothing is requested.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            fetchOrderDetails(Integer.parseInt(orderCodeText.getText().toString()));
        } else {
            retryLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            whiteLayout.setVisibility(View.GONE);
        }

        // The listeners are attached after the fetch has started; this is harmless because the
        // response arrives later on the main thread.
        retryButton.setOnClickListener(this::onRetryClicked);
        cancelOrderButton.setOnClickListener(this::onCancelOrderClicked);
        orderDetailsButton.setOnClickListener(this::onOrderDetailsClicked);

        // Records in FoodsMenu's static fields that tracking is open for this order. Each exit
        // path sets them back.
        FoodsMenu.trackingShown = false;
        FoodsMenu.orderCode = orderCodeText.getText().toString();
    }

    @Override
    protected void onDestroy() {
        if(progressDialog != null) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
        currentActivity = null;
        super.onDestroy();
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FoodsMenu.trackingShown = true;
            FoodsMenu.orderCode = "";
            finish();
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Tells AppController the app went to the background and that no activity is current.
        super.onPause();
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(orderCodeText.getText().toString().length() > 0)
            fetchOrderDetails(Integer.parseInt(orderCodeText.getText().toString()));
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
        if(orderStepReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(orderStepReceiver,
                    new IntentFilter("com.melnevik.network.NotificationService.ORDER_NOTIFY"));
        }
        if(cancelOrderReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(cancelOrderReceiver,
                    new IntentFilter("com.melnevik.network.NotificationService.CANCEL_ORDER"));
        }
    }
    @Override
    protected void onStop() {
        // Unregisters the same receiver objects registered in onStart. The null checks match the
        // ones made there.
        super.onStop();
        if(orderStepReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStepReceiver);
        if(cancelOrderReceiver != null)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelOrderReceiver);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        layoutSteps();
    }
}
