package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The public interface of LinkedIn Audience Network SDK.
 */
object LinkedInAudienceNetwork {

    /**
     * The bidder token. It is null until the SDK is successfully initialized.
     */
    @Volatile
    var bidderToken: String? = null
        /**
         * Only initialize writes the token. Volatile makes the write from its background coroutine
         * visible to readers on other threads.
         */
        private set

    internal lateinit var defaultCoroutineContext: CoroutineContext
    private lateinit var ioCoroutineContext: CoroutineContext
    internal lateinit var mainCoroutineContext: CoroutineContext

    /**
     * A retriever of the current SDK version.
     */
    val version: String
        get() = CoreServiceProvider.version

    /**
     * A flag representing the current initialized status of the LANSDK.
     */
    val isInitialized: Boolean
        get() = CoreServiceProvider.isInitialized

    /**
     * Initialize the LinkedIn Audience Network SDK. It should be called as soon
     * as possible when the app is launched. Multiple calls of this method are
     * safe and will only be executed for the first time.
     *
     * @param appContext In Android, the [Context] of your MainActivity.
     * @param clientVersion [String] The version of your client. It is required by
     *     CoreService to initialize.
     * @param clientApiKey [String] The api key of your client. It is required by
     *     CoreService to initialize.
     * @param complete Completion handler that returns whether SDK is initialized.
     */
    fun initialize(appContext: Context, clientVersion: String, clientApiKey: String, complete: (Boolean) -> Unit) {
        // The short overload fixes logging to DISABLED, graceful crash handling to true and the
        // log prefix to "LanSdk".
        initialize(
            appContext,
            clientVersion,
            clientApiKey,
            null,
            Dispatchers.Default,
            Dispatchers.Main,
            Dispatchers.IO,
            LogcatLoggingLevel.DISABLED,
            true,
            "LanSdk",
            complete
        )
    }

    /**
     * Initialize the LinkedIn Audience Network SDK. It should be called as soon
     * as possible when the app is launched. Multiple calls of this method are
     * safe and will only be executed for the first time.
     *
     * @param appContext In Android, the [Context] of your MainActivity.
     * @param clientVersion [String] The version of your client. It is required by
     *     CoreService to initialize.
     * @param clientApiKey [String] The api key of your client. It is required by
     *     CoreService to initialize.
     * @param service [NetworkService] Optional parameter to inject your own implementation
     *     of the NetworkService.
     * @param defaultCoroutineContext [CoroutineContext] Optional parameter used for
     *     injecting a coroutine context instead of the Dispatchers.Default.
     * @param mainCoroutineContext [CoroutineContext] Optional parameter used for
     *     injecting a coroutine context instead of the Dispatchers.Main.
     * @param ioCoroutineContext [CoroutineContext] Optional parameter used for
     *     injecting a coroutine context instead of the Dispatchers.IO.
     * @param logcatLoggingLevel [LogcatLoggingLevel] Optional parameter to specify the logging
     *     output to the logcat.
     * @param handleSdkCrashesGracefully [Boolean] Optional parameter to specify if the SDK
     *     should catch its own exception.
     * @param prefixTag [String] Parameter used as string prefix to filter the logs in
     *     logcat.
     * @param complete Completion handler that returns whether SDK is initialized.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        service: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // The contexts are stored before launching because fetchBidderToken and
        // initializeForShutdown read them. A repeat call still overwrites them even though
        // initialization is skipped.
        this.defaultCoroutineContext = defaultCoroutineContext
        this.ioCoroutineContext = ioCoroutineContext
        this.mainCoroutineContext = mainCoroutineContext

        CoroutineScope(defaultCoroutineContext).launch {
            // On a repeat call the core is not touched again, but the caller still gets true on
            // the main context.
            if (isInitialized) {
                logger?.info(TAG, { "initialize(): Already initialized!" })
                withContext(mainCoroutineContext) {
                    complete(true)
                }
                return@launch
            }

            // The callback-based core initialization is bridged into this coroutine. Resuming on a
            // fresh coroutine keeps the core callback from running the rest of this block on its
            // own thread.
            val isInitialized = suspendCancellableCoroutine { continuation ->
                CoreServiceProvider.initialize(
                    appContext,
                    clientVersion,
                    clientApiKey,
                    service,
                    defaultCoroutineContext,
                    mainCoroutineContext,
                    ioCoroutineContext,
                    logcatLoggingLevel,
                    handleSdkCrashesGracefully,
                    prefixTag
                ) { isCompleted ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        // A continuation may be resumed only once and not after cancellation, so
                        // resuming is skipped once it is no longer active.
                        if (continuation.isActive) {
                            continuation.resume(isCompleted)
                        }
                    }
                }
            }
            if (!isInitialized) {
                logger?.warn(TAG, { "initialize(): Failed (reason: 'isLANSDKInitialized' is false)" })
            } else {
                // The token is written only after a successful initialization. A failed attempt
                // leaves any earlier value in place.
                bidderToken = fetchBidderToken()
                logger?.info(TAG, { "initialize(): Success!" })
            }
            // Both outcomes report on mainCoroutineContext, so the completion handler always runs
            // there.
            withContext(mainCoroutineContext) {
                complete(isInitialized)
            }
        }
    }

    /**
     * Fetches the bidder token from the core service on the default coroutine
     * context. Returns null when the core service is not available.
     */
    internal suspend fun fetchBidderToken(): String? =
        withContext(defaultCoroutineContext) {
            // A missing core service yields a null token instead of an exception.
            val coreService = CoreServiceProvider.service ?: run {
                logger?.warn(TAG, { "getBidderToken(): CoreService is not available!" })
                return@withContext null
            }
            coreService.fetchBidderToken()
        }

    internal val logger: Logger?
        get() = CoreServiceProvider.component?.logcatLogger()

    private const val TAG = "LinkedInAudienceNetwork"

    internal suspend fun initializeForShutdown(context: Context): Boolean = suspendCancellableCoroutine { continuation ->
        if (isInitialized) {
            ServiceUtils.initializeForShutdown(context, false)
            if (continuation.isActive) {
                continuation.resume(true)
            }
        } else {
            // When the SDK is not yet up, the shutdown flag is raised around a placeholder
            // initialization. The flag is lowered again after completion, whether or not that
            // initialization succeeded.
            ServiceUtils.initializeForShutdown(context, true)
            // This overload stores Dispatchers.Default, Main and IO as the contexts, replacing any
            // set earlier.
            initialize(
                context,
                "fakeClientVersion",
                "fakeClientApiKey"
            ) { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    ServiceUtils.initializeForShutdown(context, false)
                    if (continuation.isActive) {
                        continuation.resume(isInitialized)
                    }
                }
            }
        }
    }

    /**
     * Shuts down the Sdk. After this call, the Sdk will be unusable
     * until it is re-initialized. If the provided completion lambda
     * is called with `false`, then the shutdown did not succeed.
     *
     * @param appContext The [Context] of your MainActivity.
     * @param complete Completion handler that returns whether the SDK shutdown
     *     procedure was successful.
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Make sure the coroutine contexts are set even if initialize() was never called.
        if (!this::defaultCoroutineContext.isInitialized) {
            // Only these two contexts are needed before initializeForShutdown runs. The IO context
            // is set by initialize if it turns out to be required.
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!this::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info(TAG, { "shutdown() called" })
            val isInitializedForShutdown = initializeForShutdown(appContext)
            logger?.info(TAG, { "shutdown() > isInitializedForShutdown? $isInitializedForShutdown" })
            // If the SDK could not be brought up, the core shutdown is never called and false is
            // reported on the main context.
            if (!isInitializedForShutdown) {
                withContext(mainCoroutineContext) {
                    complete(false)
                }
            } else {
                // On success the caller's handler is passed straight to the core shutdown, which
                // decides when and where it is invoked.
                CoreServiceProvider.shutdown(appContext, complete)
            }
        }
    }
}
