/*
 * Checks when the telemetry service sends its queued events, reading each request captured by a
 * RecordingNetworkService. Events are queued per severity and a severity's queue goes out only
 * when it fills. A forced send goes out at once, a failed send keeps its events for the next send,
 * and an event reported while a send is in flight goes out once, in its own send.
 * nextSentTimestamps takes the next captured request, checks its submit URL and returns the
 * events' timestamps in order.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.RecordingNetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.CRITICAL
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.INFO
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.WARNING
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.coreComponent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TelemetryServiceTest {
    private val network = RecordingNetworkService()
    private val telemetry = coreComponent(RuntimeEnvironment.getApplication(), network).telemetryService()

    /**
     * The millis become each event's timestamp, so each event is identified by its number in the
     * sent body.
     */
    private fun event(severity: TelemetryEventSeverity, millis: Long) =
        TelemetryEvent(TelemetryEventType.MODEL_PREDICTION_FAILED, severity, millis)

    /** The timestamps of the events in the next request sent. */
    private fun nextSentTimestamps(): List<Long> {
        val (url, body) = network.next()
        assertTrue(url, url.endsWith("/lanSdkTelemetryEvents?action=submit"))
        return Json.parseToJsonElement(body).jsonObject["events"]!!.jsonArray
            .map { it.jsonObject["timestamp"]!!.jsonPrimitive.content.toLong() }
    }

    @Test
    fun eventsAreBufferedPerSeverityUntilTheQueueIsFull() {
        (1L..9L).forEach { telemetry.reportEvent(event(WARNING, it)) }
        (11L..14L).forEach { telemetry.reportEvent(event(CRITICAL, it)) }
        (21L..34L).forEach { telemetry.reportEvent(event(INFO, it)) }
        assertTrue(network.requests.isEmpty())

        telemetry.reportEvent(event(CRITICAL, 15))
        assertEquals((11L..15L).toList(), nextSentTimestamps())
        telemetry.reportEvent(event(WARNING, 10))
        assertEquals((1L..10L).toList(), nextSentTimestamps())
        // Waiting 200 ms with no request shows the INFO queue did not go out as well.
        assertNull(network.requests.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aForcedEventIsSentAtOnceAndAFailedSendKeepsTheQueue() {
        // The first send fails, yet event 1 stays queued, so the next forced send carries 1 and 2
        // together.
        network.answerOk = false
        telemetry.reportEvent(event(INFO, 1), forceSend = true)
        assertEquals(listOf(1L), nextSentTimestamps())

        network.answerOk = true
        telemetry.reportEvent(event(INFO, 2), forceSend = true)
        assertEquals(listOf(1L, 2L), nextSentTimestamps())

        // The queue is empty after the successful send, so forcing finds nothing to send.
        telemetry.forceSendEvents()
        assertNull(network.requests.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun anEventReportedWhileASendIsInFlightGoesOutOnceInItsOwnSend() {
        // The hook clears itself before reporting, so it fires only once. Event 2 is then reported
        // while the send of event 1 is awaiting its answer.
        network.beforeAnswer = {
            network.beforeAnswer = {}
            telemetry.reportEvent(event(INFO, 2), forceSend = true)
        }
        telemetry.reportEvent(event(INFO, 1), forceSend = true)
        // The two sends are compared as a set because their order is not fixed.
        assertEquals(setOf(listOf(1L), listOf(2L)), setOf(nextSentTimestamps(), nextSentTimestamps()))
        telemetry.forceSendEvents()
        assertNull(network.requests.poll(200, TimeUnit.MILLISECONDS))
    }
}
