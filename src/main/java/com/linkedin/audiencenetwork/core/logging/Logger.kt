package com.linkedin.audiencenetwork.core.logging

/**
 * Each method takes a tag plus an optional lazily built message and an optional throwable. Both
 * extras default to null; the two-argument form takes the message as a trailing lambda.
 */
interface Logger {

    /**
     * Controls what logs will show on Logcat
     */
    val logcatLoggingLevel: LogcatLoggingLevel

    /**
     * Logs an error
     *
     * @param tag the tag of the error to log
     */
    fun error(
        tag: String,
        text: (() -> String)? = null,
        throwable: Throwable? = null
    )

    fun error(tag: String, text: () -> String) = error(tag, text, null)

    /**
     * Logs a warning
     *
     * @param tag the tag of the warning to log
     */
    fun warn(
        tag: String,
        text: (() -> String)? = null,
        throwable: Throwable? = null
    )

    fun warn(tag: String, text: () -> String) = warn(tag, text, null)

    /**
     * Logs a debug message
     *
     * @param tag the tag of the debug to log
     */
    fun debug(
        tag: String,
        text: (() -> String)? = null,
        throwable: Throwable? = null
    )

    fun debug(tag: String, text: () -> String) = debug(tag, text, null)

    /**
     * Logs an info message
     *
     * @param tag the tag of the info to log
     */
    fun info(
        tag: String,
        text: (() -> String)? = null,
        throwable: Throwable? = null
    )

    fun info(tag: String, text: () -> String) = info(tag, text, null)
}
