package com.inmobi.media

import android.util.Log

/** An error event: its type and the exception it was built from. */
class C5(val type: String, val message: String, val stackTrace: String) {
    override fun toString(): String = "C5(type=$type, message=$message)\n$stackTrace"

    companion object {
        fun a(e: Throwable, type: String): C5 = C5(type, e.toString(), Log.getStackTraceString(e))
    }
}
