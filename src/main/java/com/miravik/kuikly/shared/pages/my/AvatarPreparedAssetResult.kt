/*
 * Outcome of preparing an asset: its id and a source for previewing it.
 */
package com.miravik.kuikly.shared.pages.my

internal data class AvatarPreparedAssetResult(
    val success: Boolean,
    val assetId: String = "",
    val previewSource: String = "",
    val message: String = "",
)
