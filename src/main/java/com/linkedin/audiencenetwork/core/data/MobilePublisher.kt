package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contains information about the publisher's mobile app
 *
 * @param appVersion version of the app
 * @param sdkVersion version of the SDK being used
 * @param bundleId unique string to identify the mobile app (e.g. ".com.example.app")
 */
@Serializable
data class MobilePublisher(
    @SerialName(APP_VERSION_KEY) val appVersion: String,
    @SerialName(SDK_VERSION_KEY) val sdkVersion: String,
    @SerialName(BUNDLE_ID_KEY) val bundleId: String
) : DataModel {

    companion object {
        const val APP_VERSION_KEY = "appVersion"
        const val BUNDLE_ID_KEY = "bundleId"
        const val SDK_VERSION_KEY = "sdkVersion"
    }
}
