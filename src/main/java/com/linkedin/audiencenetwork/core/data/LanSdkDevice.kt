package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The device the SDK runs on.
 */
@Serializable
data class LanSdkDevice(
    val osVersion: String,
    val osType: String,
    val osName: String,
    val deviceModel: String
)
