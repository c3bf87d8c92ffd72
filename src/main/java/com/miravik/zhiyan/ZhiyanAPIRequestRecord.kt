/*
 * Captures a request's path, uppercase method, start time and body until its response arrives.
 */
package com.miravik.zhiyan

data class ZhiyanAPIRequestRecord(
    val url: String,
    val method: String,
    val startTime: Long,
    val requestBody: String?
)
