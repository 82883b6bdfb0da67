/*
 * Defines a serializable telemetry record whose time field is serialized under the name timestamp.
 */
package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The buildType and variant defaults read mutable TelemetryEventConstants values at construction,
 * so changing them affects only later events.
 */
@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    @SerialName("timestamp")
    val timestampInMillis: Long,
    val description: String? = null,
    val buildType: SdkBuildType = TelemetryEventConstants.sdkBuildType,
    val variant: SdkVariant = TelemetryEventConstants.sdkVariant
)
