/*
 * Robolectric tests of AdView against a local StubServer whose answer depends on the ad keyword:
 * "news" gives an ad, "noad" gives none, and "fail" and "invalid" give errors. Each test requests
 * through the private requestAd and waits for the listener's first event. It then checks the
 * loaded page, the error, click routing, MRAID expand and resize, or the feedback mail. The
 * listener writes one short name per callback into events, so a whole sequence can be compared as
 * a single string.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banner ads end to end: AdView asks the stand-in ad server, renders, routes clicks, expands and
 * sends feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private static StubServer server;
    private Activity activity;
    private AdView adView;
    /**
     * JUnit makes a new instance for each test, so events starts empty; tests that request twice
     * clear it between requests.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class and is stopped after the last one.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new AdView(activity);
        adView.setBaseUrl(server.base() + "/ad");
        adView.setAdListener(new AdListener() {
            public void onAdLoaded(AdResponse response) { events.add("loaded"); }
            // Keeps only the text before the first ":" or " {", so "AdError BAD_RESPONSE: detail"
            // is recorded as "AdError BAD_RESPONSE".
            public void onAdError(AdError error) { events.add(error.toString().split(":| \\{")[0]); }
            public void onNoAdReturned(AdResponse response) { events.add("noad"); }
            public void onAdPageFinished() { events.add("page"); }
        });
        activity.setContentView(adView);
    }

    private void request(String keyword, AdSize size, boolean feedback) throws Exception {
        adView.setAdKeyword(keyword);
        adView.setAdSize(size);
        // requestAd is private, so it is reached by reflection; the first flag asks for the
        // feedback button, and the last is false in every test.
        Method requestAd = AdView.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class);
        requestAd.setAccessible(true);
        requestAd.invoke(adView, new AdRequest(), feedback, false);
        // Returns once any event exists; if events from an earlier request were not cleared, it
        // would return at once.
        Screens.waitFor("the ad server's answer", () -> !events.isEmpty());
    }

    /**
     * Returns the first AdWebView child, or null when no ad has been rendered.
     */
    private AdWebView webView() {
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (adView.getChildAt(i) instanceof AdWebView) {
                return (AdWebView) adView.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bannerAdIsRequestedAndShown() throws Exception {
        request("news", AdSize.BANNER, false);
        assertEquals("[loaded]", events.toString());
        // The HTML given to loadDataWithBaseURL must point at the server's image and the tracking
        // URL for the keyword, and include the vrvenv variable and the MRAID script.
        String page = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("src=\"" + server.base() + "/ad/image.png\""));
        assertTrue(page, page.contains(server.base() + "/ad/track?id=news"));
        assertTrue(page, page.contains("var vrvenv=") && page.contains("window.mraid"));
    }

    @Test
    public void emptyAndFailedAnswers() throws Exception {
        request("noad", AdSize.BANNER, false);
        assertEquals("[noad]", events.toString());
        events.clear();
        request("fail", AdSize.BANNER, false);
        assertEquals("[AdError BAD_RESPONSE]", events.toString());
        events.clear();
        request("invalid", AdSize.BANNER, false);
        assertEquals("[AdError INVALID_REQUEST]", events.toString());
        // None of the three answers leaves an ad page in the view.
        assertNull(webView());
    }

    @Test
    public void anAdAttachedAgainStillHearsLayoutAndScrolling() throws Exception {
        request("news", AdSize.BANNER, false);
        ListView list = new ListView(activity);
        List<Integer> states = new ArrayList<>();
        adView.setViewInteraction(list, new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) { states.add(state); }
            public void onScroll(AbsListView view, int first, int count, int total) { }
        });
        // Firing the list's listener checks that setViewInteraction forwards scroll-state changes;
        // SCROLL_STATE_FLING has the value 2.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals("[2]", states.toString());

        // Detaching and reattaching the ad, then running pending main-looper work, checks that it
        // still reports itself viewable.
        activity.setContentView(new View(activity));
        activity.setContentView(adView);
        shadowOf(Looper.getMainLooper()).idle();
        // isViewable is called by reflection on the object the page sees as mraidBridge, as the
        // creative's script would call it.
        Object creative = shadowOf(webView()).getJavascriptInterface("mraidBridge");
        Method viewable = creative.getClass().getMethod("isViewable");
        viewable.setAccessible(true);
        assertTrue((Boolean) viewable.invoke(creative));
    }

    @Test
    public void clicksGoToTheirOpenersUnlessTheListenerTakesThem() throws Exception {
        request("news", AdSize.MEDIUM_RECTANGLE, false);
        adView.setOnLeaveAppListener(() -> events.add("left"));
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Tel, sms and web links each start the matching activity and each counts as leaving the
        // app, which gives three "left" events.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "sms:5550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "http://127.0.0.1/page"));
        assertEquals(Uri.parse("http://127.0.0.1/page"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(3, events.stream().filter("left"::equals).count());
        adView.setAdClickedListener((ad, uri) -> events.add("clicked " + uri));
        // Once an ad-clicked listener is set, the click goes to it and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:5550100"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(events.contains("clicked tel:5550100"));
    }

    @Test
    public void mraidExpandOpensTheExpandedAdAndCloseReturns() throws Exception {
        request("news", AdSize.MEDIUM_RECTANGLE, false);
        AdWebView ad = webView();
        // Finishing the page at the template base URL readies the MRAID bridge, which starts in
        // DEFAULT.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "http://template.baseurl/");
        MRAIDBridge bridge = adView.getMraidBridge();
        assertEquals(MRAIDBridge.InternalState.DEFAULT, bridge.getStateType());

        bridge.expand(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building AdActivity from the started intent moves the ad's web view into that window, so
        // both share a root view.
        ActivityController<AdActivity> expanded = Robolectric.buildActivity(AdActivity.class, intent).setup();
        assertEquals(MRAIDBridge.InternalState.EXPANDED, bridge.getStateType());
        assertSame(expanded.get().getWindow().getDecorView().getRootView(), ad.getRootView());
        events.clear();
        // While the ad is expanded, a new request is cancelled instead of replacing it.
        request("news", AdSize.MEDIUM_RECTANGLE, false);
        assertEquals("[AdError CANCELED]", events.toString());

        // Closing finishes the expanded activity and puts the ad back, visible, in its slot.
        bridge.close();
        assertTrue(expanded.get().isFinishing());
        assertEquals(MRAIDBridge.InternalState.DEFAULT, bridge.getStateType());
        assertSame(adView, ad.getParent());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void aResizedAdClosesBackToItsSlot() throws Exception {
        request("news", AdSize.MEDIUM_RECTANGLE, false);
        AdWebView ad = webView();
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "http://template.baseurl/");
        shadowOf(Looper.getMainLooper()).idle();
        Object creative = shadowOf(ad).getJavascriptInterface("mraidBridge");
        Method properties = creative.getClass().getMethod("setResizeProperties", String.class);
        properties.setAccessible(true);
        // Resize properties of 250 by 100 are set through the page's bridge object, and the looper
        // is idled so that posted work runs before resize.
        properties.invoke(creative, "{\"width\":250,\"height\":100}");
        shadowOf(Looper.getMainLooper()).idle();
        MRAIDBridge bridge = adView.getMraidBridge();
        bridge.resize();
        assertEquals(MRAIDBridge.InternalState.RESIZED, bridge.getStateType());
        bridge.close();
        assertEquals(MRAIDBridge.InternalState.DEFAULT, bridge.getStateType());
        assertSame(adView, ad.getParent());
        bridge.close(); // back in its slot, a close hides the ad as it does without a resize
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void feedbackMailCarriesTheAdsDetails() throws Exception {
        request("news", AdSize.BANNER, true);
        Button feedback = null;
        // The loop keeps the last Button child, the feedback button added because this request
        // asked for feedback.
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (adView.getChildAt(i) instanceof Button) {
                feedback = (Button) adView.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        // The started intent carries the mail intent in EXTRA_INTENT. Its body must name the app,
        // the keyword (b=news), the feedback flag (fb=1) and the click-through URL, and contain no
        // location.
        Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Sideline") && body.contains("b=news") && body.contains("fb=1"));
        assertTrue(body, body.contains("<clickthrough>" + server.base() + "/ad/click?id=news"));
        assertFalse(body.contains("lat:"));
    }
}
