/*
 * Shows one URL from the fragment's arguments in a WebView with JavaScript enabled. The view is
 * built and loaded in onVCreateView and destroyed in onVDestroy; with no URL argument the view
 * stays blank.
 */
package com.garrotor.droid.sideline.v2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (a section's static link or the live stream page) in a web view.
 */
public class StaticLinkFragment extends VerveFragment {

    private static final String ARG_URL = "StaticLinkFragment.Url";

    private WebView webView;

    /**
     * The URL goes into the arguments bundle, so getUrl still finds it when the fragment is
     * recreated from its arguments.
     */
    public static VerveFragment createLiveStreamingFragment(Activity activity, String url) {
        StaticLinkFragment fragment = new StaticLinkFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        fragment.setArguments(arguments);
        return fragment;
    }

    public String getUrl() {
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made on each view creation, replacing the reference to any earlier one.
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links inside the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        if (getUrl() != null) {
            webView.loadUrl(getUrl());
        }
        return webView;
    }

    @Override
    public void onVDestroy() {
        if (webView != null) {
            // Destroying the WebView frees its resources; the field is nulled so a second call
            // does nothing.
            webView.destroy();
            webView = null;
        }
    }
}
