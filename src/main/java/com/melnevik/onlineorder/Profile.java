/*
 * Shows the user's profile, loaded from the server, and lets the user edit the name and telephone
 * in a popup dialog. onCreate picks one of two layouts by network state. The connected layout gets
 * its views wired, and fetchUserInfo posts a request whose reply fills the name, cellphone and
 * telephone views. An edit flows from showEditDialog to onConfirmEdit, which validates and sends
 * an EditProfileRequest. onEditResponse then writes the accepted value back to the screen. One
 * progressDialog, built in initProfileViews, covers both requests and is dismissed by each
 * response and error handler.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import app.base.BaseActivity;
import app.model.AndroidUtils;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    private TextView profileInfoTitle, nameIcon, nameLabel, cellphoneIcon, cellphoneValue, cellphoneLabel, telLabel, addressIcon, addressesLabel, activitiesTitle, activityIcon, orderHistoryText;
    /**
     * Package-private because EditProfileRequest reads them to fill the field that was not edited.
     */
    TextView nameValue, telValue;
    private Button editNameButton, editTelButton, editAddressButton, orderHistoryButton, retryButton, retryNetworkButton;
    private EditText nameEdit, cellphoneEdit, telEdit;
    /**
     * Paths appended to the server base; the edit tag is the queue tag for edit requests.
     */
    private final String API_METHOD = "user/info";
    private final String EDIT_REQ_TAG = "user_edit";
    private final String EDIT_API_METHOD = "user/info/edit";
    private RelativeLayout errorLayout;
    private ScrollView scrollView;
    /**
     * Shared by the info and edit requests. Any path that shows it needs initProfileViews to have
     * run first.
     */
    private ProgressDialog progressDialog;
    private TextView wifiIcon, wifiIconView, networkSettingText, unavailableDetails, detailsText, descriptionText;

    /**
     * Holds the most recently created activity for getInstance; onDestroy clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Profile sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the layout is chosen, so getInstance also returns an activity showing the
        // offline layout.
        sInstance = this;

        // Connectivity decides the layout once. The offline layout is only left by restarting the
        // activity through onRetryNetworkClick.
        boolean isNetworkConnected = AndroidUtils.isNetworkConnected(this.getBaseContext());
        if (isNetworkConnected) {
            setContentView(R.layout.profile);

            // initProfileViews must run before applyFonts and fetchUserInfo, since both use the
            // views and the progressDialog it assigns.
            setupToolbar();
            initProfileViews();
            applyFonts();

            if (AndroidUtils.isNetworkConnected(this.getBaseContext()))
                fetchUserInfo();
            else {
                errorLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }

            // Retry sends the info request again without recreating the activity.
            retryButton.setOnClickListener(this::onRetryClick);

            // The value, label, icon and edit button of a row all lead to the same place: the name
            // row and telephone row open the edit dialog with their own title.
            editNameButton.setOnClickListener(this::onNameEditClick);

            nameValue.setOnClickListener(this::onNameClick);

            nameLabel.setOnClickListener(this::onNameTextClick);

            nameIcon.setOnClickListener(this::onNameIconClick);

            telValue.setOnClickListener(this::onTelClick);

            telLabel.setOnClickListener(this::onTelTextClick);

            editTelButton.setOnClickListener(this::onTelEditClick);

            // The address row's button, label and icon all open Addresses with the same extras.
            editAddressButton.setOnClickListener(this::onAddressEditClick);
            addressesLabel.setOnClickListener(this::onAddressesTextClick);
            addressIcon.setOnClickListener(this::onAddressesIconClick);

            // The order-history button, text and icon all open OrderHistory the same way.
            orderHistoryButton.setOnClickListener(this::onOrderHistoryButtonClick);
            orderHistoryText.setOnClickListener(this::onOrderHistoryTextClick);
            activityIcon.setOnClickListener(this::onActivityIconClick);
        } else {
            // Offline layout: only the settings link and the retry button get listeners.
            setContentView(R.layout.unavailable_network);

            setupToolbar();
            initUnavailableViews();
            applyUnavailableFonts();

            networkSettingText.setOnClickListener(this::onNetworkSettingClick);
            retryNetworkButton.setOnClickListener(this::onRetryNetworkClick);
        }
    }

    /**
     * Error listener for the info request. It hides the profile content and shows the retry layout
     * that sits inside the profile layout.
     */
    private void showErrorState(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        scrollView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View v) {
        fetchUserInfo();
    }

    private void onNameEditClick(View v) {
        showEditDialog(getString(R.string.NameAndFamily));
    }

    /**
     * Opens Addresses marked as entered from the profile, not from the shopping bag or the order's
     * final step, and with address selection off.
     */
    private void onAddressesIconClick(View v) {
        Intent intent = new Intent(Profile.this, Addresses.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_address", false);
        bundle.putBoolean("fromShoppingBag", false);
        bundle.putBoolean("fromOrderFinalStep", false);
        bundle.putBoolean("fromProfile", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Passes source 1 as an extra to OrderHistory; the text and icon handlers send the same value.
     */
    private void onOrderHistoryButtonClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("source", 1);
        startActivity(new Intent(this, OrderHistory.class).putExtras(bundle));
    }

    private void onOrderHistoryTextClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("source", 1);
        startActivity(new Intent(this, OrderHistory.class).putExtras(bundle));
    }

    private void onActivityIconClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("source", 1);
        startActivity(new Intent(this, OrderHistory.class).putExtras(bundle));
    }

    /**
     * Opens the system Wi-Fi settings screen so the user can connect and then press retry.
     */
    private void onNetworkSettingClick(View v) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Restarts the activity with its original intent only once a connection is present, so
     * onCreate runs again and can choose the profile layout. Without a connection the click does
     * nothing.
     */
    private void onRetryNetworkClick(View v) {
        if (AndroidUtils.isNetworkConnected(Profile.this.getBaseContext())) {
            //refresh activity
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    private void onNameClick(View v) {
        showEditDialog(getString(R.string.NameAndFamily));
    }

    private void onNameTextClick(View v) {
        showEditDialog(getString(R.string.NameAndFamily));
    }

    private void onNameIconClick(View v) {
        showEditDialog(getString(R.string.NameAndFamily));
    }

    private void onTelClick(View v) {
        showEditDialog(getString(R.string.Tell));
    }

    private void onTelTextClick(View v) {
        showEditDialog(getString(R.string.Tell));
    }

    private void onTelEditClick(View v) {
        showEditDialog(getString(R.string.Tell));
    }

    private void onAddressEditClick(View v) {
        Intent intent = new Intent(Profile.this, Addresses.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_address", false);
        bundle.putBoolean("fromShoppingBag", false);
        bundle.putBoolean("fromOrderFinalStep", false);
        bundle.putBoolean("fromProfile", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onAddressesTextClick(View v) {
        Intent intent = new Intent(Profile.this, Addresses.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_address", false);
        bundle.putBoolean("fromShoppingBag", false);
        bundle.putBoolean("fromOrderFinalStep", false);
        bundle.putBoolean("fromProfile", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Takes the clicked view only so it fits the click-listener lambda.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Success handler for an edit. The reply is a JSON object whose "result" array holds, in its
     * first element, an "error" field; "0" means the edit was accepted.
     */
    private void onEditResponse(TextView titleTxt, EditText valueTxt, Dialog dialog, String response) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0")) {
                // The dialog title tells which field was edited. A new name is also saved as the
                // username through PreferenceStore, and two shared flags in AppConstants are set
                // to true.
                if (titleTxt.getText().toString().equals(getString(R.string.NameAndFamily))) {
                    nameValue.setText(valueTxt.getText());
                    new PreferenceStore(Profile.this.getBaseContext()).setUsername(valueTxt.getText().toString());
                    AppConstants.branchesNameChanged = true;
                    AppConstants.foodsMenuNameChanged = true;
                } else if (titleTxt.getText().toString().equals(getString(R.string.Tell)))
                    telValue.setText(valueTxt.getText());

                // On success the dialog closes. On a server-side error it stays open and
                // error_body is shown as a toast, so the user can change the value and confirm
                // again.
                if (dialog.isShowing())
                    dialog.dismiss();
            } else
                AndroidUtils.showToast(this.getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            // A reply that fails to parse only closes the dialog; the values on screen stay
            // unchanged.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Any failure of the edit request shows the check-internet toast and closes the dialog. The
     * typed value is then lost.
     */
    private void onEditError(Dialog dialog, VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        AndroidUtils.showToast(Profile.this.getBaseContext(), getString(R.string.CheckInternet));
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * originalValue is the field's text when the dialog opened. Confirming an unchanged value
     * closes the dialog and sends no request.
     */
    private void onConfirmEdit(EditText valueTxt, String originalValue, Dialog dialog, TextView titleTxt, View v) {
        // Example: the name was "Ali" when the dialog opened and confirm is pressed without
        // typing, so the dialog closes with no request and no progress dialog.
        if (valueTxt.getText().toString().equals(originalValue)) {
            if (dialog.isShowing())
                dialog.dismiss();
            return;
        }
        if (titleTxt.getText().toString().equals(getString(R.string.NameAndFamily))) {
            // A name only has to be non-empty.
            if (valueTxt.getText().toString().length() <= 0) {
                valueTxt.setError(getString(R.string.inputErrorName));
                return;
            }
        } else if (titleTxt.getText().toString().equals(getString(R.string.Tell))) {
            if (valueTxt.getText().toString().length() <= 0) {
                valueTxt.setError(getString(R.string.inputErrorTel));
                return;
            } else if (valueTxt.getText().toString().length() < 8 || !PhoneNumberUtils.isGlobalPhoneNumber(valueTxt.getText().toString())) {
                valueTxt.setError(getString(R.string.inputErrorIncorrectTel));
                return;
            }
        }

        // Shown before sending; onEditResponse or onEditError dismisses it.
        progressDialog.show();

        // The title view and edit field go into the request so its getParams can decide which
        // value is the edited one.
        StringRequest editRequest = new EditProfileRequest(Profile.this, Request.Method.POST, "https://www.orderserver.example/v2/" + EDIT_API_METHOD, response -> onEditResponse(titleTxt, valueTxt, dialog, response), error -> onEditError(dialog, error), titleTxt, valueTxt);

        editRequest.setShouldCache(false);
        // A 30-second timeout with zero retries, so the edit is posted once and a timeout goes
        // straight to onEditError.
        editRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(editRequest, EDIT_REQ_TAG);
    }

    private void applyFonts() {
        // Regular, light and icon typefaces are loaded from assets. The icon font draws glyph text
        // on the icon views and the icon-only buttons.
        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface fontIcon = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");

        profileInfoTitle.setTypeface(font);

        nameIcon.setTypeface(fontIcon);
        nameValue.setTypeface(font);
        nameLabel.setTypeface(fontLight);

        cellphoneIcon.setTypeface(fontIcon);
        cellphoneValue.setTypeface(font);
        cellphoneLabel.setTypeface(fontLight);

        telValue.setTypeface(font);
        telLabel.setTypeface(fontLight);

        addressesLabel.setTypeface(font);
        addressIcon.setTypeface(fontIcon);

        activitiesTitle.setTypeface(font);
        orderHistoryText.setTypeface(font);
        activityIcon.setTypeface(fontIcon);

        nameEdit.setTypeface(font);
        cellphoneEdit.setTypeface(font);
        telEdit.setTypeface(font);

        editTelButton.setTypeface(fontIcon);
        editNameButton.setTypeface(fontIcon);
        editAddressButton.setTypeface(fontIcon);
        orderHistoryButton.setTypeface(fontIcon);

        // These belong to the retry layout embedded in the profile layout.
        wifiIconView.setTypeface(fontIcon);
        retryButton.setTypeface(font);
        detailsText.setTypeface(font);
        descriptionText.setTypeface(fontLight);

        // mutate gives each field its own drawable, so the tint does not spread to other views
        // sharing the same background.
        cellphoneEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(this.getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
        nameEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(this.getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
        telEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(this.getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
    }

    private void applyUnavailableFonts() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface fontIcon = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        Typeface fontMedium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        wifiIcon.setTypeface(fontIcon);
        networkSettingText.setTypeface(fontLight);
        unavailableDetails.setTypeface(fontMedium);
        retryNetworkButton.setTypeface(fontRegular);

        // The wifi glyph comes from a string resource and needs the icon font set just above to
        // render.
        wifiIcon.setText(getString(R.string.wifiIcon));
    }

    /**
     * Builds a fresh dialog on each call. The title string is its only input and decides the
     * prefill, the input rules and, later, which field the confirm edits.
     */
    private void showEditDialog(String title) {
        Dialog dialog = new Dialog(Profile.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_pofile_popup);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        EditText txtValue = dialog.findViewById(R.id.txtValue);
        Button confirm = dialog.findViewById(R.id.btnConfirm);
        Button cancel = dialog.findViewById(R.id.btnCancel);
        txtValue.getBackground().mutate().setColorFilter(ContextCompat.getColor(this.getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);

        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        //apply font
        txtTitle.setTypeface(font);
        txtValue.setTypeface(font);
        confirm.setTypeface(font);
        cancel.setTypeface(font);

        txtTitle.setText(title);

        // Prefills the field with the value now on screen.
        if (txtTitle.getText().toString().equals(getString(R.string.NameAndFamily)))
            txtValue.setText(nameValue.getText());
        else if (txtTitle.getText().toString().equals(getString(R.string.Tell))) {
            txtValue.setText(telValue.getText());
            // Telephone entry is capped at 11 characters and uses the phone keypad.
            txtValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            txtValue.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        //move cursor to end of text
        txtValue.setSelection(txtValue.getText().length());

        // Captured after prefill, so it matches the screen value. onConfirmEdit compares against
        // it to skip sending unchanged text.
        final String originalValue = txtValue.getText().toString();

        // Cancel only closes the dialog; nothing is sent.
        cancel.setOnClickListener(v -> dismissDialog(dialog, v));

        confirm.setOnClickListener(v -> onConfirmEdit(txtValue, originalValue, dialog, txtTitle, v));

        dialog.show();
    }

    private void initProfileViews() {
        // init progressDialog
        progressDialog = new ProgressDialog(Profile.this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        scrollView = findViewById(R.id.myScrollview);
        retryButton = findViewById(R.id.ccts_btnRetry);
        wifiIconView = findViewById(R.id.ccts_txtWifiIcon);
        detailsText = findViewById(R.id.ccts_txtDetails);
        descriptionText = findViewById(R.id.ccts_txtDescription);
        // The retry button's parent serves as the error layout; errorLayout stays null if the
        // button is not found.
        if (retryButton != null)
            errorLayout = (RelativeLayout) retryButton.getParent();

        profileInfoTitle = findViewById(R.id.txtProfileInfo);

        nameIcon = findViewById(R.id.txtNameIcon);
        nameValue = findViewById(R.id.txtName);
        nameLabel = findViewById(R.id.txtNameText);

        cellphoneIcon = findViewById(R.id.txtCellphoneIcon);
        cellphoneValue = findViewById(R.id.txtCellphone);
        cellphoneLabel = findViewById(R.id.txtCellphoneText);

        telValue = findViewById(R.id.txtTel);
        telLabel = findViewById(R.id.txtTelText);

        addressIcon = findViewById(R.id.txtAddressIcon);
        addressesLabel = findViewById(R.id.txtAddressesText);

        activitiesTitle = findViewById(R.id.txtProfileActivities);

        activityIcon = findViewById(R.id.txtActivityIcon);
        orderHistoryText = findViewById(R.id.txtOrderHistory);

        editNameButton = findViewById(R.id.btnEditName);
        editTelButton = findViewById(R.id.btnEditTel);
        editAddressButton = findViewById(R.id.btnEditAddress);

        orderHistoryButton = findViewById(R.id.btnOrderHistory);

        nameEdit = findViewById(R.id.etName);
        cellphoneEdit = findViewById(R.id.etCellphone);
        telEdit = findViewById(R.id.etTel);
    }

    private void initUnavailableViews() {
        wifiIcon = findViewById(R.id.txtWifiIcon);
        networkSettingText = findViewById(R.id.txtNetworkSetting);
        unavailableDetails = findViewById(R.id.txtDetails);
        retryNetworkButton = findViewById(R.id.btnRetry);
    }

    /**
     * Extract single instance of this activity
     *
     * @return The activity instance; else null if not an instance
     */
    public static Profile getInstance() {
        return sInstance;
    }

    /**
     * Posts the stored user id and imei value to the info endpoint. onUserInfoResponse handles a
     * reply, and showErrorState handles a failure; both dismiss the progress dialog.
     */
    private void fetchUserInfo() {
        progressDialog.show();

        // send post data to server to get profile info
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.orderserver.example/v2/" + API_METHOD, this::onUserInfoResponse, this::showErrorState) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        // Same single-attempt policy as the edit request: 30-second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(stringRequest, "user_info");
    }

    /**
     * Sets the title, then finds the toolbar's child TextView whose text equals that title and
     * gives it the app font and white text. The loop stops at the first match.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Menu clicks, such as the home item, go to onMenuItemClick.
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityProfile));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View child = toolbar.getChildAt(i);
                // Look for the title view
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    Typeface font = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle())) {
                        tv.setTypeface(font);
                        tv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expects result[0] with error "0", a name, and arrays "mobile" and "telephone" whose first
     * element holds the number. Only the first entry of each array is shown.
     */
    private void onUserInfoResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0")) {
                nameValue.setText(resultArray.getJSONObject(0).getString("name"));

                JSONArray cellphonesArray = resultArray.getJSONObject(0).getJSONArray("mobile");
                cellphoneValue.setText(cellphonesArray.getJSONObject(0).getString("mobile"));

                JSONArray telsArray = resultArray.getJSONObject(0).getJSONArray("telephone");
                telValue.setText(telsArray.getJSONObject(0).getString("telephone"));
            } else
                AndroidUtils.showToast(Profile.this.getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
        }

        // Runs whatever the outcome, including a parse failure, so the content always replaces the
        // retry layout after a reply.
        scrollView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Cleared only if it still points to this activity, so a newer instance created in the
        // meantime stays reachable.
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The home item closes the screen. Returning true marks every menu click as handled, even
        // for other items.
        if (item.getItemId() == android.R.id.home)
            this.finish();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells AppController the app went to the background and has no current activity. onResume
        // reverses both.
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
