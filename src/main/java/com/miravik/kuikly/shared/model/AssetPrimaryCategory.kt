package com.miravik.kuikly.shared.model

/**
 * The primary category of the asset tabs; its key is the initialPrimaryTab value of the asset
 * home page data.
 */
enum class AssetPrimaryCategory(
    val key: String,
) {
    IMAGE("image"),
    VIDEO("video"),
}
