/*
 * Drives the SDK through an app's life under Robolectric against a local HTTP backend, whose base
 * URL is handed over through a system property. The run initializes the SDK, reads the bidder
 * token, sends a tracking event and runs an authenticated POST. It then makes the backend forget
 * its tokens to force a renewal, shuts down, and initializes again with a blank API key until the
 * failed token fetch reaches the backend. Every callback-based call goes through awaitOnMain,
 * which starts the call and then keeps idling the paused main looper, so work posted there can run
 * until the callback delivers a value.
 */
package com.linkedin.audiencenetwork

import android.content.ComponentCallbacks2
import android.os.Looper.getMainLooper
import com.linkedin.audiencenetwork.backend.AudienceNetworkBackendStandIn
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * Does an app's part: initializes the SDK against the backend stand-in, reads the bidder token,
 * sends a tracking event, makes one authenticated request and shuts down; then shows a blank API
 * key being refused.
 */
@RunWith(RobolectricTestRunner::class)
class AudienceNetworkExample {

    /**
     * Serializable so TrackingEventWrapper can encode it with AdShown.serializer().
     */
    @Serializable
    data class AdShown(val placement: String, val durationMillis: Long) : TrackingEvent

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // use closes the backend when the block ends, also when a call inside throws.
        AudienceNetworkBackendStandIn().start().use { backend ->
            System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backend.baseUrl)
            println("Backend stand-in at ${backend.baseUrl}")

            val initialized = awaitOnMain<Boolean> { done ->
                LinkedInAudienceNetwork.initialize(app, "1.0.0", "example-client-api-key", done)
            }
            println("initialize(api key) -> $initialized")
            println("bidderToken -> ${LinkedInAudienceNetwork.bidderToken}")

            // The !! throws at once if CoreServiceProvider holds no component at this point.
            val component = CoreServiceProvider.component!!
            // runBlocking because send is a suspend function; the result is later compared by
            // identity with the SuccessWithoutData object.
            val tracked = runBlocking {
                component.trackingService().send(
                    TrackingEventWrapper(AdShown.serializer(), AdShown("home_banner", 1500), mapOf("source" to "example"))
                )
            }
            println("trackingService.send -> ${if (tracked === ResultWrapper.SuccessWithoutData) "SuccessWithoutData" else tracked}")

            // Built once and executed twice below, so the second run shows what happens when the
            // backend no longer accepts the stored token.
            val request = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                path = "/event",
                body = HttpRequestBody("application/json") { """{"eventBody":{"click":"home_banner"}}""" },
                uncaughtExceptionHandler = component.liUncaughtExceptionHandler()
            )
            println("authenticated request -> ${executeWithAuth(request)}")
            // True when the Authorization header of the last request the backend received carries
            // the last token the backend issued.
            println("Bearer token issued by backend -> ${backend.received.last().authorization == "Bearer ${backend.tokens.last()}"}")

            val auth = component.authenticationService()
            val sessionBefore = auth.clientSessionUUID
            // From here the stored token is rejected, so the next execute needs a new one.
            // awaitUntil then waits until the backend has issued a second token and the service
            // holds exactly that one.
            backend.forgetTokens()
            println("same request after the backend forgot its tokens -> ${executeWithAuth(request)}")
            awaitUntil { backend.tokens.size == 2 && auth.getAccessToken()?.token == backend.tokens.last() }
            // Compares the session UUID read before the renewal with the current one.
            println("token renewed -> true; new session UUID -> ${auth.clientSessionUUID != sessionBefore}")

            println("shutdown -> ${awaitOnMain<Boolean> { done -> LinkedInAudienceNetwork.shutdown(app, done) }}")

            // A blank API key, the case whose refusal is shown below.
            val refused = awaitOnMain<Boolean> { done -> LinkedInAudienceNetwork.initialize(app, "1.0.0", " ", done) }
            // The core answers without waiting for the token; asking the authentication service
            // again waits for its first attempt and tries once more.
            val authenticated = awaitOnMain<Boolean> { done ->
                CoreServiceProvider.component!!.authenticationService().initialize(done)
            }
            println("initialize(blank api key) -> $refused; authentication service initialized -> $authenticated")
            // The app goes to the background, which sends the buffered telemetry.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
            // Polls the request bodies the backend received until one mentions the failed token
            // fetch; awaitOnMain's 30 s limit ends the wait otherwise.
            awaitUntil { backend.received.any { "ACCESS_TOKEN_FETCH_FAILED" in it.body } }
            println("ACCESS_TOKEN_FETCH_FAILED reported -> true")
            println("shutdown -> ${awaitOnMain<Boolean> { done -> LinkedInAudienceNetwork.shutdown(app, done) }}")
        }
    }

    /**
     * Runs the request through the network service with the auth interceptor and turns either
     * callback into one string, so both outcomes print the same way.
     */
    private fun executeWithAuth(request: HttpRequest): String = awaitOnMain { done ->
        val component = CoreServiceProvider.component!!
        component.networkService().execute(request, object : HttpResponseListener<JSONObject> {
            override fun onSuccess(response: HttpResponse<JSONObject>) =
                done("success ${response.statusCode} ${response.body}")

            override fun onFailure(reason: String, httpStatusCode: Int) =
                done("failure $httpStatusCode $reason")
        }, JSONObject::class.java, component.authHttpInterceptor())
    }

    /**
     * Polls the condition every 10 ms on a separate thread and answers through awaitOnMain, so the
     * main looper keeps being idled while it waits.
     */
    private fun awaitUntil(condition: () -> Boolean) = awaitOnMain<Unit> { done ->
        Thread {
            while (!condition()) Thread.sleep(10)
            done(Unit)
        }.start()
    }

    /** Idles the paused main looper until [start]'s callback delivers a value. */
    private fun <T> awaitOnMain(start: ((T) -> Unit) -> Unit): T {
        // Unset is a private sentinel no callback can deliver, so an answer of null or false still
        // ends the loop.
        val result = AtomicReference<Any?>(Unset)
        start { result.set(it) }
        val deadline = System.currentTimeMillis() + 30_000
        while (result.get() === Unset) {
            // Throws IllegalStateException after 30 s instead of hanging the test.
            check(System.currentTimeMillis() < deadline) { "No answer within 30 s" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }

    private object Unset
}
