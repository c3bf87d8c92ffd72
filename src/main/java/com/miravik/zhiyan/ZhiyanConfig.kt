package com.miravik.zhiyan

/**
 * 知音核心配置
 * @param appId 应用 ID（标识数据）
 * @param reportUrl 上报地址
 */
data class ZhiyanConfig(
    var appId: String? = null,
    var reportUrl: String? = null,

    val platform: ZhiyanPlatform = ZhiyanPlatform.ANDROID,
    val env: String? = null,
    var logLevel: ZhiyanLogLevel = ZhiyanLogLevel.WARN,
    val debug: Boolean = false,

    /** debug=true 时跳过上报 */
    val skipReportOnDebug: Boolean = false,

    /** 采样率 0~1 */
    val sampleRate: Double = 1.0,

    val batchSize: Int = 10,
    val flushInterval: Long = 10000,
    val maxQueueSize: Int = 200,

    val commonParams: MutableMap<String, Any?> = mutableMapOf(),
    val commonTags: MutableMap<String, Any?> = mutableMapOf(),
    val userInfo: ZhiyanUserInfo? = null,

    val transport: ZhiyanTransport? = null,
    val plugins: MutableList<ZhiyanPlugin> = mutableListOf()
)
