/*
 * Configures API reporting: skipped URL substrings, slow threshold in milliseconds, success rule.
 */
package com.miravik.zhiyan

data class ZhiyanAPIPluginOptions(
    val ignoreUrls: List<String> = emptyList(),
    val slowThreshold: Int = 3000,
    val isSuccess: ((statusCode: Int, bizCode: Int?) -> Boolean)? = null
)
