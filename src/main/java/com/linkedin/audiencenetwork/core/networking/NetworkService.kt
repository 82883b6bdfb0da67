package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * A three-argument execute call resolves to the single-interceptor overload, whose interceptor
 * defaults to null; the other overload takes a list of interceptors. Cache reads go through a
 * deserializer and may return null. Writes take a serializer and an optional expiry timestamp, which
 * defaults to null. removeDataFromCache reports its result as a Boolean.
 */
interface NetworkService : Service {

    /**
     * Makes an HTTP Request.
     *
     * Leverage HttpRequestGenerator if you're building custom requests.
     *
     * @param request Request details.
     * @param listener The callback for when the request is done.
     * @param httpInterceptors The interceptors that will be called during the whole
     * http request process before the final response is returned.
     */
    fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    /**
     * Makes an HTTP Request.
     *
     * Leverage HttpRequestGenerator if you're building custom requests.
     *
     * @param request Request details.
     * @param listener The callback for when the request is done.
     * @param httpInterceptor The interceptor that will be called during the whole
     * http request process before the final response is returned.
     */
    fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null
    )

    /**
     * Get Cached Data Model
     *
     * Returns the data model stored in cache under the given key.
     *
     * @param key String
     * The key used to cache this data
     * @return The data model
     */
    fun <T : Any> getCachedDataModel(
        key: String,
        serializer: DeserializationStrategy<T>
    ): T?

    /**
     * Put Data Model in Cache
     *
     * Saves a Data Model in the cache
     *
     * @param key String
     * The key used to cache this data
     * @param serializer [SerializationStrategy]
     * The serializer that will be used to serialize the data model
     * @param dataModel T
     * The dataModel to put into cache
     */
    fun <T : Any> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        dataModel: T,
        expiryTimestampInMillis: Long? = null
    )

    /**
     * Remove data from the cache
     *
     * @param key String
     * The cache key that points to the desired value to remove
     * @return Boolean
     */
    fun removeDataFromCache(key: String): Boolean
}
