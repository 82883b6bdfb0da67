/*
 * Takes an event JSON string, encrypts it with AESHelper and hands the ciphertext to
 * EventUtils.sendCustomEvent, logging each step under the CustomEventUtils tag. Any exception from
 * encryption or sending is caught, logged with a guessed category and not rethrown, so callers
 * never see a failure.
 */
package com.torretor.report.utils

import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.AESHelper
import com.torretor.report.business.helper.EventUtils

/**
 * 自定义事件上报工具类
 * 自定义事件上传 - 只通送到 EventUtils 进行自定义服务器上报
 */
object CustomEventUtils {

    private const val TAG = "CustomEventUtils"

    /**
     * 核心方法：只上报到自定义服务器
     * @param eventData 事件数据JSON字符串
     */
    fun trackCustomEvent(eventData: String) {
        LogEx.logDebug(TAG, "=== 开始自定义事件上报 ===")
        LogEx.logDebug(TAG, "Event Data: $eventData")
        LogEx.logDebug(TAG, "Event Data Length: ${eventData.length}")
        // Only logged; a blank URL does not stop the encrypt-and-send steps below.
        LogEx.logDebug(TAG, "Custom URL Configured: ${!GlobalConfig.URL_EVENT.isBlank()}")
        
        try {
            LogEx.logDebug(TAG, "--- 上报到自定义服务器 ---")
            
            // AES加密
            LogEx.logDebug(TAG, "开始AES加密...")
            val encryptedData = AESHelper.encrypt(eventData)
            LogEx.logDebug(TAG, "AES加密完成")
            LogEx.logDebug(TAG, "加密数据长度: ${encryptedData.length}")
            // Shows at most the first 50 characters, so a 64-character ciphertext is logged as its
            // first 50 plus "...".
            LogEx.logDebug(TAG, "加密数据预览: ${if (encryptedData.length > 50) "${encryptedData.substring(0, 50)}..." else encryptedData}")
            
            // 验证加密结果
            if (encryptedData == eventData) {
                LogEx.logDebug(TAG, "警告: 加密失败，返回原始数据")
                LogEx.logDebug(TAG, "可能原因: AES密钥配置错误或加密过程异常")
            } else {
                LogEx.logDebug(TAG, "加密验证通过")
            }
            
            // 调用EventUtils上报到自定义服务器
            LogEx.logDebug(TAG, "调用EventUtils.sendCustomEvent...")
            EventUtils.sendCustomEvent(encryptedData)
            
            LogEx.logDebug(TAG, "=== 自定义事件上报流程完成 ===")
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== 自定义事件上报异常 ===")
            LogEx.logDebug(TAG, "Exception Type: ${e.javaClass.simpleName}")
            LogEx.logDebug(TAG, "Exception Message: ${e.message}")
            LogEx.logDebug(TAG, "Exception Stack Trace:")
            // The stack trace goes to standard error, not through LogEx.
            e.printStackTrace()
            
            // 分析异常类型
            when (e) {
                is IllegalArgumentException -> {
                    LogEx.logDebug(TAG, "异常分析: 参数错误")
                    LogEx.logDebug(TAG, "可能原因: 事件数据格式错误、URL格式错误")
                }
                is NullPointerException -> {
                    LogEx.logDebug(TAG, "异常分析: 空指针异常")
                    LogEx.logDebug(TAG, "可能原因: 配置参数未初始化、对象未正确创建")
                }
                is SecurityException -> {
                    LogEx.logDebug(TAG, "异常分析: 安全异常")
                    LogEx.logDebug(TAG, "可能原因: 缺少网络权限、加密密钥问题")
                }
                else -> {
                    LogEx.logDebug(TAG, "异常分析: 其他异常")
                    LogEx.logDebug(TAG, "建议: 检查配置参数和网络权限")
                }
            }
        }
    }
}
