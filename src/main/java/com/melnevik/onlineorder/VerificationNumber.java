/*
 * Confirms the user's mobile number with a four-digit code and, on success, stores the logged-in
 * state and opens the branch list. onCreate wires the views, disables every button and starts a
 * 60-second countdown. Typing exactly four characters enables Register, but Resend and Change
 * Number become available only when the countdown ends. Register, from the button or the toolbar,
 * calls login; Resend calls requestCode and restarts the countdown. Both post form data through
 * AppController's queue behind a non-cancelable progress dialog that every response and error
 * callback dismisses, and the timer-driven isCounting flag also blocks the back button.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import app.model.AndroidUtils;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * This class used to confirm user mobile number and then save state of user.
 */

public class VerificationNumber extends androidx.appcompat.app.AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private TextView descriptionTextView;
    private TextView verificationTextView;
    private TextView resendTextView;
    private TextView counterTextView;

    private ProgressBar timerProgressBar;

    /**
     * Created once in onCreate and reused: onResendClicked restarts this same instance rather than
     * building a new one.
     */
    private CountDownTimer countDownTimer;
    private EditText codeEditText;

    private Button registerButton;
    private Button resendButton;
    private Button changeNumberButton;
    /**
     * Non-cancelable wait dialog shown by login and requestCode; each of the four network
     * callbacks dismisses it if it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the timer's first tick until onFinish; it gates onBackPressed and tells
     * onResendClicked whether the running timer must be cancelled first.
     */
    private boolean isCounting = false;

    @Override
    public void onBackPressed() {
        // Back press is ignored while the resend countdown is running.
        if (isCounting) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_number);
        setupToolbar();
        initViews();
        applyFonts();
        // Resend and Change Number stay disabled until the countdown's onFinish, and Register
        // stays disabled until the code field holds four characters.
        changeNumberButton.setEnabled(false);
        resendButton.setEnabled(false);
        registerButton.setEnabled(false);

        registerButton.setOnClickListener(this::onRegisterClicked);

        changeNumberButton.setOnClickListener(this::onChangeNumberClicked);

        resendButton.setOnClickListener(this::onResendClicked);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the whole field rather than the changed range, so Register is enabled
                // only at exactly four characters: typing the fourth enables it, and deleting one
                // or pasting a fifth disables it again.
                registerButton.setEnabled(codeEditText.getText().toString().length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Fill-after keeps the progress bar in the animation's end state once it completes instead
        // of snapping back.
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_progressbar);
        animation.setFillAfter(true);
        timerProgressBar.startAnimation(animation);
        counterTextView.setText(R.string.timeText);

        // Counts down 60000 ms in 1000 ms steps; each tick shows the whole seconds left, so 45300
        // ms left shows 45 with a trailing quote mark and sets the bar's progress to 45.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                counterTextView.setText((millisUntilFinished / 1000) + "\"");
                // Whole seconds left, from 60 down to 0, converted from long to int through its
                // decimal string; these values always fit in an int.
                timerProgressBar.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished / 1000)));
                isCounting = true;
            }

            // Only here are Resend and Change Number re-enabled, so the user waits the full minute
            // before asking for another code or leaving to edit the number.
            public void onFinish() {
                isCounting = false;
                counterTextView.setText("0\"");
                timerProgressBar.setProgress(0);
                resendButton.setEnabled(true);
                changeNumberButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Must run before applyFonts and before onCreate attaches listeners, since both use the fields
     * assigned here. The dialog is non-cancelable so it can't be dismissed while a request is in
     * flight.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        registerButton = findViewById(R.id.btnRegister);
        resendButton = findViewById(R.id.btnResendCode);
        changeNumberButton = findViewById(R.id.btnChangeNumber);
        codeEditText = findViewById(R.id.txtCode);
        timerProgressBar = findViewById(R.id.progressBarTimer);
        verificationTextView = findViewById(R.id.VerificationTextview);
        descriptionTextView = findViewById(R.id.DescriptionTextview);
        resendTextView = findViewById(R.id.textviewResend);
        counterTextView = findViewById(R.id.txtCounter);
    }

    /**
     * Setting up custom fonts in toolbar contents.
     */
    private void setupToolbar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);
        // The title is set before the search below so the title TextView's text can match it.
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityVerification));
        }
        if (toolbar != null) {
            // Styles only the first child TextView whose text equals the title; if no child
            // matches, nothing is styled.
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

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onMenuItemClick(MenuItem item) {
        // Home closes the screen, and the register action repeats onRegisterClicked's checks.
        // Every item, handled or not, is reported as consumed by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_register:
                if (AndroidUtils.isNetworkConnected(getBaseContext())) {
                    if (codeEditText.getText().toString().length() == 4) {
                        login(new PreferenceStore(getBaseContext()).getMobile(), new PreferenceStore(getBaseContext()).getImei(), codeEditText.getText().toString());
                    }
                } else {
                    AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Cancelling stops further onTick and onFinish calls, which would otherwise update views
        // of a destroyed activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Requires a connection and exactly four characters: offline shows a toast, and any other
     * length does nothing. Mobile and device identifier come from PreferenceStore, the code from
     * the field.
     */
    private void onRegisterClicked(View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            if (codeEditText.getText().toString().length() == 4) {
                login(new PreferenceStore(getBaseContext()).getMobile(), new PreferenceStore(getBaseContext()).getImei(), codeEditText.getText().toString());
            }
        } else {
            AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }
    }

    /**
     * Hands the stored mobile to Login under the key mobile and finishes this screen, so leaving
     * Login doesn't return here.
     */
    private void onChangeNumberClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("mobile", new PreferenceStore(getBaseContext()).getMobile());
        Intent intent = new Intent(getBaseContext(), Login.class).putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Queues a new-code request, then restarts the countdown from 60 seconds, cancelling it first
     * if it is still running. It disables Resend and Change Number until the countdown finishes,
     * whatever the request's outcome.
     */
    private void onResendClicked(View view) {
        if (AndroidUtils.isNetworkConnected(getBaseContext())) {
            requestCode(new PreferenceStore(getBaseContext()).getMobile());
            if (isCounting) {
                countDownTimer.cancel();
            }
            countDownTimer.start();
            resendButton.setEnabled(false);
            changeNumberButton.setEnabled(false);
        } else {
            AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }
    }

    /**
     * Expects a JSON object whose result array holds an object with error and error_body; error
     * equal to the string 0 means success. On success the logged-in flag is stored, any live
     * AppDemo instance is finished, Branches starts and this screen finishes; otherwise error_body
     * is shown. A non-JSON body, a missing result, an empty array or a missing key throws and goes
     * to onLoginError.
     */
    private void onLoginResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0")) {
                new PreferenceStore(getBaseContext()).setLoggedIn(true);
                if (AppDemo.getInstance() != null) {
                    AppDemo.getInstance().finish();
                }
                Intent intent = new Intent(getBaseContext(), Branches.class);
                startActivity(intent);
                finish();
            } else {
                AndroidUtils.showToast(getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            onLoginError(new VolleyError(e));
        }
    }

    /**
     * Shared by network failures and by parse failures passed on from onLoginResponse; both show
     * the same connection-error toast.
     */
    private void onLoginError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * Same response shape as login: error 0 shows the resend success toast, any other value shows
     * error_body, and parse failures fall through to onResendError.
     */
    private void onResendResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray resultArray = jsonObject.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0")) {
                AndroidUtils.showToast(getBaseContext(), getString(R.string.ResendCodeSuccess));
            } else {
                AndroidUtils.showToast(getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
            }

        } catch (Exception e) {
            onResendError(new VolleyError(e));
        }
    }

    private void onResendError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    /**
     * Handling user request in new code to retype and register.
     *
     * @param mobile - user mobile number;
     */
    private void requestCode(String mobile) {
        // Posts mobile and the stored imei_code as form fields; getParams runs when the request is
        // sent, so the stored value is read then.
        progressDialog.show();
        Request<String> codeRequest = new StringRequest(Request.Method.POST,
                "https://www.orderadmin.example/v2/registerv/code",
                this::onResendResponse,
                this::onResendError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                return map;
            }
        };
        codeRequest.setShouldCache(false);
        // A 30000 ms timeout with zero retries, so the backoff multiplier has no effect and a
        // timeout goes straight to onResendError.
        codeRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding String request to request queue
        AppController.getInstance().addRequest(codeRequest, "req_createCode");
    }

    /**
     * Handling user request in login state.
     *
     * @param mobile       - user mobile number;
     * @param imeiCode     - user device IMEI code;
     * @param registerCode - code the user typed in.
     */
    private void login(final String mobile, final String imeiCode, final String registerCode) {
        // Besides the mobile, identifier and typed code passed in, the form adds the device name,
        // the stored FCM token and the app version code as a string, all read at send time.
        progressDialog.show();
        Request<String> loginRequest = new StringRequest(Request.Method.POST,
                "https://www.orderadmin.example/v2/login",
                this::onLoginResponse,
                this::onLoginError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("register_code", registerCode);
                map.put("device", AndroidUtils.getDeviceName());
                map.put("imei_code", imeiCode);
                map.put("a_token", new PreferenceStore(VerificationNumber.this).getFcmToken());
                map.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));
                return map;
            }
        };
        loginRequest.setShouldCache(false);
        // Same single-attempt, 30-second policy as requestCode, so a timeout goes straight to
        // onLoginError.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding String request to request queue
        AppController.getInstance().addRequest(loginRequest, "req_login");
    }

    private void applyFonts() {
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        registerButton.setTypeface(lightFont);
        resendButton.setTypeface(lightFont);
        changeNumberButton.setTypeface(lightFont);
        codeEditText.setTypeface(lightFont);
        verificationTextView.setTypeface(mediumFont);
        descriptionTextView.setTypeface(lightFont);
        resendTextView.setTypeface(lightFont);
        counterTextView.setTypeface(lightFont);
        // mutate gives this field its own drawable state, so the color filter tints only the code
        // field and not other views sharing that background.
        codeEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as foreground and current in AppController; onPause clears both, so
        // the two must stay paired.
        AppController.setForeground();
        AppController.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }
}
