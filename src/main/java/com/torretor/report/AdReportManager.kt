/*
 * Checks setup arguments, stores them in GlobalConfig, prepares shared preferences and channel
 * defaults, then forwards ad, level, launch and custom events to AdjustEvent. init must succeed
 * before any report method is used. It sets isInitialized only after SharedPrefsManager, the
 * channel defaults, GlobalConfig and NewComUtils are set up, and every report method starts with
 * checkInitialized, which throws IllegalStateException when the flag is false. The channel-state
 * queries read SharedPrefsManager directly and skip that check. The JSON variant of
 * reportCustomEvent turns a JSON string into a map before forwarding it, and sends the event
 * without data when parsing fails.
 */
package com.torretor.report

import android.content.Context

import com.torretor.report.business.ads.AdjustEvent
import com.torretor.report.business.helper.NewComUtils
import com.torretor.report.utils.EventReportTester
import com.torretor.report.utils.LogEx
import com.torretor.report.utils.SharedPrefsManager

import org.json.JSONObject

/**
 * 广告事件上报管理类
 */
object AdReportManager {

    /** 是否已经初始化 */
    private var isInitialized = false

    /**
     * Runs at the top of every report method and throws rather than logs, so a caller whose init
     * returned early on blank arguments, or failed partway, gets an exception on its first report.
     */
    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("AdReportManager not initialized. Call init() first.")
        }
    }

    /**
     * Copies each top-level entry as JSONObject.get returns it, so nested values are not
     * flattened: {a:1, b:{c:2}} gives a -> 1 and b -> a JSONObject, and a JSON null stays
     * JSONObject.NULL.
     */
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            map[key] = value
        }

        return map
    }

    /**
     * 设置渠道配置默认值（仅在sp中缺少渠道数据时）
     */
    private fun setChannelConfigDefaults() {
        try {
            // 检查sp中是否存在渠道数据
            val prefsForInit = SharedPrefsManager.getPrefsForInit()
            // A reset runs only when prefs are available and at least one of the three channel
            // keys is missing, for example when is_channel_user is absent but the other two exist.
            // When getPrefsForInit returns null, nothing is reset and the else branch's log runs.
            if (prefsForInit != null && (!prefsForInit.contains("is_channel_ready")
                        || !prefsForInit.contains("channel_network")
                        || !prefsForInit.contains("is_channel_user"))
            ) {
                LogEx.logDebug("AdReportManager", "设置渠道配置默认值...")
                // 只有在没有渠道数据时才设置默认值
                SharedPrefsManager.resetToDefaults()
                LogEx.logDebug("AdReportManager", "渠道配置默认值设置完成")
            } else {
                LogEx.logDebug("AdReportManager", "渠道配置已存在，跳过默认值设置")
            }
        } catch (e: Exception) {
            LogEx.logError("AdReportManager", "设置默认值失败: ${e.message}")
            // 出错时使用默认逻辑
            SharedPrefsManager.resetToDefaults()
        }
    }

    /**
     * 获取渠道网络
     * @return 渠道网络名称，如果未判断则返回"Organic"
     */
    fun getChannelNetwork(): String {
        // A null stored network maps to Organic, the same value EventAdjustInit stores when an
        // attribution has no network.
        return SharedPrefsManager.getChannelNetwork() ?: "Organic"
    }

    /**
     * 初始化事件上报库
     *
     * @param context 应用上下文
     * @param packageName 包名
     * @param keyAes AES密钥
     * @param urlEvent 事件上报URL
     */
    fun init(
        context: Context,
        packageName: String,
        keyAes: String,
        urlEvent: String
    ) {
        LogEx.logDebug("AdReportManager", "=== 开始初始化事件上报库 ===")
        LogEx.logDebug("AdReportManager", "Package Name: $packageName")
        LogEx.logDebug("AdReportManager", "Event URL: $urlEvent")
        LogEx.logDebug("AdReportManager", "AES Key Length: ${keyAes.length}")

        // All three arguments are checked before returning, so every blank one is logged in one
        // pass. On any error, init returns without throwing and isInitialized stays false.
        val errors = mutableListOf<String>()

        // 检查参数有效性
        if (packageName.isBlank()) {
            errors.add("Package Name为空")
        }
        if (keyAes.isBlank()) {
            errors.add("AES Key为空")
        }
        if (urlEvent.isBlank()) {
            errors.add("Event URL为空")
        }

        if (errors.isNotEmpty()) {
            LogEx.logError("AdReportManager", "初始化参数问题:")
            errors.forEach { LogEx.logError("AdReportManager", "- $it") }
            return
        }

        // SharedPrefsManager must be initialized before setChannelConfigDefaults, which reads it.
        // Any exception in these steps is logged and swallowed; if it happens before isInitialized
        // is set, later report calls throw.
        try {
            // 1. 初始化SharedPrefsManager
            SharedPrefsManager.init(context)

            // 设置渠道配置默认值
            setChannelConfigDefaults()

            // 2. 初始化全局配置
            GlobalConfig.PACKAGE_NAME = packageName
            GlobalConfig.KEY_AES = keyAes
            GlobalConfig.URL_EVENT = urlEvent
            LogEx.logDebug("AdReportManager", "全局配置设置完成")

            // 记录渠道配置默认值
            LogEx.logDebug("AdReportManager", "渠道配置默认值: ${SharedPrefsManager.getDefaultValues()}")

            // 3. 初始化NewComUtils
            NewComUtils.init(context)
            LogEx.logDebug("AdReportManager", "NewComUtils初始化完成")

            // Set before reportAppStart because that call begins with checkInitialized; in the
            // reverse order, the launch event would throw and be logged as an init failure.
            // Calling init again repeats every step, including another app_start event.
            isInitialized = true
            LogEx.logDebug("AdReportManager", "=== 事件上报库初始化完成 ===")

            // 4. 初始化后立即进行配置测试和应用启动上报
            EventReportTester.testConfiguration()
            reportAppStart()
        } catch (e: Exception) {
            LogEx.logError("AdReportManager", "初始化失败: ${e.message}")
            e.printStackTrace()
        }
    }

    // 渠道归因相关方法

    /**
     * 检查渠道是否已准备好
     * @return 渠道是否已判断完成
     */
    fun isChannelReady(): Boolean {
        return SharedPrefsManager.isChannelReady()
    }

    /**
     * 检查是否为渠道用户
     * @return true表示是渠道用户，false表示自然用户
     */
    fun isChannelUser(): Boolean {
        return SharedPrefsManager.isChannelUser()
    }

    /**
     * 重置渠道配置为默认值
     */
    fun resetChannelConfigToDefaults() {
        SharedPrefsManager.resetToDefaults()
        LogEx.logDebug("AdReportManager", "渠道配置已重置为默认值")
    }

    /**
     * 广告点击上报
     *
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun reportAdClick(adUnitId: String, adType: String) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报广告点击: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdClick(adUnitId, adType)
    }

    /**
     * 广告拉取上报
     *
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun reportAdPull(adUnitId: String, adType: String) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报广告拉取: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdPull(adUnitId, adType)
    }

    /**
     * 广告收入上报
     *
     * @param adUnitId 广告位ID
     * @param revenue 广告收入
     * @param currency 货币单位，默认为USD
     */
    fun reportAdRevenue(adUnitId: String, revenue: Double, currency: String = "USD") {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报广告收入: unitId=$adUnitId, revenue=$revenue, currency=$currency")
        // Revenue becomes micro units, and toLong truncates toward zero: 1.5 USD gives 1500000.
        // AdjustEvent sends this integer and divides it back only for its log. This call returns
        // before the payload is sent, because AdjustEvent builds and sends it on its own thread.
        AdjustEvent.eventAdjust(adUnitId, (revenue * 1000000).toLong(), currency)
    }

    /**
     * 广告展示上报
     *
     * @param adUnitId 广告位ID
     * @param adType 广告类型
     */
    fun reportAdShow(adUnitId: String, adType: String) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报广告展示: unitId=$adUnitId, type=$adType")
        AdjustEvent.trackAdShow(adUnitId, adType)
    }

    /**
     * 应用启动事件上报
     */
    fun reportAppStart() {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报应用启动事件")
        AdjustEvent.trackAppStart()
    }

    /**
     * 自定义事件上报
     *
     * @param eventName 事件名称
     */
    fun reportCustomEvent(eventName: String) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "自定义事件: =$eventName")
        AdjustEvent.trackCustomEvent(eventName)
    }

    /**
     * 自定义事件上报（带JSON数据）
     *
     * @param eventName 事件名称
     * @param jsonData JSON字符串格式的事件数据
     */
    fun reportCustomEvent(eventName: String, jsonData: String) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "自定义事件(JSON): eventName=$eventName, jsonData=$jsonData")

        try {
            // Only a blank string or the exact text {} takes the no-data path. A { } with a space
            // is parsed into an empty map, which AdjustEvent sends as the same empty ext.
            if (jsonData.isBlank() || jsonData == "{}") {
                // 空JSON直接上报
                AdjustEvent.trackCustomEvent(eventName)
            } else {
                // 解析JSON字符串为JSONObject
                val jsonObject = JSONObject(jsonData)
                // 直接将JSONObject转换为Map
                val eventData = jsonObjectToMap(jsonObject)
                AdjustEvent.trackCustomEvent(eventName, eventData)
            }
        } catch (e: Exception) {
            // Reached when the string is not a JSON object, such as a JSON array or malformed
            // text. AdjustEvent.trackCustomEvent catches its own failures, so its errors do not
            // land here.
            LogEx.logError("AdReportManager", "解析JSON数据失败: ${e.message}")
            // 解析失败时不带数据上报
            AdjustEvent.trackCustomEvent(eventName)
        }
    }

    /**
     * 关卡开始事件上报
     *
     * @param levelId 关卡ID
     * @param levelCount 关卡编号
     */
    fun reportLevelStart(levelId: String, levelCount: Int) {
        checkInitialized()

        LogEx.logDebug("AdReportManager", "上报关卡开始: levelId=$levelId, count=$levelCount")
        AdjustEvent.trackLevelStart(levelId, levelCount)
    }
}
