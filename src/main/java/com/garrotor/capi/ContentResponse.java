package com.garrotor.capi;

import java.util.Date;
import java.util.List;

/**
 * The items of a display block (one page), with the time they were fetched.
 */
public class ContentResponse {

    private final DisplayBlock displayBlock;
    private final List<ContentItem> items;
    private final Date lastUpdate;
    private List<ContentItem> highlightedItems;
    private int pageNum;
    private boolean cached;

    public ContentResponse(DisplayBlock displayBlock, List<ContentItem> items, Date lastUpdate) {
        this.displayBlock = displayBlock;
        this.items = items;
        this.lastUpdate = lastUpdate;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    public List<ContentItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public ContentItem getItemAt(int index) {
        return items.get(index);
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    /** One item of each other block shown among the lead block's items, or null. */
    public List<ContentItem> getHighlightedItems() {
        return highlightedItems;
    }

    public void setHighlightedItems(List<ContentItem> highlightedItems) {
        this.highlightedItems = highlightedItems;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /** Whether the items came from the local store rather than the server. */
    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
