/*
 * Maps integer aspect-ratio codes to enum constants; value holds each code, and the companion
 * lookups resolve a code or a constant name, falling back to ASSET_RATIO_TYPE_UNKNOWN instead of
 * null.
 */
package com.obvodor.core.data.model.enums

/**
 * 素材比例类型
 */
enum class AssetRatioType(val value: Int) {
    ASSET_RATIO_TYPE_UNKNOWN(0),               // 未知比例

    ASSET_RATIO_TYPE_16_9(1),                  // 16x9
    ASSET_RATIO_TYPE_4_3(2),                   // 4x3
    ASSET_RATIO_TYPE_1_1(3),                   // 1x1
    ASSET_RATIO_TYPE_3_4(4),                   // 3:4
    ASSET_RATIO_TYPE_9_16(5),                  // 9x16
    ASSET_RATIO_TYPE_3_2(6),                   // 3x2
    ASSET_RATIO_TYPE_7_2(7),                   // 7x2
    ASSET_RATIO_TYPE_20_7(8),                  // 20x7
    ASSET_RATIO_TYPE_5_4(9),                   // 5:4
    ASSET_RATIO_TYPE_4_5(10);                  // 4:5

    companion object {
        /**
         * Scans every constant in declaration order; an unlisted code such as 11 or -1 yields the
         * unknown entry, as does 0 itself.
         */
        fun fromValue(value: Int): AssetRatioType =
                AssetRatioType.values().firstOrNull { it.value == value } ?: ASSET_RATIO_TYPE_UNKNOWN
        fun fromName(name: String): AssetRatioType =
                AssetRatioType.values().firstOrNull { it.name == name } ?: ASSET_RATIO_TYPE_UNKNOWN
    }
}
