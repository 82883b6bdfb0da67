/*
 * Shared test helpers. awaitOnMain pumps Robolectric's paused main looper until a callback
 * answers. Recorder is a network callback that records what it hears. RecordingNetworkService
 * records each request and answers at once. coreComponent builds the core component around such a
 * service.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Looper
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Idles the paused main looper until [start]'s callback delivers a value. */
fun <T> awaitOnMain(start: ((T) -> Unit) -> Unit): T {
    val result = LinkedBlockingQueue<Any?>()
    // Each value is wrapped in a one-element list because LinkedBlockingQueue rejects null, so a
    // callback answering null still ends the wait.
    start { result.add(listOf(it)) }
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        // The callback may be posted to the main looper, so the looper is idled on each 10 ms
        // round; past 30 s the check throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle()
        result.poll(10, TimeUnit.MILLISECONDS)?.let {
            @Suppress("UNCHECKED_CAST")
            return (it as List<T>)[0]
        }
        check(System.currentTimeMillis() < deadline) { "No answer within 30 s" }
    }
}

/** A user network callback that keeps the events it hears. */
class Recorder(val events: MutableList<String> = mutableListOf()) : NetworkCallback() {
    override fun onAvailable(network: Network) { events += "available" }
    override fun onLost(network: Network) { events += "lost" }
}

/** A [NetworkService] in place of the app's own: runs [beforeAnswer], answers as [answerOk] says, then keeps the request's URL and body. */
class RecordingNetworkService : NetworkService {
    /**
     * Each entry pairs a request's URL with its body text.
     */
    val requests = LinkedBlockingQueue<Pair<String, String>>()

    @Volatile
    var answerOk = true

    /**
     * Runs before the answer, so a test can block or count inside a request.
     */
    @Volatile
    var beforeAnswer: () -> Unit = {}

    override fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        // The body lambda is invoked here, on the calling thread; a request without a body records
        // an empty string.
        val sent = request.url to request.body?.contentBlock?.invoke().orEmpty()
        beforeAnswer()
        // Success always carries status 200, no headers and an empty JSONObject, whatever the
        // response class; failure reports "down" with 503.
        @Suppress("UNCHECKED_CAST")
        if (answerOk) listener.onSuccess(HttpResponse(200, null, JSONObject() as T)) else listener.onFailure("down", 503)
        // Recording after the answer means next() returns only once the listener has run.
        requests.add(sent)
    }

    /**
     * A non-null interceptor is wrapped in a one-element list; null gives an empty list.
     */
    override fun <T : Any> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) = execute(request, listener, responseClass, listOfNotNull(httpInterceptor))

    /**
     * Nothing is ever cached: reads give null, writes are dropped, and removal reports true.
     */
    override fun <T : Any> getCachedDataModel(key: String, serializer: DeserializationStrategy<T>): T? = null

    override fun <T : Any> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        dataModel: T,
        expiryTimestampInMillis: Long?
    ) = Unit

    override fun removeDataFromCache(key: String) = true

    override fun isInitialized() = true

    /**
     * Initialization answers true at once, on the calling thread.
     */
    override fun initialize(initializationCallback: (Boolean) -> Unit) = initializationCallback(true)

    override fun shutdown() = Unit

    /**
     * Waits up to 10 s for the next recorded request, then throws IllegalStateException.
     */
    fun next(): Pair<String, String> = requests.poll(10, TimeUnit.SECONDS) ?: error("No request within 10 s")
}

/** The core component as CoreServiceProvider builds it, around [networkService]. */
fun coreComponent(appContext: Context, networkService: NetworkService): CoreComponent =
    DaggerCoreComponent.factory().create(
        appContext, "2.1.0", "test-api-key", networkService,
        Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
        LogcatLoggingLevel.DISABLED, true, Gson(), "LanSdk"
    )
