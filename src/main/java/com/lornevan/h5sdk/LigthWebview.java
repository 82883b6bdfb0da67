/*
 * Opens and preloads web pages and keeps a static registry of the activity showing each URL, so
 * that page's script bridge can close it. open starts WebviewActivity with the URL as the "url"
 * extra, and preload passes the URL to WebViewCache. Because entries are keyed by URL, a second
 * add for the same URL replaces the first.
 */
package com.lornevan.h5sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class LigthWebview {
    private static ConcurrentHashMap<String, Activity> activityMap = new ConcurrentHashMap<>();

    private LigthWebview() {
    }

    public static void add(String url, Activity activity) {
        activityMap.put(url, activity);
    }

    public static Activity get(String url) {
        return activityMap.get(url);
    }

    public static void open(Context ctx, String url) {
        Intent intent = new Intent(ctx, WebviewActivity.class);
        intent.putExtra("url", url);
        // NEW_TASK lets this start from a non-activity context, such as the application context
        // the bridge passes in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(ctx, intent);
    }

    public static void preload(Context ctx, String url) {
        WebViewCache.preload(ctx, url);
    }

    public static Activity remove(String url) {
        return activityMap.remove(url);
    }

    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
