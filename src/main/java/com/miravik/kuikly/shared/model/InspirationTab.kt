package com.miravik.kuikly.shared.model

/**
 * The media tabs of the inspiration feed. The order follows the feed's data tab index (0 image,
 * 1 video); [assetTypes] are the asset types the recommend list is asked for (2 image, 3 video).
 */
enum class InspirationTab(val key: String, val assetTypes: List<Int>) {
    IMAGE("image", listOf(2)),
    VIDEO("video", listOf(3)),
    ALL("all", listOf(2, 3)),
}
