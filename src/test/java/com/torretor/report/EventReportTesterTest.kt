/*
 * Runs EventReportTester's full self-test against a local event server, then checks its log lines,
 * the events it sends and its text report.
 */
package com.torretor.report

import com.torretor.report.eventserver.EventServerStandIn
import com.torretor.report.utils.EventReportTester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventReportTesterTest {

    @Test
    fun allTestsPassAgainstTheEventServer() {
        val server = EventServerStandIn(TEST_KEY, print = false).start()
        try {
            AdReportManager.init(RuntimeEnvironment.getApplication(), TEST_PACKAGE, TEST_KEY, server.url)
            EventReportTester.runAllTests()
            val logs = ShadowLog.getLogsForTag("EventReport-EventReportTester").map { it.msg }
            // Passing the logs as the message shows what was logged if an expected pass line is
            // missing.
            assertTrue(logs.toString(), logs.containsAll(listOf("AES加密测试通过", "AES解密测试通过", "网络连接测试通过")))
            // The network check posts a plain, unencrypted body, while the full report goes out
            // encrypted as test_event.
            assertTrue(server.received.any { !it.decrypted && it.text == """{"test":"network"}""" })
            val (fullReport, event) = server.awaitEvent("test_event")
            assertTrue(fullReport.decrypted)
            assertEquals("test_value", event.getJSONObject("ext").getString("test_param"))

            val report = EventReportTester.generateTestReport()
            assertTrue(report, report.contains("URL: ${server.url}") && report.contains("AES Key: 已配置"))
        } finally {
            server.stop()
        }
    }
}
