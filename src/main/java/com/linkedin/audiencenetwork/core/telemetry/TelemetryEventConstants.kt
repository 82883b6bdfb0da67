package com.linkedin.audiencenetwork.core.telemetry

/**
 * Collection of static event constants
 */
internal object TelemetryEventConstants {
    /**
     * These are mutable, so a change affects only events constructed afterwards.
     */
    var sdkBuildType: SdkBuildType = SdkBuildType.PRODUCTION

    var sdkVariant: SdkVariant = SdkVariant.THIRD_PARTY
}
