// Stand-in for com.sinarostami.toolbar.Toolbar, a toolbar library that no registry serves.
// A horizontal bar: home button, title, then the menu items, which are the toolbar's own child views in the
// layout. A tap on the home button or on any child with an id reaches the OnMenuItemClickListener as a
// MenuItem with that id; the home button has the id android.R.id.home. A layout child with the id
// @android:id/home replaces the built-in back arrow (e.g. a drawer icon).
package com.sinarostami.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class Toolbar extends LinearLayout {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final TextView titleView;
    private final Menu menu;
    private OnMenuItemClickListener listener;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(dp(16), 0, dp(16), 0);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        menu = new PopupMenu(context, this).getMenu();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View home = findViewById(android.R.id.home);
        if (home == null) {
            ImageView arrow = new ImageView(getContext());
            arrow.setId(android.R.id.home);
            arrow.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            arrow.setColorFilter(Color.WHITE);
            arrow.setPadding(dp(16), dp(16), dp(16), dp(16));
            home = arrow;
        } else {
            removeView(home);
        }
        addView(home, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() != View.NO_ID) {
                menu.add(Menu.NONE, child.getId(), Menu.NONE, child.getContentDescription());
                child.setOnClickListener(v -> {
                    if (listener != null) listener.onMenuItemClick(menu.findItem(v.getId()));
                });
            }
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
