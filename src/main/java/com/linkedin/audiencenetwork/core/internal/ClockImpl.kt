/*
 * Pairs the wall-clock time in epoch milliseconds with the ID of the device's current default time
 * zone.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp
import java.util.TimeZone

internal class ClockImpl : Clock {
    override fun getCurrentTimestamp() = Timestamp(
        timestampInMillis = System.currentTimeMillis(),
        timeZone = TimeZone.getDefault().id
    )
}
