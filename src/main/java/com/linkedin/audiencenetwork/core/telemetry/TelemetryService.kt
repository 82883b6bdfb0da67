package com.linkedin.audiencenetwork.core.telemetry

/**
 * Buffers [TelemetryEvent]s and sends them to the backend.
 */
interface TelemetryService {
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    fun forceSendEvents()

    fun shutdown()
}
