package com.linkedin.audiencenetwork.core

/**
 * Initialization reports success or failure only through the callback passed to initialize, not
 * through a return value.
 */
interface Service {
    /**
     * Initialized status of this Service.
     */
    fun isInitialized(): Boolean

    /**
     * Initialize a service
     *
     * @param initializationCallback: Callback to be executed when the service has completed its initialization. This
     * callback should pass through whether the initialization of the service was successful.
     */
    fun initialize(initializationCallback: (Boolean) -> Unit)

    /**
     * Shutdown the service
     */
    fun shutdown()
}
