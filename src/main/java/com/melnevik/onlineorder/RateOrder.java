/*
 * Lets the user rate one order on food quality, delivery and packing, add a comment, and post it
 * to the server. onCreate reads the order id from the launching intent, binds the views and
 * applies the custom font. The confirm button reads the three rating bars and passes them to
 * sendRating. sendRating shows a blocking progress dialog and queues a Volley POST. The response
 * handler dismisses the dialog, closes the activity on success, and otherwise shows the server's
 * error text or a connection-failure toast.
 */
package com.melnevik.onlineorder;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.base.BaseActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.materialratingbar.MaterialRatingBar;
import com.sinarostami.toolbar.Toolbar;

import app.storage.PreferenceStore;
import app.model.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateOrder extends BaseActivity implements Toolbar.OnMenuItemClickListener {


    /**
     * Holds -1 until onCreate overwrites it from the intent extras; getParams reads it when Volley
     * builds the request body.
     */
    private int orderId = -1;
    private Button confirmButton;
    private Toolbar toolbar;
    private EditText commentInput;
    private MaterialRatingBar qualityRatingBar,deliveryRatingBar,packRatingBar;
    private TextView foodQualityText,packText,deliveryText;


    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityRateOrder));
        }

        // Apply the custom font and color to the toolbar's title view
        if (toolbar != null) {
            // Scans the toolbar's children for the TextView whose text equals the current title,
            // so setTitle must already have run; only the first match is styled.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(titleFont);
                        textView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }


    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        foodQualityText = findViewById(R.id.txtFoodQuality);
        qualityRatingBar = findViewById(R.id.qualityRatingbar);
        deliveryText = findViewById(R.id.txtDelivery);
        deliveryRatingBar = findViewById(R.id.deliveryRatingbar);
        packText = findViewById(R.id.txtPack);
        packRatingBar = findViewById(R.id.packRatingbar);
        commentInput = findViewById(R.id.txtComment);
        confirmButton = findViewById(R.id.btnConfirm);
    }

    private void submitRating(View v) {
        // getRating returns a float that the cast truncates toward zero, so a half-star rating of
        // 3.5 is sent as 3.
        int qualityRate = (int) qualityRatingBar.getRating();
        int deliveryRate = (int) deliveryRatingBar.getRating();
        int packRate = (int) packRatingBar.getRating();
        String comment = commentInput.getText().toString();

        sendRating(qualityRate, deliveryRate, packRate, comment);
    }


    private void handleRateResponse(ProgressDialog pdLoading, String response) {
        try {
            // Dismiss before parsing so the dialog closes even when the JSON is malformed; that
            // failure then shows the same toast as a failed request.
            pdLoading.dismiss();
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONArray("result");
            // Success is only the string "0" in the first element's "error" field; an empty
            // "result" array throws here and ends in the catch toast.
            if (array.getJSONObject(0).getString("error").equals("0")) {
                AndroidUtils.showToast(getBaseContext(), getString(R.string.rate_register_done));
                // The activity closes only on success, so after a server-reported error the user
                // stays on the form and can submit again.
                finish();
            } else {
                AndroidUtils.showToast(getBaseContext(), array.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            // Catches malformed JSON and missing keys, which then show the same message as a
            // network failure.
            AndroidUtils.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
        }
    }

    private void handleRateError(ProgressDialog pdLoading, VolleyError error) {
        // Without this dismiss the non-cancelable dialog would stay up after a failed request and
        // block the screen.
        pdLoading.dismiss();
        AndroidUtils.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
    }


    private void sendRating(int qualityRate, int deliveryRate, int packRate, String comment) {
        final ProgressDialog pdLoading = new ProgressDialog(this);
        pdLoading.setMessage(getResources().getString(R.string.PleaseWait));
        // Non-cancelable, so the user can't press confirm again until one of the two handlers
        // dismisses the dialog.
        pdLoading.setCancelable(false);
        pdLoading.show();

        String tag_string_req = "rateReq";
        String url = "https://www.foodshop.example/v2/rate";


        //Start volley method
        //=====================================================================================================
        Request<String> rateReq = new StringRequest(Request.Method.POST, url,
                response -> handleRateResponse(pdLoading, response),
                error -> handleRateError(pdLoading, error)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the POST body, so the values are form-encoded
                // fields; the ratings and comment are the ones captured when confirm was pressed.
                Map<String, String> params = new HashMap<>();
                params.put("order_id", String.valueOf(orderId));
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("description", comment);
                params.put("food", String.valueOf(qualityRate));
                params.put("speed", String.valueOf(deliveryRate));
                params.put("pack", String.valueOf(packRate));
                return params;
            }
        };


        rateReq.setShouldCache(false);
        // 30-second timeout with zero retries, so each press of confirm sends the POST at most
        // once.
        rateReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding String request to request queue
        AppController.getInstance().addRequest(rateReq, tag_string_req);


    }




    private void applyTypeface(){
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        foodQualityText.setTypeface(myCustomFont);
        packText.setTypeface(myCustomFont);
        deliveryText.setTypeface(myCustomFont);
        commentInput.setTypeface(myCustomFont);
        confirmButton.setTypeface(myCustomFont);
    }


    //Overridden Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_order);

        // Throws if the intent carries no extras; if extras exist but lack "order_id", getInt
        // returns 0 instead of keeping -1.
        orderId = getIntent().getExtras().getInt("order_id");
        // Must run before setupToolbar and applyTypeface, which both dereference the bound view
        // fields.
        bindViews();
        setupToolbar();
        applyTypeface();

        confirmButton.setOnClickListener(this::submitRating);
    }



    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns false for every item, including home after calling finish.
        return false;
    }


}
