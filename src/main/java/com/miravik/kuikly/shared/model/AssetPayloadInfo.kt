/*
 * Holds an asset's generation settings and reference images; the nullable numbers may be absent.
 */
package com.miravik.kuikly.shared.model

data class AssetPayloadInfo(
    val generateNum: Int?,
    val model: String,
    val negativePrompt: String,
    val prompt: String,
    val targetHeight: Int?,
    val targetWidth: Int?,
    val upgradeStatus: Int?,
    val referImages: List<AssetReferImageInfo>,
)
