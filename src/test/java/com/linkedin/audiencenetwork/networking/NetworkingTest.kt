/*
 * Runs the network, authentication, telemetry and tracking services end to end against a backend
 * object started per test, whose base URL is passed through a system property. initialize calls
 * the public initialize, then waits for the authentication service's first token attempt and
 * stores its outcome in authenticated. execute sends a request through networkService and returns
 * the listener's outcome as a pair. post builds a POST with HttpRequestGenerator. Tests read
 * backend.received and backend.tokens to see what reached the server, and shutDown tears the SDK
 * down only if a component was created.
 */
package com.linkedin.audiencenetwork.networking

import com.linkedin.audiencenetwork.LinkedInAudienceNetwork
import com.linkedin.audiencenetwork.awaitOnMain
import com.linkedin.audiencenetwork.backend.AudienceNetworkBackendStandIn
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = AudienceNetworkBackendStandIn().start()

    /**
     * A serializable tracking event; its JSON is expected as the "eventBody" of the posted
     * tracking request.
     */
    @Serializable
    data class Click(val placement: String) : TrackingEvent

    /**
     * Matches the token endpoint's answer, a "value" object holding token and expiresInSeconds, so
     * execute can parse the body into a model class.
     */
    class TokenAnswer(val value: Token) {
        class Token(val token: String, val expiresInSeconds: Long)
    }

    @Before
    fun pointAtBackend() {
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backend.baseUrl)
    }

    @After
    fun shutDown() {
        // The URL is reset because the tracking test points it at a "/missing" path, and shutdown
        // should reach the backend root again.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backend.baseUrl)
        if (CoreServiceProvider.component != null) awaitOnMain<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) }
        backend.close()
        System.clearProperty(HttpRequestGenerator.BASE_URL_PROPERTY)
    }

    /**
     * The outcome of the first token attempt made by initialize; it stays false for a blank key.
     */
    private var authenticated = false

    private fun initialize(apiKey: String = "api-key"): CoreComponent {
        awaitOnMain<Boolean> { LinkedInAudienceNetwork.initialize(app, "2.1.0", apiKey, it) }
        val component = CoreServiceProvider.component!!
        // The core answers without waiting for the token; this waits for the first attempt.
        authenticated = awaitOnMain { component.authenticationService().initialize(it) }
        return component
    }

    private fun <T : Any> execute(
        request: HttpRequest,
        responseClass: Class<T>,
        interceptor: HttpInterceptor? = null
    ): Pair<Int, Any> = awaitOnMain { done ->
        CoreServiceProvider.component!!.networkService().execute(request, object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) = done(response.statusCode to response)
            override fun onFailure(reason: String, httpStatusCode: Int) = done(httpStatusCode to reason)
        }, responseClass, interceptor)
    }

    /**
     * The default body {"a":"b"} makes every POST carry a body; parameters go into the query.
     */
    private fun post(path: String, parameters: Map<String, String> = emptyMap(), body: Map<String, String> = mapOf("a" to "b")) =
        HttpRequestGenerator.generate(
            method = HttpRequest.Method.POST,
            path = path,
            parameters = parameters,
            bodyParameters = body,
            uncaughtExceptionHandler = CoreServiceProvider.component!!.liUncaughtExceptionHandler()
        )

    /**
     * Polls every 20 ms for up to 10 seconds, then fails through check with a message naming what
     * was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Parses the body of every request the backend received on the telemetry path as a JSON
     * object.
     */
    private fun telemetryBodies() = backend.received.filter { it.path == "/lanSdkTelemetryEvents" }
        .map { Json.parseToJsonElement(it.body).jsonObject }

    @Test
    fun revokeAccessTokenDropsTheTokenAndStartsANewSession() {
        val auth = initialize().authenticationService()
        // single() also asserts the backend issued exactly one token, which must be the one the
        // service holds.
        assertEquals(backend.tokens.single(), auth.getAccessToken()!!.token)
        val session = auth.clientSessionUUID

        // Revoking clears the held token and starts a new client session UUID.
        auth.revokeAccessToken()

        assertNull(auth.getAccessToken())
        assertNotEquals(session, auth.clientSessionUUID)
    }

    @Test
    fun aBlankKeyIsRefusedAndTheFailureIsSentAsTelemetry() {
        // A blank key makes the first attempt fail, so the backend issues no token. The failure
        // event, carrying "httpStatusCode: 401", is queued for telemetry.
        val component = initialize(apiKey = " ")
        val auth = component.authenticationService()
        assertFalse(authenticated)
        assertTrue(backend.tokens.isEmpty())
        assertNull(auth.getAccessToken())

        // Forcing the send pushes the queued failure event out instead of waiting for its queue to
        // fill.
        component.telemetryService().forceSendEvents()
        waitFor("the failure event") { telemetryBodies().any { "ACCESS_TOKEN_FETCH_FAILED" in it.toString() } }
        assertTrue("httpStatusCode: 401" in telemetryBodies().first { "ACCESS_TOKEN_FETCH_FAILED" in it.toString() }.toString())
    }

    @Test
    fun telemetryIsSubmittedWithTheClientAndTheEvents() {
        val component = initialize()
        component.telemetryService().reportEvent(
            TelemetryEvent(TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED, TelemetryEventSeverity.WARNING, 7L, "probe"),
            forceSend = true
        )
        waitFor("the event") { telemetryBodies().any { "probe" in it.toString() } }
        // The probe request must use the action=submit query and carry the current client session
        // UUID.
        val received = backend.received.last { "probe" in it.body }
        assertEquals("action=submit", received.query)
        val sent = Json.parseToJsonElement(received.body).jsonObject
        assertEquals(component.authenticationService().clientSessionUUID, sent["lanSdkClient"]!!.jsonObject["clientSessionUUID"]!!.jsonPrimitive.content)
        assertTrue((sent["events"] as JsonArray).any { it.jsonObject["description"]!!.jsonPrimitive.content == "probe" })
    }

    @Test
    fun theAuthInterceptorSendsTheBearerTokenAndA401RenewsIt() {
        val component = initialize()
        val auth = component.authenticationService()
        val token = auth.getAccessToken()!!.token

        // A 200 answer, with the Authorization header equal to "Bearer " plus the held token,
        // shows the interceptor attached it.
        assertEquals(200, execute(post("/event"), JSONObject::class.java, component.authHttpInterceptor()).first)
        assertEquals("Bearer $token", backend.received.last { it.path == "/event" }.authorization)

        // After the backend forgets its tokens the held one is refused with 401. A new token and
        // session then follow asynchronously, hence the waitFor.
        backend.forgetTokens()
        val session = auth.clientSessionUUID
        assertEquals(401, execute(post("/event"), JSONObject::class.java, component.authHttpInterceptor()).first)
        waitFor("a new token") { backend.tokens.size == 2 && auth.getAccessToken()?.token == backend.tokens.last() }
        assertNotEquals(session, auth.clientSessionUUID)
    }

    @Test
    fun withoutATokenTheInterceptorRefusesTheRequestAndFetchesOne() {
        val component = initialize()
        val auth = component.authenticationService()
        auth.revokeAccessToken()
        // Counting /event posts beforehand shows the refused request never reached the backend.
        val posted = backend.received.count { it.path == "/event" }

        val (status, reason) = execute(post("/event"), JSONObject::class.java, component.authHttpInterceptor())

        // With no token, the interceptor fails the request with -1 and a cache-failure reason, and
        // a second token is fetched in the background.
        assertEquals(-1, status)
        assertTrue((reason as String).startsWith("Failed to fetch 'AccessToken' from cache."))
        assertEquals(posted, backend.received.count { it.path == "/event" })
        waitFor("a fetched token") { auth.getAccessToken()?.token == backend.tokens.last() && backend.tokens.size == 2 }
    }

    @Test
    fun trackingPostsTheEventAndAnswersFailureWithTheStatus() {
        val tracking = initialize().trackingService()
        val event = TrackingEventWrapper(Click.serializer(), Click("banner"), mapOf("source" to "test"))

        // A 2xx answer maps to SuccessWithoutData; the posted body carries the event as eventBody
        // and the extra map as eventInfo.
        assertEquals(ResultWrapper.SuccessWithoutData, runBlocking { tracking.send(event) })
        val sent = Json.parseToJsonElement(backend.received.last { it.path == "/event" }.body).jsonObject
        assertEquals("""{"placement":"banner"}""", sent["eventBody"].toString())
        assertEquals("""{"source":"test"}""", sent["eventInfo"].toString())

        // Appending "/missing" to the base URL makes the backend answer 404, which the failure
        // reports as "HTTP Status Code: 404" in debugData.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backend.baseUrl + "/missing")
        val failure = runBlocking { tracking.send(event) } as ResultWrapper.Failure
        assertEquals("HTTP Status Code: 404", failure.debugData)
        assertTrue(failure.errorMsg.isNotEmpty())
    }

    @Test
    fun executeParsesA2xxBodyIntoTheResponseClassAndHandsOtherOutcomesToOnFailure() {
        initialize()
        val create = mapOf("action" to "create")

        // The create action with clientSecret "k" returns a token. The response's headers map is
        // read with the exact key "Content-type".
        val (_, asModel) = execute(post("/lanSdkAccessTokens", create, mapOf("clientSecret" to "k")), TokenAnswer::class.java)
        @Suppress("UNCHECKED_CAST")
        val model = asModel as HttpResponse<TokenAnswer>
        assertEquals(backend.tokens.last(), model.body.value.token)
        assertEquals("application/json", model.headers!!["Content-type"])

        // With String as the response class the raw body text is returned.
        val (_, asString) = execute(post("/lanSdkAccessTokens", create, mapOf("clientSecret" to "k")), String::class.java)
        assertTrue(((asString as HttpResponse<*>).body as String).contains(backend.tokens.last()))

        // An empty secret gives 401, and the error body text arrives as the failure reason.
        val refused = execute(post("/lanSdkAccessTokens", create, mapOf("clientSecret" to "")), JSONObject::class.java)
        assertEquals(401 to """{"message":"Invalid client secret"}""", refused)

        // The same path with GET and no body is answered 405.
        val get = post("/event").apply { method = HttpRequest.Method.GET; body = null }
        assertEquals(405, execute(get, JSONObject::class.java).first)
        // A URL without a scheme fails before any response, so the status is -1.
        assertEquals(-1, execute(HttpRequest("no-scheme/event"), JSONObject::class.java).first)

        // Once the backend is closed the connection fails and the status is again -1.
        backend.close()
        assertEquals(-1, execute(post("/event"), JSONObject::class.java).first)
    }
}
