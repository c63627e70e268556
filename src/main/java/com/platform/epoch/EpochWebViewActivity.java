/*
 * Builds a WebView in code, enables JavaScript and DOM storage, and sets a plain WebViewClient
 * before loading the url extra.
 */
package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen web page started by EpochWebView.showYGRWebView with the extra "url".
 */
public class EpochWebViewActivity extends Activity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a plain WebViewClient, link navigation stays inside this WebView instead of going
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
