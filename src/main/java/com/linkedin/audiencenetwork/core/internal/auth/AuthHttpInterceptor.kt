/*
 * Attaches a bearer access token to outgoing HTTP requests and reacts to unauthorized responses.
 * On the request side it reads the cached token from the lazily resolved authentication service.
 * With no token, it launches a background fetch on the IO context and rejects the request with a
 * message asking for a retry. On the response side, a 401 status revokes the current token and
 * launches a fresh fetch. Neither path waits for the fetch to finish.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Http Interceptor to inject and revoke access tokens to existing http requests
 */
internal class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {
    /**
     * Returning true sends every request through the token check in intercept.
     */
    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        return true
    }

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().getAccessToken()
        // The token value itself is not logged; the message shows "***" when a token exists and
        // null otherwise.
        logger.debug(TAG, { "Intercepting network request: ${httpRequest.url} to add accessToken: ${accessToken?.let { "***" }}" })
        if (accessToken != null) {
            // The header is written into the request's own headers map, so the request passed in
            // is changed in place.
            httpRequest.headers["Authorization"] = "Bearer ${accessToken.token}"
            logger.debug(TAG, { "httpRequest: $httpRequest" })
            return HttpInterceptResult(true, null)
        } else {
            // Since AccessToken is null at this moment, trigger an async request to fetch an AccessToken
            CoroutineScope(ioCoroutineContext).launch {
                // Each call launches its own fetch in a new scope whose job is not kept, so
                // intercept returns at once without a token.
                authenticationService.get().fetchAccessToken()
            }
            // False marks the request as not cleared to proceed, and the message tells the caller
            // to retry later.
            return HttpInterceptResult(
                false,
                "Failed to fetch 'AccessToken' from cache. " +
                    "Triggered the request to fetch 'AccessToken' from server, so retry this network request again after some time."
            )
        }
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        if (httpResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // If the response is an Unauthorized error, trigger token fetching async
            logger.debug(TAG, { "Intercepting network response: $httpResponse to revoke accessToken" })
            // Revoking runs synchronously before the fetch is launched, so requests made before
            // the new token arrives take the no-token path above.
            authenticationService.get().revokeAccessToken()
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }

    companion object {
        private const val TAG = "AuthHttpInterceptor"
    }
}
