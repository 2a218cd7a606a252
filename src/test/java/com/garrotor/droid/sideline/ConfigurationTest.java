/*
 * Tests how Configuration loads page-view handlers and the publisher by class name, and how
 * DefaultPublisher maps URI paths to fragments. Recording is a handler subclass that
 * GetContentTaskTest also uses to see the loaded hierarchy. Its static PLAYS list collects video
 * reports.
 */
package com.garrotor.droid.sideline;

import android.net.Uri;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.chartbeat.ChartbeatPageViewHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** A configured page-view handler that records the hierarchy and the video reports it gets. */
    public static class Recording extends ChartbeatPageViewHandler {
        /**
         * Static, so it gathers reports from every Recording instance and keeps them from one test
         * to the next, since nothing here clears it.
         */
        public static final List<String> PLAYS = new ArrayList<>();
        /**
         * Stays null until setHierarchy is called.
         */
        public DisplayBlock hierarchy;

        @Override
        public void setHierarchy(DisplayBlock root) {
            hierarchy = root;
        }

        @Override
        public void reportVideoPlay(String url, DisplayBlock block, ContentItem item, MediaItem media, boolean story,
                int position, VideoAction action) {
            // Each entry is the action's string form, a space, then the URL.
            PLAYS.add(action + " " + url);
        }
    }

    @Test
    public void appStartLoadsConfigWithDefaultPublisher() {
        // The application loaded its configuration at startup, so no load call is needed here.
        Configuration configuration = VerveApplication.getInstance().getConfiguration();
        assertEquals(DefaultPublisher.class, configuration.getPublisher().getClass());
        assertEquals(DefaultPublisher.class.getName(), configuration.getProperties().getProperty("publisher.default"));
    }

    @Test
    public void handlerClassesThatExistAreLoadedAndMissingOnesSkipped() {
        Configuration configuration = new Configuration();
        configuration.loadPageviewHandler(Recording.class.getName());
        // A class that can't be found is skipped without an exception, which leaves exactly one
        // handler.
        configuration.loadPageviewHandler("com.garrotor.droid.sideline.NoSuchHandler");
        assertEquals(1, configuration.getPageviewHandlers().size());
        assertTrue(configuration.getPageviewHandlers().get(0) instanceof Recording);

        configuration.loadPublisher(DefaultPublisher.class.getName());
        Publisher publisher = configuration.getPublisher();
        // A failed publisher load keeps the same publisher instance that was loaded before.
        configuration.loadPublisher("com.garrotor.droid.sideline.NoSuchPublisher");
        assertSame(publisher, configuration.getPublisher());
    }

    @Test
    public void publisherFindsFragmentByUriPath() {
        DefaultPublisher publisher = new DefaultPublisher();
        assertTrue(publisher.getFragmentFor(Uri.parse("sideline://x/test/sample")) instanceof TestSampleFragment);
        // A path with no registered fragment yields null.
        assertNull(publisher.getFragmentFor(Uri.parse("sideline://x/no/such")));
        // The default publisher adds no publisher-specific settings.
        assertTrue(publisher.getPublisherSpecificSettings(VerveApplication.getInstance()).isEmpty());
    }
}
