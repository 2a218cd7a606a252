package com.garrotor.capi;

/**
 * Looks up the stories matching an article id or URL, under a display block (null: everywhere),
 * either in the local store (offline) or on the server.
 */
public class ContentLookupRequest {

    /** The block the lookup starts from; the server searches all its stories either way. */
    private final DisplayBlock displayBlock;
    private final String query;
    private boolean searchOffline;

    public ContentLookupRequest(DisplayBlock displayBlock, String query) {
        this.displayBlock = displayBlock;
        this.query = query;
    }

    /** The article id or URL looked up. */
    public String getQuery() {
        return query;
    }

    public boolean isSearchOffline() {
        return searchOffline;
    }

    public void setSearchOffline(boolean searchOffline) {
        this.searchOffline = searchOffline;
    }
}
