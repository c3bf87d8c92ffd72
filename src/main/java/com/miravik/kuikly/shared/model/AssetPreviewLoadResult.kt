/*
 * Bundles a preview load's items and start index with a success flag and message.
 */
package com.miravik.kuikly.shared.model

data class AssetPreviewLoadResult(
    val items: List<AssetItemUiModel>,
    val initialIndex: Int,
    val message: String,
    val success: Boolean,
)
