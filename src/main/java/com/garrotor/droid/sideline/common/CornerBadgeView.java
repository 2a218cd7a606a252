/*
 * Draws a text label on a diagonal band that cuts across the view's top-left corner. The paints
 * start with the app's corner-badge colour resources and a bold, centred font of 10 dip;
 * applyCSSRules overrides only the values that the rules set. setText and applyCSSRules both
 * invalidate, so the next onDraw uses the new values, and an empty text draws nothing.
 */
package com.garrotor.droid.sideline.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * An inclined badge across the top left corner of a cell, e.g. the name of the block that
 * highlights the item. Its colours and font size come from the view.inclined-badge rules.
 */
public class CornerBadgeView extends View {

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each onDraw and reset before it is rebuilt.
     */
    private final Path band = new Path();
    private String text = "";

    public CornerBadgeView(Context context) {
        super(context);
        bandPaint.setColor(getResources().getColor(R.color.corner_badge_background));
        textPaint.setColor(getResources().getColor(R.color.corner_badge_text));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dip(10));
    }

    public void setText(String text) {
        // Null is stored as an empty string, so onDraw can call isEmpty without a null check.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void applyCSSRules(CSSRules rules) {
        if (rules == null) {
            return;
        }
        if (rules.getBackgroundColor() != null) {
            bandPaint.setColor(rules.getBackgroundColor());
        }
        if (rules.getColor() != null) {
            textPaint.setColor(rules.getColor());
        }
        if (rules.getFontSize() != null) {
            // The rules' font size is read as dip and converted to pixels.
            textPaint.setTextSize(dip(rules.getFontSize()));
        }
        invalidate();
    }

    /**
     * A band at 45 degrees whose width fits the text, cutting the corner.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }
        float bandHeight = textPaint.getTextSize() * 1.8f;
        // offset is where the band's inner edge meets each axis: half the text width plus the band
        // height, at least 24 dip, divided by the square root of two. At density 1, text 60 px
        // wide at 20 px gives a band height of 36, so offset = 66 / 1.4142 ≈ 46.7.
        float offset = Math.max(textPaint.measureText(text) / 2f + bandHeight, dip(24)) / 1.4142f;
        // The outer edge sits bandHeight further out measured across the band, which is bandHeight
        // × 1.4142 along each axis: 46.7 + 50.9 ≈ 97.6 in the example.
        float outer = offset + bandHeight * 1.4142f;
        band.reset();
        band.moveTo(0, offset);
        band.lineTo(offset, 0);
        band.lineTo(outer, 0);
        band.lineTo(0, outer);
        band.close();
        canvas.drawPath(band, bandPaint);
        // middle is where the band's centre line crosses each axis (≈ 72.2 in the example). The
        // point (middle/2, middle/2) is the band's centre, and the canvas is rotated around it so
        // the text runs along the band.
        float middle = (offset + outer) / 2f;
        canvas.save();
        canvas.rotate(-45, middle / 2f, middle / 2f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Shifting the baseline by minus half of ascent plus descent (ascent is negative) centres
        // the glyphs vertically on that point.
        canvas.drawText(text, middle / 2f, middle / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
        canvas.restore();
    }

    private float dip(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
