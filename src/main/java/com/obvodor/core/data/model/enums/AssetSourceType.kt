/*
 * Classifies where an asset came from by integer codes 0 to 3; fromValue and fromName resolve a
 * code or an exact constant name and fall back to ASSET_SOURCE_TYPE_UNKNOWN, so their result is
 * never null.
 */
package com.obvodor.core.data.model.enums

/**
 * 素材来源类型
 */
enum class AssetSourceType(val value: Int) {
    ASSET_SOURCE_TYPE_UNKNOWN(0),                // 未知素材来源类型
    ASSET_SOURCE_TYPE_USER_PROVIDE(1),           // 用户提供的素材
    ASSET_SOURCE_TYPE_INTERMEDIATE_PRODUCT(2),   // 中间产物
    ASSET_SOURCE_TYPE_FINAL_PRODUCT(3);          // 最终产物

    companion object {
        fun fromValue(value: Int): AssetSourceType =
                AssetSourceType.values().firstOrNull { it.value == value } ?: ASSET_SOURCE_TYPE_UNKNOWN
        fun fromName(name: String): AssetSourceType =
                AssetSourceType.values().firstOrNull { it.name == name } ?: ASSET_SOURCE_TYPE_UNKNOWN
    }
}
