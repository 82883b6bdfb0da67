/*
 * Builds the HttpURLConnection-based network service and later passes the core's exception
 * handler, logger and mutex into it. inject only acts on the type that createNetworkService
 * returns. The telemetry service and clock it receives are not passed on.
 */
package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

/**
 * Creates the SDK's own [NetworkService] and hands it the dependencies that come from the core
 * component.
 */
object NetworkServiceProvider {

    /**
     * Only Gson and the main and IO contexts reach the service; the application context and
     * default context go unused, and the result is never null even though the type allows it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService? = HttpURLConnectionServiceImpl(gson, mainCoroutineContext, ioCoroutineContext)

    /**
     * Only [HttpURLConnectionServiceImpl] takes dependencies; a custom [NetworkService] is left as
     * given.
     */
    @Suppress("UNUSED_PARAMETER")
    fun inject(
        networkService: NetworkService,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        (networkService as? HttpURLConnectionServiceImpl)?.inject(liUncaughtExceptionHandler, logger, mutex)
    }
}
