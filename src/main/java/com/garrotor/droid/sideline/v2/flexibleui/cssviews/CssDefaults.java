/*
 * Captures a view's background and padding, plus the text colour, size, typeface and paint flags
 * of a text view or the colour filter of an image view, so that apply can put them back later. The
 * Css view classes build one in storeDefaults and call apply in applyDefaults, which removes what
 * earlier rules set before new ones are applied.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The look of a view before any rules were applied to it.
 */
class CssDefaults {

    private final Drawable background;
    private final int[] padding;
    private ColorStateList textColor;
    private float textSize;
    private Typeface typeface;
    private int paintFlags;
    private ColorFilter colorFilter;

    CssDefaults(View view) {
        // With a constant state, a new drawable is made from it, so the stored background is not
        // the instance the view keeps using; a null background, or one without constant state, is
        // stored as it is.
        background = view.getBackground() == null || view.getBackground().getConstantState() == null
                ? view.getBackground() : view.getBackground().getConstantState().newDrawable();
        padding = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            textColor = text.getTextColors();
            textSize = text.getTextSize();
            typeface = text.getTypeface();
            paintFlags = text.getPaintFlags();
        }
        if (view instanceof ImageView) {
            colorFilter = ((ImageView) view).getColorFilter();
        }
    }

    void apply(View view) {
        CssViewHelper.setBackgroundDrawable(view, background);
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(textColor);
            // getTextSize returns pixels, so the size is restored in px units; restoring it in sp
            // or dp would scale it a second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            text.setTypeface(typeface);
            text.setPaintFlags(paintFlags);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(colorFilter);
        }
    }
}
