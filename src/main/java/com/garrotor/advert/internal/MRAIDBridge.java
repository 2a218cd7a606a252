/*
 * Keeps the MRAID state machine for one ad web view and carries out the creative's mraid calls.
 * JsInterface methods run on the web view's thread. Getters there read fields directly, while
 * mutating calls are posted through mainHandler to the main thread. State changes and events reach
 * the page through fire, which evaluates mraid._fire, and then reach the app's MRAIDListener. An
 * expanded screen or resize frame registers an MraidHandler to be told on close. GlobalState's
 * expanded flag is set on a successful expand and cleared on close from the expanded state or on
 * destroy.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.mraidtypes.Size;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The Java side of the creative's mraid object (res/raw/mraid.js, added to each ad page). It
 * keeps the MRAID state (loading, default, expanded, resized, hidden), carries out expand, resize,
 * close and open for the AdView, and fires stateChange, viewableChange, sizeChange and error
 * events into the page.
 */
public class MRAIDBridge {

    /**
     * Only INLINE may expand or resize. INTERSTITIAL and SPLASH_AD are reported to the page as
     * "interstitial".
     */
    public enum AdType {
        INLINE, INTERSTITIAL, SPLASH_AD
    }

    public enum InternalState {
        LOADING(MRAIDState.LOADING), DEFAULT(MRAIDState.DEFAULT), EXPANDED(MRAIDState.EXPANDED),
        RESIZED(MRAIDState.RESIZED), HIDDEN(MRAIDState.HIDDEN);

        private final MRAIDState publicState;

        InternalState(MRAIDState publicState) {
            this.publicState = publicState;
        }

        /**
         * Locale.US keeps the lowercase name stable. In a Turkish locale, "HIDDEN" would otherwise
         * lowercase to a dotless ı.
         */
        String mraidName() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Whoever shows the ad outside its AdView (resize frame, expanded screen) closes it here.
     */
    public interface MraidHandler {
        void onClose();

        Context getVisibleContext();

        void onUseCustomCloseChanged(boolean useCustomClose);
    }

    /**
     * Told once when the creative first calls the mraid object.
     */
    public interface MraidAdDetectListener {
        void onMraidAdDetected();
    }

    /**
     * What mraid.supports() answers.
     */
    public static class DeviceSupport {
        private boolean hardwareAccelerated;

        public void setHardwareAccelerated(boolean hardwareAccelerated) {
            this.hardwareAccelerated = hardwareAccelerated;
        }

        /**
         * sms and tel are always reported as supported, and inlineVideo only once hardware
         * acceleration is set. Any other feature, for example "calendar", gives false.
         */
        boolean supports(String feature) {
            return "sms".equals(feature) || "tel".equals(feature)
                    || ("inlineVideo".equals(feature) && hardwareAccelerated);
        }
    }

    private final AdType adType;
    private final AdView adView;
    private final AdWebView webView;
    /**
     * Bound to the main looper, so JS-originated actions run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DeviceSupport deviceSupport = new DeviceSupport();
    /**
     * Stays LOADING until the first onPageLoaded call.
     */
    private InternalState state = InternalState.LOADING;
    private MRAIDListener mraidListener;
    private MraidHandler mraidHandler;
    private MraidAdDetectListener adDetectListener;
    /**
     * Flips on the first mutating call from the page. Getter calls do not count.
     */
    private boolean adDetected;
    private ResizeProperties resizeProperties;
    private Position defaultPosition;
    /**
     * An empty rect until setGeometry supplies one.
     */
    private Rect visibleArea = new Rect();
    private Size maxSize;
    private boolean viewable;
    private boolean useCustomClose;
    /**
     * Once true, fire does nothing, so a destroyed web view receives no more JavaScript.
     */
    private boolean destroyed;

    public MRAIDBridge(AdType adType, AdView adView, AdWebView webView) {
        this.adType = adType;
        this.adView = adView;
        this.webView = webView;
    }

    public void initJavascriptInterface(AdWebView view) {
        // Each call adds a new JsInterface, and all of them act on this bridge's state. The name
        // must match window.mraidBridge as used by mraid.js.
        view.addJavascriptInterface(new JsInterface(), "mraidBridge");
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void setMraidHandler(MraidHandler mraidHandler) {
        this.mraidHandler = mraidHandler;
    }

    public void setMraidAdDetectListener(MraidAdDetectListener listener) {
        this.adDetectListener = listener;
    }

    public DeviceSupport getDeviceSupport() {
        return deviceSupport;
    }

    public AdView getAdView() {
        return adView;
    }

    public boolean isUseCustomClose() {
        return useCustomClose;
    }

    public InternalState getStateType() {
        return state;
    }

    public AdType getPlacementTypeObj() {
        return adType;
    }

    public ResizeProperties getResizePropertiesObj() {
        return resizeProperties;
    }

    public Position getDefaultPositionObj() {
        return defaultPosition;
    }

    public Rect getVisibleArea() {
        return visibleArea;
    }

    public Size getMaxSizeObj() {
        return maxSize;
    }

    /**
     * Fills the values that the page reads through getDefaultPosition and getMaxSize.
     */
    void setGeometry(Position defaultPosition, Rect visibleArea, Size maxSize) {
        this.defaultPosition = defaultPosition;
        this.visibleArea = visibleArea;
        this.maxSize = maxSize;
    }

    /**
     * The page has loaded: leave the loading state and tell the creative mraid is ready.
     */
    void onPageLoaded(InternalState loadedState) {
        // Only the first finished load counts. Later page loads neither change the state nor fire
        // ready again.
        if (state == InternalState.LOADING) {
            setState(loadedState);
            // ready fires after stateChange, so the creative already sees the loaded state when
            // ready arrives.
            fire("ready");
        }
    }

    public void expand(String url) {
        // For example, an interstitial, or an inline ad that is already expanded, gets an error
        // event such as "cannot expand in state expanded" and nothing else.
        if (adType != AdType.INLINE || (state != InternalState.DEFAULT && state != InternalState.RESIZED)) {
            onError("cannot expand in state " + state.mraidName(), "expand");
        } else {
            if (state == InternalState.RESIZED) {
                // the web view goes back into the AdView before it is taken to the expanded screen
                adView.onMraidClose();
            }
            // If the AdView refuses, both the state and the global expanded flag stay unchanged.
            if (adView.expand(url)) {
                GlobalState.setAdExpanded(true);
                setState(InternalState.EXPANDED);
            }
        }
    }

    public void resize() {
        if (adType != AdType.INLINE || (state != InternalState.DEFAULT && state != InternalState.RESIZED)) {
            onError("cannot resize in state " + state.mraidName(), "resize");
        } else if (resizeProperties == null) {
            onError("resize properties not set", "resize");
        } else if (adView.resizeWebView()) {
            setState(InternalState.RESIZED);
        }
    }

    /**
     * An expanded or resized ad returns to default; a default full-screen ad is closed by its
     * handler and a default inline ad is hidden.
     */
    public void close() {
        // Read once, so the same handler is used for the whole switch.
        MraidHandler handler = mraidHandler;
        switch (state) {
            case EXPANDED:
            case RESIZED:
                // Only the expanded state set the global flag. A resized ad never did.
                if (state == InternalState.EXPANDED) {
                    GlobalState.setAdExpanded(false);
                }
                // The state becomes DEFAULT before onClose, so a handler that checks the state
                // afterwards sees the ad as closed and does not close it again.
                setState(InternalState.DEFAULT);
                if (handler != null) {
                    handler.onClose();
                }
                adView.onMraidClose();
                break;
            case DEFAULT:
                setState(InternalState.HIDDEN);
                if (handler != null) {
                    handler.onClose();
                } else {
                    adView.setVisibility(View.GONE);
                }
                break;
            // LOADING and HIDDEN ignore close, and the listener is not called.
            default:
                return;
        }
        if (mraidListener != null) {
            // The listener gets the state after the change: DEFAULT from expanded or resized,
            // HIDDEN from default.
            mraidListener.onClose(state.publicState);
        }
    }

    public void open(String url) {
        // The handler's visible context is preferred, so URLs open from the expanded screen when
        // there is one, otherwise from the AdView's context.
        Context context = mraidHandler != null && mraidHandler.getVisibleContext() != null ? mraidHandler.getVisibleContext() : adView.getContext();
        UrlOpener.UrlOpenerListener listener = new UrlOpener.UrlOpenerListener() {
            @Override
            public void onLeaveApplication() {
                adView.onLeaveApplication();
            }
        };
        UrlHandler handler = new UrlHandler();
        handler.addUrlOpener(new SMSUrlOpener(context, listener));
        handler.addUrlOpener(new TelUrlOpener(context, listener));
        handler.addUrlOpener(new BrowserUrlOpener(context, listener));
        // The page gets an error event when no opener accepted the URL.
        if (!handler.handleUrl(url)) {
            onError("cannot open " + url, "open");
        }
    }

    private void setState(InternalState newState) {
        state = newState;
        // The page is told before the app's listener.
        fire("stateChange", newState.mraidName());
        if (mraidListener != null) {
            mraidListener.onStateChange(newState.publicState);
        }
    }

    public void appOnAdViewVisibilityChanged(int visibility) {
        // Both INVISIBLE and GONE count as not viewable.
        setViewable(visibility == View.VISIBLE);
    }

    void setViewable(boolean isViewable) {
        // Only real changes fire viewableChange. Setting the same value twice fires it once.
        if (viewable != isViewable) {
            viewable = isViewable;
            fire("viewableChange", isViewable);
        }
    }

    public void appOnSizeChanged(int width, int height) {
        onSizeChange(width, height);
    }

    /**
     * A new size in pixels, told to the creative in dp.
     */
    public void onSizeChange(int width, int height) {
        // Pixels are converted to dp and rounded. 640x100 px at density 2 gives 320x50, and 301 px
        // gives round(150.5) = 151.
        float density = adView.getResources().getDisplayMetrics().density;
        fire("sizeChange", Math.round(width / density), Math.round(height / density));
    }

    public void onAdViewDetached() {
        setViewable(false);
    }

    public void onAdViewDestroyed() {
        if (state == InternalState.EXPANDED) {
            GlobalState.setAdExpanded(false);
        }
        // The state is left as it is, but from now on fire sends nothing to the page.
        destroyed = true;
    }

    public void onError(String message, String action) {
        Logger.logDebug("MRAID error: " + action + ": " + message);
        fire("error", message, action);
    }

    /**
     * Calls mraid._fire(event, args...) in the page.
     */
    private void fire(String event, Object... args) {
        if (destroyed) {
            return;
        }
        // fire("sizeChange", 320, 50) builds window.mraid&&mraid._fire("sizeChange",320,50);. The
        // guard skips the call when the page has no mraid object.
        StringBuilder js = new StringBuilder("window.mraid&&mraid._fire(").append(JSONObject.quote(event));
        for (Object arg : args) {
            // Strings are quoted and escaped by JSONObject.quote. Numbers and booleans are
            // appended as their plain text.
            js.append(',').append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        // evaluateJavascript must run on the web view's thread. Page-triggered actions reach it
        // through mainHandler.
        webView.evaluateJavascript(js.append(");").toString(), null);
    }

    private void runOnMain(Runnable r) {
        // The first mutating mraid call marks the ad as MRAID, and the listener is told only on
        // that first call.
        if (!adDetected) {
            adDetected = true;
            if (adDetectListener != null) {
                adDetectListener.onMraidAdDetected();
            }
        }
        // The action is always posted, never run inline, so it runs after the current JavaScript
        // call returns.
        mainHandler.post(r);
    }

    private String sizeJson(int widthDp, int heightDp) {
        // For example, sizeJson(320, 50) gives {"width":320,"height":50}.
        return "{\"width\":" + widthDp + ",\"height\":" + heightDp + "}";
    }

    /**
     * The methods mraid.js calls (window.mraidBridge), on the web view's thread.
     */
    private class JsInterface {
        @JavascriptInterface
        public String getState() {
            return state.mraidName();
        }

        @JavascriptInterface
        public String getPlacementType() {
            // SPLASH_AD is reported as "interstitial" too.
            return adType == AdType.INLINE ? "inline" : "interstitial";
        }

        @JavascriptInterface
        public boolean isViewable() {
            return viewable;
        }

        @JavascriptInterface
        public boolean supports(String feature) {
            return deviceSupport.supports(feature);
        }

        @JavascriptInterface
        public String getMaxSize() {
            Size size = maxSize;
            // An unset max size is reported as 0x0.
            return size == null ? sizeJson(0, 0) : sizeJson(size.getWidth(), size.getHeight());
        }

        @JavascriptInterface
        public String getScreenSize() {
            DisplayMetrics metrics = adView.getResources().getDisplayMetrics();
            // The screen size is given in dp. For example, 1080x1920 px at density 3 gives
            // 360x640.
            return sizeJson(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
        }

        @JavascriptInterface
        public String getDefaultPosition() {
            Position position = defaultPosition;
            // An unset default position is reported as all zeros.
            return position == null ? new Position(0, 0, 0, 0).toJson() : position.toJson();
        }

        @JavascriptInterface
        public void expand(final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MRAIDBridge.this.expand(url);
                }
            });
        }

        @JavascriptInterface
        public void resize() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MRAIDBridge.this.resize();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MRAIDBridge.this.close();
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MRAIDBridge.this.open(url);
                }
            });
        }

        @JavascriptInterface
        public void setResizeProperties(final String json) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The properties are replaced only when parsing succeeds. On failure the
                        // previous ones remain and an error event fires.
                        resizeProperties = new ResizeProperties(new JSONObject(json));
                    } catch (Exception e) {
                        onError("invalid resize properties: " + json, "setResizeProperties");
                    }
                }
            });
        }

        @JavascriptInterface
        public void useCustomClose(final boolean custom) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // The flag is stored even when no handler is set, so a screen opened later can
                    // read it through isUseCustomClose.
                    useCustomClose = custom;
                    if (mraidHandler != null) {
                        mraidHandler.onUseCustomCloseChanged(custom);
                    }
                }
            });
        }
    }
}
