/*
 * Holds the host's application and main activity in static fields and runs work on the main
 * thread. Both getters return null until the matching setter has been called.
 */
package com.lornevan.h5sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GlobalUtil {
    private static Application gApplication;
    private static Activity gMainActivity;

    public static Context getAppContext() {
        if (gApplication == null)
            return null;
        return gApplication.getApplicationContext();
    }

    public static Application getApplication() {
        return gApplication;
    }

    public static Activity getMainActivity() {
        return gMainActivity;
    }

    public static void setApplication(Application app) {
        gApplication = app;
    }

    public static void setMainActivity(Activity activity) {
        gMainActivity = activity;
    }

    public static void uiRun(Runnable runnable, long delay) {
        if (runnable == null) return;
        // 主线程且 delay <= 0 时立即执行
        if (Looper.myLooper() == Looper.getMainLooper() && delay <= 0) {
            runnable.run();
        } else {
            // Off the main thread, even a delay of 0 is posted to the main looper, so the runnable
            // runs later rather than before uiRun returns.
            new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
        }
    }

}
