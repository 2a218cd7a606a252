/*
 * Parses stylesheet text into an ordered list of rules and answers which declarations apply to a
 * path of elements. The constructor strips comments and hands the text to parse, which splits it
 * into rule bodies, declarations and comma-separated selectors; each selector becomes a list of
 * compounds. declarationsFor keeps the rules whose attribute filters and compounds match the path,
 * sorts them by specificity and merges their declarations, so more specific rules win, and then
 * later ones. Merging two sheets concatenates their rule lists.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A parsed stylesheet. Rules are descendant selectors of elements written kind.class (kind may be
 * left out or written *) with attribute filters [name] or [name=value], e.g.
 * {@code screen.section[section="Top News"] view.collection-cell label.title { color: #222; }}.
 * Attribute filters test the attributes of the whole lookup (section or menu attributes), wherever
 * they are written. A malformed text throws IllegalArgumentException.
 */
public class CSSStyleSheet {

    /**
     * Kept in text order; this order breaks ties between rules of equal specificity.
     */
    private final List<Rule> rules;

    public CSSStyleSheet(Context context, String css) {
        if (css == null) {
            throw new IllegalArgumentException("No CSS text");
        }
        // Comments are removed first, non-greedily and across lines, so braces or semicolons
        // inside them never reach parse.
        rules = parse(css.replaceAll("(?s)/\\*.*?\\*/", ""));
    }

    private CSSStyleSheet(List<Rule> rules) {
        this.rules = rules;
    }

    /**
     * A new sheet holding this sheet's rules followed by those of other, so that on equal
     * specificity the rules of other win.
     */
    public CSSStyleSheet styleSheetByMergingStyleSheet(Context context, CSSStyleSheet other) {
        List<Rule> merged = new ArrayList<>(rules);
        merged.addAll(other.rules);
        return new CSSStyleSheet(merged);
    }

    /**
     * The declarations of the rules that match the element path, more specific and later rules
     * overriding the others.
     */
    Map<String, String> declarationsFor(List<CSSElement> path, Map<String, String> attributes) {
        List<Rule> matching = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule.matches(path, attributes)) {
                matching.add(rule);
            }
        }
        // The sort is stable, so among equal specificities the sheet's order decides.
        Collections.sort(matching, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                // Ascending order, so the most specific rules are applied last in the loop below
                // and overwrite earlier values.
                return a.specificity - b.specificity;
            }
        });
        Map<String, String> result = new HashMap<>();
        // Declarations merge property by property: a later rule overrides only the properties it
        // sets.
        for (Rule rule : matching) {
            result.putAll(rule.declarations);
        }
        return result;
    }

    private static List<Rule> parse(String css) {
        List<Rule> result = new ArrayList<>();
        int pos = 0;
        while (true) {
            int open = css.indexOf('{', pos);
            int close = css.indexOf('}', pos);
            // A closing brace that comes before the next opening one has no rule to end.
            if (close >= 0 && (open < 0 || close < open)) {
                throw new IllegalArgumentException("Unbalanced braces in CSS near: " + css.substring(pos).trim());
            }
            // Once no opening brace is left, only white space may remain; leftover selector text
            // throws.
            if (open < 0) {
                if (!css.substring(pos).trim().isEmpty()) {
                    throw new IllegalArgumentException("CSS text without a rule body: " + css.substring(pos).trim());
                }
                return result;
            }
            close = css.indexOf('}', open);
            int nextOpen = css.indexOf('{', open + 1);
            // Nested braces are refused: the body must close before any new opening brace.
            if (close < 0 || (nextOpen >= 0 && nextOpen < close)) {
                throw new IllegalArgumentException("Unbalanced braces in CSS near: " + css.substring(open));
            }
            Map<String, String> declarations = parseDeclarations(css.substring(open + 1, close));
            // A selector list such as label.a, label.b yields one Rule per selector, all sharing
            // the same declarations map.
            for (String selector : css.substring(pos, open).split(",")) {
                result.add(new Rule(parseSelector(selector), declarations));
            }
            pos = close + 1;
        }
    }

    /**
     * Splits a body on semicolons. Names are trimmed and lowercased, values are only trimmed,
     * everything after the first colon is the value, and a repeated name keeps its last value.
     * Blank pieces, such as the one after a final semicolon, are skipped; a piece without a colon
     * or with an empty name throws.
     */
    private static Map<String, String> parseDeclarations(String body) {
        Map<String, String> declarations = new LinkedHashMap<>();
        for (String declaration : body.split(";")) {
            if (declaration.trim().isEmpty()) {
                continue;
            }
            int colon = declaration.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Malformed CSS declaration: " + declaration.trim());
            }
            declarations.put(declaration.substring(0, colon).trim().toLowerCase(Locale.US),
                    declaration.substring(colon + 1).trim());
        }
        return declarations;
    }

    /**
     * Splits a selector at the white space outside brackets into its compound parts.
     */
    private static List<Compound> parseSelector(String selector) {
        List<Compound> compounds = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inBrackets = false;
        // The appended space flushes the last token. White space inside brackets stays in the
        // token, so [section="Top News"] remains one compound.
        for (char c : (selector.trim() + " ").toCharArray()) {
            if (c == '[' || c == ']') {
                inBrackets = c == '[';
            }
            if (Character.isWhitespace(c) && !inBrackets) {
                if (token.length() > 0) {
                    compounds.add(new Compound(token.toString()));
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
        // An empty selector, e.g. between two commas, or an unclosed bracket throws.
        if (compounds.isEmpty() || inBrackets) {
            throw new IllegalArgumentException("Malformed CSS selector: " + selector.trim());
        }
        return compounds;
    }

    /**
     * One part of a selector: kind.class1.class2[attr=value].
     */
    private static class Compound {
        /**
         * Null means any kind, for a part written without a kind or as *.
         */
        CSSElement.CSSKind kind;
        final Set<String> classes = new LinkedHashSet<>();
        final Map<String, String> attributes = new HashMap<>();

        Compound(String text) {
            int bracket = text.indexOf('[');
            String head = bracket < 0 ? text : text.substring(0, bracket);
            // The -1 limit keeps empty pieces, so label..title or a trailing dot is caught below.
            // A part that starts with a dot, like .title, has no kind.
            String[] parts = head.split("\\.", -1);
            if (!parts[0].isEmpty() && !parts[0].equals("*")) {
                kind = CSSElement.CSSKind.fromCssName(parts[0]);
                if (kind == null) {
                    throw new IllegalArgumentException("Unknown CSS element kind: " + parts[0]);
                }
            }
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].isEmpty()) {
                    throw new IllegalArgumentException("Empty class in CSS selector: " + text);
                }
                classes.add(parts[i]);
            }
            while (bracket >= 0) {
                int end = text.indexOf(']', bracket);
                if (end < 0) {
                    throw new IllegalArgumentException("Malformed CSS attribute filter: " + text);
                }
                String filter = text.substring(bracket + 1, end);
                int eq = filter.indexOf('=');
                // [name] only requires the attribute to be present; [name=value] also compares the
                // value, after one leading and one trailing quote are removed.
                if (eq < 0) {
                    attributes.put(filter.trim(), null);
                } else {
                    attributes.put(filter.substring(0, eq).trim(),
                            filter.substring(eq + 1).trim().replaceAll("^[\"']|[\"']$", ""));
                }
                bracket = text.indexOf('[', end);
            }
        }

        boolean matches(CSSElement element) {
            // The element may carry extra classes, but each class of the part must be among them.
            return (kind == null || kind == element.getKind()) && element.getClasses().containsAll(classes);
        }
    }

    private static class Rule {
        final List<Compound> compounds;
        final Map<String, String> declarations;
        /** Classes and attribute filters weigh more than kinds, as in CSS. */
        final int specificity;

        Rule(List<Compound> compounds, Map<String, String> declarations) {
            this.compounds = compounds;
            this.declarations = declarations;
            int weight = 0;
            for (Compound compound : compounds) {
                // E.g. screen.section[section="Top News"] view.collection-cell label.title weighs
                // 201 + 101 + 101 = 403, while screen view label weighs 3.
                weight += 100 * (compound.classes.size() + compound.attributes.size()) + (compound.kind != null ? 1 : 0);
            }
            specificity = weight;
        }

        /**
         * The last part must match the last element; the others, in order, match ancestors.
         */
        boolean matches(List<CSSElement> path, Map<String, String> attributes) {
            for (Compound compound : compounds) {
                // Attribute filters are checked first, against the attributes of the whole lookup,
                // whichever part they sit on. A missing attribute or a null map fails every
                // filter.
                for (Map.Entry<String, String> filter : compound.attributes.entrySet()) {
                    String value = attributes != null ? attributes.get(filter.getKey()) : null;
                    if (value == null || (filter.getValue() != null && !filter.getValue().equals(value))) {
                        return false;
                    }
                }
            }
            int element = path.size() - 1;
            if (element < 0 || !compounds.get(compounds.size() - 1).matches(path.get(element))) {
                return false;
            }
            // Each earlier part takes the nearest remaining ancestor it matches, scanning
            // backwards. E.g. screen view label.title on the path screen, view.cell, view,
            // label.title matches label.title at 3, view at 2 and screen at 0. Running out of
            // elements fails the rule.
            for (int c = compounds.size() - 2; c >= 0; c--) {
                do {
                    element--;
                } while (element >= 0 && !compounds.get(c).matches(path.get(element)));
                if (element < 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
