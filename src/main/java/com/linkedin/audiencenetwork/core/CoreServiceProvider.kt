package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Entry point of the LAN SDK core: initializes, exposes and shuts down the [CoreService].
 */
object CoreServiceProvider : ServiceProvider<Service> {

  /** Internal access to the [DaggerCoreComponent].*/
  @Volatile
  internal var coreComponent: CoreComponent? = null

  /** Internal access to the [NetworkService] implementation.*/
  internal var networkServiceImpl: NetworkService? = null

  /** Internal access to [Logger] for [CoreServiceProvider] only.*/
  internal val logger: Logger?
    get() = coreComponent?.logcatLogger()

  /** Provide access to the initialized [CoreComponent].*/
  val component: CoreComponent?
    get() = coreComponent

  /** External access to the LAN SDK version name.*/
  val version: String
    get() = "0.0.6"

  /**
   * [Mutex] used to provide synchronization of CoreService initialization complete signals.
   *
   * It's required because:
   * 1. We allow calling [initialize] on multiple threads (without enclosing/blocking initiation)
   * 2. Potentially multiple calls will race on the [isInitialized] check/condition.
   * 3. [NetworkService] is initialized per call to [CoreServiceProvider.initialize]
   * 4. Scope of this [Mutex] exists outside the DI 'Dagger' because it's required to protect
   *    the creation of the [CoreComponent] itself (which provides an instance of [Mutex]).
   */
  private val mutex = Mutex()

  /**
   * [CoroutineContext] for coroutine operations that are computational or offloadable from main
   * thread (ex: Computation/Network).
   *
   * For use in [CoroutineScope] launches across implementations that communicate asynchronously
   * with callers.
   */
  internal lateinit var defaultCoroutineContext: CoroutineContext

  /**
   * [CoroutineContext] used to deliver the 'complete' callbacks on the main thread.
   */
  internal lateinit var mainCoroutineContext: CoroutineContext

  /**
   * Initialize the LAN SDK with an [android.content.Context] and `Api Key` provided at partner
   * onboarding.
   *
   * A `complete` callback is invoked to signal completion of async LAN SDK initialization
   *
   * @see [initialize] for details around initialization
   *
   * @param appContext: provided by the integrating client app
   * @param clientVersion: meta data for the client app version
   * @param clientApiKey: api key for authenticating with the [AuthenticationService].
   * @param complete: the signal of completion (true will mean the [CoreService] initialization succeeded).
   */
  override fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    complete: (Boolean) -> Unit
  ) {
    // Defaults are no custom NetworkService, the Default, Main and IO dispatchers, logcat logging
    // disabled, graceful crash handling on, and the tag prefix "LanSdk".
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
   * External access to check the [CoreComponent] -> [CoreService] 'isAuthenticated' (aka it has been
   * 'initialized').
   */
  override val isInitialized: Boolean
    get() = coreComponent?.coreService()?.isInitialized() ?: false

  /**
   * Public exposure to the shutdown function.
   *
   * Contains initialization logic for if [CoreService::shutdown] was called but the [CoreService]
   * was never previously initialized (bad consumer usage). At minimum it can still shutdown the
   * core LAN SDK subsystem, such as the [DaggerCoreComponent].
   *
   * @param appContext [android.content.Context] for services that require it.
   * @param complete completion callback with the shutdown result
   */
  override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {

    // Set a default for Contexts
    if (!::defaultCoroutineContext.isInitialized) defaultCoroutineContext = Dispatchers.Default
    // shutdown may be called before any initialize. Reading these lateinit properties unset would
    // throw UninitializedPropertyAccessException.
    if (!::mainCoroutineContext.isInitialized) mainCoroutineContext = Dispatchers.Main

    // Async is allowed here
    CoroutineScope(defaultCoroutineContext).launch {

      // Quick sanity check.
      logger?.info(CoreServiceProvider::class.java.simpleName) { "shutdown() called" }

      // Since initialize blocks until the coreComponent EITHER is (1) created or (NULL) it IS
      // capable of finishing the ready check (implicitly) as well as return an additional status
      // result that can be used as part of the caller's result handling.
      // In the case of no existing coreComponent, an attempt to perform init is safe to invoke.
      val shutdownCoroutineContext = defaultCoroutineContext
      // Bridges the callback-based initialize into this coroutine. When already initialized it
      // resumes with true at once; otherwise a full initialize runs first so that a component
      // exists to shut down.
      val isInitializedForShutdown = suspendCancellableCoroutine<Boolean> { cont ->
        if (isInitialized) {
          // The flag is false here because a live component already exists and no extra initialize
          // is run.
          ServiceUtils.initializeForShutdown(appContext, false)
          // The isActive check keeps a cancelled or already resumed continuation from being
          // resumed again.
          if (cont.isActive) cont.resume(true)
        } else {
          // The flag is true only on the path that must initialize before it can shut down.
          ServiceUtils.initializeForShutdown(appContext, true)
          // The 4-argument overload also overwrites defaultCoroutineContext and
          // mainCoroutineContext with Dispatchers.Default and Dispatchers.Main. That is why the
          // context captured just above is used for the resume.
          initialize(
            appContext,
            "fakeClientVersion",
            "fakeClientApiKey"
          ) { initialized ->
            CoroutineScope(shutdownCoroutineContext).launch {
              if (cont.isActive) cont.resume(initialized)
            }
          }
        }
      }

      logger?.let { l ->
        l.info(CoreServiceProvider::class.java.simpleName) { "shutdown() > isInitializedForShutdown? $isInitializedForShutdown" }
      }

      // If successfully 'initialized for shutdown', then null out the coreComponent (to allow
      // for the ability to re-initialize successfully.
      if (isInitializedForShutdown) {
        // Runs only when a component exists. The services are stopped and the key-value store is
        // cleared before the reference is dropped.
        coreComponent?.run {
          coreService().shutdown()
          authenticationService().shutdown()
          networkService().shutdown()
          keyValueStore().clear()
          telemetryService().shutdown()
        }
        // Nulling the component makes isInitialized false and the logger null. The next initialize
        // then builds a fresh component under the mutex instead of reusing this one.
        coreComponent = null // Important 'sharp edge' here
      }
      // return a 'complete' result as to whether the service was shutdown
      withContext(mainCoroutineContext) {
        // On false, the component is left in place and nothing was shut down.
        complete(isInitializedForShutdown)
      }
    }
  }

  /**
   * External access to the [CoreComponent]'s [CoreService].
   *
   * In the case where '[service] was called without the LAN SDK being initialized
   * (such as for 'shutdown fallback paths' where some functionality would potentially still work
   * when ideally it wouldn't, we can log an error (before trying to allow it to proceed so
   * consumer code doesn't overtly break in edge cases).
   */
  override val service: CoreService? get() {
    // A component whose CoreService is not yet initialized still yields null here.
    if (isInitialized) return coreComponent?.coreService()
    else logger?.error(CoreServiceProvider::class.java.simpleName) { "'getService()' called before 'initialize()' success!" }
    return null // Caller really should re-initialize() but fallback path.
  }

  /**
   * @see [ServiceProvider.initialize]
   *
   * @param appContext [android.content.Context] for services that require it.
   * @param clientVersion this value is reported by [CoreService] initialization to the LAN Backend
   *                      as a contextual data point for the initializing entity.
   * @param clientApiKey the `Api Key` provided with the client app.
   * @param customNetworkServiceImpl an optional custom [NetworkService]; a default one is created
   * when null.
   * @param defaultCoroutineContext the [CoroutineContext] to be used for background coroutines.
   * @param mainCoroutineContext the [CoroutineContext] used to deliver the completion callback.
   * @param ioCoroutineContext the [CoroutineContext] to be used for network and other io events.
   * @param logcatLoggingLevel the logcat logging level.
   * @param handleSdkCrashesGracefully whether SDK crashes are handled gracefully.
   * @param prefixTag a custom tag to prefix the [Logger] library name in 'Tag' details.
   * @param complete completion callback with the initialization result
   */
  override fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService?,
    defaultCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    prefixTag: String,
    complete: (Boolean) -> Unit
  ) {

    // These are stored before the launch so that shutdown uses the caller's contexts. Each call
    // overwrites them, so the last caller's values win.
    this.mainCoroutineContext = mainCoroutineContext
    this.defaultCoroutineContext = defaultCoroutineContext

    // complete is always delivered from this coroutine on mainCoroutineContext, never
    // synchronously on the calling thread.
    CoroutineScope(defaultCoroutineContext).launch {

      // Check first to return early / fail fast.
      if (isInitialized) {
        logger?.info(CoreServiceProvider::class.java.simpleName) { "initialize(): Already initialized!" }
        // An already initialized SDK reports true without creating a new NetworkService.
        withContext(mainCoroutineContext) { complete(true) }
        return@launch
      }

      // This single Gson instance is shared by the NetworkService and the CoreComponent.
      val gson: Gson = GsonBuilder().create()
      // A custom implementation is used as given. Otherwise one is created from the same contexts
      // and Gson. This call's own value is checked and used below, as a concurrent initialize may
      // overwrite the shared field meanwhile.
      val networkService = customNetworkServiceImpl ?: NetworkServiceProvider.createNetworkService(
        appContext,
        gson,
        defaultCoroutineContext,
        mainCoroutineContext,
        ioCoroutineContext
      )
      networkServiceImpl = networkService

      // createNetworkService may return null. In that case no component is built and complete gets
      // false.
      if (networkService == null) {
        logger?.warn(CoreServiceProvider::class.java.simpleName) { "initialize(): Failed (reason: no implementation found for the 'NetworkService')" }
        withContext(mainCoroutineContext) { complete(false) }
      } else {
        initCoreAndMarkCompletion(
          appContext,
          clientVersion,
          clientApiKey,
          networkService,
          defaultCoroutineContext,
          mainCoroutineContext,
          ioCoroutineContext,
          logcatLoggingLevel,
          handleSdkCrashesGracefully,
          gson,
          prefixTag,
          complete
        )
      }
    }
  }

  /**
   * Creates the [CoreComponent] under [mutex] (concurrent [initialize] calls may race on its
   * null check), then initializes the [NetworkService], the authentication service and the
   * [CoreService], and delivers the result to `complete` on the main context.
   */
  @Suppress("LongParameterList")
  private suspend fun initCoreAndMarkCompletion(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    networkService: NetworkService,
    defaultCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    gson: Gson,
    prefixTag: String,
    complete: (Boolean) -> Unit
  ) {

    withContext(defaultCoroutineContext) {

      // Concurrent initialize calls can all reach this point. Only the first one to take the lock
      // creates the component. Later callers reuse it, so their clientVersion, clientApiKey and
      // contexts are not applied.
      mutex.withLock {
        if (coreComponent == null) {
          coreComponent = DaggerCoreComponent.factory().create(
            appContext,
            clientVersion,
            clientApiKey,
            networkService,
            defaultCoroutineContext,
            mainCoroutineContext,
            ioCoroutineContext,
            logcatLoggingLevel,
            handleSdkCrashesGracefully,
            gson,
            prefixTag
          )
        }
      } // end: [coreComponent] == NULL 'init' 'guard' construct.

      // Every caller that gets here goes on to inject and initialize services, not only the caller
      // that created the component.
      coreComponent?.let { coreComponent ->

        // Force the [NetworkService] to init including the backing [NetworkClient]
        // before initializing 'core'.
        NetworkServiceProvider.inject(
          networkService,
          coreComponent.liUncaughtExceptionHandler(),
          coreComponent.logcatLogger(),
          coreComponent.telemetryService(),
          coreComponent.mutex(),
          coreComponent.clock()
        )
        // The results of the network and authentication initializations are ignored. Only the
        // CoreService result reaches complete.
        networkService.initialize { }

        // Core waits for authentication, so the client session UUID is set before the bidder token
        // is built from it.
        suspendCancellableCoroutine { cont -> coreComponent.authenticationService().initialize { cont.resume(it) } }

        // Kick off the [DefaultCoreService] 'initialize' flow.
        coreComponent.coreService().initialize { initSuccess ->

          // Ok, we're back in a background thread...
          CoroutineScope(defaultCoroutineContext).launch {

            // The logger is read through coreComponent, so it is null if the component was dropped
            // meanwhile.
            if (initSuccess) {
              logger?.info(CoreServiceProvider::class.java.simpleName) { "initialize(): Success!" }
            } else {
              logger?.warn(CoreServiceProvider::class.java.simpleName) { "initialize(): Failed (reason: 'CoreService` initialization failed)" }
              // The failed component is dropped, so a retry builds one from its own key and contexts.
              CoreServiceProvider.coreComponent = null
            }
            // Marshal delivery of the 'complete(...)' callback to the main thread:
            withContext(mainCoroutineContext) { complete(initSuccess) }
          }
        }

      } // End 'coreComponent' unwrap.
      // The [CoreComponent] creation failed.
        ?: run {
          // Reports false whenever no component is available after the locked creation step.
          logger?.info(CoreServiceProvider::class.java.simpleName) { "initialize(): Failed (reason: 'CoreComponent' creation failed)" }
          withContext(mainCoroutineContext) { complete(false) }
        }

    }
  }
}
