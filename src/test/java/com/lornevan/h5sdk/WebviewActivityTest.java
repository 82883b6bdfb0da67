/*
 * Checks WebviewActivity as launched by LigthWebview.open. Robolectric only records startActivity
 * calls, so launchStarted takes the recorded intent and builds the activity through setup. The
 * shown AdWebView is expected to load the URL with a WebJsBridge under "LinkPlayAdInterface". The
 * activity must be registered under its URL until destroy, which clears the registry, the cache
 * and the view. An intent without a URL finishes at once, a preloaded view is reused, and the
 * bridge's calls open a browser, open another webview and close the activity.
 */
package com.lornevan.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalUtil.setApplication(app);
    }

    /** Plays the system's part: launches the activity the last startActivity asked for. */
    private ActivityController<WebviewActivity> launchStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails early if the recorded intent does not target WebviewActivity.
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WebviewActivity.class, started).setup();
    }

    /**
     * Expects the web view to be the first child of the content frame.
     */
    private static AdWebView shownWebView(WebviewActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (AdWebView) content.getChildAt(0);
    }

    @Test
    public void openShowsWebViewWithBridgeAndUnregistersOnDestroy() {
        String url = "https://example.test/open";
        LigthWebview.open(app, url);
        ActivityController<WebviewActivity> controller = launchStarted();
        WebviewActivity activity = controller.get();
        AdWebView webView = shownWebView(activity);

        assertEquals(url, webView.getUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("LinkPlayAdInterface") instanceof WebJsBridge);
        assertSame(activity, LigthWebview.get(url));

        // Running the lifecycle through destroy must unregister the activity, evict the URL from
        // the cache and destroy the view.
        controller.pause().stop().destroy();
        assertNull(LigthWebview.get(url));
        assertNull(WebViewCache.get(url));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void intentWithoutUrlFinishesAtOnce() {
        // The intent carries no "url" extra, so the activity is expected to be finishing right
        // after setup.
        ActivityController<WebviewActivity> controller =
                Robolectric.buildActivity(WebviewActivity.class, new Intent(app, WebviewActivity.class)).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void openAfterPreloadShowsThePreloadedView() {
        String url = "https://example.test/preloaded";
        LigthWebview.preload(app, url);
        AdWebView cached = WebViewCache.get(url);
        // Preloading caches a view already marked preloaded and showing the URL.
        assertTrue(cached.isPreload());
        assertEquals(url, cached.getUrl());

        LigthWebview.open(app, url);
        // Opening the same URL must show that very instance rather than a new view.
        assertSame(cached, shownWebView(launchStarted().get()));
    }

    @Test
    public void bridgeClosesOpensBrowserAndOpensAnotherWebview() {
        String url = "https://example.test/bridge";
        LigthWebview.open(app, url);
        WebviewActivity activity = launchStarted().get();
        WebJsBridge bridge = (WebJsBridge) shadowOf(shownWebView(activity)).getJavascriptInterface("LinkPlayAdInterface");

        bridge.openBrowser("https://example.test/browser");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.test/browser", browser.getDataString());
        // The browser intent is ACTION_VIEW on the given URL with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        bridge.openWebview("https://example.test/second");
        Intent second = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), second.getComponent().getClassName());
        // The second webview's URL travels in the "url" extra of an intent for WebviewActivity.
        assertEquals("https://example.test/second", second.getStringExtra("url"));

        // close finishes the activity hosting the bridge.
        bridge.close();
        assertTrue(activity.isFinishing());
    }
}
