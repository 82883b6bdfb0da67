/*
 * Thin wrappers over android.util.Log that prefix each tag, so logDebug("CustomEventUtils", m)
 * writes m at debug level under the tag "EventReport-CustomEventUtils".
 */
package com.torretor.report.utils

import android.util.Log

object LogEx {
    
    private const val TAG_PREFIX = "EventReport"
    
    fun logDebug(tag: String, message: String) {
        Log.d("$TAG_PREFIX-$tag", message)
    }
    
    fun logInfo(tag: String, message: String) {
        Log.i("$TAG_PREFIX-$tag", message)
    }
    
    fun logWarning(tag: String, message: String) {
        Log.w("$TAG_PREFIX-$tag", message)
    }
    
    fun logError(tag: String, message: String) {
        Log.e("$TAG_PREFIX-$tag", message)
    }
}
