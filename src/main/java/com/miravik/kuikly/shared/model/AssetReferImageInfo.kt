/*
 * Image URL with width and height; all three are required.
 */
package com.miravik.kuikly.shared.model

data class AssetReferImageInfo(
    val url: String,
    val width: Int,
    val height: Int,
)
