// Stand-in for the event server behind GlobalConfig.URL_EVENT. It runs on this machine on a free
// loopback port, decrypts each AES-GCM body (Base64 of a 12-byte IV, then ciphertext and 16-byte tag)
// with the key it is given, prints and keeps each event, and answers 200 with a small JSON body.
// A body that does not decrypt (events sent plain) is printed and kept as it came.
package com.torretor.report.eventserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EventServerStandIn(aesKey: String, private val print: Boolean = true) {

    /** One received POST: the body as it came, its plain text, and whether that text was decrypted. */
    data class Received(val body: String, val text: String, val decrypted: Boolean)

    private val key = SecretKeySpec(aesKey.toByteArray(Charsets.UTF_8), "AES")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val received = CopyOnWriteArrayList<Received>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/event"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val text = decrypt(body)
            val event = Received(body, text ?: body, text != null)
            received.add(event)
            if (print) {
                println("[event-server] ${exchange.requestMethod} ${exchange.requestURI} " +
                        (if (event.decrypted) "decrypted: " else "plain: ") + event.text)
            }
            val answer = """{"code":0,"msg":"ok","received":${received.size}}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    fun start(): EventServerStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun decrypt(body: String): String? = try {
        val bytes = Base64.getDecoder().decode(body.trim().replace(' ', '+'))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        cipher.doFinal(bytes, 12, bytes.size - 12).toString(Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
}
