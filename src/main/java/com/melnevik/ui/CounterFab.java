/*
 * Draws a count badge over the normal button. setCount stores the value and invalidates the view,
 * and onDraw paints a red circle with centred white text after super has drawn the button. The
 * badge size follows the view size, so it scales with the button.
 */
package com.melnevik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that shows a count in a red badge at its top end. A count of 0 shows
 * no badge; counts above 99 show "99+".
 */
public class CounterFab extends FloatingActionButton {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    public CounterFab(Context context) {
        this(context, null);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.floatingActionButtonStyle);
    }

    public CounterFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Negative counts are treated like 0 and draw nothing.
        if (count <= 0) return;
        // The radius is a sixth of the smaller side: for a 56 px button it is about 9.3, centred
        // at about (46.7, 9.3) with text of about 10.3 px.
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        float cx = getWidth() - radius;
        float cy = radius;
        textPaint.setTextSize(radius * 1.1f);
        canvas.drawCircle(cx, cy, radius, badgePaint);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // puts the middle of the text on cy.
        canvas.drawText(count > 99 ? "99+" : String.valueOf(count), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
