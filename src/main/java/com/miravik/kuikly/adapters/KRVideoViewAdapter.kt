/*
 * Creates Kuikly video views backed by MiravikKuiklyVideoView, logging the trimmed source and two
 * HLS checks first. The HLS results only feed the log line, and the view always receives the
 * unchanged src.
 */
package com.miravik.kuikly.adapters

import android.content.Context
import android.net.Uri
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.adapter.IKRVideoView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewAdapter
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener

class KRVideoViewAdapter : IKRVideoViewAdapter {

    override fun createVideoView(context: Context, src: String, listener: IKRVideoViewListener): IKRVideoView {
        LogUtil.d(
            TAG,
            "createVideoView src=${debugUrl(src)} looksLikeHls=${looksLikeHls(src)} hasHlsFlag=${hasHlsFlag(src)}",
        )
        return MiravikKuiklyVideoView(context, src, listener)
    }

    private companion object {
        private const val TAG = "KuiklyVideo"

        private fun debugUrl(value: String): String {
            val trimmed = value.trim()
            // A 200-character URL is logged as its first 157 characters plus "...", which is 160
            // characters in total.
            return if (trimmed.length <= 160) trimmed else trimmed.take(157) + "..."
        }

        private fun looksLikeHls(url: String): Boolean {
            if (url.isBlank()) return false
            val u = url.lowercase()
            // Substring checks run on the lowercased URL, so ".M3U8" matches too, and the encfile
            // case needs both substrings present.
            return u.contains(".m3u8") ||
                u.contains("hls/m3u8") ||
                u.contains("mpegurl") ||
                // 腾讯云 encfile 链接也按 HLS 处理
                u.contains("encfile") && u.contains("svp.tencent-cloud.com") ||
                hasHlsFlag(url)
        }

        private fun hasHlsFlag(url: String): Boolean {
            // runCatching turns a parse failure into null, which then compares unequal to true, so
            // the result is false; a parameter value such as HLS/M3U8 matches regardless of case.
            return runCatching {
                Uri.parse(url).getQueryParameter("x-object-process")
            }.getOrNull()
                ?.contains("hls/m3u8", ignoreCase = true) == true
        }
    }
}
