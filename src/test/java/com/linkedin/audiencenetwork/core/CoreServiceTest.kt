/*
 * Tests the core service against a RecordingNetworkService. Network callbacks need the
 * network-state permission. A memory trim signalling that the UI is hidden runs app component
 * callbacks and sends buffered telemetry.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import android.content.ComponentCallbacks2
import android.net.ConnectivityManager
import com.linkedin.audiencenetwork.Recorder
import com.linkedin.audiencenetwork.RecordingNetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.coreComponent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val network = RecordingNetworkService()
    private val component = coreComponent(app, network)
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Test
    fun withoutNetworkStatePermissionNothingIsRegistered() {
        // With the permission denied, adding a callback registers nothing with the system.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        component.coreService().addNetworkCallback(Recorder())
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun appGoingToBackgroundRunsTheCallbackAndForceSendsTelemetry() {
        val ran = CountDownLatch(1)
        val telemetry = component.telemetryService()
        // Reported without forceSend, so the test relies on the trim below to get it sent.
        telemetry.reportEvent(TelemetryEvent(TelemetryEventType.MODEL_COMPILE_FAILED, TelemetryEventSeverity.WARNING, 1L))
        component.coreService().addAppComponentCallback { ran.countDown() }

        // RUNNING_LOW must not trigger the callback; the 200 ms wait shows it did not run.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(ran.await(200, TimeUnit.MILLISECONDS))
        // UI_HIDDEN, the signal that the app's UI went to the background, runs the callback and
        // sends the buffered event.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)

        assertTrue(ran.await(10, TimeUnit.SECONDS))
        // The telemetry request is the next one recorded: its URL ends with the submit action, and
        // its body names the event type.
        val (url, body) = network.next()
        assertTrue(url, url.endsWith("/lanSdkTelemetryEvents?action=submit"))
        assertTrue(body, body.contains("\"MODEL_COMPILE_FAILED\""))
    }
}
