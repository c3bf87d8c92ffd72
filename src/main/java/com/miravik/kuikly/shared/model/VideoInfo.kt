package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The video of a ranking detail (ranking_detail/get). Absent JSON keys decode to an empty URL, zero
 * dimensions and a zero duration in seconds.
 */
@Serializable
data class VideoInfo(
    val duration: Float = 0f,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("key_frame_image_url") val keyFrameImageUrl: String = "",
)
