/*
 * Shows a static developer-team screen. onCreate inflates the layout, binds the text views, gives
 * names the normal weight and role and contact lines the light weight, then sets and styles the
 * toolbar title. The only interaction is the toolbar's home item, which finishes the activity.
 * onResume and onPause report foreground state and the current activity to AppController, as the
 * about screen does.
 */
package com.melnevik.onlineorder;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

public class AboutShahrara extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    Toolbar toolbar;
    /**
     * Bound in initViews and styled in applyFonts; none of them gets a click listener here.
     */
    TextView developTeamText, webDeveloperNameText, webDeveloperText, androidDeveloperNameText, androidDeveloperText, uiDesignerNameText, uiDesignerText, accountManagerNameText, accountManagerText, websiteText, developerTelText;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        developTeamText = findViewById(R.id.txtDevelopTeam);
        webDeveloperNameText = findViewById(R.id.txtMojtaba);
        webDeveloperText = findViewById(R.id.txtWebDeveloper);
        androidDeveloperNameText = findViewById(R.id.txtSina);
        androidDeveloperText = findViewById(R.id.txtAndroidDeveloper);
        uiDesignerNameText = findViewById(R.id.txtMohammad);
        uiDesignerText = findViewById(R.id.txtUIDesigner);
        accountManagerNameText = findViewById(R.id.txtSaman);
        accountManagerText = findViewById(R.id.txtAccountManager);
        websiteText = findViewById(R.id.txtShahraraWebsite);
        developerTelText = findViewById(R.id.txtShahraraTel);
    }

    /**
     * Same title-styling scan as the about screen: after setTitle, the first direct child TextView
     * whose text equals the toolbar title gets the normal font and the white colour; if none
     * matches, the title keeps its default style.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityAboutShahrara));
        }
        if (toolbar != null) {
            // Find the toolbar's title view and give it the app font and colour
            int childCount = toolbar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(titleFont);
                        textView.setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void applyFonts() {
        // Two weights only: normal for the heading and the person-name lines, light for the role,
        // website and phone lines.
        Typeface normalText = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile.ttf"), lightText = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile_Light.ttf");
        developTeamText.setTypeface(normalText);
        webDeveloperNameText.setTypeface(normalText);
        webDeveloperText.setTypeface(lightText);
        androidDeveloperNameText.setTypeface(normalText);
        androidDeveloperText.setTypeface(lightText);
        uiDesignerNameText.setTypeface(normalText);
        uiDesignerText.setTypeface(lightText);
        accountManagerNameText.setTypeface(normalText);
        accountManagerText.setTypeface(lightText);
        websiteText.setTypeface(lightText);
        developerTelText.setTypeface(lightText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_shahrara);
        // initViews must come before applyFonts, which dereferences every bound field and would
        // fail on unbound ones.
        initViews();
        applyFonts();
        setupToolbar();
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
        // Paired with onResume, so the foreground flag and the current-activity reference change
        // together.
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
