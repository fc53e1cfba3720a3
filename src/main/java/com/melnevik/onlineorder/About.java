/*
 * Runs an about screen. onCreate inflates the layout, binds views, applies asset typefaces and
 * styles the toolbar title, then wires click handlers. These handlers open a developer-info
 * activity, an in-app web page, the website, Instagram, a phone-number picker dialog or a message
 * compose dialog. Sending a message builds a SendMessageRequest and queues it through
 * AppController. The shared progressDialog field is shown before queueing and dismissed by
 * onMessageSent, onMessageError or onDestroy. onResume and onPause report foreground state and the
 * current activity to AppController.
 */
package com.melnevik.onlineorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import app.model.AndroidUtils;

import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class About extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Bound in initViews; applyFonts and the listeners set in onCreate dereference these fields,
     * so initViews must run first, right after setContentView.
     */
    TextView appNameText, versionText, companyTitle, companyDesc, leftIcon, webText, telText, instaText, developerText, ideaText, designText;
    Toolbar toolbar;
    /**
     * Created once in initViews and made non-cancelable, so during a send it stays up until a
     * response or error callback, or onDestroy, dismisses it.
     */
    ProgressDialog progressDialog;
    Button sendMsgButton;
    RelativeLayout companyLayout;

    /**
     * ACTION_DIAL only opens the dialer with the given data filled in; the user still has to place
     * the call.
     */
    private void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(number));
        startActivity(intent);
    }

    private void applyFonts() {
        // Loads four faces from assets: light for secondary text and the button, medium for the
        // app name, normal for the company title, and the icon font for the glyph-style views such
        // as the web, phone and Instagram links.
        Typeface normalText = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile.ttf"), lightText = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile_Light.ttf"), appText = Typeface.createFromAsset(this.getAssets(), "razeghiapp.ttf"), mediumText = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile_Medium.ttf");

        ideaText.setTypeface(lightText);
        appNameText.setTypeface(mediumText);
        versionText.setTypeface(lightText);
        companyTitle.setTypeface(normalText);
        companyDesc.setTypeface(lightText);
        leftIcon.setTypeface(appText);
        webText.setTypeface(appText);
        telText.setTypeface(appText);
        instaText.setTypeface(appText);
        sendMsgButton.setTypeface(lightText);
        designText.setTypeface(lightText);
        developerText.setTypeface(lightText);
    }

    /**
     * Builds a titleless, cancelable dialog centred on screen and sized to its content, with three
     * buttons that each dial a different string resource; dialog is final so the lambdas can
     * capture it and close it after dialing.
     */
    private void showCallPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.call_picker_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtIcon, txtTitle;
        Button btnCompany, btnPizzariaOne, btnPizzariaTow;

        txtIcon = dialog.findViewById(R.id.txtIcon);
        txtTitle = dialog.findViewById(R.id.txtTitle);
        btnCompany = dialog.findViewById(R.id.btnRazeghi);
        btnPizzariaOne = dialog.findViewById(R.id.btnPizzariaOne);
        btnPizzariaTow = dialog.findViewById(R.id.btnPizzariaTow);

        Typeface normalText = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf"), appText = Typeface.createFromAsset(getBaseContext().getAssets(), "razeghiapp.ttf");

        txtIcon.setTypeface(appText);
        txtTitle.setTypeface(normalText);
        btnCompany.setTypeface(normalText);
        btnPizzariaOne.setTypeface(normalText);
        btnPizzariaTow.setTypeface(normalText);

        // Each handler dials first, then dismisses the picker only if it is still showing.
        btnCompany.setOnClickListener((View v) -> callCompany(dialog, v));
        btnPizzariaOne.setOnClickListener((View v) -> callPizzariaOne(dialog, v));
        btnPizzariaTow.setOnClickListener((View v) -> callPizzariaTwo(dialog, v));
        dialog.show();
    }

    /**
     * Cancel only dismisses the dialog, discarding the typed text; Send passes the EditText and
     * dialog to sendMessage, which leaves the dialog open so the text survives a failed send.
     */
    private void showSendMessageDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.send_message_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        EditText edMsg = dialog.findViewById(R.id.edMsg);
        Button btnCancel = dialog.findViewById(R.id.btnCancel), btnSend = dialog.findViewById(R.id.btnSend);

        // mutate() gives this field's background its own drawable state, so the SRC_ATOP colour
        // filter tints only this EditText and not other views sharing the same drawable.
        edMsg.getBackground().mutate().setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);

        Typeface normalText = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf"), mediumText = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile_Medium.ttf");

        txtHeader.setTypeface(normalText);
        edMsg.setTypeface(normalText);
        btnSend.setTypeface(mediumText);
        btnCancel.setTypeface(mediumText);
        btnCancel.setOnClickListener((View v) -> dismissDialog(dialog, v));
        btnSend.setOnClickListener((View v) -> sendMessage(edMsg, dialog, v));
        dialog.show();
    }

    private void initViews() {
        designText = findViewById(R.id.txtDesign);
        ideaText = findViewById(R.id.txtRazeghiIdea);
        toolbar = findViewById(R.id.toolbar);
        sendMsgButton = findViewById(R.id.btnSendMsg);
        appNameText = findViewById(R.id.txtAppName);
        versionText = findViewById(R.id.txtVersionCode);
        companyLayout = findViewById(R.id.razeghiLayout);
        companyTitle = findViewById(R.id.txtRazeghiTitle);
        companyDesc = findViewById(R.id.txtRazeghiDesc);
        leftIcon = findViewById(R.id.txtRazeghiLeftIcon);
        webText = findViewById(R.id.txtWeb);
        telText = findViewById(R.id.txtTel);
        instaText = findViewById(R.id.txtInsta);
        developerText = findViewById(R.id.txtShahrAra);
        // Non-cancelable means back cannot hide it while a request is pending; the callbacks below
        // are responsible for dismissing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
    }

    /**
     * The scan below compares against toolbar.getTitle(), so it must run after setTitle; if no
     * child TextView matches, the title keeps its default font and colour.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityAbout));
        }
        if (toolbar != null) {
            // Find the toolbar's title view and give it the app font and colour
            int childCount = toolbar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    // Matching on text rather than on type skips other TextView children, and the
                    // loop stops at the first match.
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(titleFont);
                        textView.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The three call handlers differ only in which string resource they dial; the isShowing check
     * avoids dismissing a dialog that is already closed.
     */
    private void callCompany(Dialog dialog, View v) {
        dialPhone(getString(R.string.RazeghiPhoneNumberText));
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void callPizzariaOne(Dialog dialog, View v) {
        dialPhone(getString(R.string.PizzariaOnePhoneNumberText));
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void callPizzariaTwo(Dialog dialog, View v) {
        dialPhone(getString(R.string.PizzariaTowPhoneNumberText));
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Static because it touches no activity state.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The compose dialog is closed only when result[0].error is the string "0", and success is
     * shown. Any other error value, or a missing "result" or an empty array, tells the user the
     * message was not sent and keeps the dialog with the typed text.
     */
    private void onMessageSent(Dialog dialog, String response) {
        // Hidden before parsing, so every outcome, including a parse failure, releases the
        // non-cancelable spinner.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // getJSONArray, getJSONObject(0) and getString throw JSONException on a missing key, an
        // empty array or invalid JSON, and each of these lands in the catch below.
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            JSONObject arrayObject = jsonArray.getJSONObject(0);
            // For example, {"result":[{"error":"0"}]} closes the dialog and formats msgSent with
            // the stored username, while {"result":[{"error":"1"}]} shows msgNotSend and keeps the
            // dialog open.
            if (arrayObject.getString("error").equals("0")) {
                dialog.dismiss();
                PreferenceStore preferenceStore = new PreferenceStore(getBaseContext());
                Toast.makeText(getBaseContext(), getString(R.string.msgSent, preferenceStore.getUsername()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.msgNotSend), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), getString(R.string.msgNotSend), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Volley error path for network failure, timeout or a non-2xx status: hides the spinner and
     * leaves the compose dialog open with its text.
     */
    private void onMessageError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(getBaseContext(), getString(R.string.msgNotSend), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks run in order: an empty field gets a prompt, a logged-out user gets a members-only
     * notice, and only then is the spinner shown and the request queued.
     */
    private void sendMessage(EditText edMsg, Dialog dialog, View v) {
        String msg = edMsg.getText().toString();
        if (msg.length() > 0) {
            PreferenceStore preferenceStore = new PreferenceStore(getBaseContext());
            if (preferenceStore.isLoggedIn()) {
                progressDialog.show();
                String url = "https://www.orderadmin.example/v2/message";
                // The response lambda captures the compose dialog so that a success can close it;
                // the request object reads the user id and device code from preferences only when
                // Volley asks for its form parameters.
                SendMessageRequest sendMessageRequest = new SendMessageRequest(this, Request.Method.POST, url, response -> onMessageSent(dialog, response), this::onMessageError, msg);
                // Keeps this POST's response out of Volley's cache.
                sendMessageRequest.setShouldCache(false);
                // A 30000 ms timeout with 0 retries means the POST is sent once, so automatic
                // retries cannot deliver the same message twice, and onMessageError fires after
                // about 30 s at most.
                sendMessageRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppController.getInstance().addRequest(sendMessageRequest, "Send_Message");
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.sendMessageNotMember), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.PlzEnterMsg), Toast.LENGTH_LONG).show();
        }
    }

    private void openAboutDeveloper(View v) {
        startActivity(new Intent(this, AboutShahrara.class));
    }

    /**
     * Opens the in-app WebBrowser activity with the page address and title as the "url" and
     * "title" extras; the receiving activity must read them under exactly these keys.
     */
    private void openAboutPage(View v) {
        Intent intent = new Intent(this, WebBrowser.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://www.orderadmin.example/v2/about_us");
        bundle.putString("title", getBaseContext().getString(R.string.ActivityAboutRazeghi));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openWebsite(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.RazeghiWebsiteUrl))));
    }

    private void onTelClick(View v) {
        showCallPicker();
    }

    private void openInstagram(View v) {
        String url = getString(R.string.RazeghiInstagramUrl);
        Uri uri = Uri.parse(url);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits this intent to that one app; the check below decides whether to launch
        // it or an unrestricted copy.
        instagramIntent.setPackage("com.instagram.android");

        // Prefer the Instagram app, fall back to any handler of the link
        if (AndroidUtils.isIntentResolvable(getBaseContext(), instagramIntent)) {
            startActivity(instagramIntent);
        } else {
            // A new intent with no package, so any app that handles the link, such as a browser,
            // can open it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void onSendMessageClick(View v) {
        showSendMessageDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Order matters: initViews binds the fields that applyFonts, setupToolbar and the
        // listeners below use, and it must follow setContentView or findViewById finds no views.
        initViews();
        applyFonts();
        setupToolbar();

        developerText.setOnClickListener((View v) -> openAboutDeveloper(v));
        companyLayout.setOnClickListener((View v) -> openAboutPage(v));
        webText.setOnClickListener((View v) -> openWebsite(v));
        telText.setOnClickListener((View v) -> onTelClick(v));
        instaText.setOnClickListener((View v) -> openInstagram(v));
        sendMsgButton.setOnClickListener((View v) -> onSendMessageClick(v));
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a pending send's progress window from outliving the activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set again on resume, so AppController holds this screen as current
        // only between onResume and onPause.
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
