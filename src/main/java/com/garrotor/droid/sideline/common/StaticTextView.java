/*
 * Draws a string through one cached StaticLayout rather than a TextView. Setters change the text
 * or the paint and call relayout, which drops the cached layout. onMeasure builds a layout for the
 * width inside the padding to get the height, and onDraw reuses it while the width still matches.
 * Because layoutFor rebuilds lazily, any change that affects text metrics must go through
 * relayout, or the old layout keeps being drawn.
 */
package com.garrotor.droid.sideline.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A light text view for list cells: lays its text out once per width with a StaticLayout and
 * draws it. Styled through CssViewHelper.
 */
public class StaticTextView extends View {

    /**
     * Every layout built here draws with this same paint, so colour and flag changes only need
     * invalidate to show on the next draw.
     */
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Layout for the last width asked for. It is null after any text, size or typeface change
     * until layoutFor rebuilds it.
     */
    private StaticLayout layout;

    public StaticTextView(Context context) {
        this(context, null);
    }

    public StaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public void setText(CharSequence text) {
        // Null becomes the empty string, so layoutFor can always call text.length().
        this.text = text == null ? "" : text;
        relayout();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Size in px.
     */
    public void setTextSize(float size) {
        paint.setTextSize(size);
        relayout();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        relayout();
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setPaintFlags(int flags) {
        paint.setFlags(flags);
        invalidate();
    }

    public int getPaintFlags() {
        return paint.getFlags();
    }

    /**
     * Dropping the layout makes layoutFor rebuild it. requestLayout gets the height measured again
     * for the new text or metrics, and invalidate redraws.
     */
    private void relayout() {
        layout = null;
        requestLayout();
        invalidate();
    }

    private StaticLayout layoutFor(int width) {
        // Rebuilds only when there is no layout or the width differs. A layout built at 300 px is
        // reused for 300 and replaced at 280. The builder is used from API 23 on; earlier versions
        // use the constructor with no extra line spacing.
        if (layout == null || layout.getWidth() != width) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
            } else {
                layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            }
        }
        return layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the view asks for the single-line width of its text plus padding.
        // For example, text 120.3 px wide with 8 px padding on each side gives ceil 121 + 16 =
        // 137.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + getPaddingLeft() + getPaddingRight();
        }
        // Clamped at 0, so padding wider than the view never gives a negative layout width.
        int textWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int height = layoutFor(textWidth).getHeight() + getPaddingTop() + getPaddingBottom();
        // The height is the laid-out text plus vertical padding, fitted to the parent's spec by
        // resolveSize. The width is used as measured above.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is applied by shifting the canvas, because the layout draws from its own origin.
        // save and restore keep the shift from reaching later drawing.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        layoutFor(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight())).draw(canvas);
        canvas.restore();
    }
}
