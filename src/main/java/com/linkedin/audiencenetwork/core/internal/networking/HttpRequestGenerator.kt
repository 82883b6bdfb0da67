package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * Builds the [HttpRequest]s of the SDK for `https://<host><path>?<parameters>`.
 */
object HttpRequestGenerator {

    /** The host a request goes to unless the caller names another. */
    const val DEFAULT_HOST = "api.audience-network-host.example"

    /**
     * System property that, when set to a base URL (for example `http://127.0.0.1:8080`), sends
     * every generated request there instead of `https://<host>`; the path and parameters are kept.
     */
    const val BASE_URL_PROPERTY = "audiencenetwork.baseUrl"

    private const val TAG = "HttpRequestGenerator"

    /**
     * @param headers Added to the request as given; [accept] adds an `Accept` header.
     * @param parameters URL-encoded into the query string.
     * @param bodyParameters Sent as a JSON object of [contentType]; a value that is itself a JSON
     * object or array is embedded as JSON, any other value as a string. Ignored when [body] is given.
     * @param uncaughtExceptionHandler Gets a URL that cannot be formed.
     * @param shouldUseCache Whether the connection may use a response cache.
     */
    @Suppress("LongParameterList")
    fun generate(
        method: HttpRequest.Method,
        path: String,
        headers: Map<String, String> = emptyMap(),
        contentType: String = "application/json",
        accept: String? = null,
        parameters: Map<String, String> = emptyMap(),
        bodyParameters: Map<String, String>? = null,
        body: HttpRequestBody? = null,
        uncaughtExceptionHandler: LiUncaughtExceptionHandler,
        shouldUseCache: Boolean = false,
        host: String = DEFAULT_HOST
    ): HttpRequest {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')
            ?: "https://$host"
        val query = parameters.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val url = if (query.isEmpty()) "$baseUrl$path" else "$baseUrl$path?$query"
        try {
            URL(url)
        } catch (exception: MalformedURLException) {
            uncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, { "Cannot form a URL from '$url'" }, exception)
        }

        return HttpRequest(url).also { request ->
            request.method = method
            request.headers.putAll(headers)
            accept?.let { request.headers["Accept"] = it }
            request.shouldUseCache = shouldUseCache
            request.body = body ?: bodyParameters?.let { params ->
                HttpRequestBody(contentType) { JsonObject(params.mapValues { (_, value) -> toJson(value) }).toString() }
            }
        }
    }

    private fun toJson(value: String): JsonElement {
        val parsed = try {
            Json.parseToJsonElement(value)
        } catch (exception: IllegalArgumentException) {
            null
        }
        return parsed?.takeIf { it is JsonObject || it is JsonArray } ?: JsonPrimitive(value)
    }
}
