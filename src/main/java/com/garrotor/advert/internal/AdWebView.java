package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrotor.advert.R;
import com.garrotor.advert.resources.AdResources;

/**
 * The web view an ad renders in. Every page loaded from data gets the environment script (var
 * vrvenv) and the mraid object put in its head, so the creative finds them when it runs.
 */
@SuppressLint("ViewConstructor")
public class AdWebView extends WebView {
    private static String mraidScript;
    private String environmentInfo = "";
    private Activity activityContext;

    public AdWebView(Activity activity) {
        super(activity);
        activityContext = activity;
    }

    public void setEnvironmentInfo(String script) {
        environmentInfo = script == null ? "" : script;
    }

    /**
     * The activity that shows this web view now (full-screen video goes over it).
     */
    public void setActivityContext(Activity activity) {
        activityContext = activity;
    }

    public Activity getActivityContext() {
        return activityContext;
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, injectScripts(data), mimeType, encoding, historyUrl);
    }

    private String injectScripts(String html) {
        if (mraidScript == null) {
            mraidScript = AdResources.loadTestTemplate(getContext(), R.raw.mraid);
        }
        String scripts = "<script type=\"text/javascript\">" + environmentInfo + "\n" + mraidScript + "</script>";
        int head = html.indexOf("<head>");
        return head < 0 ? scripts + html : html.substring(0, head + 6) + scripts + html.substring(head + 6);
    }

    public void onActivityResume() {
        onResume();
    }

    public void onActivityPause() {
        onPause();
    }

    /**
     * Leaves its parent and frees the web view; it cannot be used afterwards.
     */
    public void onActivityDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        destroy();
    }
}
