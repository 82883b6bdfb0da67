package com.inmobi.media

import android.util.Log

/** Reports error events; with no event server to send to, it logs them. */
class Y5 {
    fun a(event: C5) {
        Log.e("Y5", "error event: $event")
    }

    companion object {
        @JvmField
        val d = Y5()
    }
}
