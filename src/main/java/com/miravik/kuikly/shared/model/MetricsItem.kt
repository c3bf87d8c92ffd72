/*
 * Holds one row of metrics for kotlinx.serialization, and @SerialName maps each snake_case JSON
 * key to its Kotlin property.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes as 0 or 0.0 rather than
 * failing.
 */
@Serializable
data class MetricsItem(
    @SerialName("date_range") val dateRange: Int = 0,
    @SerialName("exposure_count") val exposureCount: Long = 0,
    @SerialName("valid_exposure_count_percentile") val validExposureCountPercentile: Double = 0.0,
    @SerialName("ctr") val ctr: Double = 0.0,
    @SerialName("cvr") val cvr: Double = 0.0,
    @SerialName("imp_cvr") val impCvr: Double = 0.0,
    @SerialName("video3s_play_rate") val video3sPlayRate: Double = 0.0,
    @SerialName("average_play_length") val averagePlayLength: Double = 0.0,
)
