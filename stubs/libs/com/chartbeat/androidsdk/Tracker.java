/*
 * Stand-in for the Chartbeat Android SDK's com.chartbeat.androidsdk.Tracker (no registry serves it).
 * Only the members the app calls. It sends nothing: it logs, under the tag "Chartbeat", each
 * tracked view and the sections and authors set for it, while a tracker is started.
 */
package com.chartbeat.androidsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;

public final class Tracker {

    private static final String TAG = "Chartbeat";

    private static String accountId;
    private static String domain;
    private static String viewId;

    private Tracker() {
    }

    public static synchronized void startTrackerWithAccountId(String account, String site, Context context) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(site) || context == null) {
            throw new IllegalArgumentException("account id, domain and context are required");
        }
        if (!(account.equals(accountId) && site.equals(domain))) {
            accountId = account;
            domain = site;
            Log.i(TAG, "start account=" + account + " domain=" + site);
        }
    }

    public static synchronized void stopTracker() {
        if (accountId != null) {
            Log.i(TAG, "stop account=" + accountId);
        }
        accountId = null;
        domain = null;
        viewId = null;
    }

    public static synchronized void trackView(String id, String title) {
        if (accountId == null) {
            Log.w(TAG, "trackView before start: " + id);
            return;
        }
        viewId = id;
        Log.i(TAG, "view domain=" + domain + " id=" + id + " title=" + title);
    }

    public static void setSections(String sections) {
        setSections(sections == null ? Collections.<String>emptyList() : Collections.singletonList(sections));
    }

    public static synchronized void setSections(Collection<String> sections) {
        if (viewId != null) {
            Log.i(TAG, "sections id=" + viewId + " " + sections);
        }
    }

    public static void setAuthors(String authors) {
        setAuthors(authors == null ? Collections.<String>emptyList() : Collections.singletonList(authors));
    }

    public static synchronized void setAuthors(Collection<String> authors) {
        if (viewId != null) {
            Log.i(TAG, "authors id=" + viewId + " " + authors);
        }
    }
}
