/*
 * Lets callers report custom events by hand once the plugin is registered with a core. onInit
 * stores the core, and trackEvent builds a CUSTOM report whose data starts with category "custom"
 * and the event name as action, stamps it with the current time and hands it to the core's report.
 */
package com.miravik.zhiyan

/**
 * 自定义埋点插件
 *
 * 能力：
 * - trackEvent(name, properties?) - 手动上报
 *
 * 使用：
 * ```
 * val trackPlugin = ZhiyanCustomTrackPlugin()
 * zhiyan.use(trackPlugin)
 * trackPlugin.trackEvent("add_to_cart", mapOf("element_id" to "add_btn"))
 * ```
 */
class ZhiyanCustomTrackPlugin(
    private val options: ZhiyanCustomTrackPluginOptions = ZhiyanCustomTrackPluginOptions(),
) : ZhiyanPlugin {
    override val name = "custom-track"
    override val version = "0.1.0"

    private var core: com.miravik.zhiyan.ZhiyanCore? = null
    private val exposedSet = mutableSetOf<String>()

    override fun onInit(core: ZhiyanCore) {
        this.core = core
    }

    /**
     * 自定义事件埋点
     */
    fun trackEvent(eventName: String, map: Map<String, Any?>?) {
        // Calls made before onInit have no core, so the event is dropped silently.
        val c = core ?: return
        val props = mutableMapOf<String, Any?>("category" to "custom", "action" to eventName)
        // Caller entries are added last, so a caller key "action" or "category" replaces the
        // default.
        if (map != null) props.putAll(map)
        c.report(ZhiyanReportData(
            type = ZhiyanReportType.CUSTOM,
            name = eventName,
            timestamp = System.currentTimeMillis(),
            data = props,
        ))
    }

}
