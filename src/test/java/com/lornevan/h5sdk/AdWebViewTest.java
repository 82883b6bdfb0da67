/*
 * Checks how AdWebView, created through WebViewCache.create, handles links, downloads and listener
 * events. The tests call its WebViewClient and download listener directly through Robolectric
 * shadows. Non-web links are expected to start an ACTION_VIEW activity, while https links load in
 * the view itself. A download is expected to start an ACTION_VIEW activity, and a missing target
 * app must not throw. The listener should hear exactly one load success, despite an earlier HTTP
 * error and a repeated load, and one scroll start. setUp registers the application with GlobalUtil
 * before creating the view.
 */
package com.lornevan.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {
    private Application app;
    private AdWebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalUtil.setApplication(app);
        webView = WebViewCache.create(app, "https://example.test/page");
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A minimal main-frame GET request made with a gesture; only the URL differs between uses.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void nonWebLinksStartAnActivityWebLinksLoadInPlace() {
        // Returning true means the WebView does not load the market: link itself; an ACTION_VIEW
        // activity is started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=app.test")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=app.test", started.getDataString());

        // An https link returns false, so the WebView loads it, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.test/next")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linkNoAppCanOpenIsStillKeptFromThePage() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves the intent. The call must still return true and start nothing.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadStartsViewIntent_noAppForItIsNoCrash() {
        shadowOf(webView).getDownloadListener()
                .onDownloadStart("https://example.test/file.apk", "ua", "", "application/octet-stream", 10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.test/file.apk", started.getDataString());

        // With no activity able to open an ftp URL, the download must neither throw nor start
        // anything.
        shadowOf(app).checkActivities(true);
        shadowOf(webView).getDownloadListener()
                .onDownloadStart("ftp://example.test/file.apk", "ua", "", "application/octet-stream", 10);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void listenerHearsOneLoadSuccessAndFirstScroll() {
        int[] heard = new int[2];
        webView.setListener(new AdWebView.AdWebViewListener() {
            public void onLoadSuccess(boolean isSuccess) { heard[0]++; }
            public void onScrollStarted() { heard[1]++; }
        });
        // An HTTP error followed by commit and finish must not count as a load success.
        client.onReceivedHttpError(webView, request("https://example.test/page"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageCommitVisible(webView, "https://example.test/page");
        client.onPageFinished(webView, "https://example.test/page");
        assertEquals(0, heard[0]);

        // This shadow makes later loadUrl calls run the client's success callbacks. Two loads,
        // then draining the main looper, must still give one success.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://example.test/page");
        webView.loadUrl("https://example.test/page");
        shadowOf(Looper.getMainLooper()).idle();
        // A zero move followed by two real scrolls yields one scroll-start callback.
        webView.onScrollChanged(0, 0, 0, 0);
        webView.onScrollChanged(0, 40, 0, 0);
        webView.onScrollChanged(0, 80, 0, 40);
        assertEquals(1, heard[0]);
        assertEquals(1, heard[1]);
    }
}
