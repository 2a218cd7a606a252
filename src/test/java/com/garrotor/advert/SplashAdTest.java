/*
 * Drives splash ads end to end against a local StubServer. requestSplash builds a host activity, a
 * VerveAdApi pointed at the server, and a SplashAd whose listener records "ready" or "failed",
 * then creates AdActivity from the intent requestAd started. The tests move the main looper's
 * clock to check when that activity finishes: after showing the ad for "news", and after failing
 * for "noad".
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Splash ads end to end against the stand-in ad server: SplashAd starts AdActivity, whose
 * SplashAdActivity waits for the ad, shows it for its duration and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private static StubServer server;
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Activity requestSplash(String keyword) {
        // currentView is static, so without clearing, a view left by an earlier test could be
        // returned by SplashAd.currentView.get().
        SplashAd.currentView.clear(); // no splash of an earlier test still open
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdApi api = new VerveAdApi(host);
        api.setBaseAdUrl(server.base() + "/ad");
        SplashAd splashAd = new SplashAd(host, api);
        splashAd.setAdKeyword(keyword);
        splashAd.setSplashAdListener(new SplashAdListener() {
            public void onAdReady() { events.add("ready"); }
            public void onAdFailed() { events.add("failed"); }
        });
        splashAd.requestAd();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The tests inspect this AdActivity built from the started intent, not the host.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    private AdWebView waitForWebView(ViewGroup group) throws Exception {
        AdWebView[] page = new AdWebView[1];
        // Polls the group's children until an AdWebView appears, keeping the last one found; the
        // one-element array holds it because a lambda can only capture effectively final
        // variables.
        Screens.waitFor("the ad's page", () -> {
            for (int c = 0; c < group.getChildCount(); c++) {
                page[0] = group.getChildAt(c) instanceof AdWebView ? (AdWebView) group.getChildAt(c) : page[0];
            }
            return page[0] != null;
        });
        return page[0];
    }

    @Test
    public void splashAdIsShownForItsDurationThenFinishes() throws Exception {
        Activity activity = requestSplash("news");
        SplashAdView view = SplashAd.currentView.get();
        AdWebView page = waitForWebView(view);
        assertNotNull(page);
        // The ready event is checked only after the page has finished loading.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://template.baseurl/");
        assertEquals("[ready]", events.toString());
        ViewGroup container = activity.findViewById(R.id.splashContainer);
        assertSame(container, view.getParent());

        // At 3000 ms the ad is still showing; after 2000 ms more, 5000 in all, the activity is
        // finishing, so the display time lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdWithinTheTimeoutFailsAndFinishes() throws Exception {
        Activity activity = requestSplash("noad");
        // A "noad" answer fails the request; one second later the activity is finishing and its
        // progress frame is hidden.
        Screens.waitFor("the ad server's answer", () -> !events.isEmpty());
        assertEquals("[failed]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressFrameLay).getVisibility());
    }
}
