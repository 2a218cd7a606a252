/*
 * Wraps one Verve client for the rest of the app, rebuilding it whenever the configured base URL
 * changes. Through this client it fetches the menu hierarchy, block content, lookups, saved items,
 * the live-stream item and weather feeds. Some results that need no request are posted to the main
 * looper's handler. In-memory state lives in fields: the list kept for rotation, search results,
 * the live-stream item, and weather data with its fetch times. clearCachedDataAndBlocks and
 * clearHierarchy reset parts of that state. Each report method fans out to every page-view handler
 * of the configuration, after api() has made sure those handlers were initialised with the current
 * client.
 */
package com.garrotor.droid.sideline.managers;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrotor.capi.AbstractVerveTask;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.capi.Locale;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.wdt.WDTException;
import com.garrotor.droid.sideline.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.sideline.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.sideline.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.garrotor.droid.sideline.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.sideline.v2.weather.WeatherDataListener;
import com.garrotor.droid.sideline.v2.wsiweather.WsiForecast;
import org.apache.http.HttpResponse;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's access to the content API: content, hierarchy, weather and reports.
 * The content server's base URL is the setting capi.base_url of config.properties.
 */
public class ContentApiManager {

    public static final String BASE_URL_SETTING = "capi.base_url";

    /**
     * Age limit in ms (60 s) for reusing stored content, used by the two-argument getContent.
     */
    private static final long CONTENT_CACHE_TIMEOUT = 60000;

    /**
     * Block ids under which saved stories, photos and videos are kept in the client's content
     * model. An item is read back only under the id it was saved with.
     */
    private static final int SAVED_NEWS_BLOCK_ID = 8951;

    private static final int SAVED_PHOTOS_BLOCK_ID = 8952;

    private static final int SAVED_VIDEOS_BLOCK_ID = 8953;

    /**
     * Items asked for per breaking-news block.
     */
    private static final int BREAKING_NEWS_ITEM_COUNT = 10;

    /**
     * Posts results that are known without a request, so listeners run only after the calling
     * method has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Verve api;

    private ContentResponse cachedListContent;

    /**
     * clearCachedDataAndBlocks resets this to a new empty list rather than null.
     */
    private List<ContentItem> searchContentItems = new ArrayList<ContentItem>();

    private LiveStreamingItem liveStreamingItem;

    /** A breaking-news block with its current items. */
    public static class BreakingContent {

        private final DisplayBlock displayBlock;

        private final List<ContentItem> contentItems;

        public BreakingContent(DisplayBlock displayBlock, List<ContentItem> contentItems) {
            this.displayBlock = displayBlock;
            this.contentItems = contentItems;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public List<ContentItem> getContentItems() {
            return contentItems;
        }
    }

    public interface BreakingContentCallback {

        void onBreakingContentRecieved(List<BreakingContent> content);

        void onBreakingContentFailed(VerveError error);
    }

    public interface LiveStreamingItemCallback {

        void onLiveStreamingItemRecieved();

        void onLiveStreamingItemFailed();
    }

    /**
     * The content API for the configured server, made anew when the setting changes; the
     * page-view handlers get it then.
     */
    private synchronized Verve api() {
        VerveApplication app = VerveApplication.getInstance();
        String baseUrl = app.getConfiguration().getProperties().getProperty(BASE_URL_SETTING);
        // TextUtils.equals treats two nulls as equal, so a missing setting does not rebuild the
        // client on every call. A changed URL builds a new client with the device's current locale
        // and calls init on every page-view handler with it.
        if (api == null || !TextUtils.equals(api.getBaseUrl(), baseUrl)) {
            api = new Verve(app, baseUrl, new Locale(java.util.Locale.getDefault().toString()));
            for (PageviewHandler handler : app.getConfiguration().getPageviewHandlers()) {
                handler.init(app, api);
            }
        }
        return api;
    }

    private List<PageviewHandler> handlers() {
        // Called only for its side effect, so the handlers have been initialised with the current
        // client before they are used.
        api();
        return VerveApplication.getInstance().getConfiguration().getPageviewHandlers();
    }

    // ---- hierarchy

    /** Delivers the hierarchy, loading it from the server when none is loaded. */
    public void ensureHierarchy(final HierarchyListener listener) {
        final DisplayBlock root = getMenuHierarchy();
        if (root != null) {
            // A hierarchy already held by the client is posted rather than delivered at once, so
            // the listener runs after this call returns, as it would after a server load.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHierarchyRecieved(root);
                }
            });
            return;
        }
        api().getHierarchy(new HierarchyListener() {
            @Override
            public void onHierarchyRecieved(DisplayBlock root) {
                // Handlers get the new root before the caller's listener does, so reports made
                // from that listener already see it.
                for (PageviewHandler handler : handlers()) {
                    handler.setHierarchy(root);
                }
                listener.onHierarchyRecieved(root);
            }

            @Override
            public void onHierarchyFailed(VerveError error) {
                listener.onHierarchyFailed(error);
            }
        });
    }

    /** Whether this app run holds a hierarchy from the server. */
    public boolean isRegistered() {
        return getMenuHierarchy() != null;
    }

    /** Whether the server said the loaded hierarchy is out of date. */
    public boolean isHierarchyObsolete() {
        return api().isHierarchyObsolete();
    }

    /** Whether the hierarchy must be loaded before the main screen can show. */
    public boolean isHierarchyRequired() {
        return getMenuHierarchy() == null;
    }

    /** Drops the data kept in memory (list kept across rotation, search results, live-stream item). */
    public void clearCachedDataAndBlocks() {
        cachedListContent = null;
        searchContentItems = new ArrayList<ContentItem>();
        liveStreamingItem = null;
    }

    /** Drops the hierarchy and everything kept with it; the page-view handlers start over. */
    public void clearHierarchy() {
        // The in-memory fields are cleared first, then the client's hierarchy, then each handler
        // is reset. handlers() may build a new client if the URL has changed.
        clearCachedDataAndBlocks();
        api().clearHierarchy();
        for (PageviewHandler handler : handlers()) {
            handler.reset();
        }
    }

    /** The root block, whose blocks are the menu's sections; null until loaded. */
    public DisplayBlock getMenuHierarchy() {
        return api().getHierarchy();
    }

    public DisplayBlock findBlockById(int id) {
        return findBlock(getMenuHierarchy(), id, null);
    }

    /** The live-stream block of the hierarchy, or null. */
    public DisplayBlock getLiveStreamingDisplayBlock() {
        return findBlock(getMenuHierarchy(), 0, "liveStreaming");
    }

    private static DisplayBlock findBlock(DisplayBlock block, int id, String type) {
        if (block == null) {
            return null;
        }
        // With no type, blocks match by id. With a type, the id is ignored and the first block of
        // that type wins, searching depth-first with a parent checked before its children.
        if (type == null ? block.getId() == id : type.equals(block.getType())) {
            return block;
        }
        for (DisplayBlock child : block.getDisplayBlocks()) {
            DisplayBlock found = findBlock(child, id, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collectBlocks(DisplayBlock block, String type, List<DisplayBlock> into) {
        if (block == null) {
            return;
        }
        // With no type, blocks with a positive highlight position are collected; with a type,
        // blocks of that type. Order is depth-first, each parent before its children.
        if (type == null ? block.getHighlightPosition() > 0 : type.equals(block.getType())) {
            into.add(block);
        }
        for (DisplayBlock child : block.getDisplayBlocks()) {
            collectBlocks(child, type, into);
        }
    }

    /** The settings the server sent with the hierarchy (none until it is loaded). */
    public UserPreferences getUserPreferences() {
        UserPreferences preferences = api().getUserPreferences();
        // Returns a new empty UserPreferences while the client has none, so callers never get
        // null.
        return preferences != null ? preferences : new UserPreferences();
    }

    // ---- content

    public void getContent(ContentRequest request, ContentListener listener) {
        getContent(request, CONTENT_CACHE_TIMEOUT, listener);
    }

    /** The block's items; a first page fetched less than timeout ms ago comes from the local store. */
    public void getContent(ContentRequest request, long timeout, ContentListener listener) {
        // The client's argument order differs: listener, then age limit, then request.
        api().getContent(listener, timeout, request);
    }

    /**
     * The block's items with, as highlighted items, the first item of each block of the hierarchy
     * that has a highlight position.
     */
    public void getContentWithHighlight(ContentRequest request, long timeout, ContentListener listener) {
        List<DisplayBlock> highlighted = new ArrayList<DisplayBlock>();
        collectBlocks(getMenuHierarchy(), null, highlighted);
        List<ContentRequest> requests = new ArrayList<ContentRequest>();
        requests.add(request);
        for (DisplayBlock block : highlighted) {
            // The requested block is not asked for twice, and it stays first in the array. Each
            // other highlighted block gets a request with the same item count. For example, asking
            // for A while A, B and C are highlighted sends A, B, C once each.
            if (!block.equals(request.getDisplayBlock())) {
                requests.add(new ContentRequest(block, request.getItemCount(), 0));
            }
        }
        api().getContentWithHighlight(listener, timeout, requests.toArray(new ContentRequest[requests.size()]));
    }

    /** Whether the story is among the saved stories. */
    public boolean isStorySaved(ContentItem item) {
        // Looked up in the client's content model for the current locale under the saved-stories
        // id.
        return api().getContentModel().isContentItemSaved(api().getLocale(), SAVED_NEWS_BLOCK_ID, item);
    }

    /** Adds the story to the saved stories, or removes it. */
    public void setStorySaved(ContentItem item, boolean saved) {
        api().getContentModel().setContentItemSaved(api().getLocale(), SAVED_NEWS_BLOCK_ID, item, saved);
    }

    /** Whether the video's item is among the saved videos. */
    public boolean isVideoSaved(ContentItem item) {
        return api().getContentModel().isContentItemSaved(api().getLocale(), SAVED_VIDEOS_BLOCK_ID, item);
    }

    /** Adds the video's item to the saved videos, or removes it. */
    public void setVideoSaved(ContentItem item, boolean saved) {
        api().getContentModel().setContentItemSaved(api().getLocale(), SAVED_VIDEOS_BLOCK_ID, item, saved);
    }

    public boolean isPhotoSaved(MediaItem photo) {
        return api().getContentModel().isContentItemSaved(api().getLocale(), SAVED_PHOTOS_BLOCK_ID, photoItem(photo));
    }

    public void setPhotoSaved(MediaItem photo, boolean saved) {
        api().getContentModel().setContentItemSaved(api().getLocale(), SAVED_PHOTOS_BLOCK_ID, photoItem(photo), saved);
    }

    /** A saved photo is kept as an item of its own, known by the photo's address. */
    private static ContentItem photoItem(MediaItem photo) {
        ContentItem item = new ContentItem();
        item.setExternalId(photo.getUrl());
        item.getMediaItems().add(photo);
        return item;
    }

    /** The saved photos (imagesOnly: without videos). */
    public void getMedia(final MediaListener listener, final boolean imagesOnly) {
        api().execute(new AbstractVerveTask<List<MediaItem>>() {
            @Override
            public List<MediaItem> call() {
                // A block carrying only the saved-photos id selects that list from the content
                // model.
                DisplayBlock saved = new DisplayBlock();
                saved.setId(SAVED_PHOTOS_BLOCK_ID);
                List<MediaItem> media = new ArrayList<MediaItem>();
                for (ContentItem item : getApi().getContentModel().getContentItems(getApi().getLocale(), saved).getItems()) {
                    for (MediaItem mediaItem : item.getMediaItems()) {
                        String type = mediaItem.getMediaType();
                        // With imagesOnly, media whose type is missing or does not start with
                        // "image/" is dropped. For example, "image/jpeg" is kept while "video/mp4"
                        // and null are dropped. Without imagesOnly, everything is kept.
                        if (!imagesOnly || (type != null && type.startsWith("image/"))) {
                            media.add(mediaItem);
                        }
                    }
                }
                return media;
            }

            @Override
            public void finishedSuccessfully(List<MediaItem> media) {
                listener.onMediaRecieved(media);
            }

            @Override
            public void failed(Exception e) {
                listener.onMediaFailed(VerveError.createFromException(e));
            }
        });
    }

    /**
     * Finds stories by article id or link (else by title words), in the local store or on the
     * server. The server's answer also becomes the search results.
     */
    public void contentLookup(final ContentLookupRequest request, final ContentLookupListener listener) {
        api().contentLookup(request, new ContentLookupListener() {
            @Override
            public void onContentLookupFinished(ContentLookupResponse response) {
                // Offline lookups leave the search results alone; only server answers replace
                // them.
                if (!request.isSearchOffline()) {
                    searchContentItems = response.getItems();
                }
                listener.onContentLookupFinished(response);
            }

            @Override
            public void onContentLookupFailed(VerveError error) {
                listener.onContentLookupFailed(error);
            }
        });
    }

    /** The stories the last online lookup found, or those the top bar's search set. */
    public List<ContentItem> getSearchContentItems() {
        return searchContentItems;
    }

    public void setSearchContentItems(List<ContentItem> items) {
        searchContentItems = items;
    }

    /** A list's content kept across a screen rotation. */
    public ContentResponse getCachedListContentOnOrientation() {
        return cachedListContent;
    }

    public void setCachedListContentOnOrientation(ContentResponse response) {
        cachedListContent = response;
    }

    /** The items of each breaking-news block of the hierarchy, in hierarchy order. */
    public void requestBreakingContent(final BreakingContentCallback callback) {
        final List<DisplayBlock> blocks = new ArrayList<DisplayBlock>();
        collectBlocks(getMenuHierarchy(), "breakingNews", blocks);
        // Results go into slots by block index, so the delivered list keeps hierarchy order
        // whatever order the replies arrive in. The one-element arrays let the anonymous listeners
        // share a countdown and a failure flag.
        final BreakingContent[] content = new BreakingContent[blocks.size()];
        final int[] pending = {blocks.size()};
        final boolean[] failed = {false};
        // With no breaking-news blocks, an empty list is posted and the loop below does nothing.
        if (blocks.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBreakingContentRecieved(new ArrayList<BreakingContent>());
                }
            });
        }
        for (int i = 0; i < blocks.size(); i++) {
            final int index = i;
            getContent(new ContentRequest(blocks.get(i), BREAKING_NEWS_ITEM_COUNT, 0), new ContentListener() {
                @Override
                public void onContentRecieved(ContentResponse response) {
                    content[index] = new BreakingContent(blocks.get(index), response.getItems());
                    // Success is delivered only when the last reply arrives and no block has
                    // failed. With three blocks, the third success calls back with all three.
                    if (--pending[0] == 0 && !failed[0]) {
                        callback.onBreakingContentRecieved(Arrays.asList(content));
                    }
                }

                @Override
                public void onContentFailed(VerveError error) {
                    // Only the first failure is reported. After it, later replies, good or bad,
                    // produce no callback.
                    if (!failed[0]) {
                        failed[0] = true;
                        callback.onBreakingContentFailed(error);
                    }
                }
            });
        }
    }

    // ---- live streaming

    /** The loaded live-stream item, or null. */
    public LiveStreamingItem getLiveStreamingItem() {
        return liveStreamingItem;
    }

    /** Loads the live-stream item from the live-stream block's URL. */
    public void requestLieStreamingItem(final LiveStreamingItemCallback callback) {
        final DisplayBlock block = getLiveStreamingDisplayBlock();
        // With no live-stream block, failure is posted and no request is made.
        if (block == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLiveStreamingItemFailed();
                }
            });
            return;
        }
        api().execute(new AbstractVerveTask<LiveStreamingItem>() {
            @Override
            public LiveStreamingItem call() throws Exception {
                // Runs on the client's executor and loads the item from the block's xmlUrl.
                return getApi().loadLiveStreamingItem(block.getXmlUrl());
            }

            @Override
            public void finishedSuccessfully(LiveStreamingItem item) {
                // The item is kept before the callback, so the callback can read it through
                // getLiveStreamingItem.
                liveStreamingItem = item;
                callback.onLiveStreamingItemRecieved();
            }

            @Override
            public void failed(Exception e) {
                callback.onLiveStreamingItemFailed();
            }
        });
    }

    // ---- reports, handed to every page-view handler of the configuration

    public void reportPageview(DisplayBlock block, ContentItem item, boolean onSwipe, DisplayBlock breaking,
            SettingsManager.CategoryLayoutMode mode) {
        // Each handler is called in configuration order. A handler that throws stops the rest from
        // hearing this report.
        for (PageviewHandler handler : handlers()) {
            handler.reportPageview(block, item, onSwipe, breaking, mode);
        }
    }

    public void reportMediaView(DisplayBlock block, ContentItem item, MediaItem media, boolean isStoryContent,
            int imageDisplayed, boolean isRefresh) {
        for (PageviewHandler handler : handlers()) {
            handler.reportMediaView(block, item, media, isStoryContent, imageDisplayed, isRefresh);
        }
    }

    public void reportVideoPlay(String videoPlayer, DisplayBlock block, ContentItem item, MediaItem media,
            boolean isStoryContent, int videoDisplayed, PageviewHandler.VideoAction action) {
        for (PageviewHandler handler : handlers()) {
            handler.reportVideoPlay(videoPlayer, block, item, media, isStoryContent, videoDisplayed, action);
        }
    }

    public void reportShare(DisplayBlock block, ContentItem item, String shareLink) {
        for (PageviewHandler handler : handlers()) {
            handler.reportShare(block, item, shareLink);
        }
    }

    public void reportStaticLinking(DisplayBlock block, ContentItem item, String href, DisplayBlock breaking) {
        for (PageviewHandler handler : handlers()) {
            handler.reportStaticLink(block, item, href, breaking);
        }
    }

    public void reportComment(DisplayBlock block, ContentItem item) {
        for (PageviewHandler handler : handlers()) {
            handler.reportComment(block, item);
        }
    }

    public void reportWeatherIconTapped() {
        for (PageviewHandler handler : handlers()) {
            handler.reportWeatherIconTapped();
        }
    }

    public void reportLiveStreamingTapped() {
        for (PageviewHandler handler : handlers()) {
            handler.reportLiveStreamingTapped();
        }
    }

    public void reportSaveStory(DisplayBlock block, ContentItem item) {
        for (PageviewHandler handler : handlers()) {
            handler.reportSaveStory(block, item);
        }
    }

    public void reportSaveVideo(DisplayBlock block, ContentItem item, int swipePosition) {
        for (PageviewHandler handler : handlers()) {
            handler.reportSaveVideo(block, item, swipePosition);
        }
    }

    public void reportSavePhoto(DisplayBlock block, ContentItem item, MediaItem media, int swipePosition) {
        for (PageviewHandler handler : handlers()) {
            handler.reportSavePhoto(block, item, media, swipePosition);
        }
    }

    public void reportTappingBreakingNewsBar(DisplayBlock block, ContentItem item) {
        for (PageviewHandler handler : handlers()) {
            handler.reportTappingBreakingNewsBar(block, item);
        }
    }

    public void reportInterstitialAdRequest(boolean isOnArticle) {
        for (PageviewHandler handler : handlers()) {
            handler.reportInterstitialAdRequest(isOnArticle);
        }
    }

    // ---- weather: the weather blocks' feeds, kept in memory

    private static final long WEATHER_CACHE_TIMEOUT = 30 * 60 * 1000;

    /**
     * Timeout in ms (15 s) given to each weather GET.
     */
    private static final int WEATHER_TIMEOUT = 15000;

    private AccuWeatherData cachedAccuWeatherData;

    private WsiForecast cachedWsiWeatherData;

    /**
     * Times of the last stored feed of each kind, checked against the 30-minute limit.
     */
    private long accuWeatherTime, wsiWeatherTime;

    public DisplayBlock getAccuWeatherBlock() {
        return findBlock(getMenuHierarchy(), 0, "accuWeather");
    }

    public DisplayBlock getWsiForecastBlock() {
        return findBlock(getMenuHierarchy(), 0, "wsiWeather");
    }

    public DisplayBlock getWDTForecastBlock() {
        return findBlock(getMenuHierarchy(), 0, "wdtWeather");
    }

    public AccuWeatherData getCachedAccuWeatherData() {
        return cachedAccuWeatherData;
    }

    public WsiForecast getCachedWsiWeatherData() {
        return cachedWsiWeatherData;
    }

    /**
     * Loads the AccuWeather block's feed. Without clearCache, data younger than 30 minutes is
     * kept and no request is made. The listener (may be null) hears on the main thread.
     */
    public void loadAccuWeatherData(boolean clearCache, WeatherDataListener listener) {
        if (clearCache) {
            cachedAccuWeatherData = null;
        } else if (cachedAccuWeatherData != null && System.currentTimeMillis() - accuWeatherTime < WEATHER_CACHE_TIMEOUT) {
            weatherReady(listener);
            return;
        }
        loadWeather(getAccuWeatherBlock(), listener, new WeatherTask<AccuWeatherData>() {
            @Override
            AccuWeatherData parse(InputStream in) throws Exception {
                return AccuWeatherData.parse(in);
            }

            @Override
            void store(AccuWeatherData data) {
                cachedAccuWeatherData = data;
                // The time is taken when the parsed data is stored, so the 30 minutes count from
                // arrival, not from the request.
                accuWeatherTime = System.currentTimeMillis();
            }
        });
    }

    /** Loads the WSI block's feed, as loadAccuWeatherData. */
    public void loadWsiWeatherData(boolean clearCache, WeatherDataListener listener) {
        if (clearCache) {
            cachedWsiWeatherData = null;
        } else if (cachedWsiWeatherData != null && System.currentTimeMillis() - wsiWeatherTime < WEATHER_CACHE_TIMEOUT) {
            weatherReady(listener);
            return;
        }
        loadWeather(getWsiForecastBlock(), listener, new WeatherTask<WsiForecast>() {
            @Override
            WsiForecast parse(InputStream in) throws Exception {
                return WsiForecast.parse(in);
            }

            @Override
            void store(WsiForecast data) {
                cachedWsiWeatherData = data;
                wsiWeatherTime = System.currentTimeMillis();
            }
        });
    }

    private void weatherReady(final WeatherDataListener listener) {
        // With a null listener nothing is sent; otherwise readiness is posted, so it runs after
        // the load call returns.
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWeatherDataReady();
                }
            });
        }
    }

    private <T> void loadWeather(DisplayBlock block, final WeatherDataListener listener, WeatherTask<T> task) {
        // Without a block or its URL no request is made, and the failure is posted to the listener
        // if there is one.
        if (block == null || block.getXmlUrl() == null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWeatherDataFailed(new IllegalStateException("No weather block with a URL"));
                    }
                });
            }
            return;
        }
        // The URL and listener are set on the task before it is queued, because call and the
        // finish methods read them.
        task.url = block.getXmlUrl();
        task.listener = listener;
        api().execute(task);
    }

    /** Fetches a weather feed, parses it and keeps the result. */
    private abstract static class WeatherTask<T> extends AbstractVerveTask<T> {

        String url;

        WeatherDataListener listener;

        abstract T parse(InputStream in) throws Exception;

        abstract void store(T data);

        @Override
        public T call() throws Exception {
            HttpResponse response = getRequestDisptacher().doGet(url, WEATHER_TIMEOUT);
            int status = response.getStatusLine().getStatusCode();
            // Only status 200 is accepted. Any other, such as 304 or 500, becomes an IOException
            // and reaches failed.
            if (status != 200) {
                throw new IOException("Weather request failed with " + status);
            }
            return parse(getStream(response));
        }

        @Override
        public void finishedSuccessfully(T data) {
            // store runs before the listener, so the getters hold the new data when the listener
            // fires.
            store(data);
            if (listener != null) {
                listener.onWeatherDataReady();
            }
        }

        @Override
        public void failed(Exception e) {
            if (listener != null) {
                listener.onWeatherDataFailed(e);
            }
        }
    }

    // ---- WDT weather: the forecast of the selected location (else the WDT block's), kept in memory

    private WDTWeatherData cachedWDTWeatherData;

    public WDTWeatherData getCachedWDTWeatherData() {
        return cachedWDTWeatherData;
    }

    public void loadWDTWeatherData(boolean clearCache, WeatherDataListener listener) {
        loadWDTWeatherData(clearCache, listener, null);
    }

    /**
     * Loads the WDT forecast for the place at customLocationUrl's latitude and longitude, else
     * the selected location, else the WDT block's place. Without clearCache, a forecast in memory
     * is kept. Offline, the last forecast stored for the place is kept. The listener (may be null)
     * hears on the main thread.
     */
    public void loadWDTWeatherData(boolean clearCache, final WeatherDataListener listener, String customLocationUrl) {
        if (clearCache) {
            cachedWDTWeatherData = null;
        } else if (cachedWDTWeatherData != null) {
            if (listener != null) {
                listener.onWeatherDataReady();
            }
            return;
        }
        // A custom URL skips the selected location. Otherwise a saved selection is used if it has
        // coordinates.
        WDTLocation location = TextUtils.isEmpty(customLocationUrl) ? SettingsManager.getInstance().getWDTSelectedLocation() : null;
        if (location == null || location.getLocationCoordinates() == null) {
            DisplayBlock block = getWDTForecastBlock();
            // Falls back to the custom URL if given, else the WDT block's URL. For example,
            // "...?latitude=46.05&longitude=14.5" gives that point, while a null URL gives null.
            location = wdtLocationAt(TextUtils.isEmpty(customLocationUrl) && block != null ? block.getXmlUrl() : customLocationUrl);
        }
        if (location == null) {
            if (listener != null) {
                listener.onWeatherDataFailed(new IllegalStateException("No WDT location"));
            }
            return;
        }
        new WDTWeatherDownloader(VerveApplication.getInstance()).fetchWDTWeatherData(location, new WDTWeatherDataListener() {
            @Override
            public void onSuccess(WDTWeatherData data) {
                cachedWDTWeatherData = data;
                if (listener != null) {
                    listener.onWeatherDataReady();
                }
            }

            @Override
            public void onFailed(WDTException ex) {
                // If the download fails but the exception carries the last stored forecast, that
                // forecast is kept in memory before the listener hears of the failure.
                if (ex != null && ex.getLastWeatherData() != null) {
                    cachedWDTWeatherData = ex.getLastWeatherData();
                }
                if (listener != null) {
                    listener.onWeatherDataFailed(ex);
                }
            }
        });
    }

    /** The place at a URL's latitude and longitude parameters, or null. */
    private static WDTLocation wdtLocationAt(String url) {
        try {
            Uri uri = Uri.parse(url);
            WDTForecastCity city = new WDTForecastCity();
            city.setCityName("");
            // A missing parameter gives null, which Double.parseDouble rejects with
            // NullPointerException; a non-numeric one gives NumberFormatException. Both end in
            // null.
            city.setLatLng(Double.parseDouble(uri.getQueryParameter("latitude")), Double.parseDouble(uri.getQueryParameter("longitude")));
            return new WDTLocation(city);
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }
}
