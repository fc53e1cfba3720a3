// Stand-in for com.sinarostami.expandabletextview.ExpandableTextView, a library that no registry serves.
// A TextView that starts collapsed to the android:maxLines its layout gives (2 if none) and toggles between
// that and its full text.
package com.sinarostami.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandableTextView extends TextView {

    private final int collapsedLines;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int lines = getMaxLines();
        collapsedLines = lines < 0 || lines == Integer.MAX_VALUE ? 2 : lines;
        setMaxLines(collapsedLines);
    }

    public void toggle() {
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);
    }
}
