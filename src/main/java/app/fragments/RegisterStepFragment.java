/*
 * One page of a registration wizard that asks for a telephone number, a cellphone number or a full
 * name, chosen by the "step" argument (1, 2 or 3). The step sets the label, icon glyph, hint,
 * keyboard and length limit, and every edit copies the text into the matching static field of
 * RegisterWizard. While started, the page listens for a local broadcast whose action matches its
 * step, and on receipt checks the field and shows an error drawn in the app font. The step and
 * text survive recreation through saved state.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnevik.onlineorder.RegisterWizard;

import java.util.Objects;

public class RegisterStepFragment extends Fragment {

    private TextView iconView;
    private TextView titleView;
    private EditText inputField;
    /**
     * Takes the values 1 (telephone), 2 (cellphone) or 3 (name). It drives the layout, the watcher
     * target and the broadcast action.
     */
    private int step;
    /**
     * Created in onCreateView, registered in onStart and removed in onStop, so it only hears
     * broadcasts while the page is started.
     */
    private BroadcastReceiver validationReceiver;

    /**
     * Wraps the message in a span that draws it in the app font; the typeface is loaded from
     * assets on every call.
     */
    private SpannableStringBuilder buildErrorText(String message) {
        Typeface typeface = Typeface.createFromAsset(requireActivity().getAssets(), "IRANSansMobile.ttf");
        SpannableStringBuilder text = new SpannableStringBuilder(message);
        // The family name is left empty because FontSpan draws with the Typeface object it holds,
        // not a named family.
        text.setSpan(new FontSpan("", typeface),0,text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return text;
    }

    /**
     * Sets up the views for the current step and clears any shown error. A step outside 1 to 3
     * leaves the views as the layout defined them.
     */
    private void applyStepConfig()
    {
        switch (step)
        {
            case 1:
                titleView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.Tell));
                iconView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.TellIcon));
                inputField.setHint(requireActivity().getString(com.melnevik.onlineorder.R.string.Tell));
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                inputField.setSingleLine(true);
                inputField.setError(null);
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
                break;
            case 2:
                titleView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.Cellphone));
                iconView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.CellphoneIcon));
                inputField.setHint(requireActivity().getString(com.melnevik.onlineorder.R.string.Cellphone));
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                inputField.setSingleLine(true);
                inputField.setError(null);
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
                break;
            case 3:
                titleView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.NameAndFamily));
                iconView.setText(requireActivity().getString(com.melnevik.onlineorder.R.string.NameIcon));
                inputField.setHint(requireActivity().getString(com.melnevik.onlineorder.R.string.NameAndFamily));
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                inputField.setSingleLine(true);
                inputField.setError(null);
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
                break;
        }
    }

    /**
     * Finds the three views and tints the input's underline. It must run before applyFonts and
     * applyStepConfig, which use these fields.
     */
    private void bindViews(View view)
    {
        iconView=view.findViewById(com.melnevik.onlineorder.R.id.txtIcon);
        titleView=view.findViewById(com.melnevik.onlineorder.R.id.txtInput);

        inputField=view.findViewById(com.melnevik.onlineorder.R.id.edInput);
        // mutate gives this field its own copy of the background, so the tint does not spread to
        // other views sharing the same drawable.
        inputField.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireActivity().getBaseContext(), com.melnevik.onlineorder.R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
    }

    // Validation codes: 0 = name, 1 = cellphone, 2 = telephone
    private void validateInput(int validationCode) {
        // The parameter uses the codes above, not the field step's 1 to 3 numbering.
        switch (validationCode) {
            // Telephone check: empty text shows one message, and fewer than 8 characters or a
            // string PhoneNumberUtils rejects shows another. For example, "1234567" fails on
            // length alone.
            case 2:
                if (inputField.getText().toString().length() <= 0)
                    inputField.setError(buildErrorText(getString(com.melnevik.onlineorder.R.string.inputErrorTel)));
                else if (inputField.getText().toString().length() < 8 || !PhoneNumberUtils.isGlobalPhoneNumber(inputField.getText().toString()))
                    inputField.setError(buildErrorText(getString(com.melnevik.onlineorder.R.string.inputErrorIncorrectTel)));
                break;
            // Cellphone check: same as the telephone check but needs at least 11 characters. On
            // the cellphone step, which caps input at 11, that means exactly 11.
            case 1:
                if (inputField.getText().toString().length() <= 0)
                    inputField.setError(buildErrorText(getString(com.melnevik.onlineorder.R.string.inputErrorCellphone)));
                else if (inputField.getText().toString().length() < 11 || !PhoneNumberUtils.isGlobalPhoneNumber(inputField.getText().toString()))
                    inputField.setError(buildErrorText(getString(com.melnevik.onlineorder.R.string.inputErrorIncorrectCellphone)));
                break;
            case 0:
                if (inputField.getText().toString().length() <= 0)
                    inputField.setError(buildErrorText(getString(com.melnevik.onlineorder.R.string.inputErrorName)));
                break;
        }
    }
    private void applyFonts()
    {
        Typeface font=Typeface.createFromAsset(requireActivity().getAssets(),"IRANSansMobile.ttf");
        Typeface icon=Typeface.createFromAsset(requireActivity().getAssets(),"appicons.ttf");

        iconView.setTypeface(icon);
        titleView.setTypeface(font);
        inputField.setTypeface(font);
    }

    /**
     * Listens for one action per step, so a broadcast reaches only the page for that field. A step
     * outside 1 to 3 registers nothing.
     */
    private void registerReceiver() {
        if (validationReceiver != null) {
            switch (step) {
                case 1:
                    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.validationReceiver, new IntentFilter("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_TEL"));
                    break;
                case 2:
                    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.validationReceiver, new IntentFilter("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_MOBILE"));
                    break;
                case 3:
                    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.validationReceiver, new IntentFilter("com.melnevik.onlineorder.fragments.NormalStep.VALIDATION_NAME"));
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (inputField!=null)
        {
            outState.putString("value",inputField.getText().toString());
            outState.putInt("step",step);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (validationReceiver != null)
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(validationReceiver);
    }

    /**
     * Runs after onCreateView, so the saved step replaces the one from the arguments and the step
     * config is applied again. Setting the text fires the watcher, which writes the restored value
     * back into RegisterWizard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState!=null)
        {
            inputField.setText(savedInstanceState.getString("value"));
            step=savedInstanceState.getInt("step");
            applyStepConfig();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=inflater.inflate(com.melnevik.onlineorder.R.layout.register_normal_step,container,false);
        // requireArguments throws if no arguments were set. A missing "step" key reads as 0, a
        // value no step branch handles.
        step=requireArguments().getInt("step");
        bindViews(root);
        applyFonts();
        applyStepConfig();

        validationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with extras but no "step" key reads as 0 and runs the name check. A
                // broadcast with no extras at all throws NullPointerException.
                validateInput(Objects.requireNonNull(intent.getExtras()).getInt("step"));
            }
        };

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each change copies the whole field text into the static RegisterWizard field for
            // this step, so the wizard holds the latest value without reading the view.
            @Override
            public void afterTextChanged(Editable s) {
                switch (step)
                {
                    case 1:
                        RegisterWizard.telephone=inputField.getText().toString();
                        break;
                    case 2:
                        RegisterWizard.mobile=inputField.getText().toString();
                        break;
                    case 3:
                        RegisterWizard.userName=inputField.getText().toString();
                        break;
                }
            }
        });
        return root;
    }

    /**
     * A TypefaceSpan that applies a given Typeface object, for both drawing and measuring, instead
     * of looking up a family name.
     */
    @SuppressLint("ParcelCreator")
    public static class FontSpan extends TypefaceSpan {

        private final Typeface typeface;

        FontSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }
        @Override
        public void updateDrawState(TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        /**
         * Styles the old paint typeface had but the new one lacks are faked: fake = oldStyle &
         * ~newStyle. Old bold-italic (3) over a bold font (1) gives 3 & ~1 = 2, so only italic is
         * faked, by a skew of -0.25.
         */
        private void applyTypeface(Paint textPaint, Typeface typeface) {
            Typeface oldTypeface = textPaint.getTypeface();
            int oldStyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
            int fake = oldStyle & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                textPaint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                textPaint.setTextSkewX(-0.25f);
            }
            textPaint.setTypeface(typeface);
        }
    }
}
