/*
 * Tests the CSS model. CSSStyleSheet parses a sheet and can merge in a second one.
 * CSSRules.Builder resolves the properties for a path of screen, view and label elements, with
 * matching by class, attribute and multi-class element, and with text properties inherited down
 * the path. LayoutSpecs parses section layout strings. Most tests resolve paths against
 * DEFAULT_CSS, a sample sheet.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

import android.graphics.Color;

import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CssModelTest {

    /**
     * Holds a comment, a base section rule, a descendant rule for the title label, a section rule
     * with an attribute selector, a grouped selector for the menu, and an anchor rule.
     */
    private static final String DEFAULT_CSS = "/* defaults */\n"
            + "screen.section { background-color: #ffffff; color: #111111; padding: 4px 8px; }\n"
            + "screen.section view.collection-cell label.title { color: #ff0000; font-size: 18px; }\n"
            + "screen.section[section=Sports] { layout: 2 4/3 photo-only repeat; inter-cell-spacing: 6 2; }\n"
            + "screen.menu view.cell[selected=true], label.selected { background-color: rgb(0, 0, 255); }\n"
            + "a { text-decoration: underline; color: #0a0; }";

    private static CSSStyleSheet sheet(String css) {
        return new CSSStyleSheet(null, css);
    }

    /**
     * Starts every path at screen "section", with the given attributes; null means no attributes.
     */
    private static CSSRules.Builder section(CSSStyleSheet sheet, Map<String, String> attributes) {
        return new CSSRules.Builder(sheet, attributes).addScreen("section");
    }

    @Test
    public void secondSheetWinsAndRulesAbsentFromItSurvive() {
        // The merged sheet takes background-color from the second sheet. Color and padding appear
        // only in the first sheet, so they are kept.
        CSSStyleSheet merged = sheet(DEFAULT_CSS).styleSheetByMergingStyleSheet(null,
                sheet("screen.section { background-color: #000; }"));
        CSSRules rules = section(merged, null).build();
        assertEquals(Color.BLACK, (int) rules.getBackgroundColor());
        // The six-digit #111111 comes back with full alpha, as 0xFF111111.
        assertEquals(0xFF111111, (int) rules.getColor());
        // The two-value shorthand "4px 8px" gives 4 to the top and bottom and 8 to the left and
        // right.
        Padding padding = rules.getPadding();
        assertEquals(4, padding.top);
        assertEquals(8, padding.left);
        assertEquals(4, padding.bottom);
        assertEquals(8, padding.right);
    }

    @Test
    public void malformedCssThrows() {
        try {
            // The rule lacks its closing brace, so parsing must fail with
            // IllegalArgumentException.
            sheet("screen.section { color: red;");
            fail("parsed");
        } catch (IllegalArgumentException expected) {
            // parse error
        }
    }

    @Test
    public void lookupsFollowThePathClassesAndAttributes() {
        CSSStyleSheet sheet = sheet(DEFAULT_CSS);
        // A nearer rule wins over an ancestor's; an element without its own rule inherits text
        // properties but not the background.
        CSSRules.Builder builder = section(sheet, null).addView("collection-cell").addLabel("title");
        // The descendant rule for the title label sets #ff0000, which is Color.RED, and overrides
        // the section's #111111.
        assertEquals(Color.RED, (int) builder.build().getColor());
        assertEquals(18f, builder.build().getFontSize(), 0f);
        // The same builder now ends at a date label instead of the title label. The date label has
        // no rule of its own, so it takes the section's color but gets no background.
        CSSRules date = builder.removeLast().addLabel("date").build();
        assertEquals(0xFF111111, (int) date.getColor());
        assertNull(date.getBackgroundColor());
        // build(false) finds no color for the date label, which shows that the color above came
        // only from inheritance.
        assertNull(builder.build(false).getColor());

        // A section attribute selects its rule.
        Map<String, String> sports = Collections.singletonMap("section", "Sports");
        CSSRules sportsRules = section(sheet, sports).build();
        // "2 4/3 photo-only repeat" gives one row of two cells at 4:3 aspect, with the photo-only
        // pattern, marked to repeat.
        assertEquals("photo-only", sportsRules.getLayout().getRow(0).pattern);
        // "inter-cell-spacing: 6 2" reads as 6 horizontal and 2 vertical.
        assertEquals(6, sportsRules.getInterCellSpacing().getHorizontal());
        assertEquals(2, sportsRules.getInterCellSpacing().getVertical());
        // The attribute value News does not match [section=Sports], so no layout applies.
        assertNull(section(sheet, Collections.singletonMap("section", "News")).build().getLayout());

        // Menu attributes: only the selected cell matches; a multi-class element matches a
        // selector on one of its classes.
        CSSRules.Builder menu = new CSSRules.Builder(sheet, CssViewHelper.createCSSAttributes("top", "7", "7"));
        // With equal second and third arguments, the cell matches [selected=true], and rgb(0, 0,
        // 255) gives Color.BLUE.
        assertEquals(Color.BLUE, (int) menu.addScreen("menu").addView("cell").build().getBackgroundColor());
        menu = new CSSRules.Builder(sheet, CssViewHelper.createCSSAttributes("top", "7", "8"));
        assertNull(menu.addScreen("menu").addView("cell").build().getBackgroundColor());
        // clear() empties the path but keeps the attributes. The label with the classes "big
        // selected" matches label.selected, the second selector of the grouped rule, through its
        // one class "selected".
        assertEquals(Color.BLUE, (int) menu.clear().addMulti(CSSElement.CSSKind.LABEL, "big selected").build().getBackgroundColor());

        CSSRules anchor = section(sheet, null).add(CSSElement.CSSKind.A, "").build();
        assertEquals(TextDecoration.UNDERLINE, anchor.getTextDecoration());
        // The short form #0a0 expands to #00AA00.
        assertEquals("#00AA00", ColorHelper.getCssColorString(anchor.getColor()));

        // No match gives empty rules, as do a missing sheet and an empty path.
        CSSRules none = new CSSRules.Builder(sheet, null).addScreen("story").addView("web-content").build();
        assertNull(none.getBackgroundColor());
        assertNull(none.getPadding());
        assertFalse(none.isBackgroundGradient());
        assertNull(new CSSRules.Builder(null, null).addScreen("section").build().getColor());
    }

    @Test
    public void layoutSpecsTextInBothForms() {
        // Rows are comma separated. Each row gives a count, then an aspect written as w:h or w/h
        // or a fixed height in px, then a pattern, and then an optional "repeat".
        LayoutSpecs specs = LayoutSpecs.specWithStringSpecification(
                "1 16:8 title-over-photo, 2 16/9 title-below-photo, 1 120px thumbnail-on-right repeat");
        LayoutSpecs.Row first = specs.getRow(0);
        assertEquals(1, first.count);
        assertEquals(16, first.aspectWidth);
        assertEquals(8, first.aspectHeight);
        assertEquals("title-over-photo", first.pattern);
        assertFalse(first.repeat);
        LayoutSpecs.Row second = specs.getRow(1);
        assertEquals(2, second.count);
        assertEquals(9, second.aspectHeight);
        // After the listed rows the repeat row follows again and again.
        assertEquals(120, specs.getRow(2).height);
        assertTrue(specs.getRow(5).repeat);
        assertEquals("thumbnail-on-right", specs.getRow(5).pattern);

        // Each string is rejected with null rather than an exception: an empty string, a count
        // that is not a number, an aspect with the wrong separator, a zero height, and an unknown
        // trailing word.
        for (String bad : new String[]{"", "one 16:9 photo-only", "1 16-9 photo-only", "1 0px photo-only",
                "1 120px photo-only forever"}) {
            assertNull(bad, LayoutSpecs.specWithStringSpecification(bad));
        }
    }
}
