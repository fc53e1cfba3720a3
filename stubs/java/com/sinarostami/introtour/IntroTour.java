// Stand-in for com.sinarostami.introtour's tour view, from a first-run tour library that no registry serves.
// Shows one TourTarget over the activity: the screen dimmed in the target's background colour (with a clear
// circle over a transparent target) and the target's title and text above or below it. A tap on the target,
// or elsewhere when the tour is cancelable, removes it and reports which it was.
package com.sinarostami.introtour;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IntroTour extends FrameLayout {

    interface Callback {
        void onDismissed(boolean targetClicked);
    }

    private final TourTarget target;
    private final boolean cancelable;
    private final Callback callback;
    private final float cx, cy, radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public static void show(Activity activity, TourTarget target) {
        show(activity, target, true, null);
    }

    static void show(Activity activity, TourTarget target, boolean cancelable, Callback callback) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(new IntroTour(activity, target, cancelable, callback, decor.getHeight()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private IntroTour(Context context, TourTarget target, boolean cancelable, Callback callback, int height) {
        super(context);
        this.target = target;
        this.cancelable = cancelable;
        this.callback = callback;
        setWillNotDraw(false);
        paint.setColor(ContextCompat.getColor(context, target.backgroundColorRes));
        Rect rect = target.rect();
        cx = rect.exactCenterX();
        cy = rect.exactCenterY();
        radius = Math.max(rect.width(), rect.height()) / 2f + dp(16);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(target.title, 20));
        texts.addView(text(target.description, 16));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = dp(24);
        if (cy < height / 2f) {
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (cy + radius) + dp(16);
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = height - (int) (cy - radius) + dp(16);
        }
        addView(texts, params);
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(ContextCompat.getColor(getContext(), target.textColorRes));
        view.setTypeface(target.typeface);
        if (target.shadow) view.setShadowLayer(dp(4), 0, dp(2), Color.BLACK);
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target.targetTransparent) path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = Math.hypot(event.getX() - cx, event.getY() - cy) <= radius;
            if (onTarget || cancelable) {
                ((ViewGroup) getParent()).removeView(this);
                if (callback != null) callback.onDismissed(onTarget);
            }
        }
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
