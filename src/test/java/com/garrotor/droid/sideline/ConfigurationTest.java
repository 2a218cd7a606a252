package com.garrotor.droid.sideline;

import android.net.Uri;

import com.garrotor.droid.sideline.managers.PageviewHandler;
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

    public static class CountingHandler implements PageviewHandler {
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
