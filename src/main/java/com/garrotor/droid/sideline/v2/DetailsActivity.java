/*
 * Shows the articles of one display block as horizontally swiped pages. createIntent packs the
 * block, the items and the start index into the intent. onVCreate either swaps in the list of a
 * highlighted category, or builds the optional inline ad and the pager. The adapter inflates each
 * page, tags it with its index and renders it only after layout. Rendering wires the page's web
 * client, content handler, middle-ad handler, save/share/comment actions, lead photo and, on
 * tablet landscape, links to neighbouring articles. One AdView is shared by all pages and moved
 * onto whichever page is current. Each shown article is marked as seen and reported as a pageview.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.common.DetailsScrollView;
import com.garrotor.droid.sideline.common.DetailsWebView;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.common.StaticTextView;
import com.garrotor.droid.sideline.data.ImageLoadListener;
import com.garrotor.droid.sideline.data.ImageLoader;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.detailshandling.MiddleAdDetailsHandler;
import com.garrotor.droid.sideline.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.sideline.v2.fragments.NewsFragment;
import com.garrotor.droid.sideline.v2.fragments.NewsListFragment;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The article screen: the items of a block, one page per article, swiped left and right. Each page
 * is rendered by DetailsContentHandler into its DetailsWebView.
 */
public class DetailsActivity extends VerveFragmentActivity implements MiddleAdDetailsHandler.WebObjectVisibilityChangeCallback {

    public enum ActionType {
        SAVE, UNSAVE, COMMENT, SHARE
    }

    private static final String EXTRA_DISPLAY_BLOCK = "DetailsActivity.DisplayBlock";
    private static final String EXTRA_CONTENT_ITEMS = "DetailsActivity.ContentItems";
    private static final String EXTRA_POSITION = "DetailsActivity.Position";
    private static final String EXTRA_SHOW_ONLY_HIGHLIGHTED_CATEGORY = "DetailsActivity.showOnlyHighlightedCategory";

    private DisplayBlock displayBlock;
    /**
     * Pager order: a page's index is an index into this list, and that index is also the page's
     * view tag.
     */
    private List<ContentItem> contentItems;
    private ViewPager viewPager;
    /**
     * Set from outside through setMraidMiddleAd. renderPage reads it to decide whether the shared
     * ad follows the page's ad slot.
     */
    private boolean isMraidMiddleAd;
    /**
     * Stays null unless the block is an inline ad unit; one instance serves every page.
     */
    private AdView adView;

    public static Intent createIntent(DisplayBlock displayBlock, List<ContentItem> contentItems, int position, Context context) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(EXTRA_DISPLAY_BLOCK, displayBlock);
        // Copied into an ArrayList because the parcelable-list extra requires one. The position is
        // not checked against the list's size here.
        intent.putParcelableArrayListExtra(EXTRA_CONTENT_ITEMS, new ArrayList<>(contentItems));
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    public static boolean isShareActionVisible(ContentItem item) {
        // The link is the shared text, so the action is hidden when the link is null or empty.
        return !TextUtils.isEmpty(item.getLink());
    }

    /**
     * Comments live on the story's web page, so the action needs the story's link.
     */
    public boolean isCommentActionVisible(ContentItem item) {
        return !TextUtils.isEmpty(item.getLink());
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        displayBlock = getIntent().getParcelableExtra(EXTRA_DISPLAY_BLOCK);
        contentItems = getIntent().<ContentItem>getParcelableArrayListExtra(EXTRA_CONTENT_ITEMS);
        // Falls back to the first article when no position was passed.
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        setContentView(R.layout.details_activity);
        ((TextView) findViewById(R.id.textLeft)).setText(displayBlock.getName());
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);
        VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsScreen(this, displayBlock);

        viewPager = (ViewPager) findViewById(R.id.detailsPager);
        // When the flag is set and the tapped item's block is found, the method returns early: no
        // pager adapter, no ad and no pageview for the article.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_HIGHLIGHTED_CATEGORY, false)) {
            DisplayBlock highlightBlock = VerveApplication.getInstance().getCAPI().findBlockById(contentItems.get(position).getDisplayBlockId());
            if (highlightBlock != null) {
                showHighlightedCategory(highlightBlock);
                return;
            }
        }
        // The ad is created before the adapter is set, so pages rendered later already see it.
        if (displayBlock.isInlineAdunit()) {
            adView = new AdView(this, VerveAdUtils.createAdApi(this));
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setCustomQuery(VerveAdUtils.getAdTargetingQuery(displayBlock, null, false, "inline", null));
        }
        viewPager.setAdapter(new DetailsPagerAdapter());
        // The start page is selected before the listener is added, so it fires no onPageSelected;
        // it is reported below with onSwipe false instead.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages reached after start are always reported as swipes, followed by a refresh
                // request for the new page's ad.
                onArticleShown(position, true);
                refreshAdOnCurrentPage();
            }
        });
        onArticleShown(position, false);
    }

    /**
     * Instead of the articles: the list of the highlighted category the tapped item belongs to.
     */
    private void showHighlightedCategory(DisplayBlock highlightBlock) {
        ((TextView) findViewById(R.id.textLeft)).setText(highlightBlock.getName());
        // The pager is hidden and the fragment container is shown in its place, so only the
        // category list is visible.
        viewPager.setVisibility(View.GONE);
        findViewById(R.id.detailsFragmentContainer).setVisibility(View.VISIBLE);
        NewsFragment fragment = new NewsListFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(NewsFragment.HIGHLIGHT_CATEGORY_BLOCK, highlightBlock);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.detailsFragmentContainer, fragment).commit();
    }

    private void onArticleShown(int position, boolean onSwipe) {
        ContentItem item = contentItems.get(position);
        // Marks the article as seen before reporting it, each time the page is shown, including
        // repeat visits.
        SettingsManager.getInstance().markContentItemAsSeen(item);
        // No breaking block and no layout mode are passed for article pages.
        VerveApplication.getInstance().getCAPI().reportPageview(displayBlock, item, onSwipe, null, null);
    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        if (adView != null) {
            // Lifecycle calls are passed on only when an inline ad exists.
            adView.onResume();
        }
    }

    @Override
    protected void onVPause() {
        if (adView != null) {
            // isFinishing lets the ad tell a final pause from a temporary one.
            adView.onPause(isFinishing());
        }
    }

    public void setMraidMiddleAd(boolean isMraidMiddleAd) {
        this.isMraidMiddleAd = isMraidMiddleAd;
    }

    public boolean isMraidMiddleAd() {
        return isMraidMiddleAd;
    }

    /**
     * The inline (middle) ad of the article, or null when the article has none.
     */
    public AdView getAdView() {
        return adView;
    }

    /**
     * Asks the current page's inline ad to refresh: now if it is in view, else when it next shows.
     */
    public void refreshAdOnCurrentPage() {
        // Pages carry their index as tag, so this finds the current page. It is null when that
        // page has not been instantiated yet, and then nothing happens.
        View page = viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (page != null) {
            MiddleAdDetailsHandler handler = ((DetailsWebView) page.findViewById(R.id.detailsWebView)).getMiddleAdHandler();
            if (handler != null) {
                // Coordinates are brought up to date first, so the refresh decision uses the
                // slot's present position.
                handler.updateCoordinates();
                handler.setShouldRefreshMiddleAd();
            }
        }
    }

    @Override
    public void onWebObjectVisibilityChanged(int isVisible, int swipePosition) {
        // 1 is logged as in view; any other value is logged as out of view.
        VerveApplication.getInstance().getEventLogger().logDebugContent("DetailsActivity",
                "inline ad of page " + swipePosition + (isVisible == 1 ? " in view" : " out of view"));
    }

    private void renderPage(View page, int position) {
        boolean isTablet = VerveUtils.isTablet();
        // Tablet plus landscape decides below whether comment and share are native views and
        // whether the neighbouring articles appear.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        DetailsWebView webView = (DetailsWebView) page.findViewById(R.id.detailsWebView);
        DetailsScrollView scrollView = (DetailsScrollView) page.findViewById(R.id.detailsScrollView);
        // One handler per page, shared by the web client (which shows the page when loading ends)
        // and the content handler.
        LoadPageVisibilityHandler visibilityHandler = new LoadPageVisibilityHandler(page);
        webView.setWebViewClient(new DetailsWebViewClient(position, visibilityHandler));

        VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsItem(page, displayBlock);
        VerveApplication.getInstance().getFlexibleUiHandler().applyWebView(webView, displayBlock);

        int[] webViewLocation = new int[2];
        int[] scrollViewLocation = new int[2];
        // These window offsets are valid only because the adapter runs this method after the page
        // has been laid out.
        webView.getLocationInWindow(webViewLocation);
        scrollView.getLocationInWindow(scrollViewLocation);
        // Thumbnail size for the neighbouring-article images, 120 by 90 dp, converted to pixels
        // for this screen.
        int imgMoreWidth = VerveUtils.pixFromDip(120, this);
        int imgMoreHeight = VerveUtils.pixFromDip(90, this);

        new DetailsContentHandler(this, displayBlock, contentItems, position, imgMoreWidth, imgMoreHeight,
                getDetailsBackgroundColor(), isTablet, isLandscape)
                .initNewsDetails(webView, null, webViewLocation[1], scrollViewLocation[1], visibilityHandler);
        // The middle-ad handler, if any, receives the scroll events so that it can track where the
        // ad slot is.
        scrollView.setOnDetailsScrollViewListener(webView.getMiddleAdHandler());
        // The shared ad follows the page only when all three hold: MRAID mode is on, the ad
        // exists, and the page has an ad slot handler.
        if (isMraidMiddleAd && adView != null && webView.getMiddleAdHandler() != null) {
            followMiddleAd(page, webView, position);
        }

        bindActions(page, contentItems.get(position), isTablet && isLandscape);
        bindInlineGallery(page, contentItems.get(position));
        // Neighbours need at least two articles; with one article there is nothing else to link
        // to.
        if (isTablet && isLandscape && contentItems.size() > 1) {
            bindMoreArticles(page, position);
        }
    }

    /**
     * The inline ad is one view laid over the ad slot of the page in view: it moves with the slot
     * and is requested again when the slot comes into view.
     */
    private void followMiddleAd(final View page, DetailsWebView webView, final int position) {
        final MiddleAdDetailsHandler handler = webView.getMiddleAdHandler();
        // The web view gets the shared ad as well, so its slot handler and the ad stay paired.
        webView.setMiddleMraidAd(adView);
        handler.setPositionChangeListener(new MiddleAdDetailsHandler.WebObjectPosChangedCallback() {
            @Override
            public void onWebObjectPositionChanged(int xPos, int yPos, boolean animate) {
                // The pager keeps neighbour pages alive too, so only the page in view may move the
                // single shared ad.
                if (position == viewPager.getCurrentItem()) {
                    ViewGroup content = (ViewGroup) page.findViewById(R.id.detailsScrollContent);
                    // A view can have only one parent, so the ad is detached from the previous
                    // page before it is added to this one.
                    if (adView.getParent() != content) {
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        int width = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(DetailsActivity.this);
                        int height = AdSize.MEDIUM_RECTANGLE.getHeightInPixels(DetailsActivity.this);
                        content.addView(adView, new FrameLayout.LayoutParams(width, height));
                        // Laid out at once: the visibility check that follows in this pass needs its size.
                        adView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                        adView.layout(0, 0, width, height);
                    }
                    // Translation places the ad over the slot's reported position without a new
                    // layout pass.
                    adView.setTranslationX(xPos);
                    adView.setTranslationY(yPos);
                }
            }
        });
        handler.setRefreshMiddleMraidAdListener(new MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback() {
            @Override
            public void refreshMiddleMraidAd(int swipePosition) {
                // Refresh requests from pages that are not in view are ignored, so only the
                // visible slot loads a new ad.
                if (swipePosition == viewPager.getCurrentItem()) {
                    adView.requestAd(new AdRequest());
                }
            }
        });
        // Places the ad once at the start, without waiting for the first scroll.
        handler.updateCoordinates();
    }

    /**
     * Save and unsave always; comment and share natively only where the page has none (tablet
     * landscape).
     */
    private void bindActions(final View page, final ContentItem item, boolean nativeCommentShare) {
        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        // The initial state comes from the saved-story store, not from the view.
        showSaved(page, VerveApplication.getInstance().getCAPI().isStorySaved(item));
        View.OnClickListener toggleSave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of what is stored now, so taps on either pair stay
                // consistent even if the views are out of date.
                boolean saved = !VerveApplication.getInstance().getCAPI().isStorySaved(item);
                VerveApplication.getInstance().getCAPI().setStorySaved(item, saved);
                // Records when saved stories last changed.
                SettingsManager.getInstance().setSavedNewsLastChange(System.currentTimeMillis());
                // Only saving is reported; unsaving sends no report.
                if (saved) {
                    VerveApplication.getInstance().getCAPI().reportSaveStory(displayBlock, item);
                }
                showSaved(page, saved);
            }
        };
        for (int id : new int[] {R.id.saveImage, R.id.saveText, R.id.unsaveImage, R.id.unsaveText}) {
            // All four views share one listener; showSaved then shows the pair that matches the
            // new state.
            page.findViewById(id).setOnClickListener(toggleSave);
        }
        flexibleUiHandler.applyDetailsPortraitSaveUnsaveActions((CssImageView) page.findViewById(R.id.saveImage),
                (CssImageView) page.findViewById(R.id.unsaveImage), displayBlock);

        if (nativeCommentShare) {
            setVisible(page, isCommentActionVisible(item), R.id.commentImage, R.id.commentText);
            setVisible(page, isShareActionVisible(item), R.id.shareImage, R.id.shareText);
            View.OnClickListener commentShare = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both actions; the tapped view's id decides which action
                    // runs.
                    if (v.getId() == R.id.commentImage || v.getId() == R.id.commentText) {
                        comment(item);
                    } else {
                        share(item);
                    }
                }
            };
            for (int id : new int[] {R.id.commentImage, R.id.commentText, R.id.shareImage, R.id.shareText}) {
                page.findViewById(id).setOnClickListener(commentShare);
            }
            flexibleUiHandler.applyLandscapeStoryActions(page);
        }
    }

    private static void showSaved(View page, boolean saved) {
        // Exactly one pair is visible: save while unsaved, unsave while saved.
        setVisible(page, !saved, R.id.saveImage, R.id.saveText);
        setVisible(page, saved, R.id.unsaveImage, R.id.unsaveText);
    }

    private static void setVisible(View page, boolean visible, int... ids) {
        for (int id : ids) {
            // GONE rather than INVISIBLE, so the hidden views take up no space.
            page.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The story's lead photo above the text; a tap opens the story's media in the gallery.
     */
    private void bindInlineGallery(View page, final ContentItem item) {
        MediaItem media = VerveUtils.getMediaItemWithThumbUrl(item);
        if (media == null) {
            // An item without media that has a thumbnail gets no gallery view, and the view keeps
            // the visibility from the layout.
            return;
        }
        CssFrameLayout gallery = (CssFrameLayout) page.findViewById(R.id.inlineGallery);
        gallery.setVisibility(View.VISIBLE);
        final ImageView image = (ImageView) page.findViewById(R.id.imgIcon);
        ImageLoader.getInstance(this).load(VerveUtils.getThumbUrl(media, -1, -1, true), -1, -1, new ImageLoadListener() {
            @Override
            public void onImageLoaded(String url, Drawable drawable) {
                image.setImageDrawable(drawable);
            }

            @Override
            public void onImageLoadFailed(String url, Throwable t) {
                Logger.logWarning("DetailsActivity - image not loaded: " + url, t);
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens on the story's media starting at index 0.
                startActivity(MixedMediaActivity.createIntent(displayBlock, item, 0, true, DetailsActivity.this));
            }
        });
        VerveApplication.getInstance().getFlexibleUiHandler().applyMediaGalleryInlineItem(gallery);
    }

    /**
     * Tablet landscape: the neighbouring articles beside the story (the page has no column for
     * them there).
     */
    private void bindMoreArticles(View page, int position) {
        page.findViewById(R.id.more_articles).setVisibility(View.VISIBLE);
        // Neighbours wrap around. With 5 items at position 0, more1 is 4 and more2 is 1; at
        // position 4, more1 is 3 and more2 is 0.
        final int more1 = position > 0 ? position - 1 : contentItems.size() - 1;
        final int more2 = position < contentItems.size() - 1 ? position + 1 : 0;
        ((StaticTextView) page.findViewById(R.id.more_article1_title)).setText(contentItems.get(more1).getTitle());
        ((StaticTextView) page.findViewById(R.id.more_article2_title)).setText(contentItems.get(more2).getTitle());
        // With 2 items both neighbours are the same article (at position 0 both are 1), so the
        // second link is hidden.
        page.findViewById(R.id.more_article2).setVisibility(more2 != more1 ? View.VISIBLE : View.GONE);
        page.findViewById(R.id.more_article1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(more1);
            }
        });
        page.findViewById(R.id.more_article2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(more2);
            }
        });
        VerveApplication.getInstance().getFlexibleUiHandler().applyMoreArticlesTabletLandscape(page);
    }

    private String getDetailsBackgroundColor() {
        Integer color = VerveApplication.getInstance().getFlexibleUiHandler().getStoryBackgroundColor(displayBlock);
        // The section's story background wins; otherwise the app's article background resource is
        // used.
        int rgb = color != null ? color : getResources().getColor(R.color.appv2_article_background);
        // The mask drops alpha, and the format pads to six uppercase hex digits, so 0xFF1A2B3C
        // gives "#1A2B3C".
        return String.format("#%06X", rgb & 0xffffff);
    }

    /**
     * Hides the page while its web content loads, and shows it when loading has finished.
     */
    public static class LoadPageVisibilityHandler {
        private final View page;

        LoadPageVisibilityHandler(View page) {
            this.page = page;
        }

        public void start() {
            page.findViewById(R.id.detailsWebView).setVisibility(View.INVISIBLE);
            page.findViewById(R.id.detailsProgress).setVisibility(View.VISIBLE);
        }

        void finish() {
            page.findViewById(R.id.detailsWebView).setVisibility(View.VISIBLE);
            page.findViewById(R.id.detailsProgress).setVisibility(View.GONE);
        }
    }

    private class DetailsWebViewClient extends WebViewClient {
        /**
         * The page's index in contentItems, used to find the article a tapped link belongs to.
         */
        private final int position;
        private final LoadPageVisibilityHandler visibilityHandler;

        DetailsWebViewClient(int position, LoadPageVisibilityHandler visibilityHandler) {
            this.position = position;
            this.visibilityHandler = visibilityHandler;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page is shown first, and then the CSS bridge is applied to the loaded document.
            visibilityHandler.finish();
            VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsCssBridge(displayBlock, view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final ContentItem item = contentItems.get(position);
            if ("action://share".equals(url)) {
                share(item);
            } else if ("action://comment".equals(url)) {
                comment(item);
            } else if (url.startsWith("more://")) {
                viewPager.setCurrentItem(Integer.parseInt(url.substring("more://".length())));
            } else {
                openLink(item, url);
            }
            return true;
        }
    }

    private void share(ContentItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, item.getLink());
        startActivity(Intent.createChooser(intent, getString(R.string.article_share)));
        // The share is reported as soon as the chooser opens, whether or not the user completes
        // it.
        VerveApplication.getInstance().getCAPI().reportShare(displayBlock, item, item.getLink());
    }

    private void comment(ContentItem item) {
        // The comment is reported, then the story's link opens in the in-app browser under the
        // story's title.
        VerveApplication.getInstance().getCAPI().reportComment(displayBlock, item);
        startActivity(BrowserActivity.createIntent(item.getTitle(), item.getLink(), this));
    }

    /**
     * A link to another article of the same site opens that article; any other opens the browser.
     */
    private void openLink(final ContentItem item, String url) {
        // When the link is not found as an article, it is reported as a static link and opened in
        // the in-app browser under the section's name.
        new InterAppLinkHandler(item.getLink(), url, this).findArticle(new InterAppLinkingInterface() {
            @Override
            public void onArticleNotFound(String articleUrl) {
                VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, item, articleUrl, null);
                startActivity(BrowserActivity.createIntent(displayBlock.getName(), articleUrl, DetailsActivity.this));
            }
        });
    }

    private class DetailsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per article.
            return contentItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's own view serves as the key object that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View page = LayoutInflater.from(DetailsActivity.this).inflate(R.layout.details_item, container, false);
            // The index tag is what refreshAdOnCurrentPage uses to find the current page.
            page.setTag(position);
            container.addView(page);
            // The offsets of the web view and its scroll view are known once the page is laid out.
            page.post(new Runnable() {
                @Override
                public void run() {
                    renderPage(page, position);
                }
            });
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View page = (View) object;
            MiddleAdDetailsHandler handler = ((DetailsWebView) page.findViewById(R.id.detailsWebView)).getMiddleAdHandler();
            if (handler != null) {
                // Clears the slot handler's callbacks so the destroyed page can no longer move or
                // refresh the shared ad.
                handler.clearCallbacks();
            }
            container.removeView(page);
        }
    }
}
