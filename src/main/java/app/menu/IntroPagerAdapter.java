/*
 * Supplies the pages of an intro ViewPager, one page for each entry in imageResIds. Positions 0 to
 * 3 each inflate the appdemo_pageritem layout with their own image, title and caption. Page 3 also
 * shows buttons that start RegisterWizard, Login or Branches. Any other position makes
 * instantiateItem return null. The caption, description and button fields point at the views of
 * whichever page was built last. applyFonts and showButtons work through those fields, so they
 * must run right after the lookups for the same page.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melnevik.onlineorder.Branches;
import com.melnevik.onlineorder.Login;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.RegisterWizard;

public class IntroPagerAdapter extends PagerAdapter{

    private final Context context;
    /**
     * Holds one image per page index, and its length is the page count.
     */
    private final int[] imageResIds;

    /**
     * These fields are overwritten by every instantiateItem call, so they only refer to the page
     * built most recently.
     */
    private TextView captionText;
    private TextView descriptionText;
    private Button enterButton;
    private Button continueButton;
    private Button registerButton;

    public IntroPagerAdapter(Context context,  int[] imageResIds) {
        this.context=context;
        this.imageResIds=imageResIds;
    }
    /**
     * Reads captionText and descriptionText, so those fields must already be found for the current
     * page.
     */
    private void applyFonts(){
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
        captionText.setTypeface(typefaceRegular);
        descriptionText.setTypeface(typefaceLight);
    }
    /**
     * Started from the stored context without NEW_TASK, so that context needs to be an activity.
     */
    private void openRegisterWizard(View v) {
        Intent intent = new Intent(context, RegisterWizard.class);
        context.startActivity(intent);

    }
    private void openLogin(View v) {
        Intent intent = new Intent(context, Login.class);
        context.startActivity(intent);
    }
    private void openBranches(View v) {
        Intent intent = new Intent(context, Branches.class);
        context.startActivity(intent);
    }
    /**
     * Only page 3 calls this, so the three buttons are made visible, styled and labelled only on
     * that page.
     */
    private void showButtons() {

        registerButton.setVisibility(View.VISIBLE);
        enterButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
        continueButton.setTypeface(typefaceLight);
        enterButton.setTypeface(typefaceLight);
        registerButton.setTypeface(typefaceLight);
        registerButton.setText(context.getString(R.string.ActivityRegisterUser));
        enterButton.setText(context.getString(R.string.Enter));
        continueButton.setText(context.getString(R.string.letsGo));

    }
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The cast requires the root of appdemo_pageritem to be a RelativeLayout; any other root
        // would throw ClassCastException.
        collection.removeView((RelativeLayout) view);
    }
    @Override
    public int getCount() {
        return imageResIds.length;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        ImageView imageView;
        // Each position has its own case, from 3 down to 0. The cases differ only in their strings
        // and in the buttons on page 3.
        switch (position) {
            case 3:
                // System.gc is only a hint, and the runtime may ignore it.
                System.gc();
                view=LayoutInflater.from(context).inflate(R.layout.appdemo_pageritem, container, false);
                imageView = view.findViewById(R.id.img_pager_item);
                captionText = view.findViewById(R.id.txtCaption);
                descriptionText = view.findViewById(R.id.txtDescription);
                continueButton=view.findViewById(R.id.btnContinue);
                enterButton=view.findViewById(R.id.btnLogin);
                registerButton=view.findViewById(R.id.btnRegisterUser);

                applyFonts();
                showButtons();
                captionText.setText(context.getString(R.string.introPage04Title));
                descriptionText.setText(context.getString(R.string.introPage04Caption));
                // Each button opens its screen but leaves the intro open underneath.
                registerButton.setOnClickListener(v -> openRegisterWizard(v));
                enterButton.setOnClickListener(v -> openLogin(v));
                continueButton.setOnClickListener(v -> openBranches(v));

                imageView.setImageResource(imageResIds[position]);
                break;
            case 2:
                System.gc();
                view=LayoutInflater.from(context).inflate(R.layout.appdemo_pageritem, container, false);
                imageView = view.findViewById(R.id.img_pager_item);
                captionText = view.findViewById(R.id.txtCaption);
                descriptionText = view.findViewById(R.id.txtDescription);
                applyFonts();
                captionText.setText(context.getString(R.string.introPage03Title));
                descriptionText.setText(context.getString(R.string.introPage03Caption));
                imageView.setImageResource(imageResIds[position]);
                break;
            case 1:
                System.gc();
                view=LayoutInflater.from(context).inflate(R.layout.appdemo_pageritem, container, false);
                imageView = view.findViewById(R.id.img_pager_item);
                captionText = view.findViewById(R.id.txtCaption);
                descriptionText = view.findViewById(R.id.txtDescription);
                applyFonts();
                captionText.setText(context.getString(R.string.introPage02Title));
                descriptionText.setText(context.getString(R.string.introPage02Caption));
                imageView.setImageResource(imageResIds[position]);
                break;
            case 0:
                System.gc();
                view=LayoutInflater.from(context).inflate(R.layout.appdemo_pageritem, container, false);
                imageView = view.findViewById(R.id.img_pager_item);
                captionText = view.findViewById(R.id.txtCaption);
                descriptionText = view.findViewById(R.id.txtDescription);
                 applyFonts();

                captionText.setText(context.getString(R.string.introPage01Title));
                descriptionText.setText(context.getString(R.string.introPage01Caption));
                imageView.setImageResource(imageResIds[position]);
                break;
            default:
                return null;
        }
        // The page must be added to the container here. The returned view is also the key that
        // isViewFromObject later compares against.
        container.addView(view);

        return view;

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own root view, so an identity check is enough to match them.
        return view==object;
    }
}
