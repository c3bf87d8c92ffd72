package com.miravik.kuikly.shared.pages.creation

/** Result of an image upload. */
internal data class GenerationUploadResult(
    val success: Boolean,
    val assetId: String = "",
    val imageUrl: String = "",
    val message: String = "",
)
