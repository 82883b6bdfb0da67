/*
 * Starts the Adjust SDK and turns its attribution callbacks into stored channel state and a
 * reported adjust_attribution event. initAdjust initializes SharedPrefsManager and records the app
 * token in GlobalConfig. It then registers this object for both attribution-read and
 * attribution-changed callbacks and starts the SDK. Both callbacks go through
 * handleAttributionResult, which marks the channel ready, stores the network name and whether it
 * is non-Organic, and reports the result. One install can therefore record and report attribution
 * more than once. The query methods read back what was stored.
 */
package com.torretor.report.business.ads

import android.content.Context
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnAttributionReadListener
import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.EventUtils
import com.torretor.report.utils.LogEx
import com.torretor.report.utils.SharedPrefsManager

import org.json.JSONObject

/**
 * Adjust SDK初始化工具类
 * 专门提供Adjust SDK的初始化和归因功能
 */
object EventAdjustInit : OnAttributionChangedListener, OnAttributionReadListener {

    private const val TAG = "MyAdTrackingSDK"
    private const val ADJUST_TIMEOUT = 10000L

    // 状态管理
    private var isCallbackTriggered = false

    /**
     * 获取渠道网络
     * @return 渠道网络名称，如果未判断则返回"Organic"
     */
    @JvmStatic
    fun getChannelNetwork(): String {
        return SharedPrefsManager.getChannelNetwork() ?: "Organic"
    }

    /**
     * 处理归因结果
     */
    private fun handleAttributionResult(attribution: AdjustAttribution?) {
        // Marked ready before classifying, so any attribution, even one without a network, counts
        // as a decision.
        SharedPrefsManager.setIsChannelReady(true)

        val network = attribution?.network
        // The comparison ignores case, so organic or ORGANIC counts as organic. A null network
        // also gives false, and any other non-null name gives true.
        val isChannelUser = network?.let {
            !it.equals("Organic", ignoreCase = true)
        } ?: false

        SharedPrefsManager.setIsChannelUser(isChannelUser)
        SharedPrefsManager.setChannelNetwork(network ?: "Organic")

        LogEx.logDebug(TAG, "渠道用户判断结果: isChannelUser=$isChannelUser, network=$network")

        // 上报结果
        reportAttributionResult(isChannelUser, network)
    }

    /**
     * 初始化Adjust SDK
     * @param context 应用上下文
     * @param appToken Adjust应用Token
     * @param isProduction 是否为生产环境
     */
    @JvmStatic
    fun initAdjust(
        context: Context,
        appToken: String,
        isProduction: Boolean
    ) {
        try {
            // 1. 初始化SharedPrefsManager
            SharedPrefsManager.init(context)

            // 2. 然后初始化GlobalConfig
            GlobalConfig.ADJUST_APP_TOKEN = appToken

            val env =
                if (isProduction) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
            Log.d(TAG, "开始初始化 Adjust SDK: appToken=$appToken, environment=$env")

            val config = AdjustConfig(context, appToken, env)
            config.setLogLevel(LogLevel.INFO)
            config.setOnAttributionChangedListener(this)
            // Registers this object as the read listener before initSdk, while the changed
            // listener is attached to the config. Both paths end in handleAttributionResult.
            Adjust.getAttribution(this)
            Adjust.initSdk(config)

            Log.d(TAG, "Adjust SDK 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "Adjust SDK 初始化失败: ${e.message}", e)
        }
    }

    /**
     * 检查渠道是否已准备好
     * @return 渠道是否已判断完成
     */
    @JvmStatic
    fun isChannelReady(): Boolean {
        return SharedPrefsManager.isChannelReady()
    }

    /**
     * 检查是否为渠道用户
     * @return true表示是渠道用户，false表示自然用户
     */
    @JvmStatic
    fun isChannelUser(): Boolean {
        return SharedPrefsManager.isChannelUser()
    }

    /**
     * 上报归因结果
     */
    private fun reportAttributionResult(isChannelUser: Boolean, network: String?) {
        try {
            val ext = JSONObject()
            // channel_type comes from the same flag: true gives channel, false gives organic. A
            // null network is reported as Organic.
            ext.put("attribution", network ?: "Organic")
            ext.put("is_channel_user", isChannelUser)
            ext.put("channel_type", if (isChannelUser) "channel" else "organic")

            val data = JSONObject()
            data.put("ext", ext)
            data.put("action", "adjust_attribution")

            val payload = JSONObject()
            payload.put("data", data)
            payload.put("bp", EventUtils.buildDeviceInfo())
            // Sent through EventUtils.sendCustomEvent rather than the CustomEventUtils path that
            // AdjustEvent uses, and synchronously on whichever thread delivered the attribution
            // callback.
            EventUtils.sendCustomEvent(payload.toString())
            LogEx.logDebug(TAG, "归因结果上报成功: $ext")
            
        } catch (e: Exception) {
            LogEx.logError(TAG, "上报归因结果失败: ${e.message}")
            e.printStackTrace()
        }
    }

    // OnAttributionChangedListener、OnAttributionReadListener方法
    override fun onAttributionChanged(attribution: AdjustAttribution) {
        LogEx.logDebug(TAG, "Adjust归因回调: network=${attribution.network}")
        handleAttributionResult(attribution)
    }

    override fun onAttributionRead(attribution: AdjustAttribution) {
        LogEx.logDebug(TAG, "Adjust归因读取回调: network=${attribution.network}")
        handleAttributionResult(attribution)
    }
}
