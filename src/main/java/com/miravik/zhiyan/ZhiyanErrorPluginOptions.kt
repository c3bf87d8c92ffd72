package com.miravik.zhiyan

/**
 * 错误插件配置选项
 */
data class ZhiyanErrorPluginOptions(
    /** 错误过滤器，返回 null 表示丢弃该错误 */
    val filter: ((Throwable) -> Throwable?)? = null,
)
