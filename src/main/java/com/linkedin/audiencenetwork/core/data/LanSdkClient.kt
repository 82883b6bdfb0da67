package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The SDK client as the backend sees it: its session, device and publisher.
 */
@Serializable
data class LanSdkClient(
    val clientSessionUUID: String,
    val device: LanSdkDevice,
    val publisher: LanSdkPublisher
)
