// Stand-in for com.sinarostami.materialratingbar.MaterialRatingBar, a rating bar library that no registry serves.
// The platform RatingBar already holds the rating the user sets and reports it through getRating().
package com.sinarostami.materialratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class MaterialRatingBar extends RatingBar {

    public MaterialRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
