/*
 * Loads the web page named by the launching intent's "URL" extra into a web view with JavaScript
 * enabled.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the help video page given in the "URL" extra.
 */
public class HelpVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_video);
        WebView webview = (WebView) findViewById(R.id.helpVideoWebView);
        // A plain WebViewClient keeps links opened from the page inside this web view instead of
        // passing them to an outside browser.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getIntent().getStringExtra("URL"));
    }
}
