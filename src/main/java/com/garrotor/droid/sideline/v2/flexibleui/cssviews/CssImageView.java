/*
 * An ImageView whose element comes from layout attributes or setElement; CssViewHelper applies its
 * rules, and storeDefaults and applyDefaults save and restore its unstyled look, including the
 * colour filter that a colour rule sets.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * An ImageView styled by the stylesheet; a colour tints the image.
 */
public class CssImageView extends ImageView implements CssViewImpl {

    private CSSElement element;
    private CssDefaults defaults;

    public CssImageView(Context context) {
        super(context);
    }

    public CssImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view built in code has no attributes and keeps a null element until setElement is
        // called.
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
        CssViewHelper.applyRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        if (defaults != null) {
            // Restoring puts back the stored colour filter, so a tint from earlier rules is
            // removed; nothing happens before storeDefaults.
            defaults.apply(this);
        }
    }

    @Override
    public void storeDefaults() {
        defaults = new CssDefaults(this);
    }
}
