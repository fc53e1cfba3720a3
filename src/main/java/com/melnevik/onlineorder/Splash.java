/*
 * Shows the logo screen, then opens Branches for a logged-in user or AppDemo otherwise, and
 * finishes itself. On Lollipop and later the switch happens when the logo's fade-in animation
 * ends; on older versions a Handler posts it after 3000 ms, and onDestroy removes that pending
 * post. Creation also stores an id from AndroidUtils.getAndroidId when the stored imei value is
 * empty.
 */
package com.melnevik.onlineorder;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melnevik.application.AppController;

import app.model.AndroidUtils;
import app.storage.PreferenceStore;

public class Splash extends androidx.appcompat.app.AppCompatActivity {
    private TextView logoText;
    private Handler handler;

    private void startFadeInAnimation() {
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openNextScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        logoText.setAnimation(fadeIn);
    }

    /**
     * Chooses the next screen from the stored login state and finishes the splash, so it is
     * removed from the back stack.
     */
    private void openNextScreen() {
        Intent intent;
        PreferenceStore ps = new PreferenceStore(getApplicationContext());
        if (ps.isLoggedIn())
            intent = new Intent(Splash.this, Branches.class);
        else
            intent = new Intent(Splash.this, AppDemo.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        logoText = findViewById(R.id.txtLogo);
        TextView captionText = findViewById(R.id.txtCaption);
        TextView waitText = findViewById(R.id.txtText);
        Typeface razeghiApp = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        logoText.setTypeface(razeghiApp);
        captionText.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf"));
        waitText.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            startFadeInAnimation();
        else {
            handler = new Handler();
            handler.postDelayed(this::openNextScreen, 3000);
        }
        PreferenceStore ps = new PreferenceStore(this);
        String imei = ps.getImei();
        // Filled only on the first launch that finds it empty; later launches keep the stored
        // value.
        if (imei.length() == 0)
            ps.setImei(AndroidUtils.getAndroidId(this));
    }

    @Override
    protected void onDestroy() {
        // handler stays null on Lollipop and later, where the animation end drives the switch
        // instead.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reports to AppController that the app went to the background with no current activity;
     * onResume reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
