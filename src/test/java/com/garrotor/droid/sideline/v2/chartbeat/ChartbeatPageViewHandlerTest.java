/*
 * Checks the page views reported to Chartbeat by reading back the log lines that ShadowLog
 * captured under the tag "Chartbeat". Each test first stops the SDK's static tracker and clears
 * the log. It then loads ChartbeatPageViewHandlerRaycom beside the configured handler and starts a
 * content stub, so that a section hierarchy can be fetched. The first test reports page views
 * directly through the app's content API. The second opens an article screen and looks for the
 * view line that the added handler logs.
 */
package com.garrotor.droid.sideline.v2.chartbeat;

import com.chartbeat.androidsdk.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentServer;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.v2.ArticleTest;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChartbeatPageViewHandlerTest {

    @Test
    public void articlePageViewReachesBothChartbeatHandlers() throws Exception {
        Tracker.stopTracker(); // the SDK's tracker is static: an earlier test may have started it
        ShadowLog.clear();
        VerveApplication app = VerveApplication.getInstance();
        // config.properties names the plain handler; the Raycom variant is added beside it.
        app.getConfiguration().loadPageviewHandler(ChartbeatPageViewHandlerRaycom.class.getName());
        StubServer stub = ContentServer.start();
        try {
            ContentItem item = new ContentItem();
            item.setTitle("Storm hits the coast");
            item.setExternalId("a-17");
            item.setCreator("By Jane Roe");
            item.setLink("https://news.example.com/local/storm?id=17");

            // A bare DisplayBlock, reported before any hierarchy has been fetched, must log
            // nothing.
            app.getCAPI().reportPageview(new DisplayBlock(), item, false, null, null);
            assertEquals(0, chartbeatLog().size()); // no hierarchy (settings) yet: nothing tracked

            // The first section of the stub's hierarchy. Fetching it also makes the settings
            // available, so the same report now reaches both handlers.
            DisplayBlock section = ContentServer.hierarchy().getDisplayBlocks().get(0);
            app.getCAPI().reportPageview(section, item, false, null, null);
            // The start line appears once, ahead of both handlers. The configured handler keys its
            // lines by the external id and drops the "By " prefix from the creator. The added
            // handler keys its lines by the link's path plus query, with the scheme and host
            // removed, and logs its own section and author lists. Both use the same title suffix.
            assertEquals(Arrays.asList(
                    "start account=10001 domain=sideline.example.com",
                    "view domain=sideline.example.com id=a-17 title=Storm hits the coast - Sideline",
                    "sections id=a-17 [" + section.getName() + "]",
                    "authors id=a-17 [Jane Roe]",
                    "view domain=sideline.example.com id=/local/storm?id=17 title=Storm hits the coast - Sideline",
                    "sections id=/local/storm?id=17 [news]",
                    "authors id=/local/storm?id=17 [sideline-articles, all-articles]"), chartbeatLog());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void raycomTracksAnOpenedArticleByItsLinkPath() throws Exception {
        Tracker.stopTracker();
        ShadowLog.clear();
        VerveApplication app = VerveApplication.getInstance();
        app.getConfiguration().loadPageviewHandler(ChartbeatPageViewHandlerRaycom.class.getName());
        StubServer stub = ContentServer.start();
        try {
            DisplayBlock section = ContentServer.hierarchy().getDisplayBlocks().get(0);
            // Opens the first of a one-item list. The added handler keys its view by the opened
            // item's link path.
            ArticleTest.open(section, Arrays.asList(ArticleTest.item("a1", "Storm", "<p>Rain.</p>")), 0);
            // The whole log is the failure message, so a mismatch shows every line that was
            // logged.
            assertTrue(chartbeatLog().toString(), chartbeatLog().contains(
                    "view domain=sideline.example.com id=/articles/a1 title=Storm - Sideline"));
        } finally {
            stub.stop();
        }
    }

    /**
     * Returns the message text of each Chartbeat-tagged log entry, in the order it was logged; tag
     * and priority are dropped.
     */
    private static List<String> chartbeatLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Chartbeat")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
