/*
 * Wraps a MobilePublisher as a serializable DataModel, stored under the "mobilePublisher" key.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanSdkPublisher(@SerialName(MOBILE_PUBLISHER_KEY) val mobilePublisher: MobilePublisher) :
    DataModel {
    companion object {
        /**
         * Changing this value renames the serialized field, so existing payloads would stop
         * matching.
         */
        const val MOBILE_PUBLISHER_KEY = "mobilePublisher"
    }
}
