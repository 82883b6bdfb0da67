/*
 * Shows a page full screen, reusing a WebView already held for its URL when there is one and
 * loading a new one otherwise. It registers itself under that URL while alive and releases both
 * the registration and the view when destroyed.
 */
package com.lornevan.h5sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

public class WebviewActivity extends Activity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // 优先使用预加载的 WebView
        AdWebView webView = WebViewCache.get(url);
        if (webView == null) {
            webView = WebViewCache.create(this, url);
            webView.loadUrl(url);
        }
        setContentView(webView);
        LigthWebview.add(url, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An empty URL means onCreate finished early and registered nothing, so there is nothing
        // to release.
        if (TextUtils.isEmpty(url)) return;
        LigthWebview.remove(url);
        WebViewCache.close(url);
    }
}
