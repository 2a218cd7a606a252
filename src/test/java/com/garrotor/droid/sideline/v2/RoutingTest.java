/*
 * Drives NotificationRoutingActivity under Robolectric and checks which screen it starts next. An
 * article id, or an article address given as a VIEW deep link, opens DetailsActivity carrying the
 * fetched item. An address the content API does not know opens BrowserActivity on that exact URL.
 * A preview link stores its query string in the default shared preferences. Each test gets its own
 * ContentServer stub, started in setUp and stopped in tearDown, and the route helper holds the
 * polling that skips an ad screen.
 */
package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garrotor.advert.AdActivity;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentServer;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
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


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications and deep links through NotificationRoutingActivity, against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * Started fresh before each test and stopped after it, so every test sees only the stub's own
     * content.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = ContentServer.start();
        ContentServer.reset(SettingsManager.class);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Builds and sets up the routing activity with the given intent, waits until it has started a
     * screen other than AdActivity, and returns that screen's intent.
     */
    private static Intent route(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(NotificationRoutingActivity.class, intent).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        // When the queued intent is AdActivity, getNextStartedActivity pops it and returns it
        // non-null, so the check is false and the ad is dropped from the queue. The next poll then
        // sees whatever was started after it. Only a non-ad intent ends the wait, and it stays
        // queued for the return below to take.
        Screens.waitFor("the next screen", () -> shadow.peekNextStartedActivity() != null // passing a splash ad in front
                && (!AdActivity.class.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName())
                || shadow.getNextStartedActivity() == null));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void knownArticleIdOpensTheArticleUnknownUrlTheBrowser() throws Exception {
        // The id "a10101" is resolved through the stub, which serves the article with the title
        // asserted below.
        Intent article = route(NotificationRoutingActivity.createIntent("a10101", null, RuntimeEnvironment.getApplication()));
        assertEquals(DetailsActivity.class.getName(), article.getComponent().getClassName());
        ContentItem item = article.<ContentItem>getParcelableArrayListExtra("DetailsActivity.ContentItems").get(0);
        assertEquals("City council approves new budget", item.getTitle());

        // a deep link names the article's address without its scheme: found on the http:// retry
        Intent deepLink = route(new Intent(Intent.ACTION_VIEW, Uri.parse(stub.base().replace("http", "sideline") + "/capi/articles/a10102")));
        assertEquals("Bridge repairs to start in spring",
                deepLink.<ContentItem>getParcelableArrayListExtra("DetailsActivity.ContentItems").get(0).getTitle());

        // The address is on the stub's host but outside the article paths, so no article matches
        // it and routing falls back to the browser.
        String unknown = stub.base() + "/elsewhere/page.html";
        Intent browser = route(NotificationRoutingActivity.createIntent(unknown, null, RuntimeEnvironment.getApplication()));
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Builds the browser screen from the routed intent, to check that its WebView is given the
        // URL unchanged.
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        assertEquals(unknown, shadowOf((WebView) page.findViewById(R.id.browserWebView)).getLastLoadedUrl());
    }

    @Test
    public void adPreviewDeepLinkStoresItsParameters() throws Exception {
        // Only the side effect is checked; route still waits for the next started screen before
        // returning.
        route(new Intent(Intent.ACTION_VIEW, Uri.parse("sideline://preview?ad_id=42&campaign=spring")));
        // Everything after the "?" is stored verbatim under the key ad_preview_parameters.
        assertEquals("ad_id=42&campaign=spring", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ad_preview_parameters", null));
    }
}
