/*
 * Shows a full-screen introduction of four image pages in a ViewPager, with a row of dots that
 * follows the selected page. onCreate sets up the window, then setupViewPager inflates the layout
 * into the inherited content frame, attaches the adapter and the depth animation, and builds the
 * dots through initDots. onPageSelected repaints the dots on each page change. A static instance
 * is held from onCreate to onDestroy, and onResume and onPause report this activity to
 * AppController.
 */
package com.melnevik.onlineorder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.menu.IntroPagerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnevik.application.AppController;

public class AppDemo extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	@SuppressLint("StaticFieldLeak")
	public static AppDemo instance;
	public static AppDemo getInstance() {
		return instance;
	}

	protected View rootView;

	private final int[] pageImages = { R.drawable.demoimg01, R.drawable.demoimg02, R.drawable.demoimg03, R.drawable.demoimg04 };
	private IntroPagerAdapter adapter;
	private ImageView[] dots;
	private LinearLayout dotsLayout;
	private int pageCount;

	/**
	 * Adds one unselected dot per adapter page to dotsLayout, then marks dot 0 to match
	 * setCurrentItem(0). It needs adapter and dotsLayout already set and at least one page.
	 */
	private void initDots() {
		pageCount = adapter.getCount();
		dots = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			dots[i] = new ImageView(this);// context
			dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 15 px on each side of every dot.
			params.setMargins(15, 0, 15, 0);
			dotsLayout.addView(dots[i], params);
		}
		dots[0].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
	}

	public void setupViewPager() {
		// the layout is attached to the container, which is returned
		rootView = LayoutInflater.from(this).inflate(R.layout.appdemo, contentFrame, true);
		ViewPager viewPager = rootView.findViewById(R.id.pager_introduction);
		// The true argument draws pages last to first, so the page on the right lies beneath the
		// current one, which the DEPTH effect needs.
		viewPager.setPageTransformer(true, new PageTransformer(PageTransformer.TransitionType.DEPTH));

		dotsLayout = rootView.findViewById(R.id.viewPagerCountDots);

		adapter = new IntroPagerAdapter(this, pageImages);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(this);
		
		initDots();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < pageCount; i++) {
			dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null));
		}
		dots[position].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Maps a page's offset from center (0 centered, -1 one page left, 1 one page right) to
	 * rotation, alpha, translation and scale for the chosen TransitionType.
	 */
	static class PageTransformer implements ViewPager.PageTransformer {

		enum TransitionType {
			FLOW, DEPTH, ZOOM, SLIDE_OVER
		}

		private final TransitionType transition;

		PageTransformer(TransitionType transition) {
			this.transition = transition;
		}

		@Override
		public void transformPage(View view, float position) {
			switch (transition) {
				case FLOW:
					// At position 1 the page is turned -30 degrees about the Y axis.
					view.setRotationY(position * -30.0f);
					break;
				case SLIDE_OVER:
					float scale = 1f;
					float translationX = 0;
					float alpha = 1f;
					// Only the page leaving to the left changes. At position -0.5: scale = 0.5 *
					// 0.15 + 0.85 = 0.925, alpha = max(0.35, 0.5) = 0.5, and slide = 0.5 * width
					// becomes translationX.
					if (position < 0 && position > -1) {
						scale = Math.abs(Math.abs(position) - 1) * 0.14999998F + 0.85F;
						alpha = Math.max(0.35F, 1f - Math.abs(position));
						float minTranslation = -view.getWidth();
						float slide = position * minTranslation;
						if (slide > minTranslation) {
							translationX = slide;
						}
					}
					view.setAlpha(alpha);
					view.setTranslationX(translationX);
					view.setScaleX(scale);
					view.setScaleY(scale);
					break;
				case DEPTH:
					// Each branch resets its values, because setters persist and a page outside
					// the range must return to full size, opacity and no offset.
					scale = 1f;
					translationX = 0;
					alpha = 1f;
					// Only the incoming page on the right changes; translationX cancels its normal
					// offset so it stays behind the current page. At position 0.5: scale 0.875,
					// translationX -0.5 * width, alpha 0.5.
					if (position > 0 && position < 1) {
						scale = Math.abs(Math.abs(position) - 1) * 0.25F + 0.75F;
						translationX = view.getWidth() * -position;
						alpha = 1 - position;
					}
					view.setAlpha(alpha);
					view.setTranslationX(translationX);
					view.setScaleX(scale);
					view.setScaleY(scale);
					break;
				case ZOOM:
					translationX = 0;
					scale = 1f;
					alpha = 1f;
					if (position >= -1 && position <= 1) {
						// Scale falls to no less than 0.85, and alpha runs from 1 at scale 1 to
						// 0.5 at scale 0.85. At position 0.1: scale 0.9, alpha about 0.67.
						scale = Math.max(0.85F, 1 - Math.abs(position));
						float vertMargin = view.getHeight() * (1 - scale) / 2;
						float horzMargin = view.getWidth() * (1 - scale) / 2;
						if (position < 0) {
							translationX = (horzMargin - vertMargin / 2);
						} else {
							translationX = (-horzMargin + vertMargin / 2);
						}
						alpha = 0.5F + (scale - 0.85F) / 0.14999998F * 0.5F;
					}
					view.setAlpha(alpha);
					view.setTranslationX(translationX);
					view.setScaleX(scale);
					view.setScaleY(scale);
					break;
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate and the inflation in setupViewPager.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setupViewPager();
		headerView.setVisibility(View.GONE);
		instance = this;
		FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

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
