/*
 * Holds one response's status code, which defaults to 200, optional headers and typed body.
 */
package com.linkedin.audiencenetwork.core.networking

import java.net.HttpURLConnection

data class HttpResponse<T>(
    val statusCode: Int = HttpURLConnection.HTTP_OK,
    val headers: Map<String, String>?,
    val body: T,
)
