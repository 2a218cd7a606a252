/*
 * Wraps the found items as handed in, and getItems returns that same list.
 */
package com.garrotor.capi;

import java.util.List;

/**
 * The stories a content lookup found.
 */
public class ContentLookupResponse {

    private final List<ContentItem> items;

    public ContentLookupResponse(List<ContentItem> items) {
        this.items = items;
    }

    public List<ContentItem> getItems() {
        return items;
    }
}
