package com.garrotor.droid.sideline.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The article page's scroll view: tells its listener of scrolls and size changes, so the inline ad
 * handler can follow the ad slot.
 */
public class DetailsScrollView extends ScrollView {

    public interface OnDetailsScrollViewListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);

        void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldW, int oldH);
    }

    private OnDetailsScrollViewListener listener;

    public DetailsScrollView(Context context) {
        super(context);
    }

    public DetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDetailsScrollViewListener(OnDetailsScrollViewListener listener) {
        this.listener = listener;
        if (listener != null) { // attached after layout: hand on the size it missed
            listener.onScrollViewSizeChanged(this, getWidth(), getHeight(), 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrollChanged(x, y, oldX, oldY);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (listener != null) {
            listener.onScrollViewSizeChanged(this, w, h, oldW, oldH);
        }
    }
}
