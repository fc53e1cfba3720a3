/*
 * Builds the view tree that every subclass starts from: a vertical LinearLayout with a Toolbar on
 * top and a FrameLayout under it. Both views exist only after super.onCreate returns, and
 * subclasses reach them through the protected fields.
 */
package app.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base screen: a header (a toolbar with the activity title) above a content frame that
 * subclasses fill. A subclass that calls setContentView itself replaces both.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate has run; subclasses add their own views to this frame.
     */
    protected ViewGroup contentFrame;
    protected View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar header = new Toolbar(this);
        // The toolbar is not installed as the support action bar, so its title is copied from
        // getTitle once, here.
        header.setTitle(getTitle());
        headerView = header;
        contentFrame = new FrameLayout(this);
        root.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the frame take all the height that the wrap-content header
        // leaves.
        root.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }
}
