/*
 * Fetches breaking content through the app's content API, feeds it to a BreakingNewsListAdapter
 * inside a RecyclerView, and hides the list whenever the adapter has no rows. Both the adapter's
 * own onChange calls and removals seen by the data observer lead to onChange, which sets the
 * visibility first and then forwards to the screen's listener. destroyHandler sets a flag so that
 * a response arriving later is dropped, and it detaches the adapter. The two getters report the
 * block and the item of the bar's top row, using the same seen check that the display type
 * selects.
 */
package com.garrotor.droid.sideline.common;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;

import java.util.List;

/**
 * Requests the breaking-news blocks and shows them in a screen's breaking-news bar (a
 * RecyclerView), which is hidden while it has no rows.
 */
public class BreakingNewsHandler implements BreakingNewsListAdapter.OnChange {

    private final RecyclerView recyclerView;
    private final BreakingNewsListAdapter adapter;
    private final BreakingNewsListAdapter.OnChange onChange;
    /**
     * Set by destroyHandler. The content callback reads it because the request can answer after
     * the screen has been torn down.
     */
    private boolean destroyed;

    public BreakingNewsHandler(Activity activity, View rootView, int recyclerViewId, BreakingNewsListAdapter.OnChange onChange) {
        this.onChange = onChange;
        recyclerView = (RecyclerView) rootView.findViewById(recyclerViewId);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BreakingNewsListAdapter(activity, this);
        recyclerView.setAdapter(adapter);
        // A closed row leaves once its animation ends: the bar hides with its last row.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                BreakingNewsHandler.this.onChange();
            }
        });
    }

    public void requestBreakingNewsAndShowBar() {
        VerveApplication.getInstance().getCAPI().requestBreakingContent(new ContentApiManager.BreakingContentCallback() {
            @Override
            public void onBreakingContentRecieved(List<ContentApiManager.BreakingContent> content) {
                if (!destroyed) {
                    adapter.setItems(content);
                }
            }

            @Override
            public void onBreakingContentFailed(VerveError error) {
                // A failure is only logged; the adapter keeps the rows it already has.
                Logger.logWarning("Breaking news not available: " + (error != null ? error.getMessage() : ""));
            }
        });
    }

    public void destroyHandler() {
        destroyed = true;
        // Detaches the adapter from the list; the flag set above makes any later response ignored.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onChange() {
        // A count of zero sets GONE, so the bar takes no space; any row makes it visible.
        recyclerView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        if (onChange != null) {
            onChange.onChange();
        }
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        ContentApiManager.BreakingContent content = findVisible();
        return content != null ? content.getDisplayBlock() : null;
    }

    public ContentItem getVisibleBreakingNewsBarContentItem() {
        ContentApiManager.BreakingContent content = findVisible();
        return content != null ? visibleItem(content) : null;
    }

    /**
     * The block of the bar's top row: for STACKED the first block with an unseen item, otherwise
     * the block of the newest unseen item (the rows the adapter shows).
     */
    private ContentApiManager.BreakingContent findVisible() {
        // A hidden or empty bar has no top row, so both getters return null.
        if (recyclerView.getVisibility() != View.VISIBLE || adapter.getItemCount() == 0) {
            return null;
        }
        ContentApiManager.BreakingContent newest = null;
        for (ContentApiManager.BreakingContent content : adapter.getItems()) {
            ContentItem item = visibleItem(content);
            if (item != null) {
                // With STACKED, the first block in adapter order that has an unseen item wins.
                if (VerveUtils.getBreakingNewsDisplayType() == VerveUtils.BreakingNewsDisplayType.STACKED) {
                    return content;
                }
                // Otherwise the block whose visible item was published latest wins. If block A's
                // item is from time t and block B's from t plus five minutes, B is chosen. after
                // is strict, so a tie keeps the earlier block. visibleItem(newest) cannot be null
                // here, since newest is only set when an item was found.
                if (newest == null || item.getPubDate().after(visibleItem(newest).getPubDate())) {
                    newest = content;
                }
            }
        }
        return newest;
    }

    private ContentItem visibleItem(ContentApiManager.BreakingContent content) {
        boolean stacked = VerveUtils.getBreakingNewsDisplayType() == VerveUtils.BreakingNewsDisplayType.STACKED;
        ContentItem found = null;
        for (ContentItem item : content.getContentItems()) {
            // STACKED rows check the in-list seen mark; the other display types check the general
            // seen mark.
            boolean seen = stacked ? SettingsManager.getInstance().isContentItemMarkedAsSeenInList(item)
                    : SettingsManager.getInstance().isContentItemMarkedAsSeen(item);
            // Items without a title or a publication date never count, which also keeps getPubDate
            // non-null for the after comparisons.
            if (!seen && !TextUtils.isEmpty(item.getTitle()) && item.getPubDate() != null) {
                if (stacked) {
                    return item;
                }
                if (found == null || item.getPubDate().after(found.getPubDate())) {
                    found = item;
                }
            }
        }
        return found;
    }
}
