/*
 * A square 50 dp clickable view. A FrameLayout parent places it by gravity derived from an MRAID
 * close position. calculateSelfPosition computes the same placement in dp without layout. onDraw
 * paints the default indicator only while showDefaultIndicator is true, and
 * setShowDefaultIndicator toggles it and redraws.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.mraidtypes.ResizeProperties.CustomClosePosition;

/**
 * The 50 dp close region of an expanded or resized ad, placed in one of the MRAID close
 * positions of its frame. It draws a white X on a dark circle unless the creative draws its own.
 */
public class CloseControl extends android.view.View {
    private static final int SIZE_DP = 50;
    private final CustomClosePosition position;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showDefaultIndicator;

    public CloseControl(Context context, CustomClosePosition position, OnClickListener listener, boolean showDefaultIndicator) {
        super(context);
        // A null position falls back to top-right.
        this.position = position == null ? CustomClosePosition.TOP_RIGHT : position;
        this.showDefaultIndicator = showDefaultIndicator;
        setOnClickListener(listener);
        setContentDescription("Close");
        // The dp size is converted to pixels for the layout params. The gravity only takes effect
        // when the parent is a FrameLayout.
        int size = Utils.pixFromDip(context, SIZE_DP);
        setLayoutParams(new FrameLayout.LayoutParams(size, size, gravity()));
    }

    private int gravity() {
        switch (position) {
            case TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case CENTER:
                return Gravity.CENTER;
            case BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case TOP_CENTER:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case BOTTOM_CENTER:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // TOP_RIGHT and any other unlisted position end up here.
            default:
                return Gravity.TOP | Gravity.RIGHT;
        }
    }

    /**
     * Top-left corner, in dp, of this control inside an ad of w x h dp.
     */
    public Point calculateSelfPosition(int w, int h) {
        int gravity = gravity();
        // w and h must be in dp, because the control's own size here is SIZE_DP, not pixels. For
        // example, TOP_CENTER in a 320x480 ad gives x = (320 - 50) / 2 = 135 and y = 0.
        // BOTTOM_RIGHT gives (270, 430).
        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? 0
                : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? w - SIZE_DP : (w - SIZE_DP) / 2;
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0
                : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h - SIZE_DP : (h - SIZE_DP) / 2;
        return new Point(x, y);
    }

    public int getControlWidthDP() {
        return SIZE_DP;
    }

    public int getControlHeightDP() {
        return SIZE_DP;
    }

    public void setShowDefaultIndicator(boolean show) {
        showDefaultIndicator = show;
        // invalidate makes onDraw run again with the new flag.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showDefaultIndicator) {
            return;
        }
        // The circle's radius is a third of the width. At density 2 the view is 100 px wide, so r
        // ≈ 33.3 px and each arm of the X reaches r / 2 ≈ 16.7 px from the centre.
        float c = getWidth() / 2f;
        float r = getWidth() / 3f;
        paint.setStyle(Paint.Style.FILL);
        // Alpha 0xB0 is 176 of 255, so the circle is about 69% opaque black.
        paint.setColor(0xB0000000);
        canvas.drawCircle(c, getHeight() / 2f, r, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Utils.pixFromDip(getContext(), 3));
        float d = r / 2f;
        canvas.drawLine(c - d, getHeight() / 2f - d, c + d, getHeight() / 2f + d, paint);
        canvas.drawLine(c - d, getHeight() / 2f + d, c + d, getHeight() / 2f - d, paint);
    }
}
