package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Moves an [HttpRequest] onto an [HttpURLConnection] and its response back to a listener.
 */
internal object HttpURLConnectionHelper {

    private const val TAG = "HttpURLConnectionHelper"

    /**
     * Sets the method, headers and cache use, then writes the body (which connects).
     */
    fun addFieldsInRequest(connection: HttpURLConnection, request: HttpRequest) {
        connection.requestMethod = request.method.name
        connection.useCaches = request.shouldUseCache
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        request.body?.let { body ->
            connection.setRequestProperty("Content-Type", body.contentType)
            connection.doOutput = true
            connection.outputStream.use { it.write(body.contentBlock().toByteArray(Charsets.UTF_8)) }
        }
    }

    /**
     * A 2xx body is parsed into [responseClass] ([JSONObject], [String] or a Gson model) and handed
     * to onSuccess with the status and headers; any other status goes to onFailure.
     */
    fun <T : Any> handleNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        listener: HttpResponseListener<T>,
        gson: Gson,
        logger: Logger
    ) {
        val statusCode = connection.responseCode
        logger.debug(TAG, { "Response $statusCode from ${connection.url}" })
        if (statusCode in 200..299) {
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val body: T = when (responseClass) {
                JSONObject::class.java -> responseClass.cast(JSONObject(text))
                String::class.java -> responseClass.cast(text)
                else -> gson.fromJson(text, responseClass)
            }
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { (_, values) -> values.joinToString(",") }
            listener.onSuccess(HttpResponse(statusCode, headers, body))
        } else {
            val reason = connection.errorStream?.bufferedReader()?.use { it.readText() }
                ?.takeIf { it.isNotBlank() }
                ?: connection.responseMessage
                ?: "HTTP $statusCode"
            listener.onFailure(reason, statusCode)
        }
    }
}
