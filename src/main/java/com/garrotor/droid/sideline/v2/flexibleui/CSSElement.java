package com.garrotor.droid.sideline.v2.flexibleui;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One element of a CSS lookup path: a kind (screen, view, label...) and its classes. In a
 * stylesheet the element is written as kind.class1.class2, e.g. label.title.
 */
public class CSSElement {

    public enum CSSKind {
        SCREEN("screen"), VIEW("view"), LABEL("label"), IMAGEVIEW("imageView"), BUTTON("button"), A("a");

        private final String cssName;

        CSSKind(String cssName) {
            this.cssName = cssName;
        }

        /**
         * The kind written as cssName (case-insensitive), or null.
         */
        static CSSKind fromCssName(String cssName) {
            for (CSSKind kind : values()) {
                if (kind.cssName.equalsIgnoreCase(cssName)) {
                    return kind;
                }
            }
            return null;
        }
    }

    private final CSSKind kind;
    private final Set<String> classes = new LinkedHashSet<>();

    /**
     * Space-separated classes; null or "" gives an element without classes.
     */
    CSSElement(CSSKind kind, String classes) {
        this.kind = kind;
        if (classes != null) {
            for (String cls : classes.trim().split("\\s+")) {
                if (!cls.isEmpty()) {
                    this.classes.add(cls);
                }
            }
        }
    }

    /**
     * kind is the CSS name of a kind ("view", "label", "imageView"...); an unknown kind throws.
     */
    public static CSSElement createWithClass(String kind, String cls) {
        CSSKind cssKind = CSSKind.fromCssName(kind);
        if (cssKind == null) {
            throw new IllegalArgumentException("Unknown CSS element kind: " + kind);
        }
        return new CSSElement(cssKind, cls);
    }

    CSSKind getKind() {
        return kind;
    }

    Set<String> getClasses() {
        return Collections.unmodifiableSet(classes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(kind.cssName);
        for (String cls : classes) {
            sb.append('.').append(cls);
        }
        return sb.toString();
    }
}
