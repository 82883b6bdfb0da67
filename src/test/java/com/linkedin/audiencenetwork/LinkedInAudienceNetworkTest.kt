/*
 * End-to-end tests of the SDK's public entry points under Robolectric. A local backend starts with
 * each test instance and receives every generated request through the base-URL system property.
 * Each test drives initialize or shutdown through awaitOnMain, so their callbacks, delivered on
 * the main looper, get to run. Teardown shuts down any core component still present.
 */
package com.linkedin.audiencenetwork

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import com.linkedin.audiencenetwork.backend.AudienceNetworkBackendStandIn
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LinkedInAudienceNetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = AudienceNetworkBackendStandIn().start()

    @Before
    fun pointAtBackend() {
        // Set before any request is generated, since the property is read each time a request is
        // built.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backend.baseUrl)
    }

    @After
    fun shutDown() {
        // Skipped when the test already shut down, so shutdown is not run twice.
        if (CoreServiceProvider.component != null) awaitOnMain<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) }
        backend.close()
        // Cleared so that later tests in the same JVM build https URLs again.
        System.clearProperty(HttpRequestGenerator.BASE_URL_PROPERTY)
    }

    private fun initialize(): Boolean = awaitOnMain { LinkedInAudienceNetwork.initialize(app, "2.1.0", "api-key", it) }

    @Test
    fun initializeFetchesATokenAndAnswersTrueOnMainOnce() {
        // Records which thread the callback ran on, to check that it is the main looper's thread.
        var answeredOn: Thread? = null
        val ok = awaitOnMain<Boolean> { done ->
            LinkedInAudienceNetwork.initialize(app, "2.1.0", "api-key") { answeredOn = Thread.currentThread(); done(it) }
        }
        assertTrue(ok)
        assertSame(Looper.getMainLooper().thread, answeredOn)
        assertTrue(LinkedInAudienceNetwork.isInitialized)
        assertEquals(CoreServiceProvider.version, LinkedInAudienceNetwork.version)
        val component = CoreServiceProvider.component!!
        // Exactly one token request reached the backend, and its token is the one now held.
        assertEquals(backend.tokens.single(), component.authenticationService().getAccessToken()!!.token)

        // A second initialize still answers true, but it keeps the same component and fetches no
        // new token.
        assertTrue(initialize())
        assertSame(component, CoreServiceProvider.component)
        assertEquals(1, backend.tokens.size)
    }

    @Test
    fun bidderTokenEncodesTheClientSignalsAndIsReportedAtOnce() {
        initialize()
        val token = LinkedInAudienceNetwork.bidderToken!!
        // The bidder token is Base64 text of the client's JSON, decoded here back into
        // LanSdkClient.
        val client = Json.decodeFromString(LanSdkClient.serializer(), String(Base64.getDecoder().decode(token)))
        val component = CoreServiceProvider.component!!
        assertEquals(component.authenticationService().clientSessionUUID, client.clientSessionUUID)
        assertEquals(app.packageName, client.publisher.mobilePublisher.bundleId)
        assertEquals("2.1.0", client.publisher.mobilePublisher.appVersion)
        assertEquals(token, runBlocking { LinkedInAudienceNetwork.fetchBidderToken() })

        // The event has to arrive on its own within 10 s; the test sends nothing else to flush it.
        val deadline = System.currentTimeMillis() + 10_000
        while (backend.received.none { it.body.contains("\"BIDDER_TOKEN_GENERATION_COMPLETE\"") }) {
            check(System.currentTimeMillis() < deadline) { "No bidder token event sent" }
            Thread.sleep(20)
        }
    }

    @Test
    fun shutdownStopsTheCoreClearsTheStoreAndDropsTheComponent() {
        initialize()
        val store = CoreServiceProvider.component!!.keyValueStore()
        // The store reference is taken before shutdown so it can still be checked after the
        // component is gone.
        assertTrue(runBlocking { store.put("kept", "value") })

        assertTrue(awaitOnMain<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) })
        assertNull(CoreServiceProvider.component)
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertFalse(runBlocking { store.contains("kept") })
    }

    @Test
    fun shutdownBeforeInitializeBringsTheCoreUpForShutdownOnly() {
        // Shutdown with no prior initialize still answers true, fetches no token, and leaves
        // nothing marked as initialized for shutdown.
        assertTrue(awaitOnMain<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) })
        assertNull(CoreServiceProvider.component)
        assertTrue(backend.tokens.isEmpty())
        assertFalse(ServiceUtils.isInitializedForShutdown(app))
    }

    @Test
    fun networkEventsReachEachAddedCallbackOnceAndNoSystemCallbackOutlivesItsUsers() {
        // Granted before initialize so the core can register its single system network callback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        initialize()
        assertEquals(1, connectivity.networkCallbacks.size)
        val core = CoreServiceProvider.component!!.coreService()
        val first = Recorder()
        val second = Recorder()
        core.addNetworkCallback(first)
        core.addNetworkCallback(second)
        // Adding first twice plus second still leaves just one system callback behind them.
        core.addNetworkCallback(first)
        assertEquals(1, connectivity.networkCallbacks.size)

        // Delivering through every system callback shows that each recorder hears an event once,
        // even though first was added twice.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        core.removeNetworkCallback(first)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertEquals(listOf("available"), first.events)
        assertEquals(listOf("available", "lost"), second.events)
        // Removing the last user callback unregisters the system one.
        core.removeNetworkCallback(second)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        core.addNetworkCallback(first)
        // The system callback may go away only after shutdown answers, so the test polls up to 10
        // s for it.
        awaitOnMain<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (connectivity.networkCallbacks.isNotEmpty()) {
            check(System.currentTimeMillis() < deadline) { "${connectivity.networkCallbacks.size} system callbacks left" }
            Thread.sleep(20)
        }
    }
}
