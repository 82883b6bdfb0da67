/*
 * Keeps the reporting module's persisted state (channel, Adjust token, start count and time,
 * network type, init flag) in one private SharedPreferences file. init must run first; until then
 * prefs is null, and through the safe calls every getter returns its fallback while every write,
 * reset and clear does nothing. All writes use apply(), so they reach memory at once and disk
 * asynchronously.
 */
package com.torretor.report.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 管理器
 */
object SharedPrefsManager {
    
    private const val PREFS_NAME = "ad_event_prefs"
    
    /**
     * Set only by init; calling init again replaces it with the instance for the same file name.
     */
    private var prefs: SharedPreferences? = null
    
    /**
     * 获取 SharedPreferences 实例
     */
    fun getPrefsForInit(): SharedPreferences? = prefs
    
    // 配置键
    private const val KEY_IS_CHANNEL_READY = "is_channel_ready"
    private const val KEY_IS_CHANNEL_USER = "is_channel_user"
    private const val KEY_ADJUST_TOKEN = "adjust_token"
    private const val KEY_APP_START_COUNT = "app_start_count"
    private const val KEY_NETWORK_TYPE = "network_type"
    private const val KEY_IS_INITIALIZED = "is_initialized"
    private const val KEY_CHANNEL_NETWORK = "channel_network"
    private const val KEY_LAST_APP_START_TIME = "last_app_start_time"
    
    /**
     * 初始化
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 重置为默认值
     */
    fun resetToDefaults() {
        // Written defaults differ from the getters' fallbacks: after resetToDefaults,
        // getChannelNetwork returns "Organic" and getAdjustToken returns "", while after clear
        // both return null.
        val editor = prefs?.edit()
        editor?.apply {
            // The when has no else, so only Boolean, String, Int and Long values are written; 0
            // goes through putInt and 0L through putLong, matching the getters' types.
            getDefaultValues().forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                }
            }
            apply()
        }
    }
    
    /**
     * 获取默认值映射
     */
    fun getDefaultValues(): Map<String, Any> = mapOf(
        KEY_IS_INITIALIZED to false,
        KEY_ADJUST_TOKEN to "",
        KEY_APP_START_COUNT to 0,
        KEY_LAST_APP_START_TIME to 0L,
        KEY_NETWORK_TYPE to "",
        KEY_IS_CHANNEL_READY to false,
        KEY_IS_CHANNEL_USER to false,
        KEY_CHANNEL_NETWORK to "Organic"
    )
    
    /**
     * 清空所有数据
     */
    fun clear() {
        // Removes every key, including ones not in getDefaultValues, so the getters fall back to
        // their own defaults.
        prefs?.edit()?.clear()?.apply()
    }
    
    // ==================== 渠道相关 ====================
    
    fun isChannelReady(): Boolean {
        return prefs?.getBoolean(KEY_IS_CHANNEL_READY, false) ?: false
    }
    
    fun setIsChannelReady(ready: Boolean) {
        prefs?.edit()?.putBoolean(KEY_IS_CHANNEL_READY, ready)?.apply()
    }
    
    fun isChannelUser(): Boolean {
        return prefs?.getBoolean(KEY_IS_CHANNEL_USER, false) ?: false
    }
    
    fun setIsChannelUser(isChannelUser: Boolean) {
        prefs?.edit()?.putBoolean(KEY_IS_CHANNEL_USER, isChannelUser)?.apply()
    }
    
    fun getChannelNetwork(): String? {
        return prefs?.getString(KEY_CHANNEL_NETWORK, null)
    }
    
    fun setChannelNetwork(network: String) {
        prefs?.edit()?.putString(KEY_CHANNEL_NETWORK, network)?.apply()
    }
    
    // ==================== Adjust相关 ====================
    
    fun getAdjustToken(): String? {
        return prefs?.getString(KEY_ADJUST_TOKEN, null)
    }
    
    fun setAdjustToken(token: String) {
        prefs?.edit()?.putString(KEY_ADJUST_TOKEN, token)?.apply()
    }
    
    // ==================== 应用启动相关 ====================
    
    fun getAppStartCount(): Int {
        return prefs?.getInt(KEY_APP_START_COUNT, 0) ?: 0
    }
    
    fun incrementAppStartCount() {
        // Reads, then writes in a second step; apply updates memory at once, so a following
        // getAppStartCount already sees the new value, for example 3 becomes 4.
        val current = getAppStartCount()
        prefs?.edit()?.putInt(KEY_APP_START_COUNT, current + 1)?.apply()
    }
    
    fun getLastAppStartTime(): Long {
        // 0L means no start time has been recorded or init has not run.
        return prefs?.getLong(KEY_LAST_APP_START_TIME, 0L) ?: 0L
    }
    
    fun setLastAppStartTime(time: Long) {
        prefs?.edit()?.putLong(KEY_LAST_APP_START_TIME, time)?.apply()
    }
    
    // ==================== 网络相关 ====================
    
    fun getNetworkType(): String? {
        return prefs?.getString(KEY_NETWORK_TYPE, null)
    }
    
    fun setNetworkType(networkType: String) {
        prefs?.edit()?.putString(KEY_NETWORK_TYPE, networkType)?.apply()
    }
    
    // ==================== 初始化状态 ====================
    
    fun isInitialized(): Boolean {
        return prefs?.getBoolean(KEY_IS_INITIALIZED, false) ?: false
    }
    
    fun setInitialized(initialized: Boolean) {
        prefs?.edit()?.putBoolean(KEY_IS_INITIALIZED, initialized)?.apply()
    }
}
