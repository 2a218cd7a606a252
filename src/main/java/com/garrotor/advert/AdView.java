/*
 * Requests banner, interstitial or splash ads through a VerveAdApi and renders each returned ad as
 * HTML inside an AdWebView hosted by this FrameLayout. requestAd hands the request to the API with
 * an InternalAdListener, whose callbacks route to adLoaded, adEmpty or adFailed. adLoaded calls
 * loadAd, and showAd tears down the previous web view before choosing a raw, tracking or regular
 * HTML template. The web view is created lazily together with its MRAIDBridge and VRVSDKBridge,
 * and destroyAd releases them. An MRAID resize moves the web view into a container on the root
 * view that also holds a close control and is watched by a repeating visibility check, while an
 * expand starts a separate activity. Scroll positions from host scroll views, lists, grids,
 * recycler views or web views are tracked by inner listener classes and forwarded to the
 * VRVSDKBridge; new ads are refused while any ad is expanded.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdViewAdClickListenerObserver;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.ExpandedAdActivity;
import com.garrotor.advert.internal.ExpandedAdClickListenerObserver;
import com.garrotor.advert.internal.GlobalState;
import com.garrotor.advert.internal.LogAdvertisementTask;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.MRAIDBridge.AdType;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;
import com.garrotor.advert.internal.MRAIDUpdateDefaultPosition;
import com.garrotor.advert.internal.MRAIDViewScrollListener;
import com.garrotor.advert.internal.MRAIDVisibilityCheck;
import com.garrotor.advert.internal.RemoveParentTask;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.VRVSDKBridge;
import com.garrotor.advert.internal.ZipManager;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.mraidtypes.Size;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.GeoUrlOpener;
import com.garrotor.advert.internal.urlhandling.MailUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;
import com.garrotor.advert.resources.AdResources;
import com.garrotor.advert.resources.HtmlTemplatePhone;
import com.garrotor.advert.resources.HtmlTemplateTablet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CloseExpandedListener through closeExpandedAd and CustomOptions through setScheme and
 * setCustomQuery. Outside the layout editor, every constructor throws unless it is given an
 * Activity context.
 */
public class AdView extends FrameLayout implements CloseExpandedListener, CustomOptions {
	/**
	 * Fallback base URL: createAdApi uses it in the plain constructor, and appendKeyword
	 * substitutes it when it is handed a null URL.
	 */
	private static final String defaultBaseUrl = "http://ads.example/banner";
	/**
	 * Base URL and history URL passed to loadDataWithBaseURL for every generated HTML page, so
	 * relative references inside the templates resolve against it.
	 */
	private static final String templateBaseUrl = "http://template.baseurl/";
    /**
     * Keyword value that turns on partnerTestMode, wherever the keyword comes from: resource, XML
     * attribute or setAdKeyword.
     */
    private static final String testPartnerKeyword = "adsdkexample";

    /**
     * Name of the boolean resource read in initViewState; scheduleScreenshot returns at once
     * unless that resource is true.
     */
    private static final String loggingResName = "internal_ad_logging";
    /**
     * Text drawn in red at the center of the test-mode warning overlay built by showWarningView.
     */
    private static final String testKeyword = "TEST KEYWORD";

    /**
     * Static, so it is shared by all AdView instances: the screenshot listener sets it while a
     * LogAdvertisementTask captures, and pending screenshot runnables in any view keep waiting
     * while it is true.
     */
    private static boolean screenshotInProgress = false;
    /**
     * The references are weak, so an API that no view holds any more can be collected;
     * getSharedAdApi removes cleared entries each time it builds or looks up an API.
     */
    private final static HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<String, WeakReference<VerveAdApi>>(); // Shared ad APIs keyed by base URL.

    /**
     * Both flags are assigned only by the three-argument requestAd; the public requestAd passes
     * false for both.
     */
    private boolean showFeedbackButton = false;
    private boolean adminMode = false;
    /**
     * Copied into each request; admin mode in the request is enabled only when this is non-empty.
     */
    private String customQuery;
    /**
     * When true, requestAd adds a hidden red-bordered overlay, and showAd makes it visible once an
     * ad is shown.
     */
    private boolean partnerTestMode;


    /**
     * Non-null only between resizeWebView and restoreFromResize; it sits on the root view and
     * holds the web view and the close control.
     */
    private FrameLayout resizeContainer;
    /**
     * Layout params the web view had inside this view before a resize; restoreFromResize puts them
     * back when it re-adds the web view.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    /**
     * Copy of the background taken by makeBackgroundTransparent; null means there is nothing to
     * restore.
     */
    private Drawable savedBackground;

    protected AdWebView webView;
    protected View warningView;
    protected Button feedbackButton;
    /**
     * Created together with webView in getOrCreateWebView and set to null in destroyAd, so null
     * means no ad page is loaded.
     */
    protected MRAIDBridge mraidBridge;

    /**
     * Set by expand just before the expanded activity starts and cleared by onResume; while it is
     * set, onPause does not report the ad as GONE to MRAID.
     */
    private boolean expandPending;
    private boolean pageFinished;
    /**
     * Read by the screenshot runnable, which gives up while the host is paused.
     */
    private boolean paused;
    private boolean visible;
    /**
     * loadAd shows an inline ad only while this is true; otherwise onAttachedToWindow shows it
     * later. canLoadNewAd also reads it to refuse new ads for an attached interstitial.
     */
    private boolean attachedToWindow;
    /**
     * Recomputed on every onResume and copied into the bridge's device support when a bridge
     * exists.
     */
    private boolean hardwareAccelerated = false;
    /**
     * Read once from a resource at construction; screenshots are scheduled only when this and
     * adminMode are both true.
     */
    private boolean loggingEnabled;
    private boolean iasEnabled;

    /**
     * pendingRequest is cleared as soon as any result arrives, so cancelAdRequest only reaches a
     * request still in flight. currentRequest is kept for the feedback body and the location in
     * the environment script.
     */
    private AdRequest pendingRequest;
    private AdRequest currentRequest;
    /**
     * Last ad handed to loadAd or showAd; a raw-response ad uses it to pick the click destination,
     * and the ClickthroughUrlOpener passes it to the click listener.
     */
    private Ad currentAd;

    private AdListener adListener;
    private AdClickedListener adClickedListener;
    private MRAIDListener mraidListener;
    /**
     * Created with the web view; it receives scroll data from dispatchScrollData and attach and
     * detach notices.
     */
    private VRVSDKBridge vrvSdkBridge;
    /**
     * Handler installed on the bridge during a resize, so that an MRAID close runs
     * restoreFromResize; cleared when the resize is undone.
     */
    private MRAIDBridge.MraidHandler mraidHandler;
    /**
     * Started by resizeWebView to run closeIfMostlyHidden each second; stopped by resetAdState,
     * destroyAd or closeIfMostlyHidden itself.
     */
    private VisibilityCheckHandler repeatHandler;

    /**
     * Stored as is and written into the environment script the next time getOrCreateWebView runs.
     */
    private String scheme;
    private OnLeaveApplicationListener leaveAppListener;
    /**
     * Observers are held weakly; addClickObserver skips duplicates by identity, and
     * notifyClickObservers removes those already collected.
     */
    private final List<WeakReference<AdViewAdClickListenerObserver>> clickObservers = new ArrayList<WeakReference<AdViewAdClickListenerObserver>>();

    /**
     * Percentage applied to the banner size and the web view's initial scale; it is read only when
     * setupWebView creates the web view.
     */
    private int initialScalePercent = 100;
    protected AdSize adSize = AdSize.BANNER;
    protected FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;

    /**
     * When true, a failed or empty request hides the view and a finished page shows it again.
     */
    protected boolean autoHide = false;
    protected boolean isSplashAdView = false;
    protected boolean isInterstitialAdView = false;
    /**
     * Chooses between the two branches in the web view client's overrideUrlLoading and sets
     * whether the web view supports multiple windows.
     */
    protected boolean overrideUrlLoading = true;

    /**
     * Screenshot state for admin mode; cancelScreenshotTask clears all four fields, so the next
     * scheduleScreenshot builds a fresh runnable.
     */
    private LogAdvertisementTask screenshotTask;
    private Handler screenshotHandler;
    private Runnable screenshotRunnable;
    private LogAdvertisementTask.OnScreenshotTaskListener screenshotListener;

    /**
     * Guards registerScrollListener, which runs on every global layout pass;
     * unregisterViewListeners resets it so that the next layout registers the scroll listener
     * again.
     */
    private boolean scrollListenerRegistered = false;
    /**
     * Transparent view placed at child index 0 with the same size as the web view; destroyAd
     * removes it.
     */
    private View spacerView;

    /**
     * Either passed in by the caller, or taken from the shared cache keyed by base URL.
     */
    private VerveAdApi adApi;

    /**
     * Listeners that keep the MRAID position and visibility up to date.
     */

    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener
		= new MRAIDViewScrollListener(this);

    /**
     * A single dispatcher object is registered with the view tree, so one add and one remove cover
     * every listener in globalLayoutListeners.
     */
    private final GlobalLayoutDispatcher globalLayoutListener = new GlobalLayoutDispatcher();

    /**
     * Run in array order on each global layout: the default position is updated first, then
     * visibility is checked.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener[] globalLayoutListeners = new ViewTreeObserver.OnGlobalLayoutListener[] {
            new MRAIDUpdateDefaultPosition(this),
            new MRAIDVisibilityCheck(this)
    };

    /**
     * Copy of the background taken at construction; applyBackgroundTransparency(false) puts it
     * back.
     */
    private Drawable originalBackground = null;
    /**
     * Cleared by showAd before each new ad, so setBackgroundTransparent has to be called again for
     * every ad.
     */
    private boolean transparentBackground = false;


    /**
     * Uses the fixed default base URL, with the partner keyword resource appended when one exists.
     */
    public AdView(Context context) {
        super(context);
        // Checked first, because later code casts getContext() to Activity to create the web view,
        // detect hardware acceleration and take screenshots.
        checkActivityContext(context);

        this.adApi = createAdApi(context, defaultBaseUrl);
        initViewState();
        addChildLabel(context);
    }

    /**
     * Used for layout inflation: reads base_url, ad_keyword and ad_size first under the lib
     * namespace URI and then under the bare package name, and shows a white 50dp placeholder in
     * the layout editor.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        checkActivityContext(context);

        // The layout editor skips resources, attributes and the API cache, none of which it can
        // provide.
        if(!isInEditMode()) {
            String keyword = Utils.getResString(context, "verve_sdk_partner_keyword");

            // An empty resource becomes null, so appendKeyword leaves the URL unchanged and
            // partnerTestMode stays false.
            if(TextUtils.isEmpty(keyword)) {
                keyword = null;
            }

            // get the base URL as a normal XML attribute
            String baseUrl = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "base_url");

            // if that didn't work, try without the schema/package
            if (baseUrl == null) {
                baseUrl = attrs.getAttributeValue("com.garrotor.advert", "base_url");
            }

            // get the keyword as a string attribute
            String keywordProperty = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_keyword");

            // if that didn't work, try without the schema/package
            if (TextUtils.isEmpty(keywordProperty)) {
                keywordProperty = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
            }

            // Prefer the keyword attribute over the partner keyword resource
            if (!TextUtils.isEmpty(keywordProperty)) {
                keyword = keywordProperty;
            }

            // Returns the index of the attribute value within AdSize.getNames(), or 0 when it is
            // absent. A result of 0 triggers the second lookup, and that lookup also defaults to
            // 0.
            int sizeIndex = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_size", AdSize.getNames(), 0);
            if (sizeIndex == 0) {
                sizeIndex = attrs.getAttributeListValue("com.garrotor.advert", "ad_size", AdSize.getNames(), 0);
            }

            // adApi has not been assigned yet in this constructor, so getSharedAdApi uses the
            // cache, keyed by the URL with the keyword already appended.
            adApi = getSharedAdApi(appendKeyword(baseUrl, keyword));
            // The list index is used directly in AdSize.values(), so getNames must list the names
            // in the same order as the enum constants.
            adSize = AdSize.values()[sizeIndex];
            partnerTestMode = testPartnerKeyword.equals(keyword);
		}

        // in the layout editor, show a placeholder instead
        else {
            // Only reached inside the layout editor, where no ad can be loaded; draw adds the
            // placeholder text.
            View placeholderView = new View(context);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.pixFromDip(getContext(), 50));
            setBackgroundColor(Color.WHITE);
            addView(placeholderView, params);
        }

        initViewState();
        addChildLabel(context);
	}

    /**
     * The given API is used without the cache. A partner keyword resource, if present, is written
     * into that API's base URL through setAdKeyword.
     */
    public AdView(Context context, VerveAdApi api) {
        super(context);
        checkActivityContext(context);
        this.adApi = api;

        String keyword = Utils.getResString(context, "verve_sdk_partner_keyword");
        if(!TextUtils.isEmpty(keyword)) {
            setAdKeyword(keyword);
        }

        initViewState();
        addChildLabel(context);
    }

    /**
     * Builds or reuses a cached API for the given base URL, with the partner keyword resource
     * appended when present.
     */
    @Deprecated
    public AdView(Context context, String baseAdUrl) {
        super(context);
        checkActivityContext(context);

        this.adApi = createAdApi(context, baseAdUrl);
        initViewState();
        addChildLabel(context);
    }

    /**
     * Called from constructors while adApi is still null, so getSharedAdApi returns a cached or
     * new instance for the final URL, not an explicit one.
     */
    private VerveAdApi createAdApi(Context context, String baseAdUrl) {
        VerveAdApi api;
        String partnerKeyword = Utils.getResString(context, "verve_sdk_partner_keyword");

        if(!TextUtils.isEmpty(partnerKeyword)) {
            partnerTestMode = testPartnerKeyword.equals(partnerKeyword);
            api = getSharedAdApi(appendKeyword(baseAdUrl, partnerKeyword));
        } else {
            api = getSharedAdApi(baseAdUrl);
        }
        return api;
    }

    /**
     * Adds or replaces the b query parameter. For example, /banner becomes /banner?b=k,
     * /banner?p=1 becomes /banner?p=1&b=k, and /banner?p=1&b=old becomes /banner?p=1&b=k. A null
     * URL falls back to the default, and an empty keyword returns the URL unchanged.
     */
    private String appendKeyword(String url, String keyword) {
        if (url == null) {
            url = defaultBaseUrl;
        }

        if(!TextUtils.isEmpty(keyword)) {
            // Handle case where baseUrl already has keyword
            if (url.contains("?b=") || url.contains("&b=")) {
                // Group 1 keeps the ? or & and b=; the value up to the next ? or & is replaced,
                // for every b parameter in the URL.
                url = url.replaceAll("([?&]b=)[^?&]*", "$1" + keyword);
            } else {
                url += (url.contains("?") ? "&" : "?") + "b=" + keyword;
            }
        }
        return url;
    }

    /**
     * Sets the ad view background as totally transparent.
     */
    public void setBackgroundTransparent() {
        // Has no effect before the first ad creates a web view, or when the background is already
        // transparent.
        if (webView == null || transparentBackground) {
            return;
        }

        webView.setBackgroundTransparent();
        applyBackgroundTransparency(true);
        transparentBackground = true;
    }

    /**
     * Passing false restores the construction-time background copy; if none was taken, the
     * transparent color set earlier stays.
     */
    private void applyBackgroundTransparency(boolean transparent) {
        if (transparent) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            if (originalBackground != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(originalBackground);
                } else { 
                    setBackgroundDrawable(originalBackground);
                }
            }
        }

        transparentBackground = transparent;
    }

    /**
     * The layout editor passes a non-Activity context, so the check is skipped there.
     */
    private void checkActivityContext(Context context) {
        if (!(context instanceof Activity)){
            if (!isInEditMode()) {
                throw new IllegalArgumentException("Context must be Activity!");
            }
        }
    }
    
    /**
     * Hardware acceleration does not exist before Honeycomb, so older versions report false
     * without asking the activity.
     */
    protected boolean detectHardwareAcceleration(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		
		return Utils.isHardwareAccelerationEnabled((Activity) context);
	}
    
    /**
     * Called from onResume, so the value and the bridge follow the host activity after each
     * resume.
     */
    private void logHardwareAcceleration(Context context) {
    	hardwareAccelerated = detectHardwareAcceleration(context);
    	if (mraidBridge != null) {
    		mraidBridge.getDeviceSupport().setHardwareAccelerated(hardwareAccelerated);
    	}
    	Logger.logDebug("AdView hardware accelerated: " + hardwareAccelerated);
    }

    /**
     * Called at the end of every constructor, after any placeholder child has been added.
     */
    private void initViewState() {
        // Store the state of the background image for future restoration.
        if (getBackground() != null) {
            // A new Drawable is made from the constant state, so a later setBackgroundColor call
            // does not alter the saved copy.
            originalBackground = getBackground().getConstantState().newDrawable();
        }

        // Registered here, removed in unregisterViewListeners on detach and added again on attach.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Defaults to false when the resource is absent.
        loggingEnabled = Utils.getResBoolean(getContext(), loggingResName, false);

        // When no stored configuration is returned, the flag keeps its default false.
        ConfigurationRequest configRequest = new ConfigurationRequest(null);
        Configuration cachedConfig = configRequest.getStoredConfiguration(getContext());
        if (cachedConfig != null) {
            iasEnabled = cachedConfig.getViewabilityConfig().isIas();
        }
    }

    /**
     * Takes the smaller of the horizontal and vertical visible percentages. For example, 300x250
     * with a visible rect of top 100 and bottom 250 gives 100 - (250+100-250)/250*100 = 60
     * vertically, and full width gives 100 horizontally. The minimum is 60, which is below 90, so
     * an expanded or resized ad is closed. An edge bound larger than the size counts as 0.
     */
    private void closeIfMostlyHidden() {
        Rect adRect = new Rect();
        getLocalVisibleRect(adRect);
        int topVisBound = adRect.top;
        int botVisBound = adRect.bottom;
        int rightVisBound = adRect.right;
        int leftVisBound = adRect.left;
        int width = getWidth();
        int height = getHeight();
        int visibilityPercentHorizontal = (int) (rightVisBound <= width && leftVisBound <= width ? (100 - (double) (width + leftVisBound - rightVisBound) / width * 100) : 0);
        int visibilityPercentVertical = (int) (topVisBound <= height && botVisBound <= height ? (100 - (double) (height + topVisBound - botVisBound) / height * 100) : 0);
        int visibilityPercent = Math.min(visibilityPercentHorizontal, visibilityPercentVertical);

        // The repeat is stopped and dropped before close, so it does not fire again while the
        // close is in progress.
        if (visibilityPercent < 90 && isExpandedOrResized()) {
            if (repeatHandler != null) {
                Logger.logDebug("!!! - STOP REPEAT - Ad close forced");
                repeatHandler.stopRepeat();
                repeatHandler = null;
            }
            mraidBridge.close();
        }
    }

    /**
     * Resends the view's current visibility to MRAID; onResume uses it to undo the GONE reported
     * by onPause.
     */
    private void syncVisibility() {
        notifyMraidVisibility(getVisibility());
    }

    /**
     * Does nothing while no ad page exists.
     */
    private void notifyMraidVisibility(int visibility) {
        if (mraidBridge != null) {
            mraidBridge.appOnAdViewVisibilityChanged(visibility);
        }
    }

    /**
     * Undoes a resize and stops the visibility repeat; when neither is active it does nothing.
     */
    void resetAdState() {
        if (resizeContainer != null) {
            restoreFromResize();
        }

        if (repeatHandler != null) {
            Logger.logDebug("!!! - STOP HANDLER - AD CLOSING");
            repeatHandler.stopRepeat();
            repeatHandler = null;
        }
    }

	/**
	 * On API 17 and later the setting is read from webView without a null check, so an ad page
	 * must exist; older versions report true.
	 */
	public boolean getMediaPlaybackRequiresUserAction() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WebSettings settings = webView.getSettings();
			return settings.getMediaPlaybackRequiresUserGesture();
		}
		return true;
	}

	/**
     * Register for scroll event to deal with position change
     */
    private void registerScrollListener() {
        // onGlobalLayout calls this on every layout, and the flag keeps the listener from being
        // added more than once.
        if(!scrollListenerRegistered) {
            getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            scrollListenerRegistered = true;
	    }
	}
	
	/**
	 * The container is emptied first, so the web view has no parent when it is added back here;
	 * only the removal of the container itself is posted.
	 */
	@SuppressLint("NewApi")
	void restoreFromResize() {
		resizeContainer.removeAllViews();
		ViewParent viewParent = resizeContainer.getParent();
		
		// queue the removal to happen ASAP, but in case we are in this
		// expand animation, make sure we don't try to remove it now
		if (viewParent != null && viewParent instanceof ViewGroup) {
			((ViewGroup) viewParent).post(new RemoveParentTask(resizeContainer));
		}
		
		if (webView != null) {
			// Index 1 puts the web view back above the spacer at index 0, the slot setupWebView
			// gave it, with the params saved when it was moved out.
			addView(webView, 1, savedLayoutParams);
		}
		
		savedLayoutParams = null;
		resizeContainer = null;
		// Without this, a later MRAID close would run restoreFromResize again with resizeContainer
		// already null.
		mraidHandler = null;
		mraidBridge.setMraidHandler(null);

		restoreBackground();
	}
	
	/**
	 * Saves a copy only when none is saved yet, so a second call during an expand or resize cannot
	 * replace the real background with the transparent one. With no background there is nothing to
	 * save or change.
	 */
	@SuppressLint("NewApi")
	private void makeBackgroundTransparent() {
		Drawable background = getBackground();

		if (background != null && savedBackground == null) {
			savedBackground = background.getConstantState().newDrawable();
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			} else { 
				setBackground(new ColorDrawable(Color.TRANSPARENT));
			}
		}
	}
	
	/**
	 * Clears the saved copy after applying it, so a repeated call is a no-op.
	 */
	@SuppressLint("NewApi")
	private void restoreBackground() {
		if (savedBackground != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				setBackgroundDrawable(savedBackground);
			} else { 
				setBackground(savedBackground);
			}
			
			savedBackground = null;
		}
	}

    /**
     * An API already set on this view wins and its base URL is left untouched. Otherwise the
     * cached API for that exact URL is reused, or a new one is created and cached, and its base
     * URL is set to the key.
     */
    private VerveAdApi getSharedAdApi(String baseAdUrl) {

        VerveAdApi mainApi;

        // If someone explicitly passed in an API, then use it.
        if(adApi != null) {
            mainApi = adApi;
        }

        else {
            // If we already have one for this URL, then keep on using it
            // instead of creating another VerveAdApi.
            WeakReference<VerveAdApi> weakReference = apiCache.get(baseAdUrl);
            if (weakReference != null && weakReference.get() != null) {
                mainApi = weakReference.get();
            } else {
                // Built with the application context, so a cached API shared between views does
                // not hold a reference to any activity.
                mainApi = new VerveAdApi(getContext().getApplicationContext());
                apiCache.put(baseAdUrl, new WeakReference<VerveAdApi>(mainApi));
            }

            // Remove any expired weak references in the cache
            Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> iterator = apiCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, WeakReference<VerveAdApi>> next = iterator.next();
                if (next.getValue().get() == null) {
                    iterator.remove();
                }
            }

            mainApi.setBaseAdUrl(baseAdUrl);
        }
        return mainApi;
    }

	/**
	 * The environment script is rebuilt on every call, so admin mode, scheme and request location
	 * reflect the latest request even when the web view already exists.
	 */
	AdWebView getOrCreateWebView() {
		if (webView != null) {
            webView.setEnvironmentInfo(buildEnvInfoScript());
			return webView;
		}
		
		// Cast is backed by the Activity check in the constructors.
		webView = new AdWebView((Activity)getContext());
        webView.setEnvironmentInfo(buildEnvInfoScript());
        webView.setWebChromeClient(new VideoWebChromeClient(webView));

		// An interstitial flag takes priority over the splash flag; with neither set the placement
		// is inline.
		AdType placementType = isInterstitialAdView ?
				MRAIDBridge.AdType.INTERSTITIAL : (isSplashAdView ? MRAIDBridge.AdType.SPLASH_AD : MRAIDBridge.AdType.INLINE);

        // Both bridges need the web view, and setupWebView needs mraidBridge for its web view
        // client, so this order must stay.
        mraidBridge = new MRAIDBridge(placementType, this, webView);
		mraidBridge.setMraidListener(new MraidListenerForwarder());
		mraidBridge.initJavascriptInterface(webView);

        vrvSdkBridge = new VRVSDKBridge(this, webView);
        vrvSdkBridge.initJavascriptInterface(webView);

		setupWebView();
		
		return webView;
	}

    /**
     * Fullscreen ads fill the parent. Banners use the ad size scaled by initialScalePercent; for
     * example 320 px at 150 percent gives 480 px.
     */
    private void setupWebView() {
    	int webViewWidth;
    	int webViewHeight;

        // If we are expanding this as an interstitial ad, make it the same size as the parent.
    	if (isInterstitialOrSplash()) {
    		webViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    	}

        // Interpret the ad size
    	else {
    		// Either dimension may be MATCH_PARENT, which the scaling below leaves alone.
    		webViewWidth = adSize.getWidthInPixels(getContext());
            webViewHeight = adSize.getHeightInPixels(getContext());

            // Scaling applies only at 100 percent or more, and MATCH_PARENT is skipped because
            // multiplying that negative constant would give a meaningless size.
            if (initialScalePercent >= 100) {
            	if (webViewWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
            	    webViewWidth = webViewWidth * initialScalePercent / 100;
                }

            	if (webViewHeight != ViewGroup.LayoutParams.MATCH_PARENT) {
            	    webViewHeight = initialScalePercent * webViewHeight / 100;
                }
            }
    	}
        
        // The density factor makes the page scale follow the screen density.
        float density = getContext().getResources().getDisplayMetrics().density;
        // Below 100 percent the scale is density*100. For example, density 2.0 gives 200 at 80
        // percent and 300 at 150 percent.
        int initialScale = (int) (initialScalePercent < 100 ? density * 100 : density * initialScalePercent);
        
        webView.setInitialScale(initialScale);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        // A new spacer is added each time a web view is created; destroyAd removes the current one
        // before the next is made.
        spacerView = new View(getContext());
        spacerView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        // Spacer at index 0 and web view at index 1, both centered; restoreFromResize relies on
        // index 1 when it re-adds the web view.
        addView(spacerView, 0, new FrameLayout.LayoutParams(webViewWidth, webViewHeight, Gravity.CENTER));
        
        LayoutParams params = new FrameLayout.LayoutParams(webViewWidth, webViewHeight, Gravity.CENTER);
        addView(webView, 1, params);

        // JavaScript must be enabled for the MRAID and VRVSDK interfaces to be reachable from the
        // page.
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(false);
        ws.setJavaScriptEnabled(true);
        
        // Plugin state is only set on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	ws.setPluginState(WebSettings.PluginState.ON);
        }
        
        // Ad pages are never served from the web view cache.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows are supported only when URL loading is overridden, so window-opening
        // links reach the override path.
        ws.setSupportMultipleWindows(overridesUrlLoading());
        // The client signals the page end to adPageFinished and routes navigation through the URL
        // openers below.
        webView.setWebViewClient(new AdWebViewClient(mraidBridge) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // super runs before adPageFinished, so the base client handles the page end before
                // listeners and screenshots are triggered.
                Logger.logDebug("onPageFinished " + url);
                super.onPageFinished(webView, url);
                adPageFinished();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            	// Navigation is consumed when overrideUrlLoading claims the URL; otherwise the
            	// base client decides.
            	Logger.logDebug("shouldOverrideUrlLoading " + url);
            	if (overrideUrlLoading(webView, url)) {
            		return true;
            	}
            	
                return super.shouldOverrideUrlLoading(webView, url);
            }
            
            @Override
            public boolean overrideUrlLoading(WebView view, String urlDestination) {
                // A new handler is built per navigation, so changes to overrideUrlLoading or
                // currentAd take effect on the next click.
                UrlHandler urlHandler = new UrlHandler();

                UrlOpener.UrlOpenerListener urlOpenerListener = new UrlOpener.UrlOpenerListener() {
                    @Override
                    public void onLeaveApplication() {
                        AdView.this.onLeaveApplication();
                    }
                };

                // If the user opts to not override the URL loading, then we just define the SMS/phone type
                // internal URL handlers so that an intent opens to handle those, while general navigation
                // will just be handled by the WebView
                if (!overridesUrlLoading()) {
                    urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new TelUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new MailUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new GeoUrlOpener(getContext(), urlOpenerListener));
                }

                // Otherwise the click goes to the ad's destination and is checked against the
                // click listener and the default handlers.
                else {
                    // With overriding on, a raw-response ad goes to the URL the page navigated to,
                    // while other ads go to the ad's clickthrough URL whatever link was tapped.
                    String clickDestination = null;

                    if (currentAd != null) {
                        if (currentAd.useRawResponse()) {
                            clickDestination = urlDestination;
                        } else if (currentAd.getClickthroughUrl()!=null)    {
                            clickDestination = currentAd.getClickthroughUrl().toString();
                        } else {
                            Logger.logDebug("WTF!? currentAd.getClickthroughUrl is null");
                        }
                    } else {
                        Logger.logDebug("WTF!? currentAd is null");
                    }

                    // With no destination, the navigation is swallowed by returning true and
                    // nothing opens.
                    if (clickDestination == null) {
                        return true;
                    }

                    // Added ahead of the other openers; it claims the URL only when an
                    // AdClickedListener exists and its onAdClicked returns true.
                    urlHandler.addUrlOpener(new ClickthroughUrlOpener());
                    urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new TelUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new BrowserUrlOpener(getContext(), urlOpenerListener));
                    urlDestination = clickDestination;
                }

                // The result is what shouldOverrideUrlLoading acts on: true means the web view
                // does not load the URL itself.
                return urlHandler.handleUrl(urlDestination);
            }

			// This client reports DEFAULT as the state the MRAID page reaches once loaded.
			@Override
			public InternalState getMraidLoadedState() {
				return InternalState.DEFAULT;
			}

            // Built with a null context because it only forwards to the click listener and opens
            // nothing itself.
            class ClickthroughUrlOpener extends UrlOpener {
                public ClickthroughUrlOpener() {
                    super(null);
                }

                @Override
                public boolean openUrl(String destination) {
                    return adClickedListener != null && destination != null &&
                            adClickedListener.onAdClicked(currentAd, Uri.parse(destination));
                }
            }
        });
    }

    /**
     * Only acts in partner test mode. The overlay is built once and added hidden; later requests
     * hide it again until showAd makes it visible.
     */
    private void showWarningView(Context context) {
        if (partnerTestMode) {
            if (warningView == null) {
                GradientDrawable border = new GradientDrawable();
                border.setColor(Color.TRANSPARENT); //transparent background
                border.setCornerRadius(0);
                // Border width is converted from 2dp, so it looks the same on any density.
                border.setStroke(Utils.pixFromDip(getContext(), 2), Color.RED); //red border of 2dp width

                FrameLayout layout = new FrameLayout(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                layout.setLayoutParams(layoutParams);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(border);
                } else {
                    layout.setBackgroundDrawable(border);
                }

                TextView tv = new TextView(getContext());
                FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tParams.gravity = Gravity.CENTER;
                tv.setLayoutParams(tParams);
                tv.setText(testKeyword);
                tv.setTextColor(Color.RED);
                layout.addView(tv);

                // Kept in a field so that showAd and later requests can toggle it without
                // rebuilding it.
                warningView = layout;
                warningView.setVisibility(View.GONE);

                // Fullscreen ads get a full-height overlay; banners get the ad size height
                // converted from dp.
                final int height = isInterstitialAdView || isSplashAdView ? LayoutParams.MATCH_PARENT : Utils.pixFromDip(context, adSize.getHeight());
                final LayoutParams layoutParamsWarningView = new LayoutParams(LayoutParams.MATCH_PARENT, height);
                layoutParamsWarningView.gravity = Gravity.CENTER;
                this.addView(warningView, layoutParamsWarningView);
                this.invalidate();
            } else {
                warningView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built once per view and added hidden; updateFeedbackButtonVisibility shows it when the
     * feedback flag is set.
     */
    private void addFeedbackButton(Context context) {
        if (feedbackButton == null) {
            feedbackButton = new Button(context);
            feedbackButton.setVisibility(View.GONE);
            feedbackButton.setText(getFeedbackButtonText());
            feedbackButton.setTextSize(10);
            final int padding = Utils.pixFromDip(getContext(), 10);
            feedbackButton.setPadding(padding, 0, padding, 0);

            feedbackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebug("Send Ad Feedback");

                    // Each click reads the recipient, subject and body again, so the body reflects
                    // the current request and ad.
                    final String to = getFeedbackEmail();
                    final String subject = getFeedbackSubject();
                    final String body = buildFeedbackBody();

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822")
                            .putExtra(Intent.EXTRA_EMAIL, new String[] { to })
                            .putExtra(Intent.EXTRA_SUBJECT, subject);

                    // Files from the app's log directory are zipped into a folder on external
                    // storage; if zipping fails or finds nothing, the plain text body is sent
                    // instead.
                    String appDirectoryPath = LogAdvertisementTask.getFilesDir(getContext());
                    String externalDirectoryPath = Environment.getExternalStorageDirectory().getPath();
                    String adFeedbackFolder = Utils.makeFilePath(externalDirectoryPath, "AdFeedbackFolder");

                    // The folder is removed first, so only the archive made by this click remains.
                    Utils.deleteFileOrFolder(new File(adFeedbackFolder));

                    // Timestamp in the form yyyyMMdd_HHmmss, followed by _ad_feedback.zip, names
                    // the archive.
                    final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    final String fileName = Utils.makeFilePath(adFeedbackFolder, String.format("%s%s%s", timeStamp, "_ad_feedback", ".zip"));

                    // Stays null when the directory listing throws, which leads to the text-only
                    // message.
                    List<File> files = null;
                    try
                    {
                        files = Utils.getFilesInsideDirectory(new File(appDirectoryPath));
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    boolean hasFiles = false;

                    if (files != null && files.size() > 0) {
                        String[] filePaths = new String[files.size()];
                        for(int i = 0; i < filePaths.length; i++) {
                            filePaths[i] = files.get(i).getPath();
                        }

                        hasFiles = ZipManager.zip(filePaths, fileName);
                    }

                    // ZipManager.zip returning false also falls back to the text body.
                    if(!hasFiles)
                    {
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                    }
                    else {
                        intent.putExtra(Intent.EXTRA_TEXT, "The attached file contains Ad Feedback information.");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Uri.parse(fileName)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // NEW_TASK is set on the chooser so it can be started from the context this
                    // view holds.
                    final Intent chooser = Intent.createChooser(intent, getFeedbackButtonText());
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(chooser);
                }
            });

            final int buttonHeight = Utils.pixFromDip(getContext(), 30);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.CENTER_HORIZONTAL);
            this.addView(feedbackButton, params);
            this.invalidate();
        }
    }

    /**
     * getIdentifier returns 0 for a missing resource and getString(0) throws, so the catch
     * provides the built-in text.
     */
    private String getFeedbackButtonText() {
        String feedbackButtonText = "";

        try {
            feedbackButtonText = getContext().getResources().getString(getContext().getResources().getIdentifier("ad_feedback_button", "string", getContext().getPackageName()));
        } catch (Exception e) {
            feedbackButtonText = "Ad Feedback";
            Logger.logDebug("get string \"ad_feedback_button\" failed");
        }

        return feedbackButtonText;
    }

    /**
     * Resource lookup with a built-in fallback address when the app defines no ad_feedback_to
     * string.
     */
    private String getFeedbackEmail() {
        String feedbackEmail = "";

        try {
            feedbackEmail = getContext().getResources().getString(getContext().getResources().getIdentifier("ad_feedback_to", "string", getContext().getPackageName()));
        } catch (Exception e) {
            feedbackEmail = "support@feedback.example";
            Logger.logDebug("get string \"ad_feedback_to\" failed");
        }

        return feedbackEmail;
    }

    /**
     * Resource lookup with a built-in fallback subject when the app defines no ad_feedback_subject
     * string.
     */
    private String getFeedbackSubject() {
        String feedbackSubject = "";

        try {
            feedbackSubject = getContext().getResources().getString(getContext().getResources().getIdentifier("ad_feedback_subject", "string", getContext().getPackageName()));
        } catch (Exception e) {
            feedbackSubject = "Ad Feedback";
            Logger.logDebug("get string \"ad_feedback_subject\" failed");
        }

        return feedbackSubject;
    }

    /**
     * Returns null when no request has been made. Location text prefers GPS coordinates, then the
     * postal code, then an unknown marker, each from an app string with a built-in fallback
     * format.
     */
    private String buildFeedbackBody() {
        String body = null;

        if (currentRequest != null)
        {
            Resources res = getContext().getResources();
            String pkg = getContext().getPackageName();

            String appName = "";

            try {
                appName = res.getString(res.getIdentifier("app_name", "string", pkg));
            } catch (Exception e) {
                appName = "unknown application";
                Logger.logDebug("get string \"app_name\" failed");
            }

            String strLocation = "";

            if (currentRequest.getLocation() != null)
            {
                try {
                    strLocation = String.format(res.getString(res.getIdentifier("ad_feedback_location_gps", "string", pkg)), currentRequest.getLocation().getLatitude(), currentRequest.getLocation().getLongitude());
                } catch (Exception e) {
                    strLocation = String.format("lat: %f%nlong: %f", currentRequest.getLocation().getLatitude(), currentRequest.getLocation().getLongitude());
                    Logger.logDebug("get string \"ad_feedback_location_gps\" failed");
                }
            }
            else if (currentRequest.getPostal() != null)
            {
                try {
                    strLocation = String.format(res.getString(res.getIdentifier("ad_feedback_location_postal_code", "string", pkg)), currentRequest.getPostal());
                } catch (Exception e) {
                    strLocation = String.format("postal code: %s", currentRequest.getPostal());
                    Logger.logDebug("get string \"ad_feedback_location_postal_code\" failed");
                }
            }
            else
            {
                try {
                    strLocation = res.getString(res.getIdentifier("ad_feedback_location_unknown", "string", pkg));
                } catch (Exception e) {
                    strLocation = "unknown";
                    Logger.logDebug("get string \"ad_feedback_location_unknown\" failed");
                }
            }

            // message body content
            String msg = "";

            try
            {
                msg = res.getString(res.getIdentifier("ad_feedback_body", "string", pkg));
            } catch (Exception e) {
                msg = "\r\n\r\n-----\r\n\r\nApp Name:\r\n%s\r\n\r\nApp Package:\r\n%s\r\n\r\nUser's current time:\r\n%s\r\n\r\nUser's current location:\r\n%s\r\n\r\nAdCell query:\r\n%s\r\n\r\nRaw AdCell XML response:\r\n%s\r\n";
                Logger.logDebug("get string \"ad_feedback_body\" failed");
            }

            // The pattern receives six values: app name, package, GMT time, location, query and
            // the ad's XML response.
            try
            {
                // format string
                body = String.format(msg, appName, pkg, (new Date()).toGMTString(), strLocation, currentRequest.getAdCellQuery(), currentAd.getAdcellXmlResponse());
            }
            catch (Exception e)
            {
                // Any failure while formatting, such as no current ad or a pattern needing more
                // than six arguments, yields an empty body.
                body = "";
            }
        }

        return body;
    }

    private String rot13(String input) {
        if(input == null) {
            return null;
        }

        StringBuilder rot13Builder = new StringBuilder();

        for (int i = 0; i < input.length (); i++) {
            char ch = input.charAt(i);

            if (ch >= 'a' && ch <= 'z') {
                if (ch + 13 > 'z')
                    ch -= 13;
                else
                    ch += 13;
            } else if (ch >= 'A' && ch <= 'Z') {
                if (ch + 13 > 'Z')
                    ch -= 13;
                else
                    ch += 13;
            }
            rot13Builder.append(ch);
        }

        return rot13Builder.toString ();
    }
	
	/**
	 * Sizes are forwarded to MRAID except while expanded, and except for an interstitial's first
	 * layout from 0x0; an all-zero change is ignored.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

		if (w == 0 && h == 0 && oldw == 0 && oldh == 0)
	        return;
        
        if (mraidBridge != null &&
        		mraidBridge.getStateType() != InternalState.EXPANDED &&
        		!(mraidBridge.getPlacementTypeObj() == AdType.INTERSTITIAL && oldw == 0 && oldh == 0))
            mraidBridge.appOnSizeChanged(w, h);
        
    }

    /**
     * Compares by identity with the live references, so the same observer is not registered twice.
     */
    void addClickObserver(AdViewAdClickListenerObserver observer) {
        for (WeakReference<AdViewAdClickListenerObserver> existingObserver : clickObservers) {
            if (existingObserver.get() == observer) {
                return;
            }
        }

        clickObservers.add(new WeakReference<AdViewAdClickListenerObserver>(observer));
    }

    /**
     * Removing at i and decrementing keeps the loop in step. For example, with entries [A,
     * cleared, B], index 1 is removed, i becomes 0, and the next pass reads B at index 1.
     */
    private void notifyClickObservers() {
        for (int i = 0; i < clickObservers.size(); i++) {
            AdViewAdClickListenerObserver observer = clickObservers.get(i).get();

            if (observer != null) {
                observer.update(adClickedListener);
            } else {
                clickObservers.remove(i--);
            }
        }
    }

    /**
     * && binds tighter than ||, so with a bridge present, loading also needs a non-expanded state
     * and must not be an attached interstitial. Without a bridge, only the global expanded flag
     * matters.
     */
    private boolean canLoadNewAd() {
        return !GlobalState.getAdExpanded()
            && (mraidBridge == null || mraidBridge.getStateType() != InternalState.EXPANDED
                    && (!attachedToWindow || !isInterstitialAdView));
    }

    /**
     * A refusal is reported as a CANCELED error to the given listener, and the caller then drops
     * the result.
     */
    private boolean canLoadWithListener(AdListener listener) {
        boolean canLoadNewAd = canLoadNewAd();

        if (listener != null && !canLoadNewAd) {
            listener.onAdError(new AdError(AdError.Error.CANCELED, new IllegalStateException("Cannot load new ads during the expand state (so that user can complete any desired interactions with the ad without interruption).")));
        }

        return canLoadNewAd;
    }

    private boolean isInterstitialOrSplash() {
    	return isInterstitialAdView || isSplashAdView;
    }

    private boolean overridesUrlLoading() {
		return overrideUrlLoading;
	}

    /**
     * The order matters: transparency is reset and the old web view and bridge are destroyed
     * before the null check, so passing null clears the display.
     */
    protected void showAd(Ad ad) {

        // Ensure background not transparent.
        if (transparentBackground) {
            applyBackgroundTransparency(false);
        }

        // Reset anything related to the ad (e.g. close anything resized or expanded, nullify confusing state)
        destroyAd();

        if (ad == null) {
            Logger.logDebug("No ad to display");
            return;
        }

        // Set before loading, because the web view client reads currentAd for click destinations
        // once the page exists.
        currentAd = ad;

        // If this is a raw response ad, we need to format an HTML document for this.
        if (ad.useRawResponse()) {
            loadRawAd(ad);
        }

        // If this is an image ad with a tracking URL, it needs to be formatted in HTML.
        else if (ad.getTrackingUrl() != null) {
            loadTrackingAd(ad);
        }

        // Must be a regular banner ad. Generate an html document with the image since a WebView is being used.
        else {
            loadRegularAd(ad);
        }

        // Visibility of the feedback and warning overlays is updated after the page load starts,
        // once per shown ad.
        updateFeedbackButtonVisibility();

        if(warningView != null) {
            warningView.setVisibility(View.VISIBLE);
        }
    }

    private void loadJsExceptionTest() {
    	String html = AdResources.loadTestTemplate(getContext(), R.raw.vrvsdk_tests_javascript_exception);
    	getOrCreateWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
    }
    
    private void loadAdTestPage() {
    	String html = AdResources.loadTestTemplate(getContext(), R.raw.vrvsdk_tests_ad);
    	getOrCreateWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
    }

    /**
     * A response containing a closing html tag is loaded as it is; anything else is inserted
     * unescaped into a size-specific wrapper at the ###RAW### marker.
     */
    private void loadRawAd(Ad ad) {
        String html;

        // If it already appears to be a full HTML page, then just replace in the raw html response here
        if(ad.getRawResponse().contains("</html>")) {
            html = ad.getRawResponse();
        }

        // Otherwise, wrap it in a nice HTML wrapper with our own style so it displays nicely
        else {
            String template = null;

            // Fullscreen ads choose by fullscreenAdSize, with TABLET using the tablet template and
            // any other value the phone one.
            if (isInterstitialOrSplash()) {
                switch (fullscreenAdSize) {
                    case TABLET:
                        template = HtmlTemplateTablet.FULLSCREEN_RAW_HTML;
                        break;
                    default:
                        template = HtmlTemplatePhone.FULLSCREEN_RAW_HTML;
                }
            }

            else {
                switch (adSize) {
                    case TABLET_BANNER:
                        template = HtmlTemplateTablet.RAW_HTML;
                        break;
                    // The inline medium rectangle template caps the page at 300x250 until MRAID
                    // reports expanded or resized, then lifts the caps, and reapplies them on any
                    // other state. If MRAID is still loading, it waits for the stateChange event.
                    case MEDIUM_RECTANGLE:
                        // Settings for MRAID - check max-height and max-width
                        template =
                                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
                                        "<html>\r\n" +
                                        "<head>\r\n" +
                                        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
                                        "<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n" +
                                        "<style type=\"text/css\">\r\n" +
                                        "\tbody { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; background-color: transparent; }\r\n" +
                                        "\tdiv#adwrapper { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; }\r\n" +
                                        "</style>\r\n" +
                                        "<script type=\"text/javascript\">\r\n" +
                                        "function expandListener(state) {\r\n" +
                                        "\tvar wrapper = document.getElementById(\"adwrapper\");\r\n" +
                                        "\t\r\n" +
                                        "\tif (state == \"expanded\" || state == \"resized\") {\r\n" +
                                        "\t\twrapper.style.maxHeight = \"99999px\";\r\n" +
                                        "\t\twrapper.style.maxWidth = \"99999px\";\r\n" +
                                        "\t\twrapper.style.overflow = \"visible\";\r\n" +
                                        "\t\tdocument.body.style.maxHeight = \"99999px\";\r\n" +
                                        "\t\tdocument.body.style.maxWidth = \"99999px\";\r\n" +
                                        "\t} else {\r\n" +
                                        "\t\twrapper.style.maxHeight = \"250px\";\r\n" +
                                        "\t\twrapper.style.maxWidth = \"300px\";\r\n" +
                                        "\t\twrapper.style.overflow = \"hidden\";\r\n" +
                                        "\t\tdocument.body.style.maxHeight = \"250px\";\r\n" +
                                        "\t\tdocument.body.style.maxWidth = \"300px\";\r\n" +
                                        "\t}\r\n" +
                                        "}\r\n" +
                                        "\r\n" +
                                        "if (mraid != undefined) {\r\n" +
                                        "\tif (mraid.getState() != \"loading\") {\r\n" +
                                        "\t\texpandListener(mraid.getState());\r\n" +
                                        "\t} else {\r\n" +
                                        "\t\tmraid.addEventListener('stateChange', expandListener);\t\r\n" +
                                        "\t}\r\n" +
                                        "}\r\n" +
                                        "</script>\r\n" +
                                        "</head>\r\n" +
                                        "<body>\r\n" +
                                        "<div align=\"center\" id=\"adwrapper\">###RAW###</div>\r\n" +
                                        "</body>\r\n" +
                                        "</html>";
                        break;
                    default:
                        template = HtmlTemplatePhone.RAW_HTML;
                }
            }

            // replace tags with specifics
            html = template.replace("###RAW###", ad.getRawResponse());
        }

        // load the html we fabricated here using the webview
        getOrCreateWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
    }

    /**
     * Builds an image banner with a hidden image that loads the tracking URL. The link target
     * inside the template is not used when URL loading is overridden, because the client sends
     * clicks to the ad's clickthrough URL.
     */
    private void loadTrackingAd(Ad ad) {
        String template = null;
        
        switch (adSize) {
            case TABLET_BANNER:
                template = HtmlTemplateTablet.TRACKING_AD_HTML;
                break;
            case MEDIUM_RECTANGLE:
                // Settings for MRAID - check max-height and max-width
                template =
                    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
                    "<html>\r\n" +
                    "<head>\r\n" +
                    "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n" +
                    "<style type=\"text/css\">\r\n" +
                    "\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n" +
                    "\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n" +
                    "\timg.center { margin: 0px auto; display: block; }\r\n" +
                    "</style>\r\n" +
                    "</head>\r\n" +
                    "<body>\r\n" +

                    "<div align=\"center\" class=\"adwrapper\">\r\n" +
                    "\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n" +
                    "\t<div style=\"display: none\"><img src=\"###TRACKING###\"></div>\r\n" +
                    "</div>\r\n" +

                    "</body>\r\n" +
                    "</html>";
                break;
            default:
                template = HtmlTemplatePhone.TRACKING_AD_HTML;
        }

        // Every substituted value is HTML-encoded; the banner image URL and the tracking URL must
        // be non-null, while missing alternate text becomes empty.
        String html = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString())).replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText()))).replace("###TRACKING###", TextUtils.htmlEncode(ad.getTrackingUrl().toString()));
        getOrCreateWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
    }

    /**
     * Same as loadTrackingAd, but without the hidden tracking image.
     */
    private void loadRegularAd(Ad ad) {

        String template = null;

        switch (adSize) {
            case TABLET_BANNER:
                template = HtmlTemplateTablet.REGULAR_HTML;
                break;
            case MEDIUM_RECTANGLE:
                // Settings for MRAID - check max-height and max-width
                template =
                    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
                    "<html>\r\n" +
                    "<head>\r\n" +
                    "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n" +
                    "<style type=\"text/css\">\r\n" +
                    "\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n" +
                    "\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n" +
                    "\timg.center { margin: 0px auto; display: block; }\r\n" +
                    "</style>\r\n" +
                    "</head>\r\n" +
                    "<body>\r\n" +

                    "<div align=\"center\" class=\"adwrapper\">\r\n" +
                    "\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n" +
                    "</div>\r\n" +

                    "</body>\r\n" +
                    "</html>";
                break;
            default:
                template = HtmlTemplatePhone.REGULAR_HTML;
        }

        // Values are HTML-encoded before substitution, so quotes in the URL or text cannot break
        // the img attributes.
        String html = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString())).replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())));
        getOrCreateWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
    }

    /**
     * Does nothing when the button was never created.
     */
    private void updateFeedbackButtonVisibility() {
        if (showFeedbackButton) {
            if (feedbackButton != null) {
                feedbackButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (feedbackButton != null) {
            	feedbackButton.setVisibility(View.GONE);
            }
        }
    }

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before loadAd below, which shows an inline ad only while the view is attached.
        attachedToWindow = true;
        // Removed first: the first attach already has it from initViewState.
        getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        // Removed first, so the dispatcher is registered once even on the first attach after
        // initViewState added it.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // if an ad was set before the view was attached, load it now
        if (currentAd != null && !isInterstitialOrSplash()) {
            // Shows an ad that loadAd stored while the view was detached; fullscreen ads were
            // already shown by loadAd.
            loadAd(currentAd);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bridges are notified before the web view is destroyed, while they still hold it.
        if (mraidBridge != null) {
            mraidBridge.onAdViewDetached();
        }

        if (vrvSdkBridge != null) {
            vrvSdkBridge.onAdViewDetached();
        }

        // Inline ads lose their web view on detach; fullscreen ads keep theirs.
        if (webView != null && !isInterstitialOrSplash()) {
            destroyAd();
        }
        // if the view is no longer needed, get rid of listener against it; a new ad keeps it
        clearViewInteraction();

        // Cleared before resetAdState, so code reacting to the reset sees the view as detached.
        attachedToWindow = false;
        resetAdState();
        // Removes the layout and scroll listeners before super detaches the view from its tree
        // observer.
        unregisterViewListeners();

        super.onDetachedFromWindow();
    }

    /**
     * Stops the visibility repeat and screenshots, undoes a resize, tells the bridge, then drops
     * the web view, spacer and bridge with their listeners cleared.
     */
    void destroyAd() {
        // If we have a repeater, then get rid of that.
        if (repeatHandler != null) {
            repeatHandler.stopRepeat();
            repeatHandler = null;
        }

        cancelScreenshotTask();
        resetAdState();

        if (mraidBridge != null) {
            mraidBridge.onAdViewDestroyed();
        }

        if (webView != null) {
            // Only a web view still parented by this view is torn down here.
            if (webView.getParent() == this) {
                webView.onActivityDestroy();
            }
            removeView(spacerView);

            webView = null;
            // Listeners and handler are cleared before the reference is dropped, so later bridge
            // callbacks find nothing to call.
            mraidBridge.setMraidAdDetectListener(null);
            mraidBridge.setMraidHandler(null);
            mraidBridge.setMraidListener(null);
            mraidBridge = null;
        }
    }

    /**
     * API 16 renamed the removal method; both calls take the same dispatcher instance added at
     * construction and attach.
     */
    @SuppressLint("NewApi")
	private void unregisterViewListeners() {
        ViewTreeObserver treeObserver = getViewTreeObserver();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
        } else {
            treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        }

        treeObserver.removeOnScrollChangedListener(scrollChangedListener);
        // Reset so the next global layout registers the scroll listener again.
        scrollListenerRegistered = false;
    }
    
    private void clearPendingRequest() {
        pendingRequest = null;
    }

    /**
     * The pending request is cleared first, so a later cancelAdRequest does not cancel a completed
     * request. A refused load only produces the CANCELED error, not onAdLoaded.
     */
    protected void adLoaded(AdResponse response) {
        clearPendingRequest();

        if (canLoadWithListener(adListener)) {
            loadAd(response.getAd());

            if (adListener != null) {
				adListener.onAdLoaded(response);
			}
        }
    }

    /**
     * With autoHide, a failure hides the view and tells MRAID before the listener hears of it.
     */
    protected void adFailed(AdError error) {
        clearPendingRequest();

        if (canLoadWithListener(adListener)) {
            if (isAutoHide()) {
                setVisibility(GONE);
                notifyMraidVisibility(GONE);
            }

            if (adListener != null) {
				adListener.onAdError(error);
			}
        }
    }

    /**
     * Same hiding as adFailed, but reports onNoAdReturned with the response.
     */
    protected void adEmpty(AdResponse response) {
        clearPendingRequest();

        if (canLoadWithListener(adListener)) {
            if (isAutoHide()) {
                setVisibility(GONE);
                notifyMraidVisibility(GONE);
            }

            if (adListener != null) {
				adListener.onNoAdReturned(response);
			}
        }
    }
    
    /**
     * Keeps the visible flag in step with every visibility change, including the autoHide ones.
     */
    @Override
    public void setVisibility(int visibility) {
    	visible = visibility == VISIBLE;
        super.setVisibility(visibility);
    }
    
    /**
     * Called when the web view finishes a page: autoHide shows the view, the listener is told, and
     * admin mode schedules a screenshot after 2500 ms.
     */
    @SuppressLint("NewApi")
	protected void adPageFinished() {
        pageFinished = true;

        if (isAutoHide()) {
            setVisibility(VISIBLE);
            notifyMraidVisibility(VISIBLE);
        }

        if (adListener != null) {
			adListener.onAdPageFinished();
		}

        // In admin mode (and not for interstitial or splash ads), schedule a screenshot
        // that is used when the user submits feedback.
        if (!isInterstitialOrSplash() && adminMode) {
            final Activity activity = (Activity) getContext();
            scheduleScreenshot(activity, 2500);
        }
    }
    
    /**
     * Removes the queued runnable and drops the task reference without calling cancel on it, so a
     * capture already running continues.
     */
    private void cancelScreenshotTask() {
    	if (screenshotHandler != null) {
	    	screenshotHandler.removeCallbacks(screenshotRunnable);
	    	screenshotHandler = null;
	    	screenshotRunnable = null;
    	}
    	
    	screenshotListener = null;
        screenshotTask = null;
    }

    /**
     * Synchronized on the class, because the flag is shared by all views.
     */
    private static synchronized void setScreenshotInProgress(boolean inProgress) {
    	screenshotInProgress = inProgress;
    }
    
    private static synchronized boolean isScreenshotInProgress() {
    	return screenshotInProgress;
    }
    
    /**
     * Returns at once unless logging and admin mode are both on. An earlier post is removed and
     * the runnable is reused if it exists, so one view has at most one schedule on the handler.
     */
    @SuppressLint("NewApi")
	void scheduleScreenshot(final Activity activity, int delay) {
    	if (!loggingEnabled || !adminMode) {
    		return;
    	}
    	
    	if (screenshotHandler != null) {
    		screenshotHandler.removeCallbacks(screenshotRunnable);
    	}
    	
    	// Main looper, because the runnable reads view state and starts the task from the UI
    	// thread.
    	screenshotHandler = new Handler(Looper.getMainLooper());
    	
    	if (screenshotRunnable == null) {
    		screenshotRunnable = new Runnable() {
    			// Maximum number of retries
    			static final int MAX_WAIT = 10;
    			// Maximum number of retries when another task is already running
    			static final int MAX_TASK_WAIT = 20;
    			// Budget shared by both wait loops: 20 when a capture was running at creation,
    			// otherwise 10. With 10, the tenth wait brings it to 0 after nine retries of 50 ms
    			// each, about 450 ms, and then gives up.
    			int remainingAttempts = screenshotInProgress ? MAX_TASK_WAIT : MAX_WAIT;
    			final Rect visibleRect = new Rect();
    			
			    @Override
			    public void run() {
			        try {
				        // Gives up when the host is paused, the view is GONE, or
				        // getLocalVisibleRect reports the view entirely off screen.
				        if (paused || getVisibility() == View.GONE || !getLocalVisibleRect(visibleRect)) {
				            cancelScreenshotTask();
				            return;
				        }
				        
				        // Wait while another screenshot task is running.
				        if (isScreenshotInProgress()) {
				        	// Up to max tentatives
				        	if (--remainingAttempts > 0) {
				        		// Retries are posted through this view's own postDelayed, not
				        		// through screenshotHandler.
				        		Logger.logDebug("Screenshot", "Waiting for another task to finish...");
				        		postDelayed(this, 50);
				        	} else {
					        	cancelScreenshotTask();
					        }
					        
					        return;
				        }
				        
			            // Wait until the web view has drawn its content
			            if (AdView.this.webView.getContentHeight() <= 0) {
			            	// A content height of zero means the page has not been laid out yet,
			            	// so there is nothing worth capturing.
			            	if (--remainingAttempts > 0) {
			            		Logger.logDebug("Screenshot", "Waiting for the webview to draw it's content...");
			            		postDelayed(this, 50);
			            	} else {
				            	cancelScreenshotTask();
				            }
			                
			                return;
			            }
			                
			            // Only start a new task when none is running
		                if (screenshotTask == null || screenshotTask.getStatus() == AsyncTask.Status.FINISHED) {
		                	
				        	// This listener will be passed to the log task
		                	screenshotListener = new LogAdvertisementTask.OnScreenshotTaskListener() {
				                @Override
				                public void onScreenshotStarted() {
				                	Logger.logDebug("WebView", "Creating screenshot");
				                	setScreenshotInProgress(true);
				                }
	
				                @Override
				                public void onScreenshotTaskComplete(boolean result) {
				                	setScreenshotInProgress(false);
				                }
				            };
				            
			                
		                	// The task receives the feedback body built now, together with the
		                	// size settings it needs.
		                	screenshotTask = new LogAdvertisementTask(activity, screenshotListener, feedbackButton,
                            buildFeedbackBody(), AdView.this.adSize, AdView.this.fullscreenAdSize, AdView.this.isInterstitialOrSplash());
			                // From Honeycomb on, plain execute is serial, so the thread pool is
			                // named explicitly to keep the capture from waiting behind other
			                // tasks.
			                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                            screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                        }
	                        else {
	                            screenshotTask.execute();
                            }
		                }
		                
		                return;
			        } catch (Exception ex) {
			        	// Any exception ends the attempt and clears the screenshot state.
			        	cancelScreenshotTask();
			        }
			    }
			};
    	}
		
    	// The first run waits for the given delay; later retries use 50 ms.
    	screenshotHandler.postDelayed(screenshotRunnable, delay);
    }
    
    /**
     * Produces "var vrvenv={...};" with appname, admin, scheme, alv and, when the current request
     * has one, a loc object. An accuracy of -1.0 means the fix had none.
     */
    private String buildEnvInfoScript() {
        JSONObject json = new JSONObject();
        String appName;

        try {
        	appName = getContext().getResources().getString(getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()));
        } catch (Exception e) {
        	appName = "unknown";
            Logger.logDebug("get string \"app_name\" failed");
        }
        
        // Stays empty if building the JSON throws, so the web view then receives an empty script.
        String script = "";
        
        try {
            json.put("appname", appName);
            json.put("admin", adminMode);
            json.put("scheme", nullToEmpty(scheme));
            json.put("alv", VerveAdSDK.sdkVersion());

            Location loc;

			// Location comes only from the current request; before the first request no loc key is
			// written.
			if (currentRequest != null) {
				loc = currentRequest.getLocation();
			} else {
				loc = null;
			}
            
            if (loc != null) {
            	JSONObject locJson = new JSONObject();
            	locJson.put("timestamp", loc.getTime());
                locJson.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : -1.0);
                locJson.put("lat", loc.getLatitude());
                locJson.put("lon", loc.getLongitude());
            	json.put("loc", locJson);
            }

            // Locale.ENGLISH keeps the formatted output independent of the device locale.
            script = String.format(Locale.ENGLISH, "var vrvenv=%s;", json.toString());
            Logger.logDebug("EnvInfo", script);
        } catch (JSONException e) {
            Logger.logDebug("EnvInfo", e);
        }

        return script;
    }

    /**
     * Takes effect the next time getOrCreateWebView rebuilds the environment script.
     */
    @Override
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * The API may be shared with other views through the cache, so this changes their base URL
     * too.
     */
    public void setBaseUrl(String baseUrl) {
        adApi.setBaseAdUrl(baseUrl);
    }

    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /**
     * Rewrites the current base URL with appendKeyword; an empty keyword leaves the URL as it is
     * but clears partnerTestMode.
     */
    public void setAdKeyword(String keyword) {
        String baseUrl = adApi.getBaseAdUrl();
        adApi.setBaseAdUrl(appendKeyword(baseUrl, keyword));
        partnerTestMode = testPartnerKeyword.equals(keyword);
    }

	/**
	 * cancelAdRequest sends the pending request to whichever API is current when it runs.
	 */
	public void setVerveAdApi(VerveAdApi api) {
        this.adApi = api;
    }

    /**
     * Host activities call this from their own onResume; it also ends any expand pending and
     * reports the current visibility to MRAID.
     */
    public void onResume() {
        paused = false;
        // Returning from the expanded activity resumes this host, which ends the pending expand.
        expandPending = false;
        logHardwareAcceleration(getContext());

        if (webView != null) {
            webView.onActivityResume();
        }

        syncVisibility();
    }

    /**
     * Same as onPause(false): any request in flight keeps running.
     */
    public void onPause() {
        onPause(false);
    }

	/**
	 * finishing cancels a request in flight. GONE is reported to MRAID except when pausing because
	 * the expanded activity is starting.
	 */
	public void onPause(boolean finishing) {
        paused = true;

        if (webView != null) {
        	webView.onActivityPause();
        }
        
        if (finishing) {
        	cancelAdRequest();
        }
        
        if (!expandPending) {
            notifyMraidVisibility(GONE);
        }

        cancelScreenshotTask();
    }
    
    public boolean isHardwareAccelerationEnabled() {
    	return hardwareAccelerated;
    }

    /**
     * Called by the URL openers when a click leaves the app.
     */
    public void onLeaveApplication() {
        if (leaveAppListener != null) {
            leaveAppListener.onLeaveApplication();
        }
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener){
        this.leaveAppListener = onLeaveAppListener;
    }

	/**
	 * Null when no ad page exists.
	 */
	public MRAIDBridge getMraidBridge() {
		return mraidBridge;
	}

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Observers such as the one created by expand receive the new listener at once.
     */
    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
        notifyClickObservers();
    }

    /**
     * Public entry point, with the feedback button and admin mode both off.
     */
    public void requestAd(AdRequest request) {
        requestAd(request, false, false);
    }

    /**
     * Refused while any ad is expanded. Otherwise it cancels the previous request, records the new
     * one, copies this view's size, type and query settings into it, and starts the support
     * service if it is not running.
     */
    private void requestAd(AdRequest request, boolean showFeedbackButton, boolean adminMode) {
        if (!canLoadWithListener(adListener)) {
            return;
        }

        if (showFeedbackButton && feedbackButton == null) {
            addFeedbackButton(getContext());
        }

        showWarningView(getContext());

        // A null base URL throws here, after the overlays are prepared but before any request
        // state changes.
        if (adApi.getBaseAdUrl() == null) {
            throw new IllegalStateException("The base URL needs to be set first");
        }

        cancelAdRequest();
        pendingRequest = request;
        currentRequest = request;
        this.showFeedbackButton = showFeedbackButton;
        this.adminMode = adminMode;
        request.applyAdSize(adSize);
        request.applyFullscreenAdSize(fullscreenAdSize);
        request.setSplashAd(isSplashAdView);
        request.setInterstitialAd(isInterstitialAdView);
        request.setFeedbackButtonShown(showFeedbackButton);
        // Admin mode reaches the request only together with a non-empty custom query.
        request.setAdminModeEnabled(this.adminMode && !TextUtils.isEmpty(customQuery));
        request.setCustomQuery(customQuery);

        adApi.getAd(request, new InternalAdListener());

        if(!VerveSupportService.isRunning()) {
            SupportServiceUtils.startSupportService(getContext());
        }
    }

    /**
     * Only the request still in flight is cancelled; one already answered is left as is.
     */
    public void cancelAdRequest() {
        if (pendingRequest != null) {
            adApi.cancelRequest(pendingRequest);
            pendingRequest = null;
        }
    }

    /**
     * Stores the ad. Inline views show it only once attached, because onAttachedToWindow calls
     * back here; fullscreen views show it at once.
     */
    public void loadAd(Ad ad) {
        currentAd = ad;

        if (attachedToWindow || isInterstitialOrSplash()) {
            resetAdState();
            showAd(ad);
        }
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    /**
     * Read on the next load result or page finish.
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

	/**
	 * Only used when a web view is created; values below 100 leave the banner size unscaled.
	 */
	public void setInitialScaleUp(int percents) {
		initialScalePercent = percents;
	}

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Used by the next request and the next web view; an existing web view keeps its size.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Listener added so that the owner of the AdView instance
     * can still receive the view state change callbacks with the current internal state of MRAID
     */
    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    /**
     * Requests focus when the user touches down on the ad view.
     */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		Logger.logDebug("AdWebView onTouchEvent");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	Logger.logDebug("AdWebView onTouchEvent ACTION_DOWN");
            requestFocus();
        }
        
        return super.onTouchEvent(event);
    }

	/**
	 * With a URL, the expanded activity loads that URL itself, clicks are intercepted through a
	 * new observer, and this web view is hidden. Without one, this view's web view is handed over.
	 * Returns false when no ad page exists.
	 */
	public boolean expand(String url) {
		if (mraidBridge == null) {
            return false;
        }

		// Hide any existing ad window that may be for the resize UI (important to do this here before we transition)
		if (resizeContainer != null) {
			// The resize container is hidden before the transition, so it does not show on top of
			// the expanded activity.
			resizeContainer.setVisibility(View.GONE);
		}

        Context context = getContext();
        final boolean willInterceptAdClicks = url != null;
        ExpandedAdClickListenerObserver adClickListenerObserver = null;

        if (willInterceptAdClicks) {
            adClickListenerObserver = new ExpandedAdClickListenerObserver(adClickedListener);
            addClickObserver(adClickListenerObserver);
        }

        ExpandedAdActivity.ExpandedAdActivityData expandActivityData = new ExpandedAdActivity.ExpandedAdActivityData(
                mraidBridge, url, willInterceptAdClicks ? null : getOrCreateWebView(), adClickListenerObserver);

        Intent intent = AdActivity.createIntent(getContext(), Activities.EXPANDED_AD_ACTIVITY, expandActivityData, true);

        // Set before starting the activity, so the onPause it causes does not report the ad as
        // hidden.
        expandPending = true;
        context.startActivity(intent);
        makeBackgroundTransparent();

		if (url != null && webView != null) {
			webView.setVisibility(INVISIBLE);
		}

        return true;
	}

    /**
     * Undoes an expand: stops any resize state, restores the background, and shows the web view
     * hidden by a URL expand.
     */
    public void onMraidClose() {
        resetAdState();
        restoreBackground();
        if (webView != null && webView.getVisibility() != VISIBLE) {
            webView.setVisibility(VISIBLE);
        }
    }

    /**
     * Positions are in dp, offset plus default position, and are kept inside maxSize unless
     * off-screen is allowed. For example, default (0,50), offset (10,-20), 320x100 at density 2
     * with visibleArea.top 48 gives a top margin of 60+48 = 108 px and a size of 640x200 px.
     */
    public boolean resizeWebView() {
    	if (mraidBridge == null) {
    		return false;
    	}
    	
    	ResizeProperties resizeProperties = mraidBridge.getResizePropertiesObj();
    	Position defaultPosition = mraidBridge.getDefaultPositionObj();
    	
		// Without resize properties or a default position there is nothing to place, so the resize
		// is refused.
		if (resizeProperties == null || defaultPosition == null) {
			return false;
		}
		
		final AdWebView adWebView = getOrCreateWebView();
		
        Context context = getContext();
        
		// create close control with click handler
		final CloseControl closeControl = new CloseControl(context, resizeProperties.getCustomClosePosition(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				mraidBridge.close();
			}
		}, false);
		
		// The tag lets a later resize find the old control and replace it.
		closeControl.setTag("closeControl");
		Rect visibleArea = mraidBridge.getVisibleArea();
		Size maxSize = mraidBridge.getMaxSizeObj();
		
		// set ad position WRT screen
		int[] pos = new int[2];
		
		pos[0] = resizeProperties.getOffsetX() + defaultPosition.getX();
		pos[1] = resizeProperties.getOffsetY() + defaultPosition.getY();
		int width = resizeProperties.getWidth();
		int height = resizeProperties.getHeight();
		
		// do not allow off screen?
		if (!resizeProperties.isAllowOffscreen()) {
			Utils.setPositionToFitArea(pos,
					new Size(width, height),
					maxSize);
		}
		
		// get close control position WRT ad
		Point closeControlPosition = closeControl.calculateSelfPosition(width, height);
		
		// The ad must be at least as large as the close control, and the control must lie entirely
		// inside maxSize at its computed position; otherwise MRAID gets an error and nothing
		// changes.
		boolean adEntireCloseVisible = 
				width >= closeControl.getControlWidthDP()
				&& height >= closeControl.getControlHeightDP() 
				&& Utils.isAreaEntirelyVisible(
						maxSize.getWidth(), maxSize.getHeight(),
						pos[0], pos[1], closeControlPosition.x,  closeControlPosition.y,
						closeControl.getControlWidthDP(), closeControl.getControlHeightDP());
		
		if (!adEntireCloseVisible) {
			mraidBridge.onError("entire close region is not visible", "resize");
			return false;
		}
		
		// The first resize moves the web view into a new container on the root view; later resizes
		// only swap the close control and set a new layout.
		if (resizeContainer == null) {
			ViewGroup rootViewGroup = (ViewGroup)getRootView();
			
			ViewParent adWebViewParent = adWebView.getParent();
			
			if (adWebViewParent != null && adWebViewParent instanceof ViewGroup) {
				((ViewGroup)adWebViewParent).removeView(adWebView);
			}
			
			// remove webview from advertView to be replaced with the containing frame
			savedLayoutParams = adWebView.getLayoutParams();
			// The web view fills the container, whose own layout params carry the resized size and
			// position.
			adWebView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			
			// add webview to a transparent view to be later added to the root activity
			resizeContainer = new FrameLayout(context);
			
			resizeContainer.addView(adWebView);
			// The container is added to the root view, outside this view's bounds, so the ad can
			// cover other content.
			rootViewGroup.addView(resizeContainer);
			
			
			// bringToFront puts the container above the host's other root children.
			resizeContainer.bringToFront();
			resizeContainer.addView(closeControl);
			
			makeBackgroundTransparent();
		} else {
			View oldCloseControl = resizeContainer.findViewWithTag("closeControl");
			resizeContainer.removeView(oldCloseControl);
			resizeContainer.addView(closeControl);
		}
		
		// calculate on the screen the position
		int pxleft = Utils.pixFromDip(context, pos[0]) + visibleArea.left;
		// The dp position is converted to pixels and offset by the visible area, because the root
		// view's origin includes it.
		int pxtop = Utils.pixFromDip(context, pos[1]) + visibleArea.top;
		
		// content size
		int pxWidth = Utils.pixFromDip(context, width);
		int pxHeight = Utils.pixFromDip(context, height);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pxWidth, pxHeight, Gravity.TOP);
		
		lp.topMargin = pxtop;
		lp.leftMargin = pxleft;
		
		// Margins with top gravity place the container at the computed pixel position inside the
		// root frame.
		resizeContainer.setLayoutParams(lp);
		
		resizeContainer.requestLayout();
		
		// A close from MRAID undoes the resize; changing the custom close setting toggles the
		// default indicator.
		mraidHandler = new MRAIDBridge.MraidHandler() {
			@Override
			public void onClose() {
				restoreFromResize();
			}

			@Override
			public Context getVisibleContext() {
				return null;
			}

			@Override
			public void onUseCustomCloseChanged(boolean useCustomClose) {
				closeControl.setShowDefaultIndicator(!useCustomClose);
			}
		};
		
	    // The handler is installed before the size change is reported, so a close triggered in
	    // response already finds it.
	    mraidBridge.setMraidHandler(mraidHandler);
	    mraidBridge.onSizeChange(pxWidth, pxHeight);
	    
	    // Started once per resize session; a second resize keeps the running repeat.
	    if (repeatHandler == null) {
            Logger.logDebug("!!! - START REPEAT");
            repeatHandler = new VisibilityCheckHandler();
            repeatHandler.repeatDelayed(1000);
	    }
	
		return true;
	}

	@Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // In the layout editor, the placeholder text is drawn centered on the measured size.
        if (isInEditMode()) {
            Paint paint = new Paint();

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(40);
            String text = "Ad will appear here";
            float width = paint.measureText(text);
            canvas.drawText(text, (getMeasuredWidth() - width) / 2f, getMeasuredHeight() / 2f + Math.abs(paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    /**
     * Adds a centered, 30dp-high label child that starts as GONE.
     */
    private void addChildLabel(Context context) {
        TextView textView = new TextView(context);
        textView.setVisibility(View.GONE);
        textView.setTextSize(14);
        textView.setText("v.child-view");
        textView.setTextColor(context.getResources().getColor(android.R.color.white));
        textView.setBackgroundColor(0x60000000);
        textView.setGravity(Gravity.CENTER);

        // Padding is in raw pixels, while the label height is converted from dp.
        final int paddingLateral = 8;
        final int paddingTopDown = paddingLateral;
        textView.setPadding(paddingLateral, paddingTopDown, paddingLateral, paddingTopDown);

        final int labelHeight = Utils.pixFromDip(getContext(), 30);
        this.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, labelHeight, Gravity.CENTER));
    }

    /**
     * Only closes when MRAID reports the ad as expanded or resized.
     */
    @Override
    public void closeExpandedAd() {
        if (isExpandedOrResized()) {
            mraidBridge.close();
        }
	}

    /**
     * getMethod finds public methods, inherited ones included, and returns normally when the
     * method exists; the exception means it is absent.
     */
    private boolean hasMethod(Object object, String methodName, Class<?>... parameterTypes) {
        boolean hasMethod = false;

        try {
            object.getClass().getMethod(methodName, parameterTypes);
            hasMethod = true;
        } catch (NoSuchMethodException e) {
            // method not available
        }

        return hasMethod;
    }

    /**
     * The flag makes setScrollableSize refuse manual data while a view is tracked; the weak
     * reference does not keep the host view alive.
     */
    private boolean viewInteractionSet;
    private WeakReference<View> interactionRef;

    /**
     * Tracks a web view's absolute scroll position through its view tree observer.
     */
    public void setViewInteraction(WebView contentWebView) {
        warnIfInteractionSet();

        if(contentWebView != null) {
            // A listener from an earlier call is removed before the new one is added.
            clearViewInteraction();
            // Any earlier registration was cleared just above, so only this view is tracked.
            interactionRef = new WeakReference<View>(contentWebView);
            viewInteractionSet = true;

            // false makes the listener send absolute scroll positions, not deltas.
            webScrollListener = new OnWebScrollListener(contentWebView, false);
            contentWebView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * Same as the WebView overload, but for a vertical ScrollView.
     */
    public void setViewInteraction(ScrollView scrollView) {
        warnIfInteractionSet();

        if (scrollView != null) {
            // A listener from an earlier call is removed before the new one is added.
            clearViewInteraction();
            interactionRef = new WeakReference<View>(scrollView);
            viewInteractionSet = true;

            webScrollListener = new OnWebScrollListener(scrollView, false);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * Same as the WebView overload, but for a HorizontalScrollView.
     */
    public void setViewInteraction(HorizontalScrollView horizontalScrollView) {
        warnIfInteractionSet();

        if(horizontalScrollView != null) {
            // A listener from an earlier call is removed before the new one is added.
            clearViewInteraction();
            interactionRef = new WeakReference<View>(horizontalScrollView);
            viewInteractionSet = true;

            webScrollListener = new OnWebScrollListener(horizontalScrollView, false);
            horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * One field per kind of tracked view; clearViewInteraction removes whichever one matches the
     * tracked view.
     */
    private OnWebScrollListener webScrollListener;
    private OnListGridScrollListener listGridScrollListener;
    private RecyclerScrollTracker recyclerScrollListener;
    /**
     * Set when the app's own list or grid listener must keep working next to the tracker.
     */
    private ScrollListenerChain listScrollChain;

    /**
     * Tracks the list without an app scroll listener of its own.
     */
    public void setViewInteraction(ListView listView) {
        setViewInteraction(listView, null);
    }

    /**
     * An AbsListView holds a single scroll listener, so an app listener is chained with the
     * tracker, app listener first. Setting the list's listener replaces whatever was set before.
     */
    public void setViewInteraction(ListView listView, OnScrollListener realListener) {
        warnIfInteractionSet();

        if (listView != null) {
            interactionRef = new WeakReference<View>(listView);
            viewInteractionSet = true;

            listGridScrollListener = new OnListGridScrollListener();

            if (realListener != null) {
                listScrollChain = new ScrollListenerChain();
                listScrollChain.addScrollListener(realListener);
                listScrollChain.addScrollListener(listGridScrollListener);
                listView.setOnScrollListener(listScrollChain);
            } else {
                listView.setOnScrollListener(listGridScrollListener);
            }
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * Tracks the grid without an app scroll listener of its own.
     */
    public void setViewInteraction(GridView gridView) {
        setViewInteraction(gridView, null);
    }

    /**
     * Same chaining as the ListView overload, applied to a GridView.
     */
    public void setViewInteraction(GridView gridView, OnScrollListener realListener) {
        warnIfInteractionSet();

        if (gridView != null) {
            interactionRef = new WeakReference<View>(gridView);
            viewInteractionSet = true;

            listGridScrollListener = new OnListGridScrollListener();

            if (realListener != null) {
                listScrollChain = new ScrollListenerChain();
                listScrollChain.addScrollListener(realListener);
                listScrollChain.addScrollListener(listGridScrollListener);
                gridView.setOnScrollListener(listScrollChain);
            } else {
                gridView.setOnScrollListener(listGridScrollListener);
            }
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * Removes this view's earlier tracker from the given recycler view, then adds a new one with
     * add or set, whichever the RecyclerView version offers.
     */
    public void setViewInteraction(RecyclerView recyclerView) {
        warnIfInteractionSet();

        if (recyclerView != null) {
            interactionRef = new WeakReference<View>(recyclerView);
            viewInteractionSet = true;

            if (recyclerScrollListener != null) {
                recyclerView.removeOnScrollListener(recyclerScrollListener);
            }

            recyclerScrollListener = new RecyclerScrollTracker();
            boolean hasListener = false;

            // Checked through reflection, because some RecyclerView versions offer only one of the
            // two methods.
            if (hasMethod(recyclerView, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
                recyclerView.addOnScrollListener(recyclerScrollListener);
                hasListener = true;
            }
            else if (hasMethod(recyclerView, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
                recyclerView.setOnScrollListener(recyclerScrollListener);
                hasListener = true;
            }

            if(!hasListener){
                Logger.logWarning("No method found to add listener for passed view");
            }

        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");
        }
    }

    /**
     * Only logs; the new registration still replaces the old one.
     */
    private void warnIfInteractionSet() {
        if (viewInteractionSet) {
            Logger.logWarning("AdView - setViewTouchInteractionListener: Previous listener overridden!");
        }
    }

    /**
     * Manual scroll data is accepted only while no view is tracked, so the two sources never mix.
     */
    public void setScrollableSize(Point containerSize, Point scrollData) {
        if(viewInteractionSet) {
            Logger.logWarning("AdView - setScrollableSize: Cannot call this method if the listener was set to view!");
        } else {
            dispatchScrollData(containerSize, scrollData);
        }
    }

    /**
     * Scroll data is dropped while no ad page exists.
     */
    private void dispatchScrollData(Point containerSize, Point scrollData) {
        if(vrvSdkBridge != null) {
            vrvSdkBridge.onScrollData(containerSize, scrollData);
        }
    }

    /**
     * Removes the tracker from whichever kind of view is registered. With a chain, only the
     * tracker leaves it and the app's listener keeps receiving; without a chain, the list's
     * listener is set to null. The flag and the reference are reset in every case.
     */
    private void clearViewInteraction() {

        if(interactionRef != null && interactionRef.get() != null) {

            if (interactionRef.get() instanceof WebView ||
                    interactionRef.get() instanceof HorizontalScrollView ||
                    interactionRef.get() instanceof ScrollView) {

                interactionRef.get().getViewTreeObserver().removeOnScrollChangedListener(webScrollListener);
                webScrollListener = null;
            } else if(interactionRef.get() instanceof ListView) {
                if(listScrollChain != null) {
                    listScrollChain.removeScrollListener(listGridScrollListener);
                    listGridScrollListener = null;
                } else {
                    ((ListView) interactionRef.get()).setOnScrollListener(null);
                }
            } else if(interactionRef.get() instanceof GridView) {
                if(listScrollChain != null) {
                    listScrollChain.removeScrollListener(listGridScrollListener);
                    listGridScrollListener = null;
                } else {
                    ((GridView) interactionRef.get()).setOnScrollListener(null);
                }
            } else if(interactionRef.get() instanceof  RecyclerView) {

                if (hasMethod(interactionRef.get(), "removeOnScrollListener", RecyclerView.OnScrollListener.class)) {
                    ((RecyclerView) interactionRef.get()).removeOnScrollListener(recyclerScrollListener);
                }
                else if (hasMethod(interactionRef.get(), "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
                    ((RecyclerView) interactionRef.get()).setOnScrollListener(null);
                }

                recyclerScrollListener = null;
            }

            // clear is called on the reference before it is dropped.
            interactionRef.clear();
        }

        interactionRef = null;
        viewInteractionSet = false;
    }

    /**
     * Reads scroll coordinates from the given view on each scroll change and sends them with the
     * view's size. For example, scrolling from y=0 to y=120 sends (0,120) in absolute mode and
     * (0,120) as a delta the first time.
     */
    public class OnWebScrollListener implements ViewTreeObserver.OnScrollChangedListener {

        /**
         * Last seen position, used only in delta mode.
         */
        int lastScrollX = 0, lastScrollY = 0;
        /**
         * Every shown caller passes false, so absolute positions are sent.
         */
        boolean calculateDelta = false;
        private View scrollableView;

        public OnWebScrollListener(View scrollview, boolean calculateDeltaScroll) {
            this.calculateDelta = calculateDeltaScroll;
            scrollableView = scrollview;
            lastScrollX = scrollableView.getScrollX();
            lastScrollY = scrollableView.getScrollY();
        }

        @Override
        public void onScrollChanged() {

            int x, y;

            x = scrollableView.getScrollX();
            y = scrollableView.getScrollY();

            Point scrollableViewSize = new Point(scrollableView.getWidth(), scrollableView.getHeight());
            Point scrollPos;

            // In delta mode each event sends the change since the previous one and then stores the
            // new position.
            if(calculateDelta) {
                int diffX = x - lastScrollX;
                int diffY = y - lastScrollY;

                lastScrollX = x;
                lastScrollY = y;

                scrollPos = new Point(diffX, diffY);
                dispatchScrollData(scrollableViewSize, scrollPos);

            } else {
                scrollPos = new Point(x, y);
                dispatchScrollData(scrollableViewSize, scrollPos);
            }
        }
    }

    /**
     * Fans each callback out to its listeners in the order they were added.
     */
    private class ScrollListenerChain implements OnScrollListener {

        private List<OnScrollListener> listeners = new ArrayList<OnScrollListener>();

        public void addScrollListener(OnScrollListener listener) {
            listeners.add(listener);
        }

        public void removeScrollListener(OnScrollListener listener) {
            if(listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (OnScrollListener listener : listeners) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            for (OnScrollListener listener : listeners) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    /**
     * Estimates a list or grid's vertical scroll by following one child, the anchor, between
     * callbacks and adding up how far its top moved.
     */
    public class OnListGridScrollListener implements OnScrollListener {

        /**
         * Anchor child, its adapter position, and its top edge at the last measurement.
         */
        private View anchorView;
        private int anchorPosition;
        private int anchorTop;
        /**
         * Running vertical offset since tracking began; it grows when content moves up.
         */
        private int accumulatedScroll = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Picks an anchor when a drag or fling begins and none is held.
            if ((scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING) && anchorView == null) {
                updateAnchorChild(view);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The first callback only picks an anchor; movement is measured from the next one.
            if (anchorView == null) {
                updateAnchorChild(view);
            }
            else {
                // Ensure that the anchor item is still the same
                boolean sameAnchorItem = anchorView.getParent() == view && view.getPositionForView(anchorView) == anchorPosition;

                // If the child was recycled to another position, it is dropped and the next
                // callback picks a new anchor, so that step's movement is not counted.
                if (sameAnchorItem) {
                    // Accumulate how many pixels the view has scrolled since listening to it.
                    float scrollDiff = (anchorView.getTop() - anchorTop) * -1;
                    // For example, an anchor top moving from 200 to 170 adds 30; the compound
                    // assignment casts the float sum back to int.
                    accumulatedScroll += scrollDiff;

                    // Needs the actual size of the scrollable view
                    Point scrollableViewSize = new Point(view.getWidth(), view.getHeight());
                    // The Y offset is the accumulated scroll amount.
                    Point offset = new Point(0, accumulatedScroll);

                    dispatchScrollData(scrollableViewSize, offset);

                    // Re-anchors after every measurement, so each step compares against the latest
                    // layout.
                    updateAnchorChild(view);
                }

                // If a different anchor item, then start tracking again on the next call.
                else {
                    anchorView = null;
                }
            }
        }

        /**
         * With no children the anchor stays null, and the next callback tries again.
         */
        private void updateAnchorChild(AbsListView view){
            if (view.getChildCount() > 0) {
                anchorView = getMiddleChild(view);
                anchorTop = anchorView.getTop();
                anchorPosition = view.getPositionForView(anchorView);
            }
        }
        
        /**
         * For example, five children give index 2; an even count picks the lower of the two middle
         * ones.
         */
        private View getMiddleChild(AbsListView view) {
        	int middle = view.getChildCount() / 2;
            return view.getChildAt(middle);
        }
    }

    /**
     * Adds up the dx and dy reported by the recycler view and sends the totals, clamped so neither
     * goes below zero.
     */
    private class RecyclerScrollTracker extends RecyclerView.OnScrollListener {

        private int totalDx = 0;
        private int totalDy = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // For example, dy of +40 and then -60 gives 40 and then -20, which the clamp below
            // turns into 0.
            this.totalDx += dx;
            this.totalDy += dy;

            if(totalDx < 0) {
                totalDx = 0;
            }

            if(totalDy < 0) {
                totalDy = 0;
            }

            dispatchScrollData(new Point(recyclerView.getWidth(), recyclerView.getHeight()), new Point(totalDx, totalDy));
        }
    }

    /**
     * The bridge's state type must be non-null, because equals is called on it.
     */
    private boolean isExpandedOrResized() {
        return mraidBridge != null &&
                (mraidBridge.getStateType().equals(InternalState.RESIZED) ||
                        mraidBridge.getStateType().equals(InternalState.EXPANDED));
    }

    /**
     * Installed on the bridge once; it reads mraidListener on every call, so setMraidListener can
     * change the target at any time.
     */
    private class MraidListenerForwarder implements MRAIDListener {
		@Override
		public void onStateChange(MRAIDState state) {
			if (mraidListener != null) {
				mraidListener.onStateChange(state);
			}
		}
		

		@Override
		public void onClose(MRAIDState state) {
			if (mraidListener != null) {
				mraidListener.onClose(state);
			}
		}
	}


    /**
     * Registers the scroll listener, then runs the position update and the visibility check, in
     * that order.
     */
    private class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            registerScrollListener();

            for (ViewTreeObserver.OnGlobalLayoutListener childLayoutListener : globalLayoutListeners) {
                childLayoutListener.onGlobalLayout();
            }
        }
    }

    /**
     * Each run checks how much of the resized ad is visible; resizeWebView starts it with a 1000
     * ms delay.
     */
    private class VisibilityCheckHandler extends VerveHandler {
        @Override
        public void execute() {
            closeIfMostlyHidden();
        }
    }

    /**
     * Routes the API's results to adLoaded, adEmpty and adFailed, which clear the pending request
     * and apply the expand check.
     */
    private class InternalAdListener implements AdListener {
        @Override
        public void onAdLoaded(final AdResponse response) {
            adLoaded(response);
        }

        @Override
        public void onNoAdReturned(final AdResponse response) {
            adEmpty(response);
        }

        @Override
        public void onAdError(final AdError error) {
            adFailed(error);
        }

        /**
         * Left empty because page completion comes from the web view client through
         * adPageFinished.
         */
        @Override
        public void onAdPageFinished() {
        }
    }
}
