/*
 * Starts a phone-number login: the user types a cellphone number, it is checked locally, and a
 * POST sends it together with the value from session.getImei() to the server. On success the
 * entered number and the returned user id and name are saved in PreferenceStore and
 * VerificationNumber is opened in place of this screen. A non-zero status shows the server's
 * message, while network and parsing failures show one generic error toast. The login button and
 * the toolbar's register action run the same validate-then-request path, the register text opens
 * RegisterWizard instead, and a "mobile" extra in the starting intent pre-fills the field.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class Login extends androidx.appcompat.app.AppCompatActivity implements  Toolbar.OnMenuItemClickListener
{
    private TextView registerText;
    private TextView loginText;
    private TextView descriptionText;
    private TextView registerDescriptionText;
    private EditText cellphoneInput;
    private Button loginButton;

    private TextView cellphoneIcon;

    /**
     * Not cancelable, so it blocks input while a code request is in flight; dismissed by both
     * callbacks and by onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate before any request can start, because getParams and onCodeResponse both
     * read and write it.
     */
    private PreferenceStore session;

    /**
     * Looks views up by id, so it must run after setContentView and before applyFonts and the
     * listener setup in onCreate.
     */
    private void initViews()
    {
        registerText = findViewById(R.id.textviewRegister);
        loginText = findViewById(R.id.LoginTextview);
        descriptionText = findViewById(R.id.DescriptionTextview);
        registerDescriptionText = findViewById(R.id.textviewRegisterDescription);
        cellphoneInput = findViewById(R.id.txtCellphone);
        loginButton = findViewById(R.id.btnLogin);
        cellphoneIcon = findViewById(R.id.txtCellphoneIcon);

        //Create ProgressDialog
        progressDialog = new ProgressDialog(Login.this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
    }

    // Span drawing text with a given Typeface, faking bold/italic the typeface itself lacks
    @SuppressLint("ParcelCreator")
    public static class TypefaceSpanWithTypeface extends TypefaceSpan
    {
        /**
         * Applied directly to the paint by both overrides, which never call the superclass, so the
         * family name given to the constructor does not affect drawing or measuring.
         */
        private final Typeface typeface;

        TypefaceSpanWithTypeface(String family, Typeface typeface)
        {
            super(family);
            this.typeface = typeface;
        }


        @Override
        public void updateDrawState(TextPaint ds)
        {
            applyTypeface(ds, this.typeface);
        }


        @Override
        public void updateMeasureState(TextPaint paint)
        {
            applyTypeface(paint, this.typeface);
        }


        private void applyTypeface(Paint paint, Typeface tf)
        {
            // Works out which styles the current paint asks for that tf lacks, fakes only those,
            // then installs tf: a bold-italic paint (3) over a plain tf (0) gives fakeStyle 3, so
            // fake bold plus a -0.25 skew; over a bold tf (1) it gives 2, so only the skew.
            Typeface old = paint.getTypeface();
            int oldStyle;
            // A paint with no typeface counts as normal, so nothing is faked.
            if (old == null)
                oldStyle = Typeface.NORMAL;
            else
                oldStyle = old.getStyle();


            int fakeStyle = oldStyle & ~tf.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0)
            {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0)
            {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Builds error messages that draw in the app font; the font asset is loaded again on every
     * call.
     */
    private SpannableStringBuilder createTypefaceText(String msg)
    {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        SpannableStringBuilder styledText = new SpannableStringBuilder(msg);
        //apply typeface to the whole text
        styledText.setSpan(new TypefaceSpanWithTypeface("", typeface), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return styledText;
    }

    private void setupToolbar()
    {
        //Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityLogin));
        }

        if (toolbar != null)
        {
            for (int i = 0; i < toolbar.getChildCount(); ++i)
            {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof TextView)
                {
                    TextView tv = (TextView) childView;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle()))
                    {
                        tv.setTypeface(titleFont);
                        tv.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void onRegisterClick(View view)
    {
        // Registration replaces this screen rather than stacking on top of it.
        startActivity(new Intent(getBaseContext(), RegisterWizard.class));
        this.finish();
    }

    private boolean validateCellphone()
    {
        String cellphone = cellphoneInput.getText().toString();
        // An empty field gets its own message; anything else must be at least 11 characters and
        // pass isGlobalPhoneNumber, so an 11-digit string of digits passes while a 10-digit one
        // gets the incorrect-number error.
        if (cellphone.length() <= 0)
        {
            cellphoneInput.setError(createTypefaceText(getString(R.string.inputErrorCellphone)));
            return false;
        }
        else
        {
            if (cellphone.length() >= 11 && PhoneNumberUtils.isGlobalPhoneNumber(cellphone))
            {
                return true;
            }
            else
            {
                cellphoneInput.setError(createTypefaceText(getString(R.string.inputErrorIncorrectCellphone)));
                return false;
            }
        }
    }

    private void onLoginClick(View view)
    {
        if (validateCellphone())
        {
            // The connectivity check comes before requestCode, so no progress dialog is shown when
            // offline.
            if (AndroidUtils.isNetworkConnected(getBaseContext()))
            {
                requestCode(cellphoneInput.getText().toString());
            }
            else
            {
                AndroidUtils.showToast(getBaseContext(), getString(R.string.CheckInternet));
            }
        }
    }

    private void onCodeResponse(String response)
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        try
        {
            String status;

            JSONObject responseObject = new JSONObject(response);
            JSONArray jsonResultArray = responseObject.getJSONArray("result");
            // Only the first element of "result" is read; an "error" value of "0" means success,
            // and any other value shows the server's "error_body" as a toast.
            status = jsonResultArray.getJSONObject(0).getString("error");
            if (status.equals("0"))
            {
                // The number is read from the input again here, not taken from the copy captured
                // by the request.
                session.setMobile(cellphoneInput.getText().toString());
                // getInt and getString throw if users_ID or name is missing or of the wrong type;
                // the mobile is already stored by then, and the catch shows the generic error
                // instead of moving on.
                session.setUserId(jsonResultArray.getJSONObject(0).getInt("users_ID"));
                session.setUsername(jsonResultArray.getJSONObject(0).getString("name"));

                startActivity(new Intent(getBaseContext(), VerificationNumber.class));
                // Finishing removes this screen from the back stack, so leaving the verification
                // screen does not return here.
                this.finish();
            }
            else
            {
                AndroidUtils.showToast(getBaseContext(), jsonResultArray.getJSONObject(0).getString("error_body"));
            }
        }
        catch (Exception e)
        {
            // Malformed responses go through the network-error path, so they show the same
            // internet-access toast.
            onCodeError(new VolleyError(e));
        }
    }

    private void onCodeError(VolleyError error)
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    private void requestCode(final String cellphone)
    {
        progressDialog.show();

        // The anonymous subclass overrides getParams, which Volley reads to build the form-encoded
        // POST body; cellphone is final so it can be captured there.
        Request<String> createCodeRequest = new StringRequest(Request.Method.POST, "https://api.onlineorder.example/v2/registerv/code", this::onCodeResponse, this::onCodeError)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", cellphone);
                params.put("imei_code", session.getImei());
                return params;
            }
        };

        createCodeRequest.setShouldCache(false);
        // A 30-second timeout with zero retries, so a single failure reaches onCodeError at once.
        createCodeRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(createCodeRequest, "req_createCode");
    }

    private void applyFonts()
    {
        Typeface mainTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconsTypeface = Typeface.createFromAsset(getAssets(), "appicons.ttf");

        loginButton.setTypeface(mainTypeface);
        loginText.setTypeface(mainTypeface);
        registerText.setTypeface(lightTypeface);
        descriptionText.setTypeface(lightTypeface);
        registerDescriptionText.setTypeface(lightTypeface);
        cellphoneIcon.setTypeface(iconsTypeface);
        cellphoneInput.setTypeface(mainTypeface);
        // mutate gives this field its own drawable state, so the color filter does not change
        // other views that share the same background drawable.
        cellphoneInput.getBackground().mutate().setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setupToolbar();
        session = new PreferenceStore(getBaseContext());

        // The extras are read before initViews but used only after it, because cellphoneInput is
        // null until initViews runs.
        Bundle bundle = getIntent().getExtras();
        initViews();
        applyFonts();

        if (bundle != null)
        {
            String mobile = bundle.getString("mobile");
            cellphoneInput.setText(mobile);
            // Places the cursor after the pre-filled number so typing continues at its end.
            cellphoneInput.setSelection(cellphoneInput.getText().length());
        }

        // LinkMovementMethod makes link spans in the register text respond to taps, while the
        // click listener below opens registration for taps anywhere on the view.
        registerText.setMovementMethod(new LinkMovementMethod());
        registerText.setOnClickListener(this::onRegisterClick);
        loginButton.setOnClickListener(this::onLoginClick);
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
            // Runs the same validation, connectivity check and request as onLoginClick, so a
            // change to one path should be made to the other too.
            case R.id.action_register:
                if (validateCellphone())
                {
                    if (AndroidUtils.isNetworkConnected(getBaseContext()))
                    {
                        requestCode(cellphoneInput.getText().toString());
                    }
                    else
                    {
                        AndroidUtils.showToast(getBaseContext(), getString(R.string.CheckInternet));
                    }
                }
                break;
        }

        // Every item click, handled or not, is reported as consumed.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The foreground flag and current activity are cleared on pause and set again on resume,
        // so AppController points at this screen only while it is resumed.
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppController.setForeground();
        AppController.setCurrentActivity(Login.this);
    }
}
