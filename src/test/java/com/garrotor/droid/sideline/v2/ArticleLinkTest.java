/*
 * Opens DetailsActivity on one article whose link points at the local StubServer, then passes link
 * URLs to its WebView client to see which screen each one starts. A URL of an article the content
 * API can look up starts another DetailsActivity carrying that article, and any other URL starts
 * BrowserActivity. When the story itself was opened from about:blank, even a known article URL
 * starts BrowserActivity. setUp loads the hierarchy first so that lookups can resolve.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Intent;
import android.webkit.WebView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentServer;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links inside an article, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleLinkTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = ContentServer.start();
        ContentServer.hierarchy();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static Intent next(final ShadowActivity activity) throws Exception {
        // Waits until the activity has started something, then takes that intent off the queue so
        // the next call sees only later starts.
        Screens.waitFor("the next screen", () -> activity.peekNextStartedActivity() != null);
        return activity.getNextStartedActivity();
    }

    @Test
    public void linkToKnownArticleOpensItOtherLinksOpenTheBrowser() throws Exception {
        ContentItem item = new ContentItem();
        item.setTitle("City council approves new budget");
        item.setLink(stub.base() + "/capi/articles/a10101");
        DisplayBlock block = new DisplayBlock();
        block.setName("Top Stories");
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, DetailsActivity.createIntent(
                block, Arrays.asList(item), 0, RuntimeEnvironment.getApplication())).setup().get();
        // The first page is found by tag 0 only once the pager has created it.
        Screens.waitFor("the page", () -> activity.findViewById(R.id.detailsPager).findViewWithTag(0) != null);
        WebView webView = (WebView) activity.findViewById(R.id.detailsPager).findViewWithTag(0).findViewById(R.id.detailsWebView);

        // Calls the client directly, as a tapped link would; a10102 is an article the server
        // knows.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.base() + "/capi/articles/a10102");
        Intent article = next(shadowOf(activity));
        assertEquals(DetailsActivity.class.getName(), article.getComponent().getClassName());
        // The new screen gets the looked-up article in its DetailsActivity.ContentItems extra.
        ContentItem found = article.<ContentItem>getParcelableArrayListExtra("DetailsActivity.ContentItems").get(0);
        assertEquals("Bridge repairs to start in spring", found.getTitle());

        // "none" is not an article, so the lookup finds nothing and the browser opens.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.base() + "/capi/articles/none");
        Intent browser = next(shadowOf(activity));
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());

        item.setLink("about:blank"); // a blank story page has no host
        DetailsActivity local = Robolectric.buildActivity(DetailsActivity.class, DetailsActivity.createIntent(
                block, Arrays.asList(item), 0, RuntimeEnvironment.getApplication())).setup().get();
        Screens.waitFor("the page", () -> local.findViewById(R.id.detailsPager).findViewWithTag(0) != null);
        webView = (WebView) local.findViewById(R.id.detailsPager).findViewWithTag(0).findViewById(R.id.detailsWebView);
        // The same known article URL as before, yet this time it opens the browser.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.base() + "/capi/articles/a10102");
        assertEquals(BrowserActivity.class.getName(), next(shadowOf(local)).getComponent().getClassName());
    }
}
