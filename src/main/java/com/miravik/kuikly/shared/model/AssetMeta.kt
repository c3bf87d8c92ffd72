/*
 * Serializable media metadata; every field defaults to zero or empty, so JSON that omits any field
 * still decodes using those defaults.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetMeta(
    val width: Int = 0,
    val height: Int = 0,
    val duration: Double = 0.0,
    val bitrate: Int = 0,
    val fps: Int = 0,
    @SerialName("ratio_type")
    val ratioType: String = "",
    val size: Long = 0,
    @SerialName("duration_in_ms")
    val durationInMs: Long = 0,
)
