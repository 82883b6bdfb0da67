/*
 * Checks the channel state that EventAdjustInit derives from the attribution client, and what
 * EventAdjustReport hands that client. The com.adjust.sdk client here keeps static, in-memory
 * state. Its initSdk gives an Organic attribution, setAttributionNetwork fires the change
 * listener, and tracked events and ad revenue are kept in lists the tests read. setUp starts a
 * local event server and initializes AdReportManager with it, so the adjust_attribution report can
 * be awaited.
 */
package com.torretor.report

import com.adjust.sdk.Adjust
import com.torretor.report.business.ads.EventAdjustInit
import com.torretor.report.business.ads.EventAdjustReport
import com.torretor.report.eventserver.EventServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventAdjustTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: EventServerStandIn

    @Before
    fun setUp() {
        server = EventServerStandIn(TEST_KEY, print = false).start()
        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, server.url)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Asserts the same ready, user and network values through both EventAdjustInit and
     * AdReportManager, so the two views must agree.
     */
    private fun assertChannel(ready: Boolean, user: Boolean, network: String) {
        assertEquals(listOf(ready, user, network),
            listOf(EventAdjustInit.isChannelReady(), EventAdjustInit.isChannelUser(), EventAdjustInit.getChannelNetwork()))
        assertEquals(listOf(ready, user, network),
            listOf(AdReportManager.isChannelReady(), AdReportManager.isChannelUser(), AdReportManager.getChannelNetwork()))
    }

    @Test
    fun attributionIsStoredReportedAndSurvivesInit() {
        assertChannel(false, false, "Organic")
        // Starting the client delivers the Organic attribution: the channel becomes ready but not
        // a user, and adjust_attribution is reported with channel_type organic.
        EventAdjustInit.initAdjust(context, "appToken", false)
        assertChannel(true, false, "Organic")
        val ext = server.awaitEvent("adjust_attribution").second.ext()
        assertEquals("organic", ext.getString("channel_type"))

        Adjust.setAttributionNetwork("googleads")
        assertChannel(true, true, "googleads")

        // Re-initializing the manager keeps the stored channel state.
        AdReportManager.init(context, TEST_PACKAGE, TEST_KEY, server.url)
        assertChannel(true, true, "googleads")

        // Resetting returns the channel to not ready, not a user, and Organic.
        AdReportManager.resetChannelConfigToDefaults()
        assertChannel(false, false, "Organic")
    }

    @Test
    fun onlyANetworkOtherThanOrganicMakesAChannelUser() {
        EventAdjustInit.initAdjust(context, "appToken", true)
        // "ORGANIC" in capitals still does not make a user, though the network is kept as given.
        Adjust.setAttributionNetwork("ORGANIC")
        assertChannel(true, false, "ORGANIC")
        // A null network reads back as Organic.
        Adjust.setAttributionNetwork(null)
        assertChannel(true, false, "Organic")
    }

    @Test
    fun revenueAndEventsReachTheAttributionClient() {
        EventAdjustReport.ReportAdjustAdRevenue("evTok", "unit_1", 0.02)
        val revenue = Adjust.trackedAdRevenues.last()
        assertEquals(listOf("applovin_max_sdk", 0.02, "USD"), listOf(revenue.source, revenue.revenue, revenue.currency))
        // Ad revenue is tracked with source applovin_max_sdk in USD, and the event token and an
        // interstitial ad_type are added as callback parameters beside the ad unit.
        assertEquals(mapOf("ad_unit" to "unit_1", "event_token" to "evTok", "ad_type" to "interstitial"),
            revenue.callbackParameters)

        EventAdjustReport.ReportAdjustEvent("tokPaid", "unit_2", 0.5)
        val paid = Adjust.trackedEvents.last()
        assertEquals(listOf("tokPaid", 0.5, "USD"), listOf(paid.eventToken, paid.revenue, paid.currency))
        assertEquals(mapOf("ad_unit" to "unit_2"), paid.callbackParameters)

        // A zero revenue tracks the event with no revenue set, so revenue stays null.
        EventAdjustReport.ReportAdjustEvent("tokFree", "unit_3", 0.0)
        assertEquals("tokFree", Adjust.trackedEvents.last().eventToken)
        assertNull(Adjust.trackedEvents.last().revenue)
    }
}
