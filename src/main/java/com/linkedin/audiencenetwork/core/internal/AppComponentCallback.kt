package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Reacts only to the app going to the background by running [callback]; configuration and
 * low-memory events are ignored.
 */
class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {
    /**
     * Scope on which [callback] is launched, backed by a SupervisorJob and the default coroutine context.
     */
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

    /**
     * Called when the configuration of the device changes.
     *
     * @param newConfig The new device configuration. It is not used.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {
        // This is a no-op.
    }

    /**
     * Called when the operating system asks the application to trim memory.
     *
     * When the level is [ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN], the application went to background
     * and [callback] is launched on [defaultContextScope].
     *
     * @param level A code indicating the context of the request to trim memory.
     */
    override fun onTrimMemory(level: Int) {
        // Only the exact UI_HIDDEN level counts as going to background; every other trim level is
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logger.debug(
                tag = TAG,
                text = { "Application went to background." }
            )
            // The callback runs in a coroutine rather than inline. The SupervisorJob keeps one
            // failed run from cancelling the scope, so later background events still launch.
            defaultContextScope.launch {
                callback.invoke()
            }
        }
    }

    private companion object {
        private const val TAG = "AppComponentCallback"
    }
}
