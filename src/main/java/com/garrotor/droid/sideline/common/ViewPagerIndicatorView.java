/*
 * Draws a page indicator for a pager: a centered row of small circles, one per item, with the
 * current one larger and in the selected color, or a single "N of M" text label when there are too
 * many items to fit. Callers first call initialize, which picks the mode from the available width,
 * builds the children and applies colors from the flexible UI handler over the resource defaults.
 * After that, selectIndicator is called on each page change and updates either the label text or
 * the selection state of every circle. The text view field doubles as the mode flag.
 */
package com.garrotor.droid.sideline.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;

public class ViewPagerIndicatorView extends LinearLayout{

    /**
     * Number of pages; it bounds selectIndicator and sets how many circles are built.
     */
    private int itemCount;
    private static final int INDICATOR_MARGIN_DP = 8;
    /**
     * Gap in pixels after each circle except the last, derived from INDICATOR_MARGIN_DP.
     */
    private int indicatorMarginPix;
    /**
     * Non-null only in text mode; selectIndicator uses it to choose between updating the label and
     * updating the circles.
     */
    private CssTextView indicatorTextView;

    public ViewPagerIndicatorView(Context context) {
        super(context);
    }

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width parameter is the available pixel width used to choose the mode, and initPosition
     * is the circle shown selected at start; text mode ignores initPosition.
     */
    public void initialize(Context context, int itemCount, int width, int initPosition) {

        setGravity(Gravity.CENTER);
        this.itemCount = itemCount;
        int bgColor = getResources().getColor(R.color.appv3_article_media_indicator_background);
        Integer colorCss = VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingBackgroundColor();
        // A color from the flexible UI handler, when present, overrides the resource default.
        if (colorCss != null) bgColor = colorCss;
        setBackgroundColor(bgColor);
        indicatorMarginPix = VerveUtils.pixFromDip(INDICATOR_MARGIN_DP, context);


        // Circles are measured at the selected diameter, so the fit test covers the largest state.
        // For example, width 500px, iconSize 20px and margin 16px give (400 + 20) / 36 = 11.67,
        // truncated to 11 circles.
        final int iconSize = VerveUtils.pixFromDip(IndicatorCircleView.SELECTED_SIZE, context);
        // Number of indicators that fit into 80% of the available width
        int maxItems = (int)((width*.8f + iconSize) / (indicatorMarginPix+iconSize));

        boolean showText = false;
        // In the example above, 12 items exceed 11, so the text label is used.
        if (this.itemCount > maxItems) {
            showText = true;
        }

        if (showText) {
            // The label starts empty, because its text is only set by selectIndicator.
            initTextView(context);
        } else {
            initIndicators(context, initPosition);
        }

        requestLayout();
        invalidate();
    }

    private void initTextView(final Context context) {
        indicatorTextView = new CssTextView(context);
        indicatorTextView.setElement(CSSElement.createWithClass("label", "paging"));
        int fontSize = getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_font_size);
        indicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        indicatorTextView.setGravity(Gravity.CENTER);
        int textColor = getResources().getColor(R.color.appv3_article_media_indicator_text_color);
        indicatorTextView.setTextColor(textColor);
        // CSS text rules are applied after the resource color and size, so they can replace them.
        indicatorTextView.applyCSSRules(VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingTextRules());

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(indicatorTextView, lp);
    }

    private void initIndicators(final Context context, int initPosition) {
        Resources res = getResources();

        for (int i = 0; i < itemCount; i++) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;

            IndicatorCircleView indicatorView = new IndicatorCircleView(context);
            // initialize stores the colors and any CSS overrides, but the paint only takes them up
            // in the setSelected call that follows, so this order must be kept.
            indicatorView.initialize(res.getColor(R.color.appv3_article_media_indicator_unselected_color), res.getColor(R.color.appv3_article_media_indicator_selected_color));
            indicatorView.setSelected(i == initPosition);
            // Leaving no margin after the last circle keeps the row centered on the visible
            // circles.
            if (i < itemCount -1) {
                lp.rightMargin = indicatorMarginPix;
            }
            addView(indicatorView, lp);
        }
    }

    public void selectIndicator(int pos) {
        // Positions are zero-based, and a pos of itemCount or more throws.
        if (pos >= itemCount) {
            throw new IndexOutOfBoundsException("ViewPager Indicator");
        }

        if (indicatorTextView != null) {
            // Shows the position one-based: pos 2 with 5 items gives "3 of 5".
            indicatorTextView.setText(String.format("%d of %d", pos + 1, itemCount));
        } else {
            handleIndicatorSelection (pos);
        }
    }

    private void handleIndicatorSelection (int pos) {
        final int childCount = getChildCount();
        // Every child is cast to IndicatorCircleView, which holds because circle mode adds no
        // other children.
        for (int i = 0; i < childCount; i++) {
            IndicatorCircleView indicatorView = (IndicatorCircleView)getChildAt(i);
            indicatorView.setSelected(i == pos);
        }
    }

    /**
     * A circle drawn inside a square box of the selected size; selecting it switches its diameter
     * and paint color.
     */
    private class IndicatorCircleView extends View {

        private int selectedColor = 0;
        /**
         * Defaults that initialize replaces.
         */
        private int unselectedColor = 0x00FFFFFF;

        private static final int SELECTED_SIZE = 10;
        private static final int UNSELECTED_SIZE = 8;
        private int selectedSize;
        private int unselectedSize;
        Paint paint;
        /**
         * The circle's center on both axes, at half the box side.
         */
        int center;
        /**
         * Holds a diameter, not a radius; onDraw halves it.
         */
        int radius;

        public IndicatorCircleView(Context context) {
            super(context);
            initSizes(context);
            initView(false);
        }

        public IndicatorCircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initSizes(context);
            initView(false);
        }

        public void initialize(int unselectedColor, int selectedColor) {
            this.unselectedColor = unselectedColor;
            this.selectedColor = selectedColor;
            initCss ();
        }

        /**
         * CSS colors replace the given colors each time this runs, and initView calls it too, so
         * the overrides are reapplied on every selection change.
         */
        private void initCss() {
            Integer colorCss = VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingSelectedColor();
            if (colorCss != null) selectedColor = colorCss;
            colorCss = VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingUnselectedColor();
            if (colorCss != null) unselectedColor = colorCss;
        }

        private void initSizes(Context context) {
            selectedSize = VerveUtils.pixFromDip(SELECTED_SIZE, context);
            unselectedSize = VerveUtils.pixFromDip(UNSELECTED_SIZE, context);
            // For example, selectedSize 20px gives center 10, so a selected circle fills the box
            // and an unselected 16px circle sits inside it with 2px of space around.
            center = selectedSize / 2;
        }

        @Override
        public void setSelected(boolean selected) {
            initView(selected);
        }

        /**
         * Reuses one Paint and sets the diameter and color for the state, then asks for a relayout
         * and a redraw.
         */
        private void initView (boolean selected) {

            initCss();

            if (paint == null) {
                paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAntiAlias(true);
            }

            if (selected) {
                radius = selectedSize;
                paint.setColor(selectedColor);
            } else {
                radius = unselectedSize;
                paint.setColor(unselectedColor);
            }

            requestLayout();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);
            // The radius field holds the diameter, so it is halved here.
            canvas.drawCircle(center, center, radius / 2, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The box is always the selected size whatever specs the parent passes, so switching
            // the selection never changes the row's layout.
            setMeasuredDimension(this.selectedSize, selectedSize);
        }
    }
}
