package com.garrotor.droid.sideline;

import android.app.Application;
import android.net.Uri;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.sideline.managers.PageviewHandler;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** A page-view handler that counts the reports it gets. */
    public static class CountingHandler implements PageviewHandler {
        public int reports;
        public DisplayBlock hierarchy;
        @Override public void init(Application app, Verve api) {}
        @Override public void reset() {}
        @Override public void reportPageview(DisplayBlock b, ContentItem i, boolean s, DisplayBlock k, SettingsManager.CategoryLayoutMode m) { reports++; }
        @Override public void reportMediaView(DisplayBlock b, ContentItem i, MediaItem m, boolean s, int d, boolean r) { reports++; }
        @Override public void reportVideoPlay(String p, DisplayBlock b, ContentItem i, MediaItem m, boolean s, int d, VideoAction a) { reports++; }
        @Override public void reportShare(DisplayBlock b, ContentItem i, String l) { reports++; }
        @Override public void reportMediaThumbsView(DisplayBlock b, ContentItem i) { reports++; }
        @Override public void reportCustomPageview(String p, Integer m, Integer a) { reports++; }
        @Override public void setHierarchy(DisplayBlock root) { hierarchy = root; }
        @Override public void reportStaticLink(DisplayBlock b, ContentItem i, String h, DisplayBlock k) { reports++; }
        @Override public void reportComment(DisplayBlock b, ContentItem i) { reports++; }
        @Override public void reportWeatherIconTapped() { reports++; }
        @Override public void reportLiveStreamingTapped() { reports++; }
        @Override public void reportSaveStory(DisplayBlock b, ContentItem i) { reports++; }
        @Override public void reportSaveVideo(DisplayBlock b, ContentItem i, int p) { reports++; }
        @Override public void reportSavePhoto(DisplayBlock b, ContentItem i, MediaItem m, int p) { reports++; }
        @Override public void reportTappingBreakingNewsBar(DisplayBlock b, ContentItem i) { reports++; }
        @Override public void reportTappingPushNotification() { reports++; }
        @Override public void reportRateApp(RateAppAction a) { reports++; }
        @Override public void reportSplashAdRequest() { reports++; }
        @Override public void reportInterstitialAdRequest(boolean a) { reports++; }
        @Override public void reportMenuOpen() { reports++; }
    }

    @Test
    public void appStartLoadsConfigWithDefaultPublisher() {
        Configuration configuration = VerveApplication.getInstance().getConfiguration();
        assertEquals(DefaultPublisher.class, configuration.getPublisher().getClass());
        assertEquals(DefaultPublisher.class.getName(), configuration.getProperties().getProperty("publisher.default"));
    }

    @Test
    public void handlerClassesThatExistAreLoadedAndMissingOnesSkipped() {
        Configuration configuration = new Configuration();
        configuration.loadPageviewHandler(CountingHandler.class.getName());
        configuration.loadPageviewHandler("com.garrotor.droid.sideline.NoSuchHandler");
        assertEquals(1, configuration.getPageviewHandlers().size());
        assertTrue(configuration.getPageviewHandlers().get(0) instanceof CountingHandler);

        configuration.loadPublisher(DefaultPublisher.class.getName());
        Publisher publisher = configuration.getPublisher();
        configuration.loadPublisher("com.garrotor.droid.sideline.NoSuchPublisher");
        assertSame(publisher, configuration.getPublisher());
    }

    @Test
    public void publisherFindsFragmentByUriPath() {
        DefaultPublisher publisher = new DefaultPublisher();
        assertTrue(publisher.getFragmentFor(Uri.parse("sideline://x/test/sample")) instanceof TestSampleFragment);
        assertNull(publisher.getFragmentFor(Uri.parse("sideline://x/no/such")));
        assertTrue(publisher.getPublisherSpecificSettings(VerveApplication.getInstance()).isEmpty());
    }
}
