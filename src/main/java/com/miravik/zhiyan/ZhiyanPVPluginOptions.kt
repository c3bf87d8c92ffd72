package com.miravik.zhiyan

/**
 * PV 插件配置选项
 */
data class ZhiyanPVPluginOptions(
    /** 忽略的页面路径列表 */
    val ignorePages: List<String> = emptyList(),
    /** 是否追踪页面停留时长 */
    val trackDuration: Boolean = true,
    /** 自定义事件名称 */
    val eventName: String = "page_view",
)
