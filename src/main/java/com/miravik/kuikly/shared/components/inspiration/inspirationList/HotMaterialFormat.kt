/*
 * String keys for the hot-material format filters. ALL uses a lowercase key, while every other
 * value shares the MATERIAL_FORMAT_ prefix.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

object HotMaterialFormat {
    const val ALL = "format_all"                      // 全部
    const val NINE_GRID = "MATERIAL_FORMAT_NINE_GRID"
    const val RATIO_9_16 = "MATERIAL_FORMAT_9_16"
    const val RATIO_4_3 = "MATERIAL_FORMAT_4_3"
    const val SQUARE = "MATERIAL_FORMAT_SQUARE"
    const val RATIO_16_9 = "MATERIAL_FORMAT_16_9"
}
