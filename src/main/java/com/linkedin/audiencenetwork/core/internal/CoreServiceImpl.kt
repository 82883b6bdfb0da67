/*
 * Shares one system network callback among many listeners and tracks whether the core service is
 * started. initialize and shutdown run on coroutines under the injected mutex, where they flip the
 * initialized flag and register or drop the system callback. addNetworkCallback registers the
 * system callback when the first listener joins, and removeNetworkCallback unregisters it when the
 * set empties. The system callback fans each event out to every listener in networkCallbackUsers.
 * Registration tries the default-network callback first and falls back to a Wi-Fi-only request,
 * while fetchBidderToken builds a token on the IO context and reports it through telemetry.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import java.util.Collections

/**
 * The default context runs initialize and shutdown, the IO context runs the token fetch, and the
 * main context receives the initialize completion callback.
 */
internal class CoreServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {

    /**
     * Listeners that receive forwarded network events; as a set, adding the same callback twice
     * keeps one entry and leaves the size unchanged.
     */
    private val networkCallbackUsers =
        Collections.synchronizedSet(mutableSetOf<NetworkCallback>())
    /**
     * The one callback registered with ConnectivityManager, or null when none is registered;
     * registerNetworkCallback sets it and unregisterNetworkCallback clears it.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Held so that shutdown can unregister it from the application context.
     */
    private var appComponentCallback: AppComponentCallback? = null

    // Access to this variable is synchronized with mutex
    @Volatile
    internal var isCoreServiceInitialized = false

    @SuppressLint("MissingPermission")
    override fun initialize(complete: (success: Boolean) -> Unit) {
        logger.debug(TAG) { "initialize() called" }
        // The work is launched on a new scope, so initialize returns at once and reports its
        // result only through complete.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG) { "initialize() called" }
            mutex.withLock {
                // A repeated call does no registration but still reaches complete below with true.
                if (isCoreServiceInitialized) {
                    logger.debug(TAG) { "Already initialized!" }
                } else {
                    var scenario = ""
                    // Do not register network callback when initializing only for shutdown of
                    // CoreService.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        scenario = "for_shutdown"
                    } else {
                        registerNetworkCallback()
                    }
                    isCoreServiceInitialized = true
                    logger.debug(TAG) { "initialize($scenario) success? $isCoreServiceInitialized" }
                }
                // complete runs on the main context while the mutex is still held, so a concurrent
                // shutdown waits until the caller has been told the result.
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Each call replaces the stored reference, so shutdown unregisters only the callback from
        // the most recent call.
        appComponentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        appContext.applicationContext.registerComponentCallbacks(appComponentCallback)
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG) { "addNetworkCallback(callback: $callback) called" }
        networkCallbackUsers.add(callback)
        // A size of exactly one means this is the first listener, so the shared system callback is
        // registered now; later listeners reuse it, and registerNetworkCallback returns early
        // anyway if one exists.
        if (networkCallbackUsers.size == 1) {
            registerNetworkCallback()
        }
    }

    override fun isInitialized(): Boolean {
        return isCoreServiceInitialized
    }

    override suspend fun fetchBidderToken(): String {
        // A new BidderTokenProvider is built on every call, so nothing from earlier fetches is
        // cached here.
        return withContext(ioCoroutineContext) {
            val bidderToken = BidderTokenProvider(logger, appContext, ioCoroutineContext)
                .fetchBase64EncodedBidderToken()
            // If no component is available, the telemetry report is skipped and the token is still
            // returned.
            val telemetryService = CoreServiceProvider.component?.telemetryService()
            val telemetryEvent = TelemetryEvent(
                type = TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                severity = TelemetryEventSeverity.INFO,
                timestampInMillis = System.currentTimeMillis(),
                description = "Successfully generated Base64 encoded bidder token: $bidderToken"
            )
            telemetryService?.reportEvent(telemetryEvent, true)
            bidderToken
        }
    }

    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG) { "removeNetworkCallback(callback: $callback) called" }
        networkCallbackUsers.remove(callback)
        // Once the last listener is gone, the system callback is dropped; removing an unknown
        // callback while the set is empty also triggers this.
        if (networkCallbackUsers.isEmpty()) {
            unregisterNetworkCallback()
        }
    }

    override fun shutdown() {
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG) { "shutdown() called" }
            // Taking the same mutex as initialize keeps a shutdown from interleaving with an
            // initialize in progress.
            mutex.withLock {
                isCoreServiceInitialized = false
                // Listeners are cleared before unregistering, so no forwarded event reaches a
                // listener after shutdown.
                networkCallbackUsers.clear()
                unregisterNetworkCallback()
                appComponentCallback?.let {
                    appContext.applicationContext.unregisterComponentCallbacks(it)
                }
            }
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private fun registerNetworkCallback() {
        logger.debug(TAG) { "registerNetworkCallback() called" }

        // One system registration at a time: a callback already registered is kept, so it can
        // still be unregistered.
        if (networkCallback != null) return

        // Comparing with true treats both false and null from the helper as not granted, and then
        // no system callback is created.
        if (capabilitiesHelper.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE) != true) {
            logger.debug(TAG) {
                "Missing permission '${Manifest.permission.ACCESS_NETWORK_STATE}', returning..."
            }
            return
        }

        // Each override calls super, logs, then forwards the same arguments to every listener.
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                logger.debug(TAG) { "NetworkCallback#onAvailable(network: $network) called" }

                // Iterating a synchronized set is not atomic, so the loop locks on the set itself
                // to keep add and remove from changing it during the walk.
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onAvailable(network) }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)

                logger.debug(TAG) {
                    "NetworkCallback#onBlockedStatusChanged(network: $network, blocked: $blocked) " +
                        "called"
                }

                // Blocked-status events are forwarded only on API 29 and above, so listeners on
                // older releases never receive them through this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { it.onBlockedStatusChanged(network, blocked) }
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)

                logger.debug(TAG) {
                    "NetworkCallback#onCapabilitiesChanged(network: $network, " +
                        "networkCapabilities: $networkCapabilities) called"
                }

                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onCapabilitiesChanged(network, networkCapabilities) }
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                super.onLinkPropertiesChanged(network, linkProperties)

                logger.debug(TAG) {
                    "NetworkCallback#onLinkPropertiesChanged(network: $network, linkProperties: " +
                        "$linkProperties) called"
                }

                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onLinkPropertiesChanged(network, linkProperties) }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)

                logger.debug(TAG) {
                    "NetworkCallback#onLosing(network: $network, maxMsToLive: $maxMsToLive) called"
                }

                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onLosing(network, maxMsToLive) }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                logger.debug(TAG) { "NetworkCallback#onLost(network: $network) called" }

                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onLost(network) }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()

                logger.debug(TAG) { "NetworkCallback#onUnavailable() called" }

                // onUnavailable is forwarded only on API 26 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { it.onUnavailable() }
                    }
                }
            }
        }

        // The default-network registration reports false only when it throws, and in that case the
        // Wi-Fi request below is tried instead.
        if (registerNetworkCallbackForApi24Plus()) {
            return
        }

        registerNetworkCallbackForApi21Plus()
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private fun registerNetworkCallbackForApi21Plus() {
        try {
            networkCallback?.let {
                // The request asks only for Wi-Fi transport, so in this fallback listeners hear
                // about Wi-Fi networks and not other transports.
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build(),
                    it
                )
            }
        } catch (ex: Exception) {
            // A failure is logged and swallowed; networkCallback stays set, so a later
            // registerNetworkCallback returns early without retrying.
            logger.warn(
                TAG,
                { "Exception when calling 'connectivityManager.registerNetworkCallback'" },
                ex
            )
        }
    }

    /**
     * @return true on success
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        try {
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                // This return exits the whole function from inside let, so reaching the final
                // false means registration threw.
                return true
            }
        } catch (ex: SecurityException) {
            // Due to Android 11 bug, we get SecurityException. Ignore this exception.
            logger.warn(
                TAG,
                {
                    "Android 11 Security exception bug when calling " +
                        "'connectivityManager.registerDefaultNetworkCallback'"
                },
                ex
            )
        } catch (ex: Exception) {
            logger.warn(
                TAG,
                { "Exception when calling 'connectivityManager.registerDefaultNetworkCallback'" },
                ex
            )
        }

        // False also means the caller falls back to registerNetworkCallbackForApi21Plus.
        return false
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                // Any exception is logged rather than thrown, so shutdown and
                // removeNetworkCallback always continue past this call.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (ex: Exception) {
                logger.warn(
                    TAG,
                    { "Exception when calling 'connectivityManager.unregisterNetworkCallback()'" },
                    ex
                )
            }
            // Cleared even when unregistering threw, so the next registration builds and registers
            // a fresh callback object.
            networkCallback = null
        }
    }

    private companion object {
        /**
         * Used as the tag on every log line from this class.
         */
        private const val TAG = "CoreServiceImpl"
    }
}
