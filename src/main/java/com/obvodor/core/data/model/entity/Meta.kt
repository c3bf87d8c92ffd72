/*
 * Holds numeric media fields; only height is var and reassignable after construction.
 */
package com.obvodor.core.data.model.entity

data class Meta(
    val bitrate: Int,
    val duration: Int,
    val duration_in_ms: Int,
    val fps: Int,
    var height: Int,
    val ratio_type: String,
    val size: Int,
    val width: Int
)
