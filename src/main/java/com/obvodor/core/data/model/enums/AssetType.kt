/*
 * Gives the media kind of an asset, text, image, video or audio, as integer codes 1 to 4 with 0 as
 * unknown; both lookups return ASSET_TYPE_UNKNOWN when the code or constant name has no match.
 */
package com.obvodor.core.data.model.enums

/**
 * 素材类型
 */
enum class AssetType(val value: Int) {
    ASSET_TYPE_UNKNOWN(0),                // 未知素材类型

    ASSET_TYPE_TEXT(1),                   // 文本类型
    ASSET_TYPE_IMAGE(2),                  // 图片类型
    ASSET_TYPE_VIDEO(3),                  // 视频类型
    ASSET_TYPE_AUDIO(4);                  // 音频类型

    companion object {
        fun fromValue(value: Int): AssetType =
                AssetType.values().firstOrNull { it.value == value } ?: ASSET_TYPE_UNKNOWN
        fun fromName(name: String): AssetType =
                AssetType.values().firstOrNull { it.name == name } ?: ASSET_TYPE_UNKNOWN
    }
}
