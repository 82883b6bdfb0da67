package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Handles unexpected exceptions. Can be used to decide if an exception should be thrown or caught. It is needed to
 * allow developers catch exceptions and avoid crashing the app in debug and developer builds of client apps using
 * the SDK
 */
interface LiUncaughtExceptionHandler {
    /**
     * Handles non-fatal exceptions.
     * It will throw [exception] in debug builds if [shouldHandle] returns false.
     * It will log a report stack trace, [message], and [exception] to whatever reporting mechanism the client
     * using the SDK set.
     *
     * @param tag Tag identifying the reporting component.
     * @param message Message useful for human readability.
     * @param exception An exception object to report, or null.
     */
    fun reportNonFatalAndThrowInDebug(
        tag: String,
        message: (() -> String)? = null,
        exception: Throwable? = null
    )

    /**
     * Checks if this exception should be handled, that is, if it should be throw in debug builds,
     * or if it should be consumed and just report to the reporting mechanism
     * (set by the client using the SDK).
     *
     * @param thread Thread where the exception happened
     * @param exception The exception caught
     * @return True if specific exception should be handled by printing the stack trace and
     * reporting the stack trace to the [LiUncaughtExceptionHandler] logging
     * mechanism. False if [exception] should be rethrown in debug builds.
     */
    fun shouldHandle(thread: Thread, exception: Throwable): Boolean
}
