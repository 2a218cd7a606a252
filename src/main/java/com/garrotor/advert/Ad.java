/*
 * Holds one parsed ad as fixed values. The constructor trims each URL string and parses it into a
 * Uri, and useRawResponse tells callers whether to render the raw HTML instead of the image
 * fields.
 */
package com.garrotor.advert;

import android.net.Uri;

/**
 * One ad from the server: either raw HTML, or an image with a click-through URL and an optional
 * tracking pixel.
 */
public class Ad {
    private final String rawResponse;
    private final Uri bannerImageUrl;
    private final Uri clickthroughUrl;
    private final Uri trackingUrl;
    private final String alternateText;
    private final String adcellXmlResponse;

    Ad(String rawResponse, String bannerImageUrl, String clickthroughUrl, String trackingUrl, String alternateText, String adcellXmlResponse) {
        this.rawResponse = rawResponse;
        this.bannerImageUrl = toUri(bannerImageUrl);
        this.clickthroughUrl = toUri(clickthroughUrl);
        this.trackingUrl = toUri(trackingUrl);
        this.alternateText = alternateText;
        this.adcellXmlResponse = adcellXmlResponse;
    }

    /**
     * A null, empty or whitespace-only string becomes null, so each URL getter returns either a
     * parsed Uri or null. A value with spaces around it is parsed after trimming.
     */
    private static Uri toUri(String url) {
        return url == null || url.trim().length() == 0 ? null : Uri.parse(url.trim());
    }

    /**
     * True whenever a raw string exists, even an empty one. AdResponse passes an empty string for
     * a raw ad without raw text, so such an ad still counts as raw.
     */
    public boolean useRawResponse() {
        return rawResponse != null;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public Uri getBannerImageUrl() {
        return bannerImageUrl;
    }

    public Uri getClickthroughUrl() {
        return clickthroughUrl;
    }

    public Uri getTrackingUrl() {
        return trackingUrl;
    }

    public String getAlternateText() {
        return alternateText;
    }

    public String getAdcellXmlResponse() {
        return adcellXmlResponse;
    }
}
