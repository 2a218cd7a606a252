package com.garrotor.droid.sideline.ads;

import android.net.Uri;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;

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

    /**
     * The item annotation's "color" (e.g. "#CC0000"), or null.
     */
    public static String extractColorValue(JsObject annotation) {
        return annotation != null && annotation.has("color") ? annotation.optString("color") : null;
    }

    /**
     * The item annotation's "category" (e.g. "breaking_news"), or null.
     */
    public static String extractCategoryValue(JsObject annotation) {
        return annotation != null && annotation.has("category") ? annotation.optString("category") : null;
    }
}
