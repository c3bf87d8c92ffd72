/*
 * Holds one page visit: path, entry timestamp and optional parameters.
 */
package com.miravik.zhiyan

internal data class PageRecord(
    val pagePath: String,
    val enterTime: Long,
    val params: Map<Any?, Any?>?
)
