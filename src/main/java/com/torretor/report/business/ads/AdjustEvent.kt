/*
 * Builds event payloads of one shape: a data object holding ext parameters and an action name,
 * plus a bp object from EventUtils.buildDeviceInfo. It then passes the serialized string to
 * CustomEventUtils.trackCustomEvent. The actions ad_price, ad_click, ad_pull, ad_show, app_start
 * and level_start are fixed here, while trackCustomEvent uses the caller's event name. Revenue
 * reporting runs on a new thread, and every other method runs on the caller's thread. Each method
 * catches its own exceptions and only logs them, so callers never see a failed report.
 */
package com.torretor.report.business.ads

import com.torretor.report.business.helper.EventUtils
import com.torretor.report.utils.CustomEventUtils
import com.torretor.report.utils.LogEx

import org.json.JSONObject

/**
 * 广告及自定义事件上报
 */
object AdjustEvent {

    /**
     * 广告收益上报
     * @param adUnitId 广告位ID
     * @param valueMicros 收益（微单位）
     * @param currencyCode 货币单位，默认为USD
     */
    fun eventAdjust(adUnitId : String?, valueMicros: Long, currencyCode: String = "USD") {
        // Each revenue event starts a fresh thread, so this call returns at once. Consecutive
        // revenue reports may finish in any order.
        Thread {
            // A null unit id sends nothing; the thread simply ends.
            adUnitId?.let {
                // Used only in the log: 1500000 micros reads as 1.5, while the payload carries the
                // integer micro value.
                val revenue = valueMicros / 1_000_000.0
                try {
                    LogEx.logDebug("AdjustEvent", "Track ad revenue: unitId=$adUnitId, revenue=$revenue")
                    val ext = JSONObject()
                    ext.put("ad_unit", adUnitId)
                    ext.put("valueMicros", valueMicros)
                    ext.put("currencyCode", currencyCode)

                    val data = JSONObject()
                    data.put("ext", ext)
                    data.put("action", "ad_price")

                    val payload = JSONObject()
                    payload.put("data", data)
                    payload.put("bp", EventUtils.buildDeviceInfo())
                    CustomEventUtils.trackCustomEvent(payload.toString())
                    
                } catch (e: Exception) {
                    // Failures are logged on the worker thread and never reach the caller.
                    LogEx.logDebug("AdjustEvent", "Track ad revenue failed: ${e.message}")
                }
            }
        }.start()
    }
    
    /**
     * 广告点击上报
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun trackAdClick(adUnitId: String, adType: String) {
        try {
            val ext = JSONObject()
            ext.put("ad_unit", adUnitId)
            ext.put("ad_type", adType)

            val data = JSONObject()
            data.put("ext", ext)
            data.put("action", "ad_click")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad click failed: ${e.message}")
        }
    }
    
    /**
     * 广告拉取上报
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun trackAdPull(adUnitId: String, adType: String) {
        try {
            val ext = JSONObject()
            ext.put("ad_unit", adUnitId)
            ext.put("ad_type", adType)

            val data = JSONObject()
            data.put("ext", ext)
            data.put("action", "ad_pull")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad pull failed: ${e.message}")
        }
    }
    
    /**
     * 广告展示上报
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun trackAdShow(adUnitId: String, adType: String) {
        try {
            val ext = JSONObject()
            ext.put("ad_unit", adUnitId)
            ext.put("ad_type", adType)

            val data = JSONObject()
            data.put("ext", ext)
            data.put("action", "ad_show")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track ad show failed: ${e.message}")
        }
    }


    /**
     * 应用启动事件上报
     */
    fun trackAppStart() {
        try {
            val data = JSONObject()
            // An empty ext keeps app_start in the same payload shape as the events that carry
            // parameters.
            data.put("ext", JSONObject())
            data.put("action", "app_start")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track app start failed: ${e.message}")
        }
    }
    
    /**
     * 自定义事件上报
     * @param eventName 事件名称
     * @param ext 事件参数
     */
    fun trackCustomEvent(eventName: String, ext: Map<String, Any>? = null) {
        try {
            // A null map and an empty map both give an empty ext. Values go to JSONObject.put as
            // given, so a non-finite Double such as NaN makes put throw, and the whole event ends
            // in the catch below.
            val extJson = JSONObject()
            ext?.forEach { (key, value) ->
                extJson.put(key, value)
            }

            val data = JSONObject()
            data.put("ext", extJson)
            // The caller's event name becomes the action, so a name equal to a fixed action such
            // as ad_click produces the same data.action as that built-in event.
            data.put("action", eventName)

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("CustomEvent", "report CustomEvent failed: ${e.message}")
        }
    }
    
    /**
     * 关卡开始事件上报
     * @param levelId 关卡ID
     * @param levelCount 关卡编号
     */
    fun trackLevelStart(levelId: String, levelCount: Int) {
        try {
            val ext = JSONObject()
            ext.put("levelId", levelId)
            ext.put("level_count", levelCount)

            val data = JSONObject()
            data.put("ext", ext)
            data.put("action", "level_start")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            CustomEventUtils.trackCustomEvent(payload.toString())
        } catch (e: Exception) {
            LogEx.logDebug("AdjustEvent", "Track level start failed: ${e.message}")
        }
    }
}
