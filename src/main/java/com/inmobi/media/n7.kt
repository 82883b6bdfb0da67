package com.inmobi.media

import android.util.Log

/** Logs to Logcat; level 1 is an error, 2 a debug message, anything else verbose. */
object n7 {
    fun a(level: Int, tag: String, message: String) {
        when (level) {
            1 -> Log.e(tag, message)
            2 -> Log.d(tag, message)
            else -> Log.v(tag, message)
        }
    }
}
