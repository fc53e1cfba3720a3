/*
 * Registration page where the user types a verification code. Every edit copies the text into the
 * static RegisterWizard.verificationCode, so the wizard can read it without holding the view. The
 * text is saved with the instance state and put back when the page is recreated.
 */
package app.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melnevik.onlineorder.RegisterWizard;

public class VerificationFragment extends Fragment {

   private EditText codeInput;

   /**
    * Must run before the watcher is added in onCreateView, since it assigns codeInput. It also
    * tints the field's underline on a mutated copy of the background and sets the app font on all
    * three text views.
    */
   private void bindViews(View view) {
      TextView txtVerificationCode = view.findViewById(com.melnevik.onlineorder.R.id.VerificationTextview);
      TextView txtDescription = view.findViewById(com.melnevik.onlineorder.R.id.DescriptionTextview);
      codeInput = view.findViewById(com.melnevik.onlineorder.R.id.txtCode);

      codeInput.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), com.melnevik.onlineorder.R.color.ButtonColorNormal), PorterDuff.Mode.SRC_ATOP);
      Typeface font = Typeface.createFromAsset(requireActivity().getAssets(), "IRANSansMobile.ttf");

      txtVerificationCode.setTypeface(font);
      txtDescription.setTypeface(font);
      codeInput.setTypeface(font);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The view may not exist yet when state is saved, so nothing is stored then.
      if (codeInput != null) {
         String value = codeInput.getText().toString();
         outState.putString("value", value);
      }
   }

   /**
    * Runs after onCreateView, so codeInput is already bound. Setting the text fires the watcher,
    * which restores RegisterWizard.verificationCode too.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (savedInstanceState != null) {
         if (codeInput != null)
            codeInput.setText(savedInstanceState.getString("value"));
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(com.melnevik.onlineorder.R.layout.register_verification_step,container,false);
      bindViews(root);
      codeInput.addTextChangedListener(new TextWatcher() {

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            RegisterWizard.verificationCode=codeInput.getText().toString();
         }
      });
      return root;
   }
}
