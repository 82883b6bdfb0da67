/*
 * Sends HTTP requests with HttpURLConnection on the IO coroutine context and reports each result
 * to a caller's listener. Both execute overloads reach the list-based one, which runs the
 * interceptors on the request, opens and fills the connection, and passes the helper a wrapping
 * listener so interceptors see the response before the caller does. inject must run before
 * initialize, shutdown or execute, because logger and mutex are lateinit and those methods read
 * them. initialize and shutdown only set and clear a volatile flag, and execute does not check
 * that flag.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlin.coroutines.CoroutineContext

class HttpURLConnectionServiceImpl(
    private val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : NetworkService {

    private var liUncaughtExceptionHandler: LiUncaughtExceptionHandler? = null
    /**
     * Written from IO coroutines and read by isInitialized on any thread, so volatile makes each
     * write visible to later reads without taking the mutex.
     */
    @Volatile
    private var isHttpURLConnectionServiceInitialized = false
    /**
     * Serializes the check-and-set in initialize, so with two concurrent calls the first sets the
     * flag and the second logs that it is already initialized.
     */
    private lateinit var mutex: Mutex

    internal lateinit var logger: Logger

    /**
     * Returns at once. The callback runs later on the main context and always receives true,
     * whether this call set the flag or found it set. The lock is held while the callback runs, so
     * a slow callback delays other initialize calls.
     */
    override fun initialize(complete: (result: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "initialize() called" })
            mutex.lock()
            try {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug(TAG, { "Already initialized!" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }
                withContext(mainCoroutineContext) {
                    complete(isHttpURLConnectionServiceInitialized)
                }
            } finally {
                // Unlocking in finally keeps an exception from complete from leaving the mutex
                // held, which would suspend every later initialize call at lock().
                mutex.unlock()
            }
        }
    }

    /**
     * Supplies the dependencies that are not passed through the constructor.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    /**
     * Can still return false just after initialize returns, until its launched coroutine has set
     * the flag.
     */
    override fun isInitialized(): Boolean {
        return isHttpURLConnectionServiceInitialized
    }

    override fun <T : Any> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        dataModel: T,
        expiryTimestampInMillis: Long?
    ) {
        // Not implemented.
    }

    override fun <T : Any> getCachedDataModel(
        key: String,
        serializer: DeserializationStrategy<T>
    ): T? {
        return null
    }

    override fun removeDataFromCache(key: String): Boolean {
        return true
    }

    /**
     * Returns before the flag is cleared. A later initialize can set it back to true.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "shutdown() called" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    override fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, so the list overload handles every case.
        execute(
            request,
            listener,
            responseClass,
            if (httpInterceptor == null) emptyList() else listOf(httpInterceptor)
        )
    }

    override fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        // Only this log runs on the caller's thread. Interceptors, networking and all listener
        // calls happen on the IO context.
        logger.debug(TAG, { "execute(${request.url}) called" })
        CoroutineScope(ioCoroutineContext).launch {
            // Interceptors are consulted in list order, and the first one that declines ends the
            // request with onFailure and its message before any connection is opened; later
            // interceptors are not consulted.
            for (httpInterceptor in httpInterceptors) {
                if (httpInterceptor.shouldIntercept(request)) {
                    val interceptorResponse = httpInterceptor.intercept(request)
                    if (!interceptorResponse.proceed) {
                        val errorMessage = interceptorResponse.message
                            ?: "One of the HttpInterceptors doesn't want to proceed, returning the request"
                        logger.warn(TAG, { errorMessage })
                        listener.onFailure(errorMessage)
                        return@launch
                    }
                }
            }
            // The helper reports through this wrapper rather than the caller's listener. Every
            // interceptor whose shouldIntercept matched the request sees the response first, and
            // only then is the caller told.
            val httpResponseListener = object : HttpResponseListener<T> {
                override fun onFailure(reason: String, httpStatusCode: Int) {
                    // Failed responses pass back through the interceptors too, with the reason as
                    // body, so an interceptor sees a 401.
                    for (httpInterceptor in httpInterceptors) {
                        if (httpInterceptor.shouldIntercept(request)) {
                            httpInterceptor.intercept(HttpResponse(httpStatusCode, null, reason))
                        }
                    }
                    listener.onFailure(reason, httpStatusCode)
                }

                override fun onSuccess(response: HttpResponse<T>) {
                    // Responses pass back through the interceptors using the same shouldIntercept
                    // filter as the request.
                    for (httpInterceptor in httpInterceptors) {
                        if (httpInterceptor.shouldIntercept(request)) {
                            httpInterceptor.intercept(response)
                        }
                    }
                    listener.onSuccess(response)
                }
            }

            // Declared outside the try so finally can reach it. It stays null when the URL or
            // openConnection throws.
            var connection: HttpURLConnection? = null
            try {
                // A malformed URL throws here, inside the try, so the listener still hears onFailure.
                connection = URL(request.url).openConnection() as HttpURLConnection
                // Request fields must be set before connect, as HttpURLConnection rejects most
                // changes once connected; writing the body connects, so it fails inside this try.
                HttpURLConnectionHelper.addFieldsInRequest(connection, request)
                connection.connect()
                HttpURLConnectionHelper.handleNetworkResponse(
                    connection,
                    responseClass,
                    httpResponseListener,
                    gson,
                    logger
                )
            } catch (exception: Exception) {
                // Catches anything thrown while building the URL, setting fields, connecting or
                // handling the response. The caller then gets the single-argument onFailure, which
                // carries no HTTP status code and skips the interceptors.
                logger.error(TAG, { "Something went wrong. Reason: ${exception.message}" })
                listener.onFailure("Something went wrong. Reason: ${exception.message}")
            } finally {
                // Runs after the response is handled or an exception is caught, so the connection
                // is released on every path that opened one.
                connection?.disconnect()
            }
        }
    }

    private companion object {

        /**
         * Tag passed to every logger call in this class.
         */
        const val TAG = "HttpURLConnectionServiceImpl"
    }
}
