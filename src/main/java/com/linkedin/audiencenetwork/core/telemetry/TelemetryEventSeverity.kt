/*
 * Lists the three severity levels a telemetry event can carry.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventSeverity {
    INFO,
    WARNING,
    CRITICAL
}
