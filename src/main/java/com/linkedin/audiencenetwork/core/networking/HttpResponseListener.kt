package com.linkedin.audiencenetwork.core.networking

/**
 * Callback of a network request. A failure without an HTTP status (no response) reports -1.
 */
interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    fun onFailure(reason: String, httpStatusCode: Int = -1)
}
