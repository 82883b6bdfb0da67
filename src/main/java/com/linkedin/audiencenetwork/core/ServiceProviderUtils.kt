/*
 * Turns the callback-based ServiceProvider.initialize calls into suspending functions that resume
 * with the reported success flag. Each callback resumes the continuation from a coroutine launched
 * on mainDispatcher. initializeForShutdown sets ServiceUtils.initializeForShutdown to true before
 * initializing and back to false afterwards, so that a provider that was never started can be
 * initialized and then shut down.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context

import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object ServiceProviderUtils {
    /**
     * A suspending function that initializes a [ServiceProvider] passed in so that it can be shut down.
     */
    suspend fun <T : Service> initializeForShutdown(
        serviceProvider: ServiceProvider<T>,
        context: Context,
        mainDispatcher: CoroutineContext,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        if (!serviceProvider.isInitialized) {
            // Set before initialize, and cleared again on both the callback path and the
            // already-initialized path.
            ServiceUtils.initializeForShutdown(context, true)
            // Uses the short overload with fixed version and key strings, so every other option
            // takes its default.
            serviceProvider.initialize(
                context = context,
                clientVersion = "fakeClientVersion",
                clientApiKey = "fakeClientApiKey",
            ) { initializationSucceeded ->
                CoroutineScope(mainDispatcher).launch {
                    ServiceUtils.initializeForShutdown(context, false)
                    // Skips the resume when the caller's coroutine was cancelled while
                    // initialization ran.
                    if (continuation.isActive) {
                        continuation.resume(initializationSucceeded)
                    }
                }
            }
        } else {
            // Already initialized, so only the flag is cleared and the call returns true at once
            // without calling initialize.
            ServiceUtils.initializeForShutdown(context, false)
            if (continuation.isActive) {
                continuation.resume(true)
            }
        }
    }

    /**
     * A suspending function that initializes a [ServiceProvider] passed in.
     */
    suspend fun <T : Service> initializeProvider(
        serviceProvider: ServiceProvider<T>,
        context: Context,
        clientVersion: String,
        clientApiKey: String,
        networkServiceImpl: NetworkService?,
        mainDispatcher: CoroutineContext,
        ioDispatcher: CoroutineContext,
        defaultDispatcher: CoroutineContext,
        clientLoggingLevel: LogcatLoggingLevel,
        isDemoMode: Boolean,
        clientId: String,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        serviceProvider.initialize(
            context = context,
            clientVersion = clientVersion,
            clientApiKey = clientApiKey,
            networkServiceImpl = networkServiceImpl,
            mainDispatcher = mainDispatcher,
            ioDispatcher = ioDispatcher,
            defaultDispatcher = defaultDispatcher,
            clientLoggingLevel = clientLoggingLevel,
            isDemoMode = isDemoMode,
            clientId = clientId,
        ) { initializationSucceeded ->
            CoroutineScope(mainDispatcher).launch {
                // Same guard as in initializeForShutdown: a cancelled caller gets no resume, and
                // the callback's result is dropped.
                if (continuation.isActive) {
                    continuation.resume(initializationSucceeded)
                }
            }
        }
    }
}
