package com.linkedin.audiencenetwork.core.networking

import a4.b_2
import a4.k

import com.linkedin.audiencenetwork.core.Service

/**
 * A three-argument execute call resolves to the single-interceptor overload, whose interceptor
 * defaults to null; the other overload takes a list of interceptors. Cache reads go through a
 * loader and may return null. Writes take a serializer and an optional expiration time, which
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
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>?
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
    fun <T> execute(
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
     * @param cacheKey String
     * The key used to cache this data
     * @return The data model
     */
    fun <T> getCachedDataModel(
        cacheKey: String,
        loader: b_2<T>
    ): T?

    /**
     * Put Data Model in Cache
     *
     * Saves a Data Model in the cache
     *
     * @param cacheKey String
     * The key used to cache this data
     * @param serializer [k]
     * The serializer that will be used to serialize the data model
     * @param dataModel T
     * The dataModel to put into cache
     */
    fun <T> putDataModelInCache(
        cacheKey: String,
        serializer: k<in T>,
        dataModel: T,
        expirationTime: Long? = null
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
