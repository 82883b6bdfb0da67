/*
 * Turns a JSON object response into an AccessToken holding the token string, its lifetime in
 * seconds and the local time in milliseconds at which it was built. A missing or mistyped field
 * raises a JSONException, which is logged as a warning and yields null instead of propagating. The
 * JSON array, suspend and RestLi-encoding builders shown here all return null.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builder class to build AccessToken data model.
 */
internal open class AccessTokenBuilder(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val clock: Clock,
) : DataModelBuilder {
    override fun build(response: JSONObject): DataModel? {
        var data: AccessToken? = null
        try {
            val token = response.getString("token")
            val expiresInSeconds = response.getLong("expiresInSeconds")
            // The retrieval time comes from the injected clock at build time, not from the
            // response, and is kept in milliseconds while the lifetime stays in seconds.
            val tokenRetrievalTimestamp = clock.getCurrentTimestamp().timestampInMillis
            data = AccessToken(token, expiresInSeconds, tokenRetrievalTimestamp)
        } catch (je: JSONException) {
            logger.warn(
                TAG,
                { "Failed to map JSON element for response: $response while building 'AccessToken'" },
                je
            )
        }

        // Still null when either field could not be read, so callers must handle a null model.
        return data
    }

    override fun build(response: JSONArray): DataModel? {
        // Not implemented
        return null
    }

    override suspend fun build(): DataModel? {
        // Not implemented
        return null
    }

    override suspend fun buildWithRestLiEncoding(): String? {
        // Not implemented
        return null
    }

    companion object {
        private const val TAG = "AccessTokenBuilder"
    }
}
