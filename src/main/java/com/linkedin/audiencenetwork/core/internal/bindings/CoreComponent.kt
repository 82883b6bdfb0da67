/*
 * Declares the Dagger graph of the SDK core. The factory binds the values the caller supplies: app
 * context, client version and API key, network service, three coroutine contexts, logging level,
 * crash-handling flag, Gson and log prefix. CoreModule builds every other binding from these.
 * Accessors return the graph's bindings, and those provided as @Singleton are shared only within
 * one component instance, so a newly created component brings new services.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import dagger.BindsInstance
import dagger.Component
import kotlinx.coroutines.sync.Mutex
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext

/**
 * The core's object graph, built once per initialization by [com.linkedin.audiencenetwork.core.CoreServiceProvider].
 */
@Singleton
@Component(modules = [CoreModule::class])
interface CoreComponent {
    /**
     * The qualifier has to match the one on CoreModule.provideLogger; without it Dagger finds no
     * Logger binding.
     */
    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger

    fun coreService(): CoreService

    fun authenticationService(): AuthenticationService

    fun networkService(): NetworkService

    @ModuleType("CORE_MODULE")
    fun keyValueStore(): KeyValueStore

    fun telemetryService(): TelemetryService

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    /**
     * Returns the one Mutex this component hands to its services.
     */
    fun mutex(): Mutex

    fun clock(): Clock

    fun lanSdkDataProvider(): LanSdkDataProvider

    fun trackingService(): TrackingService

    /**
     * Passed to NetworkService.execute for requests that need the access token, as the example's
     * authenticated POST does.
     */
    fun authHttpInterceptor(): HttpInterceptor

    @Component.Factory
    interface Factory {
        @Suppress("LongParameterList")
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkService: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }
}
