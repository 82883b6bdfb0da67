/*
 * Builds the device fields attached to each event and posts event bodies to the configured event
 * URL. Posting happens on a single background thread, so callers never wait on the network.
 */
package com.torretor.report.business.helper

import android.os.Build
import com.torretor.report.GlobalConfig
import com.torretor.report.utils.LogEx
import com.torretor.report.utils.SharedPrefsManager
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * 事件上报辅助类：设备信息与发送到自定义服务器
 */
object EventUtils {

    private const val TAG = "EventUtils"

    // One sender thread, so events reach the server in the order they were handed over.
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "EventUtils-sender").apply { isDaemon = true }
    }

    /**
     * 设备信息（每个事件的 bp 字段）
     */
    fun buildDeviceInfo(): JSONObject {
        val bp = JSONObject()
        bp.put("package_name", GlobalConfig.PACKAGE_NAME)
        bp.put("is_channel_ready", SharedPrefsManager.isChannelReady())
        bp.put("is_channel_user", SharedPrefsManager.isChannelUser())
        // When no channel network is stored, the field reads "Organic".
        bp.put("channel_network", SharedPrefsManager.getChannelNetwork() ?: "Organic")
        bp.put("device_model", Build.MODEL)
        bp.put("os_version", Build.VERSION.RELEASE)
        return bp
    }

    /**
     * 将数据原样 POST 到 GlobalConfig.URL_EVENT，不阻塞调用线程
     * @param data 请求体（调用方负责加密）
     */
    fun sendCustomEvent(data: String) {
        // The URL is read when the call is made, not when the queued post later runs.
        val url = GlobalConfig.URL_EVENT
        sender.execute {
            // The response is only logged; the caller gets nothing back.
            val response = NewComUtils.doPost(url, data)
            LogEx.logDebug(TAG, "sendCustomEvent response: $response")
        }
    }
}
