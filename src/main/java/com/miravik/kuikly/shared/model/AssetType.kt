/*
 * Uppercase asset type identifiers for images and videos, as plain string constants.
 */
package com.miravik.kuikly.shared.model

object AssetType {
    const val IMAGE: String = "ASSET_TYPE_IMAGE"
    const val VIDEO: String = "ASSET_TYPE_VIDEO"
}
