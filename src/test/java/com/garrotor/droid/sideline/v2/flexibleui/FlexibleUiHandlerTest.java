/*
 * Exercises the FlexibleUiHandler that the application creates at its start. It checks the layout
 * specs chosen for a section, or the defaults when the CSS gives none. It checks the styling that
 * the merged sheets apply to a section list, its empty-state text and side menu rows. It checks
 * that a diagnostics refresh fetches CSS from a StubServer, merges it in, and restarts
 * NavigationActivity.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlexibleUiHandlerTest {

    private final VerveApplication app = VerveApplication.getInstance();
    /** The handler the app created at its start from the assets (CSS layout mode). */
    private final FlexibleUiHandler handler = app.getFlexibleUiHandler();

    /**
     * Builds a display block with only a name and a type set, enough to select section rules and
     * pattern handlers.
     */
    private static DisplayBlock block(String name, String type) {
        DisplayBlock block = new DisplayBlock();
        block.setName(name);
        block.setType(type);
        return block;
    }

    @Test
    public void sectionLayoutComesFromTheCssOrTheDefaults() {
        assertNotNull(handler.getStyleSheet());
        // style.css gives the Sports section a layout; a news section falls back to the phone default.
        LayoutSpecs sports = handler.getCurrentPatternViewsHandler().setCurrentSection(block("Sports", "news"));
        assertEquals(2, sports.getRow(0).count);
        assertEquals("title-below-photo", sports.getRow(3).pattern);
        // Switching to the "news" pattern handler and selecting the News section falls back to the
        // default layout: a title-over-photo first row, then a 120 px row.
        LayoutSpecs news = handler.switchPatternViewsHandler("news").setCurrentSection(block("News", "news"));
        assertEquals("title-over-photo", news.getRow(0).pattern);
        assertEquals(120, news.getRow(1).height);
        // The current handler after the switch exposes the section's name under the "section"
        // attribute, which is what the CSS attribute selectors match.
        assertEquals("News", handler.getCurrentPatternViewsHandler().getCurrentSectionCssAttrs().get("section"));
    }

    @Test
    public void sectionAndMenuAreStyledFromTheMergedSheets() {
        RecyclerView list = new RecyclerView(app);
        CssTextView empty = new CssTextView(app);
        // Styles both the list and its empty-state text view for the Sports section.
        handler.applySection(list, empty, block("Sports", "news"));
        // default_style.css: section background; style.css: 4 dp padding less half the 4 dp spacing.
        assertEquals(0xFFEEEEEE, ((ColorDrawable) list.getBackground()).getColor());
        // pixFromDip scales by the screen density, so both sides of the comparison are in pixels.
        assertEquals(VerveUtils.pixFromDip(4, app) - VerveUtils.pixFromDip(2, app), list.getPaddingLeft());
        assertEquals(0xFF616161, empty.getCurrentTextColor());

        View row = LayoutInflater.from(app).inflate(R.layout.side_menu_item, null);
        // With the second and third arguments equal, the row gets the selected background and text
        // colors. The call with "8" and "7" gives the plain background.
        handler.applyMenuItem(row, "top", "7", "7");
        assertEquals(0xFF1A73E8, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0xFFE8EAED, ((TextView) row.findViewById(R.id.side_menu_item_title)).getCurrentTextColor());
        handler.applyMenuItem(row, "top", "8", "7");
        assertEquals(0xFF202124, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void diagnosticsRefreshMergesRemoteCssAndRestartsTheMainScreen() throws Exception {
        StubServer stub = StubServer.start(0);
        try {
            handler.diagnosticsRefresh(stub.base() + "/css/remote.css");
            // A one-element array lets the polling lambda keep the intent, because
            // getNextStartedActivity removes it from the queue.
            Intent[] restart = new Intent[1];
            Screens.waitFor("the restart", () -> (restart[0] = shadowOf((Application) app).getNextStartedActivity()) != null);
            assertEquals(NavigationActivity.class.getName(), restart[0].getComponent().getClassName());
            assertEquals("Remote CSS received.", ShadowToast.getTextOfLatestToast());
            // The header background comes from the fetched sheet, which shows that the remote
            // rules were merged into the handler's sheet.
            CSSRules header = new CSSRules.Builder(handler.getStyleSheet(), null).addViewMulti("navigation-header primary").build();
            assertEquals(0xFF212121, (int) header.getBackgroundColor());
        } finally {
            stub.stop();
        }
    }
}
