package com.linkedin.audiencenetwork.core.networking

/**
 * Sees a request before it is sent and its response after it arrives.
 */
interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}
