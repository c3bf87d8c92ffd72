/*
 * Immutable value pairing an image URL and asset id with nine-grid fields that default to empty
 * strings or -1.
 */
package com.miravik.kuikly.shared.pages.asset

internal data class RedrawAssetReference(
    val imageUrl: String,
    val assetId: String,
    val nineGridType: String = "",
    val nineGridSelectedIndex: Int = -1,
    val nineGridEditImagesJson: String = "",
    val nineGridReferImagesJson: String = ""
)
