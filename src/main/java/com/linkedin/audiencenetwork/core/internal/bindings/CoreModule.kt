/*
 * Supplies CoreComponent's implementations, each built from factory-bound values and from other
 * bindings here. Bindings marked @Singleton are created once per component. The rest are built
 * anew at every injection: connectivity manager, access-token builder, application id and SDK
 * version. The authentication service, data provider and telemetry service depend on each other in
 * a cycle, which Lazy and Provider break by deferring the lookup.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.internal.tracking.TrackingServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import dagger.Lazy
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.sync.Mutex
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext

/**
 * Provides the core's implementations to the [CoreComponent].
 */
@Module
internal object CoreModule {
    /**
     * Passed to KeyValueStoreImpl as the module name of the core's store.
     */
    private const val CORE_MODULE_NAME = "core"

    /**
     * One logger per component, built from the logging level and tag prefix bound in the factory.
     */
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun provideLogger(
        logcatLoggingLevel: LogcatLoggingLevel,
        @SdkProperty("PREFIX_TAG") prefixTag: String
    ): Logger = LogcatLogger(logcatLoggingLevel, prefixTag)

    /**
     * The crash-handling flag decides in LiUncaughtExceptionHandlerImpl whether a non-fatal
     * exception is swallowed or, in a development build, rethrown.
     */
    @Provides
    @Singleton
    fun provideLiUncaughtExceptionHandler(
        @ModuleType("CORE_MODULE") logger: Logger,
        @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean
    ): LiUncaughtExceptionHandler = LiUncaughtExceptionHandlerImpl(logger, handleSdkCrashesGracefully)

    /** One [Mutex] shared by every service of the component. */
    @Provides
    @Singleton
    fun provideMutex(): Mutex = Mutex()

    /**
     * Singleton, so every service of the component reads time from the same Clock.
     */
    @Provides
    @Singleton
    fun provideClock(): Clock = ClockImpl()

    /**
     * Unscoped: reads packageName from the bound context on every injection.
     */
    @Provides
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun provideClientApplicationId(appContext: Context): String = appContext.packageName

    /**
     * Read from CoreServiceProvider.version each time it is injected.
     */
    @Provides
    @SdkProperty("LAN_SDK_VERSION")
    fun provideLanSdkVersion(): String = CoreServiceProvider.version

    /**
     * Unscoped; the cast relies on CONNECTIVITY_SERVICE returning a ConnectivityManager.
     */
    @Provides
    fun provideConnectivityManager(appContext: Context): ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The helper gets the shared exception handler to report non-fatal errors.
     */
    @Provides
    @Singleton
    fun provideCapabilitiesHelper(
        appContext: Context,
        exceptionHandler: LiUncaughtExceptionHandler
    ): CapabilitiesHelper = CapabilitiesHelperImpl(appContext, exceptionHandler)

    @Provides
    @Singleton
    @Suppress("LongParameterList")
    fun provideCoreService(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
        mutex: Mutex,
        connectivityManager: ConnectivityManager,
        capabilitiesHelper: CapabilitiesHelper
    ): CoreService = CoreServiceImpl(
        appContext,
        logger,
        defaultCoroutineContext,
        ioCoroutineContext,
        mainCoroutineContext,
        mutex,
        connectivityManager,
        capabilitiesHelper
    )

    /**
     * Gets the same Mutex as the core and authentication services, plus the module name above and
     * the factory's Gson.
     */
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    @Suppress("LongParameterList")
    fun provideKeyValueStore(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        exceptionHandler: LiUncaughtExceptionHandler,
        mutex: Mutex,
        gson: Gson
    ): KeyValueStore =
        KeyValueStoreImpl(appContext, CORE_MODULE_NAME, logger, ioCoroutineContext, exceptionHandler, mutex, gson)

    /**
     * Unscoped, so each injection builds a fresh AccessTokenBuilder around the shared logger and
     * clock.
     */
    @Provides
    fun provideAccessTokenBuilder(@ModuleType("CORE_MODULE") logger: Logger, clock: Clock): AccessTokenBuilder =
        AccessTokenBuilder(logger, clock)

    /**
     * The data provider arrives as a Lazy because the provider itself needs this service. The Lazy
     * resolves on first use, when both already exist.
     */
    @Provides
    @Singleton
    @Suppress("LongParameterList")
    fun provideAuthenticationService(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        exceptionHandler: LiUncaughtExceptionHandler,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
        mutex: Mutex,
        @ModuleType("CORE_MODULE") keyValueStore: KeyValueStore,
        @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
        networkService: NetworkService,
        accessTokenBuilder: AccessTokenBuilder,
        lanSdkDataProvider: Lazy<LanSdkDataProvider>,
        telemetryService: TelemetryService,
        clock: Clock
    ): AuthenticationService = AuthenticationServiceImpl(
        appContext,
        logger,
        exceptionHandler,
        ioCoroutineContext,
        mainCoroutineContext,
        mutex,
        keyValueStore,
        clientApiKey,
        networkService,
        accessTokenBuilder,
        lanSdkDataProvider,
        telemetryService,
        clock
    )

    /**
     * Needs the authentication service, which is why that service and telemetry receive this
     * provider only through Lazy and Provider.
     */
    @Provides
    @Singleton
    fun provideLanSdkDataProvider(
        @SdkProperty("CLIENT_APPLICATION_ID") clientAppId: String,
        @SdkProperty("CLIENT_VERSION") clientVersion: String,
        @SdkProperty("LAN_SDK_VERSION") lanSdkVersion: String,
        authenticationService: AuthenticationService
    ): LanSdkDataProvider = LanSdkDataProviderImpl(clientAppId, clientVersion, lanSdkVersion, authenticationService)

    /**
     * The Provider closes the cycle: this service needs the data provider, the data provider needs
     * the authentication service, and that service needs this one. A direct dependency would make
     * Dagger report the cycle.
     */
    @Provides
    @Singleton
    @Suppress("LongParameterList")
    fun provideTelemetryService(
        @ModuleType("CORE_MODULE") logger: Logger,
        coreService: CoreService,
        networkService: NetworkService,
        exceptionHandler: LiUncaughtExceptionHandler,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        lanSdkDataProvider: Provider<LanSdkDataProvider>
    ): TelemetryService =
        TelemetryServiceImpl(logger, coreService, networkService, exceptionHandler, ioCoroutineContext, lanSdkDataProvider)

    /**
     * Needs only networking, the IO context and the exception handler, so it has no part in the
     * cycle above.
     */
    @Provides
    @Singleton
    fun provideTrackingService(
        networkService: NetworkService,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        exceptionHandler: LiUncaughtExceptionHandler
    ): TrackingService = TrackingServiceImpl(networkService, ioCoroutineContext, exceptionHandler)

    /**
     * The authentication service is injected lazily, so creating the interceptor does not create
     * that service until the interceptor first uses it.
     */
    @Provides
    @Singleton
    fun provideAuthHttpInterceptor(
        @ModuleType("CORE_MODULE") logger: Logger,
        authenticationService: Lazy<AuthenticationService>,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
    ): HttpInterceptor = AuthHttpInterceptor(logger, authenticationService, ioCoroutineContext)
}
