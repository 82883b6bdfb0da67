/*
 * Checks how WebViewCache releases its preloaded AdWebViews. close called from a worker thread
 * leaves the view alone. close on the main thread removes it from its parent, destroys it and
 * drops it from the cache. clear destroys every cached view, including one that has since
 * navigated to another URL, and empties the cache.
 */
package com.lornevan.h5sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void closeDetachesAndDestroysOnlyOnMainThread() throws InterruptedException {
        String url = "https://example.test/close";
        WebViewCache.preload(app, url);
        AdWebView webView = WebViewCache.get(url);
        FrameLayout parent = new FrameLayout(app);
        parent.addView(webView);

        // Run on another thread, close must not destroy the view.
        Thread worker = new Thread(() -> WebViewCache.close(url));
        worker.start();
        worker.join();
        assertFalse(shadowOf(webView).wasDestroyCalled());

        WebViewCache.close(url);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(WebViewCache.get(url));
    }

    @Test
    public void clearDestroysEveryCachedViewEvenAfterItNavigated() {
        WebViewCache.preload(app, "https://example.test/a");
        WebViewCache.preload(app, "https://example.test/b");
        AdWebView a = WebViewCache.get("https://example.test/a");
        AdWebView b = WebViewCache.get("https://example.test/b");
        // After this b shows a different URL from the one it was cached under, yet clear must
        // still destroy it.
        b.loadUrl("https://example.test/b/next");

        WebViewCache.clear();
        assertTrue(shadowOf(a).wasDestroyCalled());
        assertTrue(shadowOf(b).wasDestroyCalled());
        assertNull(WebViewCache.get("https://example.test/a"));
    }
}
