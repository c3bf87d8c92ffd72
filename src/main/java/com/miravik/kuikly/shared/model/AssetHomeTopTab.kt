/*
 * Tabs of the asset home screen, each pairing a lookup key with a display label; the mode picks
 * which tabs show.
 */
package com.miravik.kuikly.shared.model

enum class AssetHomeTopTab(
    val key: String,
    val label: String,
) {
    WORKS("works", "作品"),
    ASSETS("assets", "资产"),
    LIKES("likes", "点赞"),
    COLLECTION("collect", "收藏");

    companion object {
        /**
         * Null or unknown keys give null.
         */
        fun fromKey(key: String?): AssetHomeTopTab? = entries.firstOrNull { it.key == key }

        fun tabsFor(mode: AssetHomeMode): List<AssetHomeTopTab> = when (mode) {
            AssetHomeMode.SELF -> listOf(WORKS, ASSETS, COLLECTION, LIKES)
            AssetHomeMode.OTHER -> listOf(WORKS, LIKES)
        }
    }
}
