package com.torretor.report

import com.torretor.report.eventserver.EventServerStandIn
import org.json.JSONObject
import org.junit.Assert.fail

/** Made-up 16-byte key. AESHelper builds its key once per class loader, so all tests share this one. */
const val TEST_KEY = "test-key-16bytes"
const val TEST_PACKAGE = "com.example.game"

/** The first event the stand-in received with this action (waits up to 10 s, sends are off-thread). */
fun EventServerStandIn.awaitEvent(action: String): Pair<EventServerStandIn.Received, JSONObject> {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        for (r in received) {
            val json = runCatching { JSONObject(r.text) }.getOrNull() ?: continue
            if ((json.optJSONObject("data") ?: json).optString("action") == action) return r to json
        }
        Thread.sleep(20)
    }
    fail("no '$action' event received; got ${received.map { it.text }}")
    throw AssertionError()
}

fun JSONObject.ext(): JSONObject = getJSONObject("data").getJSONObject("ext")
