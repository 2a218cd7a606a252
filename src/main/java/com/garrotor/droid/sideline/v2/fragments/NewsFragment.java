/*
 * Base for list screens that show the content items of one display block, fetched a page at a time
 * from the content API held by VerveApplication. onVCreateView reads the block and sets the type
 * flags. onVResume then reuses content cached across orientation change, reuses the fragment's own
 * list, or calls refreshData. refreshData and loadMoreData send requests that come back through
 * onContentRecieved or onContentFailed. Those callbacks rebuild contentItems with merged
 * highlights and a trailing marker row, then call the subclass hooks. isLoading is set when a
 * request starts and cleared only in those callbacks, so overlapping requests are dropped.
 */
package com.garrotor.droid.sideline.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.CornerBadgeView;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.DetailsActivity;
import com.garrotor.droid.sideline.v2.MixedMediaActivity;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.FlexibleUiHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract list fragment that acts as its own ContentListener; subclasses supply the views,
 * progressContainer and contentContainer, and the rendering hooks declared at the end.
 */
public abstract class NewsFragment extends VerveFragment implements ContentListener
{
    /**
     * 300000 ms is five minutes; onVCreateView replaces this default with a per-block value from
     * VerveUtils.
     */
    public static final long UPDATE_DATA_PERIOD = 300000;
    /**
     * Page size sent with every request; a response of exactly 21 items is taken to mean that more
     * pages may follow.
     */
    protected static final int ITEMS_PER_PAGE = 21;
    private static final String SAVED_ORIENTATION_PORTRAIT = "orientation_portrait";
    /**
     * External ids that mark synthetic rows in contentItems; the isLoadMoreItem, isNoMoreItem and
     * isSearchOnlineItem checks compare them with equals.
     */
    public static final String LOAD_MORE_ITEM_EXTERNAL_ID = "loadMore";
    public static final String NO_MORE_ITEM_EXTERNAL_ID = "noMoreItems";
    public static final String SEARCH_MORE_ITEM_EXTERNAL_ID = "searchMore";
    /**
     * Arguments key for the DisplayBlock parcel, read only when the host is DetailsActivity.
     */
    public static final String HIGHLIGHT_CATEGORY_BLOCK = "NewsFragment.HighlightCategoryBlock";

    protected DisplayBlock displayBlock;
    /**
     * Server items plus merged highlights, possibly ending with one synthetic load-more or no-more
     * row, which onContentRecieved strips before appending a page.
     */
    protected List<ContentItem> contentItems;
    protected List<ContentItem> highlightedItems;
    /**
     * Count of highlights merged into contentItems; it is subtracted from the list size so that
     * page arithmetic counts only server items.
     */
    protected int highlightedItemsInserted;
    /**
     * Time of the shown data; it is compared with refreshTimeout and with the saved-list change
     * stamps on resume.
     */
    protected Date lastUpdate;

    protected boolean isLoading = false;
    protected boolean isPhotoGalleryBlock = false;
    protected boolean isVideoGalleryBlock = false;
    protected boolean isSavedNews = false;
    protected boolean isSavedVideos = false;
    protected boolean isSearchBlock = false;
    protected boolean isSavedPhotos = false;
    /**
     * Last offset passed to setOffsets, kept so unchanged values are not forwarded again.
     */
    protected int scrollableOffset = 0;
    protected boolean isTablet = false;
    protected boolean isLandscape = false;
    /**
     * isPaused is set in onVPause and cleared at the end of onVResume; isPausedForDetailsScreen
     * blocks further item clicks until the next resume.
     */
    protected boolean isPaused = false;
    protected boolean isPausedForDetailsScreen = false;
    protected View progressContainer;
    protected View contentContainer;
    protected boolean showNewsPubDate = true;
    /**
     * Starts true so that the first setContentShown(false) runs the fade to the progress view.
     */
    protected boolean contentShown = true;
    /**
     * The current orientation is saved on save-instance and read back as the previous one when the
     * fragment is recreated.
     */
    protected boolean isOrientationNowPortrait;
    protected boolean isOrientationPreviousPortrait;
    private boolean isHomepageBlock;
    /**
     * Age in ms after which cached or shown content is reloaded on resume; it is also passed with
     * first-page requests.
     */
    private long refreshTimeout = UPDATE_DATA_PERIOD;
    /**
     * Set by onConfigurationChanged; it is cleared only through setWasConfigurationChange.
     */
    private boolean wasConfigurationChange;
    /**
     * One item that carries every saved photo as its media list, built lazily in
     * handleSavedPhotosItems and passed to MixedMediaActivity.
     */
    private ContentItem savedPhotosItem;
    protected boolean isHighlightedContent;// true in case fragment is used for highlight category (shown in DetailsActivity)

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both hosts are cast directly further down, so any other host is rejected here.
        if (!(getActivity() instanceof NavigationActivity) && !(getActivity() instanceof DetailsActivity))
            throw new IllegalStateException("This fragment is made for NavigationActivity and DetailsActivity only (highlight category option)");

        // A DetailsActivity host means this fragment shows a highlight category: the block comes
        // from arguments, and highlight merging and corner badges are skipped.
        isHighlightedContent = getActivity() instanceof DetailsActivity;

        lastUpdate = new Date();
        if (isHighlightedContent)
            displayBlock = getArguments().getParcelable(HIGHLIGHT_CATEGORY_BLOCK);
        else
            displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
        contentItems = new ArrayList<>();
        // The homepage block is the first leaf of the menu hierarchy, matched by name; it decides
        // the highlight request in refreshData and the refresh time.
        isHomepageBlock = isHomepageBlock(displayBlock.getName());
        refreshTimeout = VerveUtils.getContentRefreshTimeMs(displayBlock.getName(), isHomepageBlock);

        // Substring checks run in order and the first match wins; contains is case-sensitive, so
        // "savedPhotos" does not match "photo" and reaches its own branch.
        String blockType = displayBlock.getType();
        if (blockType.contains("photo"))
            isPhotoGalleryBlock = true;
        else if (blockType.contains("video"))
            isVideoGalleryBlock = true;
        else if (blockType.contains("savedNews"))
            isSavedNews = true;
        else if (blockType.contains("savedVideos"))
            isSavedVideos = true;
        else if (blockType.contains("savedPhotos"))
            isSavedPhotos = true;
        else if (blockType.contains("search"))
            isSearchBlock = true;

        isTablet = VerveUtils.isTablet();
        isLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The publication date is hidden only for the block that is the first menu entry, and only
        // when the resource flag turns timestamps off for it.
        if (!isHighlightedContent &&
                !getResources().getBoolean(R.bool.show_timestamp_for_first_category) &&
                ((NavigationActivity) getActivity()).getMenuList().size() > 0 &&
                ((NavigationActivity) getActivity()).getMenuList().get(0).equals(displayBlock))
        {
            showNewsPubDate = false;
        }

        // configuration for orientation change
        isOrientationNowPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // With no saved state both orientation fields are equal, so a fresh fragment sees no
        // orientation change.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ORIENTATION_PORTRAIT))
            isOrientationPreviousPortrait = savedInstanceState.getBoolean(SAVED_ORIENTATION_PORTRAIT);
        else
            isOrientationPreviousPortrait = isOrientationNowPortrait;
        // No view is built here; subclasses create and return the layout.
        return null;
    }

    /**
     * Crossfades between the progress and content containers; both must already be set by the
     * subclass.
     */
    protected void setContentShown(boolean shown)
    {
        // Returning early keeps repeated calls from replaying the fade animations.
        if (contentShown == shown)
            return;

        contentShown = shown;
        if (shown)
        {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
            progressContainer.setVisibility(View.GONE);
            contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
            contentContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
            progressContainer.setVisibility(View.VISIBLE);
            contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
            contentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState)
    {
        super.onVSaveInstanceState(outState);

        // The current orientation is stored so the recreated instance can read it as the previous
        // one.
        outState.putBoolean(SAVED_ORIENTATION_PORTRAIT,
                isOrientationNowPortrait);

        // A non-empty list is handed to the content API's single orientation slot, stamped with
        // lastUpdate, so the next onVResume can reuse it without a request.
        if (contentItems != null && !contentItems.isEmpty())
        {
            ContentResponse cr = new ContentResponse(displayBlock, contentItems, lastUpdate);
            VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(cr);
            Logger.logDebug("cache content for block: " + cr.getDisplayBlock().getName());
        }
    }

    @Override
    public void onVResume()
    {
        super.onVResume();

        // Saved photos are always rebuilt from stored media, so no cache is consulted.
        if (isSavedPhotos)
            handleSavedPhotosItems();
        else
        {
            // content cached on orientation change is reused only while it is still up to date
            ContentResponse cr = VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation();
            // The slot is emptied as soon as it is read, so a cached list is offered to only one
            // resume.
            VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(null);
            if (cr != null)
                Logger.logDebug("clear cached content for block: " + cr.getDisplayBlock().getName());

            // Not paused means a first resume after creation, where only the orientation cache can
            // avoid a request; the isSavedPhotos test inside this branch is never true because
            // that case was handled above.
            if (!isPaused)
            {
                if (isSavedPhotos)
                {
                    Logger.logDebug("no cached content for block: " + displayBlock.getName());
                    refreshData(false);
                }
                else
                    if (cr != null && cr.getDisplayBlock() != null && cr.getDisplayBlock().equals(displayBlock))
                    {
                        // For saved lists the cache is dropped when the user changed the saved
                        // list after it was stamped, whatever its age.
                        if ((isSavedNews && cr.getLastUpdate().getTime() < SettingsManager.getInstance()
                                .getSavedNewsLastChange())
                                || (isSavedVideos && cr.getLastUpdate().getTime() < SettingsManager.getInstance()
                                .getSavedVideosLastChange()))
                        {
                            Logger.logDebug("cannot use cached content for block: " + displayBlock.getName() + " [cached: " +
                                    cr.getLastUpdate() + "]" + " [last change: " +
                                    new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange() :
                                            SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
                            refreshData(false);
                        }
                        else if (new Date().getTime() - cr.getLastUpdate().getTime() >= refreshTimeout)
                        {
                            Logger.logDebug("cannot use cached content for block: " + displayBlock.getName() + " [cached: " + cr.getLastUpdate() + "]");
                            refreshData(false);
                        }
                        else
                        {
                            // Cached content is passed through the normal receive path, so
                            // markers, highlights and the page view are handled the same way as
                            // for a fresh page.
                            onContentRecieved(cr);
                            Logger.logDebug("use cached content for block: " + displayBlock.getName());
                        }
                    }
                    else
                    {
                        Logger.logDebug("no cached content for block: " + displayBlock.getName());
                        refreshData(false);
                    }
            }
            else
                if (isSavedPhotos)
                {
                    Logger.logDebug("use cached content for block: " + displayBlock.getName());
                    reportPageView();
                }
                else
                    if ((isSavedNews && lastUpdate.getTime() < SettingsManager.getInstance().getSavedNewsLastChange()) ||
                            (isSavedVideos && lastUpdate.getTime() < SettingsManager.getInstance().getSavedVideosLastChange()))
                    {
                        Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " +
                                lastUpdate + "]" + " [last change: " +
                                new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange() :
                                        SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
                        refreshData(false);
                    }
                    else
                        if (new Date().getTime() - lastUpdate.getTime() >= refreshTimeout)
                        {
                            Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "]");
                            refreshData(false);
                        }
                        else
                        {
                            Logger.logDebug("use cached content for block: " + displayBlock.getName());
                            reportPageView();
                        }
        }

        // Cleared only after the decisions above, which depend on the paused state.
        isPaused = false;
        isPausedForDetailsScreen = false;

        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        // The status bar color follows the shown block on every resume.
        flexibleUiHandler.applyStatusBarColor(getActivity(), displayBlock);
    }

    @Override
    public void onVPause()
    {
        super.onVPause();
        isPaused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only records the change; reading and resetting it is left to callers of the accessors
        // below.
        wasConfigurationChange = true;
    }

    public boolean wasConfigurationChange() { return wasConfigurationChange; }

    public void setWasConfigurationChange(boolean wasConfigurationChange) { this.wasConfigurationChange = wasConfigurationChange; }

    /**
     * Loads saved media and turns each MediaItem into its own ContentItem with the caption as
     * body, in media order, then feeds the result through onContentRecieved like a server page.
     */
    private void handleSavedPhotosItems()
    {
        if (isSavedPhotos)
            VerveApplication.getInstance().getCAPI().getMedia(new MediaListener()
            {
                @Override
                public void onMediaRecieved(List<MediaItem> media)
                {
                    // Created once and reused; only its media list is replaced on each load.
                    if (savedPhotosItem == null)
                    {
                        savedPhotosItem = new ContentItem();
                        savedPhotosItem.setTitle(getString(R.string.saved_photos));
                        savedPhotosItem.setBody("");
                    }
                    savedPhotosItem.setMediaItems(media);

                    List<ContentItem> tmpItems = new ArrayList<>();
                    for (MediaItem item : media)
                    {
                        ContentItem contentItem = new ContentItem();
                        contentItem.setBody(item.getCaption());
                        List<MediaItem> mediaItems = new ArrayList<>();
                        mediaItems.add(item);
                        contentItem.setMediaItems(mediaItems);
                        tmpItems.add(contentItem);
                    }

                    // Stamped with the current time, so the age checks on resume measure from this
                    // load.
                    ContentResponse response = new ContentResponse(displayBlock, tmpItems, new Date());
                    onContentRecieved(response);
                }

                @Override
                public void onFullImagePathRecieved(String imagePath) { /*not relevant*/ }

                @Override
                public void onMediaFailed(VerveError error)
                {
                    // Media failures take the same path as content failures, including the error
                    // dialog.
                    onContentFailed(error);
                }

                @Override
                public void onFullImagePathFailed(Exception e) { /*not relevant*/ }
            }, true);
    }

    /**
     * Reloads the first page; a pull-to-refresh caller leaves the content visible instead of
     * switching to the progress view.
     */
    public void refreshData(boolean fromPullToRefresh)
    {
        // A call made while a request is running is ignored, not queued.
        if (!isLoading)
        {
            isLoading = true;
            if (!fromPullToRefresh)
                setContentShown(false);
            if (isSearchBlock)
            {
                // Search results are already held by the content API, so they are delivered at
                // once; the null update time makes onContentRecieved stamp the current time.
                ContentResponse cr = new ContentResponse(displayBlock, VerveApplication.getInstance().getCAPI().getSearchContentItems(), null);
                onContentRecieved(cr);
            }
            else
            {
                if (isHomepageBlock)
                {
                    // Homepage blocks have highlighted content
                    VerveApplication.getInstance().getCAPI().getContentWithHighlight(
                            new ContentRequest(displayBlock, ITEMS_PER_PAGE, 0),
                            refreshTimeout,
                            this);
                }
                else
                {
                    // Non-homepage blocks request the first page without highlights; both calls
                    // pass refreshTimeout along with the request.
                    VerveApplication.getInstance().getCAPI().getContent(
                            new ContentRequest(displayBlock, ITEMS_PER_PAGE, 0),
                            refreshTimeout,
                            this);
                }
            }
        }
    }

    /**
     * Requests the next page; pages are numbered from 0.
     */
    public void loadMoreData()
    {
        if (!isLoading)
        {
            isLoading = true;
            // Example: 21 server items, 2 merged highlights and the load-more row give (24 - 2) /
            // 21 = 1, so page 1 is requested, and the single marker row never reaches a full extra
            // page.
            int pageNumber = (contentItems.size() - highlightedItemsInserted) / ITEMS_PER_PAGE;
            // When pageNumber is 0 no request is sent and isLoading stays true, so later refresh
            // and load-more calls are ignored.
            if (pageNumber > 0)
                VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(displayBlock, ITEMS_PER_PAGE, pageNumber), this);
        }
    }

    @Override
    public void onContentFailed(VerveError error)
    {
        // A null activity means the fragment is detached, and the whole response is dropped.
        if (getActivity() != null)
        {
            // A trailing load-more row means a later page failed: the row is removed without a
            // dialog. A first-page failure shows the error dialog instead.
            if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1))
                contentItems.remove(contentItems.size() - 1);
            else
                VerveUtils.showDialogOK(getActivity().getString(R.string.error_title), VerveUtils.getErrorString(error, getActivity()), getActivity());

            onDataFailed();

            setContentShown(true);
            refreshView();

            // Cleared last, after the view refresh, so a new request can start only after this
            // callback has finished.
            isLoading = false;
        }
    }

    @Override
    public void onContentRecieved(ContentResponse response)
    {
        if (getActivity() != null)
        {
            // Counted before filtering, so filtered-out items still count towards a full 21-item
            // page.
            int responseCount = response.getItems().size();
            // Later pages that carry no highlights keep the highlights from the first page.
            if (response.getHighlightedItems() != null)
                highlightedItems = response.getHighlightedItems();
            // Trailing marker rows are removed before items are added, so they always stay at the
            // end of the list.
            if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1))
                contentItems.remove(contentItems.size() - 1);
            if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1))
                contentItems.remove(contentItems.size() - 1);

            List<ContentItem> items = filterReceivedContent(response);
            // Page 0 replaces the list and resets the highlight count; later pages are appended.
            if (response.getPageNum() == 0)
            {
                contentItems = items;
                highlightedItemsInserted = 0;
            }
            else
                contentItems.addAll(items);
            // Merging runs after every page, so a highlight whose position was beyond the list can
            // be placed once enough items exist.
            mergeWithHighlightedItems();

            // A response without an update time is stamped with the current time.
            lastUpdate = response.getLastUpdate() == null ? new Date() : response.getLastUpdate();

            // Only plain blocks page: the saved lists and search are shown whole.
            if (!isSavedPhotos &&
                    !isSavedNews &&
                    !isSavedVideos &&
                    !isSearchBlock &&
                    responseCount == ITEMS_PER_PAGE)
            {
                // We have more to load
                if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1))
                    contentItems.remove(contentItems.size() - 1);

                // Filtered blocks never get a load-more row, even after a full page.
                if (!isFiltered())
                {
                    ContentItem loadMoreItem = new ContentItem();
                    loadMoreItem.setExternalId(LOAD_MORE_ITEM_EXTERNAL_ID);
                    contentItems.add(loadMoreItem);
                }
            }
            else
            {
                // We loaded the last page and need to show that
                if (canAddNoMoreItem(responseCount))
                    addNoMoreItem();
            }

            onDataReceived();

            setContentShown(true);
            refreshView();

            isLoading = false;

            // Only a first page reports a page view; later pages only refresh the host's ad.
            if (response.getPageNum() == 0)
                reportPageView();
            else
                if (isHighlightedContent)
                    ((DetailsActivity) getActivity()).refreshAdOnCurrentPage();
                else
                    // may need to refresh  banner ad
                    ((NavigationActivity) getActivity()).refreshAd(true);
        }
    }

    /**
     * highlightPosition is 1-based, with values below 1 meaning an ordinary item. Each highlight
     * goes to index position - 1 unless another highlight already holds that slot. Example: with 5
     * items, a highlight at position 3 goes in at index 2, and one at position 10 is appended at
     * index 5.
     */
    protected void mergeWithHighlightedItems()
    {
        if (isHighlightedContent)
            return;

        if (highlightedItems != null)
        {
            for (ContentItem item : highlightedItems)
            {
                // on an empty homepage list, items of this block itself are not merged; a highlight
                // already merged with an earlier page is not merged again
                if (!contentItems.contains(item) && !(isHomepageBlock && contentItems.size() == 0 && item.getDisplayBlockId() == displayBlock.getId()))
                {
                    // Within the list, a highlight is inserted only before an ordinary item; if a
                    // highlight already sits at that index, this one is skipped for now.
                    int position = item.getHighlightPosition() - 1;
                    if (position > contentItems.size())
                    {
                        // adding the item even with missing previous highlight positions
                        contentItems.add(item);
                        highlightedItemsInserted++;
                    }
                    else
                        if (position == contentItems.size())
                        {
                            contentItems.add(position, item);
                            highlightedItemsInserted++;
                        }
                        else
                        {
                            ContentItem contentItem = contentItems.get(position);
                            if (contentItem.getHighlightPosition() - 1 < 0)
                            {
                                contentItems.add(position, item);
                                highlightedItemsInserted++;
                            }
                        }
                }
            }
        }
    }

    /**
     * Gallery-type blocks keep only items that have media; other blocks return the response's own
     * list object, which then becomes contentItems for page 0.
     */
    protected List<ContentItem> filterReceivedContent(ContentResponse response)
    {
        List<ContentItem> responseItems = response.getItems();
        List<ContentItem> items = responseItems;
        if (isFiltered())
        {
            if (responseItems != null)
            {
                items = new ArrayList<>(responseItems.size());
                for (ContentItem item : responseItems)
                    if (item.getMediaItems().size() > 0)
                        items.add(item);
            }
        }
        return items;
    }

    /**
     * Routes a tapped row: the search-more row starts an online search, galleries open
     * MixedMediaActivity, and everything else opens DetailsActivity.
     */
    protected void onNewsItemClick(int position)
    {
        ContentItem contentItem = contentItems.get(position);

        if (SEARCH_MORE_ITEM_EXTERNAL_ID.equals(contentItem.getExternalId()))
        {
            if (!isHighlightedContent)
                ((NavigationActivity) getActivity()).doOnlineSearch();
        }
        else
            if (isPausedForDetailsScreen)
                Logger.logDebug("Ignored double click on item");
            else
            {
                isPausedForDetailsScreen = true;

                // Highlighted items always open in DetailsActivity, even inside gallery blocks.
                boolean isHighlightedItem = contentItem.getHighlightPosition() > 0;
                if (!isHighlightedItem && (isPhotoGalleryBlock || isVideoGalleryBlock || isSavedVideos))
                {
                    Intent intent = MixedMediaActivity.createIntent(displayBlock, contentItems, position, getActivity());
                    getActivity().startActivity(intent);
                }
                else
                    if (!isHighlightedItem && isSavedPhotos)
                    {
                        // Each saved-photos row was built from the media at the same index, so the
                        // row position also selects the photo inside savedPhotosItem.
                        Intent intent = MixedMediaActivity.createIntent(displayBlock, savedPhotosItem, position, false, getActivity());
                        startActivity(intent);
                    }
                    else
                    {
                        Activity activity = getActivity();
                        boolean showOnlyHighlightedCategory = false;
                        // A highlighted item opened from a NavigationActivity list, when
                        // highlights are not shown between stories, makes the details screen show
                        // only the highlighted category.
                        if (contentItem.getHighlightPosition() - 1 <= -1 && !isHighlightedContent)
                            ((NavigationActivity) activity).getMenuSelectedBlock();
                        else if (!VerveUtils.isShowHighlightBetweenStories() && !isHighlightedContent)
                            showOnlyHighlightedCategory = true;

                        Intent intent = DetailsActivity.createIntent(displayBlock, contentItems, position, activity);
                        intent.putExtra("DetailsActivity.showOnlyHighlightedCategory", showOnlyHighlightedCategory);
                        activity.startActivity(intent);
                    }
            }
    }

    /**
     * && binds tighter than ||: video and saved-video blocks always get the overlay; otherwise
     * only items whose first media type is not an "image/" type get it.
     */
    protected boolean showVideoOverlay(ContentItem contentItem)
    {
        return isVideoGalleryBlock || isSavedVideos || contentItem.getMediaItems().size() > 0 &&
                !contentItem.getMediaItems().get(0).getMediaType().startsWith("image/");
    }

    /**
     * Video blocks get the video overlay instead, so the gallery overlay is turned off there.
     */
    protected boolean showGalleryOverlay(ContentItem contentItem)
    {
        return contentItem.isGallery() && !isVideoGalleryBlock && !isSavedVideos;
    }

    /**
     * The position must be a valid index; a null entry counts as no marker.
     */
    protected boolean isLoadMoreItem(int position)
    {
        ContentItem item = contentItems.get(position);
        return item != null && LOAD_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
    }

    protected boolean isNoMoreItem(int position)
    {
        ContentItem item = contentItems.get(position);
        return item != null && NO_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
    }

    protected boolean isSearchOnlineItem(int position)
    {
        ContentItem item = contentItems.get(position);
        return item != null && SEARCH_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
    }

    /**
     * A no-more row needs a short last page and more than one page of server items. Example: a
     * 15-item first page gives 15, which is not above 21, so no row; 21 plus 10 later items give
     * 31, which adds the row.
     */
    protected boolean canAddNoMoreItem(int responseCount)
    {
        int size = contentItems.size();
        int lastPosition = size - 1;

        return size != 0 &&
                !isSavedNews &&
                !isSavedPhotos &&
                !isSavedVideos &&
                !isSearchBlock &&
                responseCount < ITEMS_PER_PAGE &&
                size - highlightedItemsInserted > ITEMS_PER_PAGE &&
                !isNoMoreItem(lastPosition) &&
                !isLoadMoreItem(lastPosition);
    }

    /**
     * Appended at the end, where onContentRecieved looks for it on the next page.
     */
    protected void addNoMoreItem()
    {
        ContentItem noMoreItem = new ContentItem();
        noMoreItem.setExternalId(NO_MORE_ITEM_EXTERNAL_ID);
        contentItems.add(noMoreItem);
    }

    // returns the first leaf block of the hierarchy
    private DisplayBlock getHomepageBlock(DisplayBlock block)
    {
        DisplayBlock retVal = null;

        if (block.getDisplayBlocks().size() != 0)
        {
            for (DisplayBlock blockItem : block.getDisplayBlocks())
            {
                DisplayBlock leaf = getHomepageBlock(blockItem);
                if (leaf != null)
                {
                    retVal = leaf;
                    break;
                }
            }
        }
        else
            retVal = block;

        return retVal;
    }

    /**
     * Compares by name only; with no menu hierarchy loaded, no block counts as the homepage block.
     */
    private boolean isHomepageBlock(String blockName)
    {
        boolean retVal = false;

        DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
        if (rootBlock != null)
        {
            DisplayBlock homepageBlock = getHomepageBlock(rootBlock);
            if (homepageBlock != null && blockName.equals(homepageBlock.getName()))
                retVal = true;
        }

        return retVal;
    }

    /**
     * Hooks called from the receive and fail paths after contentItems has been rebuilt.
     */
    public abstract void refreshView();

    public abstract View getViewForTouchInteraction();

    protected abstract void onDataFailed();

    protected abstract void onDataReceived();

    protected abstract void reportPageView();

    protected abstract void setOffsets(final int value);

    /**
     * Forwards only changed offsets, so repeated equal values do not touch the layout.
     */
    public void setScrollableOffset(int value)
    {
        if (value != scrollableOffset)
        {
            scrollableOffset = value;
            setOffsets(scrollableOffset);
        }
    }

    /**
     * Shows the partner name as a badge over highlighted rows and hides it on ordinary ones. Rows
     * can be reused, so an existing badge found by tag is reused rather than added again. A new
     * badge needs a ViewGroup parent.
     */
    protected void applyCornerBadge(final ContentItem contentItem, final View parentView)
    {
        if (isHighlightedContent || parentView == null)
            return;
        // Matches highlightPosition of at least 1, the same test used for highlighted rows
        // elsewhere.
        if (contentItem.getHighlightPosition() - 1 > -1)
        {
            final String partnerName = contentItem.getPartnerModuleName();
            if (!TextUtils.isEmpty(partnerName))
            {
                boolean isExistingView = true;
                CornerBadgeView cornerBadgeViewItemView = (CornerBadgeView) getCornerBadge(parentView);
                if (cornerBadgeViewItemView == null)
                {
                    isExistingView = false;
                    cornerBadgeViewItemView = new CornerBadgeView(getContext());
                }

                cornerBadgeViewItemView.setTag("CornerBadgeView");
                cornerBadgeViewItemView.setText(partnerName.toUpperCase());

                if (isExistingView)
                    cornerBadgeViewItemView.setVisibility(View.VISIBLE);
                else
                    ((ViewGroup) parentView).addView(cornerBadgeViewItemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                final CornerBadgeView finalCornerBadgeViewItemView = cornerBadgeViewItemView;
                ViewTreeObserver viewTreeObserver = parentView.getViewTreeObserver();
                // Before layout the parent height is 0, so the badge is sized to the parent height
                // only after a layout pass.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        int height = parentView.getHeight();
                        if (height > 0)
                        {
                            finalCornerBadgeViewItemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            finalCornerBadgeViewItemView.getLayoutParams().height = height;
                            finalCornerBadgeViewItemView.requestLayout();
                        }

                        // The listener removes itself after its first call; API levels below 16
                        // only offer the older method name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            parentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        }
        else
        {
            // A reused row that showed a badge for a highlighted item has it hidden here.
            View view = getCornerBadge(parentView);
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    private View getCornerBadge(View parentView)
    {
        return parentView.findViewWithTag("CornerBadgeView");
    }

    /**
     * Saved photos, video galleries and saved videos drop items without media and never page.
     */
    protected boolean isFiltered()
    {
        return isSavedPhotos || isVideoGalleryBlock || isSavedVideos;
    }
}
