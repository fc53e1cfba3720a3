/*
 * Collects a mood rating and a written comment and posts them with the user's id and device code.
 * Each of the five emoji views calls selectEmoji with a name. selectEmoji recolors the choice as
 * selected and the other four as unselected, sets the caption and stores a score from 1 to 5 in
 * emoScore. The send button checks for text and a network before submitFeedback queues the POST. A
 * response with error "0" opens a thank-you dialog whose OK button closes the screen. Other codes,
 * parse errors and network failures each end in a toast that leaves the screen and its text in
 * place.
 */
package com.melnevik.onlineorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import app.model.AndroidUtils;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFeedback extends app.base.BaseActivity implements Toolbar.OnMenuItemClickListener {
    private TextView emoText;
    private Toolbar toolbar;
    private TextView howYouFeelText;
    private TextView angryText;
    private TextView sadText;
    private TextView pokerFaceText;
    private TextView smileText;
    private TextView happyText;
    private TextView ideaLabel;
    private EditText ideaInput;
    private Button sendButton;
    private ProgressDialog progressDialog;

    /**
     * Score sent as "emo": 1 angry, 2 sad, 3 pokerface, 4 smile, 5 happy. It starts at 4, the
     * value smile sets, so a send without tapping any emoji reports 4.
     */
    private int emoScore = 4;

    /**
     * Each case sets all five colors, so exactly one emoji ends up marked selected whatever was
     * chosen before. For example, "sad" highlights sadText, captions Bad and stores 2. A name that
     * matches no case changes nothing.
     */
    private void selectEmoji(String emoName) {
        switch (emoName) {
            case "sad":
                angryText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                sadText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.SelectedSmile));
                pokerFaceText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                smileText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                happyText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                emoText.setText(getString(R.string.Bad));
                this.emoScore = 2;
                break;

            case "pokerface":
                angryText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                sadText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                pokerFaceText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.SelectedSmile));
                smileText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                happyText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                emoText.setText(getString(R.string.SoSo));
                this.emoScore = 3;
                break;

            case "angry":
                angryText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.SelectedSmile));
                sadText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                pokerFaceText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                smileText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                happyText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                emoText.setText(getString(R.string.VeryBad));
                this.emoScore = 1;
                break;

            case "happy":
                angryText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                sadText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                pokerFaceText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                smileText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                happyText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.SelectedSmile));
                emoText.setText(getString(R.string.WellDone));
                this.emoScore = 5;
                break;

            case "smile":
                angryText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                sadText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                pokerFaceText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                smileText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.SelectedSmile));
                happyText.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.UnselectedSmile));
                emoText.setText(getString(R.string.Good));
                this.emoScore = 4;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback);
        // bindViews must run first, because setupToolbar, applyFonts, setupListeners and the send
        // listener all use the fields it assigns.
        bindViews();
        setupToolbar();
        applyFonts();
        setupListeners();
        // The send handler is attached separately from the five emoji handlers in setupListeners.
        sendButton.setOnClickListener(this::onSendClicked);
    }

    private void bindViews() {
        // The dialog is non-cancelable, so only the response or error callback or onDestroy closes
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        emoText = findViewById(R.id.txtEmoText);
        toolbar = findViewById(R.id.toolbar);
        howYouFeelText = findViewById(R.id.txtHowYouFeel);
        angryText = findViewById(R.id.txtAngry);
        sadText = findViewById(R.id.txtSad);
        pokerFaceText = findViewById(R.id.txtPokerFace);
        smileText = findViewById(R.id.txtSmile);
        happyText = findViewById(R.id.txtHappy);
        ideaLabel = findViewById(R.id.txtUserIdea);
        ideaInput = findViewById(R.id.etUserIdea);
        sendButton = findViewById(R.id.btnSendFeedback);
    }

    /**
     * Looks the toolbar up again even though bindViews already did. It then restyles only the
     * child TextView whose text equals the title, stopping at the first match.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.UserFeedback));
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

    /**
     * Empty text marks the field with an error and sends nothing. Without a network only a toast
     * appears. The check is on length alone, so whitespace-only text is sent.
     */
    private void onSendClicked(View view) {
        if (ideaInput.getText().length() > 0) {
            if (AndroidUtils.isNetworkConnected(getBaseContext())) {
                submitFeedback();
            } else {
                AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        } else {
            ideaInput.setError(getString(R.string.WriteIdea));
        }
    }

    /**
     * Only error "0" leads to the thank-you dialog. Another code shows the server's error_body and
     * keeps the screen and the text so the user can resend. A parse exception is reported as a
     * failed request is.
     */
    private void onFeedbackResponse(String responseStr) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Closed before the result is read, so the dialog is gone whichever branch follows.
            progressDialog.dismiss();
        }

        try {
            JSONObject responseObj = new JSONObject(responseStr);
            JSONArray resultArray = responseObj.getJSONArray("result");
            String errorCode = resultArray.getJSONObject(0).getString("error");
            if (errorCode.equals("0")) {
                showThanksDialog();
            } else {
                // The server's own message is shown as-is; emoScore and the typed text are kept
                // for another attempt.
                String errorBody = resultArray.getJSONObject(0).getString("error_body");
                AndroidUtils.showToast(getBaseContext(), errorBody);
            }
        } catch (Exception ex) {
            onFeedbackError(new VolleyError(ex));
        }
    }

    /**
     * Volley failures and wrapped parse exceptions both end here and show the same internet-access
     * message.
     */
    private void onFeedbackError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * The five emoji handlers differ only in the name passed to selectEmoji, which must match one
     * of its case labels exactly.
     */
    private void onAngryClicked(View view) {
        selectEmoji("angry");
    }

    private void onSadClicked(View view) {
        selectEmoji("sad");
    }

    private void onPokerFaceClicked(View view) {
        selectEmoji("pokerface");
    }

    private void onSmileClicked(View view) {
        selectEmoji("smile");
    }

    private void onHappyClicked(View view) {
        selectEmoji("happy");
    }

    /**
     * Dismisses the dialog before finishing so the activity does not close while its dialog is
     * still showing.
     */
    private void onThanksConfirmed(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        finish();
    }

    /**
     * getParams reads emoScore and the input text when Volley builds the body, so the values sent
     * are those current at that moment. Caching is disabled, and the retry policy gives a 30
     * second timeout with zero retries, so each tap sends at most one POST.
     */
    private void submitFeedback() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.orderadmin.example/v2/feedback",
                this::onFeedbackResponse,
                this::onFeedbackError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("emo", String.valueOf(emoScore));
                params.put("text", ideaInput.getText().toString());
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the tag "req_userFeedback", separate from the credit-list request's tag.
        AppController.getInstance().addRequest(request, "req_userFeedback");
    }

    private void setupListeners() {
        angryText.setOnClickListener(this::onAngryClicked);
        sadText.setOnClickListener(this::onSadClicked);
        pokerFaceText.setOnClickListener(this::onPokerFaceClicked);
        smileText.setOnClickListener(this::onSmileClicked);
        happyText.setOnClickListener(this::onHappyClicked);
    }

    private void applyFonts() {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        // The emoji views are drawn from this icon font, so their characters render as faces
        // rather than letters.
        Typeface emoFont = Typeface.createFromAsset(getAssets(), "appicons.ttf");

        ideaInput.setTypeface(regularFont);
        howYouFeelText.setTypeface(regularFont);
        ideaLabel.setTypeface(regularFont);
        sendButton.setTypeface(regularFont);
        emoText.setTypeface(regularFont);
        happyText.setTypeface(emoFont);
        smileText.setTypeface(emoFont);
        pokerFaceText.setTypeface(emoFont);
        sadText.setTypeface(emoFont);
        angryText.setTypeface(emoFont);

        Drawable background = ideaInput.getBackground();
        // mutate() gives this EditText its own copy of the background drawable before tinting, so
        // the color filter does not spread to other views that share the same drawable state.
        background.mutate().setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Reuses a generic popup layout: the cancel button is made INVISIBLE rather than GONE, so it
     * keeps its space. The dialog is non-cancelable, so the OK button, which also finishes the
     * activity, is the only way out.
     */
    private void showThanksDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgText = dialog.findViewById(R.id.txtTitle);
        TextView headerText = dialog.findViewById(R.id.txtHeader);
        Button confirmBtn = dialog.findViewById(R.id.btnConfirm);
        Button cancelBtn = dialog.findViewById(R.id.btnCancel);

        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        msgText.setTypeface(regularFont);
        confirmBtn.setTypeface(mediumFont);
        headerText.setTypeface(mediumFont);

        confirmBtn.setText(getString(R.string.Ok));
        cancelBtn.setVisibility(View.INVISIBLE);
        headerText.setText(getString(R.string.UserFeedback));
        // ThanksMsg is a format string that takes the stored username as its argument.
        msgText.setText(getString(R.string.ThanksMsg, new PreferenceStore(getBaseContext()).getUsername()));

        confirmBtn.setOnClickListener((v) -> onThanksConfirmed(dialog, v));
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Closing the progress dialog here keeps its window from outliving the activity if the
        // screen is destroyed mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, but only the home item finishes the activity.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears this activity as AppController's current one while paused and sets it again on
        // resume.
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
