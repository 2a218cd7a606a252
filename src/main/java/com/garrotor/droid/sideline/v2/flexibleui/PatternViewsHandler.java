package com.garrotor.droid.sideline.v2.flexibleui;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewHelper;

import java.util.Map;

/**
 * The layout patterns of the section on screen, whose items are T: the section's LayoutSpecs
 * and the CSS attributes the cells' lookups use.
 */
public class PatternViewsHandler<T> {

    private PatternViewsHandlerAdapter adapter;
    private Map<String, String> currentSectionCssAttrs;

    public void setAdapter(PatternViewsHandlerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * A handler with the same adapter and no section.
     */
    public PatternViewsHandler<T> duplicate() {
        PatternViewsHandler<T> copy = new PatternViewsHandler<>();
        copy.setAdapter(adapter);
        return copy;
    }

    /**
     * Makes section the current one: its layout comes from the adapter (the default layout when it
     * gives none) and its attributes are used by the cells' CSS lookups.
     */
    public LayoutSpecs setCurrentSection(DisplayBlock section) {
        currentSectionCssAttrs = CssViewHelper.createCSSAttributes(section);
        LayoutSpecs layoutSpecs = section != null ? adapter.getLayoutSpecs(section) : null;
        if (layoutSpecs == null) {
            layoutSpecs = adapter.getDefaultLayoutSpecs();
        }
        return layoutSpecs;
    }

    public Map<String, String> getCurrentSectionCssAttrs() {
        return currentSectionCssAttrs;
    }
}
