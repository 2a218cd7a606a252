/*
 * Tests CSSAutoRefreshHandler against a StubServer that is started fresh for each test: single
 * refresh calls, then the repeating auto-refresh until it is cancelled. Each callback is recorded
 * in events as a word. "css" means a body that holds #212121, the color in remote.css. "error"
 * means a failed fetch, and "cancel" the end of auto-refresh.
 */
package com.garrotor.droid.sideline.v2.flexibleui.diagnostics;

import android.os.Looper;

import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CSSAutoRefreshHandlerTest {

    private StubServer stub;
    private final List<String> events = new ArrayList<>();
    /**
     * onSuccess also asserts that it runs on the main looper, so a delivery from a worker thread
     * fails the test.
     */
    private final CSSAutoRefreshHandler.CssStreamCallback callback = new CSSAutoRefreshHandler.CssStreamCallback() {
        @Override
        public void onSuccess(String css) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            events.add(css.contains("#212121") ? "css" : "other");
        }

        @Override
        public void onError() {
            events.add("error");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    };

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start(0);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /**
     * Polls until at least count callbacks have been recorded; extra callbacks do not make it wait
     * longer.
     */
    private void awaitEvents(int count) throws Exception {
        Screens.waitFor(count + " events", () -> events.size() >= count);
    }

    @Test
    public void refreshDownloadsOnceAndAutoRefreshRunsUntilCancelled() throws Exception {
        CSSAutoRefreshHandler handler = new CSSAutoRefreshHandler();
        // Both fetches run at the same time, so the checks below use contains rather than an
        // order.
        handler.refresh(stub.base() + "/css/remote.css", callback);
        handler.refresh(stub.base() + "/css/missing.css", callback);
        awaitEvents(2);
        assertTrue(events.contains("css"));
        assertTrue(events.contains("error"));
        // Single refresh calls never switch on the auto-refresh mode.
        assertFalse(handler.isAutoRefreshInProgress());

        events.clear();
        // Auto-refresh is in progress as soon as this returns, before the first download has
        // finished.
        handler.startAutoRefresh(stub.base() + "/css/remote.css", 1, callback);
        assertTrue(handler.isAutoRefreshInProgress());
        awaitEvents(1);
        // Moving the main looper's clock on by one second lets the next scheduled fetch start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        awaitEvents(2);
        handler.cancelAutoRefresh();
        assertFalse(handler.isAutoRefreshInProgress());
        // Exactly two downloads, then the cancel: cancelling stops any further fetch.
        assertEquals("[css, css, cancel]", events.toString());
    }
}
