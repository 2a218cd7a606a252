/*
 * Applies CSSRules to Android views and builds the attribute maps that are matched against a
 * stylesheet. applyRules sets background colour and padding on any view, then text colour, size,
 * typeface and paint flags on text views, or a colour tint on image views.
 * setOverlayGravityAndSize builds rules for an overlay name and turns its size and gravity into
 * stub layout params. Sizes from rules are read as dp and turned into pixels by dip.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.common.StaticTextView;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;
import com.garrotor.droid.sideline.v2.flexibleui.Padding;
import com.garrotor.droid.sideline.v2.flexibleui.TextDecoration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Applies CSS rules to views and builds the attributes that a stylesheet's attribute filters test.
 */
public class CssViewHelper {

    /**
     * Section attributes: "section" (the block's name), "section-id" and "section-type"; empty for
     * no block.
     */
    public static Map<String, String> createCSSAttributes(DisplayBlock section) {
        Map<String, String> attributes = new HashMap<>();
        // With no block the map stays empty, so no section filter can match.
        if (section != null) {
            putIfSet(attributes, "section", section.getName());
            // The id is always added, unlike the name and type, which are left out when null.
            attributes.put("section-id", String.valueOf(section.getId()));
            putIfSet(attributes, "section-type", section.getType());
        }
        return attributes;
    }

    /**
     * Menu attributes: "folder", "item-id", and "selected" ("true" when the item is the selected
     * one). Also used as (screen, page tag, null).
     */
    public static Map<String, String> createCSSAttributes(String folder, String itemId, String selectedItemId) {
        Map<String, String> attributes = new HashMap<>();
        putIfSet(attributes, "folder", folder);
        putIfSet(attributes, "item-id", itemId);
        // With no selection the "selected" key is absent; otherwise e.g. item "a" with selection
        // "a" gets "true" and item "b" gets "false".
        if (selectedItemId != null) {
            attributes.put("selected", String.valueOf(selectedItemId.equals(itemId)));
        }
        return attributes;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyStaticTextViewRules(StaticTextView view, CSSRules rules) {
        if (view == null || rules == null) {
            return;
        }
        applyViewRules(view, rules);
        if (rules.getColor() != null) {
            view.setTextColor(rules.getColor());
        }
        if (rules.getFontSize() != null) {
            // The dp size is turned into pixels here before it is passed on.
            view.setTextSize(dip(rules.getFontSize(), view.getContext()));
        }
        // typeface and paintFlags return the current values when the rules set no font or
        // decoration, so these calls are harmless then.
        view.setTypeface(typeface(view.getContext(), rules, view.getTypeface()));
        view.setPaintFlags(paintFlags(rules, view.getPaintFlags()));
    }

    /**
     * The overlay (e.g. "video-overlay") is looked up as a view under the builder's path. Its
     * "gravity" (e.g. "center", "bottom right") places the stub and its "size" (dp) sizes it.
     */
    public static void setOverlayGravityAndSize(CSSRules.Builder builder, ViewStub stub, String overlay) {
        if (stub == null) {
            return;
        }
        // The overlay is added to the builder only to build its rules; removeLast is called
        // straight after, before any other use of the builder.
        CSSRules rules = builder.addView(overlay).build(false);
        builder.removeLast();
        ViewGroup.LayoutParams params = stub.getLayoutParams();
        String size = rules.getProperty("size");
        if (params != null && size != null) {
            try {
                // Any "px" suffix is stripped and the number is still read as dp, then rounded
                // into a square: "24px" at density 2 gives 48 by 48 pixels. A non-number leaves
                // the size as it was.
                params.width = params.height = Math.round(dip(Float.parseFloat(size.replace("px", "").trim()), stub.getContext()));
            } catch (NumberFormatException e) {
                Logger.logDebug("CSS overlay size not a number: " + size);
            }
        }
        String gravityText = rules.getProperty("gravity");
        if (params != null && gravityText != null) {
            int gravity = gravity(gravityText);
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = gravity;
            } else if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).gravity = gravity;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) params;
                // RelativeLayout params have no gravity field, so the gravity is split into its
                // vertical and horizontal parts and turned into parent-alignment rules; "bottom
                // right" sets ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT.
                int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                // Passing 0 removes a rule, so each line also clears a placement left by an
                // earlier call on the same stub.
                relative.addRule(RelativeLayout.CENTER_VERTICAL, vertical == Gravity.CENTER_VERTICAL ? RelativeLayout.TRUE : 0);
                relative.addRule(RelativeLayout.ALIGN_PARENT_TOP, vertical == Gravity.TOP ? RelativeLayout.TRUE : 0);
                relative.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, vertical == Gravity.BOTTOM ? RelativeLayout.TRUE : 0);
                relative.addRule(RelativeLayout.CENTER_HORIZONTAL, horizontal == Gravity.CENTER_HORIZONTAL ? RelativeLayout.TRUE : 0);
                relative.addRule(RelativeLayout.ALIGN_PARENT_LEFT, horizontal == Gravity.LEFT ? RelativeLayout.TRUE : 0);
                relative.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, horizontal == Gravity.RIGHT ? RelativeLayout.TRUE : 0);
            }
        }
        stub.setLayoutParams(params);
    }

    /**
     * The element named by the layout attributes cssKind and cssClass, or null.
     */
    static CSSElement readElement(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        // The TypedArray is recycled in the finally block, so it is given back even when reading a
        // value throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CssView);
        try {
            String kind = a.getString(R.styleable.CssView_cssKind);
            // No cssKind means no element, even when cssClass is set.
            return kind == null ? null : CSSElement.createWithClass(kind, a.getString(R.styleable.CssView_cssClass));
        } finally {
            a.recycle();
        }
    }

    /**
     * background-color and padding for any view; color, font and text decoration for text; color
     * tints an image.
     */
    static void applyRules(View view, CSSRules rules) {
        if (rules == null) {
            return;
        }
        applyViewRules(view, rules);
        Integer color = rules.getColor();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (color != null) {
                text.setTextColor(color);
            }
            if (rules.getFontSize() != null) {
                // The size is given in dp units, so TextView scales it by the screen density
                // itself.
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, rules.getFontSize());
            }
            text.setTypeface(typeface(view.getContext(), rules, text.getTypeface()));
            text.setPaintFlags(paintFlags(rules, text.getPaintFlags()));
        } else if (view instanceof ImageView && color != null) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static void applyViewRules(View view, CSSRules rules) {
        Integer background = rules.getBackgroundColor();
        if (background != null) {
            // This replaces the background drawable with a plain colour, which is why CssDefaults
            // keeps its own copy of the original background.
            view.setBackgroundColor(background);
        }
        Padding padding = rules.getPadding();
        if (padding != null) {
            Context context = view.getContext();
            // Each side is converted from dp and rounded: 8 dp at density 1.5 becomes 12 pixels.
            view.setPadding(Math.round(dip(padding.left, context)), Math.round(dip(padding.top, context)),
                    Math.round(dip(padding.right, context)), Math.round(dip(padding.bottom, context)));
        }
    }

    /**
     * A font file under assets/fonts, else a font family, in the weight and style the rules give.
     */
    private static Typeface typeface(Context context, CSSRules rules, Typeface current) {
        String weight = rules.getWebFontWeight();
        String style = rules.getWebFontStyle();
        // With no font rule at all the view keeps its typeface unchanged.
        if (rules.getFont() == null && rules.getFontFamily() == null && weight == null && style == null) {
            return current;
        }
        // The new style starts from the current one, so a rule that sets only the weight keeps an
        // existing italic.
        int textStyle = current != null ? current.getStyle() : Typeface.NORMAL;
        if (weight != null) {
            // "bold", "bolder" and "600" to "900" set bold; any other value, such as "normal" or
            // "500", clears it.
            boolean bold = weight.equals("bold") || weight.equals("bolder") || weight.matches("[6-9]00");
            textStyle = bold ? textStyle | Typeface.BOLD : textStyle & ~Typeface.BOLD;
        }
        if (style != null) {
            textStyle = style.equals("italic") || style.equals("oblique")
                    ? textStyle | Typeface.ITALIC : textStyle & ~Typeface.ITALIC;
        }
        Typeface base = current;
        if (rules.getFont() != null) {
            // A missing or unreadable asset throws at runtime; it is logged and the current
            // typeface stays the base.
            try {
                base = Typeface.createFromAsset(context.getAssets(), "fonts/" + rules.getFont());
            } catch (RuntimeException e) {
                Logger.logDebug("CSS font not found: " + rules.getFont());
            }
        } else if (rules.getFontFamily() != null) {
            // Quotes are removed and only the first family is used: "'Roboto Condensed',
            // sans-serif" becomes "Roboto Condensed".
            base = Typeface.create(rules.getFontFamily().replaceAll("[\"']", "").split(",")[0].trim(), Typeface.NORMAL);
        }
        return Typeface.create(base, textStyle);
    }

    private static int paintFlags(CSSRules rules, int flags) {
        TextDecoration decoration = rules.getTextDecoration();
        if (decoration == null) {
            return flags;
        }
        // Both flags are cleared first, so each decoration value replaces an earlier one; NONE and
        // OVERLINE leave neither flag set.
        flags &= ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        if (decoration == TextDecoration.UNDERLINE) {
            flags |= Paint.UNDERLINE_TEXT_FLAG;
        } else if (decoration == TextDecoration.LINE_THROUGH) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        }
        return flags;
    }

    private static int gravity(String text) {
        int gravity = 0;
        // Words are split on spaces or '|', so "Bottom|Right" and "bottom right" give the same
        // value; unknown words are skipped.
        for (String part : text.toLowerCase(Locale.US).split("[\\s|]+")) {
            switch (part) {
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
                case "left": gravity |= Gravity.LEFT; break;
                case "right": gravity |= Gravity.RIGHT; break;
                case "center": gravity |= Gravity.CENTER; break;
                default: break;
            }
        }
        // When no word is recognised the overlay is centred.
        return gravity == 0 ? Gravity.CENTER : gravity;
    }

    private static float dip(float value, Context context) {
        // Multiplies the dp value by the screen density to give pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Null values are left out, so an attribute filter sees the attribute as absent rather than a
     * "null" string.
     */
    private static void putIfSet(Map<String, String> attributes, String name, String value) {
        if (value != null) {
            attributes.put(name, value);
        }
    }
}
