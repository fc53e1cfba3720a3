// Stand-in for com.sinarostami.favoritebutton.FavButton, a favourite (star) button library that no registry serves.
// Draws the shape image it is given (a PNG raw/drawable resource; its alpha is the shape) in the button colour,
// or in the fill colour when checked. A click flips the checked state before the click listener runs.
// It draws no flashing, random colours or shine; the app only switches those off.
package com.sinarostami.favoritebutton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FavButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap shape;
    private int btnColor;
    private int btnFillColor;
    private boolean checked;

    public FavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBtnColor(int color) {
        btnColor = color;
        invalidate();
    }

    public void setBtnFillColor(int color) {
        btnFillColor = color;
        invalidate();
    }

    public void setShapeResource(int resId) {
        shape = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void enableFlashing(boolean enable) {
    }

    public void setAllowRandomColor(boolean allow) {
    }

    public void setShineEnable(boolean enable) {
    }

    /** Clicks work without it here; kept because the app calls it before setting its click listener. */
    public void init(Activity activity) {
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shape == null) return;
        paint.setColorFilter(new PorterDuffColorFilter(checked ? btnFillColor : btnColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(shape, null, new Rect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), paint);
    }
}
