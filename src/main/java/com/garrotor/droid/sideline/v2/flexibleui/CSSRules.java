package com.garrotor.droid.sideline.v2.flexibleui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties that a stylesheet gives one element, typed. A getter returns null when the
 * property is not set or its value cannot be read.
 */
public class CSSRules {

    /**
     * Properties an element takes from its ancestors when it sets none itself.
     */
    private static final List<String> INHERITED = Arrays.asList("color", "font-size", "font",
            "font-family", "font-weight", "font-style", "text-decoration");

    private final Map<String, String> properties;

    public CSSRules() {
        this(new HashMap<String, String>());
    }

    private CSSRules(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * The raw value of a property, or null.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public LayoutSpecs getLayout() {
        String layout = properties.get("layout");
        return layout == null ? null : LayoutSpecs.specWithStringSpecification(layout);
    }

    public Integer getBackgroundColor() {
        return color(properties.get("background-color"));
    }

    public Integer getColor() {
        return color(properties.get("color"));
    }

    /**
     * padding: one to four values in dp (CSS order: top, right, bottom, left).
     */
    public Padding getPadding() {
        int[] v = numbers(properties.get("padding"));
        if (v == null || v.length > 4) {
            return null;
        }
        int top = v[0];
        int right = v.length > 1 ? v[1] : top;
        int bottom = v.length > 2 ? v[2] : top;
        int left = v.length > 3 ? v[3] : right;
        return new Padding(left, top, right, bottom);
    }

    /**
     * inter-cell-spacing: horizontal and vertical spacing in dp, or one value for both.
     */
    public InterCellSpacing getInterCellSpacing() {
        int[] v = numbers(properties.get("inter-cell-spacing"));
        if (v == null || v.length > 2) {
            return null;
        }
        return new InterCellSpacing(v[0], v.length > 1 ? v[1] : v[0]);
    }

    /**
     * background-gradient: true paints the gradient behind text over a photo.
     */
    public boolean isBackgroundGradient() {
        return "true".equalsIgnoreCase(properties.get("background-gradient"));
    }

    public TextDecoration getTextDecoration() {
        return TextDecoration.fromStringValue(properties.get("text-decoration"));
    }

    /**
     * font-size in px (dp on native views), e.g. "14px" or "14".
     */
    public Float getFontSize() {
        String size = properties.get("font-size");
        try {
            return size == null ? null : Float.valueOf(size.replace("px", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * font: a font file under assets/fonts.
     */
    public String getFont() {
        return unquote(properties.get("font"));
    }

    public String getFontFamily() {
        return properties.get("font-family");
    }

    public String getWebFontWeight() {
        return properties.get("font-weight");
    }

    public String getWebFontStyle() {
        return properties.get("font-style");
    }

    private static Integer color(String value) {
        return value == null ? null : ColorHelper.parse(value);
    }

    private static int[] numbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.trim().split("\\s+");
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Math.round(Float.parseFloat(parts[i].replaceAll("(px|dp)$", "")));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    private static String unquote(String value) {
        return value == null ? null : value.replaceAll("^[\"']|[\"']$", "");
    }

    /**
     * A lookup path of elements, like the ancestors of a DOM element, plus the attributes that
     * the stylesheet's attribute filters test. The sheet and the attributes may be null.
     */
    public static class Builder {
        private final CSSStyleSheet styleSheet;
        private final Map<String, String> attributes;
        private final List<CSSElement> path = new ArrayList<>();

        public Builder(CSSStyleSheet styleSheet, Map<String, String> attributes) {
            this.styleSheet = styleSheet;
            this.attributes = attributes;
        }

        /**
         * cls may hold several space-separated classes.
         */
        public Builder add(CSSElement.CSSKind kind, String cls) {
            return addElement(new CSSElement(kind, cls));
        }

        public Builder addMulti(CSSElement.CSSKind kind, String classes) {
            return add(kind, classes);
        }

        public Builder addScreen(String cls) {
            return add(CSSElement.CSSKind.SCREEN, cls);
        }

        public Builder addView(String cls) {
            return add(CSSElement.CSSKind.VIEW, cls);
        }

        public Builder addViewMulti(String classes) {
            return add(CSSElement.CSSKind.VIEW, classes);
        }

        public Builder addLabel(String cls) {
            return add(CSSElement.CSSKind.LABEL, cls);
        }

        public Builder addImageView(String cls) {
            return add(CSSElement.CSSKind.IMAGEVIEW, cls);
        }

        public Builder addButton(String cls) {
            return add(CSSElement.CSSKind.BUTTON, cls);
        }

        /**
         * A null element (a view whose element was never set) is skipped.
         */
        public Builder addElement(CSSElement element) {
            if (element != null) {
                path.add(element);
            }
            return this;
        }

        public Builder removeLast() {
            if (!path.isEmpty()) {
                path.remove(path.size() - 1);
            }
            return this;
        }

        public Builder clear() {
            path.clear();
            return this;
        }

        public CSSRules build() {
            return build(true);
        }

        /**
         * The rules of the last element of the path. With inherit, the properties of
         * {@link #INHERITED} it does not set come from its nearest ancestor that sets them.
         */
        public CSSRules build(boolean inherit) {
            Map<String, String> result = new HashMap<>();
            if (styleSheet == null || path.isEmpty()) {
                return new CSSRules(result);
            }
            for (int end = inherit ? 1 : path.size(); end <= path.size(); end++) {
                Map<String, String> own = styleSheet.declarationsFor(path.subList(0, end), attributes);
                result.keySet().retainAll(INHERITED);
                result.putAll(own);
            }
            return new CSSRules(result);
        }
    }
}
