/*
 * Encodes asset sync targets as integer codes 0 to 3; fromValue and fromName resolve a code or an
 * exact constant name and return ASSET_SYNC_TYPE_UNKNOWN, code 0, for anything unmatched.
 */
package com.obvodor.core.data.model.enums

/**
 素材同步类型
 */
enum class AssetSyncType(val value: Int) {
    ASSET_SYNC_TYPE_UNKNOWN(0),                // 无需同步
    ASSET_SYNC_TYPE_MATERIAL_LIBRARY(1),       // 同步资产到素材库
    ASSET_SYNC_TYPE_CHUANGLIANG(2),            // 同步资产到创量
    ASSET_SYNC_TYPE_NONE(3);                   // 同步资产到素材库和创量

    companion object {
        fun fromValue(value: Int): AssetSyncType =
                AssetSyncType.values().firstOrNull { it.value == value } ?: ASSET_SYNC_TYPE_UNKNOWN
        fun fromName(name: String): AssetSyncType =
                AssetSyncType.values().firstOrNull { it.name == name } ?: ASSET_SYNC_TYPE_UNKNOWN
    }
}
