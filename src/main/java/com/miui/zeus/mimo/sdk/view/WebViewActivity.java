package com.miui.zeus.mimo.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.zeus.mimo.sdk.FeedbackTracker;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/**
 * Shows the landing page of the ad that its "identify_id" extra names.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra, or an id that was never put, gives null, and the activity closes at
        // once.
        BaseAdInfo adInfo = FeedbackTracker.get(getIntent().getStringExtra("identify_id"));
        if (adInfo == null) {
            // Returns before any content is set, so nothing is shown.
            finish();
            return;
        }
        // Built in code and set as the whole content, so it is the only child of the content view.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links that the page follows load here too, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(adInfo.getLandingPageUrl());
    }
}
