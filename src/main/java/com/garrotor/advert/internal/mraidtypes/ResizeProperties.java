package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative's mraid.setResizeProperties: size and offset in dp, where the close region goes,
 * and whether the ad may leave the screen.
 */
public class ResizeProperties {

    public enum CustomClosePosition {
        TOP_LEFT, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, BOTTOM_CENTER;

        /**
         * "top-right" and the like; anything else is TOP_RIGHT, the MRAID default.
         */
        static CustomClosePosition fromMraid(String value) {
            for (CustomClosePosition p : values()) {
                if (p.name().replace('_', '-').equalsIgnoreCase(value)) {
                    return p;
                }
            }
            return TOP_RIGHT;
        }
    }

    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;
    private final CustomClosePosition customClosePosition;
    private final boolean allowOffscreen;

    /**
     * Width and height are required; an object without them throws.
     */
    public ResizeProperties(JSONObject json) throws JSONException {
        width = json.getInt("width");
        height = json.getInt("height");
        offsetX = json.optInt("offsetX");
        offsetY = json.optInt("offsetY");
        customClosePosition = CustomClosePosition.fromMraid(json.optString("customClosePosition"));
        allowOffscreen = json.optBoolean("allowOffscreen", true);
    }

    public CustomClosePosition getCustomClosePosition() {
        return customClosePosition;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAllowOffscreen() {
        return allowOffscreen;
    }
}
