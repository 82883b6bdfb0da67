package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager

/**
 * Core Service associated with the AudienceNetworkSdk.
 */
interface CoreService : Service {
    /**
     * Get a signal-collection blob (the bidder token).
     *
     * @return the bidder token
     */
    suspend fun fetchBidderToken(): String?

    /**
     * Add a callback to be run when the app comes to the foreground
     *
     * @param appForegroundCallback: Callback to be executed when in the app is in the foreground.
     */
    fun addAppComponentCallback(appForegroundCallback: () -> Unit)

    /**
     * Add a callback to be run when the state of the network changes ie: wifi, cellular, none.
     *
     * @param callback: Callback to be executed when the state of the network changes.
     */
    fun addNetworkCallback(callback: ConnectivityManager.NetworkCallback)

    /**
     * Remove a NetworkCallback from the CoreService.
     *
     * @param callback: Callback to be executed when the state of the network changes.
     */
    fun removeNetworkCallback(callback: ConnectivityManager.NetworkCallback)
}
