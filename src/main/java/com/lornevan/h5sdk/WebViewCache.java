/*
 * Keeps one AdWebView per URL in a static map, so a page can be loaded ahead of time and later
 * taken by get. create destroys and replaces any view already held for the URL, while preload
 * reuses a held view and reloads it. close and clear detach views from their parents and destroy
 * them, and they return without acting off the main thread.
 */
package com.lornevan.h5sdk;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.UiThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewCache {
    private static Map<String, AdWebView> caches = new ConcurrentHashMap<>();

    @UiThread
    public static void clear() {
        //不是主线程不要执行
        if (Looper.myLooper() != Looper.getMainLooper()) return;

        // close removes entries while this loop walks the map, which the concurrent map permits;
        // the final clear drops anything left.
        caches.forEach((linkUrl, webView) -> {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            close(linkUrl);
        });
        caches.clear();
    }

    @UiThread
    public static void close(String linkUrl) {
        if (TextUtils.isEmpty(linkUrl)) return;
        //不是主线程不要执行
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        AdWebView webView = caches.remove(linkUrl);
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
    }

    public static AdWebView create(Context context, String linkUrl) {
        return create(context, linkUrl, false);
    }

    public static AdWebView get(String url) {
        return caches.get(url);
    }

    public static void preload(Context context, String linkUrl) {
        AdWebView webView = caches.get(linkUrl);
        if (webView == null) {
            webView = create(context, linkUrl, true);
        }
        webView.loadUrl(linkUrl);
    }

    private static AdWebView create(Context context, String linkUrl, boolean isPreload) {
        close(linkUrl);
        // The bridge is named after the URL so its close call finds the activity that LigthWebview
        // holds for the same URL.
        WebJsBridge jsBridge = new WebJsBridge(linkUrl, "LinkPlayAdInterface");
        AdWebView webView = new AdWebView(context, jsBridge, isPreload);
        caches.put(linkUrl, webView);
        return webView;
    }

}
