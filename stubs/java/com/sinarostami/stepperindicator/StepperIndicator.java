// Stand-in for com.sinarostami.stepperindicator.StepperIndicator, a step indicator library that no registry serves.
// Draws one circle per step on a line: steps up to the current one filled in the theme's accent colour, the
// current one ringed, the rest outlined. The layout gives the step count with android:max (4 if absent).
package com.sinarostami.stepperindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class StepperIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int stepCount;
    private final int accent;
    private int currentStep;

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        stepCount = attributes.getInt(0, 4);
        attributes.recycle();
        TypedValue value = new TypedValue();
        accent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ? value.data : Color.DKGRAY;
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = (float) getWidth() / stepCount;
        float cy = getHeight() / 2f;
        float radius = Math.min(cy * 0.6f, gap / 4f);
        for (int i = 0; i < stepCount; i++) {
            float cx = gap * (i + 0.5f);
            paint.setColor(i <= currentStep ? accent : Color.LTGRAY);
            if (i > 0) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx - gap + radius, cy, cx - radius, cy, paint);
            }
            paint.setStyle(i < currentStep ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, paint);
            if (i == currentStep) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, radius / 2, paint);
            }
        }
    }
}
