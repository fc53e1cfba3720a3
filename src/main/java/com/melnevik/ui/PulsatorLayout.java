/*
 * Drives the pulse with one endless, linear, 3-second ValueAnimator whose frames only invalidate
 * the view. onDraw reads the animator's current value and draws PULSE_COUNT circles, each a third
 * of a cycle apart. start begins again from the first frame and stop cancels and clears the
 * animator; detaching from the window also stops it, so a detached view is not redrawn.
 */
package com.melnevik.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * A layout that, while started, draws circles that grow from its centre and fade out, one after
 * another, behind its children.
 */
public class PulsatorLayout extends RelativeLayout {
    private static final int PULSE_COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    public PulsatorLayout(Context context) {
        this(context, null);
    }

    public PulsatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call no circles would appear.
        setWillNotDraw(false);
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // Uses the theme's accent colour, or gray when the theme does not define one.
        paint.setColor(attributes.getColor(0, Color.GRAY));
        attributes.recycle();
    }

    public void start() {
        // Stopping first means a repeated start never leaves a second animator running.
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) return;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        float progress = (Float) animator.getAnimatedValue();
        // Restored after the loop, so the paint's own alpha is the same at the start of every
        // frame.
        int alpha = paint.getAlpha();
        for (int i = 0; i < PULSE_COUNT; i++) {
            // Each ring is shifted by i/3 of a cycle: at progress 0.8 the fractions are 0.8, 0.133
            // and 0.467, giving alphas 51, 221 and 135 while the radius grows with the fraction.
            float fraction = (progress + (float) i / PULSE_COUNT) % 1f;
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
        paint.setAlpha(alpha);
    }
}
