/*
 * Tests two parts of the middle ad slot in an article. First, the handler that a DetailsWebView
 * creates reports the slot's visibility, and asks for an ad refresh, as a DetailsScrollView moves
 * over it. Second, MiddleAdInjectionPosHandler picks an insertion point in a body that has no
 * paragraph markup.
 */
package com.garrotor.droid.sideline.v2.detailshandling;

import android.app.Activity;
import android.view.View;

import com.garrotor.droid.sideline.common.DetailsScrollView;
import com.garrotor.droid.sideline.common.DetailsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MiddleAdDetailsHandlerTest {

    @Test
    public void slotVisibilityFollowsScrollAndRefreshWaitsUntilItIsBackInView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetailsWebView webView = new DetailsWebView(activity);
        View ad = new View(activity);
        // A 300 by 250 px ad view, matching the width and height of the slot box given to the
        // handler below.
        ad.layout(0, 0, 300, 250);
        webView.setMiddleMraidAd(ad);
        webView.initMiddleAdHandler(100, 50);
        MiddleAdDetailsHandler handler = webView.getMiddleAdHandler();
        final List<Integer> visibility = new ArrayList<>();
        final List<Integer> refreshes = new ArrayList<>();
        // Each visibility report is recorded as the int it carries, and each refresh request as
        // its value.
        handler.setWebObjectVisibilityListener((isVisible, page) -> visibility.add(isVisible), 2);
        handler.setRefreshMiddleMraidAdListener(refreshes::add);

        DetailsScrollView scrollView = new DetailsScrollView(activity);
        scrollView.layout(0, 0, 480, 800);
        // Gives the handler an 800 px tall viewport.
        handler.onScrollViewSizeChanged(scrollView, 480, 800, 0, 0);
        // the slot is 2000..2250 px down the page (density 1)
        handler.onImageSizeKnown("{\"top\":2000,\"bottom\":2250,\"left\":10,\"right\":310}");
        // Scrolled to 1300, the viewport spans 1300 to 2100, which overlaps the slot at 2000 to
        // 2250, so the slot becomes visible.
        handler.onScrollChanged(0, 1300, 0, 0);
        // Scrolled to 3000, the viewport spans 3000 to 3800, past the slot's bottom, so the slot
        // is hidden again.
        handler.onScrollChanged(0, 3000, 0, 1300);
        // The reports so far read hidden, visible, hidden; the first refresh came when the slot
        // came into view.
        assertEquals(Arrays.asList(0, 1, 0), visibility);
        assertEquals(Arrays.asList(2), refreshes);

        // Asks for a refresh while the slot is out of view; it is held instead of sent.
        handler.setShouldRefreshMiddleAd();
        assertEquals("no refresh while out of view", 1, refreshes.size());
        // Scrolling back to 1300 brings the slot into view again, and the held refresh goes out
        // then.
        handler.onScrollChanged(0, 1300, 0, 3000);
        assertEquals(Arrays.asList(2, 2), refreshes);
    }

    @Test
    public void slotNearTheEndOfABodyWithoutParagraphsGoesAfterASpaceThere() {
        // Sixty copies of "word " make a 300 character body with a space after every fifth
        // character.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            body.append("word ");
        }
        // 85% of 300 characters: the widening windows reach past the end
        assertEquals(245, new MiddleAdInjectionPosHandler(body.toString()).getInjectionPositionForPercentage(85));
    }
}
