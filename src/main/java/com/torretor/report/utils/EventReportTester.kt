/*
 * Manual diagnostics for the event reporting path: they check configuration, AES round-trips, a
 * raw POST to the event URL and a full encrypted send. Each test only writes its outcome to the
 * debug log and returns nothing, so results are read from logcat; generateTestReport is the one
 * method that returns text. The tests share no state and can be called singly or through
 * runAllTests.
 */
package com.torretor.report.utils

import com.torretor.report.GlobalConfig
import com.torretor.report.business.helper.AESHelper
import com.torretor.report.business.helper.EventUtils
import com.torretor.report.business.helper.NewComUtils
import org.json.JSONObject

/**
 * 事件上报测试工具类
 */
object EventReportTester {
    
    private const val TAG = "EventReportTester"
    
    /**
     * 生成测试报告
     */
    fun generateTestReport(): String {
        // Reports only whether the AES key is blank, never its value; the time is raw epoch
        // milliseconds.
        return buildString {
            appendLine("=== 事件上报测试报告 ===")
            appendLine("时间: ${System.currentTimeMillis()}")
            appendLine("Package: ${GlobalConfig.PACKAGE_NAME}")
            appendLine("URL: ${GlobalConfig.URL_EVENT}")
            appendLine("AES Key: ${if (GlobalConfig.KEY_AES.isBlank()) "未配置" else "已配置"}")
        }
    }
    
    /**
     * 运行所有测试
     */
    fun runAllTests() {
        // No test returns a result, so a failure logged by one does not stop the next; an
        // exception thrown inside one would, as nothing here catches it.
        LogEx.logDebug(TAG, "开始运行所有测试...")
        testConfiguration()
        testAESEncryption()
        testNetworkConnection()
        testFullEventReport()
        LogEx.logDebug(TAG, "所有测试完成")
    }
    
    /**
     * 测试AES加密
     */
    fun testAESEncryption() {
        LogEx.logDebug(TAG, "=== AES加密测试 ===")
        
        val testData = "{\"action\":\"test\",\"ext\":{\"test\":\"value\"}}"
        LogEx.logDebug(TAG, "测试数据: $testData")
        
        val encrypted = AESHelper.encrypt(testData)
        LogEx.logDebug(TAG, "加密结果: $encrypted")
        
        // Encryption counts as passing if the output differs from the input; decryption is only
        // tried then, and it passes only on an exact match with the original.
        if (encrypted != testData) {
            LogEx.logDebug(TAG, "AES加密测试通过")
            
            val decrypted = AESHelper.decrypt(encrypted)
            LogEx.logDebug(TAG, "解密结果: $decrypted")
            
            if (decrypted == testData) {
                LogEx.logDebug(TAG, "AES解密测试通过")
            } else {
                LogEx.logDebug(TAG, "AES解密测试失败")
            }
        } else {
            LogEx.logDebug(TAG, "AES加密测试失败")
        }
    }
    
    /**
     * 测试配置参数
     */
    fun testConfiguration() {
        LogEx.logDebug(TAG, "=== 配置参数测试 ===")
        
        LogEx.logDebug(TAG, "Package Name: ${GlobalConfig.PACKAGE_NAME}")
        LogEx.logDebug(TAG, "AES Key: ${if (GlobalConfig.KEY_AES.isBlank()) "未配置" else "已配置"}")
        LogEx.logDebug(TAG, "Event URL: ${GlobalConfig.URL_EVENT}")
        
        val issues = mutableListOf<String>()
        
        // isBlank treats whitespace-only values as missing too, and all three checks run so that
        // every problem is listed at once.
        if (GlobalConfig.PACKAGE_NAME.isBlank()) {
            issues.add("Package Name为空")
        }
        if (GlobalConfig.KEY_AES.isBlank()) {
            issues.add("AES Key为空")
        }
        if (GlobalConfig.URL_EVENT.isBlank()) {
            issues.add("Event URL为空")
        }
        
        if (issues.isEmpty()) {
            LogEx.logDebug(TAG, "配置参数验证通过")
        } else {
            LogEx.logDebug(TAG, "配置参数问题:")
            issues.forEach { LogEx.logDebug(TAG, "- $it") }
        }
    }
    
    /**
     * 测试完整事件上报流程
     */
    fun testFullEventReport() {
        LogEx.logDebug(TAG, "=== 完整事件上报测试 ===")
        
        val testEvent = JSONObject().apply {
            put("action", "test_event")
            put("ext", JSONObject().apply {
                put("test_param", "test_value")
                // The timestamp makes each test payload differ from the last.
                put("timestamp", System.currentTimeMillis())
            })
        }
        
        LogEx.logDebug(TAG, "测试事件数据: $testEvent")
        
        val encryptedData = AESHelper.encrypt(testEvent.toString())
        LogEx.logDebug(TAG, "事件加密完成")
        
        // Sent without the blank-URL check that testNetworkConnection makes.
        EventUtils.sendCustomEvent(encryptedData)
        LogEx.logDebug(TAG, "事件上报请求已发送")
    }
    
    /**
     * 测试网络连接
     */
    fun testNetworkConnection() {
        LogEx.logDebug(TAG, "=== 网络连接测试 ===")
        
        if (GlobalConfig.URL_EVENT.isBlank()) {
            LogEx.logDebug(TAG, "跳过网络测试 - URL未配置")
            return
        }
        
        val testData = "{\"test\":\"network\"}"
        // This POST carries plain, unencrypted JSON straight to the event URL, bypassing AESHelper
        // and EventUtils; any non-null response counts as a pass, whatever its content.
        val response = NewComUtils.doPost(GlobalConfig.URL_EVENT, testData)
        
        if (response != null) {
            LogEx.logDebug(TAG, "网络连接测试通过")
            LogEx.logDebug(TAG, "服务器响应: $response")
        } else {
            LogEx.logDebug(TAG, "网络连接测试失败")
        }
    }
}
