package com.garrotor.droid.sideline.v2.flexibleui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts half the inter-cell spacing on each side of every cell, so that neighbouring cells are a
 * whole spacing apart.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalHalf;
    private final int verticalHalf;

    public GridItemDecoration(int horizontalHalf, int verticalHalf) {
        this.horizontalHalf = horizontalHalf;
        this.verticalHalf = verticalHalf;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(horizontalHalf, verticalHalf, horizontalHalf, verticalHalf);
    }
}
