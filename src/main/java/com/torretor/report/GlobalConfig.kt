package com.torretor.report

/**
 * 全局配置类，用于存储事件上报库的配置信息
 */
object GlobalConfig {
    
    /**
     * 应用包名
     */
    var PACKAGE_NAME: String = ""
    
    /**
     * AES加密密钥
     */
    var KEY_AES: String = ""
    
    /**
     * 事件上报服务器地址
     */
    var URL_EVENT: String = ""

    /**
     * Adjust应用Token
     */
    var ADJUST_APP_TOKEN = ""
}
