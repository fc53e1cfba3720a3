// Stand-in for com.lapism.searchview.SearchView, a search view library that no registry serves.
// Hidden until open(): then it covers its area with the shadow colour and shows, on a light card at the top,
// a back arrow, the search box and the suggestion list of its adapter. It reports typed text and a submitted
// query (keyboard search/enter) to the OnQueryTextListener and opening/closing to the OnOpenCloseListener.
// A tap on the back arrow or the shadow closes it. Only the light menu-item look exists, so setVersion,
// setVersionMargins, setTheme and setVoice(false) have nothing to change.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import search.SuggestionAdapter;

public class SearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    public interface OnOpenCloseListener {
        void onClose();

        void onOpen();
    }

    private final EditText editText;
    private final View divider;
    private final RecyclerView recyclerView;
    private OnQueryTextListener queryListener;
    private OnOpenCloseListener openCloseListener;
    private boolean open;
    private int animationDuration;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setOnClickListener(v -> close(true));

        ImageView back = new ImageView(context);
        back.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        back.setColorFilter(Color.DKGRAY);
        back.setPadding(dp(16), dp(16), dp(16), dp(16));
        back.setOnClickListener(v -> close(true));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setBackground(null);
        editText.setTextColor(Color.BLACK);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (queryListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                queryListener.onQueryTextSubmit(editText.getText().toString());
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (recyclerView.getAdapter() instanceof SuggestionAdapter)
                    ((SuggestionAdapter) recyclerView.getAdapter()).filter(s);
                if (queryListener != null) queryListener.onQueryTextChange(s.toString());
            }
        });

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(back);
        bar.addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        divider.setVisibility(GONE);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setClickable(true);
        card.addView(bar);
        card.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        card.addView(recyclerView);
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setVersion(int version) {
    }

    public void setVersionMargins(int versionMargins) {
    }

    public void setTheme(int theme, boolean tint) {
    }

    public void setVoice(boolean voice) {
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setTextSize(float sizeSp) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void setTypeface(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setDivider(boolean divider) {
        this.divider.setVisibility(divider ? VISIBLE : GONE);
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void setShadowColor(int color) {
        setBackgroundColor(color);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener listener) {
        openCloseListener = listener;
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void open(boolean animate) {
        open = true;
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(animate ? 0f : 1f);
        if (animate) animate().alpha(1f).setDuration(animationDuration);
        editText.requestFocus();
        keyboard().showSoftInput(editText, 0);
        if (openCloseListener != null) openCloseListener.onOpen();
    }

    public void close(boolean animate) {
        open = false;
        editText.setText("");
        keyboard().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        animate().cancel();
        if (animate) animate().alpha(0f).setDuration(animationDuration).withEndAction(() -> setVisibility(GONE));
        else setVisibility(GONE);
        if (openCloseListener != null) openCloseListener.onClose();
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
