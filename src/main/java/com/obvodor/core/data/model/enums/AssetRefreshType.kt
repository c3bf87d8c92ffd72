/*
 * Enumerates asset refresh kinds by integer code, with lookups by code or by exact constant name
 * that return ASSET_REFRESH_TYPE_UNKNOWN when nothing matches.
 */
package com.obvodor.core.data.model.enums

/**
 * 素材刷新类型
 */
enum class AssetRefreshType(val value: Int) {
    ASSET_REFRESH_TYPE_UNKNOWN(0),            // 未知素材刷新类型

    ASSET_REFRESH_TYPE_META(1);               // 刷新 meta 信息

    companion object {
        fun fromValue(value: Int): AssetRefreshType =
                AssetRefreshType.values().firstOrNull { it.value == value } ?: ASSET_REFRESH_TYPE_UNKNOWN
        /**
         * Matches the case-sensitive constant name, not value, so "ASSET_REFRESH_TYPE_META"
         * resolves but "meta" does not.
         */
        fun fromName(name: String): AssetRefreshType =
                AssetRefreshType.values().firstOrNull { it.name == name } ?: ASSET_REFRESH_TYPE_UNKNOWN
    }
}
