/*
 * Keeps an application Context and sends JSON bodies by HTTP POST, logging each stage through
 * LogEx. `init` must run before `getContext`, which otherwise throws IllegalStateException;
 * `doPost` does not use the stored context. `doPost` writes the body as UTF-8, reads the status,
 * and returns the response text only for status 200. Any other status, and any exception thrown
 * along the way, is logged and turned into null. The connection is disconnected in `finally` on
 * every path.
 */
package com.torretor.report.business.helper

import android.content.Context
import com.torretor.report.GlobalConfig
import com.torretor.report.utils.LogEx
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * As an object, this is a single instance, so `appContext` is shared by every caller in the
 * process.
 */
object NewComUtils {
    
    private const val TAG = "NewComUtils"
    private val API_URL: String
        get() = ""
    private val PACKAGE_NAME_PREFIX: String
        get() = GlobalConfig.PACKAGE_NAME
    
    /**
     * Null until `init` runs; only the application context is kept, so this singleton holds no
     * short-lived component such as an Activity.
     */
    private var appContext: Context? = null

    /**
     * A later call replaces the stored context.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun getContext(): Context {
        return appContext ?: throw IllegalStateException("NewComUtils not initialized")
    }


    /**
     * Blocks the calling thread for the whole exchange. Each timeout below applies to its own
     * phase, so the total wait can pass 15 seconds.
     */
    fun doPost(url: String, data: String): String? {
        LogEx.logDebug(TAG, "=== 开始HTTP POST请求 ===")
        LogEx.logDebug(TAG, "Target URL: $url")
        LogEx.logDebug(TAG, "Request Data Length: ${data.length}")
        // A 250-character body logs its first 200 characters plus "...". A body of 200 or fewer
        // characters is logged whole.
        LogEx.logDebug(TAG, "Request Data Preview: ${if (data.length > 200) data.substring(0, 200) + "..." else data}")
        var conn: HttpURLConnection? = null
        try {
            val urlObj = URL(url)
            LogEx.logDebug(TAG, "URL Protocol: ${urlObj.protocol}")
            LogEx.logDebug(TAG, "URL Host: ${urlObj.host}")
            LogEx.logDebug(TAG, "URL Port: ${urlObj.port}")
            LogEx.logDebug(TAG, "URL Path: ${urlObj.path}")
            
            // The cast fails for a non-HTTP URL such as `file:`, and the catch below turns that
            // into null. The network connection itself is made later, when the output stream is
            // first requested.
            conn = urlObj.openConnection() as HttpURLConnection
            LogEx.logDebug(TAG, "Connection established successfully")
            
            // 设置请求方法
            conn.requestMethod = "POST"
            LogEx.logDebug(TAG, "Request Method: POST")
            
            // 设置连接参数
            conn.doOutput = true
            conn.doInput = true
            
            // 设置请求头
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Android-EventReporter/1.0")
            
            // 设置超时
            conn.connectTimeout = 15000  // 15秒连接超时
            conn.readTimeout = 15000     // 15秒读取超时
            
            LogEx.logDebug(TAG, "Connection Properties:")
            LogEx.logDebug(TAG, "- Content-Type: application/json")
            LogEx.logDebug(TAG, "- Accept: application/json")
            LogEx.logDebug(TAG, "- Connect Timeout: 15000ms")
            LogEx.logDebug(TAG, "- Read Timeout: 15000ms")

            // 发送数据
            LogEx.logDebug(TAG, "Sending request data...")
            // `use` closes the stream after writing. The logged byte count can differ from
            // `data.length`: "é" is one character but two UTF-8 bytes.
            conn.outputStream.use {
                val bytes = data.toByteArray(Charsets.UTF_8)
                it.write(bytes)
                it.flush()
                LogEx.logDebug(TAG, "Data sent successfully, bytes: ${bytes.size}")
            }

            // 获取响应
            val responseCode = conn.responseCode
            LogEx.logDebug(TAG, "Response Code: $responseCode")
            LogEx.logDebug(TAG, "Response Message: ${conn.responseMessage}")
            
            // 记录响应头
            LogEx.logDebug(TAG, "Response Headers:")
            // `headerFields` maps the status line under a null key, and that entry is skipped
            // here.
            conn.headerFields.forEach { (key, value) ->
                if (key != null) {
                    LogEx.logDebug(TAG, "- $key: ${value.joinToString(", ")}")
                }
            }
            
            // Only 200 counts as success, so 201 or 204 take the failure branch and return null.
            return if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                LogEx.logDebug(TAG, "=== 请求成功 ===")
                LogEx.logDebug(TAG, "Response Length: ${responseText.length}")
                LogEx.logDebug(TAG, "Response Content: $responseText")
                responseText
            } else {
                LogEx.logDebug(TAG, "=== 请求失败 ===")
                LogEx.logDebug(TAG, "HTTP Error Code: $responseCode")
                
                // 尝试读取错误流
                try {
                    // `errorStream` is null when the server sent no body. This nested try keeps a
                    // read failure from skipping the null result.
                    conn.errorStream?.let { errorStream ->
                        val errorText = BufferedReader(InputStreamReader(errorStream)).use { it.readText() }
                        LogEx.logDebug(TAG, "Error Response: $errorText")
                    }
                } catch (e: Exception) {
                    LogEx.logDebug(TAG, "Failed to read error stream: ${e.message}")
                }
                
                // 根据错误码显示详细信息
                when (responseCode) {
                    HttpURLConnection.HTTP_BAD_REQUEST -> LogEx.logDebug(TAG, "错误分析: Bad Request - 请求参数错误")
                    HttpURLConnection.HTTP_UNAUTHORIZED -> LogEx.logDebug(TAG, "错误分析: Unauthorized - 需要认证")
                    HttpURLConnection.HTTP_FORBIDDEN -> LogEx.logDebug(TAG, "错误分析: Forbidden - 访问被拒绝")
                    HttpURLConnection.HTTP_NOT_FOUND -> LogEx.logDebug(TAG, "错误分析: Not Found - URL不存在")
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> LogEx.logDebug(TAG, "错误分析: Internal Server Error - 服务器内部错误")
                    HttpURLConnection.HTTP_BAD_GATEWAY -> LogEx.logDebug(TAG, "错误分析: Bad Gateway - 网关错误")
                    HttpURLConnection.HTTP_UNAVAILABLE -> LogEx.logDebug(TAG, "错误分析: Service Unavailable - 服务不可用")
                    HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> LogEx.logDebug(TAG, "错误分析: Gateway Timeout - 网关超时")
                    else -> LogEx.logDebug(TAG, "错误分析: 未知HTTP错误码")
                }
                null
            }
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== 网络请求异常 ===")
            LogEx.logDebug(TAG, "Exception Type: ${e.javaClass.simpleName}")
            LogEx.logDebug(TAG, "Exception Message: ${e.message}")
            LogEx.logDebug(TAG, "Exception Stack Trace:")
            // This prints to standard error, not through LogEx.
            e.printStackTrace()
            
            // 根据异常类型提供具体信息
            when (e) {
                is UnknownHostException -> {
                    LogEx.logDebug(TAG, "网络异常分析: 无法解析主机名")
                    LogEx.logDebug(TAG, "可能原因: URL格式错误、DNS解析失败、网络连接问题")
                }
                is ConnectException -> {
                    LogEx.logDebug(TAG, "网络异常分析: 连接被拒绝")
                    LogEx.logDebug(TAG, "可能原因: 服务器未启动、端口错误、防火墙阻止")
                }
                is SocketTimeoutException -> {
                    LogEx.logDebug(TAG, "网络异常分析: 连接超时")
                    LogEx.logDebug(TAG, "可能原因: 网络延迟、服务器响应慢、超时设置过短")
                }
                is ProtocolException -> {
                    LogEx.logDebug(TAG, "网络异常分析: HTTP协议错误")
                    LogEx.logDebug(TAG, "可能原因: 请求方法不支持、协议版本不匹配")
                }
                is IOException -> {
                    LogEx.logDebug(TAG, "网络异常分析: IO异常")
                    LogEx.logDebug(TAG, "可能原因: 网络中断、数据格式错误、流操作失败")
                }
                is SecurityException -> {
                    LogEx.logDebug(TAG, "网络异常分析: 安全异常")
                    LogEx.logDebug(TAG, "可能原因: 缺少网络权限、HTTPS证书问题")
                }
                else -> {
                    LogEx.logDebug(TAG, "网络异常分析: 其他异常")
                    LogEx.logDebug(TAG, "建议: 检查网络权限和连接状态")
                }
            }
            return null
        } finally {
            // 确保连接被正确关闭
            conn?.disconnect()
            LogEx.logDebug(TAG, "Connection disconnected")
        }
    }
}
