/*
 * Runs AdReportManager against a local event server that decrypts each POST body with TEST_KEY and
 * keeps it, and finds events by their action. setUp starts a fresh server on a free loopback port,
 * and tearDown stops it. The manager is a singleton whose state outlives each test, so every test
 * calls init with the current server URL before it reports. The tests cover a blank URL, the ext
 * of each report kind, encryption under concurrent reports, and not waiting on a silent server.
 */
package com.torretor.report

import com.torretor.report.eventserver.EventServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AdReportManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: EventServerStandIn

    @Before
    fun setUp() {
        server = EventServerStandIn(TEST_KEY, print = false).start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun initSendsEncryptedAppStart_blankParameterInitializesNothing() {
        // isInitialized is a static field that an earlier test may have set; clearing it lets the
        // blank-URL init below show that it leaves the manager unusable.
        AdReportManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, " ")
        // A blank URL (here a single space) initializes nothing, so reporting throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { AdReportManager.reportAdClick("u", "banner") }

        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, server.url)
        // A successful init sends app_start, whose bp block carries the package name and, here,
        // the Organic channel.
        val (received, event) = server.awaitEvent("app_start")
        assertTrue(received.decrypted)
        assertEquals(TEST_PACKAGE, event.getJSONObject("bp").getString("package_name"))
        assertEquals("Organic", event.getJSONObject("bp").getString("channel_network"))
    }

    @Test
    fun eachReportArrivesEncryptedWithItsExt() {
        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, server.url)
        AdReportManager.reportAdClick("u_click", "banner")
        AdReportManager.reportAdPull("u_pull", "native")
        AdReportManager.reportAdShow("u_show", "interstitial")
        AdReportManager.reportAdRevenue("u_rev", 1.5, "EUR")
        AdReportManager.reportLevelStart("lv_7", 7)
        AdReportManager.reportCustomEvent("tutorial_done")
        AdReportManager.reportCustomEvent("shop_open", """{"coins":5,"tab":{"id":"gems"}}""")
        // "[1,2]" parses as a JSON array, not an object, and the event still arrives with an empty
        // ext.
        AdReportManager.reportCustomEvent("bad_json", "[1,2]")

        assertEquals("banner", server.awaitEvent("ad_click").second.ext().getString("ad_type"))
        assertEquals("u_pull", server.awaitEvent("ad_pull").second.ext().getString("ad_unit"))
        assertEquals("interstitial", server.awaitEvent("ad_show").second.ext().getString("ad_type"))
        val price = server.awaitEvent("ad_price").second.ext()
        // Revenue goes out in micros: 1.5 EUR × 1,000,000 = 1_500_000.
        assertEquals(listOf(1_500_000L, "EUR"), listOf(price.getLong("valueMicros"), price.getString("currencyCode")))
        assertEquals(7, server.awaitEvent("level_start").second.ext().getInt("level_count"))
        // A custom event with no parameters still carries an ext, which is empty.
        assertEquals(0, server.awaitEvent("tutorial_done").second.ext().length())
        val shop = server.awaitEvent("shop_open").second.ext()
        assertEquals(5, shop.getInt("coins"))
        assertEquals("gems", shop.getJSONObject("tab").getString("id"))
        assertEquals(0, server.awaitEvent("bad_json").second.ext().length())
        assertTrue(server.received.all { it.decrypted })
    }

    @Test
    fun concurrentReportsAreAllEncrypted() {
        // The revenue report encrypts on its own thread while the others encrypt on the caller's.
        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, server.url)
        // 200 rounds × 2 reports, plus the app_start sent by init, make the 401 events waited for
        // below.
        repeat(200) {
            AdReportManager.reportAdRevenue("u$it", 0.01)
            AdReportManager.reportAdClick("u$it", "banner")
        }
        val deadline = System.currentTimeMillis() + 60_000
        // Sends run off the calling thread, so this polls every 20 ms for up to 60 s.
        while (server.received.size < 401 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(401, server.received.size)
        // Comparing with an empty list makes a failure print the text of each body that did not
        // decrypt.
        assertEquals(emptyList<String>(), server.received.filter { !it.decrypted }.map { it.text })
    }

    @Test
    fun reportDoesNotWaitForTheServer() {
        // Accepts connections in the backlog but never answers; a blocking send would wait 15 s.
        ServerSocket(0).use { silent ->
            AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, "http://127.0.0.1:${silent.localPort}/event")
            val start = System.currentTimeMillis()
            AdReportManager.reportAdClick("u", "banner")
            AdReportManager.reportCustomEvent("after_click")
            // Both reports return within 3 s, well under the 15 s a blocking send would take.
            assertTrue(System.currentTimeMillis() - start < 3_000)
        }
    }
}
