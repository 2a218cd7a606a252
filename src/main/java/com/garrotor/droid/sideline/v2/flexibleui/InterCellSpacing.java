package com.garrotor.droid.sideline.v2.flexibleui;

/**
 * The space between the cells of a list or grid, in dp.
 */
public class InterCellSpacing {

    private final int horizontal;
    private final int vertical;

    public InterCellSpacing(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getVertical() {
        return vertical;
    }
}
