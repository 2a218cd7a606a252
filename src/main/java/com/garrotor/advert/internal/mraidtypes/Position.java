/*
 * Immutable box whose toJson gives all four values as JSON: (10, 20, 320, 50) gives
 * {"x":10,"y":20,"width":320,"height":50}; toString returns the same text.
 */
package com.garrotor.advert.internal.mraidtypes;

/**
 * An MRAID position and size in dp.
 */
public class Position {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Position(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String toJson() {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"width\":" + width + ",\"height\":" + height + "}";
    }

    @Override
    public String toString() {
        return toJson();
    }
}
