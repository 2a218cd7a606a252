package com.garrotor.droid.sideline.ads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.VerveAdApi;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's side of ad mediation: the chain of networks, the items' ad annotations (adCel
 * annotate), and the targeting and tracking sent to the Verve ad server.
 */
public class VerveAdUtils {

    public static final String AD_BASE_URL_SETTING = "ad.base_url";

    public static boolean isVerveAdInChain(String[] chain) {
        for (String network : chain) {
            if ("verve".equalsIgnoreCase(network)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chain's networks with Verve added last, so that the app's own ad server is always
     * asked; an empty chain gives Verve alone.
     */
    public static String[] getMediationChainIfVerveMissing(String[] chain) {
        List<String> networks = new ArrayList<>();
        for (String network : chain) {
            if (!TextUtils.isEmpty(network)) {
                networks.add(network);
            }
        }
        networks.add("verve");
        return networks.toArray(new String[networks.size()]);
    }

    /**
     * Whether the annotation's value under key is val (case ignored); false without annotation.
     */
    public static boolean checkAdCelAnnotate(JsObject adCelAnnotate, String key, String val) {
        return adCelAnnotate != null && val.equalsIgnoreCase(adCelAnnotate.optString(key));
    }

    /**
     * Web items show a banner only when their annotation asks for one (bannerdisplay=vervebannerweb).
     */
    public static boolean showBannerOnWebItem(JsObject adCelAnnotate) {
        return checkAdCelAnnotate(adCelAnnotate, "bannerdisplay", "vervebannerweb");
    }

    /** The annotation's colour (e.g. of a breaking-news row), or null. */
    public static String extractColorValue(JsObject adCelAnnotate) {
        return extract(adCelAnnotate, "color");
    }

    /** The annotation's category name, or null. */
    public static String extractCategoryValue(JsObject adCelAnnotate) {
        return extract(adCelAnnotate, "category");
    }

    private static String extract(JsObject adCelAnnotate, String key) {
        String value = adCelAnnotate == null ? null : adCelAnnotate.optString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The query of the Verve ad request for an article's inline ad in the block, handed to
     * vervetag.js; empty when it cannot be built.
     */
    public static String getInlineAdQuery(DisplayBlock displayBlock) {
        VerveAdApi api = createAdApi(VerveApplication.getInstance());
        AdRequest request = new AdRequest();
        request.setCustomQuery(getAdTargetingQuery(displayBlock, null, false, "inline", null));
        try {
            return api.getInlineAdUriQuery(request);
        } catch (Exception e) {
            Logger.logWarning("VerveAdUtils: no inline ad query", e);
            return "";
        }
    }

    /**
     * Tells the Verve ad server that another network's interstitial was shown.
     */
    public static void trackNonVerveAdRequest(String url, DisplayBlock displayBlock, FullscreenAdSize adSize, Map<String, String> adTrackParams) {
        if (!TextUtils.isEmpty(url)) {
            createAdApi(VerveApplication.getInstance()).sendTrackingBeacon(url,
                    trackingRequest(displayBlock, null, false, null, adTrackParams), adSize);
        }
    }

    /**
     * Tells the Verve ad server that another network's banner was shown.
     */
    public static void trackNonVerveAdRequest(String url, DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen,
                                              String position, AdSize adSize, Map<String, String> adTrackParams) {
        if (!TextUtils.isEmpty(url)) {
            createAdApi(VerveApplication.getInstance()).sendTrackingBeacon(url,
                    trackingRequest(displayBlock, contentItem, isListingScreen, position, adTrackParams), adSize);
        }
    }

    private static AdRequest trackingRequest(DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen,
                                             String position, Map<String, String> adTrackParams) {
        AdRequest request = new AdRequest();
        request.setCustomQuery(getAdTargetingQuery(displayBlock, contentItem, isListingScreen, position, adTrackParams));
        return request;
    }

    /**
     * The targeting of a Verve ad request: the block's ad category (cat), the article (aid), the
     * kind of screen (pt), the slot (pos) and the tracking values of the networks that failed
     * before (r, adnet).
     */
    public static String getAdTargetingQuery(DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen,
                                      String position, Map<String, String> adTrackParams) {
        Uri.Builder query = new Uri.Builder();
        if (displayBlock != null) {
            query.appendQueryParameter("cat", String.valueOf(displayBlock.getAdCategoryId()));
        }
        if (contentItem != null && !TextUtils.isEmpty(contentItem.getExternalId())) {
            query.appendQueryParameter("aid", contentItem.getExternalId());
        }
        query.appendQueryParameter("pt", isListingScreen ? "listing" : "details");
        if (position != null) {
            query.appendQueryParameter("pos", position);
        }
        if (adTrackParams != null) {
            for (Map.Entry<String, String> param : adTrackParams.entrySet()) {
                query.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return query.build().getEncodedQuery();
    }

    /**
     * An API of the Verve ad server that the app's ads come from: the configuration's setting
     * ad.base_url.
     */
    public static VerveAdApi createAdApi(Context context) {
        VerveAdApi api = new VerveAdApi(context.getApplicationContext());
        api.setBaseAdUrl(VerveApplication.getInstance().getConfiguration().getProperties()
                .getProperty(AD_BASE_URL_SETTING));
        return api;
    }
}
