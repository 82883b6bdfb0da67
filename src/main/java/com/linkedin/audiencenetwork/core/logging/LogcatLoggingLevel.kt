package com.linkedin.audiencenetwork.core.logging

/**
 * Logging levels for Logcat output, ordered from least to most verbose, followed by DISABLED.
 */
enum class LogcatLoggingLevel {
    /**
     * DISABLED is last, giving it the highest ordinal of all the levels.
     */
    ERROR, WARN, INFO, DEBUG, DISABLED
}
