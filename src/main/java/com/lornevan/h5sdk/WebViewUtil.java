/*
 * Decides where a URL coming from web content opens. http and https links stay with the caller's
 * WebView. Other schemes, and every URL given to openBrowser, go to the system through an
 * ACTION_VIEW intent started as a new task.
 */
package com.lornevan.h5sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebViewUtil {

    /**
     * 网页自己能加载的链接（http/https）返回 false；其他协议交给系统打开并返回 true
     */
    public static boolean openIntent(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL without a scheme gives null here, fails both checks and is handed to the system;
        // if no app takes it, startActivity throws to the caller, unlike in openBrowser.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
