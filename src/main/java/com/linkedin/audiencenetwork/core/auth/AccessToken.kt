package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * An access token issued by the backend, valid for [expiresInSeconds] from [tokenRetrievalTimestamp] (epoch millis).
 */
@Serializable
data class AccessToken(
    val token: String,
    val expiresInSeconds: Long,
    val tokenRetrievalTimestamp: Long
) : DataModel {
    fun expirationTimeInMillis(): Long = tokenRetrievalTimestamp + expiresInSeconds * 1000

    fun hasExpired(timestampInMillis: Long): Boolean = timestampInMillis >= expirationTimeInMillis()
}
