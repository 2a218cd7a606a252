package com.garrotor.droid.sideline.v2.flexibleui;

import android.graphics.Color;

import java.util.Locale;

/**
 * Reads and writes CSS colours: #rgb, #rrggbb, #aarrggbb, rgb(r, g, b), rgba(r, g, b, a) and
 * colour names.
 */
public class ColorHelper {

    public static int getColor(String value, int defaultColor) {
        Integer color = parse(value);
        return color != null ? color : defaultColor;
    }

    /**
     * Black or white, whichever reads better on the given colour.
     */
    public static int getOppositeColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 127 ? Color.BLACK : Color.WHITE;
    }

    /**
     * "#rrggbb" for an opaque colour, else "rgba(r,g,b,a)".
     */
    public static String getCssColorString(int color) {
        if (Color.alpha(color) == 255) {
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)", Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color) / 255f);
    }

    /**
     * The colour, or null when the value is not one.
     */
    static Integer parse(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.US);
        try {
            if (v.matches("#[0-9a-f]{3}")) {
                return Color.rgb(Integer.parseInt(v.substring(1, 2), 16) * 17,
                        Integer.parseInt(v.substring(2, 3), 16) * 17, Integer.parseInt(v.substring(3, 4), 16) * 17);
            }
            if (v.startsWith("rgb")) {
                String[] parts = v.replaceAll("^rgba?\\(|\\)$", "").split(",");
                int alpha = parts.length == 4 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                if (parts.length < 3 || parts.length > 4 || !v.endsWith(")")) {
                    return null;
                }
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
