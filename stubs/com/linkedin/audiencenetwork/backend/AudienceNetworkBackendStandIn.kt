// Stand-in for the audience-network backend server (access tokens, telemetry events and tracking
// events). It runs on this machine on a free loopback port so runs and tests need no outside server.
package com.linkedin.audiencenetwork.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Issues a fresh random token to any non-blank `clientSecret` (401 otherwise), keeps and prints the
 * telemetry and tracking posts it receives, and answers 401 to a Bearer token it did not issue.
 */
class AudienceNetworkBackendStandIn(private val tokenLifetimeSeconds: Long = 3600) : AutoCloseable {

    /** One request the stand-in accepted: its path, query, Authorization header and body. */
    data class Received(val path: String, val query: String?, val authorization: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val issuedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()

    /** Every accepted telemetry and tracking post, in arrival order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()

    /** Tokens issued so far, oldest first. */
    val tokens: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/lanSdkAccessTokens") { exchange -> handle(exchange) { createToken(it) } }
        server.createContext("/lanSdkTelemetryEvents") { exchange -> handle(exchange) { keep(it) } }
        server.createContext("/event") { exchange -> handle(exchange) { keep(it) } }
    }

    fun start(): AudienceNetworkBackendStandIn = apply { server.start() }

    /** Forgets every issued token, so requests carrying one are answered with 401. */
    fun forgetTokens() = issuedTokens.clear()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, route: (HttpExchange) -> Pair<Int, String>) {
        val (status, answer) = try {
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            when {
                exchange.requestMethod != "POST" -> 405 to error("Only POST is accepted")
                authorization != null && authorization.removePrefix("Bearer ") !in issuedTokens ->
                    401 to error("Unknown access token")
                else -> route(exchange)
            }
        } catch (e: Exception) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun createToken(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestURI.query != "action=create") return 400 to error("Expected action=create")
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
        val clientSecret = (body["clientSecret"] as? JsonPrimitive)?.content
        if (clientSecret.isNullOrBlank()) return 401 to error("Invalid client secret")
        val token = ByteArray(24).also { random.nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        issuedTokens.add(token)
        tokens.add(token)
        println("[backend stand-in] issued token for client ${body["lanSdkClient"]}")
        return 200 to buildJsonObject {
            put("value", buildJsonObject {
                put("token", token)
                put("expiresInSeconds", tokenLifetimeSeconds)
            })
        }.toString()
    }

    private fun keep(exchange: HttpExchange): Pair<Int, String> {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // Only well-formed JSON is kept.
        Json.parseToJsonElement(body)
        val entry = Received(
            exchange.requestURI.path,
            exchange.requestURI.query,
            exchange.requestHeaders.getFirst("Authorization"),
            body
        )
        received.add(entry)
        println("[backend stand-in] received ${entry.path}${entry.query?.let { "?$it" } ?: ""}: $body")
        return 200 to JsonObject(emptyMap()).toString()
    }

    private fun error(message: String) = buildJsonObject { put("message", message) }.toString()
}
