/*
 * Drives MediationAdView and MediationInterstitialAd against a local StubServer that serves both
 * the content API and the ad requests. setUp points the ad base URL at it, loads the hierarchy,
 * which brings the user preferences, and builds an activity to host the views. Tests then
 * overwrite preferences through UserPreferences' private put and change the ad keyword to pick
 * which network answers. load waits for the first child view, then keeps idling the looper so a
 * later network in the chain can still change the slot before assertions run.
 */
package com.garrotor.droid.sideline.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentServer;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mediated banners and interstitials: the chain of the server's ad_mediation_chain preference,
 * against the stand-in ad server (Verve) and the Google Mobile Ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    private StubServer server;
    private Activity activity;
    /**
     * Every ad request here uses this block; its ad category 11 later shows up as cat=11 in the
     * beacons.
     */
    private final DisplayBlock block = new DisplayBlock();

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start();
        verveAds("news");
        // The chain preference is read from the user preferences, which only exist once the
        // hierarchy has loaded.
        ContentServer.hierarchy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        block.setAdCategoryId(11);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The Verve ad server answers with an ad, or with none for the keyword "noad". */
    private void verveAds(String keyword) {
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(VerveAdUtils.AD_BASE_URL_SETTING, server.base() + "/ad?b=" + keyword);
    }

    /**
     * UserPreferences has no public setter, so its private put is called by reflection.
     */
    private static void preference(String name, String value) throws Exception {
        UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
        Method put = UserPreferences.class.getDeclaredMethod("put", String.class, String.class);
        put.setAccessible(true);
        put.invoke(prefs, name, value);
    }

    private MediationAdView load(MediationAdView view, ContentItem item) throws Exception {
        view.loadBannerAd(block, item, null);
        // A first child means some network in the chain has answered.
        Screens.waitFor("an ad", () -> view.getChildCount() > 0);
        // 30 rounds of idle plus a 10 ms sleep give about 300 ms for a later network to replace or
        // clear the ad.
        for (int i = 0; i < 30; i++) { // let any later answer arrive
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return view;
    }

    @Test
    public void theChainTriesItsNetworksInOrderAndTheFirstThatLoadsWins() throws Exception {
        preference("ad_mediation_chain", "verve, dfp");
        // With the ad server returning no ad, the chain moves on to dfp, whose Google Mobile Ads
        // AdView fills the slot.
        verveAds("noad");
        MediationAdView view = new MediationAdView(activity);
        activity.setContentView(view);
        load(view, null);
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        String beacons = "";
        // Polls the beacons endpoint up to 100 times, 20 ms apart, because the beacon naming the
        // winning network may be logged after the view appears.
        for (int i = 0; i < 100 && !beacons.contains("adnet=stub"); i++) {
            Thread.sleep(20);
            try (Scanner in = new Scanner(new URL(server.base() + "/ad/beacons").openStream())) {
                // The \A delimiter reads the whole body as one token; an empty body gives an empty
                // string.
                beacons = in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        }
        // The beacon must carry the block's category, the bottom position and the network that
        // filled the slot.
        assertTrue(beacons, beacons.contains("cat=11") && beacons.contains("pos=bottom") && beacons.contains("adnet=stub"));

        preference("gad_account", "/1001/unsold");
        // dfp is tried first but yields no ad for this account, so the chain falls through to
        // verve, whose AdView fills the slot.
        preference("ad_mediation_chain", "dfp,verve");
        verveAds("news");
        view = new MediationAdView(activity);
        activity.setContentView(view);
        load(view, null);
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof com.garrotor.advert.AdView);
    }

    @Test
    public void aFailedChainClearsTheSlotAndVervebannernoneAsksNothing() throws Exception {
        MediationAdView view = new MediationAdView(activity);
        activity.setContentView(view);
        load(view, null);
        assertTrue(view.getChildAt(0) instanceof com.garrotor.advert.AdView);

        verveAds("noad");
        ContentItem item = new ContentItem();
        // The bannerdisplay value vervebannernone makes the view request no banner, so the earlier
        // ad stays in place.
        item.setAdCelAnnotate("{\"bannerdisplay\":\"vervebannernone\"}");
        load(view, item);
        assertEquals(1, view.getChildCount()); // nothing asked, so nothing failed

        // A plain request now reaches the ad server, which has no ad; once the chain is exhausted,
        // the view removes its child.
        view.loadBannerAd(block, null, null);
        Screens.waitFor("no ad", () -> view.getChildCount() == 0);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void aChainOfAdxThenVerveShowsTheAdxAd() throws Exception {
        preference("ad_mediation_chain", "adx,verve");
        MediationAdView view = new MediationAdView(activity);
        activity.setContentView(view);
        load(view, null);
        // The adx ad is a container whose first child holds the text.
        TextView ad = (TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        assertEquals("ADX house ad", ad.getText().toString());
    }

    @Test
    public void anInterstitialReportsReadyAndShows() throws Exception {
        final MediationInterstitialAd interstitial = new MediationInterstitialAd();
        final List<MediationInterstitialAdAdapter> ready = new ArrayList<>();
        // Only onAdReady records anything, so a failure shows up as the wait below timing out.
        interstitial.loadInterstitialAd(activity, block, new MediationInterstitialAdListener() {
            public void onAdFailed() { }
            public void onAdFailed(java.util.Map<String, String> trackParams) { }
            public void onAdReady(MediationInterstitialAdAdapter adapter) { ready.add(adapter); }
        });
        Screens.waitFor("a ready ad", () -> !ready.isEmpty());
        // The ad server's adapter is the first one ready.
        assertTrue(ready.get(0) instanceof VerveInterstitialAdAdapter);
        ready.get(0).showInterstitialAd();
        // showInterstitialAd shows the ad in a Dialog whose content view's first child is the
        // AdView.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        com.garrotor.advert.AdView ad = (com.garrotor.advert.AdView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < ad.getChildCount(); i++) {
            if (ad.getChildAt(i) instanceof WebView) { // the page has rendered
                // Robolectric's WebView loads nothing, so onPageFinished is called by hand to move
                // the ad past page load.
                shadowOf((WebView) ad.getChildAt(i)).getWebViewClient().onPageFinished((WebView) ad.getChildAt(i), "http://template.baseurl/");
            }
        }
        ad.getMraidBridge().close(); // the creative's own close
        assertFalse(dialog.isShowing());

        interstitial.destroy();
        interstitial.destroy(); // a repeated teardown
        // The second destroy must not throw, and afterwards the chain is empty.
        assertEquals(0, interstitial.getChainLength());
    }
}
