package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * A view styled by the stylesheet. Its element comes from the layout attributes cssKind and
 * cssClass (e.g. app:cssKind="label" app:cssClass="title") or from setElement.
 */
public interface CssViewImpl {

    /**
     * Applies the colours, padding, font and text decoration the rules set; null does nothing.
     */
    void applyCSSRules(CSSRules rules);

    /**
     * Restores the look saved by storeDefaults, so a reused view loses earlier rules.
     */
    void applyDefaults();

    void storeDefaults();
}
