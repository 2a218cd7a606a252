/*
 * Maps the CSS text-decoration keywords to constants; CssViewHelper turns UNDERLINE and
 * LINE_THROUGH into the text paint flags.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

/**
 * The CSS text-decoration values.
 */
public enum TextDecoration {
    NONE("none"), UNDERLINE("underline"), OVERLINE("overline"), LINE_THROUGH("line-through");

    private final String stringValue;

    TextDecoration(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    static TextDecoration fromStringValue(String value) {
        for (TextDecoration decoration : values()) {
            // Case and surrounding spaces are ignored, so " Underline " gives UNDERLINE; a null
            // value matches no constant and the method returns null.
            if (decoration.stringValue.equalsIgnoreCase(value == null ? null : value.trim())) {
                return decoration;
            }
        }
        return null;
    }
}
