/*
 * Walks the H5 SDK through an app's flow under Robolectric. It sets the application, preloads one
 * URL, opens it and a second URL, closes the first page through its JavaScript bridge and taps a
 * market link in the second. Robolectric records started activities without launching them, so
 * launchStarted takes the next intent the SDK passed to startActivity and builds a WebviewActivity
 * from it. show pulls the AdWebView and its bridge out of an activity and prints their state. The
 * later prints compare that view with WebViewCache and report registration and caching after the
 * first screen is destroyed.
 */
package com.lornevan.h5sdk

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/** The app's part: hand the SDK the application, preload one page, open it and another. */
@RunWith(RobolectricTestRunner::class)
class H5Example {
    private val app: Application = RuntimeEnvironment.getApplication()

    // The system's part: launch the activity the SDK asked for with startActivity.
    private fun launchStarted(): ActivityController<WebviewActivity> {
        // Takes the oldest intent recorded by the shadow application, so each call consumes the
        // intent of one open().
        val intent = shadowOf(app).nextStartedActivity
        println("startActivity: ${intent.component?.shortClassName} url=${intent.getStringExtra("url")}")
        return Robolectric.buildActivity(WebviewActivity::class.java, intent).setup()
    }

    private fun show(activity: WebviewActivity): AdWebView {
        // Relies on the AdWebView being child 0 of the content view; the cast throws if anything
        // else comes first.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as AdWebView
        // The shadow keeps JavaScript interfaces by name, so the bridge object can be fetched and
        // called directly.
        val bridge = shadowOf(webView).getJavascriptInterface("LinkPlayAdInterface") as WebJsBridge
        println("  screen: ${activity.javaClass.simpleName}@${Integer.toHexString(activity.hashCode())}" +
                " webView.url=${webView.url} preloaded=${webView.isPreload} bridge=${bridge.jsBridgeName}")
        return webView
    }

    @Test
    fun run() {
        GlobalUtil.setApplication(app)
        val first = "https://example.test/promo"
        val second = "https://example.test/terms"

        LigthWebview.preload(app, first)
        println("preloaded $first -> cached view loading ${WebViewCache.get(first)?.url}")

        LigthWebview.open(app, first)
        val firstScreen = launchStarted()
        val firstView = show(firstScreen.get())
        // Identity check: true only when open() showed the very instance the preload put in the
        // cache.
        println("  same view as the preloaded one: ${firstView === WebViewCache.get(first)}")

        LigthWebview.open(app, second)
        val secondView = show(launchStarted().get())

        // The page calls LinkPlayAdInterface.close() on the JS bridge thread.
        val bridge = shadowOf(firstView).getJavascriptInterface("LinkPlayAdInterface") as WebJsBridge
        // join waits for the bridge thread to finish, and idle then runs what close() posted to
        // the main looper before isFinishing is read.
        thread { bridge.close() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        println("bridge close() -> first screen finishing=${firstScreen.get().isFinishing}")
        // Takes the first activity through pause, stop and destroy so its teardown has run before
        // registration and cache are checked.
        firstScreen.pause().stop().destroy()
        println("  after destroy: registered=${LigthWebview.get(first) != null} cached=${WebViewCache.get(first) != null}" +
                " webView destroyed=${shadowOf(firstView).wasDestroyCalled()}")

        // A link the web view can't load itself, tapped in the second page.
        val link = "market://details?id=com.example.game"
        val client = shadowOf(secondView).webViewClient
        // Calls the client directly with a hand-built main-frame GET that has a gesture, as a tap
        // would produce.
        val handled = client.shouldOverrideUrlLoading(secondView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })
        // Handling the link is expected to start another activity; its action, data and
        // FLAG_ACTIVITY_NEW_TASK bit are printed from that intent.
        val started = shadowOf(app).nextStartedActivity
        println("link $link -> handled=$handled, started action=${started.action} data=${started.data}" +
                " newTask=${started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0}")
        // first() throws if nothing was logged under this tag.
        println("Logger stand-in wrote ${ShadowLog.getLogsForTag("SafeDK").size} lines to Logcat, e.g. " +
                ShadowLog.getLogsForTag("SafeDK").first().msg)
    }
}
