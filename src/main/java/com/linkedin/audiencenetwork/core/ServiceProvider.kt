package com.linkedin.audiencenetwork.core

import android.content.Context

import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers

/**
 * Setup contract for one service. The service can be read at any time, but it is not initialized
 * until an initialize call completes. In the full overload, clientId has no default and follows
 * defaulted parameters, so callers must pass it by name. The callback comes last, so it can be a
 * trailing lambda. The defaults disable logging, use no custom network service and start in demo
 * mode. The short overload supplies the default options.
 */
interface ServiceProvider<T : Service> {
    /**
     * Initialization status of this Service Provider.
     */
    val isInitialized: Boolean

    /**
     * Service that will be initialized with this call. It will not be initialized until [initialize] is called.
     */
    val service: T?

    /**
     * Initialize AudienceNetwork Service
     *
     * @param context: Required by the Audience Network SDK on initialization
     * @param clientVersion: Application client version.
     * @param clientApiKey: Application API key for authentication.
     * @param networkServiceImpl: Object that implements the [NetworkService] interface, or null.
     * @param defaultDispatcher: [CoroutineContext] for any general operation (CPU-bound ops, etc).
     * @param mainDispatcher: [CoroutineContext] for any operation on the UI thread.
     * @param ioDispatcher: [CoroutineContext] for any operation with IO resources.
     * @param clientLoggingLevel: [LogcatLoggingLevel] for the Audience Network SDK to use for client side logging.
     * @param isDemoMode: Whether we should initialize the AN SDK in Demo mode.
     * @param initializationCallback: Callback to be executed when the service has completed its initialization. This
     * callback should pass through whether the initialization of the service was successful.
     */
    fun initialize(
        context: Context,
        clientVersion: String,
        clientApiKey: String,
        networkServiceImpl: NetworkService? = null,
        defaultDispatcher: CoroutineContext = Dispatchers.Default,
        mainDispatcher: CoroutineContext = Dispatchers.Main,
        ioDispatcher: CoroutineContext = Dispatchers.IO,
        clientLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        isDemoMode: Boolean = true,
        clientId: String,
        initializationCallback: (succeeded: Boolean) -> Unit,
    )

    /**
     * Initialize AudienceNetwork SDK with default init configuration options.
     *
     * @param context: Required by the Audience Network SDK on initialization
     * @param clientVersion: Application client version.
     * @param clientApiKey: Application API key for authentication.
     * @param initializationCallback: Callback to be executed when the service has completed its initialization. This
     * callback should pass through whether the initialization of the service was successful.
     */
    fun initialize(
        context: Context,
        clientVersion: String,
        clientApiKey: String,
        initializationCallback: (succeeded: Boolean) -> Unit,
    )

    /**
     * Shutdown the ANService.
     *
     * @param context: the Android context
     * @param completion: the callback upon completing the shutdown
     */
    fun shutdown(context: Context, completion: (success: Boolean) -> Unit)
}
