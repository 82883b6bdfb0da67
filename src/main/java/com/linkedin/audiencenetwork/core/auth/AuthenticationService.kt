package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * Fetches, keeps and revokes the [AccessToken] of the current client session.
 */
interface AuthenticationService : Service {
    /**
     * The session between host app and SDK; a new one starts on revocation.
     */
    val clientSessionUUID: String

    suspend fun fetchAccessToken(): AccessToken?

    fun getAccessToken(): AccessToken?

    fun revokeAccessToken(): Boolean
}
