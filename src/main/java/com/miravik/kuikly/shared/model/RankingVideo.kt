/*
 * Describes one ranking video decoded with several snake_case keys, holding its duration, size,
 * media links and play statistics.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to zero or an empty string.
 */
@Serializable
data class RankingVideo(
    val duration: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("key_frame_image_url") val keyFrameImageUrl: String = "",
    @SerialName("video_play_count") val videoPlayCount: Long = 0L,
    @SerialName("video_play_time") val videoPlayTime: Long = 0L,
)
