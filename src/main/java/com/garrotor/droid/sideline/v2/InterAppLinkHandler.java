/*
 * Decides whether a link tapped inside a page can be opened as native content instead of as a web
 * page. findArticle first rejects invalid URLs, links to another host and links back to the
 * current page. It then runs an offline content lookup, and on an empty or failed result it
 * retries once online. A match launches DetailsActivity with that single item, and a second miss
 * calls onArticleNotFound. The activity and listener are held weakly, and every lookup callback
 * stops early once the activity is gone or finishing.
 */
package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle Inter App Linking
 */
public class InterAppLinkHandler {
    private String currentUrl;
    private String articleUrl;
    /**
     * Weak, so a pending lookup does not keep a closed activity alive.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set only after findArticle's early checks pass; rejections before that call the listener
     * argument directly.
     */
    private WeakReference<InterAppLinkingInterface> listenerRef;

    public InterAppLinkHandler(String currentUrl, String articleUrl, Activity activity) {
        this.currentUrl = currentUrl;
        this.articleUrl = articleUrl;
        activityRef = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        // Returns null both when no reference was stored and when the activity has been collected.
        return (activityRef == null || activityRef.get() == null) ? null : activityRef.get();
    }

    private InterAppLinkingInterface getListener() {
        return (listenerRef == null || listenerRef.get() == null) ? null : listenerRef.get();
    }

    /**
     * If an article cannot be found, onArticleNotFound callback will be called
     */
    public void findArticle(InterAppLinkingInterface simpleLinkingListener) {
        // Example: an empty or malformed articleUrl fails isValidUrl and is reported as not found
        // without any lookup.
        if (!URLUtil.isValidUrl(currentUrl) || !URLUtil.isValidUrl(articleUrl)) {
            simpleLinkingListener.onArticleNotFound(articleUrl);
            return;
        }

        Uri articleUri = Uri.parse(articleUrl);
        String articleDomain = articleUri.getHost();
        String currentDomain = Uri.parse(currentUrl).getHost();

        // 1/3 check if this link can be processed with content lookup (a page with no host cannot)
        if (currentDomain == null || !currentDomain.equals(articleDomain) || currentUrl.equals(articleUrl)) {
            simpleLinkingListener.onArticleNotFound(articleUrl);
            return;
        }

        // Stored here so the asynchronous callbacks below can reach the listener without holding
        // it strongly.
        listenerRef = new WeakReference<>(simpleLinkingListener);
        // 2/3 try to find match URL offline
        ContentLookupRequest request = new ContentLookupRequest(null, articleUrl);
        // The first pass searches offline with a null root block.
        request.setSearchOffline(true);

        VerveApplication.getInstance().getCAPI().contentLookup(request, new ContentLookupListener() {
            // Per-lookup flag that limits the online retry to one; once true, the next failure
            // ends the chain.
            private boolean onlineLookup = false;

            @Override
            public void onContentLookupFinished(ContentLookupResponse response) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    Logger.logDebug("Content lookup finished - too late!");
                    return;
                }

                List<ContentItem> items = response.getItems();
                // When several items match, only the first one is opened.
                if (items.size() > 0) {
                    // found match - open new activity with ad-hoc display block and the item
                    onArticleFound(items.get(0));
                } else {
                    // An empty result is routed through the failure path, so it gets the same
                    // online retry as an error.
                    onContentLookupFailed(null);
                }
            }

            @Override
            public void onContentLookupFailed(VerveError verveError) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    Logger.logDebug("Content lookup finished - too late!");
                    return;
                }

                if (!onlineLookup) {
                    doOnlineLookup();
                } else {
                    // match not found, just load the webpage
                    InterAppLinkingInterface listener = getListener();
                    // If the listener was collected meanwhile, the not-found result is silently
                    // dropped.
                    if (listener != null) {
                        listener.onArticleNotFound(articleUrl);
                    }
                }
            }

            private void doOnlineLookup() {
                // Set before the request is sent, so a failure of the online lookup reaches the
                // not-found branch rather than looping.
                onlineLookup = true;

                // The online search is scoped to the root of the menu hierarchy.
                DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
                // 3/3 if not found offline, try to find match online
                ContentLookupRequest request = new ContentLookupRequest(rootBlock, articleUrl);

                request.setSearchOffline(false);

                // Passing this same listener keeps onlineLookup set for the second round.
                VerveApplication.getInstance().getCAPI().contentLookup(request, this);
            }


            private void onArticleFound (ContentItem contentItem) {
                String moduleName = contentItem.getPartnerModuleName();
                // create custom display block
                DisplayBlock customDisplayBlock = new DisplayBlock();
                // Builds a block that is not in the menu: it borrows the root menu block's id,
                // uses parent 0 and type "contentlookup", and takes its name from the item's
                // module, or an empty name when that is null.
                customDisplayBlock.setId(VerveApplication.getInstance().getCAPI().getMenuHierarchy().getId());
                customDisplayBlock.setAdCategoryId(999);
                customDisplayBlock.setName(moduleName == null ? "" : moduleName);
                customDisplayBlock.setPartnerModuleId(contentItem.getPartnerModuleId());
                customDisplayBlock.setParentId(0);
                customDisplayBlock.setType("contentlookup");
                customDisplayBlock.setContentType("");
                customDisplayBlock.setIconStyle("Search.png");
                customDisplayBlock.setDisplayOrder(0);

                // DetailsActivity takes a list plus an index; index 0 selects this only item.
                List<ContentItem> listOfOneContentItem = new ArrayList<>(1);
                listOfOneContentItem.add(contentItem);

                Activity activity = getActivity();
                // launch new activity with a block and a content item
                if (activity != null && !activity.isFinishing()) {
                    // The activity is checked again here because it is read anew from the weak
                    // reference.
                    Intent intent = DetailsActivity.createIntent(customDisplayBlock, listOfOneContentItem, 0, activity);
                    activity.startActivity(intent);
                }
            }
        });
    }



}
