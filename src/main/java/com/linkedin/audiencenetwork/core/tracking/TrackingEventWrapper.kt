package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.KSerializer

/**
 * A tracking event with the serializer of its body and the information sent alongside it.
 */
data class TrackingEventWrapper<Event : TrackingEvent>(
    val eventBodySerializer: KSerializer<Event>,
    val eventBody: Event,
    val eventInfo: Map<String, String>
)
