/*
 * Wraps one value, the bottom overlay height, for the asset home layout.
 */
package com.miravik.kuikly.shared.utils

data class AssetHomeLayoutPayload(
    val bottomOverlayHeight: Float,
)
