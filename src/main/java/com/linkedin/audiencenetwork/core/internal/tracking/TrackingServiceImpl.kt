/*
 * Sends a tracking event as a POST to the /event path on a fixed host, running the whole call on
 * the IO coroutine context. The request body is a lambda that serializes the event body and event
 * info and wraps them in one JSON object when the content is requested. The network service's
 * callback is turned into a suspend result: success gives SuccessWithoutData, and failure gives
 * Failure carrying the reason and status code.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement

import org.json.JSONObject

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

internal class TrackingServiceImpl(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) : TrackingService {
    override suspend fun <Event : TrackingEvent> send(
        event: TrackingEventWrapper<Event>
    ): ResultWrapper<Unit> = withContext(ioCoroutineContext) {
        val httpRequest = HttpRequestGenerator.generate(
            method = HttpRequest.Method.POST,
            path = "/event",
            body = HttpRequestBody(
                contentType = "application/json"
            ) {
                // encodeToJsonElement produces a JsonElement tree, so the prettyPrint setting does
                // not shape the compact text that toString produces below.
                val format = Json { prettyPrint = true }
                // The wrapper's own serializer is needed because Event is not reified here, so no
                // serializer can be looked up from its type.
                val eventBodyJson = format.encodeToJsonElement(
                    event.eventBodySerializer,
                    event.eventBody
                )
                // eventInfo uses the reified overload, so its serializer is resolved from its
                // static type.
                val eventInfoJson = format.encodeToJsonElement(event.eventInfo)
                // The output has the shape {"eventBody": ..., "eventInfo": ...} as one string.
                buildJsonObject {
                    put("eventBody", eventBodyJson)
                    put("eventInfo", eventInfoJson)
                }.toString()
            },
            uncaughtExceptionHandler = liUncaughtExceptionHandler,
            host = "events.tracking-host.example"
        )
        // Suspends until the listener resumes the continuation with a success or failure result.
        suspendCancellableCoroutine<ResultWrapper<Unit>> { continuation ->
            networkService.execute(
                httpRequest,
                object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        // Skips resuming once the continuation is no longer active, such as after
                        // cancellation.
                        if (continuation.isActive) {
                            continuation.resume(ResultWrapper.SuccessWithoutData)
                        }
                    }

                    // The status code only goes into debugData; errorMsg carries the reason
                    // text unchanged.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        // For example, reason "timeout" with code 504 gives errorMsg "timeout" and
                        // debugData "HTTP Status Code: 504".
                        if (continuation.isActive) {
                            continuation.resume(
                                ResultWrapper.Failure(
                                    errorMsg = reason,
                                    debugData = "HTTP Status Code: $httpStatusCode"
                                )
                            )
                        }
                    }
                },
                JSONObject::class.java
            )
        }
    }
}
