/*
 * Assembles the client description used by the LAN SDK. It combines the session UUID from the
 * authentication service, device details read from android.os.Build, and publisher details from
 * the injected app ID and version properties. getLanSdkClient composes the device and publisher
 * getters, and the JSON variant serializes that result with kotlinx.serialization. Each call
 * rebuilds the objects, since nothing is cached.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json

/**
 * Data provider class that provide 'lanSdk*' type of data models and their JSON format.
 */
internal class LanSdkDataProviderImpl(
    @SdkProperty("CLIENT_APPLICATION_ID")
    private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION")
    private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION")
    private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService,
) : LanSdkDataProvider {

    override fun getLanSdkClient(): LanSdkClient {
        return LanSdkClient(
            authenticationService.clientSessionUUID,
            getLanSdkDevice(),
            getLanSdkPublisher()
        )
    }

    override fun getLanSdkClientInJSONFormat(): String {
        return Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())
    }

    override fun getLanSdkDevice(): LanSdkDevice {
        val model = Build.MODEL
        val brand = Build.BRAND
        // If either Build field is the platform's Build.UNKNOWN placeholder, the whole device is
        // reported as "unknown".
        val device = if (model == Build.UNKNOWN || brand == Build.UNKNOWN) {
            "unknown"
        } else if (model.equals(brand, ignoreCase = true)) {
            // When model and brand match ignoring case, the model alone is used so the name is not
            // repeated; e.g. brand "google" with model "Google" gives "Google".
            model
        } else {
            // Otherwise the brand's first character is title-cased and placed before the model;
            // e.g. brand "samsung" with model "SM-G991B" gives "Samsung SM-G991B".
            val capitalizedBrand = brand.replaceFirstChar { it.titlecase() }
            "$capitalizedBrand $model"
        }
        // The OS version field is the numeric API level turned into a string, e.g. "34".
        return LanSdkDevice(
            Build.VERSION.SDK_INT.toString(),
            "ANDROID",
            "Android OS",
            device
        )
    }

    override fun getLanSdkPublisher(): LanSdkPublisher {
        return LanSdkPublisher(getMobilePublisher())
    }

    override fun getMobilePublisher(): MobilePublisher {
        // Keeps only the text before the first hyphen; e.g. "1.2.0-beta" becomes "1.2.0", and a
        // version without a hyphen is kept whole.
        val audienceNetworkSdkVersion = lanSdkVersion.split("-")[0]
        return MobilePublisher(
            clientVersion,
            audienceNetworkSdkVersion,
            clientAppId
        )
    }
}
