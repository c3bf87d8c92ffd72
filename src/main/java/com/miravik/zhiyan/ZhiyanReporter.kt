/*
 * Builds the reporting client from a config and pushes each report through enrichment, a plugin
 * chain and the batching queue. The constructor copies the config, fills defaults, creates the
 * logger, transport and queue, then registers config plugins and runs their onInit before setting
 * initialized. report merges common values under the caller's, adds platform, env and userId, and
 * lets each plugin in registration order rewrite or drop the record.
 */
package com.miravik.zhiyan

import java.util.LinkedHashMap

/**
 * 主类 — 实现 ZhiyanCore 接口。
 *
 * ```kotlin
 * val reporter = ZhiyanReporter.createAndroidReporter(
 *     true,
 *     ZhiyanConfig(appId = "your-app-id", env = "prod", reportUrl = "https://...")
 * )
 * ```
 */
class ZhiyanReporter private constructor(config: ZhiyanConfig) : ZhiyanCore {

    private var _config: ZhiyanConfig
    private val plugins = LinkedHashMap<String, ZhiyanPlugin>()
    private val logger: ZhiyanLogger
    private val transport: ZhiyanTransport
    private val queue: ZhiyanReportQueue
    private val commonParams = mutableMapOf<String, Any?>()
    private val commonTags = mutableMapOf<String, Any?>()
    private var userInfo = ZhiyanUserInfo()
    private var initialized = false

    init {
        // 深拷贝配置，防止外部修改
        _config = config.copy(
            plugins = config.plugins.toMutableList(),
            commonParams = config.commonParams.toMutableMap(),
            commonTags = config.commonTags.toMutableMap()
        )

        // 设置默认 appId
        if (_config.appId == null) {
            _config.appId = "YOUR_APP_ID"
        }

        // 设置默认 reportUrl
        if (_config.reportUrl == null) {
            _config.reportUrl = "https://publiclog.zhiyan.tencent-cloud.net/collect"
        }

        // debug=true 强制 logLevel=DEBUG
        if (_config.debug) {
            _config.logLevel = ZhiyanLogLevel.DEBUG
        }

        // Created after the debug override so it sees the final level; the transport and queue
        // below both take this logger.
        logger = ZhiyanLogger(_config.logLevel)

        // 创建 transport
        transport = _config.transport ?: ZhiyanDefaultTransport(
            reportUrl = _config.reportUrl!!,
            topic = _config.appId!!,
            host = "android-native",
            logger = logger
        )

        // 创建上报队列
        queue = ZhiyanReportQueue(
            batchSize = _config.batchSize,
            flushInterval = _config.flushInterval,
            maxQueueSize = _config.maxQueueSize,
            sampleRate = _config.sampleRate,
            transport = transport,
            logger = logger
        )

        // 合并公共参数
        commonParams.putAll(_config.commonParams)
        commonTags.putAll(_config.commonTags)

        // 初始化用户信息
        _config.userInfo?.let { userInfo.merge(it) }

        // 安装初始化插件
        _config.plugins.forEach { registerPlugin(it) }
        // onInit runs only after every config plugin is registered, so a plugin can look up
        // another through getPlugin; an exception in one is logged and the rest still run.
        plugins.forEach { (_, plugin) ->
            try {
                plugin.onInit(this)
            } catch (e: Exception) {
                logger.error("插件执行异常: ${e.message}")
            }
        }

        // report drops everything until this is set, and it is set after plugin onInit, so reports
        // made from inside onInit are dropped.
        initialized = true
        val pluginNames = plugins.keys.joinToString(", ")
        logger.info("SDK 初始化完成 | appId: ${_config.appId} | platform: ${_config.platform} | 插件: [$pluginNames]")
    }

    override fun report(data: ZhiyanReportData) {
        if (!initialized) {
            logger.warn("SDK 尚未初始化，数据将被丢弃")
            return
        }

        // Drops all reports when skipReportOnDebug is set in a debug build.
        if (_config.debug && _config.skipReportOnDebug) {
            logger.debug("跳过上报：当前为 debug 包")
            return
        }

        // 复制数据
        var enriched = data.copy()

        if (enriched.timestamp == 0L) {
            enriched.timestamp = System.currentTimeMillis()
        }

        // 合并公共 tags
        val mergedTags = mutableMapOf<String, Any?>()
        mergedTags.putAll(commonTags)
        // Caller tags are put after the common ones, so on a shared key the caller wins, e.g.
        // common env=a and caller env=b give env=b.
        data.tags?.let { mergedTags.putAll(it) }
        enriched.tags = mergedTags

        // 合并公共 params
        val mergedParams = mutableMapOf<String, Any?>()
        mergedParams.putAll(commonParams)
        data.data?.let { mergedParams.putAll(it) }
        // Written last, so these two keys override any common or caller param of the same name.
        mergedParams["_platform"] = _config.platform.value
        mergedParams["_env"] = _config.env
        enriched.data = mergedParams

        // 注入 userId
        enriched.userId = userInfo.userId

        // 插件链：beforeReport
        for ((_, plugin) in plugins) {
            try {
                // Each plugin receives the previous plugin's output; a null return stops the chain
                // and the record is never queued.
                enriched = plugin.beforeReport(enriched) ?: run {
                    logger.debug("数据被插件 \"${plugin.name}\" 的 beforeReport 拦截丢弃")
                    return
                }
            } catch (e: Exception) {
                logger.error("插件执行异常: ${e.message}")
                logger.debug("数据被插件 \"${plugin.name}\" 的 beforeReport 拦截丢弃")
                return
            }
        }

        queue.enqueue(enriched)
    }

    override fun setUser(userInfo: ZhiyanUserInfo) {
        // Merges rather than replaces, so a null userId in the argument keeps the current one.
        this.userInfo.merge(userInfo)
        logger.debug("用户信息已更新: userId=${this.userInfo.userId ?: "null"}")
    }

    override fun setCommonParams(params: Map<String, Any>) {
        commonParams.putAll(params)
    }

    override fun getPlugin(name: String): ZhiyanPlugin? {
        return plugins[name]
    }

    fun use(plugin: ZhiyanPlugin): ZhiyanReporter {
        registerPlugin(plugin)
        // After construction, a plugin added here gets onInit at once; an exception from it is
        // logged and the plugin stays registered.
        if (initialized) {
            try {
                plugin.onInit(this)
            } catch (e: Exception) {
                logger.error("插件执行异常: ${e.message}")
            }
        }
        return this
    }

    private fun registerPlugin(plugin: ZhiyanPlugin) {
        if (plugins.containsKey(plugin.name)) {
            logger.warn("插件 \"${plugin.name}\" 已注册，将被覆盖")
        }
        plugins[plugin.name] = plugin
        logger.info("插件 \"${plugin.name}\" v${plugin.version} 已注册")
    }

    companion object {
        @Volatile
        var shared: ZhiyanReporter? = null
            private set

        fun createAndroidReporter(debug: Boolean, config: ZhiyanConfig): ZhiyanReporter {
            // Copies the caller's config with platform and debug forced and new collections, so
            // the built-in plugins added below do not change the caller's list.
            val mergedConfig = config.copy(
                platform = ZhiyanPlatform.ANDROID,
                debug = debug,
                plugins = config.plugins.toMutableList(),
                commonParams = config.commonParams.toMutableMap(),
                commonTags = config.commonTags.toMutableMap()
            )
            // 注册 Android 内置插件
            mergedConfig.plugins.add(ZhiyanPVPlugin())
            mergedConfig.plugins.add(ZhiyanAPIPlugin())
            mergedConfig.plugins.add(ZhiyanCustomTrackPlugin())
            mergedConfig.plugins.add(ZhiyanErrorPlugin())
            // Built-in plugins come after the caller's, so a caller plugin with the same name is
            // replaced by the built-in one.
            val reporter = ZhiyanReporter(mergedConfig)
            shared = reporter
            return reporter
        }
    }
}
