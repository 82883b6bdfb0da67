/*
 * Lists the three distribution variants that telemetry events record.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class SdkVariant {
    LINKEDIN_FIRST_PARTY,
    THIRD_PARTY,
    CUSTOM
}
