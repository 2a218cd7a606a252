package com.garrotor.droid.sideline.v2.flexibleui;

import com.garrotor.capi.DisplayBlock;

/**
 * Gives a PatternViewsHandler the layout of each section.
 */
public interface PatternViewsHandlerAdapter {

    LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock);

    LayoutSpecs getDefaultLayoutSpecs();
}
