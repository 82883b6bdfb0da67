/*
 * Checks ServiceProviderUtils against CoreServiceProvider using a started backend whose base URL
 * is passed as a system property. A shadowed ConnectivityManager, with ACCESS_NETWORK_STATE
 * granted, counts the network callbacks that get registered. initializeProvider should put each
 * dispatcher into its context slot, fetch one token and register one callback.
 * initializeForShutdown on an uninitialized provider should mark it initialized without fetching a
 * token or registering a callback. After each test the provider is shut down, the backend closed
 * and the property cleared, so no state carries into the next test.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import android.net.ConnectivityManager
import com.linkedin.audiencenetwork.awaitOnMain
import com.linkedin.audiencenetwork.backend.AudienceNetworkBackendStandIn
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceProviderUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The property is set in the field initializer so it is in place before any test body builds a
     * request.
     */
    private val backend = AudienceNetworkBackendStandIn().start()
        .also { System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, it.baseUrl) }
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .also { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE) }

    @After
    fun shutDown() {
        // Shutdown goes first, while the backend is still open.
        awaitOnMain<Boolean> { CoreServiceProvider.shutdown(app, it) }
        backend.close()
        System.clearProperty(HttpRequestGenerator.BASE_URL_PROPERTY)
    }

    /**
     * Runs a suspend block on Dispatchers.IO and hands its result to awaitOnMain's callback, so
     * the test receives a plain return value.
     */
    private fun <T> suspended(block: suspend () -> T): T =
        awaitOnMain { done -> CoroutineScope(Dispatchers.IO).launch { done(block()) } }

    @Test
    fun initializeProviderLandsEachContextInItsSlot() {
        val ok = suspended {
            ServiceProviderUtils.initializeProvider(
                CoreServiceProvider, app, "2.1.0", "api-key", null,
                mainDispatcher = Dispatchers.Main,
                ioDispatcher = Dispatchers.IO,
                defaultDispatcher = Dispatchers.Default,
                clientLoggingLevel = LogcatLoggingLevel.DISABLED,
                isDemoMode = true,
                clientId = "LanSdk"
            )
        }
        assertTrue(ok)
        assertSame(Dispatchers.Main, CoreServiceProvider.mainCoroutineContext)
        assertSame(Dispatchers.Default, CoreServiceProvider.defaultCoroutineContext)
        assertTrue(CoreServiceProvider.isInitialized)
        // Exactly one token fetch and one registered network callback are expected from a full
        // initialization.
        assertEquals(1, backend.tokens.size)
        assertEquals(1, connectivity.networkCallbacks.size)
    }

    @Test
    fun initializeForShutdownUsesTheShutdownPathOnlyWhenNotInitialized() {
        // The shutdown path reports success and marks the provider initialized, but fetches no
        // token and registers no callback. Afterwards ServiceUtils.isInitializedForShutdown reads
        // false.
        assertTrue(suspended { ServiceProviderUtils.initializeForShutdown(CoreServiceProvider, app, Dispatchers.Main) })
        assertTrue(CoreServiceProvider.isInitialized)
        assertTrue(backend.tokens.isEmpty())
        assertFalse(ServiceUtils.isInitializedForShutdown(app))
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // A second call on the now-initialized provider still succeeds and still fetches no token.
        assertTrue(suspended { ServiceProviderUtils.initializeForShutdown(CoreServiceProvider, app, Dispatchers.Main) })
        assertTrue(backend.tokens.isEmpty())
    }
}
