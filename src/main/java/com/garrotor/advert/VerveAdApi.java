/*
 * Entry point for requesting ads and sending tracking beacons. It holds shared connection params,
 * a last-known location, and a counter that gives every request its own id string. getAd fills in
 * a location and starts an AdRequestTask. The listener passed to that task is wrapped so the
 * request's pending entry is dropped before the caller is told, which is how cancelRequest finds
 * only live requests. Tracking requests first merge the base ad URL's query parameters into the
 * tracking URL, then run a TrackingRequestTask.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.ConnectionHelper.ConnectionParams;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.location.LocationProxy;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class VerveAdApi {
    private final Context context;
    private SharedPreferences preferences;
    private ConnectionParams connectionParams = new ConnectionParams();
    /**
     * Seeded with the current time in the constructor; incrementAndGet gives every request a new
     * id, e.g. seed 1000 makes the first id "1001".
     */
    private AtomicLong requestCounter = new AtomicLong();
    private String baseAdUrl;
    /**
     * Set by setLocation and used only when a request carries no location of its own.
     */
    private Location lastLocation;
    /**
     * Matched by AdRequest identity; an entry is removed by cancelRequest or by the wrapper's
     * result callbacks.
     */
    private List<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

    private static class PendingRequest {
        public PendingRequest(AdRequest request, AdRequestTask task) {
            this.request = request;
            this.task = task;
        }

        public AdRequest request;
        public AdRequestTask task;
    }

    /**
     * Removes the pending entry before forwarding, so cancelRequest after a result only logs a
     * warning.
     */
    private class RequestListenerWrapper implements AdListener {
        private final AdListener listener;
        private AdRequest request;

        public RequestListenerWrapper(AdRequest request, AdListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(AdResponse response) {
            removePendingRequest(request);
            listener.onAdLoaded(response);
        }

        @Override
        public void onAdError(AdError error) {
            removePendingRequest(request);
            listener.onAdError(error);
        }

        @Override
        public void onNoAdReturned(AdResponse response) {

            removePendingRequest(request);
            listener.onNoAdReturned(response);
        }

        @Override
        public void onAdPageFinished() {

        }
    }

    public VerveAdApi(Context context) {
        this.context = context;
        requestCounter.set(System.currentTimeMillis());
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
    }


    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Retrieves currently set base ad url
     *
     * @return the currently set base ad url
     */
    public String getBaseAdUrl() {
        return baseAdUrl;
    }

    /**
     * Allows the URL used for ad requests to be set programmatically.
     *
     * @param baseAdUrl The base URL to use when constructing ad requests.
     */
    public void setBaseAdUrl(String baseAdUrl) {
        this.baseAdUrl = baseAdUrl;
    }

    /**
     * @return whether the device is a tablet.
     */
    public boolean isTablet() {

        return Utils.isTablet(context);
    }

    /**
     * Returns the query part of the actual ad request uri
     *
     * @return the query part of the actual ad request uri
     */
    public String getInlineAdUriQuery(AdRequest request) throws Exception {
        // Only preferences are used for the UID here, unlike AdRequestTask, which also passes a
        // context.
        new DeviceIdUtils().setRequestUIDFromPreferences(request, preferences);
        // Location order is the request's own, then lastLocation, then LocationProxy; if all are
        // null, the request has none.
        if (!ensureLocation(request)) {
            Location location = LocationProxy.getLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }
        request.setInlineQueryRequest(true);
        ensureConnectionParams();
        // Builds a connection only to read its URL and uses up one counter value like a real
        // request.
        URL adUrl = request.createRequest(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), connectionParams, context).getURL();
        // Returns only the query string, without scheme, host or path.
        return adUrl.getQuery();
    }

    public void getAd(AdRequest request, AdListener listener) {

        // Restores default params if null was set through setConnectionParams.
        ensureConnectionParams();

        // Try to use a location manager location if necessary
        if (!ensureLocation(request)) {
            Location location = LocationProxy.getLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }
        startAdRequest(request, listener);
    }

    public Location getLocation() {

        return LocationProxy.getLocation(context);
    }

    private void startAdRequest(AdRequest request, AdListener listener) {

        RequestListenerWrapper wrappedListener = new RequestListenerWrapper(request, listener);
        // The task keeps the current connectionParams reference, so a later setConnectionParams
        // does not change a started task.
        AdRequestTask requestTask = new AdRequestTask(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), wrappedListener, context, preferences);
        requestTask.setConnectionParams(connectionParams);

        // Recorded before execute so the request can be cancelled right away.
        pendingRequests.add(new PendingRequest(request, requestTask));

        requestTask.execute(request);
    }

    private boolean ensureLocation(AdRequest request) {
        if ((request.getLocation() == null) && (lastLocation != null)) {
            request.setLocation(lastLocation);
        }

        // True when the request has a location after the lastLocation fallback, telling callers
        // whether to query LocationProxy.
        return (request.getLocation() != null);
    }

    /**
     * Initiate an inline tracking impression request
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, AdSize adSize) {

        request.setAdSize(adSize);
        request.setInterstitial(false);
        sendTrackingRequest(baseTrackingUrl, request);
    }

    /**
     * Initiate an interstitial tracking impression request
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, FullscreenAdSize adSize) {

        request.setFullscreenAdSize(adSize);
        request.setInterstitial(true);
        sendTrackingRequest(baseTrackingUrl, request);
    }

    void sendTrackingRequest(String trackingUrl, AdRequest request) {

        // Ensure connection parameters
        ensureConnectionParams();

        // Copy the non-empty query parameters of the base ad url into the tracking url
        Uri uri = Uri.parse(baseAdUrl);
        for (String queryParameterName : getQueryParameterNames(uri)) {
            // Encoded again: copied as in a URL, with no $ or \ for replaceAll.
            String queryParameterValue = Uri.encode(uri.getQueryParameter(queryParameterName));
            if (queryParameterValue != null && queryParameterValue.length() > 0) {
                if (trackingUrl.contains("?" + queryParameterName + "=") || trackingUrl.contains("&" + queryParameterName + "=")) {
                    // Replace current query parameter value
                    trackingUrl = trackingUrl.replaceAll("([?&]" + queryParameterName + "=)[^?&]*", "$1" + queryParameterValue);
                } else {
                    // Add query parameter to query string
                    String concatenator = trackingUrl.contains("?") ? "&" : "?";
                    trackingUrl = trackingUrl + concatenator + queryParameterName + "=" + queryParameterValue;
                }
            }
        }

        // Try to use a location manager location if necessary
        if (!ensureLocation(request)) {
            Location location = LocationProxy.getLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }

        // Issue the request
        executeTrackingRequest(trackingUrl, request);
    }

    private void executeTrackingRequest(String url, AdRequest request) {
        // Each tracking request also takes its own id from the shared counter.
        TrackingRequestTask task = new TrackingRequestTask(url, String.valueOf(requestCounter.incrementAndGet()), context, preferences);
        task.setConnectionParams(connectionParams);

        task.execute(new AdRequest[] { request });
    }

    /**
     * Returns a read-only {@link Set} of all query parameter names.
     *
     * @throws UnsupportedOperationException if this isn't a hierarchical URI.
     */
    private static Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.<String>emptySet();
        }

        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' found past end belongs to a later segment, so the whole segment is taken as
            // the name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));
            // Move start to end of name.
            start = end + 1;
        } while (start < query.length());
        return Collections.unmodifiableSet(names);
    }

    void ensureConnectionParams() {
        if (connectionParams == null) {
            connectionParams = new ConnectionParams();
        }
    }

    public void setLocation(Location location) {
        lastLocation = location;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public void cancelRequest(AdRequest request) {
        boolean found = false;
        // Matches by identity and cancels at most one task with interrupt allowed; breaking right
        // after remove stops the iteration there.
        for (PendingRequest pendingRequest:pendingRequests) {
            if (pendingRequest.request == request) {
                pendingRequests.remove(pendingRequest);
                pendingRequest.task.cancelRequest(true);
                Logger.logDebug("Ad request canceled");
                found = true;
                break;
            }
        }
        if (!found) {
            Logger.logWarning("Could not cancel ad request. No such request in progress");
        }
    }

    private void removePendingRequest(AdRequest request) {
        PendingRequest removeMe = null;
        // Removal happens after the loop, so the list is not changed while it is being iterated.
        for (PendingRequest pendingRequest:pendingRequests) {
            if (pendingRequest.request == request) {
                removeMe = pendingRequest;
                break;
            }
        }
        if (removeMe != null) {
            pendingRequests.remove(removeMe);
        }
    }
}
