/*
 * Builds a script-enabled WebView for ad pages and tells one listener when a page first loads and
 * when the user first scrolls. The constructor applies fixed settings and installs a client that
 * tracks main-frame errors and load timing. It then registers the given bridge object with page
 * scripts under the bridge's own name. Link clicks and downloads are handed to other apps through
 * intents. Each listener event is reported at most once, so an event that fires before setListener
 * is called is lost.
 */
package com.lornevan.h5sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.safedk.android.utils.Logger;

public class AdWebView extends WebView {
    private static final String TAG = "AdWebView";
    /**
     * Name the bridge was registered under, kept so destroy can unregister it; it stays null when
     * no bridge was given.
     */
    private String jsBridgeName;
    /**
     * Set by the first success callback and never cleared, so the listener hears about success at
     * most once per view.
     */
    private boolean isLoadComplete = false;
    private Boolean isScrollStarted = false;
    private AdWebViewListener listener;
    private long startTime = 0;
    /**
     * Raised by a main-frame network or HTTP error and cleared when the next page starts; while it
     * is raised, neither success callback reports anything.
     */
    private boolean mainFrameFailed = false;
    private String failReason = "";
    /**
     * True when the creator built this view ahead of display, as WebViewCache.preload does; read
     * back through isPreload().
     */
    private boolean isPreload;

    public AdWebView(@NonNull Context context, WebJsBridge jsBridge, boolean isPreload) {
        super(context);
        this.isPreload = isPreload;
        initView(jsBridge);
    }

    /**
     * With a null bridge nothing is registered and jsBridgeName stays null, which destroy checks
     * before removing the interface.
     */
    private void initJsBridge(WebJsBridge jsBridge) {
        if (jsBridge == null) return;
        jsBridgeName = jsBridge.getJsBridgeName();
        addJavascriptInterface(jsBridge, jsBridge.getJsBridgeName());
    }

    private void initView(WebJsBridge jsBridge) {
        WebSettings websetting = getSettings();
        // 是否允许在 WebView 中访问文件
        websetting.setAllowFileAccess(true);
        // 是否阻止使用网络图像
        websetting.setBlockNetworkImage(false);
        // 是否阻止所有网络请求
        websetting.setBlockNetworkLoads(false);
        // 是否开启缩放功能
        websetting.setBuiltInZoomControls(false);
        // 缓存模式如下：
        // LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        // LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        // LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        // LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 是否启动 database
        websetting.setDatabaseEnabled(false);
        // 是否禁用网页的默认缩放时出现的控制。（即使禁用，这个还有可能被显示，但是在这个设置后将会在WebView返回控制时）
        websetting.setDisplayZoomControls(false);
        // 是否允许本地文件读取文件
        websetting.setAllowFileAccess(true);
        // 是否允许访问 content URL
        websetting.setAllowContentAccess(true);
        // 是否开启 DOM storage
        websetting.setDomStorageEnabled(true);
        // 设置字体缩放比例
        websetting.setTextZoom(100);
        // 定位
        websetting.setGeolocationEnabled(false);
        // 支持通过JS打开新的窗口
        websetting.setJavaScriptCanOpenWindowsAutomatically(false);
        // 是否允许执行js
        websetting.setJavaScriptEnabled(true);
        // 允许自动加载图片
        websetting.setLoadsImagesAutomatically(true);
        // 是否需要初始聚焦
        websetting.setNeedInitialFocus(true);
        // 保存表单中的数据
        websetting.setSaveFormData(false);
        // 支持多窗口
        websetting.setSupportMultipleWindows(false);
        // 是否支持缩放，屏幕放大缩小功能
        websetting.setSupportZoom(false);
        // 设置是否使用 wide viewport 模式
        // 并且如果页面的逻辑宽度比较大它会去适应这个宽度
        websetting.setUseWideViewPort(true);
        // This later call replaces the LOAD_NO_CACHE mode set above, so cached responses are used
        // whenever present, even if expired.
        websetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 设置WebView是否使用预览模式加载界面。
        websetting.setLoadWithOverviewMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // A scale of 0 leaves the initial zoom to the default behaviour, which the overview mode
        // set above makes fit the content width.
        setInitialScale(0);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 不允许file域的js访问其他本地文件
        websetting.setAllowFileAccessFromFileURLs(false);
        // 不允许file域的web页面从其他域请求资源（css、js、json）
        websetting.setAllowUniversalAccessFromFileURLs(false);
        // 无需用户手势即可自动播放视频
        websetting.setMediaPlaybackRequiresUserGesture(false);
        // 禁止混排内容（HTTP和HTTPS）
        websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The client is installed before the bridge and before any load, so the first page's start
        // and error callbacks are seen.
        initWebClient();
        // 注入js桥接
        initJsBridge(jsBridge);
    }

    private void initWebClient() {
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors mark the load as failed; a failing image or script inside
                // the page is ignored.
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    failReason = "onReceivedError " + error.getErrorCode();
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // This callback can arrive before onPageFinished; the once-only guard in
                // onLoadSuccess keeps the two from reporting twice.
                if (mainFrameFailed) return;
                // Time comes from the monotonic clock started in onPageStarted, e.g. a start at
                // 5000 ms and a commit at 5420 ms logs 420ms.
                long elapsed = SystemClock.elapsedRealtime() - startTime;
                Log.d(TAG, "onPageCommitVisible ✅ 加载成功: " + url + " , 耗时=" + elapsed + "ms");
                onLoadSuccess();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mainFrameFailed) {
                    Log.e(TAG, "onPageFinished ❌ 加载失败: " + url + " ,  reason=" + failReason);
                } else {
                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    Log.d(TAG, "onPageFinished ✅ 加载成功: " + url + " , 耗时=" + elapsed + "ms");
                    onLoadSuccess();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new navigation restarts the timer and clears the failure flag, so an error
                // on an earlier page does not block a later one; failReason is not reset and is
                // only logged while the flag is set.
                startTime = SystemClock.elapsedRealtime();
                mainFrameFailed = false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    failReason = "onReceivedHttpError " + errorResponse.getStatusCode();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading, " + request.getUrl());
                if (request.getUrl() != null) {
                    try {
                        // openIntent decides whether the URL is handled outside the WebView; true
                        // means the WebView must not navigate to it.
                        boolean intercept = WebViewUtil.openIntent(GlobalUtil.getAppContext(), request.getUrl().toString());
                        if (intercept) {
                            return true;
                        }
                    } catch (Throwable e) {
                        // An exception while trying is also treated as handled, so the WebView
                        // stays on the current page instead of loading the link.
                        return true;
                    }
                }
                // URLs that are not handled fall through to the default, which lets the WebView
                // load them itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

        });
        // 下载监听
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads are not fetched here; the URL is passed on as a VIEW intent for another
            // app, and NEW_TASK is needed because the application context is not an activity.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(GlobalUtil.getAppContext(), intent);
            } catch (Throwable throwable) {
                // If no app can take the intent, the exception is only printed and the download
                // does nothing.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Reports success to the listener once per view; later calls from either page callback, or
     * from later pages, are ignored.
     */
    private void onLoadSuccess() {
        if (!isLoadComplete) {
            isLoadComplete = true;
            if (listener != null) {
                listener.onLoadSuccess(true);
            }
        }
    }

    @Override
    public void destroy() {
        // The bridge is unregistered first; this is skipped when the view was built without one.
        if (!TextUtils.isEmpty(jsBridgeName)) {
            removeJavascriptInterface(jsBridgeName);
        }
        removeAllViews();
        clearCache(true);
        clearHistory();
        // Going to a blank page and stopping leaves no page running when super.destroy releases
        // the native view, so super.destroy must stay last.
        loadUrl("about:blank");
        stopLoading();
        super.destroy();
    }

    public boolean isPreload() {
        return isPreload;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        // Only the vertical offset counts: the first change to a non-zero top, e.g. 0 to 120,
        // fires once; later scrolls, even back to 0, do not.
        if (!isScrollStarted && t != 0) {
            isScrollStarted = true;
            if (listener != null) {
                listener.onScrollStarted();
            }
        }
    }

    public void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Logs a fixed line, returns quietly for a null intent, and otherwise starts the activity from
     * the given context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Callback contract for a host; this view only ever calls onLoadSuccess with true.
     */
    public interface AdWebViewListener {
        void onLoadSuccess(boolean isSuccess);

        void onScrollStarted();
    }

}
