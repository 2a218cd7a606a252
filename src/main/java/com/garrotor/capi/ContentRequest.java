package com.garrotor.capi;

/**
 * A request for one page of a display block's items.
 */
public class ContentRequest {

    private static final int DEFAULT_CONNECTION_TIMEOUT = 15000;

    private final DisplayBlock displayBlock;
    private final int itemCount;
    private final int pageNum;
    private boolean allowOffline = true;
    private String postalCode;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    public ContentRequest(DisplayBlock displayBlock, int itemCount, int pageNum) {
        this.displayBlock = displayBlock;
        this.itemCount = itemCount;
        this.pageNum = pageNum;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    /** Whether a failed first-page request may be answered from the local store. */
    public boolean isAllowOffline() {
        return allowOffline;
    }

    /** The postal code sent with local-news blocks. */
    public String getPostalCode() {
        return postalCode;
    }

    /** In milliseconds. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
