package com.linkedin.audiencenetwork.core.tracking

/**
 * Marker of an event body sent through the [TrackingService].
 */
interface TrackingEvent
