package com.garrotor.droid.sideline.ads;

import android.net.Uri;

import com.garrotor.capi.DisplayBlock;

/**
 * Helpers for the app's ads.
 */
public class VerveAdUtils {

    /**
     * The query an article's inline ad tag (vervetag.js) reads from its URL fragment: the block's
     * ad category and name.
     */
    public static String getInlineAdQuery(DisplayBlock displayBlock) {
        return "category=" + displayBlock.getAdCategoryId()
                + "&section=" + Uri.encode(displayBlock.getName() == null ? "" : displayBlock.getName());
    }
}
