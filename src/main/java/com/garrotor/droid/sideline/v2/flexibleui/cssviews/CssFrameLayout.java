/*
 * A FrameLayout that reads its CSS element from layout attributes, applies rules through
 * CssViewHelper, and can save its unstyled look with storeDefaults and restore it with
 * applyDefaults.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * A FrameLayout styled by the stylesheet.
 */
public class CssFrameLayout extends FrameLayout implements CssViewImpl {

    private CSSElement element;
    private CssDefaults defaults;

    public CssFrameLayout(Context context) {
        super(context);
    }

    public CssFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the inflation constructor reads an element; a layout built in code has a null
        // element and no setter to give it one.
        element = CssViewHelper.readElement(context, attrs);
    }

    public CSSElement getElement() {
        return element;
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        CssViewHelper.applyRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        // Before storeDefaults has run there is nothing to restore, so the call does nothing.
        if (defaults != null) {
            defaults.apply(this);
        }
    }

    @Override
    public void storeDefaults() {
        defaults = new CssDefaults(this);
    }
}
