/*
 * Shows a single web page in its own screen. createIntent packs a title and a URL into intent
 * extras under private keys, and onVCreate reads them back to fill the header text and to load the
 * page. The page runs with JavaScript on, and the back button finishes the screen.
 */
package com.garrotor.droid.sideline.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;

/**
 * A web page screen: the title in the top bar, the page below, back closes it.
 */
public class BrowserActivity extends VerveFragmentActivity {

    /**
     * The same keys are written by createIntent and read in onVCreate, so a caller should start
     * the screen through createIntent.
     */
    private static final String EXTRA_TITLE = "BrowserActivity.Title";
    private static final String EXTRA_URL = "BrowserActivity.Url";

    private WebView webView;

    public static Intent createIntent(String title, String url, Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        setContentView(R.layout.browser_activity);
        ((TextView) findViewById(R.id.textLeft)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A null block means the header gets the app's general styling rather than a section's.
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, null);
        webView = (WebView) findViewById(R.id.browserWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this view instead of handing the URL to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
