package com.torretor.report

import com.torretor.report.business.ads.EventAdjustInit
import com.torretor.report.eventserver.EventServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the app's part: starts the event-server stand-in, initializes the reporter with a made-up
 * 16-byte AES key and the stand-in's URL, reports a few events, runs the attribution init and
 * prints the channel state. The stand-in prints each event it receives.
 */
@RunWith(RobolectricTestRunner::class)
class ReportExample {

    @Test
    fun run() {
        val key = "demo-key-16bytes" // 16 bytes -> AES-128; made up for this example
        val server = EventServerStandIn(key).start()
        println("event server stand-in at ${server.url}")
        try {
            val context = RuntimeEnvironment.getApplication()
            AdReportManager.init(context, context.packageName, key, server.url)
            AdReportManager.reportAdClick("banner_home", "banner")
            AdReportManager.reportAdRevenue("interstitial_level_end", 0.0125)
            AdReportManager.reportCustomEvent("shop_open", """{"tab":"coins","items":3}""")
            EventAdjustInit.initAdjust(context, "demoAppToken", false)

            // app_start, ad_click, ad_price, shop_open and adjust_attribution
            val deadline = System.currentTimeMillis() + 10_000
            while (server.received.size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            println("events received by the stand-in: ${server.received.size}")
            println("channel ready=${AdReportManager.isChannelReady()} user=${AdReportManager.isChannelUser()} " +
                    "network=${AdReportManager.getChannelNetwork()} (EventAdjustInit: ready=${EventAdjustInit.isChannelReady()} " +
                    "user=${EventAdjustInit.isChannelUser()} network=${EventAdjustInit.getChannelNetwork()})")
        } finally {
            server.stop()
        }
    }
}
