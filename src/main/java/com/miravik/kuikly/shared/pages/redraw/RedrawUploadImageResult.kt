/*
 * Result of an image upload: a success flag, plus an asset id, image URL and message that each
 * have defaults.
 */
package com.miravik.kuikly.shared.pages.redraw

internal data class RedrawUploadImageResult(
    val success: Boolean,
    val assetId: String = "",
    val imageUrl: String = "",
    val message: String = "",
)
