/*
 * Collects targeting and placement options from the app or the SDK and turns them into an HTTP GET
 * for the ad or tracking server. createRequest builds the URL, records its query string in
 * adCellQuery, and opens an unconnected HttpURLConnection with the given timeouts and user agent.
 * The apply methods fill a size only when none is set, so a size chosen by the app wins over
 * placement defaults. The class is Parcelable: writeToParcel and CREATOR must write and read the
 * fields in the same order.
 */
package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper.ConnectionParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * What to ask the ad server for. createRequest turns it into a GET on the base URL with these
 * query parameters: rid (request id), size, p (inline, interstitial or splash), c (category), ll
 * (latitude,longitude), zip, uid, dnt (limit tracking), fb (feedback button), admin, iq (inline
 * query only), then the custom query as given.
 */
public class AdRequest implements Parcelable {
    private Location location;
    private String postal;
    private AdSize adSize;
    private FullscreenAdSize fullscreenAdSize;
    /**
     * Together with interstitial, decides the p parameter and whether fullscreenAdSize is used.
     * Splash wins when both are set.
     */
    private boolean splashAd;
    private boolean interstitial;
    private boolean feedbackButtonShown;
    private boolean adminModeEnabled;
    private boolean inlineQueryRequest;
    private boolean limitUserTrackingEnabled;
    /**
     * Appended as raw text after the built URL, so Uri.Builder does not encode it.
     */
    private String customQuery;
    private Category category;
    private String uid;
    /**
     * Set as a side effect of createRequest, so it stays null until a request is built. It is
     * carried through the parcel.
     */
    private String adCellQuery;

    public AdRequest() {
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getPostal() {
        return postal;
    }

    /**
     * The query string of the last request built from this one.
     */
    public String getAdCellQuery() {
        return adCellQuery;
    }

    /**
     * The placement's size, unless the app already set one on the request.
     */
    public void applyAdSize(AdSize adSize) {
        // If the app already called setAdSize(MEDIUM_RECTANGLE), a later applyAdSize(BANNER)
        // leaves MEDIUM_RECTANGLE in place.
        if (this.adSize == null) {
            this.adSize = adSize;
        }
    }

    public void applyFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        if (this.fullscreenAdSize == null) {
            this.fullscreenAdSize = fullscreenAdSize;
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        this.fullscreenAdSize = fullscreenAdSize;
    }

    public void setSplashAd(boolean splashAd) {
        this.splashAd = splashAd;
    }

    public void setInterstitialAd(boolean interstitialAd) {
        this.interstitial = interstitialAd;
    }

    /**
     * Same flag as setInterstitialAd: the full-screen size is sent.
     */
    public void setInterstitial(boolean interstitial) {
        this.interstitial = interstitial;
    }

    public void setFeedbackButtonShown(boolean feedbackButtonShown) {
        this.feedbackButtonShown = feedbackButtonShown;
    }

    public void setAdminModeEnabled(boolean adminModeEnabled) {
        this.adminModeEnabled = adminModeEnabled;
    }

    public void setInlineQueryRequest(boolean inlineQueryRequest) {
        this.inlineQueryRequest = inlineQueryRequest;
    }

    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
        this.limitUserTrackingEnabled = limitUserTrackingEnabled;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Opens (without connecting) the GET connection for this request on baseUrl.
     */
    public HttpURLConnection createRequest(String baseUrl, String requestId, ConnectionParams params, Context context) throws IOException {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendQueryParameter("rid", requestId);
        // A full-screen request without a fullscreenAdSize falls back to adSize. For example, an
        // interstitial with only BANNER set sends size=320x50, and with neither set no size is
        // sent.
        boolean fullscreen = interstitial || splashAd;
        if (fullscreen && fullscreenAdSize != null) {
            builder.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
        } else if (adSize != null) {
            builder.appendQueryParameter("size", adSize.getAdRequestValue());
        }
        // p is always sent. When splash and interstitial are both true, the value is splash.
        builder.appendQueryParameter("p", splashAd ? "splash" : (interstitial ? "interstitial" : "inline"));
        if (category != null) {
            builder.appendQueryParameter("c", category.getAdRequestValue());
        }
        if (location != null) {
            // Locale.US keeps the dot as decimal separator, and %f prints six decimals, so 52.5
            // and 13.4 become 52.500000,13.400000.
            builder.appendQueryParameter("ll", String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
        }
        if (!TextUtils.isEmpty(postal)) {
            builder.appendQueryParameter("zip", postal);
        }
        if (!TextUtils.isEmpty(uid)) {
            builder.appendQueryParameter("uid", uid);
        }
        if (limitUserTrackingEnabled) {
            builder.appendQueryParameter("dnt", "1");
        }
        if (feedbackButtonShown) {
            builder.appendQueryParameter("fb", "1");
        }
        if (adminModeEnabled) {
            builder.appendQueryParameter("admin", "1");
        }
        if (inlineQueryRequest) {
            builder.appendQueryParameter("iq", "1");
        }
        String url = builder.build().toString();
        if (!TextUtils.isEmpty(customQuery)) {
            // rid is always appended, so the built URL already has a query and & is the right
            // separator. One leading & or ? is dropped to avoid doubling it, so "?a=1" is appended
            // as "&a=1". The rest is appended unencoded.
            url += "&" + (customQuery.startsWith("&") || customQuery.startsWith("?") ? customQuery.substring(1) : customQuery);
        }
        URL requestUrl = new URL(url);
        // Stores the whole query, including rid and the custom part.
        adCellQuery = requestUrl.getQuery();
        // openConnection does not connect yet. The connection is made on the caller's first
        // network call, such as getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setConnectTimeout(params.getConnectTimeout());
        connection.setReadTimeout(params.getReadTimeout());
        connection.setUseCaches(false);
        if (params.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", params.getUserAgent());
        }
        return connection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        dest.writeString(postal);
        // Enums are written by name and read back with valueOf, which throws for a name that
        // matches no constant.
        dest.writeString(adSize == null ? null : adSize.name());
        dest.writeString(fullscreenAdSize == null ? null : fullscreenAdSize.name());
        dest.writeString(category == null ? null : category.name());
        // The six flags are packed in this order and unpacked as indexes 0 to 5 in
        // createFromParcel. Adding a flag means changing both sides and the array length.
        dest.writeBooleanArray(new boolean[] { splashAd, interstitial, feedbackButtonShown, adminModeEnabled, inlineQueryRequest, limitUserTrackingEnabled });
        dest.writeString(customQuery);
        dest.writeString(uid);
        dest.writeString(adCellQuery);
    }

    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            AdRequest request = new AdRequest();
            // Reads follow writeToParcel's order exactly: location, postal, three enum names, the
            // flag array, then customQuery, uid and adCellQuery.
            request.location = in.readParcelable(Location.class.getClassLoader());
            request.postal = in.readString();
            String size = in.readString();
            request.adSize = size == null ? null : AdSize.valueOf(size);
            String fullscreen = in.readString();
            request.fullscreenAdSize = fullscreen == null ? null : FullscreenAdSize.valueOf(fullscreen);
            String category = in.readString();
            request.category = category == null ? null : Category.valueOf(category);
            // Sized to the six flags written by writeToParcel; readBooleanArray expects the
            // written length.
            boolean[] flags = new boolean[6];
            in.readBooleanArray(flags);
            request.splashAd = flags[0];
            request.interstitial = flags[1];
            request.feedbackButtonShown = flags[2];
            request.adminModeEnabled = flags[3];
            request.inlineQueryRequest = flags[4];
            request.limitUserTrackingEnabled = flags[5];
            request.customQuery = in.readString();
            request.uid = in.readString();
            request.adCellQuery = in.readString();
            return request;
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
