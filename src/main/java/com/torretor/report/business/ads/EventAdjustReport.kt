/*
 * Reports ad revenue to the Adjust SDK in one of two ways: as an ad-revenue record with a fixed
 * network source and interstitial ad type, or as a plain event identified by the token. Both
 * methods are `@JvmStatic`, so Java callers can invoke them directly on the object. Both log and
 * swallow any exception, so callers never see a failure.
 */
package com.torretor.report.business.ads

import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent

/**
 * Adjust SDK报告工具类
 */
object EventAdjustReport {
    
    private const val TAG = "MyAdTrackingSDK"
    
    /**
     * 使用AdjustAdRevenue对象上报广告收入
     */
    @JvmStatic
    fun ReportAdjustAdRevenue(
        eventToken: String,          // Adjust 事件 token
        adUnit: String,              // 广告单元 ID，例如 ad_unit_interstitial_xxx
        revenue: Double              // 广告收入值
    ) {
        try {
            Log.d(TAG, "开始上报 AdjustAdRevenue: eventToken=$eventToken, adUnit=$adUnit, revenue=$revenue")

            // 创建 AdjustAdRevenue 对象
            val adRevenue = AdjustAdRevenue("applovin_max_sdk")
            // Revenue is always sent in USD. Here the eventToken is only a callback parameter and
            // does not select a tracked event.
            adRevenue.setRevenue(revenue, "USD")
            adRevenue.addCallbackParameter("ad_unit", adUnit)
            adRevenue.addCallbackParameter("event_token", eventToken)
            adRevenue.addCallbackParameter("ad_type", "interstitial")

            // 上报到 Adjust
            Adjust.trackAdRevenue(adRevenue)
            Log.d(TAG, "AdjustAdRevenue 上报调用完成: revenue=$revenue USD, network=applovin_max_sdk, eventToken=$eventToken")
        } catch (e: Exception) {
            Log.e(TAG, "AdjustAdRevenue 上报失败: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * 使用 Adjust.trackEvent 上报广告事件
     */
    @JvmStatic
    fun ReportAdjustEvent(
        eventToken: String,          // Adjust 事件 token
        adUnit: String,              // 广告单元 ID，例如 ad_unit_interstitial_xxx
        value: Double                // 广告收入值
    ) {
        try {
            val event = AdjustEvent(eventToken)
            event.addCallbackParameter("ad_unit", adUnit)
            // Revenue is attached only when it is positive. For example, value=0.0 or a negative
            // value tracks the event with just the ad_unit parameter.
            if (value > 0) {
                event.setRevenue(value, "USD")
            }
            Adjust.trackEvent(event)
            Log.d(TAG, "直接 Adjust 事件上报成功: $eventToken")
        } catch (e: Exception) {
            Log.e(TAG, "直接 Adjust 事件上报失败: ${e.message}", e)
        }
    }
}
