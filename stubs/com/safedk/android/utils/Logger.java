// Stand-in for the logger of a monitoring SDK (com.safedk.android.utils.Logger), which is not
// available here: only the member the files call, writing each message to Logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
