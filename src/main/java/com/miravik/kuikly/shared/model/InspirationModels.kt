/*
 * Turns ranking metrics into a short label chosen by sort type. The rate sorts share a private
 * helper that buckets a fraction into percent bands, and a separate function rewrites http image
 * links to https.
 */
package com.miravik.kuikly.shared.model

import kotlin.math.roundToInt

fun formatRankingScore(sortType: String, metrics: RankingMetrics?): String {
    val m = metrics ?: return ""
    return when (sortType) {
        "STATS_SORT_TYPE_IMP_CVR" -> formatPercentageRange(m.impCvr)
        "STATS_SORT_TYPE_CVR" -> formatPercentageRange(m.cvr)
        "STATS_SORT_TYPE_CTR" -> formatPercentageRange(m.ctr)
        "STATS_SORT_TYPE_VIDEO_3s_FINISH_PLAY_RATE" -> {
            // A zero or negative play count returns an empty label instead of dividing by zero.
            if (m.playCount <= 0L) return ""
            formatPercentageRange(m.video3sPlayCount.toDouble() / m.playCount.toDouble())
        }
        "STATS_SORT_TYPE_VIEW_COUNT" -> {
            val tenThousands = m.exposureCount / 10000L
            if (tenThousands >= 1) "${tenThousands}W+" else "${m.exposureCount}+"
        }
        "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE" -> {
            // For example, 7.96 gives whole 7, and 9.6 rounds to 10, which is clamped to 9, so the
            // label shows 7.9 rather than 7.10.
            val whole = m.comprehensiveScore.toInt()
            val decimal = ((m.comprehensiveScore - whole) * 10).roundToInt().coerceIn(0, 9)
            "综合得分 $whole.$decimal"
        }
        else -> ""
    }
}

private fun formatPercentageRange(rate: Double): String {
    val percent = rate * 100.0
    if (percent > 50.0) return "50%+"
    // Each check uses a strict lower bound, so exactly 10% lands in "8%-10%" and 10.4% becomes
    // "10%+".
    if (percent > 10.0) return "${percent.roundToInt()}%+"
    if (percent > 8.0) return "8%-10%"
    if (percent > 5.0) return "5%-8%"
    if (percent > 3.0) return "3%-5%"
    if (percent > 1.0) return "1%-3%"
    return "<1%"
}

/** 将素材图片链接规范为 https。 */
internal fun normalizeRankingImageUrl(url: String): String {
    val trimmed = url.trim()
    return when {
        trimmed.startsWith("http://", ignoreCase = true) ->
            "https" + trimmed.substring(4)
        else -> trimmed
    }
}
