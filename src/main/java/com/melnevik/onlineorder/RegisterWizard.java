/*
 * Drives a sign-up flow over four pages: name, mobile, landline telephone with terms acceptance,
 * and a 4-digit verification code. Progress is tracked by the static currentStep (0 to 4) and
 * mirrored onto a ViewPager whose pages run in reverse order (step 0 is page 3, the code page is
 * page 0) and onto a StepperIndicator. goToNextStep validates the static input fields and
 * broadcasts a validation intent when a value is rejected; at the telephone step it posts the
 * registration. A successful reply snapshots the inputs, saves them to PreferenceStore and opens
 * the code page, where a 60-second countdown gates the resend and change-number buttons. The code
 * step posts a login request, and success marks the user logged in and shows a completion dialog
 * that leads to Branches.
 */
package com.melnevik.onlineorder;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnevik.application.AppController;
import com.sinarostami.stepperindicator.StepperIndicator;
import com.sinarostami.toolbar.Toolbar;

import app.menu.OrderStepsPagerAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.model.AndroidUtils;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Activity hosting the wizard and receiving toolbar menu clicks; the toolbar's home item steps
 * back exactly like the back key does.
 */
public class RegisterWizard extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private StepperIndicator stepIndicator;
    private Button nextButton;
    private ViewPager stepViewPager;
    private LocalBroadcastManager broadcastManager;
    private ProgressDialog progressDialog;
    private TextView resendTextView;
    private RelativeLayout counterLayout;
    private ProgressBar timerProgressBar;
    private TextView counterText;
    private Button changeNumberButton;
    private Button resendButton;
    /**
     * Holds only the most recently started countdown, because startCountdown overwrites it on
     * every call; onDestroy cancels whichever timer is stored here.
     */
    private CountDownTimer countDownTimer;
    /**
     * Turns true on the first tick rather than when the timer starts. It turns false in onFinish
     * or when onRegisterResponse cancels the timer, and the response handlers and goToNextStep
     * read it to decide whether to cancel or start a countdown.
     */
    boolean timerRunning = false;
    /**
     * Snapshot of the inputs taken by saveCurrentInputs after a successful registration. Step 2
     * compares the live values against these to skip registering again, and the code and login
     * requests send previousMobile rather than mobile.
     */
    private String previousUserName = "";
    private String previousTelephone = "";
    private String previousMobile = "";
    /**
     * Set by saveCurrentInputs and not cleared by resetState, so it stays true for the rest of
     * this activity instance once a registration has succeeded.
     */
    private boolean codeSent = false;
    private Toolbar toolbar;
    /**
     * Static input values. Within this class only resetState assigns them, clearing them to empty
     * strings, while goToNextStep and the request bodies read them. Because they are static they
     * outlive the activity, which is why onCreate and onDoneClick reset them.
     */
    public static String userName = "", telephone = "", mobile = "", verificationCode = "";
    private RelativeLayout mainLayout;
    private AppCompatCheckBox lawCheckBox;
    /**
     * Wizard position: 0 name, 1 mobile, 2 telephone, 3 the step that shows the code page and
     * moves on to 4, and 4 code entry.
     */
    public static int currentStep = 0;
    // set once a register response arrives; the countdown starts when the code step is shown
    private boolean pendingCountdown = false;

    /**
     * Looks up every view, creates the shared non-cancelable ProgressDialog, and applies fonts and
     * the checkbox tint. It leaves the code-step controls hidden and the resend and change-number
     * buttons disabled. It must run before setupToolbar, setupStepPager and setupListeners, which
     * use these fields.
     */
    private void bindViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        mainLayout = findViewById(R.id.mainLayout);
        toolbar = findViewById(R.id.toolbar);
        stepIndicator = findViewById(R.id.stepperIndicator);
        nextButton = findViewById(R.id.btnNext);
        stepViewPager = findViewById(R.id.stepViewpager);
        resendTextView = findViewById(R.id.textviewResend);
        counterLayout = findViewById(R.id.counterLayout);
        timerProgressBar = findViewById(R.id.progressBarTimer);
        counterText = findViewById(R.id.txtCounter);
        changeNumberButton = findViewById(R.id.btnChangeNumber);
        resendButton = findViewById(R.id.btnResendCode);
        lawCheckBox = findViewById(R.id.lawCheckBox);
        // Uses the compat helper so the accent tint reaches the checkbox button on older platform
        // versions as well.
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(lawCheckBox, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        nextButton.setTypeface(iranSans);
        resendTextView.setTypeface(iranSansLight);
        counterText.setTypeface(iranSansLight);
        resendButton.setTypeface(iranSans);
        changeNumberButton.setTypeface(iranSans);
        TextView lawTextView = findViewById(R.id.txtLaws);
        TextView acceptTextView = findViewById(R.id.txtAccept);
        lawTextView.setTypeface(iranSans);
        acceptTextView.setTypeface(iranSans);

        // Both buttons start disabled and only the countdown's onFinish enables them, so the user
        // must wait out the timer before asking for another code or changing the number.
        changeNumberButton.setEnabled(false);
        resendButton.setEnabled(false);

        resendButton.setOnClickListener(this::onResendClick);
        lawTextView.setOnClickListener(this::onLawsClick);

        // setFillAfter keeps the animation's final transform applied to the timer bar after the
        // animation ends.
        Animation rotation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_progressbar);
        rotation.setFillAfter(true);
        timerProgressBar.startAnimation(rotation);
        counterText.setText(R.string.timeText);

        // Keeps the code-step row (buttons, counter, resend text) hidden until goToNextStep case 3
        // shows it.
        hideNavButtons();
    }

    /**
     * Registers this activity as the toolbar's menu listener and sets the title. It then scans the
     * toolbar's children for the TextView whose text equals that title and restyles only that
     * view, stopping at the first match.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityRegisterUser));
        }
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView) {
                    TextView toolbarText = (TextView) childView;
                    // A fresh Typeface is loaded from assets for every TextView child examined,
                    // before its text is compared with the title.
                    Typeface iranSans = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (toolbarText.getText().equals(toolbar.getTitle())) {
                        toolbarText.setTypeface(iranSans);
                        toolbarText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void setupStepPager() {
        OrderStepsPagerAdapter adapter = new OrderStepsPagerAdapter(getSupportFragmentManager());
        stepViewPager.setWillNotCacheDrawing(true);
        stepViewPager.setDrawingCacheEnabled(true);
        stepViewPager.setAdapter(adapter);
        // Page 3 is the name step. Later transitions go step 1 to page 2, step 2 to page 1 and the
        // code step to page 0, while the indicator counts upward from 0.
        stepViewPager.setCurrentItem(3);
        // The indicator runs the flip animator once when the wizard opens.
        AnimatorSet animFlip = (AnimatorSet) AnimatorInflater.loadAnimator(getBaseContext(), R.animator.flip_step_indicator);
        animFlip.setTarget(stepIndicator);
        animFlip.start();
    }

    /**
     * Called only on a "0" registration reply. It records the inputs the server accepted, so step
     * 2 can tell whether anything has changed, and sets codeSent.
     */
    private void saveCurrentInputs() {
        codeSent = true;
        previousUserName = userName;
        previousMobile = mobile;
        previousTelephone = telephone;
    }

    /**
     * Posts previousMobile (the number last accepted by registration, not the live mobile field)
     * with the stored IMEI to the code endpoint. The progress dialog stays up until one of the two
     * callbacks dismisses it.
     */
    private void requestCreateCode() {
        progressDialog.show();
        Request<String> createCodeReq = new StringRequest(Request.Method.POST, "https://www.orderpanel.example/v2/registerv/code", this::onCreateCodeResponse, this::onCreateCodeError) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> map = new HashMap<>();
                map.put("mobile", previousMobile);
                map.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                return map;
            }
        };
        createCodeReq.setShouldCache(false);
        // A 30000 ms timeout with zero retries: a slow server produces a single error callback
        // after about 30 seconds instead of repeated posts. The other requests in this class use
        // the same policy.
        createCodeReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag string names this request in AppController's queue.
        AppController.getInstance().addRequest(createCodeReq, "req_createCode");
    }

    /**
     * Expects a body shaped like {"result":[{"error":..., "error_body":...}]}. "0" disables resend
     * and change-number and starts a 60-second countdown, and any other code shows error_body. A
     * parsing failure, such as a missing key or an empty array, goes to onCreateCodeError and
     * shows the generic network message.
     */
    private void onCreateCodeResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            String jsonError = jsonArray.getJSONObject(0).getString("error");
            if (jsonError.equals("0")) {
                resendButton.setEnabled(false);
                changeNumberButton.setEnabled(false);
                startCountdown();
            } else {
                AndroidUtils.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            onCreateCodeError(new VolleyError(e));
        }
    }

    private void onCreateCodeError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The same InternetAccessError toast covers both transport errors and malformed replies
        // passed in from the response handler.
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * Sends previousMobile with the entered verificationCode, the device name, IMEI, FCM token,
     * and the app's version code as a string. goToNextStep calls it only from step 4, after
     * checking connectivity and that the code is 4 characters long.
     */
    private void requestLoginCode() {
        progressDialog.show();
        Request<String> loginCodeReq = new StringRequest(Request.Method.POST, "https://www.orderpanel.example/v2/login", this::onLoginResponse, this::onLoginError) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> map = new HashMap<>();
                map.put("mobile", previousMobile);
                map.put("register_code", verificationCode);
                map.put("device", AndroidUtils.getDeviceName());
                map.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                map.put("a_token", new PreferenceStore(RegisterWizard.this).getFcmToken());
                map.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));

                return map;
            }
        };

        loginCodeReq.setShouldCache(false);
        loginCodeReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(loginCodeReq, "req_verification_code");
    }

    private void onLoginError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * On "0" it stores the logged-in flag before showing the completion dialog. Other codes toast
     * error_body, and malformed JSON is routed through onLoginError.
     */
    private void onLoginResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            String jsonError = jsonArray.getJSONObject(0).getString("error");
            if (jsonError.equals("0")) {
                new PreferenceStore(getBaseContext()).setLoggedIn(true);
                showRegisterDonePopup();
            } else {
                AndroidUtils.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
            }

        } catch (Exception e) {
            onLoginError(new VolleyError(e));
        }
    }

    /**
     * Posts to the same endpoint as requestCreateCode, but the IMEI goes under the key IMEICode
     * instead of imei_code. It is called from onResendClick.
     */
    private void requestResendCode() {
        progressDialog.show();
        Request<String> resendCodeReq = new StringRequest(Request.Method.POST, "https://www.orderpanel.example/v2/registerv/code", this::onResendResponse, this::onResendError) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> map = new HashMap<>();
                map.put("mobile", previousMobile);
                map.put("IMEICode", new PreferenceStore(getBaseContext()).getImei());
                return map;
            }
        };

        resendCodeReq.setShouldCache(false);
        resendCodeReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(resendCodeReq, "resendCodeReq");
    }

    private void onResendError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * On success it cancels a running countdown before starting a new one, then disables resend
     * and change-number again until that countdown finishes.
     */
    private void onResendResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            String jsonError = jsonArray.getJSONObject(0).getString("error");
            if (jsonError.equals("0")) {
                AndroidUtils.showToast(getBaseContext(), getString(R.string.ResendCodeSuccess));
                if (timerRunning) {
                    countDownTimer.cancel();
                }
                startCountdown();
                resendButton.setEnabled(false);
                changeNumberButton.setEnabled(false);
            } else {
                AndroidUtils.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            onResendError(new VolleyError(e));
        }
    }

    /**
     * Posts the live userName, telephone and mobile with the IMEI, FCM token, version code and
     * device name. goToNextStep disables nextButton before calling it and both callbacks re-enable
     * it, so Next cannot submit a second registration while one is pending.
     */
    @SuppressLint("HardwareIds")
    public void registerUser() {
        progressDialog.show();
        Request<String> registerUserReq = new StringRequest(Request.Method.POST, "https://www.orderpanel.example/v3/register/new", this::onRegisterResponse,
                this::onRegisterError) {

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> map = new HashMap<>();
                map.put("name", userName);
                map.put("telephone", telephone);
                map.put("mobile", mobile);
                map.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                map.put("a_token", new PreferenceStore(RegisterWizard.this).getFcmToken());
                map.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));
                map.put("device", AndroidUtils.getDeviceName());

                return map;
            }
        };

        registerUserReq.setShouldCache(false);
        registerUserReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(registerUserReq, "register_user_req");
    }

    /**
     * Dismisses the dialog and re-enables Next before parsing. Even a malformed reply, whose
     * JSONException is swallowed below, therefore leaves the form usable.
     */
    private void onRegisterResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        nextButton.setEnabled(true);
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            String jsonError = jsonArray.getJSONObject(0).getString("error");
            // Set before the error code is examined, so it becomes true for every parsed reply;
            // only the "0" path goes on to case 3, which consumes it.
            pendingCountdown = true;
            switch (jsonError) {
                // Snapshots the inputs, stops any countdown, and saves the mobile, the returned
                // users_ID and the name to PreferenceStore. It then raises currentStep from 2 to 3
                // and calls goToNextStep, so case 3 shows page 0 and sets the step to 4.
                case "0":
                    saveCurrentInputs();
                    // Clearing timerRunning along with the cancel lets case 3 start a fresh
                    // countdown right away, since pendingCountdown was just set.
                    if (timerRunning) {
                        countDownTimer.cancel();
                        timerRunning = false;
                    }
                    new PreferenceStore(getBaseContext()).setMobile(mobile);
                    new PreferenceStore(getBaseContext()).setUserId(jsonArray.getJSONObject(0).getInt("users_ID"));
                    new PreferenceStore(getBaseContext()).setUsername(userName);
                    currentStep++;
                    goToNextStep();
                    break;
                // Code "2" opens Login with the alreadyLogin message and closes the wizard.
                case "2":
                    startActivity(new Intent(RegisterWizard.this, Login.class));
                    Toast.makeText(getBaseContext(), getString(R.string.alreadyLogin), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    AndroidUtils.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                    break;
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    private void onRegisterError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        nextButton.setEnabled(true);
        // Shows CheckInternet, while the other error handlers use InternetAccessError.
        AndroidUtils.showToast(getBaseContext(), getString(R.string.CheckInternet));
    }

    private void onResendClick(View view) {
        // Connectivity is checked first, so an offline tap shows a toast and sends nothing.
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            requestResendCode();
        } else {
            AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }
    }

    private void onLawsClick(View view) {
        // Opens WebBrowser with "title" and "url" extras pointing at the terms page.
        Intent intent = new Intent(RegisterWizard.this, WebBrowser.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.laws));
        bundle.putString("url", "https://orderpanel.example/v1/laws_and_terms");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onNextClick(View view) {
        goToNextStep();
    }

    /**
     * Jumps straight back to the mobile step (step 1, page 2, indicator 1) and hides the code-step
     * controls. The button is enabled only after a countdown finishes.
     */
    private void onChangeNumberClick(View view) {
        currentStep = 1;
        stepViewPager.setCurrentItem(2);
        stepIndicator.setCurrentStep(1);
        hideNavButtons();
    }

    private void onCreateCodeClick(View view) {
        requestCreateCode();
    }

    /**
     * Wires Next and change-number, and points the resend button at requestCreateCode.
     */
    private void setupListeners() {
        nextButton.setOnClickListener(this::onNextClick);
        changeNumberButton.setOnClickListener(this::onChangeNumberClick);
        // replaces the resend listener set in bindViews
        resendButton.setOnClickListener(this::onCreateCodeClick);
    }

    /**
     * Builds a title-less, non-cancelable dialog, so btnContinue is the only way out. The greeting
     * starts with previousUserName, the name snapshot taken at successful registration, and ends
     * with the RegisterDone string.
     */
    @SuppressLint("SetTextI18n")
    private void showRegisterDonePopup() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_done_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        GifImageView imageView = dialog.findViewById(R.id.checkMarkGif);
        TextView textView = dialog.findViewById(R.id.txtRegisterDone);
        Button button = dialog.findViewById(R.id.btnContinue);
        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        textView.setTypeface(iranSans);
        button.setTypeface(iranSans);
        textView.setText(previousUserName + " " + "عزیز" + "،" + " " + getString(R.string.RegisterDone));
        button.setOnClickListener(this::onDoneClick);
        dialog.show();
        try {
            // The GIF starts at frame 2 and plays once at 0.8 speed. If the asset cannot be read,
            // the IOException is ignored and the dialog shows without the image.
            GifDrawable gifFromAssets = new GifDrawable(getAssets(), "gif/checkmark.gif");
            gifFromAssets.seekToFrame(2);
            gifFromAssets.setLoopCount(1);
            gifFromAssets.setSpeed(0.8f);
            imageView.setImageDrawable(gifFromAssets);
        } catch (IOException e) {
        }
    }

    /**
     * Clears the static wizard state so a later visit starts fresh, finishes the AppDemo activity
     * if its instance is set, opens Branches and finishes this activity.
     */
    private void onDoneClick(View view) {
        resetState();
        if (AppDemo.getInstance() != null) {
            AppDemo.getInstance().finish();
        }
        startActivity(new Intent(getBaseContext(), Branches.class));
        finish();
    }


    /**
     * resetState runs before any view setup because the static fields keep values from an earlier
     * wizard instance. The setup calls depend on fields bound in bindViews, and broadcastManager,
     * assigned last, is only read on later Next taps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_wizard);
        resetState();
        FirebaseAnalytics.getInstance(this);
        bindViews();
        setupToolbar();
        setupStepPager();
        setupListeners();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While currentStep is above 0, back moves one step backward; only at step 0 does the default
     * behaviour close the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentStep > 0) {
            goToPreviousStep();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each case moves the pager and indicator and then decrements currentStep; step 0, or any
     * value outside 1 to 4, returns with nothing changed. Example: from step 2 (page 1) it shows
     * page 2 with indicator 1 and currentStep becomes 1.
     */
    private void goToPreviousStep() {
        switch (currentStep) {
            case 4:
                AndroidUtils.hideKeyboard(stepViewPager, getBaseContext());
                stepViewPager.setCurrentItem(0);
                stepIndicator.setCurrentStep(3);
                break;
            case 3:
                stepViewPager.setCurrentItem(1);
                stepIndicator.setCurrentStep(2);
                break;
            case 2:
                stepViewPager.setCurrentItem(2);
                stepIndicator.setCurrentStep(1);
                break;
            case 1:
                stepViewPager.setCurrentItem(3);
                stepIndicator.setCurrentStep(0);
                break;
            default:
                return;
        }
        currentStep--;
    }

    /**
     * Validates the current step's static input and advances currentStep and the pager only when
     * that input is valid; invalid input sends a local broadcast naming the step instead of a
     * toast. Step 3 is reached either by recursion here or from onRegisterResponse.
     */
    private void goToNextStep() {
        Intent intent;
        Bundle bundle;
        switch (currentStep) {
            case 4:
                // Step 4 needs a connection and exactly 4 characters in verificationCode; a
                // 3-character code toasts EnterVerificationCode and nothing is sent.
                if (AndroidUtils.isNetworkConnected(getBaseContext())) {
                    if (verificationCode.length() == 4)
                        requestLoginCode();
                    else
                        AndroidUtils.showToast(getBaseContext(), getString(R.string.EnterVerificationCode));
                } else
                    AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                break;
            case 3:
                // Shows the code page and its controls, then lands on step 4. The countdown starts
                // only when a registration reply has left pendingCountdown set and no timer is
                // running, so coming back with unchanged inputs does not restart a countdown that
                // was already used.
                stepViewPager.setCurrentItem(0);
                stepIndicator.setCurrentStep(3);
                showNavButtons();
                if (!timerRunning) {
                    if (pendingCountdown) {
                        startCountdown();
                        pendingCountdown = false;
                    }
                }
                AndroidUtils.hideKeyboard(mainLayout, getBaseContext());
                currentStep++;
                break;
            case 2:
                // Terms must be accepted before the telephone is checked; returning here skips the
                // validation broadcast too.
                if (!lawCheckBox.isChecked()) {
                    AndroidUtils.showToast(this, getString(R.string.please_accept_terms));
                    return;
                }
                // The telephone needs at least 8 characters and must be accepted by
                // PhoneNumberUtils.isGlobalPhoneNumber; a 7-character value fails and broadcasts
                // VALIDATION_TEL with step 2.
                if (telephone.length() > 0 && telephone.length() >= 8 && PhoneNumberUtils.isGlobalPhoneNumber(telephone)) {
                    // If a registration already succeeded and name, mobile and telephone all equal
                    // the snapshot, no request is made: the step becomes 3 and the recursive call
                    // shows the code page.
                    if (codeSent && mobile.equals(previousMobile) && userName.equals(previousUserName) && telephone.equals(previousTelephone)) {
                        currentStep++;
                        goToNextStep();
                    } else {
                        // Stays disabled until onRegisterResponse or onRegisterError re-enables
                        // it.
                        nextButton.setEnabled(false);
                        registerUser();
                    }
                    AndroidUtils.hideKeyboard(stepViewPager, getBaseContext());
                } else {
                    // Sent through LocalBroadcastManager, so only receivers registered with that
                    // same manager get it; the "step" extra carries currentStep.
                    intent = new Intent("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_TEL");
                    bundle = new Bundle();
                    bundle.putInt("step", currentStep);
                    intent.putExtras(bundle);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            case 1:
                // The mobile needs at least 11 characters and must pass isGlobalPhoneNumber; a
                // 10-character value fails and broadcasts VALIDATION_MOBILE with step 1.
                if (mobile.length() > 0 && mobile.length() >= 11 && PhoneNumberUtils.isGlobalPhoneNumber(mobile)) {
                    stepViewPager.setCurrentItem(1);
                    stepIndicator.setCurrentStep(2);
                    currentStep++;
                } else {
                    intent = new Intent("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_MOBILE");
                    bundle = new Bundle();
                    bundle.putInt("step", currentStep);
                    intent.putExtras(bundle);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            case 0:
                // Any non-empty name passes; an empty one broadcasts VALIDATION_NAME with step 0.
                if (userName.length() > 0) {
                    stepViewPager.setCurrentItem(2);
                    stepIndicator.setCurrentStep(1);
                    currentStep++;
                } else {
                    intent = new Intent("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_NAME");
                    bundle = new Bundle();
                    bundle.putInt("step", currentStep);
                    intent.putExtras(bundle);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
        }
    }

    private void hideNavButtons() {
        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
        // the row reappears.
        changeNumberButton.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);
        resendTextView.setVisibility(View.INVISIBLE);
    }

    private void showNavButtons() {
        changeNumberButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.VISIBLE);
        counterLayout.setVisibility(View.VISIBLE);
        resendTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Counts 60000 ms in 1000 ms ticks. Each call builds a new timer and replaces countDownTimer,
     * and cancelling an earlier timer is left to callers.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {

            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds: 42300 ms remaining shows 42" and sets the
                // progress to 42.
                counterText.setText(millisUntilFinished / 1000 + "\"");
                // The long seconds value, at most 60, fits an int once converted through its
                // string form.
                timerProgressBar.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished / 1000)));
                timerRunning = true;
            }

            @Override
            public void onFinish() {
                // On finish it shows 0", empties the bar and enables resend and change-number, the
                // only place in this class that enables them.
                timerRunning = false;
                counterText.setText("0\"");
                timerProgressBar.setProgress(0);
                resendButton.setEnabled(true);
                changeNumberButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Only android.R.id.home is handled, stepping back or finishing at step 0; the method returns
     * false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (currentStep > 0) {
                    goToPreviousStep();
                } else {
                    finish();
                }
        }
        return false;
    }

    /**
     * Clears the step, the static inputs and the snapshot strings. codeSent, pendingCountdown and
     * any running timer are left as they are.
     */
    private void resetState() {
        currentStep = 0;
        userName = "";
        telephone = "";
        mobile = "";
        verificationCode = "";
        previousTelephone = "";
        previousUserName = "";
        previousMobile = "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells AppController the app is in the background and clears its current activity;
        // onResume sets both back.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(this);
    }

    /**
     * Dismisses the dialog and cancels the latest timer, so no tick touches views after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
