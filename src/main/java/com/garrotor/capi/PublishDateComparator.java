package com.garrotor.capi;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders items newest first; items without a date go last.
 */
public class PublishDateComparator implements Comparator<ContentItem> {

    @Override
    public int compare(ContentItem a, ContentItem b) {
        Date da = a.getPubDate();
        Date db = b.getPubDate();
        if (da == null || db == null) {
            return da == db ? 0 : (da == null ? 1 : -1);
        }
        return db.compareTo(da);
    }
}
