/*
 * Exercises the content API manager's GetContentTask paths against a local StubServer whose base
 * URL setUp writes into the configuration. The paths are: reading a fresh block from the
 * ContentModel store, fetching a stale block by page and storing only its first page, and merging
 * a lead block with highlight blocks. The tests also cover falling back to the store when a
 * request fails, loading the hierarchy, resolving article lookups and loading the live-streaming
 * item. Each call reports to a ContentServer.Result, which idles the main looper until a listener
 * callback sets a value. A failure arrives as a VerveError value, not as a thrown exception.
 */
package com.garrotor.capi;

import com.garrotor.droid.sideline.ConfigurationTest.Recording;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import com.garrotor.droid.sideline.managers.PageviewHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The job paths of GetContentTask, through ContentApiManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GetContentTaskTest {

    private StubServer stub;
    private ContentApiManager capi;

    @Before
    public void setUp() throws Exception {
        // Points BASE_URL_SETTING at the new server before the manager is first used, so every
        // request in the test reaches this server.
        stub = ContentServer.start();
        capi = VerveApplication.getInstance().getCAPI();
    }

    @After
    public void tearDown() {
        // Some tests stop the server early to go offline; it is stopped here either way.
        stub.stop();
    }

    /**
     * Builds a stored item with only the fields these tests check; the time is in milliseconds and
     * decides the order the store returns.
     */
    private static ContentItem item(String id, String title, long time) {
        ContentItem item = new ContentItem();
        item.setExternalId(id);
        item.setTitle(title);
        item.setPubDate(new Date(time));
        return item;
    }

    /**
     * Keeps the order of the items, so assertions on the list check order as well as content.
     */
    private static List<String> titles(List<ContentItem> items) {
        List<String> titles = new ArrayList<>();
        for (ContentItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void freshBlockComesFromTheStoreSortedWithoutDuplicateTitles() throws Exception {
        DisplayBlock local = ContentServer.block(102, "Local");
        ContentServer.model().updateContentItems(ContentServer.locale(), local,
                Arrays.asList(item("x1", "Older", 1000), item("x2", "Newest", 3000), item("x3", "Older", 2000)));

        ContentServer.Result result = new ContentServer.Result();
        // No max-age argument, so the stored items are served as they are and no server request is
        // made.
        capi.getContent(new ContentRequest(local, 21, 0), result);
        ContentResponse response = result.await();

        // Stored times are 1000, 3000 and 2000 ms; the result is newest first, with only one item
        // per title.
        assertEquals(Arrays.asList("Newest", "Older"), titles(response.getItems()));
        // The surviving "Older" item is x1, the first one inserted at 1000 ms, not the newer x3.
        assertEquals("x1", response.getItemAt(1).getExternalId());
    }

    @Test
    public void staleBlockIsFetchedByPageAndStored() throws Exception {
        DisplayBlock local = ContentServer.block(102, "Local");
        ContentServer.model().updateContentItems(ContentServer.locale(), local, Arrays.asList(item("x1", "Old", 1000)));

        ContentServer.Result first = new ContentServer.Result();
        // A max age of 0 treats the stored item as stale, so page 0 comes from the server.
        capi.getContent(new ContentRequest(local, 2, 0), 0, first);
        List<String> expected = Arrays.asList("Farmers market moves to Main Street", "Park cleanup volunteers wanted");
        assertEquals(expected, titles(first.<ContentResponse>await().getItems()));
        // The fetched page has replaced the stored list, so "Old" is gone.
        assertEquals(expected, titles(ContentServer.model().getContentItems(ContentServer.locale(), local).getItems()));

        ContentServer.Result second = new ContentServer.Result();
        // Page 1, even without a max age, comes from the server; the assertions after it show that
        // it is returned but not added to the store.
        capi.getContent(new ContentRequest(local, 2, 1), second);
        ContentResponse page = second.await();
        assertEquals(Arrays.asList("Local bakery wins state award", "Fire station gets new engine"), titles(page.getItems()));
        assertEquals(1, page.getPageNum());
        assertEquals(expected, titles(ContentServer.model().getContentItems(ContentServer.locale(), local).getItems()));

        ContentServer.Result all = new ContentServer.Result();
        capi.getContent(new ContentRequest(local, -1, 0), 0, all); // no item count asked: the whole list
        assertEquals(25, all.<ContentResponse>await().getItemCount());
    }

    @Test
    public void highlightBlocksComeInOneMultilistAndJoinTheLeadBlock() throws Exception {
        ContentServer.Result hierarchy = new ContentServer.Result();
        // findBlockById can resolve block 101 only after the hierarchy has loaded.
        capi.ensureHierarchy(hierarchy);
        hierarchy.await();
        DisplayBlock top = capi.findBlockById(101);

        ContentServer.Result result = new ContentServer.Result();
        // Asks for 3 items of block 101, accepting stored data up to 60000 ms old; the highlight
        // items arrive in the same response.
        capi.getContentWithHighlight(new ContentRequest(top, 3, 0), 60000, result);
        ContentResponse response = result.await();

        assertEquals(top, response.getDisplayBlock());
        assertEquals(Arrays.asList("City council approves new budget", "Bridge repairs to start in spring",
                "School board names new superintendent"), titles(response.getItems()));
        List<ContentItem> highlights = response.getHighlightedItems();
        assertEquals(Arrays.asList("Farmers market moves to Main Street", "Tigers win season opener"), titles(highlights));
        assertEquals(Arrays.asList(3, 6), Arrays.asList(highlights.get(0).getHighlightPosition(), highlights.get(1).getHighlightPosition()));
        // Highlight block 103 is also stored as its own first page: 3 items, starting with a10301.
        assertEquals(3, ContentServer.model().getContentItems(ContentServer.locale(), capi.findBlockById(103)).getItemCount());
        assertEquals("a10301", ContentServer.model().getContentItems(ContentServer.locale(), capi.findBlockById(103)).getItemAt(0).getExternalId());

        stub.stop(); // offline, only the highlight blocks' first pages are stored, not the lead's next page
        ContentServer.Result next = new ContentServer.Result();
        // Page 1 with a max age of 0 can't come from the store, so the stopped server yields a
        // NETWORK error.
        capi.getContentWithHighlight(new ContentRequest(top, 3, 1), 0, next);
        assertEquals(VerveError.Kind.NETWORK, next.<VerveError>await().getKind());
    }

    @Test
    public void failedRequestFallsBackToTheStoreForTheFirstPageOnly() throws Exception {
        // Block 999 is not on the server; its stored first page is the only source of items for
        // it.
        DisplayBlock gone = ContentServer.block(999, "Gone");
        ContentServer.model().updateContentItems(ContentServer.locale(), gone, Arrays.asList(item("g1", "Kept offline", 1000)));

        ContentServer.Result first = new ContentServer.Result();
        // The request fails, and page 0 falls back to the stored item.
        capi.getContent(new ContentRequest(gone, 21, 0), 0, first);
        assertEquals(Arrays.asList("Kept offline"), titles(first.<ContentResponse>await().getItems()));

        ContentServer.Result next = new ContentServer.Result();
        // Page 1 has no stored fallback, so the failure reaches the listener.
        capi.getContent(new ContentRequest(gone, 21, 1), next);
        VerveError error = next.await();
        assertEquals(VerveError.Kind.NETWORK, error.getKind());
    }

    @Test
    public void hierarchyLoadsAndLookupsFindArticlesOfflineAndOnline() throws Exception {
        // loadPageviewHandler appends, so the Recording handler is the last in the list.
        VerveApplication.getInstance().getConfiguration().loadPageviewHandler(Recording.class.getName());
        List<PageviewHandler> handlers = VerveApplication.getInstance().getConfiguration().getPageviewHandlers();
        Recording handler = (Recording) handlers.get(handlers.size() - 1);
        // No hierarchy has been loaded in this application yet.
        assertTrue(capi.isHierarchyRequired());
        ContentServer.Result hierarchy = new ContentServer.Result();
        capi.ensureHierarchy(hierarchy);
        DisplayBlock root = hierarchy.await();
        assertEquals("Top Stories", root.getDisplayBlocks().get(0).getName());
        assertEquals("Sports", capi.findBlockById(103).getName());
        assertEquals(107, capi.getLiveStreamingDisplayBlock().getId());
        // User preferences arrive with the hierarchy, including the ad mediation chain that
        // MediationTest relies on.
        assertEquals("verve", capi.getUserPreferences().getValue("ad_mediation_chain", null));
        // Loading the hierarchy hands its root to the page-view handlers.
        assertEquals(root, handler.hierarchy);

        String link = stub.base() + "/capi/articles/a10203";
        ContentLookupRequest offline = new ContentLookupRequest(null, link);
        // An offline lookup searches only the store, which holds nothing for block 102 yet.
        offline.setSearchOffline(true);
        ContentServer.Result notYet = new ContentServer.Result();
        capi.contentLookup(offline, notYet);
        assertTrue(notYet.<ContentLookupResponse>await().getItems().isEmpty());

        ContentServer.Result loaded = new ContentServer.Result();
        // Loading block 102 stores article a10203, so the same offline lookup now finds it.
        capi.getContent(new ContentRequest(capi.findBlockById(102), 21, 0), loaded);
        loaded.await();
        ContentServer.Result found = new ContentServer.Result();
        capi.contentLookup(offline, found);
        assertEquals(Arrays.asList("Local bakery wins state award"), titles(found.<ContentLookupResponse>await().getItems()));

        ContentServer.Result online = new ContentServer.Result();
        // An online lookup by id under the root; its result is also kept as the manager's search
        // items.
        capi.contentLookup(new ContentLookupRequest(root, "a10302"), online);
        assertEquals(Arrays.asList("Marathon route announced"), titles(online.<ContentLookupResponse>await().getItems()));
        assertEquals(online.<ContentLookupResponse>await().getItems(), capi.getSearchContentItems());
    }

    @Test
    public void liveStreamIsLoadedAndAvailableOnlyInsideItsDayParts() throws Exception {
        ContentServer.Result hierarchy = new ContentServer.Result();
        capi.ensureHierarchy(hierarchy);
        hierarchy.await();
        ContentServer.Result live = new ContentServer.Result();
        capi.requestLieStreamingItem(live);
        // Success comes through onLiveStreamingItemRecieved, which Result records as TRUE.
        assertEquals(Boolean.TRUE, live.await());

        LiveStreamingItem item = capi.getLiveStreamingItem();
        assertEquals("iframe", item.getDeliveryMethod());
        LiveStreamingDayPart monday = item.getDayParts().get(0);
        assertEquals(java.util.Calendar.MONDAY, monday.getDayOfWeek());
        long mondayEvening = 1797291000000L; // Mon 14 Dec 2026 18:30 in New York
        // covers checks both the weekday and the time window: one hour later falls outside the
        // window, and 24 hours later falls on another day.
        assertTrue(monday.covers(mondayEvening));
        assertFalse(monday.covers(mondayEvening + 3600000L));
        assertFalse(monday.covers(mondayEvening + 24 * 3600000L));
    }
}
