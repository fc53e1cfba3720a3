/*
 * Shows the signed-in user's credit history. onCreate binds the views, sets the fonts and toolbar,
 * and fills in the stored username and cached credit. If the network is up it posts a request with
 * the user id and device code; otherwise it shows the retry layout. The success handler rewrites
 * the credit and fills the list through a TransactionAdapter, or shows an empty state. Any network
 * or parsing failure ends in onTransactionsError, which hides rootLayout and shows errorLayout.
 * Those two layouts are always toggled as a pair, and the progress dialog opened by
 * loadTransactions is closed by whichever callback runs.
 */
package com.melnevik.onlineorder;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.menu.TransactionAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.AndroidUtils;
import app.model.StatusRecord;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionList extends app.base.BaseActivity implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private TextView usernameText;
    private TextView creditLabel;
    private TextView noTransactionIcon;
    private TextView creditText;
    private TextView currencyText;
    private ListView transactionListView;
    private RelativeLayout noTransactionLayout;
    private TextView noTransactionTitle;
    private TextView noTransactionDesc;
    private RelativeLayout rootLayout;
    RelativeLayout errorLayout;
    Button retryButton;
    TextView wifiIconText;
    TextView detailsText;
    TextView descriptionText;
    /**
     * Built in bindViews as non-cancelable, so the user cannot dismiss it mid-request; only
     * onTransactionsLoaded or onTransactionsError closes it.
     */
    private ProgressDialog progressDialog;

    /**
     * Removes colons, spaces and dashes, then parses what remains as yyyyMMddHHmmss. A timestamp
     * written with date and time separators therefore becomes one run of 14 digits before parsing.
     */
    private Date parseDate(String dateStr) {
        String normalizedDate = dateStr.replace(":", "")
                .replace(" ", "")
                .replace("-", "")
                .trim();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            return format.parse(normalizedDate);
        } catch (ParseException ex) {
            // A value that cannot be parsed yields null, so a record's timestamp may be null while
            // its date and time strings are still set.
            return null;
        }
    }

    private void loadTransactions() {
        // The dialog is shown before queuing so the screen is blocked until one of the two
        // callbacks cancels it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.orderadmin.example/v2/credit/list",
                this::onTransactionsLoaded,
                this::onTransactionsError) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the user id and device code
                // are read from preferences at send time, not when the request object is created.
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                return params;
            }
        };
        // Caching is off and the retry policy allows a 30 second timeout with zero retries. A
        // timeout therefore reaches onTransactionsError once instead of silently repeating the
        // POST.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "get_events");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_list);
        // bindViews must run first, because applyFonts, setupToolbar and the lines below all use
        // the fields it assigns.
        bindViews();
        applyFonts();
        setupToolbar();
        usernameText.setText(new PreferenceStore(getBaseContext()).getUsername());
        // Cached credit is shown at once and is later overwritten by the server's
        // users_credit_show value when a response parses.
        creditText.setText(AndroidUtils.formatNumber(AppConstants.userCredit));
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            loadTransactions();
        } else {
            rootLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
        // Registered after the first attempt, so a retry tap behaves like the initial load:
        // request if connected, error layout if not.
        retryButton.setOnClickListener(this::onRetryClicked);
    }

    /**
     * After setting the title, scans the toolbar's children for the TextView whose text equals
     * that title and restyles only that view, stopping at the first match. If no child matches,
     * the title keeps its default style.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityTransactionList));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView toolbarText = (TextView) childView;
                    Typeface toolbarFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (toolbarText.getText().equals(toolbar.getTitle())) {
                        toolbarText.setTypeface(toolbarFont);
                        toolbarText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void bindViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        // Called before any view lookup, so the locale change takes effect before this screen
        // formats any numbers.
        AndroidUtils.forceEnglishLocale();
        toolbar = findViewById(R.id.toolbar);
        usernameText = findViewById(R.id.txtUsername);
        creditLabel = findViewById(R.id.txtCreditText);
        noTransactionIcon = findViewById(R.id.noTransactionIcon);
        creditText = findViewById(R.id.txtCredit);
        currencyText = findViewById(R.id.txtCurrency);
        transactionListView = findViewById(R.id.transactionListview);
        noTransactionLayout = findViewById(R.id.noTransactionLayout);
        noTransactionTitle = findViewById(R.id.noTransactionTitle);
        noTransactionDesc = findViewById(R.id.noTransactionDesc);
        rootLayout = findViewById(R.id.rootLayout);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconText = findViewById(R.id.ccts_txtWifiIcon);
        detailsText = findViewById(R.id.ccts_txtDetails);
        descriptionText = findViewById(R.id.ccts_txtDescription);
        if (retryButton != null) {
            // errorLayout is not looked up by id; it is the retry button's parent. The button must
            // therefore sit directly inside that RelativeLayout, or this cast fails.
            errorLayout = (RelativeLayout) retryButton.getParent();
        }
    }

    private void onTransactionsLoaded(String responseStr) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        // Only the first element of "result" is read. Any JSON or view exception shows the retry
        // layout, as a failed request does.
        try {
            JSONObject responseObj = new JSONObject(responseStr);
            JSONArray resultArray = responseObj.getJSONArray("result");
            // The error code and credit are read before branching, so the credit text is updated
            // even when the server reports an error.
            String errorCode = resultArray.getJSONObject(0).getString("error");
            String credit = resultArray.getJSONObject(0).getString("users_credit_show");
            creditText.setText(credit);
            if (errorCode.equals("0")) {
                JSONArray creditArray = resultArray.getJSONObject(0).getJSONArray("credit");
                List<StatusRecord> records = new ArrayList<>();
                for (int i = 0; i < creditArray.length(); i++) {
                    StatusRecord record = new StatusRecord();
                    record.setDate(creditArray.getJSONObject(i).getString("created_at_date"));
                    record.setTime(creditArray.getJSONObject(i).getString("created_at_time"));
                    // The minus sign is dropped from the amount and kept as the positive flag
                    // instead. For example, "-1,500" gives amount "1,500" and positive false, while
                    // "1,500" gives positive true.
                    record.setAmount(creditArray.getJSONObject(i).getString("credit_show").replace("-", "").trim());
                    record.setReason(creditArray.getJSONObject(i).getString("reason"));
                    // Stores the parsed Date next to the display strings; parseDate may return
                    // null here.
                    record.setTimestamp(parseDate(creditArray.getJSONObject(i).getString("created_at")));
                    record.setPositive(!creditArray.getJSONObject(i).getString("credit_show").contains("-"));
                    record.setHeader(false);
                    records.add(record);
                }

                // Success shows the main layout and hides the error layout, undoing the error view
                // left by an earlier failed attempt.
                rootLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // An empty credit array shows the no-transaction layout instead of an empty list.
                if (records.size() > 0) {
                    TransactionAdapter adapter = new TransactionAdapter(records, this);
                    transactionListView.setAdapter(adapter);
                    noTransactionLayout.setVisibility(View.GONE);
                    transactionListView.setVisibility(View.VISIBLE);
                } else {
                    noTransactionLayout.setVisibility(View.VISIBLE);
                    transactionListView.setVisibility(View.GONE);
                }
            } else {
                // With a non-zero code only a toast appears; the layouts are left as they were, so
                // whatever was visible stays visible.
                String errorBody = resultArray.getJSONObject(0).getString("error_body");
                AndroidUtils.showToast(getBaseContext(), errorBody);
            }
        } catch (Exception ex) {
            // A parse or view exception is wrapped so it takes the same path as a failed request.
            onTransactionsError(new VolleyError(ex));
        }
    }

    private void onTransactionsError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        rootLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Repeats the connectivity check from onCreate, so with no network the error layout simply
     * stays visible.
     */
    private void onRetryClicked(View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            loadTransactions();
        } else {
            rootLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void applyFonts() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        // This icon font is applied to the views that show glyphs, the wifi icon and the
        // empty-state icon, rather than text.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "appicons.ttf");

        creditText.setTypeface(regularFont);
        currencyText.setTypeface(regularFont);
        creditLabel.setTypeface(regularFont);
        usernameText.setTypeface(regularFont);
        noTransactionTitle.setTypeface(regularFont);
        noTransactionDesc.setTypeface(lightFont);
        wifiIconText.setTypeface(iconFont);
        retryButton.setTypeface(regularFont);
        detailsText.setTypeface(regularFont);
        descriptionText.setTypeface(lightFont);
        noTransactionIcon.setTypeface(iconFont);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, but only the home item closes the screen.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity reports itself to AppController as current while resumed and clears that
        // entry on pause.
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
