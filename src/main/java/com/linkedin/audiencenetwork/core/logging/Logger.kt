package com.linkedin.audiencenetwork.core.logging

/**
 * Each method takes a fixed message plus an optional lazily built message and an optional
 * throwable. Both extras default to null, so callers may pass only the message.
 */
interface Logger {

    /**
     * Controls what logs will show on Logcat
     */
    val logcatLoggingLevel: LogcatLoggingLevel

    /**
     * Logs an error
     *
     * @param message the message of the error to log
     */
    fun error(
        message: String,
        lazyMessage: (() -> String)? = null,
        throwable: Throwable? = null
    )

    /**
     * Logs a warning
     *
     * @param message the message of the warning to log
     */
    fun warn(
        message: String,
        lazyMessage: (() -> String)? = null,
        throwable: Throwable? = null
    )

    /**
     * Logs a debug message
     *
     * @param message the message of the debug to log
     */
    fun debug(
        message: String,
        lazyMessage: (() -> String)? = null,
        throwable: Throwable? = null
    )

    /**
     * Logs an info message
     *
     * @param message the message of the info to log
     */
    fun info(
        message: String,
        lazyMessage: (() -> String)? = null,
        throwable: Throwable? = null
    )
}
