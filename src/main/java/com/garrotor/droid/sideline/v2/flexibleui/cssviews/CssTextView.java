/*
 * A TextView whose CSS element comes from layout attributes or setElement; CssViewHelper applies
 * colour, font size, typeface and text decoration, and storeDefaults and applyDefaults save and
 * restore its unstyled look.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * A TextView styled by the stylesheet.
 */
public class CssTextView extends TextView implements CssViewImpl {

    private CSSElement element;
    private CssDefaults defaults;

    public CssTextView(Context context) {
        super(context);
    }

    public CssTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        element = CssViewHelper.readElement(context, attrs);
    }

    public CSSElement getElement() {
        return element;
    }

    public void setElement(CSSElement element) {
        this.element = element;
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        // A font-size rule is set in dp units, while applyDefaults restores the size in px as read
        // from the view.
        CssViewHelper.applyRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        if (defaults != null) {
            // Nothing happens before storeDefaults has saved a look.
            defaults.apply(this);
        }
    }

    @Override
    public void storeDefaults() {
        defaults = new CssDefaults(this);
    }
}
