/*
 * Object exposed to page scripts and keyed by the URL it was created for. It lets a page close the
 * activity registered for that URL, or open links in a browser or a new in-app web view.
 */
package com.lornevan.h5sdk;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class WebJsBridge {
    private String jsBridgeName;
    private String name;

    public WebJsBridge(String name, String jsBridgeName) {
        this.name = name;
        this.jsBridgeName = jsBridgeName;
    }

    @JavascriptInterface
    public void close() {
        try {
            Activity activity = LigthWebview.get(name);
            // An activity that is gone or already finishing is dropped from the registry instead
            // of being finished.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                LigthWebview.remove(name);
                return;
            }
            // Bridge methods run on a WebView background thread, so finish is posted to the main
            // thread.
            GlobalUtil.uiRun(() -> activity.finish(), 0);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public String getJsBridgeName() {
        return jsBridgeName;
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        WebViewUtil.openBrowser(GlobalUtil.getAppContext(), url);
    }

    @JavascriptInterface
    public void openWebview(String url) {
        LigthWebview.open(GlobalUtil.getAppContext(), url);
    }
}
