/*
 * Maps integer codes or constant names to asset platform kinds, falling back to unknown when
 * nothing matches.
 */
package com.obvodor.core.data.model.enums

/**
 * @property ASSET_PLATFORM_TYPE_UNKNOWN 未知
 * @property ASSET_PLATFORM_TYPE_MATERIAL_LIBRARY 素材库
 * @property ASSET_PLATFORM_TYPE_CHUANGLIANG 创量
 */
enum class AssetPlatformType(val value: Int) {
    ASSET_PLATFORM_TYPE_UNKNOWN(0), // 未知
    ASSET_PLATFORM_TYPE_MATERIAL_LIBRARY(1), // 素材库
    ASSET_PLATFORM_TYPE_CHUANGLIANG(2), // 创量
    ;


    // 自定义静态方法，根据值或名称查找枚举对象
    companion object {
        fun fromValue(value: Int): AssetPlatformType {
            // An unmatched code such as 5 returns ASSET_PLATFORM_TYPE_UNKNOWN instead of null.
            return values().firstOrNull { it.value == value } ?: ASSET_PLATFORM_TYPE_UNKNOWN
        }

        fun fromName(name: String): AssetPlatformType {
            // Matching is exact and case-sensitive on the constant name.
            return values().firstOrNull { it.name == name } ?: ASSET_PLATFORM_TYPE_UNKNOWN
        }
    }

}
