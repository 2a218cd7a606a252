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
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.DetailsWebView;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.data.ImageLoadListener;
import com.garrotor.droid.sideline.data.ImageLoader;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.detailshandling.MiddleAdDetailsHandler;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssFrameLayout;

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
    private List<ContentItem> contentItems;
    private ViewPager viewPager;
    private boolean isMraidMiddleAd;
    private View adView;

    public static Intent createIntent(DisplayBlock displayBlock, List<ContentItem> contentItems, int position, Context context) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(EXTRA_DISPLAY_BLOCK, displayBlock);
        intent.putParcelableArrayListExtra(EXTRA_CONTENT_ITEMS, new ArrayList<>(contentItems));
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    public static boolean isShareActionVisible(ContentItem item) {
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
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        setContentView(R.layout.details_activity);
        ((TextView) findViewById(R.id.textLeft)).setText(displayBlock.getName());
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.detailsPager);
        viewPager.setAdapter(new DetailsPagerAdapter());
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onArticleShown(position, true);
            }
        });
        onArticleShown(position, false);
    }

    private void onArticleShown(int position, boolean onSwipe) {
        ContentItem item = contentItems.get(position);
        SettingsManager.getInstance().markContentItemAsSeen(item);
        VerveApplication.getInstance().getCAPI().reportPageview(displayBlock, item, onSwipe, null,
                SettingsManager.getInstance().getCategoryLayoutMode());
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
    public View getAdView() {
        return adView;
    }

    /**
     * Asks the current page's inline ad to refresh: now if it is in view, else when it next shows.
     */
    public void refreshAdOnCurrentPage() {
        View page = viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (page != null) {
            MiddleAdDetailsHandler handler = ((DetailsWebView) page.findViewById(R.id.detailsWebView)).getMiddleAdHandler();
            if (handler != null) {
                handler.setShouldRefreshMiddleAd();
            }
        }
    }

    @Override
    public void onWebObjectVisibilityChanged(int isVisible, int swipePosition) {
        VerveApplication.getInstance().getEventLogger().logDebugContent("DetailsActivity",
                "inline ad of page " + swipePosition + (isVisible == 1 ? " in view" : " out of view"));
    }

    private void renderPage(View page, int position) {
        ContentItem item = contentItems.get(position);
        DetailsWebView webView = (DetailsWebView) page.findViewById(R.id.detailsWebView);
        LoadPageVisibilityHandler visibilityHandler = new LoadPageVisibilityHandler(page);
        webView.setWebViewClient(new DetailsWebViewClient(position, visibilityHandler));
        visibilityHandler.start();
        webView.loadDataWithBaseURL(getString(R.string.template_base_url), "<html><body><h1>" + item.getTitle() + "</h1>"
                + item.getBody() + "</body></html>", "text/html", "utf-8", null);
        bindActions(page, item, VerveUtils.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        bindInlineGallery(page, item);
    }

    /**
     * Save and unsave always; comment and share natively only where the page has none (tablet
     * landscape).
     */
    private void bindActions(final View page, final ContentItem item, boolean nativeCommentShare) {
        showSaved(page, VerveApplication.getInstance().getCAPI().isStorySaved(item));
        View.OnClickListener toggleSave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean saved = !VerveApplication.getInstance().getCAPI().isStorySaved(item);
                VerveApplication.getInstance().getCAPI().setStorySaved(item, saved);
                SettingsManager.getInstance().setSavedNewsLastChange(System.currentTimeMillis());
                if (saved) {
                    VerveApplication.getInstance().getCAPI().reportSaveStory(displayBlock, item);
                }
                showSaved(page, saved);
            }
        };
        for (int id : new int[] {R.id.saveImage, R.id.saveText, R.id.unsaveImage, R.id.unsaveText}) {
            page.findViewById(id).setOnClickListener(toggleSave);
        }

        if (nativeCommentShare) {
            setVisible(page, isCommentActionVisible(item), R.id.commentImage, R.id.commentText);
            setVisible(page, isShareActionVisible(item), R.id.shareImage, R.id.shareText);
            View.OnClickListener commentShare = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        }
    }

    private static void showSaved(View page, boolean saved) {
        setVisible(page, !saved, R.id.saveImage, R.id.saveText);
        setVisible(page, saved, R.id.unsaveImage, R.id.unsaveText);
    }

    private static void setVisible(View page, boolean visible, int... ids) {
        for (int id : ids) {
            page.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The story's lead photo above the text; a tap opens the story's media in the gallery.
     */
    private void bindInlineGallery(View page, final ContentItem item) {
        MediaItem media = VerveUtils.getMediaItemWithThumbUrl(item);
        if (media == null) {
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
                startActivity(MixedMediaActivity.createIntent(displayBlock, item, 0, true, DetailsActivity.this));
            }
        });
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
        private final int position;
        private final LoadPageVisibilityHandler visibilityHandler;

        DetailsWebViewClient(int position, LoadPageVisibilityHandler visibilityHandler) {
            this.position = position;
            this.visibilityHandler = visibilityHandler;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            visibilityHandler.finish();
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
        VerveApplication.getInstance().getCAPI().reportShare(displayBlock, item, item.getLink());
    }

    private void comment(ContentItem item) {
        VerveApplication.getInstance().getCAPI().reportComment(displayBlock, item);
        startActivity(BrowserActivity.createIntent(item.getTitle(), item.getLink(), this));
    }

    /**
     * A link to another article of the same site opens that article; any other opens the browser.
     */
    private void openLink(final ContentItem item, String url) {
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
            return contentItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View page = LayoutInflater.from(DetailsActivity.this).inflate(R.layout.details_item, container, false);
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
                handler.clearCallbacks();
            }
            container.removeView(page);
        }
    }
}
