/*
 * Gets an access token from the server, keeps it in memory and in the network service's cache, and
 * keeps a session UUID saved in the key-value store. initialize runs on the IO context under the
 * shared mutex. It either marks the service ready for the shutdown case, or restores or creates
 * the session UUID and then awaits fetchAccessToken. It reports the outcome on the main context.
 * getAccessToken reads memory first and then the cache, and isInitialized is derived from that
 * token. revokeAccessToken and shutdown drop the token and rotate the UUID.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import dagger.Lazy

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/** [AuthenticationService]'s implementation that fetches, stores in memory and caches the AccessToken. */
internal class AuthenticationServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    private val networkService: NetworkService,
    private val accessTokenBuilder: AccessTokenBuilder,
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>,
    private val telemetryService: TelemetryService,
    private val clock: Clock
) : AuthenticationService {

    /**
     * Set by initialize and cleared by shutdown, and marked volatile so writes from IO threads are
     * seen by other threads. isInitialized does not read this flag; it checks the token instead.
     */
    @Volatile private var isAuthenticationServiceInitialized: Boolean = false

    /** In-memory cache of the [AccessToken]. */
    private var accessTokenInMemory: AccessToken? = null

    /**
     * An instance of [UUID] that represents the session between host app and Audience Network SDK.
     *
     * A new [clientSessionUUID] is generated on Audience Network SDK revocation.
     * The [clientSessionUUID] has to be the same when application gets restarted, thus [clientSessionUUID] needs
     * to be persisted in storage.
     */
    @Suppress("VariableNaming")
    override var clientSessionUUID: String = String()
        /**
         * Only refreshClientSessionUUID and the restore step in initialize assign this value.
         */
        private set

    /**
     * Gives the session a new random UUID and saves it so that the same value can be restored by
     * initialize after an app restart.
     */
    private fun refreshClientSessionUUID() {
        clientSessionUUID = UUID.randomUUID().toString()

        // The save runs in a separate coroutine, so the field changes at once and this method
        // returns before the store write finishes.
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put(CLIENT_SESSION_UUID, clientSessionUUID)
        }
    }

    /**
     * Switches to the IO context, builds a POST to the token endpoint, and suspends until the
     * network callback resumes. The result is the token on success, or null on a null body or a
     * failure. A success also fills the in-memory field and the cache.
     */
    override suspend fun fetchAccessToken(): AccessToken? {
        return withContext(ioCoroutineContext) {
            val httpRequest = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                path = "/lanSdkAccessTokens",
                headers = mapOf(ACTION_HTTP_HEADER to ACTION_VALUE),
                contentType = "text/plain",
                accept = "application/json",
                parameters = mapOf(
                    "action" to "create"
                ),
                bodyParameters = mapOf(
                    "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                    "clientSecret" to clientApiKey
                ),
                uncaughtExceptionHandler = liUncaughtExceptionHandler,
                shouldUseCache = true
            )

            // Bridges the callback-based network call into a suspension. Every branch below
            // resumes only while the continuation is still active, so a cancelled caller is not
            // resumed.
            suspendCancellableCoroutine { continuation: CancellableContinuation<AccessToken?> ->
                networkService.execute(
                    httpRequest,
                    object : HttpResponseListener<JSONObject> {
                        override fun onSuccess(response: HttpResponse<JSONObject>) {
                            logger.debug(TAG, { "onSuccess(response: $response)" })

                            // A null body goes to the run branch. A body with no "value" object
                            // makes getJSONObject throw instead, so that case never reaches the
                            // null branch.
                            response.body?.let { body ->
                                val accessTokenInJSONFormat = body.getJSONObject(VALUE_FIELD)
                                // The cast throws if the builder returns anything other than an
                                // AccessToken.
                                val accessToken = accessTokenBuilder.build(accessTokenInJSONFormat) as AccessToken
                                accessTokenInMemory = accessToken
                                // The cache entry expires at the token's own expiration time, so
                                // getAccessToken's cache fallback stops serving it after that
                                // point.
                                networkService.putDataModelInCache(
                                    key = ACCESS_TOKEN_CACHE_KEY,
                                    serializer = AccessToken.serializer(),
                                    dataModel = accessToken,
                                    expiryTimestampInMillis = accessToken.expirationTimeInMillis()
                                )

                                if (continuation.isActive) {
                                    continuation.resume(accessToken)
                                }
                            } ?: run {
                                // A success response with an empty body is reported as a critical
                                // fetch failure and yields null.
                                telemetryService.reportEvent(
                                    TelemetryEvent(
                                        type = TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                        severity = TelemetryEventSeverity.CRITICAL,
                                        timestampInMillis = clock.getCurrentTimestamp().timestampInMillis,
                                        description = "Failed to fetch 'AccessToken' from server; " +
                                            "reason: Response body is null"
                                    )
                                )

                                if (continuation.isActive) {
                                    continuation.resume(null)
                                }
                            }
                        }

                        // A network or HTTP failure is reported with its reason and status code
                        // and resumes with null, so initialize records that it is not initialized.
                        override fun onFailure(reason: String, httpStatusCode: Int) {
                            telemetryService.reportEvent(
                                TelemetryEvent(
                                    type = TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                    severity = TelemetryEventSeverity.CRITICAL,
                                    timestampInMillis = clock.getCurrentTimestamp().timestampInMillis,
                                    description = "Failed to fetch 'AccessToken' from server; " +
                                        "reason: $reason, " +
                                        "httpStatusCode: $httpStatusCode"
                                )
                            )

                            if (continuation.isActive) {
                                continuation.resume(null)
                            }
                        }
                    },
                    JSONObject::class.java
                )
            }
        }
    }

    /**
     * Checks memory first, then the network cache. A cache hit is not copied into the in-memory
     * field, so later calls read the cache again until a fetch sets it.
     */
    override fun getAccessToken(): AccessToken? {
        return accessTokenInMemory ?: networkService.getCachedDataModel(
            key = ACCESS_TOKEN_CACHE_KEY,
            serializer = AccessToken.serializer()
        )
            ?: run {
                // A warning is reported only when both memory and cache have no token.
                telemetryService.reportEvent(
                    TelemetryEvent(
                        type = TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                        severity = TelemetryEventSeverity.WARNING,
                        timestampInMillis = clock.getCurrentTimestamp().timestampInMillis,
                        description = "Couldn't read 'AccessToken' from network cache"
                    )
                )

                null
            }
    }

    /**
     * Runs on the IO context and returns at once. The result arrives through complete, which is
     * always called, on the main context, even when the service was already initialized.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "initialize() called" })

            // The shared mutex makes concurrent initialize calls run one after another, so only
            // the first one does the work while the flag stays set.
            mutex.withLock {
                if (isAuthenticationServiceInitialized) {
                    logger.debug(TAG, { "Already initialized!" })
                } else {
                    // Stays empty unless the shutdown case runs, and is used only in the debug
                    // log.
                    var initializeScenario = ""

                    // In the shutdown case the service is marked initialized without touching the
                    // session UUID or fetching a token.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        isAuthenticationServiceInitialized = true
                        initializeScenario = "for_shutdown"
                    } else {
                        // Restores the saved UUID so it survives restarts. A missing or empty
                        // value means none has been saved yet.
                        val storedClientSessionUUID = keyValueStore.getString(CLIENT_SESSION_UUID)
                        // If storedClientSessionUUID is empty, it means that this is the 1st time initialize() is
                        // being called in current session; create a new clientSessionUUID instance
                        if (storedClientSessionUUID.isNullOrEmpty()) {
                            refreshClientSessionUUID()
                        } else {
                            clientSessionUUID = storedClientSessionUUID
                        }

                        // The flag becomes true only if a token was returned. After a failed fetch
                        // it stays false, so the next initialize call tries again.
                        isAuthenticationServiceInitialized = (fetchAccessToken() != null)
                    }

                    logger.debug(TAG, {
                        "initialize($initializeScenario) success? $isAuthenticationServiceInitialized"
                    })
                }

                // The callback is called while the mutex is still held, so the next initialize
                // waits until this callback returns.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            }
        }
    }

    /**
     * Reports readiness from the token alone, not from the flag. A missing token or one whose
     * expiry has passed gives false even after a successful initialize.
     */
    override fun isInitialized(): Boolean {
        val accessToken = getAccessToken()

        // Initialized only while a non-expired AccessToken is available
        return accessToken != null && !accessToken.hasExpired(timestampInMillis = clock.getCurrentTimestamp().timestampInMillis)
    }

    /**
     * Rotates and saves a new session UUID, drops the in-memory token, and returns whatever the
     * network service reports for removing the cached token.
     */
    override fun revokeAccessToken(): Boolean {
        refreshClientSessionUUID()

        accessTokenInMemory = null

        return networkService.removeDataFromCache(ACCESS_TOKEN_CACHE_KEY)
    }

    /**
     * Runs asynchronously without the mutex. It clears the flag so the next initialize takes the
     * full path again, then revokes the token and session.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.info(TAG, { "shutdown() called" })

            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }

    companion object {
        /**
         * This Rest.li method header, together with the action=create query parameter, makes the
         * POST a create action.
         */
        private const val ACTION_HTTP_HEADER = "X-RestLi-Method"
        private const val ACTION_VALUE = "action"
        /**
         * The response field that holds the token JSON.
         */
        private const val VALUE_FIELD = "value"
        /**
         * Key-value store key for the saved session UUID.
         */
        private const val CLIENT_SESSION_UUID = "CLIENT_SESSION_UUID"
        /**
         * Network cache key under which the token is stored, read and removed.
         */
        private const val ACCESS_TOKEN_CACHE_KEY = "x-li-access-token"
        private const val TAG = "AuthenticationServiceImpl"
    }
}
