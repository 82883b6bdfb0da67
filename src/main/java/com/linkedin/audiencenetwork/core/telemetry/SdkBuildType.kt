/*
 * Names the two build types a telemetry event can be tagged with.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class SdkBuildType {
    DEVELOPMENT,
    PRODUCTION
}
