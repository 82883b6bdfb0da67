package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.util.concurrent.ConcurrentLinkedDeque
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

class TelemetryServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
) : TelemetryService {
    /**
     * Callers add from any thread while sends take events out on the IO threads, so the queues are
     * concurrent. They have no limit: a queue keeps growing while its sends fail, and reaching the
     * MAX_CACHED size is what triggers a dispatch.
     */
    private val infoEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val warningEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val criticalEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()

    init {
        coreService.addAppComponentCallback {
            // Dispatch all queued events whenever the app component callback is invoked
            forceSendEvents()
        }
    }

    /**
     * The severity only picks the log level here. Buffering and sending happen in reportEvent.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        val msg = { "reportEvent(forceSend: $forceSend) called for $event" }
        when (event.severity) {
            TelemetryEventSeverity.INFO -> logger.info(TAG, msg)
            TelemetryEventSeverity.WARNING -> logger.warn(TAG, msg)
            TelemetryEventSeverity.CRITICAL -> logger.error(TAG, msg)
        }
    }

    /**
     * An empty queue sends nothing. The queued events are taken out for this send, so a dispatch
     * while it is in flight does not send them again; a failed send puts them back at the front.
     */
    private fun sendEvents(eventsQueue: ConcurrentLinkedDeque<JsonObject>) {
        val events = generateSequence { eventsQueue.pollFirst() }.toList()
        if (events.isNotEmpty()) {
            // Offload to one of the background (IO optimized) threads
            CoroutineScope(ioCoroutineContext).launch {
                // The client data is fetched from the provider when the coroutine runs.
                val httpRequest = HttpRequestGenerator.generate(
                    method = HttpRequest.Method.POST,
                    path = TELEMETRY_EVENTS_ENDPOINT_PATH,
                    headers = mapOf(
                        "X-RestLi-Method" to "action"
                    ),
                    contentType = "application/json",
                    parameters = mapOf(
                        "action" to "submit"
                    ),
                    bodyParameters = mapOf(
                        "lanSdkClient" to
                            lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                        "events" to events.toString()
                    ),
                    uncaughtExceptionHandler = liUncaughtExceptionHandler
                )

                networkService.execute(httpRequest, object : HttpResponseListener<JSONObject> {
                    // The events were delivered
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(TAG, {
                            "onSuccess(response: $response)"
                        })
                        // The sent events are already out of the queue; events queued since stay
                        // for a later dispatch.
                    }

                    // Log a warning for the failure, just in case
                    override fun onFailure(
                        reason: String,
                        httpStatusCode: Int
                    ) {
                        // On failure the events go back to the front of the queue, so they go out
                        // again, first, with the next dispatch of the same severity.
                        events.asReversed().forEach { eventsQueue.addFirst(it) }
                        logger.warn(TAG, {
                            "Failed to send events to the server; reason: $reason, httpStatusCode: $httpStatusCode"
                        })
                    }
                }, responseClass = JSONObject::class.java)
            }
        }
    }

    /**
     * Each severity is sent as its own request, and only non-empty queues produce one. This also
     * runs from the app component callback registered in init.
     */
    override fun forceSendEvents() {
        logger.debug(TAG, {
            "forceSendEvents() called"
        })
        logger.debug(TAG, {
            "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
        })
        sendEvents(infoEventsBufferQueue)
        logger.debug(TAG, {
            "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
        })
        sendEvents(warningEventsBufferQueue)
        logger.debug(TAG, {
            "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
        })
        sendEvents(criticalEventsBufferQueue)
    }

    /**
     * The event is queued before the size check, so the event that reaches the threshold is
     * included in that dispatch.
     */
    override fun reportEvent(
        event: TelemetryEvent,
        forceSend: Boolean
    ) {
        logEvent(event, forceSend)
        val jsonTelemetryEvent = Json.encodeToJsonElement(
            TelemetryEvent.serializer(),
            event
        ).jsonObject
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                infoEventsBufferQueue.add(jsonTelemetryEvent)
                // With INFO_EVENTS_MAX_CACHED at 15, the 15th buffered INFO event triggers a send
                // of all 15. With forceSend, even a single event is sent at once.
                if (infoEventsBufferQueue.size >= INFO_EVENTS_MAX_CACHED || forceSend) {
                    logger.debug(TAG, { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
                    sendEvents(infoEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.WARNING -> {
                warningEventsBufferQueue.add(jsonTelemetryEvent)
                if (warningEventsBufferQueue.size >= WARNING_EVENTS_MAX_CACHED ||
                    forceSend
                ) {
                    logger.debug(TAG, { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
                    sendEvents(warningEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.CRITICAL -> {
                criticalEventsBufferQueue.add(jsonTelemetryEvent)
                if (criticalEventsBufferQueue.size >= CRITICAL_EVENTS_MAX_CACHED ||
                    forceSend
                ) {
                    logger.debug(TAG, { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    /**
     * Buffered events are dropped, not sent. The clearing runs later on the IO context, so it can
     * also drop events queued after this call returns.
     */
    override fun shutdown() {
        // Offload to one of the background (IO optimized) threads
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, {
                "shutdown() called"
            })
            infoEventsBufferQueue.clear()
            warningEventsBufferQueue.clear()
            criticalEventsBufferQueue.clear()
        }
    }

    private companion object {

        /**
         * The [String] to tag log statements with in this class
         */
        private const val TAG = "TelemetryServiceImpl"

        /**
         * The path of the telemetry events endpoint
         */
        private const val TELEMETRY_EVENTS_ENDPOINT_PATH = "/lanSdkTelemetryEvents"

        /**
         * The capacity of info events queue
         */
        private const val INFO_EVENTS_MAX_CACHED = 15

        /**
         * The capacity of warning events queue
         */
        private const val WARNING_EVENTS_MAX_CACHED = 10

        /**
         * The capacity of critical events queue
         */
        private const val CRITICAL_EVENTS_MAX_CACHED = 5
    }
}
