/*
 * A single-line search field that draws a search icon on the left and shows a clear icon on the
 * right only while it holds text. Each constructor calls init after the superclass has read the
 * XML attributes, so the background, text style and icons set there replace any given in layout.
 * The touch and text listeners share the two icon drawables created in init. Pressing Done and
 * each text change are forwarded to the optional OnQueryTextListener, and text longer than
 * MAX_LENGTH is cut back.
 */
package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;

public class WDTSearchView extends EditText {

    private static final int DEFAULT_BACKGROUND_DRAWABLE = R.drawable.wdt_search_view_background;
    /**
     * ARGB colours used as SRC_ATOP tints, which keep each icon's shape but replace its colour.
     */
    private static final int DEFAULT_SEARCH_ICON_COLOR = 0xff888888;
    private static final int DEFAULT_CLEAR_BUTTON_COLOR = 0xffCCCCCC;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_SIZE = 20; //sp
    private static final int SEARCH_ICON_SIZE = 20; //dp
    private static final int CLEAR_ICON_SIZE = 20; //dp
    /**
     * Enforced in afterTextChanged by truncating the text, not by an input filter, so typing or
     * pasting past it is trimmed after the fact.
     */
    private static final int MAX_LENGTH = 100;

    /**
     * Stays null until setOnQueryTextListener is called; every callback checks for null first.
     */
    private OnQueryTextListener onQueryTextListener;

    public WDTSearchView(Context context) {
        super(context);
        init();
    }

    public WDTSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDTSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets the listener for search events. If a listener is set it will trigger an event when the
     * user presses enter or the text changes (including when the search text is cleared).
     *
     * @param listener to trigger when events happen
     */
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        // Replaces any earlier listener; passing null stops all query callbacks.
        onQueryTextListener = listener;
    }

    /**
     * Initialize the style and listeners for the view
     */
    @SuppressWarnings("deprecation")
    private void init() {
        // The deprecated setBackgroundDrawable is used below Jelly Bean, the theme-aware
        // getDrawable from Lollipop on, and the third branch covers the versions between.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackgroundDrawable(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.setBackground(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE, getContext().getTheme()));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            this.setBackground(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE));
        }

        this.setSingleLine();
        this.setTextColor(DEFAULT_TEXT_COLOR);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        // Makes the soft keyboard show a Done key, whose action reaches the editor action listener
        // below.
        this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextSubmit(v.getText().toString());
                }
                // Returning false leaves the action unconsumed, so TextView still applies its
                // default handling.
                return false;
            }
        });

        Drawable closeIcon;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            closeIcon = getResources().getDrawable(R.drawable.pp_ic_tab_nothanks_unselected, getContext().getTheme());
        } else {
            closeIcon = getResources().getDrawable(R.drawable.pp_ic_tab_nothanks_unselected);
        }
        if (closeIcon != null) closeIcon.setColorFilter(DEFAULT_CLEAR_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);

        Drawable searchIcon;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            searchIcon = getResources().getDrawable(R.drawable.ic_header_search, getContext().getTheme());
        } else {
            searchIcon = getResources().getDrawable(R.drawable.ic_header_search);
        }
        if (searchIcon != null) searchIcon.setColorFilter(DEFAULT_SEARCH_ICON_COLOR, PorterDuff.Mode.SRC_ATOP);

        // applyDimension converts dp to pixels and the cast truncates, for example 20dp at density
        // 1.5 gives 30 px.
        int searchIconPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEARCH_ICON_SIZE, getResources().getDisplayMetrics());
        int clearIconPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CLEAR_ICON_SIZE, getResources().getDisplayMetrics());
        // setCompoundDrawables draws each drawable with the bounds it already has, so the bounds
        // must be set first.
        searchIcon.setBounds(0, 0, searchIconPx, searchIconPx);
        closeIcon.setBounds(0, 0, clearIconPx, clearIconPx);

        // The clear icon starts hidden because the field is empty at this point.
        this.setCompoundDrawables(searchIcon, null, null, null);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right drawable, so taps are only checked while the clear icon is
                // showing.
                if (getCompoundDrawables()[2] != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The hit area uses the icon's intrinsic width, not its 20dp bounds; for
                        // example, with width 600, right padding 20 and intrinsic width 48, any
                        // lift past x = 532 clears.
                        if (event.getX() > getWidth() - getPaddingRight() - closeIcon.getIntrinsicWidth()) {
                            // Clearing fires the text watcher, which hides the clear icon and
                            // sends "" to onQueryTextChange.
                            setText("");
                            setCompoundDrawables(searchIcon, null, null, null);
                        }
                    }
                }
                // Returning false lets EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the view's current text, which at this point already holds the change.
                Drawable rightIcon = (WDTSearchView.this.getText().length() == 0) ? null : closeIcon;
                setCompoundDrawables(searchIcon, null, rightIcon, null);

                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText re-enters this watcher, but the second pass sees exactly 100 characters
                // and stops. For example, pasting 150 characters keeps the first 100 and the
                // listener is told of both the long text and the trimmed one.
                if (editable != null && editable.length() > MAX_LENGTH) {
                    WDTSearchView.this.setText(editable.subSequence(0, MAX_LENGTH));
                    // Moves the cursor to the end of the trimmed text.
                    WDTSearchView.this.setSelection(MAX_LENGTH);
                }
            }
        });
    }

    /**
     * Listener class to alert your app of searching events
     */
    public interface OnQueryTextListener {
        /**
         * If a listener is set it will trigger when Enter is pressed on soft keyboard
         *
         * @param query text in the view
         */
        void onQueryTextSubmit(String query);

        /**
         * If a listener is set it will trigger when text change in search view
         *
         * @param newText changed text
         */
        void onQueryTextChange(String newText);
    }
}
