/*
 * Robolectric tests of the story details screen and the media gallery. Each test builds a
 * DetailsActivity or MixedMediaActivity from an intent that carries a display block, a list of
 * items and a start position. It then idles the main looper so the pages are built, and checks the
 * HTML that each page's web view was last loaded with. The inline ad tests also start a local
 * StubServer and point the app's ad base URL setting at it. They feed an ad slot rectangle to the
 * page's JavaScript interface, then count the inline ad requests the server logged.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentServer;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.common.DetailsWebView;
import com.garrotor.droid.sideline.common.ViewPagerIndicatorView;
import com.garrotor.droid.sideline.v2.detailshandling.JSWebInterface;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Builds a minimal item whose link path ends with the given id, so every id gives a distinct
     * link; the creator is fixed for every item.
     */
    public static ContentItem item(String id, String title, String body) {
        ContentItem item = new ContentItem();
        item.setExternalId(id);
        item.setTitle(title);
        item.setBody(body);
        item.setCreator("Ann Lee");
        item.setLink("http://news.example.com/articles/" + id);
        return item;
    }

    /**
     * Every block has the same id, name and type; only the inline ad flag varies, and the tests
     * below show that it decides whether a long story page gets an ad slot.
     */
    static DisplayBlock block(boolean inlineAd) {
        DisplayBlock block = new DisplayBlock();
        block.setId(103);
        block.setName("Sports");
        block.setType("news");
        block.setInlineAdunit(inlineAd);
        return block;
    }

    /**
     * Ten paragraphs, each in its own p element, make a body long enough for the inline ad slot; a
     * one-paragraph body gets none, as inlineAdSlotGoesIntoLongBodyOnly checks.
     */
    static String longBody() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            body.append("<p>Paragraph ").append(i).append(" of a long story about the match.</p>");
        }
        return body.toString();
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs any work posted during those steps, so callers can read the pages right
     * away.
     */
    public static DetailsActivity open(DisplayBlock block, List<ContentItem> items, int position) {
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class,
                DetailsActivity.createIntent(block, items, position, RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static DetailsWebView webView(DetailsActivity activity, int position) {
        // Each page view in the pager is tagged with its position, so this finds only pages the
        // pager has already built.
        View page = activity.findViewById(R.id.detailsPager).findViewWithTag(position);
        return (DetailsWebView) page.findViewById(R.id.detailsWebView);
    }

    static String html(DetailsActivity activity, int position) {
        // This is the data string from the last loadDataWithBaseURL call as Robolectric's shadow
        // recorded it, so tests match against the generated HTML rather than a rendering.
        return shadowOf(webView(activity, position)).getLastLoadDataWithBaseURL().data;
    }

    /** Once the page is laid out, its script reports the ad slot on the web view's own thread, as a WebView calls it. */
    static void reportSlot(DetailsWebView webView, int top) throws Exception {
        // Idling first runs pending layout work, so the page and its registered interface exist
        // before the script call.
        shadowOf(Looper.getMainLooper()).idle();
        JSWebInterface page = (JSWebInterface) shadowOf(webView).getJavascriptInterface("JSWebInterface");
        // The JSON gives a 300 by 250 rectangle: for top 2000 it sends bottom 2250, left 10 and
        // right 310; join() waits for the call to finish before the looper is idled for whatever
        // it posted.
        Thread bridge = new Thread(() -> page.onImageSizeKnown(
                "{\"top\":" + top + ",\"bottom\":" + (top + 250) + ",\"left\":10,\"right\":310}"), "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the stand-in server and points the app's ads at it. */
    static StubServer adServer() throws Exception {
        // Port 0 lets the system choose a free port, and base() reports the address actually
        // bound.
        StubServer stub = StubServer.start(0);
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(VerveAdUtils.AD_BASE_URL_SETTING, stub.base() + "/ad");
        return stub;
    }

    /** The inline ad requests that reached the ad server. */
    static List<String> inlineAdRequests(StubServer stub) throws Exception {
        List<String> requests = new ArrayList<>();
        // The server lists the requests it received one per line; only lines containing pos=inline
        // are kept, so banner and splash requests are not counted.
        try (Scanner in = new Scanner(new URL(stub.base() + "/ad/requests").openStream())) {
            while (in.hasNextLine()) {
                String request = in.nextLine();
                if (request.contains("pos=inline")) {
                    requests.add(request);
                }
            }
        }
        return requests;
    }

    @Test
    public void articleOpensFromTheListWithItsTextBadgeAndSwipesToTheNext() throws Exception {
        StubServer stub = ContentServer.start();
        try {
            ContentServer.hierarchy();
            NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class,
                    NavigationActivity.createIntent(null, null, RuntimeEnvironment.getApplication())).setup().get();
            // The list fills asynchronously, so this polls until the first row has a bound view
            // holder before clicking it.
            Screens.waitFor("the stories", () -> {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerViewNews);
                return list != null && list.findViewHolderForAdapterPosition(0) != null;
            });
            ((RecyclerView) main.findViewById(R.id.recyclerViewNews)).findViewHolderForAdapterPosition(0).itemView.performClick();
            // Robolectric records the started intent instead of launching it, so the test builds
            // the DetailsActivity itself from that same intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            String page = html(activity, 0);
            assertTrue(page.contains("<h1 class=\"title\">City council approves new budget</h1>"));
            assertTrue(page.contains("<p>City council approves new budget. More details"));
            assertTrue(page.contains("By Marco Diaz"));
            // The rendered page must contain no ### sequence at all.
            assertFalse(page.contains("###"));
            assertFalse(page.contains("badge premium"));

            // The items come back from the intent extra named DetailsActivity.ContentItems; the
            // loop stops at the first premium item and assumes one exists, otherwise get() throws
            // IndexOutOfBoundsException.
            List<ContentItem> items = intent.getParcelableArrayListExtra("DetailsActivity.ContentItems");
            int premium = 0;
            while (!items.get(premium).isPremium()) {
                premium++;
            }
            ((ViewPager) activity.findViewById(R.id.detailsPager)).setCurrentItem(premium);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(html(activity, premium).contains(items.get(premium).getTitle()));
            assertTrue(html(activity, premium).contains("<div class=\"badge premium\">Premium</div>"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void tabletPortraitMoreArticlesColumnHasItsBackgroundWithoutAStylesheet() {
        // The sw720dp-port qualifiers make the device a tablet in portrait before the activity is
        // built.
        RuntimeEnvironment.setQualifiers("sw720dp-port");
        VerveApplication.getInstance().getFlexibleUiHandler().deinitialize();
        DetailsActivity activity = open(block(false), Arrays.asList(item("a1", "One", longBody()), item("a2", "Two", longBody())), 0);
        // The rule must appear in the page's own HTML, which has no linked stylesheet to supply
        // it.
        assertTrue(html(activity, 0).contains("#more { display: table-cell; width: 30%; vertical-align: top; padding-left: 12px; background-color: #f6f6f6; }"));
    }

    @Test
    public void inlineAdSlotGoesIntoLongBodyOnly() {
        DetailsActivity activity = open(block(true),
                Arrays.asList(item("a1", "Long", longBody()), item("a2", "Short", "<p>Short.</p>")), 0);

        String page = html(activity, 0);
        // The slot div comes straight after a closing p tag, and the body's onLoad passes true;
        // the detection script and the JSWebInterface bridge must both be present for the slot's
        // position to be reported.
        assertTrue(page.contains("</p><div id=\"inline_fragment\""));
        assertTrue(page.contains("<body onLoad=\"bodyOnLoad(true)\">"));
        assertTrue(page.contains("v2_detect_ad_pos_script.js"));
        assertNotNull(shadowOf(webView(activity, 0)).getJavascriptInterface("JSWebInterface"));
        assertTrue(activity.isMraidMiddleAd());

        // Page 1 has the one-paragraph body, so it must have no slot even though the block allows
        // inline ads.
        assertFalse(html(activity, 1).contains("<div id=\"inline_fragment\""));
    }

    @Test
    public void inlineAdIsRequestedOnceScrolledIntoViewAndShownInTheSlot() throws Exception {
        StubServer stub = adServer();
        try {
            DetailsActivity activity = open(block(true), Arrays.asList(item("a1", "Long", longBody())), 0);
            DetailsWebView webView = webView(activity, 0);
            // A 4000 px web view with the slot reported at 2000 puts the slot below the first
            // screen.
            webView.setMinimumHeight(4000); // the story as rendered
            reportSlot(webView, 2000);
            ViewGroup ad = activity.getAdView();
            // The ad view is added to the same container that holds the web view's parent, and its
            // translation moves it down to the slot's top.
            assertSame(webView.getParent().getParent(), ad.getParent()); // laid over the slot
            assertTrue(ad.getTranslationY() >= 2000);
            // Before any scrolling the ad view holds only its label, and the server has logged no
            // inline request.
            assertEquals(1, ad.getChildCount()); // its label: nothing asked while out of view
            assertTrue(inlineAdRequests(stub).isEmpty());
            ((ScrollView) activity.findViewById(R.id.detailsScrollView)).scrollTo(0, 1800);
            // Scrolling to 1800 brings the slot into view; the test then polls until the ad adds
            // its web view, so the child count goes above 2.
            Screens.waitFor("the inline ad", () -> ad.getChildCount() > 2);
            // Child 1 is the creative's web view, loaded with the body the stub server serves.
            assertTrue(shadowOf((WebView) ad.getChildAt(1)).getLastLoadDataWithBaseURL().data.contains("Stand-in ad"));
            // Exactly one request proves the ad is not requested again on later layout passes.
            assertEquals(1, inlineAdRequests(stub).size());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void inlineAdInTheFirstScreenIsRequestedWhenTheStoryOpensAShortStoryAsksNone() throws Exception {
        StubServer stub = adServer();
        try {
            // The short story opens first and must request nothing; the single request counted at
            // the end can only come from the second story.
            open(block(true), Arrays.asList(item("a2", "Short", "<p>Short.</p>")), 0);
            StringBuilder threeParagraphs = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                threeParagraphs.append("<p>Paragraph ").append(i).append(" of a story that fits on the first screen of the phone.</p>");
            }
            DetailsActivity activity = open(block(true), Arrays.asList(item("a3", "Three", threeParagraphs.toString())), 0);
            DetailsWebView webView = webView(activity, 0);
            // With the view 600 px tall and the slot top at 100, the slot is already on the first
            // screen, so the ad is requested without any scrolling.
            webView.setMinimumHeight(600); // the story as rendered
            reportSlot(webView, 100);
            ViewGroup ad = activity.getAdView();
            Screens.waitFor("the inline ad", () -> ad.getChildCount() > 2);
            assertEquals(1, inlineAdRequests(stub).size());
        } finally {
            stub.stop();
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void galleryShowsDotsOrNOfMPastTheDotLimit() throws Exception {
        StubServer stub = ContentServer.start();
        List<MediaItem> media = new ArrayList<>();
        // Forty photos exceed the dot limit, so the indicator's first child is a text view rather
        // than a row of dots.
        for (int i = 0; i < 40; i++) {
            MediaItem photo = new MediaItem();
            photo.setUrl(stub.base() + "/capi/media/photo" + i + ".png");
            photo.setMediaType("image/png");
            media.add(photo);
        }
        ContentItem gallery = item("g1", "Gallery", "");
        gallery.setMediaItems(media);
        MixedMediaActivity activity = Robolectric.buildActivity(MixedMediaActivity.class, MixedMediaActivity.createIntent(
                block(false), Arrays.asList(gallery), 0, RuntimeEnvironment.getApplication())).setup().get();
        ViewPagerIndicatorView indicator = (ViewPagerIndicatorView) activity.findViewById(R.id.mediaIndicator);
        // The text is 1-based: position 0 reads 1 of 40, and setCurrentItem(3) reads 4 of 40.
        assertEquals("1 of 40", ((TextView) indicator.getChildAt(0)).getText().toString());
        ((ViewPager) activity.findViewById(R.id.mediaPager)).setCurrentItem(3);
        assertEquals("4 of 40", ((TextView) indicator.getChildAt(0)).getText().toString());
        // The text size in pixels must equal the dimension resource to within 0.5, so the size is
        // not scaled a second time on a dense screen.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_font_size),
                ((TextView) indicator.getChildAt(0)).getTextSize(), 0.5f); // on a dense screen too

        // With three items, under the limit, the indicator holds one dot per item, which makes 3
        // children.
        gallery.setMediaItems(media.subList(0, 3));
        activity = Robolectric.buildActivity(MixedMediaActivity.class, MixedMediaActivity.createIntent(
                block(false), gallery, 1, false, RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(3, ((ViewPagerIndicatorView) activity.findViewById(R.id.mediaIndicator)).getChildCount());
        stub.stop();
    }
}
