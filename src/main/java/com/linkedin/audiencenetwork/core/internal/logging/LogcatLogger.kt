/*
 * Sends SDK log calls to Android's Logcat and drops any whose level is above the configured one.
 * Each public level method goes through one private log routine. That routine checks the level
 * first, then builds the prefixed tag, and only then evaluates the message lambda.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.util.Log
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * [Logger] writing to Logcat. A message shows only when its level is at or below [logcatLoggingLevel]
 * (ERROR < WARN < INFO < DEBUG); DISABLED shows nothing. Tags are prefixed with [prefixTag].
 */
internal class LogcatLogger(
    override val logcatLoggingLevel: LogcatLoggingLevel,
    @SdkProperty("PREFIX_TAG") private val prefixTag: String
) : Logger {

    /**
     * Example with INFO configured: ERROR, WARN and INFO pass, but DEBUG is dropped because it
     * comes after INFO in the order given above.
     */
    private fun isLoggable(level: LogcatLoggingLevel) =
        logcatLoggingLevel != LogcatLoggingLevel.DISABLED && level.ordinal <= logcatLoggingLevel.ordinal

    private fun log(level: LogcatLoggingLevel, tag: String, text: (() -> String)?, throwable: Throwable?) {
        if (!isLoggable(level)) return
        // With a prefix of "LanSdk" and a tag of "Core", the Logcat tag becomes "LanSdk-Core".
        val prefixedTag = "$prefixTag-$tag"
        // The lambda runs only after the level check, so filtered messages are never built; a null
        // lambda logs an empty message.
        val message = text?.invoke().orEmpty()
        when (level) {
            LogcatLoggingLevel.ERROR -> Log.e(prefixedTag, message, throwable)
            LogcatLoggingLevel.WARN -> Log.w(prefixedTag, message, throwable)
            LogcatLoggingLevel.INFO -> Log.i(prefixedTag, message, throwable)
            else -> Log.d(prefixedTag, message, throwable)
        }
    }

    override fun error(tag: String, text: (() -> String)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.ERROR, tag, text, throwable)

    override fun warn(tag: String, text: (() -> String)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.WARN, tag, text, throwable)

    override fun debug(tag: String, text: (() -> String)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.DEBUG, tag, text, throwable)

    override fun info(tag: String, text: (() -> String)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.INFO, tag, text, throwable)
}
