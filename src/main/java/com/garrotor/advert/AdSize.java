package com.garrotor.advert;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Locale;

import com.garrotor.advert.internal.Utils;

/**
 * Inline ad sizes in dp. A banner is as wide as its parent (-1, MATCH_PARENT).
 */
public enum AdSize {
    BANNER(ViewGroup.LayoutParams.MATCH_PARENT, 50, "320x50"),
    TABLET_BANNER(728, 90, "728x90"),
    MEDIUM_RECTANGLE(300, 250, "300x250");

    private final int width;
    private final int height;
    private final String requestValue;

    AdSize(int width, int height, String requestValue) {
        this.width = width;
        this.height = height;
        this.requestValue = requestValue;
    }

    /**
     * The names ("banner", ...), in the order of values(), for the layout attribute ad_size.
     */
    public static String[] getNames() {
        AdSize[] sizes = values();
        String[] names = new String[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            names[i] = sizes[i].name().toLowerCase(Locale.US);
        }
        return names;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return width < 0 ? width : Utils.pixFromDip(context, width);
    }

    public int getHeightInPixels(Context context) {
        return height < 0 ? height : Utils.pixFromDip(context, height);
    }

    public String getAdRequestValue() {
        return requestValue;
    }
}
