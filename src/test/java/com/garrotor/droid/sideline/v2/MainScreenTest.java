/*
 * Robolectric tests that drive the app from launch through the main screen. They cover the splash
 * ad task stack, the side menu sections, paged story lists, search, saved media, the bottom
 * banner, the breaking news bar, the live stream button and a failed hierarchy load. Before each
 * test a stub content server starts and the ad base URL is pointed at the same server; after each
 * test it stops. Lists and ads fill asynchronously, so the helpers poll with Screens.waitFor
 * instead of asserting at once. launch() goes through NotificationRoutingActivity and the splash
 * ad, while openMainScreen() builds NavigationActivity directly without them.
 */
package com.garrotor.droid.sideline.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.advert.SplashAdManager;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.ContentServer;
import com.garrotor.capi.LiveStreamingDayPart;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.common.BreakingNewsListAdapter;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.fragments.StaticLinkFragment;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Holds the content server for one test: startServer() assigns it before each test and
     * stopServer() stops it after each test.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
        // Ad requests go to the same server under /ad, so the splash and banner ads come from it
        // too.
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(VerveAdUtils.AD_BASE_URL_SETTING, server.base() + "/ad");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NavigationActivity openMainScreen() throws Exception {
        ContentServer.hierarchy();
        return Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.createIntent(null, null, VerveApplication.getInstance())).setup().get();
    }

    /**
     * Keeps the menu's order, so tests can compare the whole list as one string.
     */
    private static List<String> names(List<DisplayBlock> blocks) {
        List<String> names = new ArrayList<>();
        for (DisplayBlock block : blocks) {
            names.add(block.getName());
        }
        return names;
    }

    private static RecyclerView stories(NavigationActivity activity, int rows) throws Exception {
        // Waits for an exact item count, which includes the extra rows (load more, search online,
        // no more), and then looks the list up again.
        Screens.waitFor(rows + " rows", () -> {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewNews);
            return list != null && list.getAdapter().getItemCount() == rows;
        });
        return (RecyclerView) activity.findViewById(R.id.recyclerViewNews);
    }

    /** The row at position, scrolled into view (again, where a late layout of the list moved it out). */
    private static View row(RecyclerView list, int position) throws Exception {
        // Each poll that finds no view holder scrolls toward the position, and the next poll
        // checks again.
        Screens.waitFor("row " + position, () -> {
            boolean shown = list.findViewHolderForAdapterPosition(position) != null;
            if (!shown) {
                list.scrollToPosition(position);
            }
            return shown;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void choose(NavigationActivity activity, int section) {
        // The menu must be visible after the hamburger click; the section index follows
        // getMenuList order, where 1 is Local, 3 Videos, 5 Traffic, 11 Saved Videos and 12 Saved
        // Photos.
        activity.findViewById(R.id.hamburger_button_menu).performClick();
        ListView menu = (ListView) activity.findViewById(R.id.side_menu_list);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performItemClick(null, section, 0);
    }

    /**
     * Starts the app as its launcher icon does, its screens stacked as Android stacks them: the
     * splash ad in front until it closes, then the main screen.
     */
    private Screens.Task launch() throws Exception {
        ContentServer.reset(VerveAdSDK.class); // a fresh ad SDK that follows this test's application
        VerveAdSDK.initialize(VerveApplication.getInstance());
        // The first screen shown must have its splash view visible, and the splash ad must point
        // at the server's /ad/image.png before the test waits for the main screen.
        Screens.Task task = new Screens.Task(NotificationRoutingActivity.class);
        assertEquals(View.VISIBLE, task.shown.get(0).findViewById(R.id.splashView).getVisibility());
        assertTrue(Screens.splashAd(task).contains(server.base() + "/ad/image.png"));
        task.waitFor("the main screen", () -> task.front() instanceof NavigationActivity);
        return task;
    }

    @Test
    public void oneSplashAdInFrontAtTheStartNoneBetweenScreensAndOneOnAReturnAfterTheInterval() throws Exception {
        Screens.Task task = launch();
        // After launch the stack holds the routing screen, the ad screen, the routing screen again
        // and then the main screen.
        assertEquals("[NotificationRoutingActivity, AdActivity, NotificationRoutingActivity, NavigationActivity]", task.toString());
        NavigationActivity main = (NavigationActivity) task.front();
        // Opening a story, going back and pausing for one minute adds DetailsActivity and two
        // NavigationActivity entries, with no AdActivity, because the interval has not passed.
        row(stories(main, 10), 0).performClick();
        task.waitFor("the story", () -> task.front() instanceof DetailsActivity);
        task.back();
        task.home(Duration.ofMinutes(1));
        assertEquals("[NotificationRoutingActivity, AdActivity, NotificationRoutingActivity, NavigationActivity, "
                + "DetailsActivity, NavigationActivity, NavigationActivity]", task.toString());

        // An interval of 0 makes the next return show the splash ad again; the finally block
        // resets SplashAdManager so later tests do not inherit the 0 interval.
        SplashAdManager.instance().setInterval(0); // the interval has passed since the splash ad
        try {
            task.home(Duration.ofMinutes(1));
            assertTrue(Screens.splashAd(task).contains(server.base() + "/ad/image.png"));
            // After the ad closes, the same main screen instance must be back in front.
            task.waitFor("the main screen", () -> task.front() == main);
            assertEquals("[NotificationRoutingActivity, AdActivity, NotificationRoutingActivity, NavigationActivity, "
                    + "DetailsActivity, NavigationActivity, NavigationActivity, NavigationActivity, AdActivity, NavigationActivity]",
                    task.toString());
        } finally {
            ContentServer.reset(SplashAdManager.class);
        }
    }

    @Test
    public void launcherOpensMainScreenWithSectionsAndStoriesAndLoadsMore() throws Exception {
        NavigationActivity activity = (NavigationActivity) launch().front();
        // This is the full menu in order, and Top Stories is selected by default.
        assertEquals("[Top Stories, Local, Sports, Videos, My Neighbourhood, Traffic, Weather, Forecast, Radar, "
                + "Search, Saved Stories, Saved Videos, Saved Photos]", names(activity.getMenuList()).toString());
        assertEquals("Top Stories", activity.getMenuSelectedBlock().getName());
        // The homepage's 8 stories with the Local and Sports highlights at positions 3 and 6.
        RecyclerView list = stories(activity, 10);
        assertTrue(Screens.texts(row(list, 0)).contains("City council approves new budget"));
        row(list, 0).performClick();
        // The click records a started intent aimed at DetailsActivity.
        assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Local has 25 stories: a first page of 21 and a load-more row, then the last 4 and a no-more row.
        choose(activity, 1);
        // Twenty-two rows means 21 stories plus the load more row at index 21; after the click, 26
        // rows means all 25 stories plus the no more row at index 25.
        list = stories(activity, 22);
        assertEquals("Local", ((android.widget.TextView) activity.findViewById(R.id.textLeft)).getText().toString());
        assertEquals("[Load more]", Screens.texts(row(list, 21)).toString());
        row(list, 21).performClick();
        stories(activity, 26);
        assertTrue(Screens.texts(row(list, 24)).contains("Old mill to become apartments"));
        assertEquals("[No more stories]", Screens.texts(row(list, 25)).toString());

        // Traffic, at index 5, is a static page, so it opens a StaticLinkFragment whose URL ends
        // with the traffic page path.
        choose(activity, 5);
        Screens.waitFor("the page", () -> activity.getSupportFragmentManager().getFragments().get(0) instanceof StaticLinkFragment);
        assertTrue(((StaticLinkFragment) activity.getSupportFragmentManager().getFragments().get(0)).getUrl()
                .endsWith("/capi/pages/traffic.html"));
    }

    @Test
    public void topBarSearchShowsStoredMatchesThenOnlineOnesAndNoMatchTheEmptyState() throws Exception {
        NavigationActivity activity = (NavigationActivity) launch().front();
        stories(activity, 10);
        activity.findViewById(R.id.button_search).performClick();
        TextView searchText = (TextView) activity.findViewById(R.id.search_text);
        searchText.setText("bakery");
        activity.findViewById(R.id.button_go).performClick();
        // Two rows means the locally stored match plus the search online row, and Search becomes
        // the selected block.
        RecyclerView list = stories(activity, 2);
        assertEquals("Search", activity.getMenuSelectedBlock().getName());
        assertTrue(Screens.texts(row(list, 0)).contains("Local bakery wins state award"));
        assertEquals("[Search online]", Screens.texts(row(list, 1)).toString());

        row(list, 1).performClick();
        // Searching online replaces the list with the server's single match.
        assertTrue(Screens.texts(row(stories(activity, 1), 0)).contains("Local bakery wins state award"));

        // only the server has it: the search-more row alone, then, after an empty submit that
        // searches nothing, the server's two stories
        searchText.setText("fair");
        // The keyboard search action submits the query the same way the go button does.
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.waitFor("the search-more row alone", () -> "[Search online]".equals(Screens.texts(row(stories(activity, 1), 0)).toString()));
        list = stories(activity, 1);
        searchText.setText("");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(list, 0).performClick();
        list = stories(activity, 2);
        List<String> found = Screens.texts(row(list, 0));
        found.addAll(Screens.texts(row(list, 1)));
        assertTrue(found.toString(), found.contains("Street fair this weekend") && found.contains("Senior centre hosts craft fair"));

        // A query that matches nothing leaves only the search online row; clicking it leaves zero
        // rows and the container's No stories text.
        searchText.setText("qqzz");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(stories(activity, 1), 0).performClick();
        stories(activity, 0);
        assertEquals("[No stories]", Screens.texts(activity.findViewById(R.id.contentContainer)).toString());
    }

    @Test
    public void galleryVideoAndPhotoSavedShowUnderSavedVideosAndPhotosUntilUnsaved() throws Exception {
        NavigationActivity activity = (NavigationActivity) launch().front();
        // Videos, at index 3, lists 4 rows, and row 0 opens a MixedMediaActivity whose save button
        // toggles the saved state.
        choose(activity, 3);
        row(stories(activity, 4), 0).performClick();
        MixedMediaActivity video = Robolectric.buildActivity(MixedMediaActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        video.findViewById(R.id.mediaSave).performClick();
        choose(activity, 11);
        assertTrue(Screens.texts(row(stories(activity, 1), 0)).contains("Video: storm rolls over the bay"));
        // A second click on the save button unsaves the video, so the test polls until Saved
        // Videos shows its empty text.
        video.findViewById(R.id.mediaSave).performClick();
        choose(activity, 11);
        Screens.waitFor("no saved videos", () -> Screens.texts(activity.findViewById(R.id.contentContainer)).contains("No stories"));

        choose(activity, 0);
        row(stories(activity, 10), 0).performClick();
        DetailsActivity story = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Screens.waitFor("the story", () -> story.findViewById(R.id.detailsPager).findViewWithTag(0) != null);
        // A photo saved from the story page's inline gallery must appear under Saved Photos,
        // captioned with the story's title.
        story.findViewById(R.id.detailsPager).findViewWithTag(0).findViewById(R.id.inlineGallery).performClick();
        Robolectric.buildActivity(MixedMediaActivity.class, shadowOf(story).getNextStartedActivity()).setup().get()
                .findViewById(R.id.mediaSave).performClick();
        choose(activity, 12);
        row(stories(activity, 1), 0).performClick();
        MixedMediaActivity saved = Robolectric.buildActivity(MixedMediaActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("City council approves new budget", ((TextView) saved.findViewById(R.id.mediaCaption)).getText().toString());
        saved.findViewById(R.id.mediaSave).performClick();
        choose(activity, 12);
        Screens.waitFor("no saved photos", () -> Screens.texts(activity.findViewById(R.id.contentContainer)).contains("No stories"));
    }

    @Test
    public void withTheAdminSettingTheMainBannerOffersFeedbackByMail() throws Exception {
        ContentServer.reset(SettingsManager.class);
        // The admin flag is read from the default shared preferences, and with it set the banner
        // ad includes a feedback button.
        PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance()).edit().putBoolean("admin", true).apply();
        NavigationActivity activity = openMainScreen();
        ViewGroup banner = (ViewGroup) activity.findViewById(R.id.adview_bottom);
        Screens.waitFor("the banner", () -> banner.getChildCount() > 0);
        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        View feedback = null;
        // Keeps the last Button among the ad's children as the feedback control.
        for (int i = 0; i < ad.getChildCount(); i++) {
            feedback = ad.getChildAt(i) instanceof Button ? ad.getChildAt(i) : feedback;
        }
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        // The feedback click starts an ACTION_CHOOSER intent, which Robolectric records on the
        // application's shadow.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theMainBannersCreativeGetsTheListsScrolls() throws Exception {
        NavigationActivity activity = openMainScreen();
        RecyclerView list = stories(activity, 10);
        ViewGroup banner = (ViewGroup) activity.findViewById(R.id.adview_bottom);
        Screens.waitFor("the banner", () -> banner.getChildCount() > 0);
        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        WebView page = null;
        for (int i = 0; i < ad.getChildCount(); i++) {
            page = ad.getChildAt(i) instanceof WebView ? (WebView) ad.getChildAt(i) : page;
        }
        ((VRVSDKJavascriptInterface) shadowOf(page).getJavascriptInterface("vrvsdk")).onSubscribeScrollDataListener("onAppScroll");
        list.scrollBy(0, 200);
        // page is reassigned in the loop above, so it is copied into an effectively final local
        // that the lambda can capture.
        WebView creative = page;
        Screens.waitFor("the scroll", () -> String.valueOf(shadowOf(creative).getLastEvaluatedJavascript()).startsWith("onAppScroll("));
    }

    @Test
    public void failedHierarchyShowsTheError() throws Exception {
        // A server that is started and then stopped leaves an address with nothing listening, so
        // the hierarchy request fails.
        StubServer gone = StubServer.start(0);
        gone.stop();
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(ContentApiManager.BASE_URL_SETTING, gone.base() + "/capi");
        NotificationRoutingActivity splash = Robolectric.buildActivity(NotificationRoutingActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The failure shows a dialog titled Error with the network error string, and the routing
        // screen stays open rather than finishing.
        Screens.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.error_network), shadowOf(dialog).getMessage().toString());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void breakingNewsBarShowsTheNewestItemAndClosingMarksItSeen() throws Exception {
        NavigationActivity activity = openMainScreen();
        RecyclerView bar = (RecyclerView) activity.findViewById(R.id.recyclerViewBreakingNews);
        // Polls until the bar is visible and holds exactly one item.
        Screens.waitFor("the bar", () -> bar.getVisibility() == View.VISIBLE && bar.getChildCount() == 1);
        assertTrue(Screens.texts(bar).contains("Highway closed after crash"));
        assertEquals("Breaking News", activity.getVisibleBreakingNewsBarDisplayBlock().getName());

        // This item carries only the block id and external id of the shown item, which are enough
        // to query whether that item was seen.
        ContentItem shown = new ContentItem();
        shown.setDisplayBlockId(106);
        shown.setExternalId("a10601");
        assertFalse(SettingsManager.getInstance().isContentItemMarkedAsSeen(shown));
        // Clicking close marks the item seen and then hides the bar with GONE.
        bar.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        assertTrue(SettingsManager.getInstance().isContentItemMarkedAsSeen(shown));
        Screens.waitFor("the bar to close", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void breakingNewsBarShowsANewerItemInsteadAndEmptiesOnAnUndatedOne() throws Exception {
        NavigationActivity activity = openMainScreen();
        RecyclerView bar = (RecyclerView) activity.findViewById(R.id.recyclerViewBreakingNews);
        Screens.waitFor("the bar", () -> bar.getVisibility() == View.VISIBLE && bar.getChildCount() == 1);
        BreakingNewsListAdapter adapter = (BreakingNewsListAdapter) bar.getAdapter();
        DisplayBlock block = adapter.getItems().get(0).getDisplayBlock();
        ContentItem item = new ContentItem();
        item.setExternalId("a10699");
        item.setTitle("Bridge reopens");
        item.setPubDate(new Date());
        // A freshly dated item placed in the same block replaces the one shown.
        adapter.setItems(Collections.singletonList(new ContentApiManager.BreakingContent(block, Collections.singletonList(item))));
        Screens.waitFor("the newer item", () -> Screens.texts(bar).contains("Bridge reopens"));

        // The observer records the item count at each full change notification.
        List<Integer> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.add(adapter.getItemCount());
            }
        });
        // Once the item's date is cleared, resetting the same items empties the adapter, so
        // exactly one notification with a count of 0 is recorded.
        item.setPubDate(null);
        adapter.setItems(adapter.getItems());
        assertEquals("[0]", changes.toString());
    }

    @Test
    public void aHomepageHighlightPastTheFirstPageIsShownOnceAfterLoadingMore() throws Exception {
        DisplayBlock root = ContentServer.hierarchy();
        root.getDisplayBlocks().remove(0); // Local, with 25 stories, is the homepage
        // After the removal, index 1 is Sports, and position 23 puts its highlight past the first
        // page of 21 stories.
        root.getDisplayBlocks().get(1).setHighlightPosition(23); // Sports' highlight, past Local's first page
        NavigationActivity activity = openMainScreen();
        // Twenty-three rows means 21 stories, the load more row at index 22 and the highlight.
        RecyclerView list = stories(activity, 23); // 21 stories, the highlight and the load-more row
        row(list, 22).performClick();
        Screens.waitFor("the last page", () -> list.getAdapter().getItemCount() > 23);
        // Twenty-seven rows means 25 stories, the highlight shown once and the no more row at
        // index 26.
        assertEquals(27, list.getAdapter().getItemCount());
        assertEquals("[No more stories]", Screens.texts(row(list, 26)).toString());
    }

    @Test
    public void liveButtonOpensTheStreamPageAndOffAirTheSchedule() throws Exception {
        NavigationActivity activity = openMainScreen();
        View button = activity.findViewById(R.id.liveStreamButton);
        // The button's parent becomes visible only after the live streaming item has loaded.
        Screens.waitFor("the live button", () -> ((View) button.getParent()).getVisibility() == View.VISIBLE);
        LiveStreamingItem item = VerveApplication.getInstance().getCAPI().getLiveStreamingItem();

        // With no day parts, the click opens the stream page in a StaticLinkFragment and selects a
        // block named Live.
        item.getDayParts().clear();
        button.performClick();
        Screens.waitFor("the stream page", () -> activity.getSupportFragmentManager().getFragments().get(0) instanceof StaticLinkFragment);
        assertTrue(((StaticLinkFragment) activity.getSupportFragmentManager().getFragments().get(0)).getUrl()
                .endsWith("/capi/pages/live.html"));
        assertEquals("Live", activity.getContentFragmentDisplayBlock().getName());

        // A day part whose start and end are both 18:00 counts as off air, so the click shows the
        // schedule dialog instead of the stream page.
        item.getDayParts().add(new LiveStreamingDayPart("Monday", "18:00", "18:00", "GMT"));
        button.performClick();
        String schedule = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(schedule, schedule.startsWith("The live stream is not on the air right now. Schedule:\nMonday "));
    }
}
