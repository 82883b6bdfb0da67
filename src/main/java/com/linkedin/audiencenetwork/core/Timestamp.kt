package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel

import java.util.TimeZone

import kotlin.math.abs

import kotlinx.serialization.Serializable

/**
 * Model of a timestamp with timezone information
 *
 * @property timestampInMillis A timestamp with unit milliseconds since UTC epoch (Jan 1, 1970 0:00:00)
 * @property timeZone Timezone information in the form of a string. [TimeZone.getID()] can be used to provide this value
 * on the caller's timezone
 */
@Serializable
public data class Timestamp(val timestampInMillis: Long, val timeZone: String = TimeZone.getDefault().id) : DataModel {
    /**
     * Get the timestamp in milliseconds adjusted to the local time of [timeZone]
     */
    public fun toLocal(): Long {
        // An unrecognized ID resolves to GMT, which gives an offset of zero.
        val timeZone = TimeZone.getTimeZone(timeZone)
        // This offset includes daylight saving at that instant. For example, in America/New_York
        // in summer it is -14,400,000, so 1,000,000,000,000 becomes 999,985,600,000.
        val offset = timeZone.getOffset(timestampInMillis)
        return timestampInMillis + offset
    }

    /**
     * Get the absolute difference in milliseconds between two timestamps.
     */
    public fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp): Long {
        // The Long subtraction can overflow for extreme values, and then abs returns a wrong
        // result.
        return abs(timestampInMillis - anotherTimestamp.timestampInMillis)
    }

    /**
     * Functions below allow user-friendly comparison between Timestamps
     */
    public infix fun isLessThan(other: Timestamp): Boolean = timestampInMillis < other.timestampInMillis
    public infix fun isGreaterThan(other: Timestamp): Boolean = timestampInMillis > other.timestampInMillis
    public infix fun isLessThanOrEqualsTo(other: Timestamp): Boolean = timestampInMillis <= other.timestampInMillis

    public infix fun isGreaterThanOrEqualsTo(other: Timestamp): Boolean {
        return timestampInMillis >= other.timestampInMillis
    }

    /**
     * Keeps this timestamp's time zone. Only the instant moves.
     */
    public operator fun plus(millis: Long): Timestamp = Timestamp(timestampInMillis + millis, timeZone)
    public operator fun minus(millis: Long): Timestamp = Timestamp(timestampInMillis - millis, timeZone)
}
