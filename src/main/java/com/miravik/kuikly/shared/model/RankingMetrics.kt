package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 指标数据
 */
@Serializable
data class RankingMetrics(
    val ctr: Double = 0.0,
    val cvr: Double = 0.0,
    @SerialName("exposure_count")
    val exposureCount: Long = 0,
    @SerialName("imp_cvr")
    val impCvr: Double = 0.0,
    @SerialName("play_count")
    val playCount: Long = 0,
    @SerialName("video3s_play_count")
    val video3sPlayCount: Long = 0,
    @SerialName("comprehensive_score")
    val comprehensiveScore: Double = 0.0
)
