/*
 * Small URL helpers: one shortens a URL for logging to at most 160 characters (157 plus "..."),
 * the other guesses HLS streams from substrings of the lowercased URL.
 */
package com.miravik.kuikly.shared.utils

internal fun debugUrl(url: String?): String {
    val value = url?.trim().orEmpty()
    if (value.isBlank()) return "<empty>"
    return if (value.length <= 160) value else value.take(157) + "..."
}

internal fun looksLikeHls(url: String?): Boolean {
    val value = url?.lowercase().orEmpty()
    return value.isNotBlank() && (
        value.contains(".m3u8") ||
            value.contains("hls/m3u8") ||
            value.contains("mpegurl") ||
            (value.contains("encfile") && value.contains("svp.tencent-cloud.com"))
        )
}
