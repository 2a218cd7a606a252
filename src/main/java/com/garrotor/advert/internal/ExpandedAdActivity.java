/*
 * Delegate for the expanded ad screen, hosted by AdActivity. onCreate builds a black FrameLayout
 * holding the web view and a close control, then registers an MraidHandler on the bridge. A bridge
 * close in the expanded state therefore calls back into onClose, which returns the web view and
 * finishes the host. The web view field is shared by onCreate, returnWebView and onDestroy. It is
 * cleared after the first return, so the close path and onDestroy can both run without handing the
 * web view back twice.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;

/**
 * The expanded MRAID ad, full screen with a close region. It shows either the ad's own web view,
 * taken from its AdView and given back on close, or a new web view on the URL the creative passed
 * to mraid.expand. Back and the close region close the ad through the MRAID bridge.
 */
public class ExpandedAdActivity extends AdActivityBase {

    /**
     * Passed through attach as the host's data. url is used only when webView is null.
     */
    public static class ExpandedAdActivityData {
        final MRAIDBridge bridge;
        final String url;
        final AdWebView webView;
        final ExpandedAdClickListenerObserver clickObserver;

        public ExpandedAdActivityData(MRAIDBridge bridge, String url, AdWebView webView, ExpandedAdClickListenerObserver clickObserver) {
            this.bridge = bridge;
            this.url = url;
            this.webView = webView;
            this.clickObserver = clickObserver;
        }
    }

    private ExpandedAdActivityData data;
    private AdWebView webView;
    /**
     * The web view's inline layout params, saved before it is moved, so the AdView gets the same
     * size back.
     */
    private ViewGroup.LayoutParams inlineLayoutParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        data = (ExpandedAdActivityData) getData();
        // Without data the screen finishes at once. data stays null, so onKeyDown and onDestroy do
        // nothing.
        if (data == null) {
            activity.finish();
            return;
        }
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        if (data.webView != null) {
            webView = data.webView;
            // Must be read before the web view leaves its AdView parent, while the params are
            // still the inline ones.
            inlineLayoutParams = webView.getLayoutParams();
            new RemoveParentTask(webView).run();
        } else {
            webView = new AdWebView(activity);
            // A new page needs JavaScript and the bridge interface before loadUrl, so the
            // creative's mraid calls reach the same bridge as the inline ad.
            webView.getSettings().setJavaScriptEnabled(true);
            data.bridge.initJavascriptInterface(webView);
            // The client gets a null bridge, so its onPageFinished skips onPageLoaded for this
            // page.
            webView.setWebViewClient(new AdWebViewClient(null) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return overrideUrlLoading(view, url);
                }

                @Override
                public boolean overrideUrlLoading(WebView view, String url) {
                    return openClick(url);
                }

                @Override
                public MRAIDBridge.InternalState getMraidLoadedState() {
                    return MRAIDBridge.InternalState.EXPANDED;
                }
            });
            webView.loadUrl(data.url);
        }
        // Anything that asks the web view for its activity now gets this screen, not the AdView's
        // activity.
        webView.setActivityContext(activity);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final CloseControl closeControl = new CloseControl(activity, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.bridge.close();
            }
        }, !data.bridge.isUseCustomClose());
        root.addView(closeControl);
        activity.setContentView(root);
        // Registered after the content view is set. From here on, bridge.close() from the expanded
        // state runs onClose, which returns the web view and finishes the host.
        data.bridge.setMraidHandler(new MRAIDBridge.MraidHandler() {
            @Override
            public void onClose() {
                returnWebView();
                activity.finish();
            }

            @Override
            public Context getVisibleContext() {
                return activity;
            }

            @Override
            public void onUseCustomCloseChanged(boolean useCustomClose) {
                // Follows later mraid.useCustomClose calls while the screen is open.
                closeControl.setShowDefaultIndicator(!useCustomClose);
            }
        });
    }

    /**
     * A click in the creative's expand URL page: the app's click listener first, then the
     * openers.
     */
    private boolean openClick(String url) {
        // The app's click listener gets the first chance. It is called with a null view, and a
        // true result consumes the click.
        AdClickedListener listener = data.clickObserver != null ? data.clickObserver.getListener() : null;
        if (listener != null && listener.onAdClicked(null, Uri.parse(url))) {
            return true;
        }
        final AdView adView = data.bridge.getAdView();
        UrlOpener.UrlOpenerListener leave = new UrlOpener.UrlOpenerListener() {
            @Override
            public void onLeaveApplication() {
                adView.onLeaveApplication();
            }
        };
        // SMS, tel and browser openers are added in that order. handleUrl's result becomes the
        // override result.
        UrlHandler handler = new UrlHandler();
        handler.addUrlOpener(new SMSUrlOpener(getActivity(), leave));
        handler.addUrlOpener(new TelUrlOpener(getActivity(), leave));
        handler.addUrlOpener(new BrowserUrlOpener(getActivity(), leave));
        return handler.handleUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed while data exists. Closing through the bridge returns the MRAID
        // state to default instead of just finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && data != null) {
            data.bridge.close();
            return true;
        }
        return false;
    }

    /**
     * Closes the ad if the screen goes without a close.
     */
    @Override
    public void onDestroy() {
        if (data == null) {
            return;
        }
        // The handler is cleared first so that a close below cannot call onClose, and with it
        // finish, on a screen already being destroyed. returnWebView is called directly instead.
        data.bridge.setMraidHandler(null);
        // Only true when the screen goes away without an MRAID close, for example when the system
        // destroys it. After a normal close the state is already DEFAULT, so no second close
        // happens.
        if (data.bridge.getStateType() == MRAIDBridge.InternalState.EXPANDED) {
            data.bridge.close();
        }
        returnWebView();
    }

    /**
     * Gives the ad's web view back to its AdView, or frees the web view made here. Runs once.
     */
    private void returnWebView() {
        // A null web view means it was already returned, for example by onClose before onDestroy.
        if (webView == null) {
            return;
        }
        if (data.webView != null) {
            new RemoveParentTask(webView).run();
            AdView adView = data.bridge.getAdView();
            // The AdView's context is cast to Activity, so the AdView must have been created with
            // an activity.
            webView.setActivityContext((Activity) adView.getContext());
            // The index is 0 when the AdView has no children, otherwise 1. With two children, the
            // web view goes back between the first and second.
            adView.addView(webView, Math.min(1, adView.getChildCount()), inlineLayoutParams != null ? inlineLayoutParams
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // The web view made here is freed and cannot be reused.
            webView.onActivityDestroy();
        }
        webView = null;
    }
}
