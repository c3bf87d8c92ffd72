/*
 * Formats material detail metrics into display strings and builds the stat card list from them.
 * buildStatCards calls the formatters below. Non-positive rates and lengths show "-". Exposure
 * counts of at least ten thousand are shown in whole ten-thousands.
 */
package com.miravik.kuikly.shared.model

import kotlin.math.roundToInt

fun formatExposureCount(count: Long): String {
    val tenThousands = count / 10000L
    // Integer division truncates, so 35000 becomes "3W+" and 9999 stays "9999".
    return if (tenThousands >= 1) "${tenThousands}W+" else count.toString()
}

/** 曝光量行业地位：表示整体数据的前 N%，未达前 50% 不展示。 */
fun formatExposurePercentile(percentile: Double): String {
    if (percentile <= 0.0) return ""
    if (percentile > 0.5) return ""
    // Steps through 5, 10 and so on up to 50; for example, 0.12 fails at 5 and 10 and returns the
    // 15 label.
    var step = 5
    while (step <= 50) {
        if (percentile <= step / 100.0) return "行业前  ${step}%"
        step += 5
    }
    return ""
}

fun formatRateInterval(rate: Double): String {
    if (rate <= 0.0) return "-"
    val percent = rate * 100.0
    // Lower bounds are inclusive, so 0.25 gives 25.0, which falls in the "20%+" band.
    return when {
        percent < 1.0 -> "<1%"
        percent < 3.0 -> "1%-3%"
        percent < 5.0 -> "3%-5%"
        percent < 10.0 -> "5%-10%"
        percent < 20.0 -> "10%+"
        percent < 30.0 -> "20%+"
        percent < 40.0 -> "30%+"
        percent < 50.0 -> "40%+"
        else -> ">50%"
    }
}

fun formatVideo3sPlayRate(rate: Double): String {
    if (rate <= 0.0) return "-"
    val percent = rate * 100.0
    return when {
        percent < 10.0 -> "<10%"
        percent < 20.0 -> "10%-20%"
        percent < 30.0 -> "20%-30%"
        percent < 50.0 -> "30%-50%"
        percent < 70.0 -> "50%-70%"
        percent < 90.0 -> "70%-90%"
        else -> ">90%"
    }
}

fun formatAveragePlayLength(seconds: Double): String {
    if (seconds <= 0.0) return "-"
    // Rounds to two decimals before splitting, so 3.456 becomes 3.46, giving whole 3 and frac 46;
    // 3.05 pads to "3.05s".
    val rounded = kotlin.math.round(seconds * 100.0) / 100.0
    val whole = rounded.toLong()
    val frac = ((rounded - whole) * 100.0).roundToInt()
    return "$whole.${frac.toString().padStart(2, '0')}s"
}

/**
 * Always returns three cards: exposure, click rate and click conversion. Video creatives get three
 * more, for a total of six.
 */
fun buildStatCards(metrics: MetricsItem, creativeType: String): List<StatCard> {
    val isVideo = creativeType == "CREATIVE_TYPE_VIDEO"
    val cards = mutableListOf(
        StatCard(
            label = "曝光量",
            value = formatExposureCount(metrics.exposureCount),
            prefix = "",
            highlight = formatExposurePercentile(metrics.validExposureCountPercentile),
        ),
        StatCard(
            label = "点击率",
            value = formatRateInterval(metrics.ctr),
            prefix = "",
            highlight = "",
        ),
        StatCard(
            label = "点击转化率",
            value = formatRateInterval(metrics.cvr),
            prefix = "",
            highlight = "",
        ),
    )
    if (isVideo) {
        cards.add(
            StatCard(
                label = "曝光转化率",
                value = formatRateInterval(metrics.impCvr),
                prefix = "",
                highlight = "",
            ),
        )
        cards.add(
            StatCard(
                label = "3秒完播率",
                value = formatVideo3sPlayRate(metrics.video3sPlayRate),
                prefix = "",
                highlight = "",
            ),
        )
        cards.add(
            StatCard(
                label = "平均播放时长",
                value = formatAveragePlayLength(metrics.averagePlayLength),
                prefix = "",
                highlight = "",
            ),
        )
    }
    return cards
}
